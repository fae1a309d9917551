/*
 * Coordinates Subversion commits and Git pushes for one mirrored repository, and runs translation
 * on a single background thread. Subversion pre-commit hooks call preCommit to queue transaction
 * ids. Git pre-receive and post-receive hooks call preReceive and postReceive to count pushes. All
 * three share the State object guarded by this queue's monitor and wake the worker with notifyAll.
 * The worker in run waits until translation is needed, snapshots the state, waits for queued
 * transactions to be installed and syncs, then subtracts the snapshot so that counts arriving
 * meanwhile survive. A pre-receive takes a git lock that makes preCommit wait, and a failed sync
 * writes an error report that later hook calls read to refuse one side.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositorySync;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsWarningException;

public class TsSyncQueue extends Thread implements ITsSyncQueue {

    //10 seconds
    private static final long TXN_INSTALL_TIMEOUT = 10000;
    /**
     * Polling step in milliseconds for waitForTransactions; with the 10 s limit above this gives
     * at most 100 checks.
     */
    private static final long TXN_CHECK_INTERVAL = 100;
    /**
     * A push that passed pre-receive but has shown no post-receive for longer than this (30 s) is
     * treated as finished by the worker, so a hook that never calls postReceive cannot hold the
     * git lock for good.
     */
    public static final long POST_RECEIVE_TIMEOUT = 1000 * 30;

    /**
     * Upper bound on each wait in run, so the post-receive timeout is checked about every 5 s even
     * when nothing notifies.
     */
    private static final long POST_RECEIVE_TIMEOUT_INTERVAL = 1000 * 5;

    private TsMirrorRepositorySync repositorySync;
    private TsDaemon daemon;

    /**
     * Live counters and transaction set; read and changed only while holding this queue's monitor.
     */
    private State queueState;

    /**
     * A separate monitor lets start block until the worker is running without holding the queue's
     * own lock.
     */
    private final Object startMonitor = new Object();

    /**
     * Set once by the worker and guarded by startMonitor.
     */
    private boolean isStarted;

    public TsSyncQueue(@NotNull TsDaemon daemon, @NotNull TsMirrorRepositorySync repositorySync) {
        // The thread is named after the repository path and marked as a daemon thread so it does
        // not keep the JVM alive.
        super(repositorySync.getRepositoryDirectory().getAbsolutePath());
        setDaemon(true);

        this.queueState = new State();

        this.repositorySync = repositorySync;
        this.daemon = daemon;
    }

    @NotNull
    private TsRepositoryOptions getRepositoryOptions() {
        return repositorySync.getRepositoryOptions();
    }

    /**
     * The fetch and push entry points are no-ops here; translation happens only in run.
     */
    @Override
    public void fetch(@NotNull ITsSyncListener syncListener) {
        //does nothing
    }

    @Override
    public void fetchAsynchronously() throws TsException {
        //does nothing
    }

    @Override
    public void push(@NotNull ITsSyncListener syncListener) throws TsException {
        //does nothing
    }

    @Override
    public void pushAsynchronously() throws TsException {
        //does nothing
    }

    /**
     * Returns only after the worker has first entered its synchronized loop, so hooks called right
     * after start find a thread ready to receive notifyAll.
     */
    @Override
    public void start() {
        super.start();
        waitForStartMonitor();
    }

    /**
     * Called on every loop pass but notifies only the first time.
     */
    private void notifyStarted() {
        synchronized (startMonitor) {
            if (!isStarted) {
                this.isStarted = true;
                startMonitor.notify();
            }
        }
    }

    /**
     * Returns silently when the error report disables Subversion. While a push holds the git lock
     * it waits on this monitor and re-checks the error report after each wake-up, so a failed
     * translation releases waiting commits instead of queuing them.
     */
    @Override
    public synchronized void preCommit(@NotNull String txnId) throws TsException {
        if (!isSvnWritable()) {
            TsLogger.getLogger().info("Failed to add transaction '%s': Subversion repository disabled by error report", txnId);
            return;
        }

        while (queueState.hasGitLock()) {
            try {
                // wait releases the monitor so the worker and postReceive can progress; they call
                // notifyAll when the lock is released or an error report appears.
                wait();
            } catch (InterruptedException e) {
                TsLogger.getLogger().info(e);
            }

            if (!isSvnWritable()) {
                return;
            }

            TsErrorReport errorReport = readErrorReport();
            if (errorReport != null) {
                if (!errorReport.isSvnEnabled()) {
                    return;
                }
            }
        }

        File repositoryPath = repositorySync.getRepositoryDirectory();
        // Any Git file this process user cannot write aborts the commit with a warning before the
        // transaction is queued.
        List<File> nonWritableFiles = repositorySync.getRepository().detectNonWritableGitFiles();
        if (!nonWritableFiles.isEmpty()) {
            notEnoughPermissionsError(nonWritableFiles);
        }

        // Runs before addTransaction, so the set size plus one includes this transaction.
        createDirectoriesForPendingRevision(repositoryPath);
        queueState.addTransaction(txnId);

        // Wakes the worker waiting in run.
        notifyAll();
    }

    /**
     * Builds a multi-line message naming the process user and each unwritable file, then throws
     * TsWarningException; it returns normally only for an empty list.
     */
    private void notEnoughPermissionsError(@NotNull List<File> nonWritableFiles) throws TsException {
        if (nonWritableFiles.isEmpty()) {
            return;
        }

        String userName = System.getProperty("user.name", "unknown");

        StringBuilder buffer = new StringBuilder();
        buffer.append("ERROR:\n");
        buffer.append("\tNot enough permissions; some files are not writable for user '");
        buffer.append(userName);
        buffer.append("':\n");

        for (File nonWritableFile : nonWritableFiles) {
            buffer.append("\t");
            buffer.append(nonWritableFile.getAbsolutePath());
            buffer.append('\n');
        }

        buffer.append('\n');
        buffer.append("TO RECOVER:\n");
        buffer.append("\t  A) Make sure Subversion and Git servers are ran on behalf of the same user\n");
        buffer.append("\tOR\n");
        buffer.append("\t  B) Make sure the servers are ran on behalf of the users belonging to the same group\n");
        buffer.append("\t     and 'core.shared' option is set to true in SubGit configuration file:\n");
        buffer.append("\t     ");
        buffer.append(repositorySync.getSvnRepositoryArea().getUserVisibleConfigFile());
        buffer.append('\n');
        buffer.append('\n');
        buffer.append("\tFix this problem and then push your commits once again.");
        buffer.append('\n');

        throw new TsWarningException(buffer.toString());
    }

    /**
     * For a sharded FSFS repository, asks FSFS for the revision and revision-property file of one
     * revision per shard the queued revisions may reach. pending counts the queued transactions
     * plus the one being added, and stepping it down by the shard size visits each shard: youngest
     * 998, shard size 1000 and pending 2500 give revisions 3498, 2498 and 1498. Unsharded
     * repositories (non-positive size) are skipped.
     */
    private void createDirectoriesForPendingRevision(@NotNull File repositoryRoot) throws TsException {
        FSFS fsfs = new FSFS(repositoryRoot);

        long pending = queueState.transactions.size() + 1;

        long filesPerDirectory;
        long youngest;
        try {
            fsfs.readDBFormat();
            filesPerDirectory = fsfs.getMaxFilesPerDirectory();
            if (filesPerDirectory <= 0) {
                return;
            }
            youngest = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            // Subversion errors reach the hook as TsException.
            throw TsException.wrap(e);
        }

        while (pending > 0) {
            fsfs.getNewRevisionFile(youngest + pending);
            fsfs.getNewRevisionPropertiesFile(youngest + pending);
            pending -= filesPerDirectory;
        }
    }

    /**
     * Returns without counting when the error report disables Git, and refuses the push with a
     * warning while Subversion transactions are still queued.
     */
    @Override
    public synchronized void preReceive(@NotNull List<TsRefDelta> refDeltas, @NotNull ITsSyncListener syncListener) throws TsException {
        if (!isGitWritable()) {
            return;
        }

        if (queueState.hasQueuedTransactions()) {
            throw new TsWarningException("Subversion to Git translation is in progress;\n" +
                    "please pull new changes in a few moments and then push your commits once again.");
        }

        // The first counted push takes the git lock that makes preCommit wait.
        queueState.incrementPreReceives();

        List<File> nonWritableFiles = repositorySync.getRepository().detectNonWritableSubversionFiles();
        if (!nonWritableFiles.isEmpty()) {
            try {
                notEnoughPermissionsError(nonWritableFiles);
            } finally {
                // Undoes the count when the push is refused, and decrementPreReceives releases the
                // lock if nothing else is pending.
                queueState.decrementPreReceives();
            }
        }
    }

    /**
     * Counts a finished push and wakes the worker; State ignores the call if it would exceed the
     * pre-receive count.
     */
    @Override
    public synchronized void postReceive() {
        queueState.incrementPostReceives();
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            State snapshot;

            synchronized (this) {
                notifyStarted();

                // Translation is needed once any transaction is queued or any push has reached
                // post-receive; pushes still between pre-receive and post-receive do not trigger
                // it on their own.
                while (!queueState.needsTranslation()) {
                    try {
                        wait(POST_RECEIVE_TIMEOUT_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt skips the timeout checks and re-tests the loop condition.
                        continue;
                    }

                    // A stalled push is counted as finished, so the next loop test sees
                    // postReceivesCount above zero and translates.
                    if (queueState.isPostReceiveTimeout()) {
                        TsLogger.getLogger().info("Post-receive timeout, state: %s", queueState);
                        queueState.bumpPostReceives();
                    }

                    // Releases the lock once everything has drained and wakes commits blocked in
                    // preCommit.
                    if (queueState.maybeReleaseGitLock()) {
                        notifyAll();
                    }
                }

                // The copy records exactly what this round handles; hook calls made during sync
                // change only queueState.
                snapshot = queueState.snapshot();

                TsLogger.getLogger().info("Snapshot before translation: %s", snapshot);
            }

            // Runs outside the monitor so hooks are not blocked during the wait of up to 10 s; the
            // result may list only the transactions already committed.
            snapshot = waitForTransactions(snapshot, TXN_INSTALL_TIMEOUT);

            try {
                checkIfTranslationShouldFailForTestOption(snapshot);

                repositorySync.sync(ITsSyncListener.DUMMY);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);

                boolean svnEnabled;
                boolean gitEnabled;

                // Chooses which side stays writable after a failure. SVN_SAFE and GIT_SAFE fix the
                // choice; otherwise a failed Subversion-to-Git round keeps Subversion enabled and
                // disables Git, and a failed push round does the reverse.
                switch (getRepositoryOptions().getFailSafeMode()) {
                    case SVN_SAFE:
                        svnEnabled = true;
                        gitEnabled = false;
                        break;
                    case GIT_SAFE:
                        gitEnabled = true;
                        svnEnabled = false;
                        break;
                    default:
                        svnEnabled = snapshot.hasQueuedTransactions();
                        gitEnabled = !svnEnabled;
                        break;
                }

                // isSvnWritable and isGitWritable read this report on later hook calls.
                createErrorReport(th, gitEnabled, svnEnabled);
            } finally {
                State stateSnapshot = null;

                synchronized (this) {
                    TsLogger.getLogger().info("State after translation: %s", queueState);

                    // Removes only what the snapshot covered. For example, pre 3 and post 2 at the
                    // snapshot plus one post-receive during sync give pre 3, post 3, and
                    // subtraction leaves pre 1, post 1 for the next round.
                    queueState.subtract(snapshot);

                    TsLogger.getLogger().info("State after subtraction of pre-translation snapshot: %s", queueState);

                    try {
                        // preCommit waiters are woken either because the lock was released or
                        // because an error report now exists, which makes them return.
                        if (queueState.maybeReleaseGitLock()
                                || readErrorReport() != null) {
                            notifyAll();
                        }
                    } catch (TsException e) {
                        TsLogger.getLogger().info(e);
                    }

                    // Copied under the lock so the idle check below uses a consistent state
                    // without holding the monitor during shutdown.
                    stateSnapshot = queueState.snapshot();
                }

                daemon.scheduleLicenseCheck();

                // With nothing queued or counted, the daemon is shut down as idle.
                if (stateSnapshot.isIdle()) {
                    TsLogger.getLogger().info("Queue state is idle: %s", stateSnapshot);

                    daemon.shutdown(false, TsDaemon.ShutdownReason.IDLE);
                }
            }
        }
    }

    /**
     * Test hook that throws when the configured direction matches this round: Subversion-to-Git if
     * the snapshot holds transactions, else Git-to-Subversion. The failure then follows the normal
     * error-report path in run.
     */
    private void checkIfTranslationShouldFailForTestOption(@NotNull State snapshot) throws TsException {
        TsTranslationDirection failDirection = repositorySync.getRepositoryOptions().getTestFailOnTranslation();
        if (failDirection == null) {
            return;
        }

        TsTranslationDirection currentDirection = snapshot.hasQueuedTransactions()
                ? TsTranslationDirection.SVN_TO_GIT : TsTranslationDirection.GIT_TO_SVN;

        if (failDirection == currentDirection) {
            throw TsException.create("Translation for direction %s failed because of %s option.",
                    currentDirection.getStringRepresentation(),
                    TsConfigOption.TEST_FAIL_ON_TRANSLATION.getOptionName());
        }
    }

    /**
     * Polls every 100 ms until at least one queued transaction's directory is no longer a
     * directory, then returns a copy of state holding just those transactions; the rest stay in
     * queueState for a later round. After 10 s with none found it returns state unchanged.
     */
    @NotNull
    private State waitForTransactions(@NotNull State state, long timeout) {
        // With only pushes pending there is nothing to wait for.
        if (!state.hasQueuedTransactions()) {
            TsLogger.getLogger().info("State has no queued transactions.");
            return state;
        }

        File repositoryRoot = repositorySync.getSvnRepositoryArea().getRepositoryDirectory();
        FSFS fsfs = new FSFS(repositoryRoot);

        // A private copy, because found transactions are removed from it while iterating.
        Set<String> transactionsCopy = new HashSet<String>();
        transactionsCopy.addAll(state.getTransactions());

        long time = 0L;
        while (transactionsCopy.size() > 0 && time < TXN_INSTALL_TIMEOUT) {
            try {
                Thread.sleep(TXN_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                TsLogger.getLogger().info(e);
            }
            time += TXN_CHECK_INTERVAL;

            // a transaction whose directory is gone has been committed
            Collection<String> fixedTransactions = new HashSet<String>();
            for (Iterator<String> txns = transactionsCopy.iterator(); txns.hasNext();) {
                String txn = txns.next();

                File directory = fsfs.getTransactionDir(txn);
                SVNFileType type = SVNFileType.getType(directory);
                if (type != SVNFileType.DIRECTORY) {
                    txns.remove();
                    fixedTransactions.add(txn);
                }
            }
            if (!fixedTransactions.isEmpty()) {
                TsLogger.getLogger().info("Detected fixed transactions: %s", fixedTransactions);
                return state.setTransactions(fixedTransactions);
            }
        }

        TsLogger.getLogger().info("Timeout while waiting for installed transactions: %s milliseconds", time);
        return state;
    }

    @Override
    public synchronized boolean isIdle() {
        return queueState.isIdle();
    }

    /**
     * The writability checks treat a null result as both sides enabled.
     */
    @Nullable
    protected TsErrorReport readErrorReport() throws TsException {
        TsRepositoryOptions options = getRepositoryOptions();
        return TsErrorReport.readFrom(options.getErrorReportFile());
    }

    /**
     * Blocks the caller of start until notifyStarted sets the flag; the loop covers spurious
     * wake-ups, and interrupts are only logged.
     */
    private void waitForStartMonitor() {
        synchronized (startMonitor) {
            while (!isStarted) {
                try {
                    startMonitor.wait();
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    private boolean isSvnWritable() throws TsException {
        TsErrorReport errorReport = readErrorReport();
        return errorReport == null || errorReport.isSvnEnabled();
    }

    private boolean isGitWritable() throws TsException {
        TsErrorReport errorReport = readErrorReport();
        return errorReport == null || errorReport.isGitEnabled();
    }

    /**
     * Archives the logs next to the error report file, then saves a report carrying the exception
     * and which sides stay enabled.
     */
    protected void createErrorReport(@NotNull Throwable th, boolean gitEnabled, boolean svnEnabled) {
        TsRepositoryOptions repositoryOptions = getRepositoryOptions();

        File errorLogsDestination = repositoryOptions.getErrorReportFile().getParentFile();
        File logsBlob = TsLogger.getLogger().archiveLogs(errorLogsDestination, "sync");

        TsErrorReport report = TsErrorReport.createForException(th, logsBlob, gitEnabled, svnEnabled);
        report.save(repositoryOptions.getErrorReportFile());
    }

    /**
     * Push counters and the set of queued Subversion transaction ids. A pre-receive count above
     * zero is backed by gitLock, and incrementPostReceives keeps postReceivesCount from exceeding
     * preReceivesCount.
     */
    private static class State {

        private int preReceivesCount;
        private int postReceivesCount;

        private Set<String> transactions;

        /**
         * Reset by every counter change despite its name; isPostReceiveTimeout measures from it.
         */
        private long lastPreReceiveReceived;

        /**
         * Created with its one permit already taken on the first pre-receive; non-null while a
         * push is in progress.
         */
        private Semaphore gitLock;

        private State() {
            transactions = new HashSet<String>();
        }

        /**
         * A copy of the counters with the transaction set replaced.
         */
        @NotNull
        public State setTransactions(@NotNull Collection<String> fixedTransactions) {
            State newState = snapshot();
            newState.transactions = new HashSet<String>(fixedTransactions);
            return newState;
        }

        /**
         * Marks every counted push as finished so the worker translates them.
         */
        public void bumpPostReceives() {
            this.postReceivesCount = this.preReceivesCount;
            resetPostReceiveTimeout();
            TsLogger.getLogger().info("Bumped post-receive count, state: %s", this);
        }

        @NotNull
        public Collection<String> getTransactions() {
            return Collections.unmodifiableCollection(transactions);
        }

        public void incrementPreReceives() {
            // Only the first of overlapping pushes takes the lock; later ones just raise the
            // count.
            if (gitLock == null) {
                gitLock = new Semaphore(1);
                gitLock.acquireUninterruptibly();
                TsLogger.getLogger().info("Acquired git lock on pre-receive, lock: %s", gitLock);
            }
            this.preReceivesCount++;
            resetPostReceiveTimeout();
            TsLogger.getLogger().info("Incremented pre-receive count, state: %s", this);
        }

        public void decrementPreReceives() {
            this.preReceivesCount--;
            if (preReceivesCount < 0) {
                preReceivesCount = 0;
            }
            resetPostReceiveTimeout();
            TsLogger.getLogger().info("Decremented pre-receive count, state: %s", this);

            // Releases the lock if this was the last outstanding push.
            maybeReleaseGitLock();
        }

        public void incrementPostReceives() {
            // A post-receive without a matching pre-receive is ignored, so the counts cannot drift
            // apart.
            if (postReceivesCount < preReceivesCount) {
                this.postReceivesCount++;
                resetPostReceiveTimeout();
                TsLogger.getLogger().info("Incremented post-receive count, state: %s", this);
            } else {
                TsLogger.getLogger().info("Ignored request to increment post-receive count, state: %s", this);
            }
        }

        private void resetPostReceiveTimeout() {
            this.lastPreReceiveReceived = System.currentTimeMillis();
        }

        public void addTransaction(@NotNull String transaction) {
            this.transactions.add(transaction);
            TsLogger.getLogger().info("Added transaction %s, state: %s", transaction, this);
        }

        public boolean hasQueuedTransactions() {
            return !transactions.isEmpty();
        }

        /**
         * Differs from isIdle: outstanding pre-receives keep the queue busy but do not require
         * translation.
         */
        public boolean needsTranslation() {
            return !transactions.isEmpty() || postReceivesCount > 0;
        }

        public boolean isIdle() {
            return transactions.isEmpty() && preReceivesCount == 0 && postReceivesCount == 0;
        }

        public boolean hasGitLock() {
            // The only permit is taken when the lock is created, so tryAcquire fails while it is
            // held and this returns true.
            return gitLock != null && !gitLock.tryAcquire();
        }

        /**
         * Acts only when idle, with nothing queued and both counts at zero; returns true so
         * callers can notifyAll.
         */
        public boolean maybeReleaseGitLock() {
            if (gitLock != null && isIdle()) {
                gitLock.release();
                preReceivesCount = postReceivesCount = 0;
                gitLock = null;
                TsLogger.getLogger().info("Released git lock, state: %s", this);
                return true;
            }
            return false;
        }

        /**
         * True for a push that passed pre-receive but has no post-receive and no counter change
         * for over 30 s, while no Subversion transaction is queued.
         */
        private boolean isPostReceiveTimeout() {
            long timeSinceLastPreReceive = System.currentTimeMillis() - lastPreReceiveReceived;
            return transactions.isEmpty() && preReceivesCount > 0 && postReceivesCount == 0 && timeSinceLastPreReceive > POST_RECEIVE_TIMEOUT;
        }

        /**
         * Each post-receive in the snapshot retires one pre-receive and one post-receive; results
         * are clamped at zero.
         */
        public void subtract(@NotNull State state) {
            preReceivesCount -= state.postReceivesCount;
            if (preReceivesCount < 0) {
                preReceivesCount = 0;
            }

            postReceivesCount -= state.postReceivesCount;
            if (postReceivesCount < 0) {
                postReceivesCount = 0;
            }

            transactions.removeAll(state.transactions);
        }

        /**
         * Copies the counters and transactions but not gitLock or the timestamp, so a snapshot
         * never holds or releases the lock.
         */
        @NotNull
        public State snapshot() {
            State state = new State();
            state.postReceivesCount = postReceivesCount;
            state.preReceivesCount = preReceivesCount;
            state.transactions.addAll(transactions);
            return state;
        }

        @Override
        public String toString() {
            return String.format("Sync queue state: preReceivesCount: %s; postReceivesCount: %s;" +
                    "timeSinceLastPreReceive: %s; transactions: %s",
                    preReceivesCount, postReceivesCount, System.currentTimeMillis() - lastPreReceiveReceived,
                    transactions);
        }
    }
}
