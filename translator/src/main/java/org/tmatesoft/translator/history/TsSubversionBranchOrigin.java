package org.tmatesoft.translator.history;

import org.jetbrains.annotations.NotNull;

/**
 * Where a Subversion branch is looked up from: its path at a revision. The branch carries no
 * copy source. Origins compare by path and revision.
 */
public class TsSubversionBranchOrigin {

    @NotNull
    private final TsSubversionBranch branch;
    private final long revision;

    public TsSubversionBranchOrigin(@NotNull String branchPath, long revision) {
        this.branch = new TsSubversionBranch(branchPath, null, -1);
        this.revision = revision;
    }

    @NotNull
    public TsSubversionBranch getBranch() {
        return branch;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TsSubversionBranchOrigin that = (TsSubversionBranchOrigin) o;
        return revision == that.revision && branch.equals(that.branch);
    }

    @Override
    public int hashCode() {
        return 31 * branch.hashCode() + (int) (revision ^ (revision >>> 32));
    }

    @Override
    public String toString() {
        return branch.getPath() + "@" + revision;
    }
}
