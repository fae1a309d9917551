/*
 * Finds the Git commits to use as parents of the commit built for one SVN revision, by reacting to
 * branch open and add events. setLogEntry must be called first, because both branch events read
 * the stored log entry's change set. Each branch event clears earlier results. It then records one
 * parent found through the Git ref bound to the branch, and another found by following a copy
 * recorded on the branch path or one of its ancestor paths. getSingleParent prefers the copy-based
 * result, and all lookups go through the remote's revision-to-commit matchers.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;

public abstract class GsAbstractParentsFinder extends GsAbstractEditor implements IGsParentsFinder {

	protected final IGsTreeState tree;
	protected final GsRepository repository;
	protected final GsSvnRemote remote;
	/**
	 * Commit reached through the branch's own Git ref; null when the matcher finds none.
	 */
	protected GsObjectId parentByName;
	/**
	 * Commit reached through a copy source of the branch or an ancestor path; null when no usable
	 * copy was found.
	 */
	protected GsObjectId parentByCopyFrom;
	/**
	 * getParentsByMerge returns this same list object rather than a copy, so a caller holding it
	 * sees the clear done by the next branch event.
	 */
	protected final List<GsObjectId> parentsByMerge;
	protected GsLogEntry logEntry;

	public GsAbstractParentsFinder(IGsTreeState tree, GsRepository repository, GsSvnRemote remote) {
		this.tree = tree;
		this.repository = repository;
		this.remote = remote;

		parentsByMerge = new ArrayList<>();
		parentByCopyFrom = null;
		parentByName = null;
	}

	@Override
	public void setLogEntry(GsLogEntry logEntry) {
		this.logEntry = logEntry;
	}

	@Override
	public GsObjectId getParentByName() {
		return parentByName;
	}

	@Override
	public GsObjectId getParentByCopyFrom() {
		return parentByCopyFrom;
	}

	@Override
	public List<GsObjectId> getParentsByMerge() {
		return parentsByMerge;
	}

	@Override
	public void openBranch(@NotNull GsBranchBinding branchBinding, long baseRevision) throws SVNException, GsException, IOException {
		// Reset first so results from a previously handled branch cannot leak into this one;
		// baseRevision plays no part in the search.
		clear();
		parentByName = findParentByName(branchBinding);
		parentByCopyFrom = findParentByCopyFrom(logEntry, branchBinding);
	}

	@Override
	public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
		// The copyFromPath argument is ignored here; the copy source is read from the log entry's
		// change set instead.
		clear();
		parentByName = findParentByName(branchBinding);
		parentByCopyFrom = findParentByCopyFrom(logEntry, branchBinding);
	}

	/**
	 * A copy-based parent wins over a name-based one; returns null when neither was found.
	 */
	protected GsObjectId getSingleParent() {
		if (parentByCopyFrom != null) {
			return parentByCopyFrom;
		}
		if (parentByName != null) {
			return parentByName;
		}
		return null;
	}

	protected GsObjectId findParentByCopyFrom(GsLogEntry logEntry, GsBranchBinding branchBinding) throws GsException {
		final GsChangeSet changeSet = logEntry.getChanges();
		final String svnBranch = branchBinding.getSvnBranch();
		// Walks from the branch path up through its ancestors and stops once the parent path is
		// empty, so the root path itself is never looked up; the first ancestor with a usable copy
		// source decides.
		for (String parentPath = svnBranch; parentPath.length() > 0; parentPath = GsPathUtil.getParent(parentPath)) {
			GsChange change = changeSet.getChange(parentPath);
			if (change == null) {
				continue;
			}
			final String copyFromPath = change.getCopyFromPath();
			if (copyFromPath == null) {
				// no parent if branch or an ancestor was replaced/added without copy source
				if (change.isAdded() || change.isReplaced()) {
					return null;
				}
				// A modification without a copy source says nothing about ancestry, so the search
				// moves on to the next ancestor.
				continue;
			}

			// branch or one of its ancestors was copied
			final String diff = GsAssert.assertNotNull(GsPathUtil.diffPath(parentPath, svnBranch));
			// Maps the branch path into the copy source by appending what diffPath returns to the
			// copy-from path; if diffPath yields feature for ancestor branches and branch
			// branches/feature copied from tags/x, the lookup path is tags/x/feature.
			final String branchCopyPath = GsPathUtil.concat(copyFromPath, diff);
			final long copyFromRevision = change.getCopyFromRevision();
			final GsObjectId parentCommitId = findParentByCopyFrom(branchCopyPath, copyFromRevision);
			// When the mapped path belongs to no known branch, the loop keeps trying higher
			// ancestors instead of giving up.
			if (parentCommitId != null) {
				return parentCommitId;
			}
		}

		return null;
	}

	@Nullable
	protected GsObjectId findParentByName(GsBranchBinding branchBinding) throws GsException {
		IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBinding.getGitRef());
		long latestFetchedRevision = remote.getLatestFetchedRevision();
		// Caps the lookup at the latest fetched revision, asking the matcher for the ref's commit
		// not later than that revision.
		return revisionCommitMatcher.getObjectIdNotLatherThanRevision(latestFetchedRevision);
	}

	protected void clear() {
		parentByName = null;
		parentByCopyFrom = null;
		parentsByMerge.clear();
	}

	private GsObjectId findParentByCopyFrom(String copyFromPath, long copyFromRevision) throws GsException {
		if (copyFromPath == null) {
			return null;
		}

		GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();

		final GsBranchBinding copyFromBinding = layout.bindingBySvnBranch(copyFromPath);
		// A copy source outside every branch of the repository layout yields no parent.
		if (copyFromBinding == null) {
			return null;
		}

		final IGsRevisionCommitMatcher copyFromMatcher = remote.getRevisionCommitMatcher(copyFromBinding.getGitRef());
		// Uses the copy-from revision, not the latest fetched one, so the parent is the source
		// branch's commit as of the copied revision.
		return copyFromMatcher.getObjectIdNotLatherThanRevision(copyFromRevision);
	}
}
