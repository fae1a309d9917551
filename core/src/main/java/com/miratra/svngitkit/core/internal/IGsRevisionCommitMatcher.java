/*
 * Keeps pairs of commit id and Subversion revision and answers queries over them. It reports
 * latest and minimal revisions and the latest commit, looks up commits and revisions relative to a
 * revision with an offset, and lists all revisions or the commits in a revision range. Commit
 * lookups may return null; removeAll clears every pair.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsRevisionCommitMatcher {

	boolean putObjectIdRevisionPair(GsObjectId objectId, long revision) throws GsException;

	long getLatestRevision() throws GsException;

	long getMinimalRevision() throws GsException;

	@Nullable
	GsObjectId getLatestCommitId() throws GsException;

	@Nullable
	GsObjectId getObjectIdNotLatherThanRevision(long revision) throws GsException;

	@Nullable
	GsObjectId getObjectIdAfterRevision(long revision, long offset) throws GsException;

	@Nullable
	GsObjectId getObjectIdBeforeRevision(long revision, long offset) throws GsException;

	long getRevisionBeforeRevision(long revision, long offset) throws GsException;

	long getRevisionAfterRevision(long revision, long offset) throws GsException;

	@NotNull
	long[] getAllRevisions() throws GsException;

	@NotNull
	List<GsObjectId> getObjectIdsForRange(long lowerBound, long higherBound) throws GsException;

	void removeAll() throws GsException;

}
