/*
 * Clones an SVN location into a Git repository by composing two operations: GsInit prepares the
 * repository and its SVN remote settings, then GsFetch fetches history for the same remote id.
 * Parameter checks and runs are forwarded to both, init first. Each setter only configures
 * whichever of the two owns the option, so setters must be called before run.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;

public class GsClone extends GsOperation
{
	private final GsInit init;
	private final GsFetch fetch;

	public GsClone(GsRepository repository, GsSvnUrl svnUrl, GsRepositoryLayout layout, GsSvnRemoteId remoteId, IGsGitToolKit gitToolKit, GsInitParameters initParameters) throws GsException
	{

		super(repository);

		// Both parts are built in the constructor with the same repository and remoteId; the URL,
		// layout and init parameters go only to init, and the toolkit only to fetch.
		init = new GsInit(repository, svnUrl, layout, remoteId, initParameters);
		fetch = new GsFetch(repository, remoteId, gitToolKit);
	}

	@Override
	public void doRun(IGsProgress progress) throws GsException
	{
		// init's run completes before fetch starts, and an exception from init ends the clone
		// before any fetching.
		init.run(progress);
		fetch.run(progress);
	}

	@Override
	protected void checkParams() throws GsException
	{
		// Checks of both nested operations are combined here, init's first.
		init.checkParams();
		fetch.checkParams();
	}

	/**
	 * Options are split by owner: target revisions, commit handler, parent searching, copy-from
	 * sending, last-modified revisions and empty directories go to fetch; SVN repo checks, root
	 * and UUID rewriting, compatibility, bare mode, encoding and format numbers go to init.
	 */
	public void setTargetRevision(long targetRevision)
	{
		fetch.setTargetRevision(targetRevision);
	}

	public void setCommitHandler(IGsFetchedCommitHandler commitHandler)
	{
		fetch.setCommitHandler(commitHandler);
	}

	public void setRequireOperationalSvnRepo(boolean requireOperationalSvnRepo)
	{
		init.setRequireOperationalSvnRepo(requireOperationalSvnRepo);
	}

	public void setCheckForExistence(boolean checkForExistence)
	{
		init.setCheckForExistence(checkForExistence);
	}

	public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching)
	{
		fetch.setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
	}

	public void setRewriteRoot(GsSvnUrl rewriteRoot)
	{
		init.setRewriteRoot(rewriteRoot);
	}

	public void setRewriteUuid(String rewriteUuid)
	{
		init.setRewriteUuid(rewriteUuid);
	}

	public void setCompatibilityMode(boolean compatibilityMode)
	{
		init.setCompatibilityMode(compatibilityMode);
	}

	public void setBare(boolean bare)
	{
		init.setBare(bare);
	}

	public void setEncoding(String encoding)
	{
		// The encoding given here is stored in init as the path-name encoding.
		init.setPathNameEncoding(encoding);
	}

	public void setSmartGitFormat(int smartGitFormat)
	{
		init.setSmartGitFormat(smartGitFormat);
	}

	public void setSubGitFormat(int subGitFormat)
	{
		init.setSubGitFormat(subGitFormat);
	}

	public void setSendCopyFroms(boolean sendCopyFroms)
	{
		fetch.setSendCopyFroms(sendCopyFroms);
	}

	public void setTargetMinimalRevision(long targetMinimalRevision)
	{
		fetch.setTargetMinimalRevision(targetMinimalRevision);
	}

	public void setUseLastModifiedRevision(boolean useLastModifiedRevision)
	{
		fetch.setUseLastModifiedRevision(useLastModifiedRevision);
	}

	public void setCreateEmptyDirectories(boolean createEmptyDirectories)
	{
		fetch.setCreateEmptyDirectories(createEmptyDirectories);
	}

	public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch)
	{
		// The minimal-revision fetch option is forwarded to fetch, like the other fetch settings,
		// with no check against the target revisions.
		fetch.setOptimizeMinimalRevisionFetch(optimizeMinimalRevisionFetch);
	}
}
