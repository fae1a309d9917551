/*
 * Equality and hashing look only at the Subversion branch of the binding and at the revision. Two
 * infos whose bindings differ but share branch and revision are therefore equal.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import org.jetbrains.annotations.NotNull;

/**
 * Where an already pushed commit lives in Subversion: its branch binding and revision.
 */
public class GsPushedCommitInfo {

    @NotNull
    private final GsBranchBinding branchBinding;
    private final long revision;

    public GsPushedCommitInfo(@NotNull GsBranchBinding branchBinding, long revision) {
        this.branchBinding = branchBinding;
        this.revision = revision;
    }

    @NotNull
    public GsBranchBinding getBranchBinding() {
        return branchBinding;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final GsPushedCommitInfo that = (GsPushedCommitInfo) o;
        return revision == that.revision && branchBinding.getSvnBranch().equals(that.branchBinding.getSvnBranch());
    }

    @Override
    public int hashCode() {
        // The revision is folded the same way as Long.hashCode, so the hash stays consistent with
        // equals; for example, revision 5 contributes 5.
        return 31 * branchBinding.getSvnBranch().hashCode() + (int) (revision ^ (revision >>> 32));
    }

    @Override
    public String toString() {
        return "pushed to " + branchBinding.getSvnBranch() + "@" + revision;
    }
}
