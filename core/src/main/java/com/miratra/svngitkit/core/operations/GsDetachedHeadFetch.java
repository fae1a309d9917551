/*
 * Runs a detached fetch in three persisted stages: a checkout at one SVN revision, a background
 * fetch into a separate detached repository, and a join back into the main repository. Each stage
 * is recorded in the main repository's additional config before and after its work, so a later run
 * can resume where an interrupted one stopped. The three constructors select start, resume or
 * abort mode. doRun either clears the recorded detached state, or restores it, checks it against
 * the constructor arguments and then walks the stages with switch fallthrough. The detached
 * repository is created lazily and shared by the fetch and join stages.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;

import java.io.File;
import java.util.Set;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;

public class GsDetachedHeadFetch extends GsOperation
{
	/**
	 * Subsection name in the additional config that holds a copy of the remote config; it is used
	 * to rebuild that config in restoreState and to seed the detached repository's config.
	 */
	public static final String BACKUP_REMOTE = "backup-remote";
	/**
	 * Set only through the first constructor; when true, doRun skips restoreState and only clears
	 * the detached markers.
	 */
	private final boolean abort;
	/**
	 * False only for the start constructor: resume then requires recorded detached state, while
	 * start requires either no recorded state or recorded state equal to its own arguments.
	 */
	private final boolean shouldContinue;
	private final boolean skipBackgroundFetch;
	private final boolean skipJoin;
	private final IGsGitToolKit gitToolKit;
	private GsSvnRemoteId remoteId;
	private GsBranchBinding branchBinding;
	/**
	 * A value of -1 is shown as HEAD in the mismatch error of restoreState.
	 */
	private long revision;
	/**
	 * In-memory stage that resume switches on; writeState mirrors it into the additional config.
	 */
	private GsDetachedState state;
	private IGsFetchedCommitHandler commitHandler;
	private GsFetchConfiguration fetchConfiguration;
	private IGsFetchProgress fetchProgress;
	/**
	 * Zero means no file-count limit on each background fetch and no repack after it.
	 */
	private long repackFileCountThreshold;
	/**
	 * Only assigned by getDetachedRepository, which update and detachedHeadFetch call before
	 * reading this field directly.
	 */
	private GsRepository detachedRepository;
	private boolean skipCheckout;

	/**
	 * This constructor is used to abort existing fetch.
	 *
	 * @param repository repository.
	 * @param abort      should always be <code>true</code>.
	 * @param gitToolKit git toolkit.
	 */
	public GsDetachedHeadFetch(GsRepository repository, boolean abort, IGsGitToolKit gitToolKit)
	{
		super(repository);
		this.abort = abort;
		this.shouldContinue = true;
		this.skipJoin = false;
		this.skipBackgroundFetch = false;
		this.gitToolKit = gitToolKit;
		this.fetchConfiguration = GsFetchConfiguration.createDefault();
	}

	/**
	 * This constructor is used to resume existing fetch.
	 *
	 * @param repository            repository.
	 * @param skipCheckout          skip checkout
	 * @param skipBackgroundFetch   skip rest of clone
	 * @param skipJoin              skip join
	 * @param gitToolKit            git toolkit.
	 */
	public GsDetachedHeadFetch(GsRepository repository,
	                           boolean skipCheckout,
	                           boolean skipBackgroundFetch,
	                           boolean skipJoin,
	                           IGsGitToolKit gitToolKit)
	{
		super(repository);
		this.shouldContinue = true;
		this.abort = false;
		this.skipCheckout = skipCheckout;
		this.skipBackgroundFetch = skipBackgroundFetch;
		this.skipJoin = skipJoin;
		this.gitToolKit = gitToolKit;
		this.fetchConfiguration = GsFetchConfiguration.createDefault();
	}

	/**
	 * This constructor is used to start a new detached fetch.
	 *
	 * @param repository            repository.
	 * @param remoteId              SVN remote to checkout from.
	 * @param branchBinding         branch binding.
	 * @param revision              revision to checkout.
	 * @param skipCheckout          skip checkout
	 * @param skipBackgroundFetch   skip rest of clone
	 * @param skipJoin              skip join
	 * @param gitToolKit            git toolkit.
	 */
	public GsDetachedHeadFetch(GsRepository repository,
	                           GsSvnRemoteId remoteId,
	                           GsBranchBinding branchBinding,
	                           long revision,
	                           boolean skipCheckout,
	                           boolean skipBackgroundFetch,
	                           boolean skipJoin,
	                           IGsGitToolKit gitToolKit)
	{
		super(repository);
		this.shouldContinue = false;
		this.abort = false;
		this.remoteId = remoteId;
		this.branchBinding = branchBinding;
		this.revision = revision;
		this.skipCheckout = skipCheckout;
		this.skipBackgroundFetch = skipBackgroundFetch;
		this.skipJoin = skipJoin;
		this.gitToolKit = gitToolKit;
		this.fetchConfiguration = GsFetchConfiguration.createDefault();
	}

	/**
	 * Returns true only if the BACKUP_REMOTE section has a subsection named exactly
	 * remoteId.toString(); a null subsection set counts as no backup.
	 */
	static boolean isExistingRemoteBackuped(final @NotNull GsRepository repository, final @NotNull GsSvnRemoteId remoteId) throws GsException
	{
		GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
		Set<String> subsections = additionalConfig.getSubsections(BACKUP_REMOTE);
		return subsections != null && subsections.contains(remoteId.toString());
	}

	@Override
	protected void doRun(IGsProgress progress) throws GsException
	{
		if (abort)
		{
			abort();
			return;
		}

		// Must run before resume, because it sets state, remoteId, branchBinding and revision,
		// which resume and checkForNonEmptySvnRepository read.
		restoreState();
		resume(progress);
	}

	@Override
	protected void checkParams() throws GsException
	{

	}

	public void setCommitHandler(IGsFetchedCommitHandler handler)
	{
		this.commitHandler = handler;
	}

	public void setFetchProgess(IGsFetchProgress fetchProgress)
	{
		this.fetchProgress = fetchProgress;
	}

	@NotNull
	public GsFetchConfiguration getFetchConfiguration()
	{
		return fetchConfiguration;
	}

	public void setFetchConfiguration(GsFetchConfiguration fetchConfiguration)
	{
		this.fetchConfiguration = fetchConfiguration;
	}

	public void setRepackFileCountThreshold(long repackFileCountThreshold)
	{
		this.repackFileCountThreshold = repackFileCountThreshold;
	}

	private void resume(IGsProgress progress) throws GsException
	{
		// For an empty SVN repository this sets state to FINISHED, so the switch reaches default
		// and the stages are skipped.
		checkForNonEmptySvnRepository();

		switch (state)
		{
			// A fresh start takes the same path as an interrupted checkout.
			case NOT_STARTED:
			{
				// fallthrough
			}
			case DETACHED_CHECKOUT:
				GsAssert.assertNotNull(branchBinding);
				detachedHeadCheckout(branchBinding, revision, progress);
				// With skipCheckout, the recorded stage is not advanced here and stays at the
				// DETACHED_CHECKOUT value written by detachedHeadCheckout.
				if (!skipCheckout)
				{
					state = GsDetachedState.DETACHED_FETCH;
					writeState(state);
				}
				// fallthrough
			case DETACHED_FETCH:
				// If the fetch is skipped, the recorded stage stays as it was, so a later resume
				// runs this stage again.
				if (!skipBackgroundFetch)
				{
					detachedHeadFetch(progress);
					state = GsDetachedState.DETACHED_JOIN;
					writeState(state);
				}
				// fallthrough
			case DETACHED_JOIN:
				// FINISHED is set only after the join, so skipping it keeps the repository in
				// detached state.
				if (!skipJoin)
				{
					detachedHeadJoin(progress);
					state = GsDetachedState.FINISHED;
					writeState(state);
				}
				break;
			default:
				break;
		}

		if (state == GsDetachedState.FINISHED)
		{
			// once finished, the detached state is left
			leaveDetachedState();
		}
	}

	/**
	 * If the svn repository is empty, there is nothing to clone in detached head state,
	 * so the detached state is marked as finished and left.
 	 */
	private void checkForNonEmptySvnRepository() throws GsException
	{
		GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
		GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

		// A latest revision of zero or less means there is nothing to clone; FINISHED is set only
		// in memory while the markers are cleared from the config.
		if (remote.getLatestRevision() <= 0)
		{
			state = GsDetachedState.FINISHED;
			leaveDetachedState();
		}
	}

	private void restoreState() throws GsException
	{
		// 1. restore state

		GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
		// A non-null recorded remote id is what marks a detached fetch as in progress.
		GsSvnRemoteId remoteId = additionalConfig.getDetachedRemoteId();

		boolean detachedState = remoteId != null;

		if (shouldContinue && !detachedState)
		{
			throw new GsException("Cannot continue detached fetch: it is not started");
		}

		// 2. check everything is consistent

		if (!shouldContinue && detachedState)
		{
			// Starting again is allowed only with the same branch, remote and revision as the
			// recorded ones. For example, a recorded revision of -1 against a requested 1200
			// throws, and the message ends with the branch and HEAD.
			GsBranchBinding branchBinding = additionalConfig.getDetachedBranch(remoteId);
			long revision = additionalConfig.getDetachedRevision();

			if (!CompareUtils.areEqual(branchBinding, this.branchBinding) ||
					!CompareUtils.areEqual(remoteId, this.remoteId) ||
					revision != this.revision)
				throw new GsException("Cannot start detached fetch: you should continue or abort the previous one" +
						(branchBinding != null ?
								" (" +
								branchBinding.getSvnBranch() +
								", " +
								(revision == -1 ? "HEAD" : "r" + revision) +
								")"
								: ""));
		}

		// 3. apply state

		if (!detachedState)
		{
			// Only start mode gets here, since resume without recorded state threw above, so the
			// remote id must come from the constructor.
			state = GsDetachedState.NOT_STARTED;
			GsAssert.assertNotNull(this.remoteId);
			return;
		}

		// Start mode keeps its own remoteId, which the check above proved equal to the recorded
		// one; resume mode takes the recorded id.
		if (this.remoteId == null)
		{
			this.remoteId = remoteId;
		}
		this.branchBinding = additionalConfig.getDetachedBranch(remoteId);
		this.revision = additionalConfig.getDetachedRevision();
		this.state = additionalConfig.getDetachedState();

		// While still in the checkout stage, the remote config is rebuilt from the "backup-remote"
		// section and saved if a backup but no remote config is recorded for this remote.
		if (state == GsDetachedState.DETACHED_CHECKOUT && isExistingRemoteBackuped(repository, remoteId)
				&& repository.getRepositoryConfiguration().getRemoteConfig(remoteId) == null)
		{
			GsSvnRemoteConfig remoteConfig = new GsSvnRemoteConfig(repository, remoteId, additionalConfig, BACKUP_REMOTE);
			GsRepositoryConfiguration configuration = repository.getRepositoryConfiguration();
			configuration.putRemoteConfig(remoteConfig);
			configuration.save(repository, repository.getRepositoryConfig(), additionalConfig);
		}

		// Checked after the possible config rebuild; a missing branch binding or an unreadable
		// stage cannot be resumed.
		if (branchBinding == null || state == null)
		{
			throw new GsException("Bad detached fetch state format: abort or repair it manually");
		}

		// Fills the current parameters object with the values saved by detachedHeadCheckout, so a
		// resumed run uses the parameters of the original start.
		additionalConfig.loadDetachedFetchParameters(fetchConfiguration.getParameters());
	}

	@Override
	protected void setupDefaultValues()
	{
		setCommitHandler(IGsFetchedCommitHandler.DUMMY);
	}

	private void detachedHeadCheckout(GsBranchBinding detachedBranchBinding, long revision, IGsProgress progress) throws GsException
	{
		// The stage is written before any work, so an interruption during checkout resumes at
		// checkout.
		state = GsDetachedState.DETACHED_CHECKOUT;
		writeState(state);

		// remember the detached fetch parameters

		GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
		// Records remote, branch and revision, which restoreState later reads back and compares
		// against.
		additionalConfig.setDetachedBranchRevision(remoteId, branchBinding, revision);
		additionalConfig.saveDetachedFetchParameters(fetchConfiguration.getParameters());
		additionalConfig.save();

		// do the checkout

		GsDetachedHeadCheckout detachedHeadCheckout = new GsDetachedHeadCheckout(
				repository,
				remoteId,
				detachedBranchBinding,
				revision,
				skipCheckout,
				gitToolKit);

		detachedHeadCheckout.setCommitHandler(commitHandler);
		detachedHeadCheckout.setFetchConfiguration(fetchConfiguration);
		detachedHeadCheckout.checkAndRun(progress);
	}

	private void detachedHeadFetch(IGsProgress progress) throws GsException
	{
		state = GsDetachedState.DETACHED_FETCH;
		writeState(state);

		// create the svn remote config for detached repository

		final GsSvnRemoteId anotherRemoteId = remoteId;

		// Setup runs only while the detached repository has no config for this remote, so a
		// resumed fetch skips the init.
		if (getDetachedRepository().getRepositoryConfiguration().getRemoteConfig(anotherRemoteId) == null)
		{
			// Builds the remote config from the BACKUP_REMOTE section of the main repository and
			// moves it into the detached repository; only its URL, layout and rewrite settings are
			// read below.
			final GsSvnRemoteConfig remoteConfig = new GsSvnRemoteConfig(
					repository,
					remoteId,
					repository.getAdditionalConfig(),
					BACKUP_REMOTE).moveToRepository(getDetachedRepository());

			final GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
			final GsRepositoryLayout anotherLayout = layout;

			// Same remote id, URL, layout and rewrite settings, with the last constructor flag set
			// to true; it is stored after init so it replaces whatever GsInit wrote.
			final GsSvnRemoteConfig anotherRemoteConfig = new GsSvnRemoteConfig(
					anotherRemoteId,
					remoteConfig.getUrl(),
					anotherLayout,
					remoteConfig.getRewriteRoot(),
					remoteConfig.getRewriteUuid(),
					true).moveToRepository(getDetachedRepository());

			// init the detached repository

			final GsInit init = new GsInit(
					getDetachedRepository(),
					remoteConfig.getUrl(),
					anotherLayout,
					anotherRemoteId,
					repository.getAdditionalConfig().getInitParameters());

			// The detached repository is initialised in the same compatibility mode as the main
			// repository.
			init.setCompatibilityMode(repository.isCompatibilityMode());
			init.checkAndRun(progress);
			// Reloads after init and again after the save, so later getRepositoryConfiguration
			// calls see the newly written config.
			getDetachedRepository().reload();

			// setup remote config

			GsRepositoryConfiguration anotherRepositoryConfiguration = getDetachedRepository().getRepositoryConfiguration();
			anotherRepositoryConfiguration.putRemoteConfig(anotherRemoteConfig);
			anotherRepositoryConfiguration.save(
					getDetachedRepository(),
					getDetachedRepository().getRepositoryConfig(),
					getDetachedRepository().getAdditionalConfig());

			getDetachedRepository().reload();
		}

		update(progress);
	}

	/**
	 * Updates detached repository up to the revision of the corresponding remote in the main repository.
	 * After the revision update it checks the updated revision against the revision of the main repository.
	 * If it does not match then update will be started again while this condition would not be satisfied.
	 */
	private void update(IGsProgress progress) throws GsException
	{
		final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
		final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

		final GsSvnRemoteConfig anotherRemoteConfig = getDetachedRepository().getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
		final GsSvnRemote anotherRemote = getDetachedRepository().createSvnRemote(anotherRemoteConfig);

		int fetchesPerformed = 0;
		while (true)
		{
			// Both revisions are read again on each pass because the main repository may advance
			// while the detached fetch runs.
			final long latestFetchedRevision = remote.getLatestFetchedRevision();
			final long anotherLatestFetchedRevision = anotherRemote.getLatestFetchedRevision();

			// For example, main at 500 and detached at 480 leads to a fetch. If detached then
			// reaches 500 but main is now at 510, the loop logs and fetches again, and it returns
			// once detached is at 510 or beyond.
			if (anotherLatestFetchedRevision >= latestFetchedRevision)
				return;

			if (fetchesPerformed > 0)
			{
				GsAssert.getLogger().info("The detached repository has been cloned to revision " +
						anotherLatestFetchedRevision +
						" but the latest fetched revision of the main repository is now " +
						latestFetchedRevision +
						", run background fetch once again to reach that revision (" +
						fetchesPerformed +
						" fetches are already performed)");
			}

			// run fetch in detached repository

			state = GsDetachedState.DETACHED_FETCH;
			writeState(state);

			final GsFetch fetch = new GsFetch(getDetachedRepository(), anotherRemoteConfig.getRemoteId(), gitToolKit);
			// Each fetch gets a cloned configuration, but the target revision below is also
			// written into the shared parameters.
			fetch.setFetchConfiguration(fetchConfiguration.createClone());

			final GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
			// A target of -1 is left unchanged; any other target is raised to at least main's
			// latest fetched revision. For example, a target of 450 against main at 500 becomes
			// 500.
			if (fetchParameters.getTargetRevision() != -1)
			{
				// fetch at least till the latest fetched revision of the main repository
				long targetRevision = Math.max(fetchParameters.getTargetRevision(), latestFetchedRevision);

				fetch.setTargetRevision(targetRevision);
				fetchParameters.setTargetRevision(targetRevision);
			}

			// No branch is checked out in the detached repository during the background fetch.
			fetch.setLocalBranchToCheckout(null);
			fetch.setBranchBindingToCheckout(null);
			fetch.setCommitHandler(commitHandler);
			fetch.setFetchProgress(fetchProgress);
			if (repackFileCountThreshold != 0)
			{
				fetch.setMaximumFileCountToStopFetch(repackFileCountThreshold);
			}
			// Once the detached repository holds any fetched revision, the minimal target revision
			// is reset to -1.
			if (anotherLatestFetchedRevision > 0)
			{
				fetch.setTargetMinimalRevision(-1);
			}
			fetch.setRetryCounter(GsRetryCounter.createFinite(3));
			fetch.checkAndRun(progress);

			// With a threshold set, the detached repository is repacked after each fetch.
			if (repackFileCountThreshold != 0)
			{
				GsAssert.getLogger().info("Packing " +
						detachedRepository.getRepositoryArea().getWorkTree() +
						" for better performance.");
				gitToolKit.repack(getDetachedRepository(), true, false);
			}

			++fetchesPerformed;
		}
	}

	private void detachedHeadJoin(IGsProgress progress) throws GsException
	{
		// Brings the detached repository up to main's latest fetched revision first, which also
		// covers a skipped fetch stage.
		update(progress);

		progress.setProgress(1, 10);
		state = GsDetachedState.DETACHED_JOIN;
		writeState(state);

		// The repack before the join passes true as the third argument, unlike the repack after
		// each fetch.
		gitToolKit.repack(getDetachedRepository(), true, true);

		final GsDetachedHeadJoin detachedHeadJoin = new GsDetachedHeadJoin(repository, remoteId, gitToolKit);
		detachedHeadJoin.checkAndRun(progress);
	}

	private void writeState(GsDetachedState state) throws GsException
	{
		// Saved at once so the recorded stage survives an interruption of the following work.
		GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
		additionalConfig.setDetachedState(state);
		additionalConfig.save();
	}

	private void abort() throws GsException
	{
		leaveDetachedState();
	}

	private void leaveDetachedState() throws GsException
	{
		GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
		// Removing the markers makes a later restoreState see no detached fetch, so the next start
		// begins at NOT_STARTED.
		additionalConfig.unsetDetached();
		additionalConfig.save();
	}

	/**
	 * Lazily creates the detached repository.
	 */
	private GsRepository getDetachedRepository() throws GsException
	{
		if (detachedRepository == null)
		{
			// The directory comes from the main repository's area, so every run of this operation
			// opens the same detached repository.
			File detachedRepositoryDirectory = repository.getRepositoryArea().getDetachedRepositoryDirectory();
			detachedRepository = repository.createSubRepositoryInstance(detachedRepositoryDirectory);
		}
		return detachedRepository;
	}
}
