/*
 * Names the reference that keeps a branch's state at a given Subversion revision, and offers two
 * shared strategies. DEFAULT puts the name under refs/svn-attic/svn/ with the revision as the last
 * path segment. SEPARATE_NAMESPACE puts it under refs/remotes/attic/ and joins the revision with
 * "@". Both use "git-svn" when the layout returns an empty branch name.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;

import org.jetbrains.annotations.NotNull;

public interface IGsAtticReferenceNamingStrategy {

	String SVN_ATTIC = "svn-attic";

	String REFS_SVN_ATTIC = "refs/" + SVN_ATTIC + "/";

	GsRef getAtticReferenceName(GsRepositoryLayout layout, GsBranchBinding branch, long atticRevision) throws GsException;

	IGsAtticReferenceNamingStrategy DEFAULT = new IGsAtticReferenceNamingStrategy() {

		@Override
		public GsRef getAtticReferenceName(GsRepositoryLayout repositoryLayout, GsBranchBinding branch, long atticRevision) {
			String shortestSvnBranchName = repositoryLayout.shortestSvnBranchName(branch.getSvnBranch());
			if (shortestSvnBranchName.length() == 0) {
				shortestSvnBranchName = "git-svn";
			}

			// Example: branch name "trunk" at revision 42 gives "refs/svn-attic/svn/trunk/42".
			return GsRef.forName(REFS_SVN_ATTIC + "svn/" + shortestSvnBranchName + "/" + atticRevision);
		}

	};

	IGsAtticReferenceNamingStrategy SEPARATE_NAMESPACE = new IGsAtticReferenceNamingStrategy() {

		@Override
		public GsRef getAtticReferenceName(GsRepositoryLayout layout, GsBranchBinding branch, long atticRevision) throws GsException {
			String shortestSvnBranchName = this.getShortestSvnBranchName(layout, branch);
			return this.getAtticReference(shortestSvnBranchName, atticRevision);
		}

		@NotNull
		private String getShortestSvnBranchName(GsRepositoryLayout layout, @NotNull GsBranchBinding branch) throws GsException {
			return layout.shortestSvnBranchName(branch.getSvnBranch());
		}

		@NotNull
		private GsRef getAtticReference(@NotNull String shortestSvnBranchName, long atticRevision) {
			if (shortestSvnBranchName.length() == 0) {
				shortestSvnBranchName = "git-svn";
			}

			// Example: "trunk" at revision 42 gives "refs/remotes/attic/trunk@42", outside the
			// refs/svn-attic/ prefix that REFS_SVN_ATTIC holds.
			return GsRef.forName("refs/remotes/attic/" + shortestSvnBranchName + "@" + atticRevision);
		}

	};

}
