/*
 * Writes and reads a bracketed text format in which '(' and ')' mark groups. A value made only of
 * characters other than whitespace, parentheses and ':' is written bare; any other value gets its
 * length and ':' as a prefix, and a space follows every value. Parsing keeps a stack of open
 * groups and adds each atom, string or nested group to the group on top. It returns the outermost
 * group as soon as that group's ')' is read.
 */
package org.tmatesoft.translator.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsTupleParser {

    private static final char CLOSE_GROUP_CHARACTER = ')';
    private static final char OPEN_GROUP_CHARACTER = '(';
    private static final char STRING_LENGTH_SEPARATOR = ':';

    /**
     * "ok" becomes "ok ", "a b" becomes "3:a b " and "" becomes "0: "; the length counts Java
     * chars, which is also what readFixedLengthString consumes.
     */
    public static void toStringOrAtom(@NotNull final String value, @NotNull final Appendable target) throws IOException {
        if (!isAtom(value)) {
            target.append(Integer.toString(value.length())).append(STRING_LENGTH_SEPARATOR);
        }
        target.append(value).append(' ');
    }
    
    public static void openGroup(@NotNull final Appendable target) throws IOException {
        target.append(OPEN_GROUP_CHARACTER);
    }
    
    public static void closeGroup(@NotNull final Appendable target) throws IOException {
        target.append(CLOSE_GROUP_CHARACTER);
    }

    @NotNull
    public TsTuple parse(String in) throws TsException {
        final Reader reader = new StringReader(in);
        return parse(reader);
    }

    @NotNull
    public TsTuple parse(@NotNull final Reader in) throws TsException {
        try {
            return internalParse(new PushbackReader(in));
        } catch (final IOException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    private TsTuple internalParse(@NotNull final PushbackReader reader) throws IOException, TsException {
        final Stack<TsTuple> tuples = new Stack<TsTuple>();
        TsTuple result = null;
        while (true) {
            final int ch = reader.read();
            if (ch < 0) {
                break;
            } else if (isOpenGroupCharacter(ch)) {
                final TsTuple tuple = new TsTuple();
                if (!tuples.isEmpty()) {
                    tuples.peek().getChildren().add(tuple);
                }
                tuples.push(tuple);
            } else if (isCloseGroupCharacter(ch)) {
                // A ')' with no open group is malformed.
                if (tuples.isEmpty()) {
                    malformedDataError();
                }
                result = tuples.pop();
                if (tuples.isEmpty()) {
                    // finish read the values stream.
                    break;
                }
            } else {
                // The first character is pushed back so readAtomOrString sees the whole token.
                reader.unread(ch);
                final TsTuple tuple = readAtomOrString(reader);
                if (tuple != null) {
                    tuples.peek().getChildren().add(tuple);
                }
            }
        }
        // For "(a (b )" the inner group was popped into result but the outer one is still open, so
        // the input is rejected.
        if (result == null || !tuples.isEmpty()) {
            System.out.println("result: " + result);
            System.out.println("tuples:" + tuples);
            malformedDataError();
        }
        return result;
    }

    /**
     * Reads either bare atom characters or, when they end in ':', a length followed by exactly
     * that many raw characters, which may include spaces, parentheses or ':'. It returns null when
     * whitespace is followed directly by a delimiter, as with the space before ')' in "(a )".
     */
    @Nullable
    private TsTuple readAtomOrString(@NotNull final PushbackReader reader) throws IOException, TsException {
        skipWhiteSpace(reader);
        StringBuffer token = new StringBuffer();
        int ch = reader.read();
        while (isAtomCharacter(ch)) {
            token.append((char) ch);
            ch = reader.read();
        }
        // End of input right after an atom means the enclosing group can never close.
        if (ch < 0) {
            malformedDataError();
        }
        if (isStringLengthSeparor(ch)) {
            final int length = parseLength(token);
            // The trailing space after the counted characters is skipped on the next call.
            token = readFixedLengthString(reader, length);
        } else {
            reader.unread(ch);
            if (token.length() == 0) {
                return null;
            }
        }
        return new TsTuple(token.toString());
    }

    /**
     * Character.isWhitespace(-1) is false, so the loop also stops at end of input, which is then
     * rejected.
     */
    private void skipWhiteSpace(@NotNull final PushbackReader reader) throws IOException, TsException {
        // skip whitespace.
        int ch;
        do {
            ch = reader.read();
        } while (Character.isWhitespace(ch));
        if (ch < 0) {
            malformedDataError();
        }
        reader.unread(ch);
    }

    /**
     * Rejects counts like "x" or "-1"; malformedDataError always throws, so the final return only
     * satisfies the compiler.
     */
    private int parseLength(@NotNull final StringBuffer token) throws TsException {
        try {
            final int length = Integer.parseInt(token.toString());
            if (length >= 0) {
                return length;
            }
        } catch (NumberFormatException e) {
            TsLogger.getLogger().info(e);
        }
        malformedDataError();
        return -1;
    }

    /**
     * Reads in chunks of at most 8192 chars, so a large declared length allocates no matching
     * buffer up front. A length of 0 reads nothing, and end of input before the count is reached
     * is malformed.
     */
    @NotNull
    private StringBuffer readFixedLengthString(@NotNull final Reader reader, final int length) throws IOException, TsException {
        final StringBuffer result = new StringBuffer();
        final char[] buffer = new char[Math.min(length, 8192)];
        int toRead = length;
        while (toRead > 0) {
            final int r = reader.read(buffer, 0, Math.min(toRead, buffer.length));
            if (r >= 0) {
                result.append(buffer, 0, r);
                toRead -= r;
            } else {
                malformedDataError();
            }
        }
        return result;
    }

    private void malformedDataError() throws TsException {
        throw TsException.create("Malformed data.");
    }

    private static boolean isAtomCharacter(int ch) {
        return !isCloseGroupCharacter(ch) && !isOpenGroupCharacter(ch) && !isStringLengthSeparor(ch) && !Character.isWhitespace(ch) && ch >= 0;
    }

    private static boolean isStringLengthSeparor(int ch) {
        return ch == STRING_LENGTH_SEPARATOR;
    }

    private static boolean isOpenGroupCharacter(int ch) {
        return ch == OPEN_GROUP_CHARACTER;
    }

    private static boolean isCloseGroupCharacter(int ch) {
        return ch == CLOSE_GROUP_CHARACTER;
    }

    /**
     * The blank check gives "" and whitespace-only values a length prefix; a bare empty value
     * would read back as nothing, since readAtomOrString returns null for an empty token.
     */
    private static boolean isAtom(@NotNull final String value) {
        if (value.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if (!isAtomCharacter(ch)) {
                return false;
            }
        }
        return true;
    }
}
