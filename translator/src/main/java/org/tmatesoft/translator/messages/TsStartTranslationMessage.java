/*
 * Marks the start of translation in one direction, using one of two fixed sentences. fromString
 * trims the text and uses startsWith, so anything after the sentence is accepted and dropped.
 * toString writes the bare sentence.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsStartTranslationMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String TRYING_TO_SEND_COMMITS = "Trying to send commits";
    public static final String TRYING_TO_FETCH_CHANGES = "Trying to fetch changes";

    @Nullable
    public static TsStartTranslationMessage fromString(@Nullable String message) {

        if (message == null) {
            return null;
        }

        message = message.trim();

        // "Trying to send unsynced commits:" does not match, because the text differs right after
        // "send ". Those lines fall through to null here and are left to
        // TsStartConflictResolutionMessage.
        if (message.startsWith(TRYING_TO_SEND_COMMITS)) {
            return new TsStartTranslationMessage(TsTranslationDirection.GIT_TO_SVN);
        } else if (message.startsWith(TRYING_TO_FETCH_CHANGES)) {
            return new TsStartTranslationMessage(TsTranslationDirection.SVN_TO_GIT);
        } else {
            return null;
        }
    }

    @NotNull
    private final TsTranslationDirection direction;

    public TsStartTranslationMessage(@NotNull TsTranslationDirection direction) {
        this.direction = direction;
    }

    @NotNull
    public TsTranslationDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsStartTranslationMessage that = (TsStartTranslationMessage) o;

        if (direction != that.direction) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return direction.hashCode();
    }

    /**
     * Any direction other than GIT_TO_SVN prints the fetch sentence.
     */
    @Override
    public String toString() {
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            return TRYING_TO_SEND_COMMITS;
        } else {
            return TRYING_TO_FETCH_CHANGES;
        }
    }
}
