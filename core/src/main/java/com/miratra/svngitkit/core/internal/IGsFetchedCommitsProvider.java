/*
 * Supplies a commit already fetched for a branch at a target revision, and lets callers mark such
 * a commit as no longer needed.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsFetchedCommitsProvider {

	@Nullable
	GsObjectId getFetchedCommit(@NotNull GsBranchBinding branch, long targetRevision) throws GsException;

	void markFetchedCommitNotNecessary(@NotNull GsObjectId commit, @NotNull GsBranchBinding currentBranch, long targetRevision) throws GsException;

	/**
	 * DEFAULT finds no fetched commit for any branch or revision and ignores marks, so callers of
	 * getFetchedCommit must handle null.
	 */
	IGsFetchedCommitsProvider DEFAULT = new IGsFetchedCommitsProvider() {

		@Nullable
		@Override
		public GsObjectId getFetchedCommit(@NotNull GsBranchBinding branch, long targetRevision) {
			return null;
		}

		@Override
		public void markFetchedCommitNotNecessary(@NotNull GsObjectId commit, @NotNull GsBranchBinding currentBranch, long targetRevision) {
		}

	};

}
