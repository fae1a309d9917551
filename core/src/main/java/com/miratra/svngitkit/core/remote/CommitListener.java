/*
 * Callback for a committed ref update, carrying the target, the revisions and the push and force
 * flags; NOOP ignores every call.
 */
package com.miratra.svngitkit.core.remote;

public interface CommitListener {
    CommitListener NOOP = new NoOpCommitListener();

    void onCommitted(RepoId repoId, RefName refName, TreeRef treeRef, long revision, boolean isPush, CommitInfo commitInfo, long snapshotRevision, boolean isForcePush, boolean isForceFetch);
}
