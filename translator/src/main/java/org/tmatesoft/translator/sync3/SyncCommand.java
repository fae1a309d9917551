/*
 * Base sync command: it checks that the target is a configured directory, optionally backs it up,
 * then syncs every Git location of the current SVN repository config, choosing the direction from
 * whether any location has uncommitted changes. Work is journaled: the latest revision is recorded
 * before syncing and committed last, and a failed backup is aborted and restored from its copy.
 * syncLocations is shared with subclasses and makes four passes over the locations in a fixed
 * order: configure, main sync, additional sync, then hook cleanup. The install command runs only
 * on a first sync, when the settings revision is -1.
 */
package org.tmatesoft.translator.sync3;

import engine.translation.core.repo.base.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.ChangeTracker;
import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.core.listener.SyncListener;
import org.tmatesoft.translator.history.Callback;
import org.tmatesoft.translator.history.GitLocation;
import org.tmatesoft.translator.history.MetadataPolicy;
import org.tmatesoft.translator.history.SyncBackup;
import org.tmatesoft.translator.history.SyncDirection;
import org.tmatesoft.translator.history.SyncLayout;
import org.tmatesoft.translator.history.settings.GitCheckSettings;
import org.tmatesoft.translator.log.SyncLog;
import org.tmatesoft.translator.sync.UninstallCommand;
import org.tmatesoft.translator.util.FileCheck;
import org.tmatesoft.translator.util.ProgressMonitor;
import org.tmatesoft.translator.util.SyncEnvironment;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncIOException;
import org.tmatesoft.translator.util.SyncRuntimeException;

public class SyncCommand extends SyncLayout {

    public SyncCommand(SyncContext context) {
        super(context);
    }

    @Override
    public void execute() throws SyncIOException {
        checkIsDirectory();
        checkConfigured();
        ChangeTracker tracker = syncContext().createTracker();
        // The tracker is set on the context before backup or config work, so later steps can reach
        // it through the context.
        syncContext().setTracker(tracker);
        // Read before createBackup runs; when the location is fresh, prepareLayout is skipped
        // below.
        boolean fresh = isFresh();
        if (needsBackup()) {
            createBackup();
        }
        syncContext().setJournal(journal());
        syncContext().setLockHook(lockHook());
        SyncRepositoryConfig config = syncContext().currentConfig();
        getContext().useConfig(config);
        // -1 means no revision was given; otherwise each location's translated refs are updated to
        // that revision before the direction is detected.
        if (revisionArg() != -1) {
            for (GitLocation location : (List<GitLocation>) syncContext().repositoriesFor(config)) {
                location.updateTranslatedRefs(revisionArg(), GitCheckSettings.of(config, syncContext().getGitOptions()));
            }
        }
        SyncDirection direction = detectDirection();
        getContext().useRoot(config.getRoot());
        if (!fresh) {
            prepareLayout(config);
        }
        ProgressMonitor progress = createProgress(config, direction);
        long revision = syncContext().latestRevision(config);
        // The revision is recorded before syncing and committed only after the install command, so
        // a failure in between leaves the entry without its commit.
        journal().record(config, direction, revision);
        // false sends each location through finishLocation at the end, which refreshes hooks in
        // exclusive mode and removes hook scripts otherwise.
        syncLocations(tracker, direction, progress, false);
        finishRevision(revision, tracker);
        tracker.flush();
        closeTracker(tracker);
        finishConfig(config);
        runInstallCommand(config);
        journal().commit(revision, config);
    }

    /**
     * Scans every repository the context holds, not only those for the current config; the first
     * one with uncommitted changes gives GIT_TO_SVN, and with none (or no locations) the result is
     * SVN_TO_GIT.
     */
    private SyncDirection detectDirection() {
        for (GitLocation location : (List<GitLocation>) syncContext().getRepositories()) {
            if (location.hasUncommittedChanges())
                return SyncDirection.GIT_TO_SVN;
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * The backup is journaled before the copy. On any failure the entry is aborted and the backup
     * restored, and errors from that cleanup are only logged, so the original failure is the one
     * thrown.
     */
    protected void createBackup() throws SyncIOException {
        final SyncBackup backup = FileCheck.backupOf(getLocation());
        try {
            journal().begin(backup);
            LocationInfo dir = LocationInfo.of(backup.getBackupDir());
            FileUtils.copy(dir.getDir(), getConfig().getTargetDir());
        } catch (Throwable t) {
            try {
                journal().abort(backup);
                restoreBackup(backup);
            } catch (Throwable e) {
                SyncLog.getInstance().error(e);
            }
            throw SyncIOException.wrap(t);
        }
    }

    protected SyncContext getContext() {
        return (SyncContext) syncContext();
    }

    protected void checkIsDirectory() throws SyncException {
        if (!syncContext().isDirectory()) {
            throw SyncException.format("'%s' is not a directory.", getLocation());
        }
    }

    protected void checkConfigured() throws SyncException {
        // Judged from the config's git directory; the message names the configure command to run
        // for this location.
        if (!FileCheck.isConfigured(getConfig().getGitDir())) {
            throw SyncException.format("'%s' is not a configured location;\nrun '%s configure %s' first",
                getLocation(), SyncEnvironment.getInstance().getProgramName(), getLocation());
        }
    }

    private void runInstallCommand(SyncRepositoryConfig config) throws SyncIOException {
        // A settings revision of -1 marks the first sync; any other value returns without running
        // anything.
        final boolean isFirst = config.getSettings().getRevision() == -1;
        if (!isFirst)
            return;
        final String entryPoint = "install command";
        new UninstallCommand(config, getConfig(), getRoot(), getEnv(), entryPoint).run();
    }

    /**
     * applyConfig chooses the last pass: true only removes blocking hooks, false goes through
     * finishLocation.
     */
    protected void syncLocations(ChangeTracker tracker, SyncDirection direction, ProgressMonitor progress, boolean applyConfig) throws SyncIOException {
        SyncRepositoryConfig config = syncContext().currentConfig();
        long revision = syncContext().latestRevision(config);
        List<GitLocation> locations = syncContext().repositoriesFor(config);
        GitCheckSettings settings = GitCheckSettings.of(config, syncContext().getGitOptions());
        // Every location is configured and recorded in the tracker before any main sync starts, so
        // a configuration failure stops the run before repository data is synced.
        for (GitLocation location : locations) {
            configureRepository(location, revision, progress, settings);
            tracker.record(location.getLink().getName(), direction);
        }
        for (GitLocation location : locations) {
            // Each location's link and git dir are recorded before its sync, and the journal is
            // flushed after it, so progress is kept per location.
            journal().record(config, location.getLink(), location.getGitDir());
            location.syncRepository(settings, true, journal(), getEnv());
            journal().flush();
        }
        // Flushed once, after all main syncs and before any additional sync.
        flushConfig(config);
        for (GitLocation location : locations) {
            String source = location.getLink().getName();
            SyncLog.getInstance().info("Additional repository sync for location '%s'", source);
            location.syncAdditional(settings, true, MetadataPolicy.DEFAULT, Callback.DEFAULT);
            // Git files are deleted only when the config asks for cleanup, after that location's
            // additional sync.
            if (config.needsCleanup()) {
                location.deleteGitFiles();
            }
        }
        for (GitLocation location : locations) {
            if (applyConfig) {
                closeLocation(location);
            } else {
                finishLocation(location);
            }
        }
    }

    private void finishLocation(GitLocation location) throws SyncIOException {
        if (isExclusive()) {
            runExclusively(location);
        } else {
            location.removeHookScripts();
        }
    }

    /**
     * An existing Git repository is checked against the minimum revision, then reinitialized when
     * checkDuplicatePaths returns true or updated in place otherwise, and its SVN URL is updated;
     * a missing one is created instead. Blocking hooks are installed only in exclusive mode, and
     * finishLocation later removes them.
     */
    private void configureRepository(GitLocation location, long revision, ProgressMonitor progress, GitCheckSettings settings) throws SyncIOException {
        location.validateConfig(revision);
        if (!location.gitDirExists()) {
            location.deleteGitDir(lockHook());
        }
        if (location.isGitRepository()) {
            try {
                location.checkMinRevision();
            } catch (SyncRuntimeException err) {
                // The runtime error is wrapped with advice to review the SVN configuration or
                // rebuild with --rebuild.
                throw SyncRuntimeException.wrap(err, "Unable to update configuration for Git repositories '%s'.\n" +
                    "Review SVN repository configuration or use --rebuild option to rebuild Git repository.", location.getGitDir());
            }
            if (!location.checkDuplicatePaths(getConfig())) {
                location.updateConfigPath();
                location.writeSvnConfig();
                location.writeGitIgnoreRules();
            } else {
                location.reinitialize(lockHook());
                location.writeSvnConfig();
                location.writeGitIgnoreRules();
            }
            location.updateSvnUrl(settings);
        } else {
            location.initialize();
            SyncLog.getInstance().info("Created new Git repository at '%s'.", location.getGitDir());
        }
        if (isExclusive()) {
            location.installBlockingHooks(lockHook(), progress);
        }
    }

    /**
     * Aborts each backup's journal entry, then restores it; a failing restore throws and leaves
     * the later backups untouched.
     */
    protected void restoreBackups(List backups) {
        for (Object bb : backups) {
            final SyncBackup backup = (SyncBackup) bb;
            journal().abort(backup);
            restoreBackup(backup);
        }
    }

    /**
     * Blocking hooks are always removed after the refresh. If the refresh failed, its error
     * propagates and a removal failure is only logged; if the refresh succeeded, a removal failure
     * is wrapped and thrown.
     */
    private void runExclusively(GitLocation location) throws SyncIOException {
        SyncIOException error = null;
        try {
            location.refreshHooks(SyncListener.DEFAULT_LISTENER);
        } catch (SyncIOException err) {
            error = err;
            throw err;
        } finally {
            try {
                location.removeBlockingHooks();
            } catch (Throwable t) {
                if (error == null) {
                    error = SyncIOException.wrap(t);
                    throw error;
                }
                SyncLog.getInstance().error(t);
            }
        }
    }

    private void closeLocation(GitLocation location) {
        location.removeBlockingHooks();
    }

    /**
     * Deletes the original directory first, then renames the backup into its place; a rename
     * failure goes to failRestore, which always throws.
     */
    private void restoreBackup(final SyncBackup backup) {
        File originalDir = backup.getOriginalDir();
        FileUtils.deleteRecursively(originalDir);
        File backupDir = backup.getBackupDir();
        try {
            SVNFileUtil.rename(backupDir, originalDir);
        } catch (SVNException e) {
            failRestore(e, backupDir);
        }
    }

    private void failRestore(Throwable e, File rootDir) {
        // the checked exception is rethrown without being declared
        try {
            // restoreBackup always passes a non-null cause, so there the message with the cause's
            // text is used.
            if (e == null) {
                errFailRestoreSimple(rootDir);
            } else {
                errFailRestore(e, rootDir);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The generic cast lets a checked throwable leave as if unchecked; the method never returns
     * normally, and the RuntimeException return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void errFailRestore(Throwable e, File rootDir) throws SyncIOException {
        throw SyncIOException.wrap(e, "Unable to restore git repository from backup at '%s': %s.", rootDir, e.getMessage());
    }

    private void errFailRestoreSimple(File rootDir) throws SyncIOException {
        throw SyncIOException.create("Unable to restore git repository from backup at '%s'.", rootDir);
    }

}
