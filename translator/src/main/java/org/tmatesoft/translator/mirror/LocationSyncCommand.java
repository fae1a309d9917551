/*
 * Runs one synchronization pass for a configured location between an SVN repository and its Git
 * mirror. execute checks the directory and configuration, takes the lock, recovers backups,
 * installs when needed, then per mirror repository may resync from an explicit rebuild revision
 * or, when forced, from the first revision found. syncLocation and finishSync then do the main
 * work, each opening the Git repository and closing it in a finally block. A journal is created
 * before the sync and committed after it, and backups registered with the location's last revision
 * are committed after the install command. For GitLab repositories with post-receive enabled, refs
 * read before and after the sync are merged and handed to post-receive hooks.
 */
package org.tmatesoft.translator.mirror;

import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.api.sync.Stage;
import org.tmatesoft.translator.config.FailurePolicy;
import org.tmatesoft.translator.config.Journal;
import org.tmatesoft.translator.config.Location;
import org.tmatesoft.translator.daemon.CommandRunner;
import org.tmatesoft.translator.daemon.Session;
import org.tmatesoft.translator.hook.SyncEntry;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.mirror.Backup;
import org.tmatesoft.translator.mirror.MirrorRepository;
import org.tmatesoft.translator.mirror.PostSyncCommand;
import org.tmatesoft.translator.mirror.RepositoryType;
import org.tmatesoft.translator.mirror.SyncCommand;
import org.tmatesoft.translator.mirror.SyncDirection;
import org.tmatesoft.translator.mirror.SyncMode;
import org.tmatesoft.translator.mirror.SyncStatus;
import org.tmatesoft.translator.mirror.mapping.IdMap;
import org.tmatesoft.translator.options.Flags;
import org.tmatesoft.translator.util.AppInfo;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.MirrorUtils;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncMonitor;
import org.tmatesoft.translator.util.ValidationException;

public class LocationSyncCommand extends SyncCommand {

    public LocationSyncCommand(SyncContext base) {
        super(base);
    }

    @Override
    public void execute() throws SyncException {
        // Both checks run before lock(), so a missing directory or an unconfigured location fails
        // without taking the lock.
        checkWorkingDirectory();
        checkConfiguredLocation();

        lock();

        // A non-bare base counts as a rebuild, which triggers cleanup() just before backups are
        // registered.
        final boolean rebuild = !getBase().isBare();

        // The journal is registered before backups are recovered and is only committed and
        // discarded after finalizeRevision succeeds.
        Journal journal = getBase().createJournal();
        getBase().register(journal);

        checkLock();
        recoverBackups(getBackups());

        // Captured before installRepository runs, so the later resetLocation check reflects the
        // state from before this pass.
        final boolean installed = isInstalled();
        if (shouldInstall()) {
            installRepository();
        }

        getBase().prepare();
        getBase().finish();

        // Read before any syncing, so the post-sync decision compares against the state this pass
        // started from.
        final SyncStatus prevStatus = getBase().getStatus(getBackups());
        getBase().setRestorePoint(getRestorePoint());

        Location location = getBase().getLocation();

        getContext().prepareLocation(location);

        Session connection = openSession(location);

        long lastRevision;
        List<SyncEntry> entries;
        try {
            checkLock();

            // Stays -1 unless the force branch runs; the loop overwrites it each time, so with two
            // repositories whose last revisions are 10 then 20 it ends as 20.
            long rebuildRevision = -1L;
            List<MirrorRepository> repositories = getBase().getRepositories(location);
            IdMap idMap = getBase().getIdMap();
            for (MirrorRepository repository : repositories) {
                // A shared IdMap from the base is reused for every repository; otherwise each
                // repository gets its own map built from directory, location and sync options.
                IdMap map = idMap != null ? idMap
                        : IdMap.create(getDirectory(), location, repository.getLocation(), getBase().getSyncOptions());

                // An explicit rebuild revision takes precedence over force; the force branch syncs
                // with both flags false and is skipped when findRevision returns -1.
                if (getRebuildRevision() != -1L) {
                    logAction(repository.getLocation(), "rebuild", getRebuildRevision(), getRepoConfig().getSyncConfig());
                    repository.syncFrom(getRebuildRevision(), map, true, true);
                } else if (isForce()) {
                    rebuildRevision = repository.getLastRevision();
                    final long firstRevision = repository.findRevision(repository.getLocation().getRoot(), map);
                    if (firstRevision != -1L) {
                        repository.syncFrom(firstRevision, map, false, false);
                    }
                }
            }

            SyncDirection direction = getSyncDirection();
            // The location is reset only when it was not installed before this pass.
            if (!installed) {
                resetLocation(location);
            }
            SyncMonitor monitor = createMonitor(location, direction);

            lastRevision = getBase().getRevision(location);

            if (rebuild) {
                cleanup();
            }

            // Backups are registered with the revision read before syncing; the same value is
            // committed to backups after the install command runs.
            getBackups().register(location, direction, lastRevision);

            entries = syncLocation(journal, direction, rebuildRevision, monitor);
        } finally {
            // The session is closed even when syncing throws; in that case none of the steps below
            // run.
            closeSession(connection);
        }

        // entries is null unless post-receive refs were gathered, and finishSync then skips the
        // hooks.
        finishSync(entries);
        finalizeRevision(lastRevision, journal);

        journal.commit();
        discardJournal(journal);

        verifyLocations();
        getBase().release();

        notifyLocation(location);

        runInstallCommand(location);

        getBackups().commit(lastRevision, location);
        cleanupBackups(getBackups());

        // The post-sync command shares this command's base, options and reporter.
        if (isPostSyncEnabled() && isSyncNeeded(prevStatus)) {
            PostSyncCommand postSyncCommand = new PostSyncCommand(getBase());
            postSyncCommand.setOptions(getOptions());
            postSyncCommand.setReporter(getReporter());
            postSyncCommand.execute();
        }
    }

    /**
     * Returns GIT_TO_SVN as soon as any repository's sync mode is Git-to-SVN; otherwise, including
     * for an empty list, SVN_TO_GIT.
     */
    private SyncDirection getSyncDirection() {
        for (MirrorRepository repository : getBase().getRepositoriesForDirection()) {
            if (repository.getSyncMode().isGitToSvn()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    protected void installRepository() throws SyncException {
        Backup backup = MirrorUtils.createBackup(getDirectory());
        try {
            getBackups().backup(backup);
            GsFileUtil.d(GitLayout.of(backup.getOldDirectory()).getConfigFile(), getRepoConfig().getGitConfigFile());
        } catch (Throwable th) {
            Throwable exception = th;
            try {
                restoreBackups(Collections.singletonList(backup));
            } catch (Throwable cleanupException) {
                Log.logger().error(cleanupException);
            }
            throw SyncException.wrap(exception);
        }
    }

    /**
     * Casts getBase(), so it throws ClassCastException if the base is not a SyncContext.
     */
    protected SyncContext getContext() {
        return (SyncContext) getBase();
    }

    protected void checkWorkingDirectory() throws ValidationException {
        if (!getBase().isDirectory()) {
            throw ValidationException.create("'%s' is not a directory.", getDirectory());
        }
    }

    protected void checkConfiguredLocation() throws ValidationException {
        if (!MirrorUtils.isConfigured(getRepoConfig().getSyncConfig())) {
            throw ValidationException.create("'%s' is not a configured location;\nrun '%s configure %s' first",
                    getDirectory(), AppInfo.getInstance().getCommandName(), getDirectory());
        }
    }

    private void runInstallCommand(@NotNull Location location) throws SyncException {
        // The install command runs only when the daemon has neither a port (port is -1) nor a
        // host.
        if (location.getDaemon().getPort() != -1 || location.getDaemon().getHost() != null) {
            return;
        }
        String s = "install command";
        new CommandRunner(location.getDaemon(), getRepoConfig().getDaemonSettings(), getEnvironment(), getOptions(), "install command").run();
    }

    /**
     * Returns merged ref entries only for a GitLab repository with post-receive enabled;
     * otherwise, or when the location has no repository, returns null.
     */
    @Nullable
    protected List<SyncEntry> syncLocation(@NotNull Journal journal, @NotNull SyncDirection direction, long rebuildRevision, SyncMonitor monitor) {

        List<SyncEntry> result = null;
        Location location = getBase().getLocation();
        long lastRevision = getBase().getRevision(location);

        MirrorRepository repository = getBase().getRepository(location);
        if (repository != null) {
            IdMap idMap = getBase().getIdMap();
            File directory = getDirectory();
            IdMap map = idMap != null ? idMap
                    : IdMap.create(directory, location, repository.getLocation(), getBase().getSyncOptions());

            // Configuration runs before the journal learns of the repository directory, so a
            // configuration failure leaves nothing registered for it.
            configureRepository(repository, lastRevision, monitor, map);

            journal.register(repository.getLocation().getDirectory(), direction);

            List<SyncEntry> refList = null;
            // refList holds the ref state before syncing; it is compared with the state read again
            // after syncing.
            if (repository.getSettings().getType() == RepositoryType.GITLAB) {
                //read GitLab references and handle them separately
                if (location.isPostReceiveEnabled()) {
                    refList = repository.getDescriptors();
                }
            }

            Repository gitRepository = MirrorRepository.open(repository.getGitDirectory());
            repository.attachRepository(gitRepository);
            try {
                // When no additional sync is wanted nothing is synced here, but refs are still
                // read again and merged.
                if (isAdditionalSync()) {
                    getBackups().prepare(location, repository.getLocation(), repository.getGitDirectory());

                    // The first sync uses the configured failure policy and writes through the
                    // backups, which are flushed and the location stored before the second sync.
                    repository.sync(getFailurePolicy(), getHooks(), isForce(), rebuildRevision, map, getBackups(), getOptions());

                    getBackups().flush();

                    storeLocation(location);

                    Log.logger().info("Additional repository sync for location '%s'", repository.getLocation().getDirectory());
                    // The second sync uses FAIL_HARD with no flags and the default mode, so any
                    // failure in it propagates.
                    repository.sync(FailurePolicy.FAIL_HARD, getHooks(), isForce(), rebuildRevision, map, Flags.NONE, SyncMode.DEFAULT);

                    if (location.isAutoGc()) {
                        repository.gc();
                    }
                }

                if (refList != null) {
                    List<SyncEntry> gitLabList = repository.getDescriptors();
                    result = mergeSyncEntries(refList, gitLabList);
                }
            } finally {
                gitRepository.close();
            }
        }

        return result;
    }

    /**
     * Reopens the Git repository and performs one of reset, sync or release, then runs
     * post-receive hooks when refList is non-null.
     */
    protected void finishSync(@Nullable List<SyncEntry> refList) {
        Location location = getBase().getLocation();
        long lastRevision = getBase().getRevision(location);

        MirrorRepository repository = getBase().getRepository(location);
        if (repository != null) {
            Repository gitRepository = MirrorRepository.open(repository.getGitDirectory());
            repository.attachRepository(gitRepository);
            try {
                if (shouldReset()) {
                    resetRepository(repository);
                } else if (shouldSyncRepository()) {
                    syncRepository(repository);
                } else {
                    repository.release();
                }

                if (refList != null) {
                    // Hooks receive the revision read at the start of this method.
                    RemoteMirror.runPostReceiveHooks(repository, refList, lastRevision, location, getDirectory());
                }
            } finally {
                gitRepository.close();
            }
        }
    }

    /**
     * Pairs refs by name. Example: before {a:1, b:2}, after {a:3, c:4} gives [a 1→3, c zeroId()→4, b
     * 2→zeroId()]. Entries in the after list come first, in their order, followed by refs that
     * disappeared. With duplicate names the first matching descriptor wins.
     */
    @NotNull
    private List<SyncEntry> mergeSyncEntries(@NotNull List<SyncEntry> descriptors,
                                             @NotNull List<SyncEntry> entries) {
        // Each after-entry is compared against every before-entry by name, so cost grows with the
        // product of both list sizes.
        final List<SyncEntry> result = new ArrayList<SyncEntry>();
        for (SyncEntry gitLabEntry : entries) {
            GsObjectId oldId = GsObjectId.zeroId();
            for (SyncEntry descriptor : descriptors) {
                if (descriptor.getName().equals(gitLabEntry.getName())) {
                    oldId = descriptor.getObjectId();
                    break;
                }
            }

            result.add(new SyncEntry(gitLabEntry.getName(),
                    oldId, gitLabEntry.getObjectId()));
        }

        // Second pass emits deletions: refs present before but absent after get zeroId as their
        // new id.
        for (SyncEntry descriptor : descriptors) {
            boolean found = false;
            for (SyncEntry gitLabEntry : entries) {
                if (descriptor.getName().equals(gitLabEntry.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(new SyncEntry(descriptor.getName(),
                        descriptor.getObjectId(), GsObjectId.zeroId()));
            }
        }

        return result;
    }

    @SneakyThrows
    private void syncRepository(MirrorRepository repository) {
        // Records the processing failure so the finally block knows whether a completion failure
        // may replace it.
        SyncException failure = null;
        try {
            repository.process(Stage.PREPARE);
        } catch (SyncException e) {
            failure = e;
            throw e;
        } finally {
            try {
                // complete runs whether process succeeded or threw.
                repository.complete();
            } catch (Throwable e) {
                // A failure while completing is only reported when processing itself succeeded
                if (failure == null) {
                    throw SyncException.wrap(e);
                }
                // Processing already failed here, so the completion error is only logged and the
                // original exception keeps propagating.
                Log.logger().error(e);
            }
        }
    }

    /**
     * The reset path completes the repository without running process first.
     */
    private void resetRepository(MirrorRepository repository) {
        repository.complete();
    }

    @SneakyThrows
    private void configureRepository(MirrorRepository repository, long lastRevision, SyncMonitor monitor, @Nullable IdMap map) {
        // Initialize repository
        repository.initialize(lastRevision, true);
        // The restore point is set only when initialize left the repository uninitialized.
        if (!repository.isInitialized()) {
            repository.setRestorePoint(getRestorePoint());
        }

        // Create new repository if there's no one
        if (!repository.hasConfiguration()) {
            repository.createRepository();
            Log.logger().info("Created new Git repository at '%s'.", repository.getGitDirectory());
        } else {
            // Update configuration
            try {
                repository.updateConfiguration();
            } catch (ConfigException ce) {
                // Rewrapped with a hint pointing at the SVN configuration or the --rebuild option.
                throw ConfigException.wrap(ce, "Unable to update configuration for Git repositories '%s'.\nReview SVN repository configuration or use --rebuild option to rebuild Git repository.",
                        repository.getGitDirectory());
            }

            // Reset configuration if needed
            if (!repository.isUpToDate(getRepoConfig())) {
                repository.reset();
                repository.cleanupTemp();
                repository.updateState(true, null);
            } else {
                // State is read before setMap and applyRestorePoint, so updateState receives the
                // pre-change state.
                GsInitParameters state = repository.getState();
                repository.setMap(map);
                repository.applyRestorePoint(getRestorePoint());
                repository.cleanupTemp();
                repository.updateState(shouldInstall(), state);
            }
        }

        // Configure repository if needed
        if (shouldSyncRepository()) {
            // Skipped when no repository sync is wanted, leaving the repository initialized but
            // unconfigured.
            repository.configure(getRestorePoint(), monitor);
        }
    }

    protected void restoreBackups(List<Backup> backups) {
        // Backups are restored in list order; an exception from restoreBackup stops the loop,
        // leaving later backups unrestored.
        for (Backup backup : backups) {
            getBackups().restore(backup);
            restoreBackup(backup);
        }
    }

    private void restoreBackup(Backup backup) {
        File directory = backup.getNewDirectory();
        // The new directory is deleted before the old one is renamed into its place, so a failed
        // rename leaves neither at that path.
        GsFileUtil.deleteAll(directory);
        File oldBackup = backup.getOldDirectory();
        try {
            SVNFileUtil.rename(oldBackup, directory);
        } catch (SVNException e) {
            reportRestoreFailure(e, oldBackup);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(@Nullable Throwable error, @NotNull File backup) {
        // A null error yields a plain message; otherwise the error is wrapped and its message
        // appended. The only caller here passes a non-null error.
        if (error == null) {
            throw SyncException.create("Unable to restore git repository from backup at '%s'.",
                    backup);
        } else {
            throw SyncException.wrap(error, "Unable to restore git repository from backup at '%s': %s.",
                    backup, error.getMessage());
        }
    }
}
