/*
 * Listener that ignores every commit notice, shared as CommitListener.NOOP for callers that need
 * no reaction.
 */
package com.miratra.svngitkit.core.remote;

final class NoOpCommitListener implements CommitListener {
    @Override
    public void onCommitted(RepoId repoId, RefName refName, TreeRef treeRef, long revision, boolean isPush, CommitInfo commitInfo, long snapshotRevision, boolean isForcePush, boolean isForceFetch) {
        // noop
    }
}
