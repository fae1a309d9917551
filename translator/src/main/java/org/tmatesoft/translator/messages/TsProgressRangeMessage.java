/*
 * Reports how much work a translation pass will do. Fetching from svn is a revision range. Sending
 * to svn is a commit count, stored as the range 0 to count. fromString recognises the two
 * sentences that toString writes, and getTotal gives the amount of work for either direction.
 */
package org.tmatesoft.translator.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsProgressRangeMessage implements ITsSyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Both patterns are used with matches(), so the whole trimmed text must fit; any extra words
     * make the match fail.
     */
    private static final Pattern FETCHING = Pattern.compile("Fetching\\s+revisions\\s+from\\s+r(\\d+)\\s+to\\s+r(\\d+)");
    private static final Pattern SENDING = Pattern.compile("Sending\\s+(\\d+)\\s+commits");

    @Nullable
    public static TsProgressRangeMessage fromString(@Nullable String message) {
        if (message == null) {
            return null;
        }

        message = message.trim();

        // The catch also covers Long.parseLong overflow: a digit run beyond the long range is
        // logged at info level and gives null instead of an exception.
        try {
            Matcher fetchingMatcher = FETCHING.matcher(message);
            if (fetchingMatcher.matches()) {
                String from = fetchingMatcher.group(1);
                String to = fetchingMatcher.group(2);
                if (from != null && to != null) {
                    return new TsProgressRangeMessage(TsTranslationDirection.SVN_TO_GIT, Long.parseLong(from), Long.parseLong(to));
                }
            }

            // Reached when the text is not a fetching range; text that matches neither sentence
            // returns null here.
            Matcher sendingMatcher = SENDING.matcher(message);
            if (!sendingMatcher.matches()) {
                return null;
            }

            String total = sendingMatcher.group(1);
            if (total == null) {
                return null;
            }

            // from is 0, so getTotal equals the count: "Sending 5 commits" gives from 0, to 5,
            // total 5.
            return new TsProgressRangeMessage(TsTranslationDirection.GIT_TO_SVN, 0, Long.parseLong(total));
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to parse message '%s'", message);
        }

        return null;
    }

    /**
     * The constructor does not check direction for null; hashCode allows for it, and toString then
     * writes the sending form.
     */
    private final TsTranslationDirection direction;

    private final long from;
    private final long to;

    public TsProgressRangeMessage(TsTranslationDirection direction, long from, long to) {
        this.direction = direction;
        this.from = from;
        this.to = to;
    }

    public TsTranslationDirection getDirection() {
        return direction;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    /**
     * The absolute value keeps the total positive for a reversed range. The endpoints are not both
     * counted: r3 to r10 gives 7, and so does r10 to r3.
     */
    public long getTotal() {
        return Math.abs(to - from);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsProgressRangeMessage that = (TsProgressRangeMessage) o;

        if (direction != that.direction) return false;
        if (from != that.from) return false;
        if (to != that.to) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction != null ? direction.hashCode() : 0;
        // Folds each 64-bit value into 32 bits with an XOR of its halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (from ^ (from >>> 32));
        result = 31 * result + (int) (to ^ (to >>> 32));
        return result;
    }

    /**
     * In the sending form only the total is written, so (GIT_TO_SVN, 2, 7) prints "Sending 5
     * commits" and parses back as from 0, to 5.
     */
    @Override
    public String toString() {
        if (direction == TsTranslationDirection.SVN_TO_GIT) {
            return "Fetching revisions from r" + from + " to r" + to;
        } else {
            return "Sending " + getTotal() + " commits";
        }
    }
}
