/*
 * Checks out a chosen commit through the Git toolkit, then points HEAD, and master when requested,
 * at that commit. The target must be set first through one of the setCheckoutTarget overloads: a
 * raw commit id, the current commit of a branch binding, or the commit matched to an SVN revision
 * on that binding. doRun runs the toolkit's rebase-possibility check, does a hard checkout, then
 * runs GsUpdateRef for master before HEAD.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsUncommittedWalk;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;

import java.io.IOException;

public class GsCheckout extends GsOperation
{
	/**
	 * Required parameters.
	 */
	private final IGsGitToolKit gitToolKit;

	/**
 	 * Non-required parameters.
 	 */
	private GsObjectId commitId;
	private boolean updateMaster;

	public GsCheckout(GsRepository repository, IGsGitToolKit gitToolKit)
	{
		super(repository);
		this.gitToolKit = gitToolKit;
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException
	{
		// Checkout comes before any ref update, so if it throws, HEAD and master are left
		// unchanged.
		checkout(commitId);

		if (updateMaster)
		{
			GsUpdateRef updateRef = new GsUpdateRef(repository, GsRef.MASTER, commitId);
			updateRef.checkAndRun(IGsProgress.DUMMY);
		}

		GsUpdateRef updateRef = new GsUpdateRef(repository, GsRef.HEAD, commitId);
		updateRef.checkAndRun(IGsProgress.DUMMY);
	}

	@Override
	protected void checkParams() throws GsException
	{
		GsAssert.assertNotNull(gitToolKit);
	}

	public void setUpdateMaster(boolean updateMaster)
	{
		this.updateMaster = updateMaster;
	}

	public void setCheckoutTarget(GsObjectId commitId)
	{
		this.commitId = commitId;
	}

	public void setCheckoutTarget(GsBranchBinding branchBinding) throws GsException
	{
		commitId = repository.resolveRefNotNull(branchBinding.getGitRef());
	}

	/**
	 * Maps an SVN revision on the branch to a commit; a revision of -1 stands for the remote's
	 * latest fetched revision.
	 */
	public void setCheckoutTarget(GsBranchBinding branchBinding, long revision) throws GsException
	{
		GsRef ref = branchBinding.getGitRef();

		GsUncommittedWalk walk = repository.getUncommittedWalk(ref);
		walk.skipUncommitted();

		long fetchedRevision = walk.getRevision();

		// The branch history must yield both a remote config and a binding, or no revision can be
		// mapped.
		if (walk.getRemoteConfig() == null || walk.getBranchBinding() == null)
		{
			throw new GsException("Cannot find remote for " + walk.getSvnUrl());
		}

		GsSvnRemote remote = repository.createSvnRemote(walk.getRemoteConfigNotNull());

		long latestFetchedRevision = -1;

		if (revision == -1)
		{
			latestFetchedRevision = remote.getLatestFetchedRevision();

			revision = latestFetchedRevision;
		}

		// If the branch's last fetched revision reaches the requested one, the remote's revision
		// matcher picks the commit; with 120 fetched and 100 requested, the matcher is asked about
		// revision 100.
		if (!walk.hasNoFetchedCommits() && fetchedRevision >= revision)
		{
			IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBinding.getGitRef());

			// revision is still -1 here only when the remote itself reported -1 as latest, and
			// then the matcher's latest commit is taken.
			GsObjectId objectId = revision != -1 ?
								  revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision) :
								  revisionCommitMatcher.getLatestCommitId();

			if (objectId == null)
			{
				throw new GsException("Cannot find commit by revision " + revision);
			}

			commitId = objectId;
		}
		else
		{
			// Otherwise the request may not exceed the remote's latest fetched revision, and the
			// branch's latest fetched commit is used; a request for 150 when the latest is 140
			// throws.
			if (latestFetchedRevision == -1)
			{
				latestFetchedRevision = remote.getLatestFetchedRevision();
			}
			if (latestFetchedRevision < revision)
			{
				throw new GsException("Cannot find revision " + revision + " in the branch " + ref + " history");
			}
			commitId = GsObjectId.fromObjectId(walk.getLatestFetchedCommit());
		}
	}

	private void checkout(GsObjectId objectId) throws GsException
	{
		gitCheckout(objectId);
	}

	private void gitCheckout(GsObjectId objectId) throws GsException
	{
		try
		{
			// The rebase-possibility check runs first, so if it throws, nothing is checked out.
			gitToolKit.checkForRebasePossibility(repository);
			gitToolKit.checkout(repository, new GsRefData(objectId), true);
		}
		catch (IOException e)
		{
			throw GsException.wrap(e);
		}
	}

	@Override
	protected void setupDefaultValues()
	{
		// By default master is left where it is.
		setUpdateMaster(false);
	}

}
