/*
 * Walks every translatable Git ref of the repository and reports, through a caller-supplied
 * handler, how each ref that passes the HEAD/other filters relates to an SVN remote. doRun returns
 * at once when no SVN remote is configured. Otherwise enumerateBranches resolves each ref to a
 * commit, passes it to processRef and advances progress after each one. processRef walks back past
 * uncommitted commits to the fetched SVN history and then takes one of two paths. With no fetched
 * commit it runs a consistency check; otherwise it finds the matching remote config and, if that
 * remote passes the remoteId filter, hands the handler the local commit count, binding, revision
 * and tracking flags.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsUncommittedWalk;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class GsBranchesByRemote extends GsOperation
{
	/**
	 * Required parameters.
	 */
	private GsSvnRemoteId remoteId;
	/**
	 * Receives one callback per reported ref; checkParams only asserts it is non-null, which the
	 * DUMMY default already satisfies.
	 */
	private IGsBranchRemoteHandler branchRemoteHandler;

	/**
	 * Non-required parameters.
	 */
	private boolean processHead;
	/**
	 * Filters used by processRef: processHead governs the HEAD ref and processOther governs every
	 * other ref, so the defaults skip HEAD and report the rest.
	 */
	private boolean processOther;

	public GsBranchesByRemote(GsRepository repository)
	{
		super(repository);
		// DEFAULT limits reporting to that one remote; setRemoteId(null) instead reports refs of
		// any remote, per the null check in processRef.
		this.remoteId = GsSvnRemoteId.DEFAULT;
		this.branchRemoteHandler = IGsBranchRemoteHandler.DUMMY;
		this.processHead = false;
		this.processOther = true;
	}

	protected void doRun(IGsProgress progress) throws GsException
	{
		GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
		// With no SVN remote at all, nothing is walked and the handler is never called.
		if (repositoryConfiguration.getAllRemoteConfigs().size() == 0)
		{
			GsAssert.getLogger().debug("No svn remotes found in the repository " + repository.getRepositoryArea().getWorkTree());
			return;
		}
		enumerateBranches(progress);
	}

	private void enumerateBranches(IGsProgress progress) throws GsException
	{
		final Collection<GsRef> refs = repository.getTranslatableGitRefs();
		int counter = 0;
		for (final GsRef ref : refs)
		{
			final GsObjectId objectId = repository.resolveRefNotNull(ref);
			processRef(ref, objectId);
			// Progress is reported after each ref is processed, so with 3 refs the calls are
			// setProgress(0,3), (1,3) and (2,3).
			progress.setProgress(counter++, refs.size());
		}
	}

	@Override
	protected void checkParams() throws GsException
	{
		GsAssert.assertNotNull(branchRemoteHandler);
	}

	public void setProcessHead(boolean processHead)
	{
		this.processHead = processHead;
	}

	public void setProcessOther(boolean processOther)
	{
		this.processOther = processOther;
	}

	public void setRemoteId(@Nullable GsSvnRemoteId remoteId)
	{
		this.remoteId = remoteId;
	}

	public void setBranchRemoteHandler(IGsBranchRemoteHandler branchRemoteHandler)
	{
		this.branchRemoteHandler = branchRemoteHandler;
	}

	private void processRef(GsRef ref, GsObjectId objectId) throws GsException
	{
		GsAssert.getLogger().trace("Branches enumeration, processing reference " + ref);

		boolean head = GsRef.HEAD.equals(ref);
		// Precedence makes this (head && !processHead) || (!head && !processOther); with the
		// defaults HEAD returns here and all other refs continue.
		if (head && !processHead || !head && !processOther)
		{
			return;
		}
		GsAssert.getLogger().trace("Walking through history");

		GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(objectId);
		// The returned count is used as the ref's local commit number; the walk then supplies the
		// remote config, binding, SVN URL and revision queried below.
		int localCommitsNumber = uncommittedWalk.skipUncommitted();

		GsAssert.getLogger().trace("Walking through history finished, local commits number is " + localCommitsNumber);

		// With no fetched SVN commit in the history only the consistency check runs, and only HEAD
		// is still reported: no remote id, zero local commits, local, no binding, revision -1 and
		// not configurable.
		if (uncommittedWalk.hasNoFetchedCommits())
		{
			GsAssert.getLogger().trace("History has no fetched commit, checking for repository consistency");

			// shouldn't happen
			checkForConsistency(ref, uncommittedWalk.getRemoteConfig());

			GsAssert.getLogger().trace("Consistency check finished, repository is consistent");

			if (GsRef.HEAD.equals(ref))
			{
				branchRemoteHandler.handle(null, ref, repository.resolveRefNotNull(GsRef.HEAD), 0, true, null, -1, repository.isBranchConfigured(ref), false);
			}
		}
		else
		{
			GsAssert.getLogger().trace("History has no fetched commits");

			GsSvnRemoteConfig remoteConfig = uncommittedWalk.getRemoteConfig();
			// A fetched commit whose SVN URL matches no remote config is an error, not a skipped
			// ref.
			if (remoteConfig == null)
				throw new GsException("No remote matches " + uncommittedWalk.getSvnUrl() + " (commit " + objectId + " of " + ref + "), check configuration of repository at " + repository.getRepositoryArea().getWorkTree());

			GsAssert.getLogger().trace("Corresponding remote config found");
			GsSvnRemoteId branchRemoteId = remoteConfig.getRemoteId();

			// A null remoteId accepts every remote; otherwise refs bound to other remotes are
			// skipped without a callback.
			if (remoteId == null || branchRemoteId.equals(remoteId))
			{
				final GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();

				GsAssert.getLogger().trace("Checking if branch is local");
				// A ref counts as local when the layout has no binding that maps it to an SVN
				// branch.
				boolean local = layout.bindingByGitBranch(ref) == null;
				GsAssert.getLogger().trace("Branch is " + (local ? "local" : "remote"));

				GsBranchBinding branchBinding = uncommittedWalk.getBranchBinding();
				GsAssert.assertNotNull(branchBinding);
				if (branchBinding == null)
					localCommitsNumber = 0;

				GsAssert.getLogger().trace("Checking is the branch is configured to track another branch");
				boolean branchIsConfigured = repository.isBranchConfigured(ref);
				GsAssert.getLogger().trace("Branch is" + (branchIsConfigured ? "" : " not") + " configured to track another branch");
				// Tracking can only be configured when the layout defines a branches binding.
				boolean branchCanBeConfigured = layout.getBranchesBinding() != null;
				long revision = uncommittedWalk.getRevision();
				branchRemoteHandler.handle(branchRemoteId, ref, objectId, localCommitsNumber, local, branchBinding, revision, branchIsConfigured, branchCanBeConfigured);
			}
		}

		GsAssert.getLogger().trace("Finished processing of branch " + ref);
	}

	private void checkForConsistency(GsRef ref, GsSvnRemoteConfig remoteConfig) throws GsException
	{
		// Reached only when the history holds no fetched SVN commit; a known remote config means
		// there is nothing to check.
		if (remoteConfig != null)
		{
			// remote exist, everything is OK
			return;
		}

		Collection<GsSvnRemoteConfig> publicRemoteConfigs = repository.getRepositoryConfiguration().getPublicRemoteConfigs();
		// Only public remote configs are searched; if any of their layouts binds this ref, the ref
		// ought to have fetched SVN history, so the repository is reported as inconsistent.
		for (GsSvnRemoteConfig publicRemoteConfig : publicRemoteConfigs)
		{
			final GsRepositoryLayout layout = publicRemoteConfig.getRepositoryLayout();
			if (layout.bindingByGitBranch(ref) != null)
			{
				throw new GsException("Repository at " + repository.getRepositoryArea().getWorkTree() + " is inconsistent " +
									  "(remote reference \"" + ref + "\" corresponds to SVN remote \"" + publicRemoteConfig.getRemoteId() + "\", " +
									  "but has no fetched SVN commit). \n\n" +
									  "Please re-clone the repository from scratch");
			}
		}
	}
}
