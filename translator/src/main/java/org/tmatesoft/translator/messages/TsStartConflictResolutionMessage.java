/*
 * Announces that unsynced commits are about to be sent to svn or fetched from it, and carries the
 * TsConflict they belong to. fromString picks the direction from the header, parses the rest as
 * conflict heads and builds the TsConflict using the first head's conflict id. toString writes the
 * header and the raw heads, so the id is recovered from the heads when the text is parsed again.
 */
package org.tmatesoft.translator.messages;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsStartConflictResolutionMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String TRYING_TO_SEND_UNSYNCED_COMMITS = "Trying to send unsynced commits:";
    public static final String TRYING_TO_FETCH_UNSYNCED_COMMITS = "Trying to fetch unsynced commits:";

    @Nullable
    public static TsStartConflictResolutionMessage fromString(@Nullable String message) {
        if (message == null) {
            return null;
        }

        message = message.trim();
        TsTranslationDirection direction;
        // These "Trying to ..." headers differ from the "Done ..." headers of
        // TsConflictResolutionDoneMessage, so start and end messages cannot be mistaken for each
        // other.
        if (message.startsWith(TRYING_TO_SEND_UNSYNCED_COMMITS)) {
            message = message.substring(TRYING_TO_SEND_UNSYNCED_COMMITS.length());
            direction = TsTranslationDirection.GIT_TO_SVN;
        } else if (message.startsWith(TRYING_TO_FETCH_UNSYNCED_COMMITS)) {
            message = message.substring(TRYING_TO_FETCH_UNSYNCED_COMMITS.length());
            direction = TsTranslationDirection.SVN_TO_GIT;
        } else {
            return null;
        }

        message = message.trim();

        List<TsConflictHead> conflictHeads = TsConflictHead.parseConflictHeads(message);
        // A header with no heads is not a message; returning here also keeps get(0) below from
        // failing on an empty list.
        if (conflictHeads.isEmpty()) {
            return null;
        }

        // Only the first head supplies the conflict id; the ids of the other heads are not
        // compared with it.
        String conflictId = conflictHeads.get(0).getConflictId();
        TsConflict conflict = new TsConflict(conflictId, conflictHeads);

        return new TsStartConflictResolutionMessage(direction, conflict);
    }

    @NotNull
    private final TsTranslationDirection direction;

    @NotNull
    private final TsConflict conflict;

    public TsStartConflictResolutionMessage(@NotNull TsTranslationDirection direction,
                                            @NotNull TsConflict conflict) {
        this.direction = direction;
        this.conflict = conflict;
    }

    @NotNull
    public TsTranslationDirection getDirection() {
        return direction;
    }

    @NotNull
    public TsConflict getConflict() {
        return conflict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsStartConflictResolutionMessage that = (TsStartConflictResolutionMessage) o;

        // Equality depends on TsConflict.equals as well as the direction.
        if (!conflict.equals(that.conflict)) return false;
        if (direction != that.direction) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction.hashCode();
        result = 31 * result + conflict.hashCode();
        return result;
    }

    /**
     * Any direction other than GIT_TO_SVN is written in the fetch form.
     */
    @Override
    public String toString() {
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            return TRYING_TO_SEND_UNSYNCED_COMMITS + "\n" + TsConflictHead.asRawString(conflict.getHeads());
        } else {
            return TRYING_TO_FETCH_UNSYNCED_COMMITS + "\n" + TsConflictHead.asRawString(conflict.getHeads());
        }
    }
}
