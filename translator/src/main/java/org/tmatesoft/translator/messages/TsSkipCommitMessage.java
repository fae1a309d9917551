/*
 * Names one git commit that was skipped during translation. It is built from a TsSkipCommitEvent
 * or parsed from the text "skipped commit" followed by 40 lowercase hex digits. toString writes
 * that same form from the GsObjectId.
 */
package org.tmatesoft.translator.messages;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;

public class TsSkipCommitMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Only lowercase hex is accepted, and because matches() is used on the untrimmed text, any
     * surrounding whitespace rejects the line, unlike the trimming parsers in the other message
     * classes.
     */
    private static final Pattern SKIP_COMMIT = Pattern.compile("skipped commit ([0-9a-f]{40})");

    @Nullable
    public static TsSkipCommitMessage fromString(@Nullable String message) {

        if (message == null) {
            return null;
        }

        Matcher matcher = SKIP_COMMIT.matcher(message);
        String commit = null;
        if (matcher.matches()) {
            commit = matcher.group(1);
        }
        if (commit == null) {
            return null;
        }

        // If the id cannot be converted, the error is logged at info level and null is returned
        // instead of thrown.
        try {
            ObjectId objectId = ObjectId.fromString(commit);
            return new TsSkipCommitMessage(GsObjectId.fromObjectIdNotNull(objectId));
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }

        return null;
    }

    @NotNull
    public static TsSkipCommitMessage fromSkipCommitEvent(@NotNull TsSkipCommitEvent event) {
        return new TsSkipCommitMessage(event.getCommitId());
    }

    @NotNull
    private final GsObjectId commitId;

    public TsSkipCommitMessage(@NotNull GsObjectId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    public GsObjectId getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsSkipCommitMessage that = (TsSkipCommitMessage) o;

        if (!commitId.equals(that.commitId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    /**
     * A round trip through fromString needs GsObjectId.toString to give the same 40-digit
     * lowercase form.
     */
    @Override
    public String toString() {
        return "skipped commit " + commitId.toString();
    }
}
