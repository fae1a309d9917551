/*
 * Installs or upgrades a Subversion-to-Git mirror. It makes sure an SVN repository exists, runs
 * configuration when none is present, and upgrades config files, scripts and binaries. It
 * optionally resets locations for rebuild or refetch, detects the translation direction, then
 * initializes and syncs every location and saves the repository info. Locations go through three
 * passes: initialize all, sync all, then block access on both sides and sync each once more. On a
 * rebuild failure, Git repositories backed up during initialization are restored. Access is opened
 * again at the end.
 */
package org.tmatesoft.translator.repository.mirror;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsInitParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.TsInstallArguments;
import org.tmatesoft.translator.config.TsConflictRecoveryMode;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsMirrorRepositoryInstall extends TsRepositoryInstall {
    /**
     * Negative means no minimal revision; the getter reports it as -1.
     */
    private long minimalRevision;
    /**
     * Optional existing Git repository to import from; null means none. It is used for direction
     * detection and for each location's import step.
     */
    @Nullable
    private File gitRepositoryToClone;

    public TsMirrorRepositoryInstall(TsMirrorRepository repository) {
        super(repository);
        setDefaults();
    }

    public long getMinimalRevision() {
        if (minimalRevision < 0) {
            return -1;
        }
        return minimalRevision;
    }

    private TsMirrorRepository getMirrorRepository() {
        return (TsMirrorRepository) getRepository();
    }

    @SuppressWarnings("UnusedReturnValue")
    public TsMirrorRepositoryInstall setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
        return this;
    }

    @Nullable
    public File getGitRepositoryToClone() {
        return gitRepositoryToClone;
    }

    public TsRepositoryInstall setGitRepositoryToClone(@Nullable File gitRepositoryToClone) {
        this.gitRepositoryToClone = gitRepositoryToClone;
        return this;
    }

    @Override
    public TsRepositoryInstall setDefaults() {
        super.setDefaults();
        return setMinimalRevision(-1)
                .setGitRepositoryToClone(null);
    }

    @Override
    public TsRepositoryInstall setup(TsInstallArguments arguments) {
        super.setup(arguments);
        return setMinimalRevision(arguments.getMinimalRevision())
                .setGitRepositoryToClone(arguments.getGitRepositoryToClone());
    }

    @Override
    public void run() throws TsException {
        ensureRepositoryExists();
        ensureRepositoryConfigured();

        // Captured before shutdownDaemonAndActivateNewConfig runs, so it reflects whether an
        // active config existed when the install started.
        final boolean firstTimeInstall = !getRepository().hasActiveConfigFile();

        final TsRepositoryInfo repositoryInfo = getRepository().restoreRepositoryInfo();
        getRepository().checkUpgradeAllowed(repositoryInfo);

        final boolean accessIsBlocked = shutdownDaemonAndActivateNewConfig();
        getRepository().upgradeUserVisibleConfigurationFiles();
        getRepository().upgradeSampleScripts();
        getRepository().upgradeBinaries(getListener());

        getRepository().createTempDirectory(getUndoer());
        final TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();

        final List<TsLocation> locations = getRepository().getLocations(repositoryOptions);
        // A rebuild revision other than -1 takes priority over refetch. Refetch resets to the
        // revision before the minimal one: a minimal revision of 100 resets to 99, and a minimal
        // revision of 0 or below resets to 0.
        for (final TsLocation location : locations) {
            if (getRebuildRevision() != -1) {
                checkRevisionNotLessThanMinimalRevision(location.getLocationOptions(), "rebuild",
                        getRebuildRevision(), getRepositoryArea().getUserVisibleConfigFile());
                location.resetToRevision(getRebuildRevision(), null, true, true);
            } else if (isRefetch()) {
                // refetch locations from minimal revision
                final long minimalRevision = location.getLocationOptions().getMinimalRevision();
                location.resetToRevision(minimalRevision <= 0 ? 0 : minimalRevision - 1, null, false, false);
            }
        }
        final long latestRevision = getMirrorRepository().getLatestRevision(repositoryOptions);
        final TsTranslationDirection direction = getMirrorRepository().detectDirection(
                getGitRepositoryToClone(), latestRevision, isRebuild(), repositoryOptions);

        // The error state is cleared only when the shutdown step reported that access was not
        // already blocked.
        if (!accessIsBlocked) {
            clearErrorState(repositoryOptions);
        }
        blockSingleSideAccess(repositoryOptions, direction);

        if (isInstallHooks()) {
            getMirrorRepository().installSvnHooks(getUndoer());
        }

        if (firstTimeInstall) {
            backupConflicts();
        }

        // Git-to-SVN translation is started with revision -1, since the latest SVN revision is not
        // its starting point.
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            getListener().startTranslation(repositoryOptions, direction, -1);
        } else {
            getListener().startTranslation(repositoryOptions, direction, latestRevision);
        }

        installLocations(repositoryInfo, repositoryOptions, direction);

        // Repository info is saved after all locations are installed, including the per-location
        // direction set in installLocations.
        updateRepositoryInfo(latestRevision, repositoryInfo);
        repositoryInfo.save();

        registerRepository(repositoryInfo);

        final boolean shared = repositoryOptions.isShared();
        if (shared) {
            getMirrorRepository().makeRepositoryFilesGroupWritable();
        }

        // Hooks are removed after installation when hook installation is disabled, so earlier
        // hooks do not remain.
        if (!isInstallHooks()) {
            getMirrorRepository().uninstallSvnHooks(repositoryOptions);
        }

        openRepositoryAccess(repositoryOptions);

        // The latest revision is read again because the syncs may have added SVN revisions since
        // it was first read.
        final long finalLatestRevision = getMirrorRepository().getLatestRevision(repositoryOptions);
        getListener().finishTranslation(finalLatestRevision, repositoryOptions);
    }

    private void ensureRepositoryExists() throws TsException {
        final boolean hasNotEmptyRepositoryDirectory = getRepository().hasNotEmptyRepositoryDirectory();
        final boolean hasSvnRepositoryBeforeInstall = getMirrorRepository().hasSvnRepository();

        // A non-empty directory that is not an SVN repository is accepted only when an existing
        // config names a remote SVN URL; otherwise it is rejected. An empty or missing directory
        // gets a new SVN repository.
        if (hasNotEmptyRepositoryDirectory && !hasSvnRepositoryBeforeInstall) {
            if (!isSvnRepositoryNecessary()) {
                return;
            }
            throw TsCommandLineException.create("'%s' is not a Subversion repository.", getRepositoryDirectory());
        }

        getListener().detectedSvnRepositoryBeforeInstall(hasSvnRepositoryBeforeInstall);
        if (!hasSvnRepositoryBeforeInstall) {
            getMirrorRepository().createSvnRepository(getUndoer());
        }
    }

    private boolean isSvnRepositoryNecessary() throws TsException {
        final boolean hasUserVisibleConfigFile = getRepository().hasUserVisibleConfigFile();
        final boolean hasActiveConfigFile = getRepository().hasActiveConfigFile();

        // Repository was never configured
        if (!hasUserVisibleConfigFile && !hasActiveConfigFile) {
            return true;
        }

        // The active config is preferred over the user-visible one when both exist.
        final TsRepositoryConfig configFile = hasActiveConfigFile ?
                getRepositoryArea().createActiveConfig() : getRepositoryArea().createUserConfig();

        configFile.load();

        // No remote SVN URL is configured, creating new mirror configuration
        return configFile.getFirstLocationConfig().getSvnUrl() == null;
    }

    private void ensureRepositoryConfigured() throws TsException {
        final boolean configuredBeforeInstall = getRepository().hasUserVisibleConfigFile();

        if (!configuredBeforeInstall) {
            // All rebuild forms need an existing configuration, so they are rejected before the
            // first configure. A rebuild revision of 0 or more counts here too.
            if (isRebuild() || getRebuildRevision() >= 0 || isRefetch()) {
                throw TsCommandLineException.create("Unable to rebuild: repository '%s' is not configured yet.", getRepositoryDirectory());
            }

            // The nested configure shares this install's undoer, listener and canceller, so its
            // changes roll back and cancel with the install.
            final TsRepositoryConfigure configure = getRepository().createConfigure();
            configure.setUndoer(getUndoer());
            configure.setListener(getListener());
            configure.setCanceller(getCanceller());
            configure.run();
        } else {
            checkRepositoryFormat();

            getMirrorRepository().upgradeLegacyFormat();

            final TsMirrorRepositoryConfig userVisibleConfig =
                    TsMirrorRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());

            final TsRepositoryOptions repositoryOptions = TsRepositoryOptionsLoader.load(userVisibleConfig);

            getListener().detectedLocations(repositoryOptions);
        }

        // The format file is written after a first-time configure or on rebuild; an existing
        // configuration keeps its format file otherwise.
        if (!configuredBeforeInstall || isRebuild()) {
            getRepository().writeFormatFile();
        }
    }

    private void installLocations(@NotNull TsRepositoryInfo repositoryInfo,
                                  @NotNull TsRepositoryOptions repositoryOptions,
                                  @NotNull TsTranslationDirection direction) throws TsException {
        final long latestRevision = getMirrorRepository().getLatestRevision(repositoryOptions);
        final List<TsLocation> locations = getRepository().getLocations(repositoryOptions);

        // Only locations that actually had a Git directory backed up during a rebuild add an entry
        // here.
        final List<TsBackupInfo> backups = new ArrayList<TsBackupInfo>();
        try {
            // First, initialize all locations
            for (final TsLocation location : locations) {
                final TsBackupInfo backupInfo = initializeLocation(location, latestRevision);
                if (backupInfo != null) {
                    backups.add(backupInfo);
                }

                repositoryInfo.setDirection(location.getLocationOptions().getLocationId(), direction);
            }

            // Second, perform full sync of repositories
            for (final TsLocation location : locations) {
                getListener().startLocationSync(repositoryOptions, location.getLocationOptions(), location.getGitDirectory());
                location.sync(getConflictRecoveryMode(), isRefetch(), null, getListener(), getCanceller());
                getListener().finishLocationSync();
            }

            blockBothSidesAccess(repositoryOptions);

            // Third, sync every location once more with access blocked
            for (final TsLocation location : locations) {
                TsLogger.getLogger().info("Additional repository sync for location '%s'",
                        location.getLocationOptions().getLocationId());

                // The final sync uses FAIL_HARD and a dummy listener. Conflicts abort instead of
                // being recovered, and no progress is reported.
                location.sync(TsConflictRecoveryMode.FAIL_HARD, isRefetch(), null, ITsSyncListener.DUMMY, getCanceller());
                if (repositoryOptions.isShared()) {
                    location.makeRepositoryFilesGroupWritable();
                }
            }

            if (!isInstallHooks()) {
                for (final TsLocation location : locations) {
                    location.uninstallHooks();
                }
            }
        } catch (TsCancelException e) {
            throw e;
        } catch (Throwable th) {
            // Any other failure restores the backups only during a rebuild before it is wrapped as
            // a TsException.
            if (isRebuild()) {
                restoreBackups(backups);
            }

            throw TsException.wrap(th);
        }
    }

    @Nullable
    private TsBackupInfo initializeLocation(TsLocation location, long latestRevision) throws TsException {
        TsBackupInfo backupInfo = null;
        // On rebuild, an existing Git directory is moved to a backup and deleted, so the
        // repository is recreated below.
        if (isRebuild() && location.gitDirectoryExists()) {
            backupInfo = location.backupAndDeleteGitRepository();
            getListener().repositoryBackup(backupInfo);
        }

        location.checkLocationOptions(latestRevision, false);

        // Always make sure the Git directory exists.
        if (!location.gitDirectoryExists()) {
            location.createGitDirectory(getUndoer());
        }

        // A new Git repository is created and set up; an existing one is checked for required
        // rebuilds and then either linked to SVN for the first time or has its link updated.
        if (!location.gitRepositoryExists()) {
            location.createAndSetupGitRepository();
            TsLogger.getLogger().info("Created new Git repository at '%s'.", location.getGitDirectory());
        } else {
            try {
                location.checkIfRebuildRequired();
            } catch (final TsUserException e) {
                throw TsUserException.create(e, "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration of use --rebuild option to rebuild Git repository.", location.getGitDirectory());
            }

            if (!location.isLinkedToSvnRepository(getRepositoryArea())) {
                location.linkToSvnRepository();
                location.updateGitConfig();
                location.updateAdditionalConfig(true, null);
            } else {
                // The previous init parameters are read before the link is updated, so
                // updateAdditionalConfig can compare them with the new ones.
                GsInitParameters oldInitParameters = location.readCurrentInitialParameters();

                location.updateLinkedSvnRepository(getUndoer());
                location.updateGitConfig();
                location.updateAdditionalConfig(isRebuild(), oldInitParameters);
            }
        }

        // Runs for every location; the clone source may be null.
        location.maybeImportFromGitRepository(getGitRepositoryToClone(), latestRevision, getListener());

        location.installGitHooksCheckVersion(getUndoer());
        return backupInfo;
    }

    private void restoreBackups(List<TsBackupInfo> backups) throws TsException {
        for (final TsBackupInfo backup : backups) {
            getListener().restoreBackup(backup);
            restoreWithOverwriting(backup);
        }
    }

    /**
     * The current Git directory is deleted first, then the backup is renamed into its place; a
     * failed rename leaves the source path deleted and raises an error naming the backup.
     */
    private void restoreWithOverwriting(TsBackupInfo backup) throws TsException {
        final File gitRepositoryRoot = backup.getSourcePath();
        GsFileUtil.deleteAll(gitRepositoryRoot);

        final File backupDirectory = backup.getBackupPath();
        try {
            SVNFileUtil.rename(backupDirectory, gitRepositoryRoot);
        } catch (SVNException e) {
            throwUnableToRestoreFrom(e, backupDirectory);
        }
    }

    /**
     * Always throws; the message includes the cause's text when a cause is given.
     */
    private void throwUnableToRestoreFrom(@Nullable Throwable cause, @NotNull File backupDirectory) throws TsException {
        if (cause == null) {
            throw TsException.create("Unable to restore git repository from backup at '%s'.", backupDirectory);
        } else {
            throw TsException.create(cause, "Unable to restore git repository from backup at '%s': %s.", backupDirectory, cause.getMessage());
        }
    }
}
