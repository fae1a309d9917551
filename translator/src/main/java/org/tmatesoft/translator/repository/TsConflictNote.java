/*
 * Immutable holder for the text of a conflict note. Its two flags come from whether the text
 * contains the resolved or auto-sync-failed header, and two notes are equal when their trimmed
 * texts are equal.
 */
package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsConflictNote {

    /**
     * The trimmed text is "", so isEmpty is true and both flags are false.
     */
    public static final TsConflictNote EMPTY = new TsConflictNote("", false, false);

    public static final String AUTO_SYNC_FAILED_HEADER = "\n" +
            "Automatic recovery from the out of sync state has failed:\n" +
            "\n";

    public static final String CONFLICT_RESOLVED_HEADER = "Conflict has been resolved:\n" +
            "\n";

    @NotNull
    public static TsConflictNote create(@Nullable String message) {
        if (message == null) {
            message = "";
        }

        // Plain substring search: a header anywhere in the text sets its flag. Because append goes
        // through create, the flags are computed again after each append.
        final boolean autoSyncFailed = message.contains(AUTO_SYNC_FAILED_HEADER);
        final boolean resolved = message.contains(CONFLICT_RESOLVED_HEADER);

        return new TsConflictNote(message, autoSyncFailed, resolved);
    }

    @NotNull
    private final String message;
    private final boolean autoSyncFailed;
    private final boolean resolved;

    public TsConflictNote(@NotNull String message, boolean autoSyncFailed, boolean resolved) {
        // Text is trimmed here, so equality, isEmpty and getMessage all see it without surrounding
        // whitespace. The flags passed in are stored as given and not checked against the text.
        this.message = message.trim();
        this.autoSyncFailed = autoSyncFailed;
        this.resolved = resolved;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public boolean isAutoSyncFailed() {
        return autoSyncFailed;
    }

    public boolean isResolved() {
        return resolved;
    }

    @NotNull
    public TsConflictNote append(String errorMessage) {
        // Returns a new note and leaves this one unchanged. Example: "A" appended with "B" gives
        // "A\nB".
        return create(message + "\n" + errorMessage);
    }

    public boolean isEmpty() {
        return "".equals(message);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        TsConflictNote that = (TsConflictNote) other;

        if (!message.equals(that.message)) return false;

        return true;
    }

    public int hashCode() {
        return message.hashCode();
    }

    @Override
    public String toString() {
        return message;
    }

}
