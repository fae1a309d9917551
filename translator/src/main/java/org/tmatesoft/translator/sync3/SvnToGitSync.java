/*
 * Runs a one-way SVN-to-Git sync over the configured location. It checks the directory, backs up
 * when needed, records the latest revision in the journal, and syncs each Git location, removing
 * blocking hooks at the end. It then flushes and closes the change tracker, finishes and cleans
 * the config, and commits the journal. Unlike SyncCommand it never checks for uncommitted Git
 * changes and never runs the install command.
 */
package org.tmatesoft.translator.sync3;

import org.tmatesoft.translator.config.ChangeTracker;
import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.history.SyncDirection;
import org.tmatesoft.translator.log.SyncLog;
import org.tmatesoft.translator.util.ProgressMonitor;
import org.tmatesoft.translator.util.SyncIOException;

public class SvnToGitSync extends SyncCommand {

    protected SvnToGitSync(SyncContext context) {
        super(context);
    }

    @Override
    public void execute() throws SyncIOException {
        checkIsDirectory();
        checkConfigured();
        if (needsBackup()) {
            createBackup();
        }
        syncContext().setJournal(journal());
        syncContext().setLockHook(lockHook());
        SyncRepositoryConfig config = syncContext().currentConfig();
        getContext().useConfig(config);
        SyncDirection direction = SyncDirection.SVN_TO_GIT;
        prepareLayout(config);
        ProgressMonitor progress = createProgress(config, direction);
        long revision = syncContext().latestRevision(config);
        journal().record(config, direction, revision);
        ChangeTracker tracker = ChangeTracker.create(getRoot(), getConfig());
        getContext().useRoot(config.getRoot());
        // true makes the final pass only remove blocking hooks, skipping the exclusive-mode hook
        // refresh.
        syncLocations(tracker, direction, progress, true);
        tracker.flush();
        closeTracker(tracker);
        finishConfig(config);
        cleanup(config);
        try {
            getContext().finish();
        } catch (SyncIOException e) {
            SyncLog.getInstance().error(e);
        }
        journal().commit(revision, config);
    }

}
