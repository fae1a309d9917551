/*
 * Carries one task's status as final fields: id, name, state, message, progress percentage,
 * whether it can be cancelled, and scheduled and completion times. A status is only built through
 * the nested Builder. To change a field, call fromStatus on the old status, apply a few setters,
 * then build; this yields a new object and leaves the old one untouched. equals and hashCode cover
 * every field, so two statuses are equal only when all of them match.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this class is immutable.
 */
public class SgTaskStatus {

    @NotNull
    private final SgTaskState state;
    @Nullable
    private final String message;
    @NotNull
    private final String name;
    private final int percentage;
    private final boolean cancellable;
    private final long completed;
    private final long scheduled;
    private final long id;

    private SgTaskStatus(Builder builder) {
        this.id = builder.id;
        this.message = builder.message;
        this.name = builder.name;
        this.state = builder.state;
        this.percentage = builder.percentage;
        this.cancellable = builder.cancellable;
        this.completed = builder.completed;
        this.scheduled = builder.scheduled;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NotNull
    public SgTaskState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // The long fields id, completed and scheduled are added with long arithmetic and then
        // narrowed to int, keeping the low 32 bits. For example, result starts at 1; cancellable
        // true gives 31 + 1231 = 1262; a null message gives 39122; id 5 then gives (int)(1212782 +
        // 5) = 1212787. The final name.hashCode needs a name to have been set on the builder.
        final int prime = 31;
        int result = 1;
        result = prime * result + (cancellable ? 1231 : 1237);
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = (int) (prime * result + id);
        result = prime * result + percentage;
        result = (int) (prime * result + completed);
        result = (int) (prime * result + scheduled);
        result = prime * result + state.hashCode();
        result = prime * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SgTaskStatus other = (SgTaskStatus) obj;
        // All eight fields take part; name.equals, like name.hashCode, needs a non-null name.
        if (this.id != other.id)
            return false;
        if (cancellable != other.cancellable)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (percentage != other.percentage)
            return false;
        if (completed != other.completed)
            return false;
        if (scheduled != other.scheduled)
            return false;
        if (state != other.state)
            return false;
        if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Shows only name and state; a task named sync in RUNNING prints as sync (RUNNING).
        return String.format("%s (%s)", name, state);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private SgTaskState state;

        private String message;

        private int percentage;

        private boolean cancellable;

        private String name;

        private long completed;

        private long scheduled;

        private long id;

        /**
         * A fresh builder starts in PENDING. Percentage, completed, scheduled and id start at
         * zero, cancellable at false, and message and name at null until set.
         */
        private Builder() {
            this.setState(SgTaskState.PENDING);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setScheduled(long scheduled) {
            this.scheduled = scheduled;
            return this;
        }

        public Builder setState(SgTaskState state) {
            this.state = state;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPercentage(int percentage) {
            this.percentage = percentage;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setCompleted(long completed) {
            this.completed = completed;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * Copies all eight fields so that later setters change only what they name; the source
         * must be non-null because its fields are read directly.
         */
        public Builder fromStatus(SgTaskStatus status) {
            this.setMessage(status.message);
            this.setState(status.state);
            this.setPercentage(status.percentage);
            this.setCancellable(status.cancellable);
            this.setName(status.name);
            this.setId(status.id);
            this.setCompleted(status.completed);
            this.setScheduled(status.scheduled);
            return this;
        }

        /**
         * The builder can be reused after build; each call makes a new status from the builder's
         * current field values.
         */
        public SgTaskStatus build() {
            return new SgTaskStatus(this);
        }
    }
}
