/*
 * Installs or upgrades the proxy repository layout and translates its locations. run checks the
 * directory, config and format, removes the repository from the shared daemon config and shuts the
 * daemon down, then upgrades config files, scripts and binaries. It optionally rewinds locations
 * for a rebuild or refetch, then initializes and syncs every location through installLocations,
 * saves repository info, reopens access, restarts the daemon and re-adds the repository to the
 * shared daemon config. installLocations is shared with the import subclass, whose isImport flag
 * decides how hooks end up. A failed backup step is undone by restoring the backup over its source
 * path.
 */
package org.tmatesoft.translator.repository.proxy;

import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsInitParameters;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.config.TsConflictRecoveryMode;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsProxyRepositoryInstall extends TsRepositoryInstall {

    public TsProxyRepositoryInstall(TsProxyRepository repository) {
        super(repository);
    }

    public void run() throws TsException {
        ensureRepositoryDirectoryExists();
        ensureRepositoryDirectoryConfigured();
        checkRepositoryFormat();

        // A repository with no active config file counts as a first install; this is read before
        // the daemon shutdown and config activation below, and later triggers backupConflicts.
        boolean firstTimeInstall = !getRepository().hasActiveConfigFile();

        TsRepositoryInfo repositoryInfo = getRepository().restoreRepositoryInfo();
        getRepository().checkUpgradeAllowed(repositoryInfo);

        removeFromSharedDaemonConfig(getListener());

        // When this reports access as already blocked, clearErrorState is skipped further down.
        boolean accessIsBlocked = shutdownDaemonAndActivateNewConfig();
        
        if (isRebuild()) {
            backupGitRepository();
        }

        getRepository().upgradeUserVisibleConfigurationFiles();

        getRepository().upgradeSampleScripts();

        getRepository().upgradeBinaries(getListener());

        getRepository().createTempDirectory(getUndoer());

        TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();

        getProxyRepository().fetchAndWriteRepositoryUUID(repositoryOptions);

        List<TsLocation> locations = getRepository().getLocations(repositoryOptions);

        TsAuthenticationManagerProvider repositoryAuthenticationManagerProvider =
            getRepository().getAuthenticationManagerProvider();
        // The repository-wide provider takes precedence when non-null; otherwise each location
        // gets one built from the repository options and its own location options.
        for (TsLocation location : locations) {
            TsAuthenticationManagerProvider authenticationProvider;
            if (repositoryAuthenticationManagerProvider != null) {
                authenticationProvider = repositoryAuthenticationManagerProvider;
            } else {
                authenticationProvider = TsAuthenticationManagerProvider.fromRepositoryOptions(
                    getRepositoryDirectory(),
                    repositoryOptions,
                    location.getLocationOptions(),
                    getRepository().getAuthenticationOptions());
            }

            // A value of -1 means no rebuild revision was given. A given revision is first checked
            // against the location's minimal revision, and the error refers to the user-visible
            // config file.
            if (getRebuildRevision() != -1) {
                checkRevisionNotLessThanMinimalRevision(location.getLocationOptions(), "rebuild",
                        getRebuildRevision(), getRepositoryArea().getUserVisibleConfigFile());
                location.resetToRevision(getRebuildRevision(), authenticationProvider, true, true);
            } else if (isRefetch()) {
                // Refetch rewinds to one below the minimal revision, clamped at zero: minimal 100
                // gives 99, and minimal 0 or a negative value gives 0.
                long minimalRevision = location.getLocationOptions().getMinimalRevision();
                //rewind revision before minimal required
                location.resetToRevision(minimalRevision <= 0 ? 0 : minimalRevision - 1,
                    authenticationProvider, false, false);
            }
        }

        TsTranslationDirection direction = detectDirection();

        if (!accessIsBlocked) {
            clearErrorState(repositoryOptions);
        }

        TsErrorReport blockedAccess = blockSingleSideAccess(repositoryOptions, direction);
        long latestRevision = getRepository().getLatestRevision(repositoryOptions);

        if (firstTimeInstall) {
            backupConflicts();
        }

        getListener().startTranslation(repositoryOptions, direction, latestRevision);

        // isImport is false, so hooks are installed or removed according to isInstallHooks.
        installLocations(repositoryInfo, direction, blockedAccess, false);

        // The repository info is updated with the latest revision before saving, and it must be
        // saved before registerRepository uses it.
        updateRepositoryInfo(latestRevision, repositoryInfo);
        repositoryInfo.save();

        registerRepository(repositoryInfo);
        openRepositoryAccess(repositoryOptions);
        startDaemon(repositoryOptions);

        getListener().finishTranslation(latestRevision, repositoryOptions);

        // Re-adding to the shared daemon config is the last step, mirroring the removal at the
        // start of run.
        addToSharedDaemonConfig(getListener());
    }

    /**
     * Returns GIT_TO_SVN as soon as any location has pushable commits; with no locations, or none
     * pushable, it returns SVN_TO_GIT. It uses loadLocations, not the option-based getLocations
     * used elsewhere.
     */
    private TsTranslationDirection detectDirection() throws TsException {
        List<TsLocation> locations = getRepository().loadLocations();
        for (TsLocation location : locations) {
            if (location.getPushableCommitsInfo().hasPushableCommits()) {
                return TsTranslationDirection.GIT_TO_SVN;
            }
        }

        return TsTranslationDirection.SVN_TO_GIT;
    }

    /**
     * Backs up the repository directory and copies the backup's subgit directory back into the
     * live repository area. On any Throwable it restores the backup, logging rather than throwing
     * a restore failure, and rethrows the original error wrapped.
     */
    protected void backupGitRepository() throws TsException {
        TsBackupInfo backupInfo = TsFileUtil.backupPath(getRepositoryDirectory());

        try {
            getListener().repositoryBackup(backupInfo);

            // copy the subgit directory back from the backup into the repository directory
            final TsProxyRepositoryArea backupRepositoryArea = TsProxyRepositoryArea.detect(backupInfo.getBackupPath());
            final File backupSubgitDirectory = backupRepositoryArea.getSubgitDirectory();
            final File subgitDirectory = getRepositoryArea().getSubgitDirectory();

            GsFileUtil.copyDirectoryRecursively(backupSubgitDirectory, subgitDirectory);
        } catch (Throwable th) {
            try {
                restoreBackups(Collections.singletonList(backupInfo));
            } catch (Throwable th1) {
                TsLogger.getLogger().info(th1);
            }
            throw TsException.wrap(th);
        }
    }

    /**
     * Narrows getRepository() to the proxy type that the constructor accepts.
     */
    protected TsProxyRepository getProxyRepository() {
        return (TsProxyRepository) getRepository();
    }

    /**
     * Fails both when the directory is missing and when it is empty, with the same "not a
     * directory" message in both cases.
     */
    protected void ensureRepositoryDirectoryExists() throws TsException {
        boolean hasNotEmptyRepositoryDirectory = getRepository().hasNotEmptyRepositoryDirectory();
        if (!hasNotEmptyRepositoryDirectory) {
            throw TsCommandLineException.create("'%s' is not a directory.", getRepositoryDirectory());
        }
    }

    /**
     * Requires a readable user-visible config file; the message tells the user to run the
     * configure command, using the script name from TsVersion.
     */
    protected void ensureRepositoryDirectoryConfigured() throws TsCommandLineException {
        File configurationFile = getRepositoryArea().getUserVisibleConfigFile();
        if (!TsFileUtil.isReadableFile(configurationFile)) {
            throw TsCommandLineException.create("'%s' is not a configured location;\n" +
                    "run '%s configure %s' first",
                    getRepositoryDirectory(),
                    TsVersion.getInstance().getScriptName(),
                    getRepositoryDirectory());
        }
    }

    private void startDaemon(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        // A daemon is started only when the idle timeout is -1 and no shared daemon path is set;
        // in every other case this returns without action.
        boolean shouldStartDaemon = repositoryOptions.getDaemonOptions().getIdleTimeout() == -1 &&
            repositoryOptions.getDaemonOptions().getSharedDaemonPath() == null;
        if (!shouldStartDaemon) {
            return;
        }

        String clientName = "install command";
        TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(),
                getRepositoryArea().getRepositoryDirectory(), getPlatform(), getCanceller(), clientName);
        daemonClient.sendStartCommand();
    }

    /**
     * Reloads options, the latest revision and the locations itself rather than taking them from
     * the caller. Each location is initialized and its direction recorded. When translating, the
     * locations are synced twice, and hooks are then settled according to isImport and
     * isInstallHooks.
     */
    protected void installLocations(@NotNull TsRepositoryInfo repositoryInfo,
                                    @NotNull TsTranslationDirection direction,
                                    TsErrorReport blockedAccess,
                                    boolean isImport) throws TsException {
        TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();
        long latestRevision = getRepository().getLatestRevision(repositoryOptions);
        List<TsLocation> locations = getRepository().getLocations(repositoryOptions);

        Map<String, TsAuthenticationManagerProvider> authManagerProviders = new HashMap<String,
            TsAuthenticationManagerProvider>();

        TsAuthenticationManagerProvider repositoryAuthenticationManagerProvider =
            getRepository().getAuthenticationManagerProvider();
        for (TsLocation location : locations) {
            File workingDirectory = getRepositoryDirectory();
            TsAuthenticationManagerProvider authenticationManagerProvider;
            if (repositoryAuthenticationManagerProvider != null) {
                authenticationManagerProvider = repositoryAuthenticationManagerProvider;
            } else {
                authenticationManagerProvider = TsAuthenticationManagerProvider.fromRepositoryOptions(
                    workingDirectory,
                    repositoryOptions,
                    location.getLocationOptions(),
                    getRepository().getAuthenticationOptions());
            }

            // Providers are stored by location id so that both sync passes below reuse the same
            // provider for each location.
            authManagerProviders.put(location.getLocationOptions().getLocationId(), authenticationManagerProvider);
            initializeLocation(location, latestRevision, blockedAccess, authenticationManagerProvider);
            repositoryInfo.setDirection(location.getLocationOptions().getLocationId(), direction);
        }

        if (isTranslate()) {
            for (TsLocation location : locations) {
                TsAuthenticationManagerProvider authenticationManagerProvider =
                    authManagerProviders.get(location.getLocationOptions().getLocationId());

                getListener().startLocationSync(repositoryOptions, location.getLocationOptions(), location.getGitDirectory());
                // The first pass uses the configured recovery mode and reports progress and
                // cancellation through this install's listener and canceller.
                location.sync(getConflictRecoveryMode(), isRefetch(), authenticationManagerProvider, getListener(), getCanceller());

                getListener().finishLocationSync();
            }

            // Both sides are blocked before the second pass. That pass uses FAIL_HARD with dummy
            // listener and canceller, so it is neither reported nor cancellable.
            blockBothSidesAccess(repositoryOptions);

            for (TsLocation location : locations) {
                //final sync
                TsLogger.getLogger().info("Additional repository sync for location '%s'", location.getLocationOptions().getLocationId());

                TsAuthenticationManagerProvider authenticationManagerProvider =
                    authManagerProviders.get(location.getLocationOptions().getLocationId());
                location.sync(TsConflictRecoveryMode.FAIL_HARD, isRefetch(), authenticationManagerProvider,
                    ITsSyncListener.DUMMY, ITsCanceller.DUMMY);
                // Group-writable files are set only for shared repositories, after the final sync
                // has written to the location.
                if (repositoryOptions.isShared()) {
                    location.makeRepositoryFilesGroupWritable();
                }
            }
        }

        // An import always removes the blocking hooks. An install either installs background
        // hooks, which also removes the blocking ones, or removes hooks through
        // location.uninstallHooks.
        for (TsLocation location : locations) {
            if (isImport) {
                uninstallHooks(location);
            } else {
                if (isInstallHooks()) {
                    installBackgroundTranslationHooks(location);
                } else {
                    location.uninstallHooks();
                }
            }
        }
    }

    /**
     * The version-checked hooks are installed first, and the blocking hooks are removed in finally
     * whether or not that succeeded.
     */
    private void installBackgroundTranslationHooks(TsLocation location) throws TsException {
        TsException error = null;

        try {
            location.installGitHooksCheckVersion(ITsUndoer.DUMMY);
        } catch (TsException e) {
            error = e;
            throw e;
        } finally {
            try {
                location.uninstallBlockingGitHooks();
            } catch (Throwable th) {
                // If installation already failed, a removal failure is only logged, so the
                // installation exception propagates; otherwise the removal failure is wrapped and
                // thrown.
                if (error == null) {
                    throw TsException.wrap(th);
                } else {
                    TsLogger.getLogger().info(th);
                }
            }
        }
    }

    private void uninstallHooks(TsLocation location) throws TsException {
        location.uninstallBlockingGitHooks();
    }

    private void initializeLocation(TsLocation location,
                                    long latestRevision,
                                    TsErrorReport blockedAccess,
                                    @Nullable TsAuthenticationManagerProvider authenticationManagerProvider) throws TsException {
        // Options are validated against the latest SVN revision before any Git directory or
        // repository is created.
        location.checkLocationOptions(latestRevision, true);

        if (!location.gitDirectoryExists()) {
            location.createGitDirectory(getUndoer());
        }

        if (!location.gitRepositoryExists()) {
            location.createAndSetupGitRepository();
            TsLogger.getLogger().info("Created new Git repository at '%s'.", location.getGitDirectory());
        } else {
            try {
                // A TsUserException from the rebuild check is rethrown with a message naming the
                // Git directory and suggesting --rebuild.
                location.checkIfRebuildRequired();
            } catch (TsUserException e) {
                throw TsUserException.create(e, "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration or use --rebuild option to rebuild Git repository.",
                        location.getGitDirectory());
            }

            // An unlinked repository is linked and configured with no previous init parameters.
            if (!location.isLinkedToSvnRepository(getRepositoryArea())) {
                location.linkToSvnRepository();
                location.updateGitConfig();
                location.updateAdditionalConfig(true, null);
            } else {
                // Current init parameters are read before the SVN URL, link and Git config are
                // updated, so updateAdditionalConfig receives the values from before those changes
                // together with the rebuild flag.
                GsInitParameters oldInitParameters = location.readCurrentInitialParameters();

                location.updateAdditionalConfigSvnUrl(authenticationManagerProvider);
                location.updateLinkedSvnRepository(getUndoer());
                location.updateGitConfig();
                location.updateAdditionalConfig(isRebuild(), oldInitParameters);
            }
        }

        if (isInstallHooks()) {
            // Blocking hooks carry the blockedAccess report from blockSingleSideAccess.
            location.installBlockingGitHooks(getUndoer(), blockedAccess);
        }
    }

    /**
     * Backups are restored in list order, with the listener notified before each one; the first
     * failure stops the remaining restores.
     */
    protected void restoreBackups(List<TsBackupInfo> backups) throws TsException {
        for (TsBackupInfo backup : backups) {
            getListener().restoreBackup(backup);
            restoreWithOverwriting(backup);
        }
    }

    private void restoreWithOverwriting(TsBackupInfo backup) throws TsException {
        File gitRepositoryRoot = backup.getSourcePath();

        // The source path is deleted before the rename, so if the rename fails the source is
        // already gone and the error names the backup directory.
        GsFileUtil.deleteAll(gitRepositoryRoot);

        File backupDirectory = backup.getBackupPath();
        try {
            SVNFileUtil.rename(backupDirectory, gitRepositoryRoot);
        } catch (SVNException e) {
            throwUnableToRestoreFrom(e, backupDirectory);
        }
    }

    /**
     * Always throws: without a cause the message names only the backup directory, and with a cause
     * it attaches the cause and appends its message.
     */
    private void throwUnableToRestoreFrom(@Nullable Throwable cause, @NotNull File backupDirectory) throws TsException {
        if (cause == null) {
            throw TsException.create("Unable to restore git repository from backup at '%s'.", backupDirectory);
        }

        throw TsException.create(cause, "Unable to restore git repository from backup at '%s': %s.", backupDirectory, cause.getMessage());
    }
}
