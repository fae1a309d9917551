/*
 * Builds attic ref names for the svngitkit library: it asks the owning TsRepositoryLayout for a
 * binding of the branch's SVN path under refs/svn/attic/, then appends the SVN revision as the
 * last path element.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;

import org.jetbrains.annotations.NotNull;

class TsAtticReferenceNamingStrategy implements IGsAtticReferenceNamingStrategy {
    private static final String ATTIC_NAMESPACE = "refs/svn/attic/";
    private final TsRepositoryLayout tsRepositoryLayout;

    public TsAtticReferenceNamingStrategy(@NotNull TsRepositoryLayout tsRepositoryLayout) {
        this.tsRepositoryLayout = tsRepositoryLayout;
    }

    @NotNull
    @Override
    public GsRef getAtticReferenceName(@NotNull GsRepositoryLayout layout, @NotNull GsBranchBinding branchBinding, long svnRevision) throws GsException {
        final GsBranchBinding atticBranchBinding = tsRepositoryLayout.getBindingUnderNamespace(branchBinding.getSvnBranch(), ATTIC_NAMESPACE);
        final GsRef atticGitRef = atticBranchBinding.getGitRef();
        // Example: if the attic binding's ref is N, revision 42 yields N/42, so each revision of
        // one branch gets its own ref.
        return GsRef.forName(atticGitRef.getName() + "/" + svnRevision);
    }
}
