/*
 * Runs a full sync of a configured location. It validates the directory, prepares and locks the
 * repositories, optionally rebuilds links to a requested revision and syncs the single link, then
 * saves state, runs a pending install command and may verify branches. execute fixes the order of
 * these steps. syncLocation does the fetch and returns before and after ref mappings only for
 * GitLab with post-receive enabled. finishSync handles the repository hooks, then passes those
 * mappings to RemoteSync.triggerPostReceiveHook. A backup made while swapping repositories is
 * restored through restoreBackups if the swap fails.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.FileHelper;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.ConfigState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.commit.CommitContext;
import org.tmatesoft.translator.commit.InstallCommand;
import org.tmatesoft.translator.events.SyncObserver;
import org.tmatesoft.translator.hook.git.GitHook;
import org.tmatesoft.translator.license.AbstractSyncCommand;
import org.tmatesoft.translator.license.Backup;
import org.tmatesoft.translator.license.BranchInfo;
import org.tmatesoft.translator.license.BranchVerifier;
import org.tmatesoft.translator.license.GitService;
import org.tmatesoft.translator.license.GitSvnLink;
import org.tmatesoft.translator.license.SyncMode;
import org.tmatesoft.translator.license.TranslationDirection;
import org.tmatesoft.translator.license.revision.RevisionMapper;
import org.tmatesoft.translator.log.EventLog;
import org.tmatesoft.translator.model.FailurePolicy;
import org.tmatesoft.translator.model.LicenseStore;
import org.tmatesoft.translator.model.ProjectSettings;
import org.tmatesoft.translator.refs.RefMapping;
import org.tmatesoft.translator.util.InvalidLocationException;
import org.tmatesoft.translator.util.LicenseException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryConfigException;
import org.tmatesoft.translator.util.RepositoryUtils;
import org.tmatesoft.translator.util.SyncProgress;

public class SyncCommand extends AbstractSyncCommand {


	public SyncCommand(SyncContext context) {
		super(context);
	}

	@Override
	public void execute() throws LicenseException {

		checkLocationIsDirectory();

		checkConfigured();
		prepareSync();

		// A non-local context counts as after a rebuild, which later removes backups before
		// syncing.
		boolean afterRebuild = !getSyncContext().isLocal();

		final LicenseStore licenseStore = getSyncContext().getLicenseStore();

		getSyncContext().setLicenseStore(licenseStore);

		prepareRepository();

		openTarget(getSyncTarget());

		// Read before any swap; a fresh sync skips verifyRevisions below.
		boolean whole = isFreshSync();

		if (needsSwap()) {
			swapRepositories();
		}
		
		getSyncContext().clearBackups();
		getSyncContext().lockRepositories();

		// snapshot the branches
		BranchInfo snapshot = getSyncContext().getBranches(getSyncTarget());

		getSyncContext().setOptions(getSyncOptions());

		final ProjectSettings settings = getSyncContext().getSettings();
		getContext().setSettings(settings);

		// The commit context is closed in the finally below even when syncing fails.
		final CommitContext commitContext = createCommitContext(settings);

		final List mappings;
		final long targetRevision;
		final SyncProgress syncProgress;
		try {
			prepareRepository();

			// Stays -1 unless refs are updated; with several links it keeps the last link's
			// revision.
			long beforeRevision = -1;
			List links = getSyncContext().getLinks(settings);
			RevisionMapper revisions = getSyncContext().getRevisionMapper();
			for (GitSvnLink link : (List<GitSvnLink>) links) {
				// reuse the shared revision mapper if there is one
				RevisionMapper directory = revisions != null ? revisions : RevisionMapper.create(getDirectory(), settings, link.getLocation(), getSyncContext().getProtocol());
				// An explicit fetch revision rebuilds every link to it after checkRevision.
				// Otherwise, in update-refs mode, each link is rebuilt to the revision resolved
				// for its path, unless that resolves to -1.
				if(getFetchRevision() != -1) {
					checkRevision(link.getLocation(), "rebuild", getFetchRevision(), getConfig().getConfigFile());
					link.rebuild(getFetchRevision(), directory, true, true);
				} else if(isUpdateRefs()) {
					beforeRevision = link.getRevision();
					long targetRevisionId = link.resolveRevision(link.getLocation().getPath(), directory);
					if(targetRevisionId != -1) {
						link.rebuild(targetRevisionId, directory, false, false);
					}
				}
			}

			final TranslationDirection direction = detectDirection();

			if (!whole) {
				verifyRevisions(settings);
			}

			syncProgress = createProgress(settings, direction);

			targetRevision = getSyncContext().getRevision(settings);

			if (afterRebuild) {
				removeBackups();
			}

			getSyncTarget().recordLocation(settings, direction, targetRevision);

			mappings = syncLocation(licenseStore, direction, beforeRevision, syncProgress);
		} finally {
			closeCommitContext(commitContext);
		}

		// close first (remove hooks) then process hook results
		finishSync(mappings);

		// Reached only after a successful sync; an exception above skips all of the saving that
		// follows.
		initRepositoryRevision(targetRevision, licenseStore);

		licenseStore.save();
		saveLicenseStore(licenseStore);

		cleanupTemp();
		storeSettings(settings);
		runInstallCommand(settings);

		getSyncTarget().recordRevision(targetRevision, settings);

		finishTarget(getSyncTarget());

		// Runs last, only when enabled and when the branch snapshot taken before syncing says a
		// check is needed.
		if (shouldRunBranchCheck() && needsBranchCheck(snapshot)) {
			BranchVerifier verifier = new BranchVerifier(getSyncContext());
			verifier.setProgress(getMode());
			verifier.setListener(getListener());
			verifier.verify();
		}
	}

	/**
	 * Returns GIT_TO_SVN as soon as any removed link translates Git to SVN. With no such link, or
	 * no removed links at all, the direction is SVN_TO_GIT.
	 */
	private TranslationDirection detectDirection() {
		for (GitSvnLink link : (List<GitSvnLink>) getSyncContext().removedLinks()) {
			if (link.getTranslationOptions().isGitToSvn()) {
				return TranslationDirection.GIT_TO_SVN;
			}
		}
		return TranslationDirection.SVN_TO_GIT;
	}

	/**
	 * Backs up the directory, registers the backup with the sync target, then copies the root
	 * directory named in the backup's config over the current config root. On any failure the
	 * backup is restored and the original error is rethrown wrapped; a failed restore is only
	 * logged.
	 */
	protected void swapRepositories() throws LicenseException {
		Backup backup = RepositoryUtils.createBackup(getDirectory());

		// we can already register a backup
		try {
			getSyncTarget().addBackup(backup);
			
			FileHelper.copy(SyncConfig.load(backup.getBackupFile()).getRootDirectory(), getConfig().getRootDirectory());
		} catch (Throwable e) {
			// if anything goes wrong we should restore backup ASAP
			try {
				restoreBackups(Collections.singletonList(backup));
			} catch (Throwable oops) {
				EventLog.getInstance().log(oops);
			}
			throw LicenseException.create(e);
		}
	}

	/**
	 * Casts the sync context, so it must be a SyncContext.
	 */
	protected SyncContext getContext() {
		return (SyncContext) getSyncContext();
	}

	protected void checkLocationIsDirectory() throws InvalidLocationException {
		if (!getSyncContext().isDirectory()) {
			throw InvalidLocationException.create("'%s' is not a directory.", getDirectory());
		}
	}

	/**
	 * Returns silently when the config file is configured; otherwise the error tells the user to
	 * run the configure command on this directory.
	 */
	protected void checkConfigured() throws InvalidLocationException {
		if (RepositoryUtils.isConfigured(getConfig().getConfigFile())) {
			return;
		}
		throw InvalidLocationException.create("'%s' is not a configured location;\nrun '%s configure %s' first", getDirectory(), ProductInfo.getInstance().getCommand(), getDirectory());
	}

	/**
	 * Runs the install command only when the repository config has revision -1 and no command; any
	 * other combination returns at once.
	 */
	private void runInstallCommand(ProjectSettings settings) throws LicenseException {
		boolean pending = settings.getRepositoryConfig().getRevision() == -1 && settings.getRepositoryConfig().getCommand() == null;

		if (!pending) {
			return;
		}

		InstallCommand installCommand = new InstallCommand(settings.getRepositoryConfig(), getConfig().getSvnDir(), getProgress(), getMode(), "install command");
		installCommand.execute();
	}

	/**
	 * Initializes the single link's Git repository and records the last mapping direction. When
	 * fetching is enabled it syncs twice: first with the configured failure policy, observer and
	 * mode, saving target and state, then again with FAIL_HARD and the default mode. Returns null
	 * when there is no link or when no mappings were collected.
	 */
	protected List syncLocation(LicenseStore store, TranslationDirection direction, long beforeRevision, SyncProgress progress) {
		ProjectSettings settings = getSyncContext().getSettings();
		long targetRevision = getSyncContext().getRevision(settings);

		GitSvnLink link = getSyncContext().getLink(settings);
		if (link != null) {
			final RevisionMapper mapper = getSyncContext().getRevisionMapper();
			File file = getDirectory();

			// As in execute, a shared mapper from the context wins over a newly created one.
			final RevisionMapper directory = mapper != null ? mapper : RevisionMapper.create(file, settings, link.getLocation(), getSyncContext().getProtocol());
			initRepository(link, targetRevision, progress, directory);

			store.setLastMapping(link.getLocation().getName(), direction);

			// mappings before the sync, only collected for GitLab with the post-receive hook enabled
			List mappings = null;
			if (link.getGitLocation().getService() == GitService.GITLAB && settings.isPostReceiveEnabled()) {
				mappings = link.getMappings();
			}

			Repository repository = GitSvnLink.openRepository(link.getGitDirectory());
			link.setGitRepository(repository);
			try {
				if (shouldFetch()) {
					getSyncTarget().recordLink(settings, link.getLocation(), link.getGitDirectory());
					link.sync(getFailurePolicy(), getSyncScope(), isUpdateRefs(), beforeRevision, directory, getSyncTarget(), getMode());
					getSyncTarget().save();
					saveState(settings);
					EventLog.getInstance().log("Additional repository sync for location '%s'", link.getLocation().getName());
					// This second pass passes SyncObserver.NONE instead of the sync target.
					link.sync(FailurePolicy.FAIL_HARD, getSyncScope(), isUpdateRefs(), beforeRevision, directory, SyncObserver.NONE, SyncMode.DEFAULT);
					if (settings.isCleanupEnabled()) {
						link.cleanup();
					}
				}
				if (mappings != null) {
					// Merged after both passes, so the after side holds the link's mappings at
					// this point; the finally block still closes the repository.
					return mergeMappings(mappings, link.getMappings());
				}
			} finally {
				repository.close();
			}
		}

		return null;
	}

	/**
	 * For the single link, removes the hooks when closing, runs and then removes them when
	 * running, and otherwise only calls hasHookChanges. Afterwards it triggers the post-receive
	 * hook with the merged mappings and the target revision, when syncLocation produced them.
	 */
	protected void finishSync(final List mappings) {
		ProjectSettings settings = getSyncContext().getSettings();
		long targetRevision = getSyncContext().getRevision(settings);

		GitSvnLink link = getSyncContext().getLink(settings);
		if (link != null) {
			Repository repository = GitSvnLink.openRepository(link.getGitDirectory());
			link.setGitRepository(repository);
			try {
				if (shouldClose()) {
					closeRepository(link);
				} else {
					if (shouldRun()) {
						runAndClose(link);
					} else {
						link.hasHookChanges();
					}
				}

				if (mappings != null) {
					RemoteSync.triggerPostReceiveHook(link, mappings, targetRevision, settings, getDirectory(), getSyncContext());
				}
			} finally {
				repository.close();
			}
		}
	}

	/**
	 * Pairs each ref's id before the sync with its id after the sync; refs missing on one side get an empty id.
	 * @param mappings
	 * @param updatedRefMappings
	 */
	private List mergeMappings(List mappings, List updatedRefMappings) {
		List resultMappings = new ArrayList();

		// Updated refs come first in their own order, followed by refs present only before the
		// sync. For example, before [A:x, B:y] and after [A:z, C:w] give [A x to z, C none to w, B
		// y to none]. Keys are compared with equals, and each lookup is a linear scan.
		for (Object updatedRefMapping1 : updatedRefMappings) {
			RefMapping updatedRefMapping = (RefMapping) updatedRefMapping1;
			CommitId treeId = CommitId.none();

			for (Object mapping1 : mappings) {
				RefMapping mapping = (RefMapping) mapping1;
				if (mapping.getKey().equals(updatedRefMapping.getKey())) {
					treeId = mapping.getTreeId();
					break;
				}
			}

			RefMapping resultMapping = new RefMapping(updatedRefMapping.getKey(), treeId, updatedRefMapping.getTreeId());
			resultMappings.add(resultMapping);
		}

		// appending old mappings
		for (Object mapping1 : mappings) {
			RefMapping mapping = (RefMapping) mapping1;
			boolean found = false;

			for (Object updatedRefMapping1 : updatedRefMappings) {
				RefMapping updatedRefMapping = (RefMapping) updatedRefMapping1;
				if (mapping.getKey().equals(updatedRefMapping.getKey())) {
					found = true;
					break;
				}
			}

			if (!found) {
				RefMapping resultMapping = new RefMapping(mapping.getKey(), mapping.getTreeId(), CommitId.none());
				resultMappings.add(resultMapping);
			}
		}
		return resultMappings;
	}

	/**
	 * Runs the Git hook and always removes the hooks afterwards. If removal fails after a run
	 * failure, the removal error is logged and the run error propagates; if only removal fails,
	 * its error is thrown wrapped. Only a LicenseException from run is recorded as the failure, so
	 * after any other throwable a failing removal's error is thrown in its place.
	 */
	@SneakyThrows
	private void runAndClose(GitSvnLink link) {
		LicenseException failure = null;
		try {
			link.run(GitHook.TYPE);
		} catch (LicenseException t) {
			failure = t;
			throw t;
		} finally {
			try {
				link.removeHooks();
			} catch (Throwable t) {
				if (failure != null) {
					// log so the original failure is not replaced
					EventLog.getInstance().log(t);
				} else {
					throw LicenseException.create(t);
				}
			}
		}
	}

	private void closeRepository(GitSvnLink link) {
		link.removeHooks();
	}

	/**
	 * Checks the target revision, then creates the Git repository if it is absent. Otherwise it
	 * verifies the minimal revision and refreshes the configuration. If the config differs from
	 * the project config, the bare and regular configs are updated and the repository is
	 * reinitialized without prior state. If it matches, the saved config state, mapper and options
	 * are applied, and reinitialization is forced only when a swap is needed. Metadata is written
	 * only in run mode.
	 */
	@SneakyThrows
	private void initRepository(GitSvnLink link, long targetRevision, SyncProgress progress, RevisionMapper directory) {
		link.checkRevision(targetRevision, true);
		if (link.isGitDirectory()) {
			// do nothing
		} else {
			link.setOptions(getSyncOptions());
		}

		if (!link.isRepositoryPresent()) {
			link.createGitRepository();
			EventLog.getInstance().log("Created new Git repository at '%s'.", link.getGitDirectory());
		} else {
			try {
				link.checkMinimalRevision();
			} catch (RepositoryConfigException e) {
				// Wrapped with a message that points to the SVN configuration or the --rebuild
				// option.
				throw RepositoryConfigException.wrap(e, "Unable to update configuration for Git repositories '%s'.\nReview SVN repository configuration or use --rebuild option to rebuild Git repository.", link.getGitDirectory());
			}

			if (!link.matchesConfig(getConfig())) {
				link.updateBareConfig();
				link.updateConfig();
				link.initializeRepository(true, null);
			} else {
				ConfigState state = link.getGitConfigState();
				link.setRevisionMapper(directory);
				link.applyOptions(getSyncOptions());
				link.updateConfig();
				link.initializeRepository(needsSwap(), state);
			}
		}

		if (shouldRun()) {
			link.writeMetadata(getSyncOptions(), progress);
		}
	}

	/**
	 * Each backup is unregistered from the sync target before it is restored.
	 */
	protected void restoreBackups(List backups) {
		for (Object item : backups) {
			Backup backup = (Backup) item;
			getSyncTarget().removeBackup(backup);
			restoreBackup(backup);
		}
	}

	/**
	 * Deletes the current location first, then renames the backup into its place; a rename failure
	 * becomes a LicenseException naming the backup path.
	 */
	private void restoreBackup(Backup backup) {
		File location = backup.getOriginalFile();
		FileHelper.delete(location);
		File backupLocation = backup.getBackupFile();

		try {
			SVNFileUtil.rename(backupLocation, location);
		} catch (SVNException e) {
			failRestore(e, backupLocation);
		}

	}

	/**
	 * Always throws. Without a cause the message names only the backup path; otherwise it also
	 * carries the cause and its message.
	 */
	@SneakyThrows
	private void failRestore(Throwable e, File backupLocation) {
		if (e == null) {
			throw LicenseException.create("Unable to restore git repository from backup at '%s'.", backupLocation);
		}
		throw LicenseException.create(e, "Unable to restore git repository from backup at '%s': %s.", backupLocation, e.getMessage());
	}
}
