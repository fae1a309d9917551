/*
 * Pairs a commit task with the list of SVN commit infos recorded for it, as an immutable value
 * whose equality and hash cover both fields.
 */
package org.tmatesoft.translator.push.performer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;

public class GsCommitTaskResult {

    @NotNull
    private final GsCommitTask task;

    @NotNull
    private final List<SVNCommitInfo> commitsInfo;

    /**
     * Both arguments are stored as given, with no null check despite the annotations.
     */
    public GsCommitTaskResult(GsCommitTask task, List<SVNCommitInfo> commitsInfo) {
        this.task = task;
        this.commitsInfo = commitsInfo;
    }

    @NotNull
    public GsCommitTask getTask() {
        return task;
    }

    @NotNull
    public List<SVNCommitInfo> getCommitsInfo() {
        return commitsInfo;
    }

    /**
     * Two results are equal only when their tasks are equal, which itself ignores the Git commit
     * info, and their commit info lists are equal element by element in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GsCommitTaskResult result = (GsCommitTaskResult) o;

        if (!commitsInfo.equals(result.commitsInfo)) return false;
        if (!task.equals(result.task)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = task.hashCode();
        result = 31 * result + commitsInfo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TaskResult");
        sb.append("[task=").append(task);
        sb.append(", svn info=").append(commitsInfo);
        sb.append(']');
        return sb.toString();
    }
}
