/*
 * Collects per-ref SVN facts for callers: the owning remote, the tracked branch, whether the ref
 * can be pushed, whether tracking is or can be configured, and the committed revision. evaluate
 * runs GsBranchesByRemote with HEAD included, through an anonymous handler that turns each
 * callback into an Entry kept in a map keyed by ref. Each per-ref query returns null or false for
 * a ref missing from the map, and that is how the empty dummy instance answers every query.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GsBranchesData
{
	private final Map<GsRef, Entry> branchToEntry;

	public static GsBranchesData createDummyInstance()
	{
		return new GsBranchesData(new HashMap<>());
	}

	public static GsBranchesData evaluate(final GsRepository repository, final GsSvnRemoteId remoteId, IGsProgress progress) throws GsException
	{
		final Map<GsRef, Entry> branchToEntry = new HashMap<>();

		final GsBranchesByRemote branchesByRemote = new GsBranchesByRemote(repository);
		branchesByRemote.setReloadRepository(false);
		branchesByRemote.setProcessHead(true);
		branchesByRemote.setRemoteId(remoteId);
		branchesByRemote.setBranchRemoteHandler(new IGsBranchRemoteHandler()
		{
			@Override
			public void handle(GsSvnRemoteId remoteId, GsRef branch, GsObjectId objectId, long localCommitsNumber, boolean local, GsBranchBinding remoteBranch, long revision,
							   boolean configured, boolean canBeConfigured) throws GsException
			{
				GsRef trackedBranch = null;
				// For a local branch with configured tracking, the repository's tracking target is
				// used; otherwise the SVN binding's Git ref is used, or null when no binding
				// exists, as for HEAD without fetched history.
				if (local)
				{
					if (configured)
					{
						trackedBranch = repository.getTrackedBranch(branch);
					}
				}
				if (trackedBranch == null)
				{
					trackedBranch = remoteBranch != null ? remoteBranch.getGitRef() : null;
				}
				// && binds tighter than ||: local refs can always be pushed, tags only with zero
				// local commits, and any other ref never.
				final boolean canBePushed = branch.isLocal() || branch.isTag() && localCommitsNumber == 0;

				// Tags are stored as configured and not configurable, whatever the handler
				// received.
				if (branch.isTag())
				{
					configured = true;
					canBeConfigured = false;
				}

				// The revision is kept only when the ref sits exactly on a fetched SVN commit;
				// with 2 local commits on top, getCommittedRevision returns null.
				Entry entry = new Entry(remoteId, trackedBranch, canBePushed, configured, canBeConfigured, localCommitsNumber == 0 ? new Long(revision) : null);
				// A ref reported twice keeps only its later entry.
				branchToEntry.put(branch, entry);
			}
		});
		branchesByRemote.run(progress);

		return new GsBranchesData(branchToEntry);
	}

	private GsBranchesData(Map<GsRef, Entry> branchToEntry)
	{
		this.branchToEntry = branchToEntry;
	}

	public Set<GsRef> getBranches(boolean includingHead)
	{
		// A copy is returned, so callers can change it without touching the map.
		final Set<GsRef> refs = new HashSet<>(branchToEntry.keySet());
		if (!includingHead)
		{
			refs.remove(GsRef.HEAD);
		}
		return refs;
	}

	public GsRef getRemoteBranch(GsRef branch)
	{
		Entry entry = branchToEntry.get(branch);
		return entry != null ? entry.remoteBranch : null;
	}

	public GsSvnRemoteId getRemoteId(GsRef branch)
	{
		Entry entry = branchToEntry.get(branch);
		return entry != null ? entry.remoteId : null;
	}

	public boolean canBePushed(GsRef branch)
	{
		Entry entry = branchToEntry.get(branch);
		return (entry != null) && entry.canBePushed;
	}

	public boolean isRemoteBranchConfigured(GsRef branch)
	{
		Entry entry = branchToEntry.get(branch);
		return entry != null && entry.remoteBranchConfigured;
	}

	public boolean canRemoteBranchBeConfigured(GsRef branch)
	{
		Entry entry = branchToEntry.get(branch);
		return entry != null && entry.remoteBranchCanBeConfigured;
	}

	public Long getCommittedRevision(GsRef ref)
	{
		final Entry entry = branchToEntry.get(ref);
		return (entry != null) ? entry.committedRevision : null;
	}

	private static class Entry
	{
		private final GsSvnRemoteId remoteId;
		private final GsRef remoteBranch;
		private final boolean canBePushed;
		private final boolean remoteBranchConfigured;
		private final boolean remoteBranchCanBeConfigured;
		private final Long committedRevision;

		private Entry(GsSvnRemoteId remoteId, GsRef remoteBranch, boolean canBePushed, boolean remoteBranchConfigured, boolean remoteBranchCanBeConfigured, Long committedRevision)
		{
			this.remoteId = remoteId;
			this.remoteBranch = remoteBranch;
			this.canBePushed = canBePushed;
			this.remoteBranchConfigured = remoteBranchConfigured;
			this.remoteBranchCanBeConfigured = remoteBranchCanBeConfigured;
			this.committedRevision = committedRevision;
		}
	}
}
