/*
 * Exposes what a commit task needs to perform one change: the tree and branch changes, the
 * revision it stems from, the message and author, and an optional merge-info update that may be
 * null.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.scheduler.GsBranchModification;

public interface IGsCommitTaskAction {

    @NotNull
    public GsTreeModification getTreeModification();

    @NotNull
    public GsBranchModification getBranchModification();

    public long getOriginalRevsion();

    public String getCommitMessage();

    public String getCommitAuthor();

    @Nullable
    public GsMergeInfoUpdate getMergeInfoModification();

}
