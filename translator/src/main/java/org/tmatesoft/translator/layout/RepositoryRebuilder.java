/*
 * Installs or rebuilds translation between a Subversion repository and its Git repositories.
 * rebuild first makes sure the repository exists and is configured, running an initializer when it
 * is not. It then stops the daemon, clears state and takes the sync lock, and per provider may
 * roll back or export before the direction is resolved. Each Git repository is prepared and synced
 * in two passes, then the revision is recorded, the session released, hooks enabled and the branch
 * stored, and a sync handler may be run. Backups made of existing Git repositories during a
 * rebuild are restored when sync fails with anything other than cancellation.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.api.ConfigSnapshot;
import com.miratra.svngitkit.core.internal.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.BranchConfig;
import org.tmatesoft.translator.config.BranchConfigs;
import org.tmatesoft.translator.config.RebuildLog;
import org.tmatesoft.translator.config.Settings;
import org.tmatesoft.translator.install.RebuildOptions;
import org.tmatesoft.translator.repository.AbstractInitializer;
import org.tmatesoft.translator.repository.AbstractRebuilder;
import org.tmatesoft.translator.repository.GitBackup;
import org.tmatesoft.translator.repository.SyncDirection;
import org.tmatesoft.translator.repository.SyncHandler;
import org.tmatesoft.translator.repository.SyncLock;
import org.tmatesoft.translator.repository.SyncMode;
import org.tmatesoft.translator.repository.SyncProvider;
import org.tmatesoft.translator.repository.cache.TranslationCache;
import org.tmatesoft.translator.util.ConfigException;

public class RepositoryRebuilder extends AbstractRebuilder {
    /**
     * Negative means no revision was requested; getRevision reports every negative value as -1.
     */
    private long revision;
    @Nullable
    private File backupDir;

    public RepositoryRebuilder(SvnRepositorySession session) {
        super(session);
        // Leaves a new instance with revision -1 and no backup dir.
        clear();
    }

    public long getRevision() {
        return revision < 0 ? -1 : revision;
    }

    private SvnRepositorySession getRepository() {
        return (SvnRepositorySession) getRepositorySession();
    }

    public RepositoryRebuilder setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    @Nullable
    public File getBackupDir() {
        return backupDir;
    }

    public AbstractRebuilder setBackupDir(@Nullable File backupDir) {
        this.backupDir = backupDir;
        return this;
    }

    @Override
    public AbstractRebuilder clear() {
        super.clear();
        // Chaining works because setRevision returns this class, whose setBackupDir is reachable
        // before the result is widened to AbstractRebuilder.
        return setRevision(-1).setBackupDir(null);
    }

    @Override
    public AbstractRebuilder applyOptions(RebuildOptions options) {
        super.applyOptions(options);
        return setRevision(options.getRevision()).setBackupDir(options.getBackupDir());
    }

    @Override
    public void rebuild() throws org.tmatesoft.translator.util.TranslatorException {
        checkRepositoryState();
        prepareRepository();

        // Read before anything is changed: when Git is not yet configured, the extra lock is taken
        // later, just before sync starts.
        final boolean needLocking = !getRepositorySession().isGitConfigured();

        final RebuildLog logger = getRepositorySession().createLog();
        getRepositorySession().setLog(logger);
        
        checkCancelled();
        // Emptiness is checked before state is cleared, and it later decides whether
        // resetRepository runs.
        boolean isEmptyRepo = isEmptyRepository();

        getRepositorySession().shutdownDaemon();

        // The daemon is stopped and state cleared before the sync lock is requested.
        getRepositorySession().clearState();

        final SyncLock syncLock = getRepositorySession().acquireSyncLock(getMonitor());
        // These flags make the log close and the session release happen once each, whether the
        // body completes or throws part way through.
        boolean logClosed = false;
        boolean released = false;
        try {
            getRepositorySession().useOptions(getOptions());

            long dumpRevision = -1;
            final BranchConfig svnBranch = getRepositorySession().getBranchConfig();
            final List<SyncProvider> providers = getRepositorySession().getProviders(svnBranch);

            checkCancelled();

            final TranslationCache cachingContext = getRepositorySession().getCache();


            for (SyncProvider syncProvider : providers) {
                // A cache held by the session is shared by all providers; otherwise each provider
                // opens its own cache for its location.
                final TranslationCache syncCache = cachingContext != null ? cachingContext : TranslationCache.open(getRepositoryPath(), svnBranch, syncProvider.getLocation(), getRepositorySession().getCacheSettings());
                // A rebuild-from revision takes precedence over dump mode. In dump mode
                // dumpRevision keeps the value of the last provider, so with two providers the
                // second one's revision is passed on to sync.
                if (getRebuildFromRevision() != -1) {
                    logRebuild(syncProvider.getLocation(), "rebuild", getRebuildFromRevision(), getRepositoryLayout().getSubgitConfFile());
                    syncProvider.rollback(getRebuildFromRevision(), null, true, true);
                } else if (isDumpMode()) {
                    dumpRevision = syncProvider.getDumpRevision();
                    final long exportedRevision = syncProvider.exportRevisions(syncProvider.getLocation().getStartRevision(), syncCache);
                    // -1 means nothing was exported, so no rollback is done.
                    if (exportedRevision != -1) {
                        syncProvider.rollback(exportedRevision, null, false, false);
                    }
                }
            }

            // Read after the rollbacks and exports above, so the direction is resolved against the
            // current latest revision.
            final long revision = getRepository().getLatestRevision(svnBranch);
            final SyncDirection rebuildDirection = getRepository().resolveDirection(getBackupDir(), revision, isRebuild(), svnBranch);

            if(!isEmptyRepo) resetRepository(svnBranch);

            prepareRebuild(svnBranch, rebuildDirection);
            if (isPreserveState()) {
                getRepository().applyPreservedState(getOptions());
            }

            if (needLocking) {
                acquireLock();
            }

            // Git-to-Subversion rebuilds report -1 as the start revision; the other directions
            // report the latest Subversion revision.
            if (rebuildDirection == SyncDirection.GIT_TO_SVN) {
                getMonitor().rebuildStarted(svnBranch, rebuildDirection, -1);
            } else {
                getMonitor().rebuildStarted(svnBranch, rebuildDirection, revision);
            }

            syncRepositories(logger, svnBranch, rebuildDirection, dumpRevision);

            // The revision is recorded while the log is still open; logClosed is set before close,
            // so a failing close is not retried in finally.
            recordRevision(revision, logger);
            logClosed = true;
            logger.close();

            // The session is released before the log report and the hook and branch steps that
            // follow.
            finish();
            released = true;
            getRepositorySession().release();
            reportLog(logger);

            if (svnBranch.isShared()) {
                getRepository().syncSharedConfig();
            }

            if (!isPreserveState()) {
                getRepository().enableHooks(svnBranch);
            }
            storeBranch(svnBranch);

            // Read again after sync, so the monitor sees the revision reached by the rebuild
            // rather than the one read earlier.
            final long newEmbeddedRevision = getRepository().getLatestRevision(svnBranch);
            getMonitor().rebuildFinished(newEmbeddedRevision, svnBranch);

            // The handler is run directly on this thread, and only when a daemon is wanted and the
            // sync lock is released.
            if (shouldStartDaemon() && isLockReleased(syncLock)) {
                final SyncHandler syncHandler = new SyncHandler(getRepositorySession());
                syncHandler.setConsole(getConsole());
                syncHandler.setSyncOptions(getSyncOptions());
                syncHandler.run();
            }
        } finally {
            if (!logClosed) {
                logger.close();
            }
            if (!released) {
                getRepositorySession().release();
            }
        }
    }

    /**
     * Three cases: when the path is not registered or already is a Subversion repository, the
     * check is reported and a repository is created when none exists. When it is registered but
     * not a repository and not stale, nothing happens. When it is registered, not a repository and
     * stale, a UsageException is thrown.
     */
    private void checkRepositoryState() throws org.tmatesoft.translator.util.UsageException {
        final boolean registered = getRepositorySession().isRegistered();
        final boolean configured = getRepository().isSvnRepository();

        if (!registered || configured) {
            getMonitor().repositoryChecked(configured);
            if (!configured) {
                getRepository().createRepository(getOptions());
            }
            return;
        }

        if (!isRepositoryStale()) {
            return;
        }

        throw org.tmatesoft.translator.util.UsageException.withMessage("'%s' is not a Subversion repository.", getRepositoryPath());
    }

    /**
     * Stale when neither side is configured, or when the loaded settings (Git settings when Git is
     * configured, otherwise the Subversion ones) carry no repository id.
     */
    private boolean isRepositoryStale() {
        final boolean svnConfigured = getRepositorySession().isConfigured();
        final boolean gitConfigured = getRepositorySession().isGitConfigured();

        if (svnConfigured || gitConfigured) {
            final Settings settings = gitConfigured ? getRepositoryLayout().getGitSettings() : getRepositoryLayout().getSettings();
            settings.load();

            return settings.getRepositoryInfo().getId() == null;
        } else {
            return true;
        }
    }

    /**
     * An unconfigured repository may only be installed: rebuild, rebuild-from and dump mode are
     * rejected. Otherwise an initializer with the same options, monitor and console configures it.
     * A configured one is validated, its revision refreshed and its branch config reported.
     */
    private void prepareRepository() throws org.tmatesoft.translator.util.TranslatorException {
        final boolean configured = getRepositorySession().isConfigured();
        if (!configured) {
            if (isRebuild() || getRebuildFromRevision() >= 0 || isDumpMode()) {
                throw org.tmatesoft.translator.util.UsageException.withMessage("Unable to rebuild: repository '%s' is not configured yet.", getRepositoryPath());
            }

            final AbstractInitializer initialization = getRepositorySession().createInitializer();
            initialization.setOptions(getOptions());
            initialization.setMonitor(getMonitor());
            initialization.setConsole(getConsole());
            initialization.execute();
        } else {
            validateConfiguration();

            getRepository().refreshRevision();

            final BranchConfig svnBranch = BranchConfigs.create(SyncSettings.forLayout(getRepositoryLayout()));
            getMonitor().branchResolved(svnBranch);
        }
        // The session is refreshed after a fresh initialization or for a rebuild, so later steps
        // see the current configuration.
        if (!configured || isRebuild()) {
            getRepositorySession().refresh();
        }
    }

    /**
     * The passes run in order: prepare every Git repository (collecting backups and adding each
     * location to the log), sync each under the chosen failure policy with progress, run
     * afterSync, sync again with FAIL_HARD and no progress, then finish each unless state is
     * preserved. Each pass opens the Git repository and closes it in finally.
     */
    private void syncRepositories(@NotNull RebuildLog logger, @NotNull BranchConfig svnBranch, @NotNull SyncDirection rebuildDirection, long dumpRevision) throws org.tmatesoft.translator.util.TranslatorException {
        final long revision = getRepository().getLatestRevision(svnBranch);

        final List<SyncProvider> syncProviders = getRepositorySession().getProviders(svnBranch);
        final List<GitBackup> repoBackups = new ArrayList<GitBackup>();
        try {
            //init git repositories (and backup them, if needed)
            for (SyncProvider syncProvider : syncProviders) {
                final GitBackup repoBackup = initGitRepository(syncProvider, revision);
                if (repoBackup != null) {
                    repoBackups.add(repoBackup);
                }
                //Also register logger for sync direction
                logger.addLocation(syncProvider.getLocation().getName(), rebuildDirection);
            }

            //sync repositories
            for (SyncProvider syncProvider : syncProviders) {
                final Repository repository = SyncProvider.openRepository(syncProvider.getGitDir());
                syncProvider.attach(repository);
                try {
                    getMonitor().syncStarted(svnBranch, syncProvider.getLocation(), syncProvider.getGitDir());
                    syncProvider.sync(getFailurePolicy(), SyncMode.INSTALL, isDumpMode(), dumpRevision, null, getMonitor(), getConsole());
                    getMonitor().syncFinished();
                } finally {
                    repository.close();
                }
            }

            afterSync(svnBranch);

            for (SyncProvider syncProvider : syncProviders) {
                final Repository repository = SyncProvider.openRepository(syncProvider.getGitDir());
                syncProvider.attach(repository);
                try {
                    org.tmatesoft.translator.log.Log.get().logMessage("Additional repository sync for location '%s'", syncProvider.getLocation().getName());
                    syncProvider.sync(org.tmatesoft.translator.config.FailurePolicy.FAIL_HARD, SyncMode.INSTALL, isDumpMode(), dumpRevision, null, org.tmatesoft.translator.progress.ProgressMonitors.NONE, getConsole());
                    if (svnBranch.isShared()) {
                        syncProvider.syncSharedState();
                    }
                } finally {
                    repository.close();
                }
            }

            if (!isPreserveState()) {
                for (SyncProvider syncProvider : syncProviders) {
                    syncProvider.finishSync();
                }
            }


        } catch (org.tmatesoft.translator.util.CancelledException e) {
            // Cancellation is rethrown as is, without restoring backups.
            throw e;
        } catch (Throwable e) {
            // Any other failure restores the collected backups, but only in rebuild mode, and is
            // then wrapped.
            if (isRebuild()) {
                restoreBackups(repoBackups);
            }
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        }
    }

    @Nullable
    private GitBackup initGitRepository(SyncProvider syncProvider, long revision) throws org.tmatesoft.translator.util.TranslatorException {
        GitBackup repoBackup = null;
        if (isRebuild() && syncProvider.exists()) {
            //backup old repository
            repoBackup = syncProvider.createBackup();
            getMonitor().backupCreated(repoBackup);
        }

        syncProvider.prepare(revision, false);
        if (!syncProvider.exists()) {
            syncProvider.configure(getOptions());
        }

        if (!syncProvider.isInitialized()) {
            syncProvider.init();
            org.tmatesoft.translator.log.Log.get().logMessage("Created new Git repository at '%s'.", syncProvider.getGitDir());
        } else {
            try {
                syncProvider.updateConfiguration();
            } catch (ConfigException e) {
                // Failures to update the configuration are rethrown with a hint to check the
                // Subversion configuration or use --rebuild.
                throw ConfigException.causedBy(e, "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration of use --rebuild option to rebuild Git repository.", syncProvider.getGitDir());
            }

            if (!syncProvider.isConfiguredFor(getRepositoryLayout())) {
                syncProvider.resetConfiguration();
                syncProvider.writeConfiguration();
                syncProvider.restore(true, null);
            } else {
                final ConfigSnapshot savedConfig = syncProvider.saveConfiguration();
                syncProvider.reconfigure(getOptions());

                syncProvider.writeConfiguration();
                syncProvider.restore(isRebuild(), savedConfig);
            }

        }

        // Backup preparation and cleanup run on every path, after the repository is initialized or
        // reconfigured.
        syncProvider.prepareBackup(getBackupDir(), revision, getMonitor());

        syncProvider.cleanup(getOptions());

        return repoBackup;
    }

    private void restoreBackups(List<GitBackup> backups) {
        for (GitBackup backup : backups) {
            getMonitor().backupRestoring(backup);
            restoreBackup(backup);
        }
    }

    /**
     * The target is deleted before the backup is renamed into its place, so the rename does not
     * land on an existing tree.
     */
    private void restoreBackup(GitBackup backup) {
        //Remove all git contents
        final File path = backup.getTargetDir();
        FileOps.deleteRecursively(path);
        //Restore old git contents from the backup
        final File backupFile = backup.getBackupFile();
        try {
            SVNFileUtil.rename(backupFile, path);
        } catch (SVNException e) {
            // reportRestoreFailure always throws, so a failed rename ends restoreBackups at that
            // backup.
            reportRestoreFailure(e, backupFile);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(@Nullable Throwable cause, @NotNull File backupFile) {
        if (cause == null) {
            throw org.tmatesoft.translator.util.TranslatorException.create("Unable to restore git repository from backup at '%s'.", backupFile);
        }
        throw org.tmatesoft.translator.util.TranslatorException.wrapWithMessage(cause, "Unable to restore git repository from backup at '%s': %s.", backupFile, cause.getMessage());
    }

}
