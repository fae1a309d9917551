/*
 * Describes one change to a single branch reference as four parts: the reference move from an old
 * to a new commit, the tree changes, the branch-level action (create, modify or delete) and an
 * optional merge info update. The three factories fix which parts can be non-trivial: create and
 * delete carry no tree changes and no merge info. canCombineWith and combinedWith merge two
 * consecutive commands on the same branch: each part is combined by its own rule and a failure in
 * any part makes the whole merge fail. Instances are immutable; combining always builds a new
 * command.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.scheduler.GsBranchModification;

public class GsReferenceCommand {

    @NotNull
    private final GsReferenceModification referenceModification;

    @NotNull
    private final GsCommitGraphReference branch;

    @NotNull
    private final GsTreeModification treeModification;

    @NotNull
    private final GsBranchModification branchModification;

    @Nullable
    private final GsMergeInfoUpdate mergeInfoUpdate;

    /**
     * Branch creation: the branch modification records where the branch is copied from (binding
     * and revision), the tree part is NO_CHANGES and there is no merge info.
     */
    public static GsReferenceCommand create(@NotNull GsReferenceModification referenceModification,
                                            @NotNull GsCommitGraphReference branch,
                                            @Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        return new GsReferenceCommand(referenceModification, branch, GsTreeModification.NO_CHANGES,
                GsBranchModification.create(copyFromBranchBinding, copyFromRevision), null);
    }

    /**
     * Ordinary update of an existing branch: the only factory that carries tree changes and a
     * merge info update.
     */
    public static GsReferenceCommand modify(@NotNull GsReferenceModification referenceModification,
                                            @NotNull GsCommitGraphReference branch,
                                            @NotNull GsTreeModification treeModification,
                                            @Nullable GsMergeInfoUpdate mergeInfoUpdate) {
        return new GsReferenceCommand(referenceModification, branch, treeModification,
                GsBranchModification.modify(), mergeInfoUpdate);
    }

    /**
     * Branch deletion: no tree changes and no merge info, so a later modify on the same branch can
     * still combine on those two parts.
     */
    public static GsReferenceCommand delete(@NotNull GsReferenceModification referenceModification,
                                            @NotNull GsCommitGraphReference branch) {
        return new GsReferenceCommand(referenceModification, branch, GsTreeModification.NO_CHANGES,
                GsBranchModification.delete(), null);
    }

    private GsReferenceCommand(@NotNull GsReferenceModification referenceModification,
                               @NotNull GsCommitGraphReference branch,
                               @NotNull GsTreeModification treeModification,
                               @NotNull GsBranchModification branchModification,
                               @Nullable GsMergeInfoUpdate mergeInfoUpdate) {
        this.referenceModification = referenceModification;
        this.branch = branch;
        this.treeModification = treeModification;
        this.branchModification = branchModification;
        this.mergeInfoUpdate = mergeInfoUpdate;
    }

    @NotNull
    public GsCommitGraphReference getBranch() {
        return branch;
    }

    @NotNull
    public GsReferenceModification getReferenceModification() {
        return referenceModification;
    }

    @NotNull
    public GsTreeModification getTreeModification() {
        return treeModification;
    }

    @NotNull
    public GsBranchModification getBranchModification() {
        return branchModification;
    }

    @Nullable
    public GsMergeInfoUpdate getMergeInfoUpdate() {
        return mergeInfoUpdate;
    }

    /**
     * All five part checks must pass; the reference, tree and branch checks each compute the full
     * combination and discard it, so this costs about as much as combinedWith.
     */
    public boolean canCombineWith(@NotNull GsReferenceCommand anotherCommand) {
        if (!canCombineBranches(anotherCommand)) {
            return false;
        }

        if (!canCombineReferenceModifications(anotherCommand)) {
            return false;
        }

        if (!canCombineTreeModifications(anotherCommand)) {
            return false;
        }

        if (!canCombineBranchModifications(anotherCommand)) {
            return false;
        }

        if (!canCombineMergeInfoUpdates(anotherCommand)) {
            return false;
        }

        return true;
    }

    /**
     * Example: a command moving X to Y with NO_CHANGES combined with one moving Y to Z with tree
     * changes T gives X to Z with T. Unlike canCombineWith, this does not check merge info
     * beforehand, and combineMergeInfoUpdates throws IllegalArgumentException when both commands
     * carry one; calling canCombineWith first turns that case into false rather than an exception.
     */
    @Nullable
    public GsReferenceCommand combinedWith(@NotNull GsReferenceCommand anotherCommand) {
        if (!branch.equals(anotherCommand.getBranch())) {
            return null;
        }

        GsReferenceModification newReferenceModification = combineReferenceModifications(anotherCommand);
        if (newReferenceModification == null) {
            return null;
        }

        GsTreeModification newTreeModification = combineTreeModifications(anotherCommand);
        if (newTreeModification == null) {
            return null;
        }

        GsBranchModification newBranchModification = combineBranchModifications(anotherCommand);
        if (newBranchModification == null) {
            return null;
        }

        // Reached only once the branch, reference, tree and branch-modification parts have all
        // combined.
        GsMergeInfoUpdate newMergeInfoUpdate = combineMergeInfoUpdates(mergeInfoUpdate, anotherCommand.getMergeInfoUpdate());

        return new GsReferenceCommand(newReferenceModification, branch, newTreeModification, newBranchModification,
                newMergeInfoUpdate);
    }

    private boolean canCombineBranches(@NotNull GsReferenceCommand anotherCommand) {
        return branch.equals(anotherCommand.getBranch());
    }

    private boolean canCombineReferenceModifications(@NotNull GsReferenceCommand referenceCommand) {
        return combineReferenceModifications(referenceCommand) != null;
    }

    private boolean canCombineTreeModifications(@NotNull GsReferenceCommand anotherCommand) {
        return combineTreeModifications(anotherCommand) != null;
    }

    private boolean canCombineBranchModifications(@NotNull GsReferenceCommand anotherCommand) {
        return combineBranchModifications(anotherCommand) != null;
    }

    /**
     * At most one of the two commands may carry a merge info update; two updates are never merged.
     */
    private boolean canCombineMergeInfoUpdates(@NotNull GsReferenceCommand anotherCommand) {
        return mergeInfoUpdate == null || anotherCommand.getMergeInfoUpdate() == null;
    }

    private GsReferenceModification combineReferenceModifications(GsReferenceCommand anotherCommand) {
        return combineReferenceModifications(referenceModification,
                anotherCommand.getReferenceModification());
    }

    @Nullable
    private GsTreeModification combineTreeModifications(@NotNull GsReferenceCommand anotherCommand) {
        return combineTreeModifications(treeModification,
                anotherCommand.getTreeModification());
    }

    @Nullable
    private GsBranchModification combineBranchModifications(@NotNull GsReferenceCommand anotherCommand) {
        return combineBranchModifications(branchModification,
                anotherCommand.getBranchModification());
    }

    @Nullable
    private static GsReferenceModification combineReferenceModifications(
            GsReferenceModification referenceModification, GsReferenceModification anotherReferenceModification) {
        return referenceModification.combinedWith(anotherReferenceModification);
    }

    /**
     * At most one side may change the tree; the check is identity with the NO_CHANGES constant, so
     * only that exact instance counts as no change. Both NO_CHANGES gives NO_CHANGES; both with
     * changes gives null.
     */
    @Nullable
    private static GsTreeModification combineTreeModifications(@NotNull GsTreeModification treeModification,
                                                               @NotNull GsTreeModification anotherTreeModification) {
        if (treeModification == GsTreeModification.NO_CHANGES) {
            return anotherTreeModification;
        }

        if (anotherTreeModification == GsTreeModification.NO_CHANGES) {
            return treeModification;
        }

        return null;
    }

    @Nullable
    private static GsBranchModification combineBranchModifications(@NotNull GsBranchModification branchModification,
                                                                  @NotNull GsBranchModification anotherBranchModification) {
        return branchModification.combinedWith(anotherBranchModification);
    }

    /**
     * Same rule as for tree changes, but two non-null updates throw instead of returning null.
     */
    @Nullable
    private static GsMergeInfoUpdate combineMergeInfoUpdates(@Nullable GsMergeInfoUpdate mergeInfoUpdate,
                                                             @Nullable GsMergeInfoUpdate anotherMergeInfoUpdate) {
        if (mergeInfoUpdate == null) {
            return anotherMergeInfoUpdate;
        }

        if (anotherMergeInfoUpdate == null) {
            return mergeInfoUpdate;
        }

        throw new IllegalArgumentException();
    }

    /**
     * All five fields take part; a null merge info update equals only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GsReferenceCommand that = (GsReferenceCommand) o;

        if (!branch.equals(that.branch)) return false;
        if (!branchModification.equals(that.branchModification)) return false;
        if (mergeInfoUpdate != null ? !mergeInfoUpdate.equals(that.mergeInfoUpdate) : that.mergeInfoUpdate != null)
            return false;
        if (!referenceModification.equals(that.referenceModification)) return false;
        if (!treeModification.equals(that.treeModification)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = referenceModification.hashCode();
        result = 31 * result + branch.hashCode();
        result = 31 * result + treeModification.hashCode();
        result = 31 * result + branchModification.hashCode();
        result = 31 * result + (mergeInfoUpdate != null ? mergeInfoUpdate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * With printMergeInfo false the merge info update is left out; GsCommitTask.toDebugString
     * relies on this through its command list.
     */
    @NotNull
    public String toString(boolean printMergeInfo) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("ReferenceCommand{");
        buffer.append("branch=").append(branch);
        buffer.append(", referenceModification=").append(referenceModification);
        buffer.append(", treeModification=").append(treeModification);
        buffer.append(", branchModification=").append(branchModification);
        if (printMergeInfo) {
            buffer.append(", mergeInfoUpdate=").append(mergeInfoUpdate);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
