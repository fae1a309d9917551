/*
 * Background daemon thread that serializes translation for one repository. Hook callers queue
 * Subversion transactions or claim a Git push under this object's monitor. run waits until the
 * shared SyncQueueState is ready, snapshots it, translates outside the monitor, then subtracts the
 * snapshot from the state. start returns only after run has begun its first pass, using a separate
 * lock and flag. An error report file gates both entry points, and a failed translation writes a
 * new one. After each pass the dispatcher hears that the queue was processed and is made inactive
 * once the state is idle.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.ConfigOptions;
import org.tmatesoft.translator.config.SyncRepositoryConfig;
import org.tmatesoft.translator.history.MetadataPolicy;
import org.tmatesoft.translator.history.TranslationDirection;
import org.tmatesoft.translator.sync2.RevisionReader;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.HookException;
import org.tmatesoft.translator.util.SyncIOException;

public class SyncThread extends Thread implements SyncHandler {

    /**
     * Upper bound, in milliseconds, on how long run polls for queued transactions to leave the
     * transaction directory before translating anyway.
     */
    private static final long translationTimeout = 10000L;
    /**
     * Sleep between those polls, so the 10000 ms bound allows at most 100 checks.
     */
    private static final long pollInterval = 100L;

    public static final long defaultTimeout = 30000L;
    /**
     * Length of each idle wait in run; the loop re-checks push timeout and notification at least
     * this often even if no notify arrives.
     */
    private static final long idleWaitTimeout = 5000L;

    private RevisionReader context;
    private SyncDaemon dispatcher;

    /**
     * Pending transactions and push status; after construction it is read and changed only while
     * holding this thread's monitor.
     */
    private SyncQueueState state;

    /**
     * Lock and one-way flag used only for the handshake between start and run; notified goes from
     * false to true once and never back.
     */
    private final Object lock = new Object();
    private boolean notified;

    public SyncThread(SyncDaemon dispatcher, RevisionReader context) {
        // The thread is named after the repository root's absolute path, and daemon status lets
        // the JVM exit while this loop is still running.
        super(context.getRepositoryRoot().getAbsolutePath());
        this.setDaemon(true);

        this.state = new SyncQueueState();
        this.context = context;
        this.dispatcher = dispatcher;
    }

    private SyncRepositoryConfig getConfig() {
        return this.context.getConfig();
    }

    /**
     * The four SyncHandler callbacks are empty, so this handler reacts to none of them.
     */
    public void onBegin(CommandContext context) {
    }

    public void onEnd(CommandContext context) {
    }

    public void onRefresh(CommandContext context) {
    }

    public void onReset(CommandContext context) {
    }

    @Override
    public void start() {
        super.start();
        // Blocks the caller until run has called signalStart, so the loop is already running when
        // start returns.
        this.awaitStart();
    }

    private void signalStart() {
        synchronized (this.lock) {
            // The flag check makes the call at the top of each later pass a no-op.
            if (!this.notified) {
                this.notified = true;
                this.lock.notify();
            }
        }
    }

    /**
     * Queues a Subversion transaction id. It returns without queuing when the error report
     * disables Subversion, and waits while the state is blocked. Before queuing it throws
     * HookException if commit files are not writable, then prepares revision files and wakes run.
     */
    public synchronized void addTransaction(CommandContext context, String revision) throws HookException {
        if (!this.isEnabled()) {
            TranslatorLog.getInstance().info("Failed to add transaction '%s': Subversion repository disabled by error report", revision);
            return;
        }

        while (this.state.isBlocked()) {
            try {
                // Waiting releases this monitor; notifyStateChanged and the notifyAll calls in run
                // wake it to re-test the block.
                this.wait();
            } catch (InterruptedException ie) {
                TranslatorLog.getInstance().error(ie);
            }

            // The error report may have been written while waiting; if it now disables Subversion
            // the call ends without queuing.
            if (!this.isEnabled()) {
                return;
            }

            ErrorReport lock = this.getLock();
            if (lock != null && !lock.isSubversionEnabled()) {
                return;
            }
        }

        File source = this.context.getRepositoryRoot();
        List unwritable = this.context.getPermissionChecker().findNonWritableFilesForCommit();
        // A non-empty list always ends in HookException, so nothing below runs and the transaction
        // is not queued.
        if (!unwritable.isEmpty()) {
            this.reportNonWritableFiles(unwritable);
        }

        this.prepareRevisionFiles(source);

        this.state.addTransaction(revision);

        // Wakes run from its idle wait so the newly queued transaction is picked up.
        this.notifyAll();
    }

    /**
     * Builds a multi-line message listing each file by absolute path plus recovery steps naming
     * the config file, and throws it as HookException whenever the list is non-empty.
     */
    private void reportNonWritableFiles(List files) throws HookException {
        if (files.isEmpty()) {
            return;
        }

        // Falls back to "unknown" when the user.name property is absent.
        String userName = System.getProperty("user.name", "unknown");

        StringBuilder error = new StringBuilder();

        error.append("ERROR:\n");
        error.append("\tNot enough permissions; some files are not writable for user '");
                error.append(userName);
                error.append("':\n");
        for (Object obj : files) {
            File file = (File) obj;
            error.append("\t");
            error.append(file.getAbsolutePath());
            error.append('\n');
        }

        error.append('\n');

        error.append("TO RECOVER:\n");
        error.append("\t  A) Make sure Subversion and Git servers are ran on behalf of the same user\n");
        error.append("\tOR\n");
        error.append("\t  B) Make sure the servers are ran on behalf of the users belonging to the same group\n");
        error.append("\t     and 'core.shared' option is set to true in SubGit configuration file:\n");
        error.append("\t     ");
        error.append(this.context.getPaths().getConfigFile());
        error.append('\n');
        error.append('\n');

        error.append("\tFix this problem and then push your commits once again.");
        error.append('\n');


        throw new HookException(error.toString());
    }

    // Walks the revisions the queued transactions will take, one per shard, resolving their revision files.
    @SneakyThrows
    private void prepareRevisionFiles(File source) {
        FSFS fsfs = new FSFS(source);

        // Counts the queued transactions plus the one being added, since addTransaction calls this
        // before queuing; two already queued gives 3.
        long transactions = this.state.transactions.size() + 1;

        long maxFilesPerDirectory;
        long youngest;

        try {
            fsfs.readDBFormat();
            maxFilesPerDirectory = fsfs.getMaxFilesPerDirectory();

            // With a non-positive step the loop below would never advance, so the method returns
            // before reaching it.
            if (maxFilesPerDirectory <= 0) {
                return;
            }

            youngest = fsfs.getYoungestRevision();
        } catch (SVNException svne) {
            // @SneakyThrows lets the checked SyncIOException leave this method without a throws
            // clause.
            throw SyncIOException.wrap(svne);
        }

        // Starts at the highest offset and steps down by the shard size. With 3 transactions, 1000
        // files per directory and youngest 41, only revision 44 is touched; with 2500 it touches
        // youngest+2500, +1500 and +500.
        for (long revision = transactions; revision > 0; revision -= maxFilesPerDirectory) {
            fsfs.getNewRevisionFile(youngest + revision);
            fsfs.getNewRevisionPropertiesFile(youngest + revision);
        }
    }

    /**
     * Claims the queue for a Git push. It returns silently when the error report disables Git,
     * refuses while Subversion transactions are queued, and otherwise marks a push started.
     */
    public synchronized void acceptPush(CommandContext context, List pack) throws HookException {
        if (!this.isWritable()) {
            return;
        }

        if (this.state.hasTransactions()) {
            throw new HookException("Subversion to Git translation is in progress;\nplease pull new changes in a few moments and then push your commits once again.");
        }

        this.state.startPush();

        // When any file is not writable for a push, reportNonWritableFiles throws and the finally
        // undoes startPush, so the state is not left claimed.
        List writable = this.context.getPermissionChecker().findNonWritableFilesForPush();
        if (!writable.isEmpty()) {
            try {
                this.reportNonWritableFiles(writable);
            } finally {
                this.state.abortPush();
            }
        }
    }

    /**
     * Ends the push started in acceptPush and wakes both run and any addTransaction callers
     * waiting on the block.
     */
    public synchronized void notifyStateChanged() {
        this.state.finishPush();
        this.notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            SyncQueueState snapshot;

            // Each pass first signals start, then waits in idleWaitTimeout slices until the state
            // is ready.
            synchronized (this) {
                this.signalStart();
                while (!this.state.isReady()) {
                    try {
                        this.wait(idleWaitTimeout);
                    } catch (InterruptedException ie) {
                        // An interrupt just restarts the readiness test; the loop never exits on
                        // interruption.
                        continue;
                    }

                    // A push past its time limit is logged and reset here.
                    if (this.state.isPushTimedOut()) {
                        TranslatorLog.getInstance().debug("Post-receive timeout, state: %s", this.state);
                        this.state.resetPush();
                    }

                    // Other waiters on this monitor are woken only when the state asks for it.
                    if (!this.state.shouldNotify()) {
                        continue;
                    }

                    this.notifyAll();
                }

                // Work is taken from a copy so callers can keep queuing while translation runs
                // without the monitor.
                snapshot = this.state.snapshot();
                TranslatorLog.getInstance().debug("Snapshot before translation: %s", snapshot);
            }

            boolean git = false;
            boolean subversion = false;

            // Runs outside the monitor and may narrow the snapshot to the transactions already
            // gone from the transaction directory.
            SyncQueueState refined = this.waitForTransactions(snapshot, translationTimeout);

            try {

                // Disable translation for direction specified in the configuration.
                checkDirection(refined);

                // Any Throwable here, including the direction check failure, reaches the catch
                // below.
                this.context.translate(MetadataPolicy.DEFAULT);
            } catch (Throwable e) {
                TranslatorLog.getInstance().error(e);

                // The configured error direction decides which side the report marks; otherwise a
                // pass with queued transactions marks Git and one without marks Subversion.
                switch (this.getConfig().getErrorDirection()) {
                case SVN_TO_GIT:
                    git = true;
                    subversion = false;
                    break;
                case GIT_TO_SVN:
                    subversion = true;
                    git = false;
                    break;
                default:
                    git = refined.hasTransactions();
                    subversion = !git;
                    break;
                }

                this.reportError(e, subversion, git);
            } finally {
                SyncQueueState changes;
                synchronized (this) {
                    TranslatorLog.getInstance().debug("State after translation: %s", this.state);
                    // Removes the handled snapshot from the live state; items queued during
                    // translation are not in that snapshot.
                    this.state.subtract(refined);
                    TranslatorLog.getInstance().debug("State after subtraction of pre-translation snapshot: %s", this.state);

                    try {
                        if (false) {
                            throw (SyncIOException) null;
                        }
                        // Waking on an existing error report lets blocked addTransaction callers
                        // re-check it and return.
                        if (this.state.shouldNotify() || this.getLock() != null) {
                            this.notifyAll();
                        }
                    } catch (SyncIOException e) {
                        TranslatorLog.getInstance().error(e);
                    }

                    changes = this.state.snapshot();
                }

                // Runs after every pass, failed ones included, outside the monitor.
                this.dispatcher.onQueueProcessed();

                // Uses the copy taken under the monitor, so the idle decision matches the state
                // just after subtraction.
                if (changes.isIdle()) {
                    TranslatorLog.getInstance().debug("Queue state is idle: %s", changes);
                    this.dispatcher.setActive(false);
                }
            }
        }
    }

    /**
     * Infers the pass direction from the snapshot, queued transactions meaning Subversion to Git
     * and none meaning Git to Subversion, and throws when that direction is the one disabled in
     * config; null means none is disabled.
     */
    private void checkDirection(SyncQueueState snapshot) throws SyncIOException {
        TranslationDirection configured = this.context.getConfig().getDisabledDirection();

        if (configured == null) {
            return;
        }

        TranslationDirection actual;

        if (snapshot.hasTransactions()) {
            actual = TranslationDirection.SVN_TO_GIT;
        } else {
            actual = TranslationDirection.GIT_TO_SVN;
        }

        if (configured == actual) {
            throw SyncIOException.create("Translation for direction %s failed because of %s option.", actual.getDisplayName(), ConfigOptions.DISABLED_TRANSLATION.getKey());
        }
    }

    /**
     * Polls every pollInterval until at least one queued transaction's directory is no longer a
     * directory, then returns a snapshot limited to those. It returns the snapshot unchanged when
     * none are queued or the timeout passes.
     */
    private SyncQueueState waitForTransactions(SyncQueueState snapshot, long timeout) {
        if (!snapshot.hasTransactions()) {
            TranslatorLog.getInstance().info("State has no queued transactions.");
            return snapshot;
        }

        File source = this.context.getPaths().getSvnRepository();

        FSFS fsfs = new FSFS(source);

        Set pendingTransactions = new HashSet();
        pendingTransactions.addAll(snapshot.getTransactions());

        long elapsed = 0;

        while (pendingTransactions.size() > 0 && elapsed < timeout) {

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException ie) {
                TranslatorLog.getInstance().error(ie);
            }

            elapsed += pollInterval;

            Collection fixed = new HashSet();

            for (Iterator i = pendingTransactions.iterator(); i.hasNext();) {
                String id = (String) i.next();

                // A transaction whose path is missing or is no longer a directory counts as
                // finished.
                SVNFileType type = SVNFileType.getType(fsfs.getTransactionDir(id));
                if (type != SVNFileType.DIRECTORY) {
                    i.remove();
                    fixed.add(id);
                }
            }

            // Returns as soon as any poll finds finished ones; with a, b and c queued and only b
            // gone, this pass uses just b.
            if (!fixed.isEmpty()) {
                TranslatorLog.getInstance().debug("Detected fixed transactions: %s", fixed);
                return snapshot.withTransactions(fixed);
            }
        }

        TranslatorLog.getInstance().debug("Timeout while waiting for installed transactions: %s milliseconds", elapsed);

        return snapshot;
    }

    public synchronized boolean isIdle() {
        return this.state.isIdle();
    }

    /**
     * Reloads the error report file on each call; callers treat a null result as no restriction.
     */
    protected ErrorReport getLock() {
        return ErrorReport.load(this.getConfig().getErrorReportFile());
    }

    /**
     * Waits until signalStart sets the flag; interrupts are logged and the wait resumes, so start
     * cannot return early.
     */
    private void awaitStart() {
        synchronized (this.lock) {
            while (!this.notified) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ie) {
                    TranslatorLog.getInstance().error(ie);
                }
            }
        }
    }

    private boolean isEnabled() {
        ErrorReport lock = this.getLock();
        return lock == null || lock.isSubversionEnabled();
    }

    private boolean isWritable() {
        ErrorReport lock = this.getLock();
        return lock == null || lock.isGitEnabled();
    }

    /**
     * Writes a new error report at the configured path, pointing at the sync log in the same
     * directory and recording the Subversion and Git flags chosen in run.
     */
    protected void reportError(Throwable th, boolean subversion, boolean git) {
        SyncRepositoryConfig config = this.getConfig();

        File root = config.getErrorReportFile().getParentFile();

        File logFile = TranslatorLog.getInstance().getLogFile(root, "sync");

        ErrorReport.create(th, logFile, subversion, git).save(config.getErrorReportFile());
    }

}
