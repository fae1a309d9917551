/*
 * Carries a Git commit's author, committer, message and id as read-only fields, set once in the
 * constructor; any of them may be null, so callers must check each value they read.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.Nullable;

public class GsGitCommitInfo {

    @Nullable
    private final PersonIdent author;
    @Nullable
    private final PersonIdent committer;
    @Nullable
    private final String message;
    @Nullable
    private final GsObjectId commitId;

    /**
     * Takes each argument as given with no checks, so every getter may return null.
     */
    public GsGitCommitInfo(@Nullable PersonIdent author, @Nullable PersonIdent committer, @Nullable String message, @Nullable GsObjectId commitId) {
        this.author = author;
        this.committer = committer;
        this.message = message;
        this.commitId = commitId;
    }

    @Nullable
    public PersonIdent getAuthor() {
        return author;
    }

    @Nullable
    public PersonIdent getCommitter() {
        return committer;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public GsObjectId getCommitId() {
        return commitId;
    }

}
