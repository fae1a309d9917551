/*
 * Bundles one unit of push work: an SVN-side commit description, the Git commit info, the
 * reference commands to apply and an optional commit id to skip. Message, author and date are not
 * stored here but are read from svnCommitInfo on each call, with the layout or author mapping
 * passed through. Equality, hashing and string output are built from the same fields, except that
 * gitCommitInfo takes part in none of them.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsGitCommitInfo;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitTask {

    @NotNull
    private final IGsSvnCommitInfo svnCommitInfo;

    @NotNull
    private final GsGitCommitInfo gitCommitInfo;

    @NotNull
    private final List<GsReferenceCommand> commands;

    /**
     * When this is non-null, toString prints "skip" with this id and leaves out the command list
     * entirely.
     */
    @Nullable
    private final GsObjectId skipCommitId;

    public GsCommitTask(@NotNull IGsSvnCommitInfo svnCommitInfo, @NotNull GsGitCommitInfo gitCommitInfo,
                        @NotNull List<GsReferenceCommand> commands,
                        @Nullable GsObjectId skipCommitId) {
        this.svnCommitInfo = svnCommitInfo;
        this.gitCommitInfo = gitCommitInfo;
        this.commands = commands;
        this.skipCommitId = skipCommitId;
    }

    public String getCommitMessage(@NotNull TsRepositoryLayout layout) {
        return svnCommitInfo.getCommitMessage(layout);
    }

    public String getCommitAuthor(IGsAuthorMapping authorMapping) {
        return svnCommitInfo.getCommitAuthor(authorMapping);
    }

    public Date getCommitDate() {
        return svnCommitInfo.getCommitDate();
    }

    @NotNull
    public GsGitCommitInfo getGitCommitInfo() {
        return gitCommitInfo;
    }

    @NotNull
    public List<GsReferenceCommand> getCommands() {
        return commands;
    }

    @Nullable
    public GsObjectId getSkipCommitId() {
        return skipCommitId;
    }

    /**
     * Equality uses commands, svnCommitInfo and skipCommitId but not gitCommitInfo, so two tasks
     * differing only in Git commit info compare equal; hashCode mixes the same three fields, which
     * keeps the two methods consistent. skipCommitId is compared null-safely: both null counts as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GsCommitTask task = (GsCommitTask) o;

        if (!commands.equals(task.commands)) return false;
        if (!svnCommitInfo.equals(task.svnCommitInfo)) return false;
        if (skipCommitId != null) {
            if (!skipCommitId.equals(task.skipCommitId)) return false;
        } else if (task.skipCommitId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = svnCommitInfo.hashCode();
        result = 31 * result + commands.hashCode();
        result = 31 * result + (skipCommitId != null ? skipCommitId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Same layout as toString, but each command is printed without its merge info update.
     */
    public String toDebugString() {
        return toString(false);
    }

    @NotNull
    private String toString(boolean printMergeInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("CommitTask[");
        sb.append("info=").append(svnCommitInfo);
        if (skipCommitId != null) {
            sb.append(", skip ").append(skipCommitId);
        } else {
            sb.append(", commands=").append(getCommandsAsString(printMergeInfo));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Every command is followed by ", ", the last one included, so two commands render as "a, b,
     * ".
     */
    @NotNull
    private String getCommandsAsString(boolean printMergeInfo) {
        StringBuilder sb = new StringBuilder();
        for (GsReferenceCommand command : commands) {
            sb.append(command.toString(printMergeInfo)).append(", ");
        }
        return sb.toString();
    }
}
