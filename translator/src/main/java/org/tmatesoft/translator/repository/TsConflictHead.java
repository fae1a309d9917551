/*
 * Links a ref under refs/ (the head ref) to a conflict ref `refs/subgit/unsynced/<head path
 * without refs/>/<conflict id>` that records an unsynced commit, and converts names in both
 * directions. Lists of heads are written as one "<commit id> <conflict ref>" line per head and
 * parsed back from that text. Each head also carries a note about its commit. The note starts
 * EMPTY, loadConflictNote fills it from commit notes, and generateInitialNote, markResolved and
 * autoResolveFailed replace or extend it and set the updated flag. updateNote writes the note back
 * only when that flag is set.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRawRef;
import com.miratra.svngitkit.core.operations.GsRef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsConflictHead {

    /**
     * Conflict refs sit at least two path segments below this prefix: the head path, then the
     * conflict id as the last segment.
     */
    public static final String CONFLICTS_NAMESPACE = "refs/subgit/unsynced/";

    private static final String DATE_FORMAT = "MMMM dd, yyyy";

    /**
     * Lowercase 40-character hex commit id, then whitespace, then the ref name (the rest of the
     * line).
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+(.+)$");

    public static TsConflictHead fromHeadRef(@NotNull GsRef headRef, @NotNull String conflictId, @NotNull GsObjectId commitId) {
        // toConflictRef asserts the head ref first, so a ref outside refs/ or already inside the
        // conflict namespace fails here rather than being nested twice.
        return new TsConflictHead(headRef, toConflictRef(headRef, conflictId), conflictId, commitId);
    }

    @Nullable
    public static TsConflictHead fromConflictRef(@NotNull GsRef conflictRef, @NotNull GsObjectId commitId) {
        // Null when the ref is outside the namespace or has no segment after the head path, so
        // callers must check before use.
        final String conflictId = extractConflictId(conflictRef);
        if (conflictId == null) {
            return null;
        }

        return new TsConflictHead(toHeadRef(conflictRef), conflictRef, conflictId, commitId);
    }

    public static GsRef toConflictRef(@NotNull GsRef headRef, @NotNull String conflictId) {
        assertHeadRef(headRef);

        // Example: refs/heads/master with id abc gives heads/master, then
        // refs/subgit/unsynced/heads/master/abc. Leading slashes are stripped so a name like
        // "refs//x" yields no empty segment.
        String refPart = headRef.getName().substring("refs/".length());

        while (refPart.startsWith("/")) {
            refPart = refPart.substring("/".length());
        }

        return GsRef.forName(CONFLICTS_NAMESPACE + refPart + "/" + conflictId);
    }

    public static GsRef toHeadRef(@NotNull GsRef conflictRef) {
        // The assertion guarantees that a slash remains after trimming, so the lastIndexOf result
        // below is never -1 and the substring cannot fail.
        assertConflictRef(conflictRef);

        String refPart = conflictRef.getName().substring(CONFLICTS_NAMESPACE.length());

        while (refPart.startsWith("/")) {
            refPart = refPart.substring("/".length());
        }
        while (refPart.endsWith("/")) {
            refPart = refPart.substring(0, refPart.length() - "/".length());
        }

        // Drops the last segment, the conflict id. Example: refs/subgit/unsynced/heads/master/abc
        // gives heads/master/abc, then heads/master, then refs/heads/master.
        int idx = refPart.lastIndexOf("/");

        refPart = refPart.substring(0, idx);

        while (refPart.startsWith("/")) {
            refPart = refPart.substring("/".length());
        }
        while (refPart.endsWith("/")) {
            refPart = refPart.substring(0, refPart.length() - "/".length());
        }

        return GsRef.forName("refs/" + refPart);
    }

    public static void assertConflictRef(@NotNull GsRef ref) {
        // Accepts exactly the refs that extractConflictId can split, so the rules for toHeadRef
        // and the conflict-ref parsing stay the same.
        GsAssert.assertTrue(extractConflictId(ref) != null,
            "Internal error: unexpected namespace for ref '" + ref + "'; expected is '" + CONFLICTS_NAMESPACE + "**'");
    }

    public static void assertHeadRef(@NotNull GsRef ref) {
        GsAssert.assertTrue(ref.getName().startsWith("refs/") && !ref.getName().startsWith(CONFLICTS_NAMESPACE),
            "Internal error: unexpected ref namespace ('" + ref + "'); not expected to be within '" + CONFLICTS_NAMESPACE + "**'");
    }

    @Nullable
    public static String extractConflictId(@NotNull GsRef ref) {
        final String refName = ref.getName();

        if (!refName.startsWith(CONFLICTS_NAMESPACE)) {
            return null;
        }

        String conflictPart = refName.substring(CONFLICTS_NAMESPACE.length());

        // Stray slashes are trimmed at both ends so a trailing "/" cannot yield an empty id.
        while (conflictPart.startsWith("/")) {
            conflictPart = conflictPart.substring("/".length());
        }
        while (conflictPart.endsWith("/")) {
            conflictPart = conflictPart.substring(0, conflictPart.length() - "/".length());
        }

        // Example: the remainder heads/master/abc gives abc. A remainder with no slash, such as
        // refs/subgit/unsynced/abc, has no head path and returns null.
        final int idx = conflictPart.lastIndexOf("/");

        if (idx >= 0) {
            // substring(idx) keeps the leading slash; the loop below removes it.
            conflictPart = conflictPart.substring(idx);

            while (conflictPart.startsWith("/")) {
                conflictPart = conflictPart.substring("/".length());
            }
            while (conflictPart.endsWith("/")) {
                conflictPart = conflictPart.substring(0, conflictPart.length() - "/".length());
            }

            return conflictPart;
        }

        return null;
    }

    /**
     * Every line, the last one included, ends in '\n'; parseConflictHeads reads this form back.
     */
    public static String asRawString(List<TsConflictHead> conflictHeads) {
        StringBuilder buffer = new StringBuilder();

        for (TsConflictHead conflictHead : conflictHeads) {
            buffer.append(conflictHead.asRawString()).append('\n');
        }

        return buffer.toString();
    }

    @NotNull
    public static List<TsConflictHead> parseConflictHeads(String input) {
        List<TsConflictHead> conflictHeads = new ArrayList<TsConflictHead>();

        // Lines that do not parse are dropped silently, and the order of the rest is kept. An
        // empty input gives an empty list.
        final String[] lines = input.split("\n");
        for (String line : lines) {
            TsConflictHead conflictHead = parseConflictHead(line);

            if (conflictHead != null) {
                conflictHeads.add(conflictHead);
            }
        }

        return conflictHeads;
    }

    @Nullable
    private static TsConflictHead parseConflictHead(String line) {
        // Trimming removes a trailing '\r' from CRLF text and any surrounding spaces, which the
        // anchored pattern would otherwise reject.
        line = line.trim();

        final Matcher matcher = LINE_PATTERN.matcher(line);
        final boolean foundPattern = matcher.find();

        if (!foundPattern) {
            return null;
        }

        final String commitIdString = matcher.group(1);
        final String ref = matcher.group(2);

        ObjectId commitId;
        try {
            // An id that JGit rejects is logged at info level and the line is skipped instead of
            // failing the whole parse.
            commitId = ObjectId.fromString(commitIdString);
        } catch (InvalidObjectIdException e) {
            TsLogger.getLogger().info(e);

            return null;
        }

        try {
            // May still yield null when the ref is not a conflict ref; a malformed ref name is
            // logged and the line is skipped.
            return fromConflictRef(GsRawRef.forRawName(ref).toRef(), GsObjectId.fromObjectIdNotNull(commitId));
        } catch (GsFormatException e) {
            TsLogger.getLogger().info(e);

            return null;
        }
    }

    @NotNull
    private final GsRef headRef;
    @NotNull
    private final GsRef conflictRef;
    @NotNull
    private final String conflictId;
    @NotNull
    private final GsObjectId commitId;

    /**
     * Mutable, unlike the identity fields. It starts as TsConflictNote.EMPTY and changes only
     * through the note methods below.
     */
    @NotNull
    private TsConflictNote note;
    /**
     * Set when the in-memory note differs from what should be stored; updateNote writes only when
     * it is true.
     */
    private boolean updated;

    private TsConflictHead(@NotNull GsRef headRef, @NotNull GsRef conflictRef, @NotNull String conflictId, @NotNull GsObjectId commitId) {
        this.headRef = headRef;
        this.conflictRef = conflictRef;
        this.conflictId = conflictId;
        this.commitId = commitId;
        this.note = TsConflictNote.EMPTY;
        this.updated = false;
    }

    @NotNull
    public GsRef getHeadRef() {
        return headRef;
    }

    @NotNull
    public GsRef getConflictRef() {
        return conflictRef;
    }

    @NotNull
    public String getConflictId() {
        return conflictId;
    }

    @NotNull
    public GsObjectId getCommitId() {
        return commitId;
    }

    @NotNull
    public TsConflictNote getNote() {
        return note;
    }

    /**
     * Loading does not set updated, so a note that was only read is not written back by
     * updateNote.
     */
    public TsConflictNote loadConflictNote(TsCommitNotes commitNotes) throws TsException {
        note = TsConflictNote.create(commitNotes.readNote(commitId));
        return note;
    }

    public void generateInitialNote(@Nullable Date date) {
        // With a null date the current time is used. The text uses a month name, two-digit day and
        // four-digit year in the default locale.
        if (date == null) {
            date = new Date();
        }
        String dateString = new SimpleDateFormat(DATE_FORMAT).format(date);

        String target;
        // Names the head for the note: a branch by its short name, a tag by its tag name, and
        // anything else by its full ref.
        if (headRef.isLocal()) {
            target = "branch " + headRef.getShortName();
        } else if (headRef.isTag()) {
            target = "tag " + headRef.getTagName();
        } else {
            target = "ref " + headRef;
        }
        // Placeholders: %1 commit id, %2 head ref, %3 date, %4 conflict ref, %5 target. The steps
        // fetch the conflict ref into a local ref of the same name, merge it into the head ref and
        // push the head ref.
        final String message = String.format("Unsynced commit '%1$s' referred by '%5$s' has been detected at %3$s;\n" +
                "Git and Subversion repositories are out of sync at the moment.\n" +
                "\n" +
                "To translate this unsynced commit to Subversion and restore synchronized state do:\n" +
                "\n" +
                "1. Fetch unsynced commit to your local Git clone\n" +
                "    $ git fetch origin %4$s:%4$s\n" +
                "\n" +
                "2. Merge fetched ref to '%5$s'\n" +
                "    $ git merge %4$s %2$s\n" +
                "\n" +
                "3. Push merged commit back to the Git repository\n" +
                "    $ git push origin %2$s",
            commitId, headRef, dateString, conflictRef, target);

        final TsConflictNote initialNote = TsConflictNote.create(message);
        // Note equality compares trimmed text only. Regenerating an identical note (same date
        // string) therefore does not force a rewrite, while a new day's date does.
        if (!note.equals(initialNote)) {
            note = initialNote;
            updated = true;
        }
    }

    public void markResolved(String message) {
        // Replaces the whole note. The header prefix makes the new note report isResolved.
        note = TsConflictNote.create(TsConflictNote.CONFLICT_RESOLVED_HEADER + message);
        updated = true;
    }

    public void autoResolveFailed(String errorMessage) {
        // Keeps the earlier text and adds the failure. The header's leading newline plus the "\n"
        // added by append leaves a blank line before it.
        note = note.append(TsConflictNote.AUTO_SYNC_FAILED_HEADER + errorMessage);
        updated = true;
    }

    public void updateNote(TsCommitNotes commitNotes) throws TsException {
        if (updated) {
            commitNotes.insertNote(commitId, note.getMessage());
        }
    }

    /**
     * Only the four identity fields count; the note and the updated flag are ignored, so heads
     * with different notes are equal. hashCode uses the same fields.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        TsConflictHead that = (TsConflictHead) other;

        if (!commitId.equals(that.commitId)) return false;
        if (!conflictId.equals(that.conflictId)) return false;
        if (!conflictRef.equals(that.conflictRef)) return false;
        if (!headRef.equals(that.headRef)) return false;

        return true;
    }

    public int hashCode() {
        int result = headRef.hashCode();
        result = 31 * result + conflictRef.hashCode();
        result = 31 * result + conflictId.hashCode();
        result = 31 * result + commitId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("unsynced commit %s initially referred by %s and now stored at %s", commitId, headRef, conflictRef);
    }

    public String asRawString() {
        // The same commit id and conflict ref form that parseConflictHead reads back.
        return commitId + " " + conflictRef;
    }

}
