/*
 * Runs named tasks one at a time per scope, in per-scope priority queues, on a single daemon loop
 * thread ("sg-scheduler") that the first queue access starts. The loop runs under the scheduler's
 * monitor. On each pass it takes the due head task of every scope that has nothing running,
 * records it in running and hands it to a named thread pool through TaskWrapper. TaskWrapper
 * reloads the scope data through the factory service, runs the task, and rolls back when the task
 * asks for it. Under the monitor it then clears the running entry and calls notify to wake the
 * loop. Status and data changes rebuild an immutable per-scope snapshot, which is put into the
 * blocking poll queues that listener threads register with obtainQueue, and also into those of
 * their parent or child scopes. Shutdown cancels the queued tasks and flags the running ones; the
 * loop then exits, stops the executors and calls notifyAll on the monitor that shutdown returned.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.miratra.svngitkit.core.exceptions.GsCancelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.translator.util.TsCancelException;

/**
 * D is the per-scope data the factory service loads and the tasks check against; S scopes form a
 * hierarchy through includes and parent. Every map except executors is read and written only while
 * holding this object's monitor.
 */
public class SgTaskScheduler<D, S extends SgTaskScope> implements Runnable, ISgCleanable {
    // Keep queue for some time after it is last accessed
    private static final long QUEUE_TTL = 10000;
    // How long to wait for executors to terminate on shutdown
    private static final long SHUTDOWN_TIMEOUT = 20000;

    /**
     * A sentinel compared by identity in shouldReject: a bootstrap task carrying this exact object
     * as its parameters runs only when the scope has no work and no snapshot yet.
     */
    private static final Object QUEUE_LOAD_BOOTSTRAP = new Object();

    public static final String CORE_EXECUTOR_NAME = "core";

    // Logger
    private final Logger log;

    // Thread safe - accessed only within monitor
    private final Map<S, Queue<SgTask<D, S>>> queues;
    /**
     * Holds at most one task per scope; while a scope has an entry here, the run loop skips its
     * queue, so tasks in one scope never overlap.
     */
    private final Map<S, SgTask<D, S>> running;

    // Thread-safe, accessed only within monitor
    private final Map<S, SgTaskSchedulerSnapshot<D, S>> snapshots;
    /**
     * Keyed first by scope, then by listener thread; each thread may hold one poll queue per
     * scope, and only that same thread can release it, because the key is Thread.currentThread().
     */
    private final Map<S, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot<D, S>>>> pollQueues;
    /**
     * Guarded by synchronizing on the map itself rather than on the scheduler, so
     * setExecutorPoolSize can run without taking the scheduler monitor.
     */
    private final Map<String, ThreadPoolExecutor> executors;

    // Actual task factory
    private final SgTaskFactoryService<D, S> taskFactoryService;

    // Holds timestamps of last access to per-repository queues
    private final Map<S, Long> releaseTimes;

    // Current state
    private volatile State state;

    /**
     * NOT_RUNNING turns into RUNNING on the first getQueue call. shutdown sets SHUTTING_DOWN, and
     * the run loop sets SHUTDOWN only after it has stopped the executors.
     */
    public enum State {
        NOT_RUNNING,
        RUNNING,
        SHUTTING_DOWN,
        SHUTDOWN
    }

    // Shutdown lock
    private final Object shutdownMonitor = new Object();

    /**
     * Only builds empty state; the loop thread does not start here but on the first schedule,
     * cancelTask or obtainQueue.
     */
    public SgTaskScheduler(SgLoggerFactory loggerFactory, SgTaskFactoryService<D, S> taskFactoryService) {
        this.log = loggerFactory.getLogger("scheduler");

        this.queues = new HashMap<S, Queue<SgTask<D, S>>>();
        this.running = new HashMap<S, SgTask<D, S>>();
        this.snapshots = new HashMap<S, SgTaskSchedulerSnapshot<D, S>>();
        this.releaseTimes = new HashMap<S, Long>();
        this.pollQueues = new HashMap<S, Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot<D, S>>>>();
        this.taskFactoryService = taskFactoryService;

        this.state = State.NOT_RUNNING;
        this.executors = new HashMap<String, ThreadPoolExecutor>();
    }

    /**
     * Creates the executor if it does not exist yet. A maxCount of zero or less means unlimited
     * (Integer.MAX_VALUE). The pool's work queue is unbounded, so ThreadPoolExecutor never grows
     * past its core size, and the core size is the real thread limit.
     */
    public void setExecutorPoolSize(String executorName, int maxCount) {
        synchronized (executors) {
            final ThreadPoolExecutor executor = getExecutor(executorName);
            if (executor.getCorePoolSize() != maxCount) {
                if (maxCount <= 0) {
                    maxCount = Integer.MAX_VALUE;
                }
                log.info(executorName + " maximum thread pool size set to " + (maxCount == Integer.MAX_VALUE ? "unlimited" : Integer.toString(maxCount)));
                executor.setCorePoolSize(maxCount);
            }
        }
    }

    private ThreadPoolExecutor getExecutorForTask(S scope, String taskName) {
        return getExecutor(taskFactoryService.getExecutorName(scope, taskName));
    }

    private ThreadPoolExecutor getExecutor(String executorName) {
        final ThreadPoolExecutor executor;
        synchronized (executors) {
            if (!executors.containsKey(executorName)) {
                final TrackingThreadFactory threadFactory = new TrackingThreadFactory(executorName);
                // Core size 1, an unbounded LinkedBlockingQueue and a 70-second keep-alive: extra
                // tasks wait in the queue, and because core threads may time out, an idle pool
                // ends up with no threads.
                final ThreadPoolExecutor newExecutor =
                        new ThreadPoolExecutor(1, Integer.MAX_VALUE, 70, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>(), threadFactory,
                                new ThreadPoolExecutor.AbortPolicy());
                newExecutor.allowCoreThreadTimeOut(true);
                executors.put(executorName, newExecutor);
            }
            executor = executors.get(executorName);
        }
        return executor;
    }

    /**
     * Looks first in the scope's pending queue, where cancelling is immediate. A running,
     * cancellable task only gets the CANCELLED state unless its wrapper is still waiting in the
     * executor and can be pulled out. Returns the task id, or -1 if nothing matched. getQueue here
     * may create an empty queue and start the loop thread.
     */
    public synchronized long cancelTask(S scope, long taskId) throws SgException {
        assumeRunning();

        final Iterator<SgTask<D, S>> tasks = getQueue(scope).iterator();

        while (tasks.hasNext()) {
            final SgTask<D, S> task = tasks.next();
            if (task.getId() == taskId) {
                tasks.remove();
                task.setState(SgTaskState.CANCELLED);
                task.setCompleted(true);
                log(task, "cancelled");
                return task.getId();
            }
        }

        final SgTask<D, S> runningTask = running.get(scope);
        if (runningTask != null && runningTask.getId() == taskId && runningTask.isCancellable()) {
            runningTask.setState(SgTaskState.CANCELLED);
            log(runningTask, "cancelling");

            final ThreadPoolExecutor executor = getExecutorForTask(runningTask.getScope(), runningTask.getName());
            // Succeeds only while no pool thread has taken the wrapper yet; a fresh TaskWrapper
            // matches the queued one because equality compares the task by identity.
            if (executor.remove(new TaskWrapper(runningTask))) {
                log(runningTask, "removed from execution queue");
                runningTask.setCompleted(true);
                statusChanged(runningTask.getScope());
                // The running entry is removed here only because the wrapper will never run;
                // otherwise the wrapper's finally block removes it.
                running.remove(scope);
                // Wakes the run loop so that the next queued task of this scope can start.
                notify();
                return runningTask.getId();
            }
        }

        return -1;
    }

    /**
     * Returns null only for a task name the factory does not know. Rejection is checked before
     * assumeRunning, so during shutdown the caller gets a REJECTED, completed task instead of an
     * exception. An accepted task is queued, the queued tasks ahead of it that it supersedes are
     * cancelled, the running task may be flagged AUTO_CANCELLED, and the loop is woken.
     */
    @Nullable
    public synchronized SgTask<D, S> schedule(S scope, String taskName, long timeToRun, Object parameters) throws SgException {
        final SgTask<D, S> task = taskFactoryService.createTask(this, taskName, scope, timeToRun, parameters);
        if (task == null) {
            logS(scope, "unknown task '%s'", taskName);
            return null;
        }
        if (shouldReject(task)) {
            task.setState(SgTaskState.REJECTED);
            task.setCompleted(true);
            return task;
        }

        assumeRunning();

        log(task, "adding to queue");

        // addTaskToQueue may return a newly built list instead of the given one, which is why the
        // result is stored back into queues.
        final Queue<SgTask<D, S>> queue = addTaskToQueue(getQueue(scope), task);
        // Only the tasks ahead of the new one are checked; the walk stops when it reaches the new
        // task.
        cancelScheduledTasks(task, queue);
        queues.put(scope, queue);
        log(task, "added to queue");
        cancelRunningTask(scope, task, SgTaskState.AUTO_CANCELLED);
        task.setState(SgTaskState.PENDING);

        notify();

        return task;
    }

    /**
     * Checked in order: any task during shutdown; queue-load bootstraps; then, only for an idle
     * scope, a mismatch with the loaded data or a task that cannot run without data. A scope with
     * queued or running work accepts every task that gets past the first two checks.
     */
    private boolean shouldReject(SgTask<D, S> task) {
        if (state == State.SHUTDOWN || state == State.SHUTTING_DOWN) {
            log(task, "rejected, scheduler is shutting down");
            return true;
        }
        // Queue load bootstrap task runs only when the scope is idle
        // and no snapshot has been loaded yet
        if (isBootstrap(task) && task.getParameters() == QUEUE_LOAD_BOOTSTRAP) {
            // For example, a listener calling obtainQueue on a scope whose snapshot is already
            // loaded gets its bootstrap rejected and is sent the existing snapshot instead.
            final boolean isQueueMissing = isIdle(task.getScope()) && snapshots.get(task.getScope()) == null;
            if (!isQueueMissing) {
                log(task, "queue load rejected, queue already present");
            } else {
                log(task, "will run to init queue");
            }
            return !isQueueMissing;
        }
        // Scheduler is idle
        if (isIdle(task.getScope())) {
            final SgTaskSchedulerSnapshot<D, S> snapshot = snapshots.get(task.getScope());
            // Task state post-conditions is not applicable in scheduler current data
            if (snapshot != null && snapshot.getData() != null && !task.isApplicableFor(snapshot.getData())) {
                log(task, "rejected, state is not applicable: " + taskFactoryService.toString(task.getScope(), snapshot.getData()));
                return true;
            }
            // Task pre-conditions are not applicable in scheduler current data
            if ((snapshot == null || snapshot.getData() == null) && !task.isRunnable()) {
                log(task, "rejected, not runnable");
                return true;
            }
        }

        return false;
    }

    /**
     * A running task that is already marked completed counts as idle, because its wrapper may
     * still be finishing its bookkeeping.
     */
    private boolean isIdle(S scope) {
        final Queue<SgTask<D, S>> queue = this.queues.get(scope);
        final SgTask<D, S> runningTask = this.running.get(scope);
        return (queue == null || queue.isEmpty()) && (runningTask == null || runningTask.isCompleted());
    }

    /**
     * Only changes the state; the task keeps running until it reacts. A null task cancels any
     * cancellable running task without asking shouldCancel.
     */
    private void cancelRunningTask(S scope, SgTask<D, S> task, SgTaskState state) {
        final SgTask<D, S> runningTask = running.get(scope);
        if (runningTask != null && runningTask.isCancellable() && (task == null || task.shouldCancel(runningTask))) {
            runningTask.setState(state);
            log(runningTask, "cancelling");
        } else if (runningTask != null) {
            log(runningTask, "kept");
        }
    }

    /**
     * Walks from the head until it reaches the given task. If that task is not in the queue, or is
     * null as in shutdown, the whole queue is walked, and a null task cancels everything.
     */
    private void cancelScheduledTasks(SgTask<D, S> task, Queue<SgTask<D, S>> queue) {
        final Iterator<SgTask<D, S>> scheduledTasks = queue.iterator();
        while (scheduledTasks.hasNext()) {
            final SgTask<D, S> scheduledTask = scheduledTasks.next();
            if (scheduledTask == task) {
                break;
            }
            if (task == null || task.shouldCancel(scheduledTask)) {
                scheduledTasks.remove();
                scheduledTask.setState(SgTaskState.CANCELLED);
                scheduledTask.setCompleted(true);
                log(scheduledTask, "cancelled");
            } else {
                log(scheduledTask, "kept");
            }
        }
    }

    /**
     * Cancels tasks from the head only until the first applicable one. For example, [A
     * inapplicable, B applicable, C inapplicable] cancels only A and keeps B and C. Returns
     * whether anything was cancelled; null data or an empty queue cancels nothing.
     */
    private boolean cancelScheduledInapplicableTasks(D data, Queue<SgTask<D, S>> queue) {
        if (data == null || queue == null || queue.isEmpty()) {
            return false;
        }
        boolean cancelled = false;
        final Iterator<SgTask<D, S>> scheduledTasks = queue.iterator();
        while (scheduledTasks.hasNext()) {
            final SgTask<D, S> scheduledTask = scheduledTasks.next();
            if (scheduledTask.isApplicableFor(data)) {
                log(scheduledTask, "kept");
                break;
            } else {
                scheduledTasks.remove();
                scheduledTask.setState(SgTaskState.CANCELLED);
                scheduledTask.setCompleted(true);
                log(scheduledTask, "cancelled");
                cancelled = true;
            }
        }

        return cancelled;
    }

    /**
     * A time of -1 marks the task as immediate, which puts it at the front in addTaskToQueue.
     */
    public SgTask<D, S> bootstrap(S scope, Object parameters) {
        return bootstrap(scope, -1L, parameters);
    }

    /**
     * Logs any SgException and returns null, so callers such as obtainQueue never fail because of
     * the bootstrap.
     */
    public synchronized SgTask<D, S> bootstrap(S scope, long time, Object parameters) {
        try {
            return schedule(scope, taskFactoryService.getBootstrapTaskName(), time, parameters);
        } catch (SgException e) {
            logS(scope, "failed to schedule bootstrap task");
            log(e);
            return null;
        }
    }

    /**
     * A negative timeToRun means run as soon as possible. An immediate task added to a non-empty
     * queue causes a rebuild: a bootstrap goes first, other immediate tasks keep their order, a
     * non-bootstrap new task goes after them, and timed tasks follow. For example, [I1, T100] plus
     * bootstrap B gives [B, I1, T100], and plus immediate N gives [I1, N, T100]. Any other case
     * appends the task and sorts in reverse of SgTask's natural order.
     */
    private Queue<SgTask<D, S>> addTaskToQueue(Queue<SgTask<D, S>> queue, SgTask<D, S> task) {
        if (task.getTimeToRun() < 0 && !queue.isEmpty()) {
            final Queue<SgTask<D, S>> queueHead = new LinkedList<SgTask<D, S>>();
            final Queue<SgTask<D, S>> queueTail = new LinkedList<SgTask<D, S>>();
            if (isBootstrap(task)) {
                queueHead.add(task);
            }
            while (!queue.isEmpty()) {
                if (queue.peek().getTimeToRun() < 0) {
                    queueHead.add(queue.poll());
                } else {
                    queueTail.add(queue.poll());
                }
            }
            if (!isBootstrap(task)) {
                queueHead.add(task);
            }
            queueHead.addAll(queueTail);
            return queueHead;
        } else {
            queue.add(task);
            // The cast holds because getQueue and the rebuild branch both create only LinkedList
            // queues.
            Collections.sort((LinkedList<SgTask<D, S>>) queue, Collections.<SgTask<D, S>>reverseOrder());
            return queue;
        }
    }

    /**
     * Creating the queue on demand also starts the loop thread. An empty queue made here stays
     * until cleanup finds the scope idle with no listeners.
     */
    private Queue<SgTask<D, S>> getQueue(S scope) {
        ensureSchedulerIsRunning();

        if (!queues.containsKey(scope)) {
            queues.put(scope, new LinkedList<SgTask<D, S>>());
        }
        return queues.get(scope);
    }

    /**
     * NOT_RUNNING passes too, because the loop thread starts lazily on the first getQueue call
     * after this check.
     */
    private void assumeRunning() throws SgException {
        if (state != State.NOT_RUNNING && state != State.RUNNING) {
            throw new SgException("scheduler is not running");
        }
    }

    /**
     * Every caller holds the scheduler monitor, so the state check and the RUNNING transition
     * cannot race, and at most one loop thread is ever started.
     */
    private void ensureSchedulerIsRunning() {
        if (state != State.NOT_RUNNING) {
            return;
        }

        state = State.RUNNING;
        // Start execution thread
        final Thread queueThread = new Thread(this);
        queueThread.setDaemon(true);
        queueThread.setName("sg-scheduler");
        queueThread.start();
    }

    /**
     * Ignored unless RUNNING. Passing null data to updateSnapshot keeps the previous snapshot's
     * data, so only the running and pending statuses change. The result goes to listeners of this
     * scope and of any scope that includes it.
     */
    public synchronized void statusChanged(S scope) {
        if (state != State.RUNNING) {
            return;
        }

        final SgTaskSchedulerSnapshot.Builder<D, S> builder = SgTaskSchedulerSnapshot.builder();
        builder.fromSnapshot(snapshots.get(scope)).setScope(scope);
        updateSnapshot(scope, null, builder);
        snapshots.put(scope, builder.build());
        pushSnapshot(scope, true, false);
    }

    /**
     * Loads the data while holding the monitor, so a slow load blocks every other scheduler call.
     * Load failures are logged and not rethrown, which leaves the previous snapshot in place.
     */
    public synchronized void dataChanged(SgTask<D, S> task) {
        if (state != State.RUNNING) {
            return;
        }

        try {
            dataChanged(task.getScope(), taskFactoryService.loadData(task.getScope()));
        } catch (Throwable th) {
            log(task, "data load failed");
            log(th);
        }
    }

    /**
     * Data equal to the current snapshot's data changes nothing. New data is pushed to parents and
     * also to children, because children receive a child view derived from it. data must not be
     * null here.
     */
    private synchronized void dataChanged(S scope, D data) {
        final SgTaskSchedulerSnapshot<D, S> oldSnapshot = snapshots.get(scope);
        if (oldSnapshot != null && data.equals(oldSnapshot.getData())) {
            return;
        }

        final SgTaskSchedulerSnapshot.Builder<D, S> builder = SgTaskSchedulerSnapshot.builder();
        builder.fromSnapshot(oldSnapshot).setScope(scope);
        updateSnapshot(scope, data, builder);
        snapshots.put(scope, builder.build());
        pushSnapshot(scope, true, true);
    }

    /**
     * The running task is reported among the pending tasks, at the front, while its state is still
     * PENDING, that is between the loop picking it up and runTask setting RUNNING. Cancel and
     * shutdown states show as CANCELLED once the task is completed and as CANCELLING before that.
     * The builder is changed in place; callers ignore the return value.
     */
    private SgTaskSchedulerSnapshot.Builder<D, S> updateSnapshot(S scope, D data, SgTaskSchedulerSnapshot.Builder<D, S> builder) {
        final SgTask<D, S> runningTask = running.get(scope);
        Collection<SgTaskStatus> pending = new ArrayList<SgTaskStatus>();
        SgTaskStatus taskStatus;
        if (runningTask != null && runningTask.getState() == SgTaskState.PENDING) {
            pending.add(runningTask.getStatus());
            taskStatus = null;
        } else {
            taskStatus = runningTask != null ? runningTask.getStatus() : null;
        }
        if (queues.containsKey(scope)) {
            for (SgTask<D, S> pendingTask : queues.get(scope)) {
                pending.add(pendingTask.getStatus());
            }
        }

        if (taskStatus != null) {
            final SgTaskState taskState = runningTask.getState();
            if (taskState == SgTaskState.CANCELLED
                    || taskState == SgTaskState.AUTO_CANCELLED
                    || taskState == SgTaskState.SHUTDOWN
                    ) {
                if (runningTask.isCompleted()) {
                    taskStatus = SgTaskStatus.builder().fromStatus(taskStatus).setState(SgTaskState.CANCELLED).build();
                } else {
                    taskStatus = SgTaskStatus.builder().fromStatus(taskStatus).setState(SgTaskState.CANCELLING).build();
                }
            }
        }

        builder.setPending(pending.toArray(new SgTaskStatus[pending.size()]));
        if (taskStatus != null) {
            builder.setTask(taskStatus);
        }
        if (data != null) {
            builder.setData(data);
        }
        return builder;
    }

    /**
     * Registers a queue for the calling thread, schedules a queue-load bootstrap (rejected if the
     * scope already has state), and then pushes the current snapshot only to this new queue. A
     * second call from the same thread for the same scope throws until releaseQueue is called.
     */
    public synchronized BlockingQueue<SgTaskSchedulerSnapshot<D, S>> obtainQueue(S scope) throws SgException {
        assumeRunning();

        final BlockingQueue<SgTaskSchedulerSnapshot<D, S>> pollQueue = new LinkedBlockingQueue<SgTaskSchedulerSnapshot<D, S>>();

        if (!pollQueues.containsKey(scope)) {
            pollQueues.put(scope, new HashMap<Thread, BlockingQueue<SgTaskSchedulerSnapshot<D, S>>>());
        }
        if (pollQueues.get(scope).containsKey(Thread.currentThread())) {
            throw new SgException("poll queue already obtained by this thread for repository (" + scope + ")");
        }
        pollQueues.get(scope).put(Thread.currentThread(), pollQueue);
        bootstrap(scope, QUEUE_LOAD_BOOTSTRAP);
        pushSnapshot(scope, Thread.currentThread());

        return pollQueue;
    }

    /**
     * Must be called from the thread that obtained the queue. The release time keeps the scope
     * counted as watched in hasListeners for QUEUE_TTL, 10 seconds, so a quick re-subscribe finds
     * its state still there.
     */
    public synchronized void releaseQueue(S scope) {
        final Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot<D, S>>> queues = this.pollQueues.get(scope);
        if (queues == null) {
            return;
        }
        queues.remove(Thread.currentThread());
        if (queues.isEmpty()) {
            this.pollQueues.remove(scope);
        }
        this.releaseTimes.put(scope, System.currentTimeMillis());
    }

    /**
     * Every listened scope equal to the changed one is updated. A listened scope that includes it
     * is updated only if updateParents is set, and one that it includes only if updateChildren is
     * set.
     */
    private void pushSnapshot(S scope, boolean updateParents, boolean updateChildren) {
        for (S pollScope : pollQueues.keySet()) {
            final boolean isParent = pollScope.includes(scope);
            final boolean isChild = scope.includes(pollScope);
            if (scope.equals(pollScope) || (updateParents && isParent) || (isChild && updateChildren)) {
                pushSnapshot(pollScope, null);
            }
        }
    }

    /**
     * Nothing is sent until the snapshot has a task status, and either data or the shutdown flag,
     * so listeners never see a half-built state. A null listener sends to every thread of the
     * scope; a given thread limits the push to that thread. The queues are unbounded, so put does
     * not wait for space.
     */
    private void pushSnapshot(S scope, Thread listener) {
        final Map<Thread, BlockingQueue<SgTaskSchedulerSnapshot<D, S>>> queuesForId = pollQueues.get(scope);
        if (queuesForId == null || queuesForId.isEmpty()) {
            return;
        }

        final SgTaskSchedulerSnapshot<D, S> snapshot = snapshots.get(scope);
        if (snapshot == null || (!snapshot.isShutdown() && snapshot.getData() == null) || snapshot.getTask() == null) {
            return;
        }

        final SgTaskSchedulerSnapshot<D, S> snapshotWithChildren = populateChildren(snapshot);
        for (Thread thread : queuesForId.keySet()) {
            if (listener != null && listener != thread) {
                continue;
            }
            final BlockingQueue<SgTaskSchedulerSnapshot<D, S>> queue = queuesForId.get(thread);
            try {
                queue.put(snapshotWithChildren);
            } catch (InterruptedException e) {
                log(e);
            }
        }
    }

    /**
     * Attaches snapshots of the scopes strictly inside this one, keyed by their toString, with
     * data replaced by the factory's child view. Children that lack a task, data or a non-null
     * view are skipped, and with no children the original snapshot is returned unchanged.
     */
    private SgTaskSchedulerSnapshot<D, S> populateChildren(SgTaskSchedulerSnapshot<D, S> snapshot) {
        final S scope = snapshot.getScope();
        final Map<String, SgTaskSchedulerSnapshot<D, S>> children = new HashMap<String, SgTaskSchedulerSnapshot<D, S>>();
        for (S childScope : snapshots.keySet()) {
            if (childScope.equals(scope) || !scope.includes(childScope)) {
                continue;
            }
            final SgTaskSchedulerSnapshot<D, S> childSnapshot = snapshots.get(childScope);
            if (childSnapshot == null || childSnapshot.getTask() == null || childSnapshot.getData() == null) {
                continue;
            }
            final D childData = taskFactoryService.getChildView(childScope, childSnapshot.getData());
            if (childData == null) {
                continue;
            }
            final SgTaskSchedulerSnapshot<D, S> result = SgTaskSchedulerSnapshot.<D, S>builder().fromSnapshot(childSnapshot).setData(childData).build();
            children.put(childScope.toString(), result);
        }

        return children.isEmpty() ? snapshot : SgTaskSchedulerSnapshot.<D, S>builder().fromSnapshot(snapshot).setChildren(children).build();
    }

    /**
     * Returns the monitor on which the loop thread calls notifyAll after the executors have
     * terminated or the wait has timed out.
     */
    public synchronized Object shutdown() {
        state = State.SHUTTING_DOWN;
        for (S scope : snapshots.keySet()) {
            final SgTaskSchedulerSnapshot<D, S> snapshot = snapshots.get(scope);
            final SgTaskSchedulerSnapshot<D, S> shutdownSnapshot = SgTaskSchedulerSnapshot.<D, S>builder().fromSnapshot(snapshot).setShutdown(true).build();
            snapshots.put(scope, shutdownSnapshot);
            // With both flags false, only the scope's own listeners get the update; the shutdown
            // flag lets the snapshot through pushSnapshot's data check.
            pushSnapshot(scope, false, false);
        }
        for (S scope : queues.keySet()) {
            cancelScheduledTasks(null, queues.get(scope));
        }
        for (S scope : running.keySet()) {
            // Running tasks are only flagged. Each wrapper's finally block later removes its entry
            // and notifies, which lets the loop exit.
            running.get(scope).setState(SgTaskState.SHUTDOWN);
        }
        notify();
        return shutdownMonitor;
    }

    public synchronized boolean isShutdown() {
        return state == State.SHUTDOWN;
    }

    /**
     * Each pass holds the monitor while it examines the queues and releases it only inside wait. A
     * pass exits only after shutdown has begun and no task is left running.
     */
    @Override
    public void run() {
        while (true) {
            log("waked up on changes in queues");

            synchronized (this) {
                if (state == State.SHUTTING_DOWN && running.isEmpty()) {
                    log("could shut down now, exiting");
                    break;
                }

                final Set<SgTask<D, S>> scheduled = new HashSet<SgTask<D, S>>();
                final long now = System.currentTimeMillis();
                long timeToWait = Long.MAX_VALUE;
                log("processing tasks queue");
                // At most one task per scope starts per pass, and only in scopes that have nothing
                // running.
                for (S scope : queues.keySet()) {
                    if (running.containsKey(scope)) {
                        logS(scope, "busy");
                        continue;
                    }

                    final SgTask<D, S> task = queues.get(scope).peek();
                    if (task == null) {
                        logS(scope, "queue empty");
                        continue;
                    }

                    // For example, a head task due 500 ms from now stays queued and limits the
                    // wait to at most 500 ms; a negative or past time makes it run now.
                    if (task.getTimeToRun() >= 0 && task.getTimeToRun() - now > 0) {
                        log(task, "will execute in %sms", task.getTimeToRun() - now);
                        timeToWait = Math.min(timeToWait, task.getTimeToRun() - now);
                    } else {
                        queues.get(scope).poll();
                        scheduled.add(task);
                        log(task, "will execute now");
                    }
                }
                // The task has already been polled, so cancelScheduledTasks walks the whole
                // remaining queue and cancels anything the starting task supersedes.
                for (SgTask<D, S> task : scheduled) {
                    log(task, "processing queue before execution");
                    final Queue<SgTask<D, S>> queue = queues.get(task.getScope());
                    cancelScheduledTasks(task, queue);
                    // The task is put into running before statusChanged, so the snapshot reports
                    // it, as pending until runTask sets RUNNING.
                    running.put(task.getScope(), task);
                    statusChanged(task.getScope());
                    log(task, "executing");
                    getExecutorForTask(task.getScope(), task.getName()).execute(new TaskWrapper(task));
                }
                try {
                    if (timeToWait != Long.MAX_VALUE) {
                        log("will sleep for %sms", timeToWait);
                        // wait releases the monitor; notify from schedule, cancelTask, shutdown or
                        // a finishing wrapper, or the timeout, starts the next pass.
                        wait(timeToWait);
                    } else {
                        log("will sleep until queues change");
                        wait();
                    }
                } catch (InterruptedException e) {
                    log(e);
                }
            }
        }

        // After the loop ends, listener state is dropped and each executor stops accepting work,
        // while work already queued in it still runs.
        synchronized (this) {
            snapshots.clear();
            pollQueues.clear();
            releaseTimes.clear();
        }

        final List<ThreadPoolExecutor> shutdownExecutors = new ArrayList<ThreadPoolExecutor>();
        synchronized (executors) {
            for (String executorName : executors.keySet()) {
                executors.get(executorName).shutdown();
                shutdownExecutors.add(executors.get(executorName));
            }
        }

        state = State.SHUTDOWN;

        try {
            log.info("waiting for all task to shut down");
            for (ThreadPoolExecutor shutdownExecutor : shutdownExecutors) {
                // Executors are waited on one after another, so the total wait can reach 20
                // seconds times the number of executors.
                shutdownExecutor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.info(e.getMessage(), e);
        }

        log.info("all tasks have been shut down or timeout occurred");

        // Wakes the threads waiting on the object that shutdown returned.
        synchronized (shutdownMonitor) {
            shutdownMonitor.notifyAll();
        }
    }

    /**
     * Runs only while RUNNING. It iterates over a copy of the keys because cleanup(scope, force)
     * removes entries from queues.
     */
    @Override
    public synchronized void cleanup() {
        if (state != State.RUNNING) {
            log("no cleanup (%s)", state);
            return;
        }

        for (S scope : new HashSet<S>(queues.keySet())) {
            cleanup(scope, true);
        }
    }

    /**
     * Drops the queue, snapshot and release time of a scope that is idle and has no listener on
     * itself or any ancestor. Passing force skips the factory's interest check.
     */
    private void cleanup(S scope, boolean force) {
        final SgTaskSchedulerSnapshot<D, S> snapshot = snapshots.get(scope);
        // A queue made by cancelTask (getQueue) for a scope never loaded has no snapshot.
        final D data = snapshot == null ? null : snapshot.getData();
        if (!isIdle(scope) || hasListeners(scope) || (!force && taskFactoryService.isInteresting(scope, data))) {
            return;
        }

        queues.remove(scope);
        snapshots.remove(scope);
        releaseTimes.remove(scope);
        logS(scope, "not tracked (%s)", taskFactoryService.toString(scope, data));
    }

    /**
     * Walks up through parent() until it reaches null. For example, a scope released at t still
     * counts at t+9000 ms and no longer at t+10000 ms, because the comparison is strict.
     */
    private boolean hasListeners(S scope) {
        while (scope != null) {
            if (pollQueues.containsKey(scope)) {
                return true;
            }
            // Consider scope still tracked for some time after
            // its queue is last released
            final long now = System.currentTimeMillis();
            final Long releaseTime = releaseTimes.get(scope);
            if (releaseTime != null && now - releaseTime < QUEUE_TTL) {
                return true;
            }
            scope = (S) scope.parent();
        }
        return false;
    }

    /**
     * The suffix is the task's hashCode modulo 1000, formatted to three digits; a negative hash
     * such as -1234 shows as -234.
     */
    private void log(SgTask<D, S> task, String format, Object ... args) {
        if (log.isInfoEnabled()) {
            log.info(String.format("[%s][%s-%03d] %s", task.getScope(), task.getName(), task.hashCode() % 1000, String.format(format, args)));
        }
    }

    private void logS(S scope, String format, Object ... args) {
        if (log.isInfoEnabled()) {
            log.info(String.format("[%s] %s", scope, String.format(format, args)));
        }
    }

    private void log(String format, Object ... args) {
        if (log.isInfoEnabled()) {
            log.info(String.format(format, args));
        }
    }

    private void log(Throwable th) {
        if (log.isInfoEnabled()) {
            log.info(th.getMessage(), th);
        }
    }

    /**
     * Bootstrap tasks are recognised only by matching the factory's bootstrap task name.
     */
    private boolean isBootstrap(SgTask<D, S> task) {
        return task != null && taskFactoryService.getBootstrapTaskName().equals(task.getName());
    }

    /**
     * The Runnable handed to an executor. Equality and hash come from the wrapped task's identity,
     * so cancelTask can remove a queued wrapper by building a new one.
     */
    private class TaskWrapper implements Runnable {

        @NotNull
        private final SgTask<D, S> task;

        public TaskWrapper(@NotNull SgTask<D, S> task) {
            this.task = task;
        }

        /**
         * preRun runs outside the monitor. The finally block still does bookkeeping and wakes the
         * loop if preRun or runTask throws.
         */
        @Override
        public void run() {
            try {
                taskFactoryService.preRun(task);
                runTask();
            } finally {
                synchronized (SgTaskScheduler.this) {
                    taskFactoryService.postRun(task);
                    // statusChanged runs before running.remove, so listeners receive a last
                    // snapshot that still shows this task with its final state.
                    statusChanged(task.getScope());
                    running.remove(task.getScope());
                    // Cleans up every scope, not only this one, so idle scopes without listeners
                    // are dropped whenever any task finishes.
                    cleanup();
                    log(task, "notifying scheduler upon completion");
                    SgTaskScheduler.this.notify();
                }
            }
        }

        /**
         * The data is loaded and checked for applicability under the monitor before the run.
         * dataChanged logs and swallows load failures, so if a snapshot already exists the task
         * runs against the data loaded earlier. The early returns skip postRun, so no rollback
         * happens on those paths.
         */
        public void runTask() {
            final D data;
            try {
                synchronized (SgTaskScheduler.this) {
                    reloadData();
                    data = snapshots.get(task.getScope()).getData();
                    if (!task.isApplicableFor(data)) {
                        log(task, "not applicable");
                        task.setState(SgTaskState.REJECTED);
                        task.setCompleted(true);
                        return;
                    }
                }
            } catch (Throwable th) {
                log(task, "pre-run data load failed");
                log(th);
                task.setState(SgTaskState.FAILED, th.getMessage());
                return;
            }

            // Exceptions recognised by isCancelException keep the state that the canceller set,
            // such as CANCELLED, AUTO_CANCELLED or SHUTDOWN; any other exception becomes FAILED
            // with its message.
            try {
                task.checkCancelled();
                log(task, "about to run");
                task.setState(SgTaskState.RUNNING);
                task.run(data);
                // Reloading before SUCCESS means listeners see the task's data changes before the
                // success status.
                reloadData();
                task.setState(SgTaskState.SUCCESS);
                log(task, "run completed");
            } catch (Throwable th) {
                if (isCancelException(th, null)) {
                    log(task, "run cancelled (%s)", task.getState());
                } else {
                    log(task, "run failed (%s)", task.getState());
                    log(th);
                    task.setState(SgTaskState.FAILED, th.getMessage());
                }
            } finally {
                postRun(data);
            }
        }

        private void reloadData() {
            dataChanged(task);
        }

        /**
         * Rolls back if the task asks for it, ignoring rollback errors, and then reloads the data.
         * While RUNNING, it drops the head-of-queue tasks that no longer fit the new data and
         * calls the task's own postRun. setCompleted comes last, so isIdle treats the scope as
         * busy until then.
         */
        private void postRun(D data) {
            if (task.needsRollback()) {
                try {
                    log(task, "rollback");
                    task.rollback(data);
                } catch (Throwable th) {
                    log(task, "rollback failed");
                    log(th);
                }
                reloadData();
            } else {
                log(task, "no rollback");
            }

            synchronized (SgTaskScheduler.this) {
                if (state == State.RUNNING) {
                    final D postTaskData = snapshots.get(task.getScope()).getData();
                    final Queue<SgTask<D, S>> queue = queues.get(task.getScope());
                    if (cancelScheduledInapplicableTasks(postTaskData, queue)) {
                        logS(task.getScope(), "some of scheduled tasks removed, state is no longer applicable");
                    }
                    try {
                        task.postRun(data);
                    } catch (Throwable th) {
                        log(task, "post-run failed");
                        log(th);
                    }
                } else {
                    log(task, "no post-run (%s)", state);
                }
                task.setCompleted(true);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TaskWrapper that = (TaskWrapper) o;

            return that.task == this.task;

        }

        @Override
        public int hashCode() {
            return task.hashCode();
        }
    }

    /**
     * Follows the cause chain and returns true as soon as one of the three cancel exception types
     * appears. For example, a RuntimeException caused by an SVNCancelException returns true, and a
     * chain that ends with a null cause returns false.
     */
    private static boolean isCancelException(Throwable ex, Set<Throwable> traversed) {
        traversed = traversed == null ? new HashSet<Throwable>() : traversed;
        if (ex == null) {
            return false;
        } else if (ex instanceof TsCancelException || ex instanceof SVNCancelException || ex instanceof GsCancelException) {
            return true;
        } else if (traversed.contains(ex)) {
            return false;
        } else {
            return isCancelException(ex.getCause(), traversed);
        }
    }

    /**
     * Thread names follow sg:<executor>-NNN, with NNN derived from the thread's hash. The threads
     * are daemons, so pool threads never keep the JVM alive.
     */
    private static class TrackingThreadFactory implements ThreadFactory {

        private final String executorName;

        TrackingThreadFactory(String executorName) {
            this.executorName = executorName;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setName(String.format("sg:%s-%03d", executorName, thread.hashCode() % 1000));
            thread.setDaemon(true);
            return thread;
        }
    }

}
