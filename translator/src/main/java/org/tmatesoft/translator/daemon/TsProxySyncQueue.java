/*
 * Runs all Subversion sync work for one proxied repository on a single background thread that
 * takes tasks from a blocking queue one at a time. Callers such as preReceive, fetch and push
 * enqueue a task and block, polling every second to forward progress messages to their listener on
 * the calling thread, while the asynchronous variants only enqueue. When the queue stays empty for
 * the fetch interval, run enqueues a periodic sync task. After every loop iteration the thread
 * schedules a license check and asks the daemon to shut down once nothing is queued or running.
 * start must return before callers rely on the queue, because it blocks until run has begun.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.ITsSyncMessage;
import org.tmatesoft.translator.messages.ITsSyncMessageListener;
import org.tmatesoft.translator.messages.TsSyncListenerWrapper;
import org.tmatesoft.translator.messages.TsSyncMessageConverter;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositorySync;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsOutOfDateException;
import org.tmatesoft.translator.util.TsWarningException;

/**
 * Extends Thread, so the worker thread is this object; start and run below control its life cycle.
 */
public class TsProxySyncQueue extends Thread implements ITsSyncQueue {

    /**
     * Poll timeout used when the fetch interval is negative, so the loop still wakes every 15
     * seconds for the license and idle checks.
     */
    private static final int INFINITY_FETCH_INTERVAL_TIMEOUT = 15 * 1000;

    /**
     * Guards isStarted; start waits on it until run sets the flag.
     */
    private final Object startMonitor = new Object();
    private boolean isStarted;

    private final TsDaemon daemon;

    @NotNull
    private final TsProxyRepositorySync repositorySync;

    private final TaskQueue tasks;

    public TsProxySyncQueue(@NotNull TsDaemon daemon, @NotNull TsProxyRepositorySync repositorySync) {
        // The thread is named after the repository directory's absolute path.
        super(repositorySync.getRepositoryDirectory().getAbsolutePath());

        // A daemon thread, so this loop alone does not keep the JVM running.
        setDaemon(true);
        this.daemon = daemon;
        this.repositorySync = repositorySync;
        this.tasks = new TaskQueue();
    }

    public void preReceive(@NotNull List<TsRefDelta> refDeltas, @NotNull final ITsSyncListener syncListener) throws TsException {
        // Pushes whose refs all fall outside the configured layout produce no task at all.
        if (!hasInterestingRefs(refDeltas)) {
            TsLogger.getLogger().info("Skipping sync request: refs are out of repository layout");
            return;
        }

        // Blocks until the pre-receive task finishes, relaying its messages to syncListener
        // meanwhile.
        final Task task = runPreReceiveTask(refDeltas, syncListener);

        final Throwable exception = task.getException();
        if (exception != null) {
            // An out-of-date failure also enqueues a full sync task, so the local refs can catch
            // up before the user pulls and retries; the caller gets a warning instead of a plain
            // error.
            if (exception instanceof TsOutOfDateException) {
                TsLogger.getLogger().info(exception);
                scheduleSyncTask();

                final String error = "Failed to push some refs to Subversion repository because they are out of date.\n" +
                        "Run\n" +
                        " $ git pull --rebase\n" +
                        "and try again.\n";

                throw new TsWarningException(error);
            } else {
                throw TsException.wrap(exception, "Failed to push some refs to Subversion repository.");
            }
        }
    }

    /**
     * Returns true when the push should be synced: an empty delta list, no single-location
     * options, any bogus change or any ref the layout treats as local all count. For example,
     * deltas touching only refs outside the layout and none bogus return false.
     */
    private boolean hasInterestingRefs(@NotNull List<TsRefDelta> refDeltas) {
        if (refDeltas.isEmpty()) {
            return true;
        }

        final TsLocationOptions locationOptions = repositorySync.getRepositoryOptions().getSingleLocationOptions();
        if (locationOptions == null) {
            return true;
        }

        final TsRepositoryLayout layout = locationOptions.getLayout();
        for (TsRefDelta refDelta : refDeltas) {
            if (refDelta.isBogusChange()) {
                // we should process all bogus refs in any case
                return true;
            }
            if (layout.isLocalRef(refDelta.getRef())) {
                return true;
            }
        }
        return false;
    }

    public void postReceive() throws TsException {
    }

    public void preCommit(String txnId) throws TsException {
    }

    public void fetch(@NotNull final ITsSyncListener syncListener) throws TsException {
        // Any queued task that includes a fetch (pre-receive, sync or fetch) makes this call
        // return at once without waiting; the task already taken by the worker is no longer in the
        // queue and is not counted.
        if (tasks.containsTaskIncludingFetch()) {
            return;
        }

        // A pre-receive task with no ref deltas serves as the synchronous fetch.
        final Task task = runPreReceiveTask(Collections.<TsRefDelta>emptyList(), syncListener);

        final Throwable exception = task.getException();
        if (exception != null) {
            throw TsException.wrap(exception);
        }
    }

    public void fetchAsynchronously() throws TsException {
        scheduleSyncTask();
    }

    public void push(@NotNull final ITsSyncListener listener) throws TsException {
        // Returns at once if a queued task already includes a push (push, sync or pre-receive).
        if (tasks.containsTaskIncludingPush()) {
            return;
        }

        final Task task = runPushTask(listener);

        final Throwable exception = task.getException();
        if (exception != null) {
            throw TsException.wrap(exception);
        }
    }

    public void pushAsynchronously() throws TsException {
        schedulePushTask();
    }

    /**
     * Enqueues the task, then loops on one-second waits, draining messages after each timeout so
     * the listener sees progress while the worker runs; a final drain after completion delivers
     * messages produced in the last interval. Returns the finished task so the caller can inspect
     * its exception.
     */
    private Task runPreReceiveTask(List<TsRefDelta> refDeltas, ITsSyncListener listener) throws TsException {
        final BlockingQueue<ITsSyncMessage> messages = new LinkedBlockingQueue<ITsSyncMessage>();

        final Task task = new Task(new PreReceiveTask(refDeltas, messages));
        tasks.putTask(task);

        try {
            final int timeoutInMilliseconds = 1000;
            while (!tasks.waitUntilTaskIsExecuted(task, timeoutInMilliseconds)) {
                processMessages(listener, messages);
            }
        } catch (InterruptedException e) {
            throw TsException.wrap(e);
        }

        processMessages(listener, messages);
        return task;
    }

    /**
     * Same enqueue-and-poll loop as runPreReceiveTask, for a push task.
     */
    private Task runPushTask(ITsSyncListener listener) throws TsException {
        final BlockingQueue<ITsSyncMessage> events = new LinkedBlockingQueue<ITsSyncMessage>();

        final Task task = new Task(new PushTask(events));
        tasks.putTask(task);

        try {
            final int timeoutInMilliseconds = 1000;
            while (!tasks.waitUntilTaskIsExecuted(task, timeoutInMilliseconds)) {
                processMessages(listener, events);
            }
        } catch (InterruptedException e) {
            throw TsException.wrap(e);
        }

        processMessages(listener, events);
        return task;
    }

    /**
     * Returns waiting interval between sync tasks in milliseconds. Negative value means waiting infinitely.
     */
    private long getTaskWaitingIntervalMillis() {
        // Converts seconds to milliseconds, e.g. an interval of 60 yields 60000; any negative
        // interval maps to -1.
        final long fetchIntervalInSeconds = repositorySync.getFetchInterval();

        if (fetchIntervalInSeconds < 0) {
            return -1;
        }

        return fetchIntervalInSeconds * 1000;
    }

    /**
     * Runs on the caller's thread; messages queued by the worker are handed to a converter that
     * dispatches them to syncListener, and the loop ends once the queue is observed empty.
     */
    private void processMessages(@NotNull ITsSyncListener syncListener, @NotNull BlockingQueue<ITsSyncMessage> messages) {
        final TsSyncMessageConverter messageConverter = new TsSyncMessageConverter(syncListener);

        while (messages.size() > 0) {
            final ITsSyncMessage message = messages.remove();
            if (message != null) {
                messageConverter.onMessage(message);
            }
        }
    }

    @Override
    public void start() {
        // Blocks until run has signalled start, so tasks put right after start are served by a
        // running loop.
        super.start();
        waitForStartMonitor();
    }

    public boolean isIdle() {
        return tasks.isIdle();
    }

    @Override
    public void run() {
        // Signals start before the first poll so the thread blocked in start can proceed.
        synchronized (this) {
            notifyStarted();
        }

        while (true) {
            try {
                // Re-read on every iteration, so a changed fetch interval applies from the next
                // poll on.
                final long waitingInterval = getTaskWaitingIntervalMillis();

                // Returns null when no task arrived within the interval; a task that failed still
                // returns here because FutureTask keeps the exception.
                final Task task = tasks.executeNextTask(waitingInterval);

                // A timeout with a non-negative interval enqueues a periodic sync, which the next
                // iteration runs; with a negative interval nothing is enqueued.
                if (task == null) {
                    if (waitingInterval < 0) {
                        TsLogger.getLogger().info("No pending tasks in the sync queue; fetch interval is 'infinity'; skipping periodical tasks");
                    } else {
                        TsLogger.getLogger().info("No pending tasks in the sync queue; running periodical tasks");
                        schedulePeriodicalTasks();
                    }
                }

                daemon.scheduleLicenseCheck();

                // Queue empty and no task running: the daemon is asked to shut down as idle.
                if (isIdle()) {
                    daemon.shutdown(false, TsDaemon.ShutdownReason.IDLE);
                }
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
    }

    private void schedulePeriodicalTasks() throws TsException {
        scheduleSyncTask();
    }

    private void scheduleSyncTask() throws TsException {
        tasks.putTask(new Task(new SyncTask()));
    }

    private void schedulePushTask() throws TsException {
        tasks.putTask(new Task(new PushTask(null)));
    }

    private void waitForStartMonitor() {
        synchronized (startMonitor) {
            while(!isStarted) {
                try {
                    startMonitor.wait();
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    private void notifyStarted() {
        synchronized (startMonitor) {
            if (!isStarted) {
                isStarted = true;
                startMonitor.notify();
            }
        }
    }

    /**
     * FutureTask that also records the failure in a field that getException returns to the waiting
     * caller.
     */
    private static class Task extends FutureTask<Void> {

        private final Callable<Void> callable;

        private Throwable throwable;

        public Task(Callable<Void> callable) {
            super(callable);

            this.callable = callable;
        }

        /**
         * Pre-receive and sync tasks count as fetches as well as pushes, which lets fetch and push
         * skip work already queued.
         */
        public boolean includesFetch() {
            if (callable instanceof FetchTask) {
                return true;
            }
            if (callable instanceof PreReceiveTask) {
                return true;
            }
            if (callable instanceof SyncTask) {
                return true;
            }
            return false;
        }

        public boolean includesPush() {
            if (callable instanceof PushTask) {
                return true;
            }
            if (callable instanceof SyncTask) {
                return true;
            }
            if (callable instanceof PreReceiveTask) {
                return true;
            }
            return false;
        }

        /**
         * Returns false on timeout and true once the task is done; on failure it stores the first
         * TsException found in the cause chain, or wraps the execution exception, so getException
         * yields a TsException.
         */
        public boolean waitForCompletion(long timeoutInMilliseconds) throws InterruptedException {
            try {
                get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                final TsException tsException = findTsException(e);

                if (tsException != null) {
                    setException(tsException);
                } else {
                    setException(TsException.wrap(e));
                }
            } catch (TimeoutException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void setException(Throwable throwable) {
            // Called by FutureTask.run with the raw failure and again by waitForCompletion; the
            // later call replaces the stored throwable.
            super.setException(throwable);

            synchronized (this) {
                this.throwable = throwable;
            }
        }

        public Throwable getException() {
            synchronized (this) {
                return throwable;
            }
        }

        /**
         * Walks the cause chain starting at the ExecutionException itself, stopping when a cause
         * repeats so a cyclic chain cannot loop forever; returns null if none is a TsException.
         */
        private TsException findTsException(ExecutionException e) {
            final Set<Throwable> throwables = new HashSet<Throwable>();

            Throwable cause = e;
            while (cause != null) {
                if (cause instanceof TsException) {
                    return (TsException) cause;
                }

                throwables.add(cause);

                cause = cause.getCause();
                if (throwables.contains(cause)) {
                    cause = null;
                }
            }

            return null;
        }
    }

    /**
     * Blocking task queue plus a flag marking whether the worker is running a task; isIdle
     * combines both.
     */
    private static class TaskQueue {

        @NotNull
        private final BlockingQueue<Task> tasks;

        @NotNull
        private final AtomicBoolean taskInProgress;

        public TaskQueue() {
            tasks = new LinkedBlockingQueue<Task>();
            taskInProgress = new AtomicBoolean(false);
        }

        public boolean isIdle() {
            return tasks.size() == 0 && !taskInProgress.get();
        }

        public void putTask(@NotNull Task task) throws TsException {
            try {
                tasks.put(task);
            } catch (InterruptedException e) {
                throw TsException.wrap(e);
            }
        }

        @Nullable
        public Task executeNextTask(long timeoutInMilliseconds) throws TsException {
            try {
                // A negative timeout means infinite fetch interval and is replaced by the fixed
                // 15-second poll.
                if (timeoutInMilliseconds < 0) {
                    timeoutInMilliseconds = INFINITY_FETCH_INTERVAL_TIMEOUT;
                }
                final Task task = tasks.poll(timeoutInMilliseconds, TimeUnit.MILLISECONDS);

                // Set before running so isIdle reports busy for the whole execution, then cleared
                // afterwards.
                taskInProgress.set(task != null);

                if (task != null) {
                    task.run();
                }

                taskInProgress.set(false);

                return task;
            } catch (InterruptedException e) {
                throw TsException.wrap(e);
            }
        }

        public boolean waitUntilTaskIsExecuted(@NotNull Task task, long timeoutInMilliseconds) throws InterruptedException {
            return task.waitForCompletion(timeoutInMilliseconds);
        }

        public boolean containsTaskIncludingFetch(){
            // Scans only tasks still waiting in the queue; the one being executed has already been
            // removed by poll.
            synchronized (tasks) {
                for (Task task : tasks) {
                    if (task.includesFetch()) {
                        return true;
                    }
                }

                return false;
            }
        }

        public boolean containsTaskIncludingPush() {
            synchronized (tasks) {
                for (Task task : tasks) {
                    if (task.includesPush()) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Runs proxySync with the given ref deltas, collecting every message into the caller's queue
     * for processMessages to deliver.
     */
    private class PreReceiveTask implements Callable<Void> {

        private final List<TsRefDelta> refDeltas;
        private final BlockingQueue<ITsSyncMessage> messages;

        private PreReceiveTask(@NotNull List<TsRefDelta> refDeltas, BlockingQueue<ITsSyncMessage> messages) {
            this.refDeltas = refDeltas;
            this.messages = messages;
        }

        public Void call() throws TsException {
            final ITsSyncListener syncListener = new TsSyncListenerWrapper(new ITsSyncMessageListener() {
                public void onMessage(@NotNull ITsSyncMessage message) {
                    if (messages != null) {
                        messages.add(message);
                    }
                }
            });
            repositorySync.proxySync(syncListener, refDeltas);
            return null;
        }
    }

    /**
     * Base for fetch, sync and push tasks: doCall does the work, and the authentication provider
     * cache is cleared afterwards even when doCall throws.
     */
    private abstract class ProxySyncQueueCallable<T> implements Callable<T> {

        public T call() throws Exception {
            try {
                return doCall();
            } finally {
                postCall();
            }
        }

        protected abstract T doCall() throws Exception;

        protected void postCall() {
            repositorySync.clearAuthenticationProvidersCache();
        }
    }

    private class FetchTask extends ProxySyncQueueCallable<Void> {

        protected Void doCall() throws TsException {
            repositorySync.proxyFetch(ITsSyncListener.DUMMY);
            return null;
        }
    }

    /**
     * Full sync with no listener output and null ref deltas; used for periodic runs and after an
     * out-of-date push.
     */
    private class SyncTask extends ProxySyncQueueCallable<Void> {

        protected Void doCall() throws Exception {
            repositorySync.proxySync(ITsSyncListener.DUMMY, null);
            return null;
        }
    }

    /**
     * Push task; with a null queue, as from pushAsynchronously, its messages are dropped.
     */
    private class PushTask extends ProxySyncQueueCallable<Void> {

        @Nullable
        private final BlockingQueue<ITsSyncMessage> messages;

        private PushTask(@Nullable BlockingQueue<ITsSyncMessage> messages) {
            this.messages = messages;
        }

        protected Void doCall() throws TsException {
            final ITsSyncListener syncListener = new TsSyncListenerWrapper(new ITsSyncMessageListener() {
                public void onMessage(@NotNull ITsSyncMessage message) {
                    if (messages != null) {
                        messages.add(message);
                    }
                }
            });
            repositorySync.proxyPush(syncListener, null);
            return null;
        }
    }
}
