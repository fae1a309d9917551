/*
 * Holds one ref update from Git hook input: the ref plus its old and new object ids. Static
 * methods turn text or a byte stream into a list of deltas and back, one line "<old-id> <new-id>
 * <ref>" per delta. Lines that do not match the pattern or fail id or ref parsing are dropped,
 * with id and ref errors logged. The predicates classify a delta by comparing ids with the zero
 * id, where zero means the ref did not exist before or no longer exists after.
 */
package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRawRef;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsRefDelta {

    private static final String UTF_8 = "UTF-8";
    /**
     * Each id must be exactly 40 lowercase hex digits; the rest of the line after whitespace
     * becomes the ref name.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

    @NotNull
    public static String asRawString(@NotNull List<TsRefDelta> refDeltas) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (TsRefDelta refDelta : refDeltas) {
            // Every entry is followed by '\n', so the result ends with a newline, and an empty
            // list gives an empty string.
            stringBuilder.append(refDelta.asRawString()).append('\n');
        }
        return stringBuilder.toString();
    }

    @NotNull
    public static List<TsRefDelta> parseRefDeltas(@NotNull String input) {
        final List<TsRefDelta> refDeltas = new ArrayList<TsRefDelta>();

        // Blank or malformed lines yield null from parseRefDelta and are skipped, so an empty
        // input gives an empty list.
        final String[] lines = input.split("\n");
        for (String line : lines) {
            TsRefDelta refDelta = parseRefDelta(line);
            if (refDelta != null) {
                refDeltas.add(refDelta);
            }
        }

        return refDeltas;
    }

    @NotNull
    public static List<TsRefDelta> parseRefDeltas(InputStream is) throws TsException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final List<TsRefDelta> deltas = new ArrayList<TsRefDelta>();
        while (true) {
            int r;
            try {
                r = is.read();
            } catch (IOException e) {
                throw TsException.wrap(e, "Failed to parse hook input");
            }
            if (r < 0) {
                break;
            }
            if (r == '\n') {
                String line;
                try {
                    line = new String(buffer.toByteArray(), UTF_8);
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default charset if UTF-8 is reported as
                    // unsupported.
                    line = new String(buffer.toByteArray());
                }
                final TsRefDelta refDelta = parseRefDelta(line);
                if (refDelta != null) {
                    deltas.add(refDelta);
                }
                buffer.reset();
                continue;
            }
            buffer.write(r & 0xFF);
        }
        return deltas;
    }

    @Nullable
    public static TsRefDelta parseRefDelta(String line) {
        // Trimming first lets a line ending in "\r" from CRLF input still match the anchored
        // pattern.
        line = line.trim();
        final Matcher matcher = LINE_PATTERN.matcher(line);
        boolean foundPattern = matcher.find();
        if (!foundPattern) {
            return null;
        }

        final String oldCommitIdString = matcher.group(1);
        final String newCommitIdString = matcher.group(2);
        final String ref = matcher.group(3);

        final ObjectId oldCommitId;
        final ObjectId newCommitId;
        try {
            // Matching hex can still be rejected here; such a line is logged and yields null
            // instead of an exception.
            oldCommitId = ObjectId.fromString(oldCommitIdString);
            newCommitId = ObjectId.fromString(newCommitIdString);
        } catch (InvalidObjectIdException e) {
            TsLogger.getLogger().info(e);
            return null;
        }

        try {
            // A ref name that GsRawRef cannot convert raises GsFormatException, which is logged
            // and turns the line into null.
            return new TsRefDelta(
                GsRawRef.forRawName(ref).toRef(),
                GsObjectId.fromObjectIdNotNull(oldCommitId),
                GsObjectId.fromObjectIdNotNull(newCommitId));
        } catch (GsFormatException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }

    @NotNull
    private final GsRef ref;

    @NotNull
    private final GsObjectId oldObjectId;

    @NotNull
    private final GsObjectId newObjectId;

    public TsRefDelta(@NotNull GsRef ref, @NotNull GsObjectId oldObjectId, @NotNull GsObjectId newObjectId) {
        this.ref = ref;
        this.oldObjectId = oldObjectId;
        this.newObjectId = newObjectId;
    }

    @NotNull
    public GsRef getRef() {
        return ref;
    }

    @NotNull
    public GsObjectId getOldObjectId() {
        return oldObjectId;
    }

    @NotNull
    public GsObjectId getNewObjectId() {
        return newObjectId;
    }

    /**
     * An addition has zero as old id and a non-zero new id, e.g. "000…0 a1b2…" creating a branch.
     */
    public boolean isAddition() {
        return GsObjectId.zeroId().equals(oldObjectId) && !GsObjectId.zeroId().equals(newObjectId);
    }

    public boolean isDeletion() {
        return !GsObjectId.zeroId().equals(oldObjectId) && GsObjectId.zeroId().equals(newObjectId);
    }

    public boolean isNoChange() {
        return newObjectId.equals(oldObjectId);
    }

    /**
     * True only when both ids are zero, a line that neither creates, moves nor deletes anything.
     */
    public boolean isBogusChange() {
        return isNoChange() && GsObjectId.zeroId().equals(newObjectId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsRefDelta that = (TsRefDelta) o;

        if (!newObjectId.equals(that.newObjectId)) return false;
        if (!oldObjectId.equals(that.oldObjectId)) return false;
        if (!ref.equals(that.ref)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields equals compares, so equal deltas hash equally.
        int result = ref.hashCode();
        result = 31 * result + oldObjectId.hashCode();
        result = 31 * result + newObjectId.hashCode();
        return result;
    }

    @NotNull
    public String asRawString() {
        // Uses the ref's raw form, the same text parseRefDelta accepts, whereas toString uses the
        // ref's own toString.
        return oldObjectId + " " + newObjectId + " " + ref.toRawRef();
    }

    @Override
    public String toString() {
        return oldObjectId + " " + newObjectId + " " + ref;
    }
}
