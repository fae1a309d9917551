/*
 * Extends the repository-backed state so that a commit also counts as visited when the
 * repository's metadata storage has an entry for it.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.util.Collection;

public class GsReplaceCommitStateOptimized extends GsReplaceCommitStateRepository {
	public GsReplaceCommitStateOptimized(GsRepository repository) throws GsException {
		super(repository);
	}

	public GsReplaceCommitStateOptimized(GsRepository repository, GsObjectId oldCommitId, GsObjectId newCommitId, Collection<GsObjectId> startPoints) throws GsException {
		super(repository, oldCommitId, newCommitId, startPoints);
	}

	// presence in metadata indicates that commit is visited
	@Override
	public boolean isVisited(GsObjectId commitId) throws GsException {
		if (super.isVisited(commitId)) {
			return true;
		}

		if (repository == null) {
			return false;
		}

		if (repository.getMetadataStorage().getMetadataFor(commitId) == null) {
			return false;
		}

		// Metadata hits are cached in the visited set, so later checks skip the storage lookup;
		// unlike markVisited, this leaves the pending stack unchanged.
		visited.add(commitId);
		return true;
	}
}
