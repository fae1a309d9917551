/*
 * Carries the result of handling unsynced commits in one direction: the conflict heads and, when
 * fetching from svn to git, the refs that were updated. fromString reads the text that toString
 * writes. A header line chooses the direction. The git-to-svn body is only conflict heads. The
 * svn-to-git body is conflict heads, optionally followed by the refs header and the ref deltas.
 * Parsing and printing of the parts are left to TsConflictHead and TsRefDelta.
 */
package org.tmatesoft.translator.messages;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsConflictResolutionDoneMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String DONE_PUSHING_UNSYNCED_COMMITS = "Done sending unsynced commits:";
    public static final String DONE_FETCHING_UNSYNCED_COMMITS = "Done fetching unsynced commits:";
    public static final String THE_FOLLOWING_REFS_WERE_UPDATED = "The following refs were updated:";

    /**
     * Returns null for null input or for text that starts with neither header; trimming first
     * keeps leading blank lines from defeating startsWith.
     */
    @Nullable
    public static TsConflictResolutionDoneMessage fromString(@Nullable String message) {
        if (message == null) {
            return null;
        }

        message = message.trim();

        if (message.startsWith(DONE_PUSHING_UNSYNCED_COMMITS)) {
            message = message.substring(DONE_PUSHING_UNSYNCED_COMMITS.length());
            message = message.trim();
            List<TsConflictHead> conflictHeads = TsConflictHead.parseConflictHeads(message);
            // The sending direction never carries updated refs, so it gets an empty list.
            return new TsConflictResolutionDoneMessage(TsTranslationDirection.GIT_TO_SVN, Collections.<TsRefDelta>emptyList(), conflictHeads);
        } else if (message.startsWith(DONE_FETCHING_UNSYNCED_COMMITS)) {
            message = message.substring(DONE_FETCHING_UNSYNCED_COMMITS.length());
            message = message.trim();

            // <CONFLICT_HEADS>
            int idx = message.indexOf(THE_FOLLOWING_REFS_WERE_UPDATED);
            String conflictPart;
            // Without the refs header, the whole remainder is read as conflict heads and the ref
            // list is empty. Otherwise the text is split at the first occurrence of the header.
            // For example, "Done fetching unsynced commits: H The following refs were updated: R"
            // gives "H" as the heads part and, once the header is cut off, "R" as the refs part.
            if (idx < 0) {
                conflictPart = message;
            } else {
                conflictPart = message.substring(0, idx);
            }

            conflictPart = conflictPart.trim();
            List<TsConflictHead> conflictHeads = TsConflictHead.parseConflictHeads(conflictPart);

            // <REF_LIST>
            List<TsRefDelta> updatedRefs;
            if (idx < 0) {
                updatedRefs = Collections.<TsRefDelta>emptyList();
            } else {
                // The substring starts at the header itself, so its length is removed before the
                // deltas are parsed.
                String refsPart = message.substring(idx);
                refsPart = refsPart.trim();
                refsPart = refsPart.substring(THE_FOLLOWING_REFS_WERE_UPDATED.length());
                refsPart = refsPart.trim();
                updatedRefs = TsRefDelta.parseRefDeltas(refsPart);
            }

            return new TsConflictResolutionDoneMessage(TsTranslationDirection.SVN_TO_GIT, updatedRefs, conflictHeads);
        } else {
            return null;
        }
    }

    @NotNull
    private final TsTranslationDirection direction;

    @NotNull
    private final List<TsRefDelta> updatedRefs;

    @NotNull
    private final List<TsConflictHead> conflictHeads;

    public TsConflictResolutionDoneMessage(@NotNull TsTranslationDirection direction,
                                           @NotNull List<TsRefDelta> updatedRefs,
                                           @NotNull List<TsConflictHead> conflictHeads) {
        // The lists are stored as passed, not copied, so later changes by the caller show through
        // the getters, equals and hashCode.
        this.direction = direction;
        this.updatedRefs = updatedRefs;
        this.conflictHeads = conflictHeads;
    }

    @NotNull
    public TsTranslationDirection getDirection() {
        return direction;
    }

    @NotNull
    public List<TsRefDelta> getUpdatedRefs() {
        return updatedRefs;
    }

    @NotNull
    public List<TsConflictHead> getConflictHeads() {
        return conflictHeads;
    }

    /**
     * Equality needs the same direction, compared by reference, and equal lists of heads and refs,
     * so list order matters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsConflictResolutionDoneMessage that = (TsConflictResolutionDoneMessage) o;

        if (!conflictHeads.equals(that.conflictHeads)) return false;
        if (direction != that.direction) return false;
        if (!updatedRefs.equals(that.updatedRefs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction.hashCode();
        result = 31 * result + updatedRefs.hashCode();
        result = 31 * result + conflictHeads.hashCode();
        return result;
    }

    /**
     * Writes each header on its own line so fromString can find it again. Any direction other than
     * GIT_TO_SVN takes the fetching form, and that form always includes the refs header, even when
     * no refs were updated.
     */
    @Override
    public String toString() {
        if (direction == TsTranslationDirection.GIT_TO_SVN) {
            return DONE_PUSHING_UNSYNCED_COMMITS + "\n" + TsConflictHead.asRawString(conflictHeads);
        } else {
            return DONE_FETCHING_UNSYNCED_COMMITS + "\n" +
                    TsConflictHead.asRawString(conflictHeads) + "\n" +
                    THE_FOLLOWING_REFS_WERE_UPDATED + "\n" +
                    TsRefDelta.asRawString(updatedRefs);
        }
    }
}
