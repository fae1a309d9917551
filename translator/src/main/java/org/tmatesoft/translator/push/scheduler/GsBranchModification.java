/*
 * Describes one change to a branch: its kind and, for creation and replacement, the branch binding
 * and revision it was copied from. When there is no copy source, the factory methods store null
 * and -1. combinedWith folds this change and a later one into a single change. It returns null
 * when the pair has no single equivalent, so callers must handle that. Equality and hashing use
 * all three fields.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsBranchModification {
    @NotNull
    private final GsBranchModificationKind branchModificationKind;
    @Nullable
    private final GsBranchBinding copyFromBranchBinding;
    /**
     * Holds -1 whenever no copy source is given by the factories.
     */
    private final long copyFromRevision;

    public static GsBranchModification modify() {
        return new GsBranchModification(GsBranchModificationKind.MODIFICATION, null, -1);
    }

    public static GsBranchModification delete() {
        return new GsBranchModification(GsBranchModificationKind.DELETION, null, -1);
    }

    /**
     * A null source gives a plain creation, and the revision argument is then dropped.
     */
    public static GsBranchModification create(@Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        return copyFromBranchBinding == null ? createWithoutCopying() : createWithCopying(copyFromBranchBinding, copyFromRevision);
    }

    public static GsBranchModification createWithCopying(@NotNull GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        return new GsBranchModification(GsBranchModificationKind.CREATION, copyFromBranchBinding, copyFromRevision);
    }

    public static GsBranchModification createWithoutCopying() {
        return new GsBranchModification(GsBranchModificationKind.CREATION, null, -1);
    }

    /**
     * Unlike create, a null source keeps the kind REPLACEMENT and stores the given revision
     * unchanged. Delete followed by a creation without copying therefore yields replace(null, -1).
     */
    public static GsBranchModification replace(@Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        return new GsBranchModification(GsBranchModificationKind.REPLACEMENT, copyFromBranchBinding, copyFromRevision);
    }

    public GsBranchModification(@NotNull GsBranchModificationKind branchModificationKind, @Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        this.branchModificationKind = branchModificationKind;
        this.copyFromBranchBinding = copyFromBranchBinding;
        this.copyFromRevision = copyFromRevision;
    }

    @NotNull
    public GsBranchModificationKind getBranchModificationKind() {
        return branchModificationKind;
    }

    @Nullable
    public GsBranchBinding getCopyFromBranchBinding() {
        return copyFromBranchBinding;
    }

    public long getCopyFromRevision() {
        return copyFromRevision;
    }

    /**
     * Treats this as the earlier change and the argument as the later one. Deletion then creation
     * becomes a replacement carrying the creation's copy source: delete, then create from binding
     * B at revision 7, gives replace from B at 7. Creation or replacement followed by modification
     * returns this. Every other pair returns null, for example modify then delete or create then
     * delete.
     */
    public GsBranchModification combinedWith(GsBranchModification anotherBranchModification) {
        if (branchModificationKind == GsBranchModificationKind.DELETION
                && anotherBranchModification.getBranchModificationKind() == GsBranchModificationKind.CREATION) {
            // e.g. delete + create = replace
            return replace(anotherBranchModification.getCopyFromBranchBinding(), anotherBranchModification.getCopyFromRevision());
        }

        if (branchModificationKind == GsBranchModificationKind.CREATION
                && anotherBranchModification.getBranchModificationKind() == GsBranchModificationKind.MODIFICATION) {
            // e.g. create + modify = create
            return this;
        }

        if (branchModificationKind == GsBranchModificationKind.REPLACEMENT
                && anotherBranchModification.getBranchModificationKind() == GsBranchModificationKind.MODIFICATION) {
            // e.g. replace + modify = replace
            return this;
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GsBranchModification that = (GsBranchModification) o;

        if (copyFromRevision != that.copyFromRevision) {
            return false;
        }
        if (branchModificationKind != that.branchModificationKind) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (copyFromBranchBinding != null ? !copyFromBranchBinding.equals(that.copyFromBranchBinding) : that.copyFromBranchBinding != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = branchModificationKind.hashCode();
        result = 31 * result + (copyFromBranchBinding != null ? copyFromBranchBinding.hashCode() : 0);
        // Folds the 64-bit revision into an int by XOR-ing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (copyFromRevision ^ (copyFromRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Produces, for example, <DELETION>, or <CREATION copy from B@5> when a copy source is
        // set, where B is the binding's own string form.
        StringBuilder buffer = new StringBuilder();
        buffer.append("<");
        buffer.append(branchModificationKind);
        if (copyFromBranchBinding != null) {
            buffer.append(" copy from ").append(copyFromBranchBinding);
            buffer.append("@").append(copyFromRevision);
        }
        buffer.append('>');
        return buffer.toString();
    }
}
