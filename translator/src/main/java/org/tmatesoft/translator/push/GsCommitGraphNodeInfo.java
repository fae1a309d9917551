/*
 * Immutable value holding a commit's author, committer, message, commit time and tree id, with
 * null-tolerant equality and hashing over all five fields.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public class GsCommitGraphNodeInfo {

    private final PersonIdent author;

    private final PersonIdent committer;

    private final String message;

    /**
     * Seconds since the epoch; callers pass JGit's int commit time, widened to long.
     */
    private final long commitTime;

    private final GsObjectId treeId;

    public GsCommitGraphNodeInfo(final PersonIdent author, final PersonIdent committer, final String message, final long commitTime, final GsObjectId treeId) {
        this.author = author;
        this.committer = committer;
        this.message = message;
        this.commitTime = commitTime;
        this.treeId = treeId;
    }

    public PersonIdent getAuthor() {
        return this.author;
    }

    public PersonIdent getCommitter() {
        return this.committer;
    }

    public PersonIdent getAuthorOrCommitter() {
        // Falls back to the committer only when no author is set, and returns null when both are
        // null.
        return this.author != null ? this.author : this.committer;
    }

    public String getMessage() {
        return this.message;
    }

    public long getCommitTime() {
        return this.commitTime;
    }

    public Date getCommitDate() {
        // Converts seconds to milliseconds for Date; for example, 1700000000 becomes
        // 1700000000000. The arithmetic is done in long, so it cannot overflow int.
        return new Date(this.getCommitTime() * 1000);
    }

    public GsObjectId getTreeId() {
        return this.treeId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        final GsCommitGraphNodeInfo info = (GsCommitGraphNodeInfo)o;

        // The cheap primitive comparison runs first; each object field then counts as equal when
        // both sides are null or equals() holds.
        if (this.commitTime != info.commitTime) {
            return false;
        }
        if (this.author != null ? !this.author.equals(info.author) : info.author != null) {
            return false;
        }
        if (this.committer != null ? !this.committer.equals(info.committer) : info.committer != null) {
            return false;
        }
        if (this.message != null ? !this.message.equals(info.message) : info.message != null) {
            return false;
        }
        if (this.treeId != null ? !this.treeId.equals(info.treeId) : info.treeId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.author != null ? this.author.hashCode() : 0;
        result = 31 * result + (this.committer != null ? this.committer.hashCode() : 0);
        result = 31 * result + (this.message != null ? this.message.hashCode() : 0);
        // Folds the 64-bit time into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int)(this.commitTime ^ (this.commitTime >>> 32));
        result = 31 * result + (this.treeId != null ? this.treeId.hashCode() : 0);
        return result;
    }

    /* Object */

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NodeInfo");
        sb.append("[message='").append(this.message).append('\'');
        sb.append(", commitTime=").append(this.commitTime);
        sb.append(", author=").append(this.author);
        sb.append(", committer=").append(this.committer);
        sb.append(", tree=").append(this.treeId);
        sb.append(']');
        return sb.toString();
    }

}
