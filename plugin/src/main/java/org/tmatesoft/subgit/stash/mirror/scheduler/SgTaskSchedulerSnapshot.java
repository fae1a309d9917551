/*
 * Holds scheduler state for one scope in final fields: the status of its current task, the
 * statuses waiting behind it, the scope's data, a shutdown flag and a map of child snapshots keyed
 * by string. Instances come only from the nested Builder, which can copy an existing snapshot
 * through fromSnapshot and then override single fields before build. Equality compares scope, data
 * and task by reference and pending statuses by value, and leaves children out, so two snapshots
 * that differ only in children compare equal.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.util.Arrays;
import java.util.Map;

/**
 * Snapshot of the scheduler state for a scope and its children.
 */
public class SgTaskSchedulerSnapshot<D,S extends SgTaskScope> {

    private final SgTaskStatus task;

    private final SgTaskStatus[] pending;

    private final D data;

    private final S scope;

    private final boolean shutdown;

    private final Map<String,SgTaskSchedulerSnapshot<D,S>> children;

    private SgTaskSchedulerSnapshot(Builder<D,S> builder) {
        this.scope = builder.scope;
        this.task = builder.task;
        this.data = builder.data;
        // A null pending array is replaced by an empty one, so getPending never returns null and
        // equals always compares two arrays.
        this.pending = builder.pending != null ? builder.pending : new SgTaskStatus[0];
        this.shutdown = builder.shutdown;
        // Children are taken exactly as the builder holds them; setChildren stores null for an
        // empty map, but the public builder field can also be assigned directly.
        this.children = builder.children;
    }

    public S getScope() {
        return scope;
    }

    public SgTaskStatus getTask() {
        return task;
    }

    public D getData() {
        return data;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public SgTaskStatus[] getPending() {
        return pending;
    }

    public Map<String, SgTaskSchedulerSnapshot<D, S>> getChildren() {
        return children;
    }

    @Override
    public int hashCode() {
        // Mixes the scope's own hashCode with identity hashes of data and task, matching equals,
        // which compares those by reference; children are left out, as in equals. The last term
        // adds 1371 when shut down and 1370 otherwise.
        return 17 * scope.hashCode()
                + 31 * System.identityHashCode(data)
                + 53 * System.identityHashCode(task)
                + 1371 * Arrays.hashCode(pending) + (shutdown ? 1371 : 1370);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("unchecked") SgTaskSchedulerSnapshot<D,S> other = (SgTaskSchedulerSnapshot<D,S>)obj;
        // Pending statuses are compared element by element with SgTaskStatus.equals, while scope,
        // data and task must be the very same objects.
        return Arrays.equals(pending, other.pending)
                && scope == other.scope
                && shutdown == other.shutdown
                && data == other.data
                && task == other.task;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s (%s, %s)", scope, data, task, Arrays.toString(pending));
    }

    public static<D,S extends SgTaskScope> Builder<D,S> builder() {
        return new Builder<>();
    }

    public static class Builder<D,S extends SgTaskScope> {

        private SgTaskStatus task;

        private SgTaskStatus[] pending;

        private D data;

        private S scope;

        private boolean shutdown;

        public Map<String,SgTaskSchedulerSnapshot<D,S>> children;

        /**
         * Copies every field, including the children map by reference; a null source leaves the
         * builder unchanged, so chained setters still apply.
         */
        public Builder<D,S> fromSnapshot(SgTaskSchedulerSnapshot<D,S> source) {
            if (source == null) {
                return this;
            }
            this.setScope(source.scope);
            this.setData(source.data);
            this.setPending(source.pending);
            this.setShutdown(source.shutdown);
            this.setTask(source.task);
            this.setChildren(source.children);
            return this;
        }

        public Builder<D,S> setChildren(Map<String, SgTaskSchedulerSnapshot<D, S>> children) {
            // An empty map is stored as null, so after this setter getChildren returns null rather
            // than an empty map when there are no children.
            if (children == null || children.isEmpty()) {
                this.children = null;
            } else {
                this.children = children;
            }
            return this;
        }

        public Builder<D,S> setTask(SgTaskStatus task) {
            this.task = task;
            return this;
        }

        public Builder<D, S> setPending(SgTaskStatus[] pending) {
            this.pending = pending;
            return this;
        }

        public Builder<D, S> setData(D data) {
            this.data = data;
            return this;
        }

        public Builder<D, S> setScope(S scope) {
            this.scope = scope;
            return this;
        }

        public Builder<D, S> setShutdown(boolean shutdown) {
            this.shutdown = shutdown;
            return this;
        }

        public SgTaskSchedulerSnapshot<D,S> build() {
            return new SgTaskSchedulerSnapshot<>(this);
        }
    }
}
