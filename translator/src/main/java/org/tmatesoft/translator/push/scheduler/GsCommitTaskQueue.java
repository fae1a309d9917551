package org.tmatesoft.translator.push.scheduler;

import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.push.performer.GsCommitTask;

/**
 * First-in, first-out queue of the commit tasks of one scheduled batch.
 */
public class GsCommitTaskQueue {

    private final LinkedList<GsCommitTask> tasks = new LinkedList<GsCommitTask>();

    public void addAll(List<GsCommitTask> tasks) {
        this.tasks.addAll(tasks);
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * Removes and returns the oldest task; null when the queue is empty.
     */
    public GsCommitTask next() {
        return tasks.poll();
    }
}
