/*
 * Represents the end of one translation pass and converts it to and from text. fromString
 * recognises the text by its leading phrase. The sending phrase yields a GIT_TO_SVN message with
 * no refs. The fetching phrase yields an SVN_TO_GIT message whose refs are parsed from the rest of
 * the text. toString writes the same phrases back, adding the raw ref list for the fetching case.
 */
package org.tmatesoft.translator.messages;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsTranslationDoneMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String DONE_PUSHING_COMMITS     = "Done sending commits";
	public static final String DONE_FETCHING_CHANGES    = "Done fetching changes, the following refs were updated:";

	@Nullable
	public static TsTranslationDoneMessage fromString(@Nullable String message) {
		if (message == null) {
			return null;
		}

		// Trimming first keeps leading whitespace from defeating the startsWith checks.
		message = message.trim();

		if (message.startsWith(DONE_PUSHING_COMMITS)) { // done sending commits
			return new TsTranslationDoneMessage(TsTranslationDirection.GIT_TO_SVN, Collections.<TsRefDelta>emptyList());
		}

		if (message.startsWith(DONE_FETCHING_CHANGES)) { // done fetching changes
            // After the phrase is cut off, the trim below removes the newline that toString puts
            // between the phrase and the ref list.
            message = message.substring(DONE_FETCHING_CHANGES.length());
            message = message.trim();
            List<TsRefDelta> updatedRefs = TsRefDelta.parseRefDeltas(message);
            return new TsTranslationDoneMessage(TsTranslationDirection.SVN_TO_GIT, updatedRefs);
		}

		// Text with neither phrase gives null, not an exception.
		return null;
	}

	@NotNull
	private final TsTranslationDirection direction;

	@NotNull
	private final List<TsRefDelta> updatedRefs;

	public TsTranslationDoneMessage(@NotNull TsTranslationDirection direction, @NotNull List<TsRefDelta> updatedRefs) {
		this.direction = direction;
    	this.updatedRefs = updatedRefs;
    }

    @NotNull
    public TsTranslationDirection getDirection() {
    	return this.direction;
    }

    @NotNull
    public List<TsRefDelta> getUpdatedRefs() {
		return this.updatedRefs;
	}

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (!(o != null && getClass() == o.getClass())) return false;

		TsTranslationDoneMessage that = (TsTranslationDoneMessage) o;

		if (direction != that.direction) return false;
		if (!updatedRefs.equals(that.updatedRefs)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = direction.hashCode();
		result = 31 * result + updatedRefs.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Any direction other than GIT_TO_SVN is written in the fetching form, with the updated
		// refs on the lines after the phrase.
		if (direction == TsTranslationDirection.GIT_TO_SVN) {
			return DONE_PUSHING_COMMITS;
		} else {
			return DONE_FETCHING_CHANGES + '\n' + TsRefDelta.asRawString(updatedRefs);
		}
	}

}
