package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.tmatesoft.subgit.stash.mirror.SgException;

/**
 * Knows how to:
 * - create a task of some type
 * - create data for given request object
 */
public interface SgTaskFactoryService<D,S extends SgTaskScope> {

    SgTask<D,S> createTask(SgTaskScheduler<D,S> scheduler, String name, S scope, long timeToRun, Object parameters);

    D loadData(S scope) throws SgException;

    D getChildView(S scope, D parent);

    String getBootstrapTaskName();

    /**
     * Returns short description of a scope, used for naming.
     */
    String toString(S scope, D data);

    /**
     * This one takes the task, while SgTask.postRun takes the child data.
     */
    void preRun(SgTask<D,S> task);

    /**
     * Like preRun, this receives the task itself, not its data.
     */
    void postRun(SgTask<D,S> task);

    boolean isInteresting(S scope, D data);

    String getExecutorName(S scope, String taskName);
}
