package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.util.TsCancelException;

/**
 * Base for a scheduled task. D is the data a task runs on and S is its scope. Tasks sort by
 * timeToRun in descending order.
 */
public abstract class SgTask<D,S extends SgTaskScope> implements ITsCanceller,Comparable<SgTask<D,S>> {

    private final String name;
    private final S scope;
    private final long id;
    private final long timeToRun;
    private final Object parameters;

    private final SgTaskScheduler<D,S> scheduler;

    private volatile SgTaskStatus status;

    private Logger logger;

    private volatile boolean isCompleted;

    private volatile boolean needsRollback;
    private volatile boolean cancelExceptionWasThrown;

    /**
     * Shared by every SgTask in the JVM, so ids are unique and start at 1.
     */
    private static final AtomicLong taskCounter = new AtomicLong(0);

    protected SgTask(SgTaskScheduler<D,S> scheduler, String name, S scope, long timeToRun, Object parameters) {
        this.name = name;
        this.scope = scope;
        id = taskCounter.incrementAndGet();
        // This calls getName(), so name must be assigned first. A completed time of -1 means the
        // task has not finished yet.
        this.status = SgTaskStatus.builder()
                .setId(id)
                .setState(SgTaskState.CREATED)
                .setName(getName())
                .setCancellable(true)
                .setCompleted(-1)
                .setScheduled(timeToRun)
                .build();
        this.parameters = parameters;
        this.timeToRun = timeToRun;
        this.scheduler = scheduler;
    }

    /**
     * Logger to record task activities
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * ID of the task
     */
    public long getId() {
        return id;
    }

    /**
     * Parameters used to load this task
     */
    protected Object getParameters() {
        return parameters;
    }

    /**
     * Time to run this task
     */
    public long getTimeToRun() {
        return timeToRun;
    }

    /**
     * Scope of this task
     */
    public S getScope() {
        return scope;
    }

    /**
     * If the task is applicable for given TaskData and, thus can be reused for it
     */
    public boolean isApplicableFor(D data) {
        return true;
    }

    /**
     * If the task can be run at the moment
     */
    public boolean isRunnable() {
        return true;
    }

    /**
     * if the task must be cancelled if another task of the same type is
     * scheduled for processing
     * @param anotherTask task should be cancelled
     */
    public boolean shouldCancel(SgTask<D,S> anotherTask) {
        return true;
    }

    /**
     * Executes the task.
     */
    public abstract void run(D childData) throws Throwable;

    public abstract void postRun(D childData) throws Throwable;

    /**
     * Rolls back changes of a partially performed task.
     * @throws Throwable
     */
    public abstract void rollback(D childData) throws Throwable;

    /**
     * Check if the task was cancelled by the user or by scheduler. Task should be finished if cancelled.
     * Throwing exception makes any future calls do nothing.
     *
     * @throws TsCancelException if the task should be stopped immediately
     */
    public synchronized void checkCancelled() throws TsCancelException {
        // Once the cancel exception has been thrown, later calls return quietly, so a task sees it
        // at most once.
        if (cancelExceptionWasThrown) {
            return;
        }
        SgTaskState state = this.status.getState();
        if (state == SgTaskState.CANCELLED
                || state == SgTaskState.AUTO_CANCELLED
                || state == SgTaskState.SHUTDOWN) {
            cancelExceptionWasThrown = true;
            throw new TsCancelException("task cancelled");
        }
    }

    /**
     *
     * @return name that is used for display purposes
     */
    public String getName() {
        return name;
    }

    public void setState(SgTaskState state) {
        setState(state, null);
    }

    public SgTaskState getState() {
        synchronized (scheduler) {
            return status.getState();
        }
    }

    public void setState(SgTaskState state, String message) {
        updateStatus(state, message, -1);
    }

    public void setMessage(String message, Object... args) {
        updateStatus(null, message, -1, args);
    }

    protected void setProgressMessage(String message, int percentage, Object... args) {
        updateStatus(null, message, percentage, args);
    }

    private void updateStatus(SgTaskState state, String message, int percentage, Object... args) {
        //reject changes after finishing task
        synchronized (scheduler) {
            // A final state freezes state, message and percentage. The only exception is SHUTDOWN,
            // which can replace another final state.
            if (state != SgTaskState.SHUTDOWN && status.getState().isFinal()) {
                return;
            }
            // Going from CREATED to REJECTED does not notify the scheduler.
            boolean rejectedEarly = getState() == SgTaskState.CREATED && state == SgTaskState.REJECTED;
            SgTaskStatus.Builder builder = SgTaskStatus.builder()
                    .fromStatus(status);

            //errors in failed tasks aren't clear without additional info
            if (state == SgTaskState.FAILED && message != null) {
                // The formatted error text is used as is when no format arguments are given.
                message = formatErrorMessage(message);
            }
            // Each update replaces the message. Calling setState(state) without a message clears
            // the previous message.
            builder.setMessage(message != null && args.length > 0 ? String.format(message, args) : message);

            if (state != null) {
                builder.setState(state);
                if (state.isFinal()) {
                    builder.setCompleted(System.currentTimeMillis());
                }
                builder.setCancellable(!state.isFinal() && state != SgTaskState.CANCELLING);
            }

            // Updates made without progress store -1, which overwrites the last percentage.
            builder.setPercentage(percentage);
            this.status = builder.build();

            if (!rejectedEarly) {
                scheduler.statusChanged(getScope());
            }
        }
        // This wakes waitForCompletion. The scheduler lock is released first, so both locks are
        // never held together here.
        synchronized (this) {
            this.notifyAll();
        }
    }

    protected abstract String formatErrorMessage(String message);

    /**
     * Waits before task is completed
     * @param pendingTimeout timeout is ms to wait while task is in pending state
     * @return status of task after completion or TIMEOUT if task didn't get out of pending state
     *  @throws SgException if something else went wrong
     */
    public SgTaskState waitForCompletion(long pendingTimeout) throws SgException {
        // A timeout of zero or less skips the pending check and waits for completion without a
        // limit.
        if (pendingTimeout > 0) {
            long start = System.currentTimeMillis();
            while (getState() == SgTaskState.PENDING) {
                //wait to allow it to run
                synchronized (this) {
                    try {
                        this.wait(pendingTimeout);
                    } catch (InterruptedException e) {
                        //interruptions are ignored while pending
                    }
                }
                if ((System.currentTimeMillis() - start) >= pendingTimeout) {
                    //still pending after timeout, break
                    break;
                }
            }
            // On timeout, cancellation goes through the scheduler. This method does not set the
            // task's own state to TIMEOUT.
            if (getState() == SgTaskState.PENDING) {
                scheduler.cancelTask(getScope(), getId());
                return SgTaskState.TIMEOUT;
            }
        }

        synchronized (this) {
            // This waits for the isCompleted flag from setCompleted, not for a final state. An
            // interrupt here becomes an SgException.
            while (!isCompleted) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    throw new SgException("Operation was interrupted");
                }
            }
        }
        return getState();
    }

    @Override
    public int compareTo(@NotNull SgTask<D,S> o) {
        if (o == this) {
            return 0;
        }
        //note: multiply by -1 to revert default sort order
        return -Long.compare(timeToRun, o.timeToRun);
    }

    public SgTaskStatus getStatus() {
        // Updates also lock the scheduler, so the status returned here is never half replaced.
        synchronized (scheduler) {
            return status;
        }
    }

    /**
     * Check if the task was performed partially and needs to be rolled back
     */
    public boolean needsRollback() {
        return needsRollback;
    }

    protected void setNeedsRollback(boolean needsRollback) {
        this.needsRollback = needsRollback;
    }

    protected void schedule(String name) throws SgException {
        schedule(name, -1);
    }

    protected void schedule(String name, long timeToRun) throws SgException {
        // A follow-up task is scheduled only after this task reached a final state other than
        // SHUTDOWN. Otherwise the call does nothing.
        if (getState().isFinal() && getState() != SgTaskState.SHUTDOWN) {
            scheduler.schedule(getScope(), name, timeToRun, null);
        }
    }

    public synchronized void setCompleted(boolean completed) {
        this.isCompleted = completed;
        this.notifyAll();
    }

    public synchronized boolean isCompleted() {
        return isCompleted;
    }

    /**
     * if the task can be cancelled - final tasks and tasks being cancelled can't be cancelled
     */
    public boolean isCancellable() {
        // Cancelling a task that is already cancelling, or already finished, is not allowed.
        return !getState().isFinal() && getState() != SgTaskState.CANCELLING;
    }

    protected SgTaskScheduler<D,S> getScheduler() {
        return scheduler;
    }
}
