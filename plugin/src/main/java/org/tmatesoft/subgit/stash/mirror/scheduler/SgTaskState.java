package org.tmatesoft.subgit.stash.mirror.scheduler;

/**
 * Only CREATED, PENDING, RUNNING and CANCELLING are non-final. SgTask still lets SHUTDOWN replace
 * any other final state.
 */
public enum SgTaskState {
    /**
     *  Task is created, but it is not scheduled yet
     */
    CREATED(false),

    /**
     * Task is scheduled, but is pending for execution in queue
     */
    PENDING(false),

    /**
     * Task is running
     */
    RUNNING(false),

    /**
     * If task is running, request was submitted to cancel it
     */
    CANCELLING(false),

    /***
     * Task was rejected
     */
    REJECTED,

    /**
     * Task was cancelled
     */
    CANCELLED,

    /**
     * Previously scheduled task was cancelled because of newly submitted task that has the same effects
     */
    AUTO_CANCELLED,

    /**
     * Was killed without trying to restore
     */
    SHUTDOWN,

    SUCCESS,

    /**
     * SgTask passes a FAILED message through formatErrorMessage before storing it.
     */
    FAILED,

    /**
     * Task stayed pending too long while waiting for completion and was cancelled
     */
    TIMEOUT;

    private final boolean isFinal;

    /**
     * Constants declared without an argument are final.
     */
    SgTaskState() {
        this(true);
    }

    SgTaskState(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * If the state is final, it will not be changed by executor
     */
    public boolean isFinal() {
        return isFinal;
    }
}
