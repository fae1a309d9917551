/*
 * Gives the final result of a sync. An empty list of conflict heads means success, and a non-empty
 * list names the unsynced commits that remain. fromString reads either the success sentence or the
 * abnormal header followed by heads. toString picks between the two based on whether the list is
 * empty.
 */
package org.tmatesoft.translator.messages;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsConflictHead;

public class TsSyncDoneMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Every success line parses to this one shared instance. Since equals compares only the lists,
     * any other instance with an empty list equals it.
     */
    public static final TsSyncDoneMessage ALL_GOOD_BUDDY = new TsSyncDoneMessage(Collections.<TsConflictHead>emptyList());
    public static final String SYNC_COMPLETED_SUCCESSFULLY = "Sync completed successfully";
    public static final String MESSAGE_PREFIX = "Sync completed abnormally; the following unsynced commits remain:";

    @Nullable
    public static TsSyncDoneMessage fromString(String message) {
        if (message == null) {
            return null;
        }

        message = message.trim();

        // Matched with startsWith, so text after the success sentence is ignored.
        if (message.startsWith(SYNC_COMPLETED_SUCCESSFULLY)) {
            return ALL_GOOD_BUDDY;
        } else if (message.startsWith(MESSAGE_PREFIX)) {
            message = message.substring(MESSAGE_PREFIX.length());
            message = message.trim();
            List<TsConflictHead> conflictHeads = TsConflictHead.parseConflictHeads(message);
            // An abnormal header without heads gives null rather than success, so a successful
            // result comes only from the success sentence.
            if (conflictHeads == null || conflictHeads.isEmpty()) {
                return null;
            }
            return new TsSyncDoneMessage(conflictHeads);
        } else {
            return null;
        }
    }

    @NotNull
    private final List<TsConflictHead> conflictHeads;

    public TsSyncDoneMessage(@NotNull List<TsConflictHead> conflictHeads) {
        this.conflictHeads = conflictHeads;
    }

    @NotNull
    public List<TsConflictHead> getConflictHeads() {
        return conflictHeads;
    }

    /**
     * True exactly when the list is empty, including for instances built directly with an empty
     * list.
     */
    public boolean isAllGood() {
        return conflictHeads.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsSyncDoneMessage that = (TsSyncDoneMessage) o;

        if (!conflictHeads.equals(that.conflictHeads)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return conflictHeads.hashCode();
    }

    @Override
    public String toString() {
        if (conflictHeads.isEmpty()) {
            return SYNC_COMPLETED_SUCCESSFULLY;
        } else {
            return MESSAGE_PREFIX + '\n' + TsConflictHead.asRawString(conflictHeads);
        }
    }
}
