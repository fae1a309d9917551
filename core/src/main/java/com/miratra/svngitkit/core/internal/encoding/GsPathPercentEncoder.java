/*
 * Converts paths between Java strings and Git path bytes in a configured charset, using a percent
 * escape scheme so that characters the charset or SVN can't carry survive the trip. toGitEncoding
 * walks the string one character at a time and writes bytes. toSvnEncoding decodes the bytes with
 * a lazily built charset decoder, escapes undecodable bytes as "%00xx", then rescans the decoded
 * text to escape control characters and turn escapes back into characters. The charset encoder and
 * decoder are created on first use and kept in fields, so an instance carries decoder state
 * between calls.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * Implementation of path encoder that performs percent encoding.
 */
public class GsPathPercentEncoder
        implements IGsPathEncoder {
    /**
     * Upper bound on UTF-8 bytes for one escaped character; doubled below it gives the 12 hex
     * digits that writeFirstChar reads at most after a percent sign.
     */
    private static final int MAX_BYTES_PER_CHARACTER = 6;
    /**
     * Shortest escape body in bytes: characters whose UTF-8 form is shorter are left-padded with
     * "00" pairs, so a one-byte character becomes "%00" plus two digits.
     */
    private static final int MIN_BYTES_PER_CHARACTER = 2;
    private static final int MAX_BYTES_PER_ENCODED_CHARACTER = MIN_BYTES_PER_CHARACTER * MAX_BYTES_PER_CHARACTER;
    /**
     * Works out to 2 * 1 + 2 = 4, the number of hex digits that must follow a percent sign for it
     * to count as an escape, as in "%000a".
     */
    private static final int MIN_BYTES_PER_ENCODED_CHARACTER = MIN_BYTES_PER_CHARACTER * "%".length() + "00".length();
    /**
     * Stands for a literal percent sign; written when an input percent is followed by four hex
     * digits not starting with "00", so it isn't read back as an escape.
     */
    private static final String ENCODED_PERCENT = "%0025";
    private static final String ENCODED_ASCII_CHARACTER_PREFIX = "%00";
    private static final String ENCODED_BYTE_PREFIX = "00";
    private static final int CHARACTER_PER_ENCODED_BYTE = 2;

    private final String encoding;
    @Nullable
    private CharsetEncoder charsetEncoder;
    /**
     * Created on first use and reset around each decode; a CharsetDecoder holds state and isn't
     * safe for concurrent use, so one instance shouldn't convert on several threads at once.
     */
    @Nullable
    private CharsetDecoder charsetDecoder;

    /**
     * A null name selects UTF-8; the name is only validated when a charset is first needed.
     */
    public GsPathPercentEncoder(@Nullable String workingTreePathNameEncoding) {
        if (workingTreePathNameEncoding == null) {
            this.encoding = "UTF-8";
        } else {
            this.encoding = workingTreePathNameEncoding;
        }
        charsetEncoder = null;
    }

    /**
     * Builds the bytes in memory; an UnsupportedEncodingException from the charset name is
     * reported with the configured name, any other IOException becomes a GsFormatException.
     */
    @Override
    @NotNull
    public byte[] toGitEncoding(@NotNull String path) throws GsException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            writeEncodedStringToStream(path, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw wrapUnsupportedCharset(e);
        } catch (IOException e) {
            throw new GsFormatException(e);
        } finally {
            GsFileUtil.close(byteArrayOutputStream);
        }
    }

    @Override
    @NotNull
    public String toSvnEncoding(@NotNull byte[] path) throws GsException {
        StringBuilder pathBuilder = new StringBuilder();
        writeEncodedStringToStringBuilder(path, pathBuilder);
        return pathBuilder.toString();
    }

    /**
     * Runs the Git encoding and decodes those bytes with the same charset; escapes such as "%00e9"
     * have already become raw bytes, so the result depends on how the charset reads them.
     */
    public String toGitEncodedString(String s) throws GsException {
        try {
            return new String(toGitEncoding(s), encoding);
        } catch (UnsupportedEncodingException e) {
            throw wrapUnsupportedCharset(e);
        } catch (UnsupportedCharsetException e) {
            throw wrapUnsupportedCharset(e);
        } catch (IllegalCharsetNameException e) {
            throw wrapIllegalCharsetName(e);
        }
    }

    private void writeEncodedStringToStream(@NotNull String path,
                                            @NotNull ByteArrayOutputStream byteArrayOutputStream)
            throws IOException, GsException {
        // Each helper returns the index of the next unread character, so the loop advances by 1
        // or, for a "%00xx" escape, by 5.
        int pos = 0;
        while (pos < path.length()) {
            pos = writeEncodedCharacterToStream(path, pos, byteArrayOutputStream);
        }
    }

    private int writeEncodedCharacterToStream(@NotNull String path,
                                              int pos,
                                              @NotNull ByteArrayOutputStream byteArrayOutputStream)
            throws IOException, GsException {
        char c = path.charAt(pos);
        // Order matters: percent signs are handled before anything else so they are never copied
        // blindly, printable ASCII goes out as one byte, other characters the charset can encode
        // use its bytes, and the rest get a UTF-8 escape; with US-ASCII, 'é' becomes "%c3a9" and a
        // tab "%0009".
        if (isPercent(c)) {
            return writeEncodedPercentToStream(path, pos, byteArrayOutputStream);
        } else if (isAscii(c) && !SVNEncodingUtil.isASCIIControlChar(c)) {
            writeAsciiCharacterToStream(c, byteArrayOutputStream);
            return pos + 1;
        } else if (isCharacterEncodable(c) && !SVNEncodingUtil.isASCIIControlChar(c)) {
            writeEncodedNonAsciiCharacterToStream(c, byteArrayOutputStream);
            return pos + 1;
        } else {
            writePercentEncodedCharacterToStream(c, byteArrayOutputStream);
            return pos + 1;
        }
    }

    private int writeEncodedPercentToStream(@NotNull String path,
                                            int pos,
                                            @NotNull ByteArrayOutputStream byteArrayOutputStream)
            throws IOException {
        // Three cases: "%00e9" writes the raw byte 0xE9 and skips 5; "%1234" writes "%0025" and
        // leaves "1234" to be copied later; a percent without four hex digits after it is written
        // as is.
        int nextPosition = pos + 1;
        if (areHexDigitsAtPosition(path, nextPosition)) {
            if (isEncodedBytesPrefixAtPosition(path, nextPosition)) {
                int firstHexDigitPos = nextPosition + ENCODED_BYTE_PREFIX.length();
                // The two digits after "00" are parsed as one byte, so escapes above 0x7F produce
                // bytes that may not be valid in the charset.
                byte b = parseByteAtPosition(path, firstHexDigitPos, firstHexDigitPos + CHARACTER_PER_ENCODED_BYTE);
                byteArrayOutputStream.write(b);
                return pos + "%".length() + ENCODED_BYTE_PREFIX.length() + CHARACTER_PER_ENCODED_BYTE;
            } else {
                // Only the percent is consumed here; the four digits are copied as ordinary
                // characters on later iterations.
                byteArrayOutputStream.write(ENCODED_PERCENT.getBytes());
            }
        } else {
            byteArrayOutputStream.write('%');
        }
        return pos + 1;
    }

    private byte parseByteAtPosition(@NotNull String path,
                                     int firstHexDigitPos,
                                     int secondHexDigitPos) {
        return parseByte(path.subSequence(firstHexDigitPos, secondHexDigitPos));
    }

    private boolean isEncodedBytesPrefixAtPosition(@NotNull String path,
                                                   int position) {
        // The caller has already confirmed four characters follow, so both reads are in range.
        return path.charAt(position) == ENCODED_BYTE_PREFIX.charAt(0) &&
                path.charAt(position + 1) == ENCODED_BYTE_PREFIX.charAt(1);
    }

    private boolean areHexDigitsAtPosition(@NotNull String path,
                                           int pos) {
        // Needs four characters after the percent; near the end of the string this returns false
        // instead of reading past it.
        if (pos + MIN_BYTES_PER_ENCODED_CHARACTER > path.length()) {
            return false;
        }
        String charactersAfterPercent = path.substring(pos, pos + MIN_BYTES_PER_ENCODED_CHARACTER);
        return areHexDigits(charactersAfterPercent);
    }

    /**
     * The caller must ensure off + len is within the string;
     * writeDecodedCharacterToStringBuilderAtPosition checks that bound first.
     */
    private boolean areHexDigits(@NotNull String path,
                                 int off,
                                 int len) {
        for (int i = off; i < off + len; i++) {
            char c = path.charAt(i);
            if (!isHexDigit(c)) {
                return false;
            }
        }
        return true;
    }

    private boolean areHexDigits(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isHexDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isHexDigit(char c) {
        // Accepts both letter cases, although this class only writes lowercase digits.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private boolean isAscii(char c) {
        return GsPathUtil.isAscii(c);
    }

    private boolean isPercent(char c) {
        return c == '%';
    }

    private void writeAsciiCharacterToStream(char c,
                                             @NotNull ByteArrayOutputStream byteArrayOutputStream) {
        // The caller has checked the char is ASCII, so the cast keeps its value in one byte.
        byteArrayOutputStream.write((byte) c);
    }

    private void writeEncodedNonAsciiCharacterToStream(char c,
                                                       @NotNull ByteArrayOutputStream byteArrayOutputStream)
            throws IOException {
        String s = String.valueOf(c);
        // Uses the charset name rather than the cached encoder; an unsupported name surfaces here
        // as UnsupportedEncodingException, which toGitEncoding wraps.
        byteArrayOutputStream.write(s.getBytes(getEncoding()));
    }

    private void writePercentEncodedCharacterToStream(char c,
                                                      @NotNull ByteArrayOutputStream byteArrayOutputStream)
            throws IOException {
        String s = String.valueOf(c);
        // Escapes always carry UTF-8 bytes whatever the configured charset, matching the UTF-8
        // decoder in writeFirstChar that reads them back.
        byte[] charBytes = s.getBytes("UTF-8");
        GsAssert.assertTrue(charBytes.length <= MAX_BYTES_PER_CHARACTER);
        byteArrayOutputStream.write((byte) '%');
        // Pads to MIN_BYTES_PER_CHARACTER bytes: a one-byte char like 0x09 gets one "00" pair,
        // giving "%0009"; two or more bytes get none, so 'é' (C3 A9) gives "%c3a9".
        for (int i = 0; i < MIN_BYTES_PER_CHARACTER - charBytes.length; i++) {
            writeDigit((byte) 0, byteArrayOutputStream);
            writeDigit((byte) 0, byteArrayOutputStream);
        }
        for (byte b : charBytes) {
            byte hi = hi(b);
            byte lo = lo(b);
            writeDigit(hi, byteArrayOutputStream);
            writeDigit(lo, byteArrayOutputStream);
        }
    }

    private static byte hi(byte b) {
        // Shift then mask keeps the high nibble in 0..15 even for negative bytes, e.g. (byte) 0xE9
        // gives 14.
        return (byte) ((b >> 4) & 0x0F);
    }

    private static byte lo(byte b) {
        return (byte) (b & 0x0F);
    }

    private void writeDigit(byte b,
                            @NotNull ByteArrayOutputStream byteArrayOutputStream) {
        // Character.forDigit yields lowercase letters for 10..15, so escapes are written as
        // "%c3a9", not "%C3A9".
        char digitChar = Character.forDigit(b, 16);
        byteArrayOutputStream.write((byte) digitChar);
    }

    private void writeEncodedStringToStringBuilder(@NotNull byte[] path,
                                                   @NotNull StringBuilder pathBuilder) throws GsException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(path);
        int maxCharsPerByte = "%".length() + ENCODED_BYTE_PREFIX.length() + CHARACTER_PER_ENCODED_BYTE;
        // Leaves room for five chars per input byte, the length of one "%00xx" escape.
        CharBuffer charBuffer = CharBuffer.allocate(byteBuffer.limit() * maxCharsPerByte);
        // The decoder is shared, so it is reset before use to drop any state left by an earlier
        // call.
        getCharsetDecoder().reset();
        while (byteBuffer.hasRemaining()) {
            charBuffer.clear();
            // With endOfInput false, an incomplete sequence at the end comes back as underflow
            // with its bytes unread; a decoder from newDecoder reports malformed or unmappable
            // input as an error result with its byte length instead of replacing it.
            CoderResult coderResult = getCharsetDecoder().decode(byteBuffer, charBuffer, false);
            charBuffer.flip();
            // Text decoded before the problem bytes is written first, keeping output in input
            // order.
            writeCharBufferToStringBuilder(charBuffer, pathBuilder);
            if (coderResult.isError()) {
                int lengthOfErrorInput = coderResult.length();
                // Each undecodable byte becomes "%00xx", e.g. a stray 0xFF in UTF-8 gives "%00ff";
                // get advances past it so the next pass resumes after it.
                writeEncodedBytes(byteBuffer, lengthOfErrorInput, pathBuilder);
            } else if (coderResult.isUnderflow()) {
                int remainingBytes = byteBuffer.remaining();
                // Trailing bytes of an incomplete sequence are escaped and consumed, which lets
                // the loop end.
                writeEncodedBytes(byteBuffer, remainingBytes, pathBuilder);
            }
            // Reset again so the next pass starts decoding cleanly after the skipped bytes.
            getCharsetDecoder().reset();
        }
        getCharsetDecoder().decode(byteBuffer, charBuffer, true);
        getCharsetDecoder().flush(charBuffer);
    }

    private void writeEncodedBytes(ByteBuffer byteBuffer,
                                   int lengthOfErrorInput,
                                   StringBuilder pathBuilder) {
        for (int i = 0; i < lengthOfErrorInput; i++) {
            byte b = byteBuffer.get();
            writeEncodedByteToStringBuilder(b, pathBuilder);
        }
    }

    private void writeCharBufferToStringBuilder(CharBuffer charBuffer,
                                                StringBuilder pathBuilder) throws GsException {
        // Copies the decoded chars, then rescans them so escapes in the text are turned back into
        // characters and control characters get escaped.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charBuffer.limit(); i++) {
            sb.append(charBuffer.get());
        }
        String s = sb.toString();
        int pos = 0;
        while (pos < s.length()) {
            pos = writeDecodedCharacterToStringBuilderAtPosition(pos, s, pathBuilder);
        }
    }

    private void writeEncodedByteToStringBuilder(byte b,
                                                 StringBuilder pathBuilder) {
        // Always the four-digit "%00" form, e.g. 0x0A gives "%000a", the same shape
        // writePercentDecodedCharacterToPathBuilder reads back.
        pathBuilder.append('%');
        pathBuilder.append(ENCODED_BYTE_PREFIX);
        pathBuilder.append(Character.forDigit(hi(b), 16));
        pathBuilder.append(Character.forDigit(lo(b), 16));
    }

    private int writeDecodedCharacterToStringBuilderAtPosition(int pos,
                                                               @NotNull String path,
                                                               @NotNull StringBuilder pathBuilder) throws GsException {
        char c = path.charAt(pos);
        if (isPercent(c)) {
            // Needs at least four characters after the percent, all hex: "%000a" qualifies, while
            // "%00a" at the end stays a literal percent.
            if (pos + MIN_BYTES_PER_ENCODED_CHARACTER < path.length() &&
                    areHexDigits(path, pos + 1, MIN_BYTES_PER_ENCODED_CHARACTER)) {
                return writePercentDecodedCharacterToPathBuilder(pos, path, pathBuilder);
            } else {
                return writePercentToPathBuilder(pos, pathBuilder);
            }
        } else if (SVNEncodingUtil.isASCIIControlChar(c)) {
            // Control characters are escaped as "%00" plus two lowercase hex digits, e.g. 0x1F
            // becomes "%001f"; only one input char is consumed.
            byte b = (byte) c;
            byte hi = hi(b);
            byte lo = lo(b);
            writeCharacterToPathBuilder(pos, pathBuilder, '%');
            writeCharacterToPathBuilder(pos, pathBuilder, '0');
            writeCharacterToPathBuilder(pos, pathBuilder, '0');
            writeCharacterToPathBuilder(pos, pathBuilder, Character.forDigit(hi, 16));
            return writeCharacterToPathBuilder(pos, pathBuilder, Character.forDigit(lo, 16));
        } else {
            return writeCharacterToPathBuilder(pos, pathBuilder, c);
        }
    }

    /**
     * Returns pos + 1 so callers can append and advance in one step.
     */
    private int writeCharacterToPathBuilder(int pos,
                                            @NotNull StringBuilder pathBuilder,
                                            char c) {
        pathBuilder.append(c);
        return pos + 1;
    }

    private int writePercentToPathBuilder(int pos,
                                          @NotNull StringBuilder pathBuilder) {
        return writeCharacterToPathBuilder(pos, pathBuilder, '%');
    }

    private int writePercentDecodedCharacterToPathBuilder(int pos,
                                                          @NotNull String path,
                                                          @NotNull StringBuilder pathBuilder) throws GsException {
        // Tries in order the literal-percent escape, a "%00" escape of one or two bytes, then a
        // plain run of hex pairs; each failure falls through to the next.
        if (startsWithEncodedPercent(pos, path)) {
            pathBuilder.append('%');
            // "%0025" becomes a single '%' and all five characters are consumed.
            return pos + ENCODED_PERCENT.length();
        } else if (startsWithEncodedASCIICharacterPrefix(pos, path)) {
            int firstDigitPos = pos + ENCODED_ASCII_CHARACTER_PREFIX.length();
            // Reads at most two bytes after "%00", e.g. "%000a" decodes byte 0x0A to a newline and
            // returns pos + 5.
            int bytesCount = writeFirstChar(firstDigitPos, path, pathBuilder, 2);
            if (bytesCount != -1) {
                return firstDigitPos + bytesCount * 2;
            }
        }
        //no special prefix
        int firstDigitPos = pos + "%".length();
        // Reads up to six bytes, e.g. "%c3a9" decodes to 'é' and returns pos + 5; only the bytes
        // of the first character are consumed.
        int bytesCount = writeFirstChar(firstDigitPos, path, pathBuilder, Integer.MAX_VALUE);
        // No character could be decoded: emit the percent literally and resume at the first digit,
        // which is then copied as plain text.
        if (bytesCount == -1) {
            pathBuilder.append('%');
            return firstDigitPos;
        }
        return firstDigitPos + bytesCount * 2;
    }

    private int writeFirstChar(int firstDigitPos, String path, StringBuilder pathBuilder, int maxBytesCount) throws GsException {
        // Reads at most 12 hex digits and no more than the string holds, e.g. 7 remaining chars
        // give 3 bytes.
        int length = Math.min(path.length() - firstDigitPos, MAX_BYTES_PER_ENCODED_CHARACTER) / CHARACTER_PER_ENCODED_BYTE;
        length = Math.min(length, maxBytesCount);
        int realLength = 0;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            CharSequence digit = path.subSequence(firstDigitPos + i * CHARACTER_PER_ENCODED_BYTE,
                    firstDigitPos + (i + 1) * CHARACTER_PER_ENCODED_BYTE);
            // Stops at the first pair that isn't two hex digits; only bytes before it are decoded.
            if (!isHexDigit(digit.charAt(0)) || !isHexDigit(digit.charAt(1))) {
                break;
            }
            String s = String.valueOf(digit);
            bytes[i] = (byte) Integer.parseInt(s, 16);
            realLength++;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, realLength);
        // A one-char buffer makes the decoder stop after the first character, so position() is
        // exactly its byte count; a character needing a surrogate pair can't fit and yields -1.
        CharBuffer charBuffer = CharBuffer.allocate(1);
        // A fresh UTF-8 decoder, matching the UTF-8 escapes written by
        // writePercentEncodedCharacterToStream, and leaving the shared charsetDecoder's state
        // untouched.
        CharsetDecoder utf8Decoder = getCharset("UTF-8").newDecoder();
        utf8Decoder.reset();
        utf8Decoder.decode(byteBuffer, charBuffer, true);
        int bytesForFirstChar = byteBuffer.position();
        charBuffer.flip();
        // Nothing decoded, as with no bytes or a malformed first sequence; callers then treat the
        // percent as literal.
        if (charBuffer.limit() == 0) {
            // no character in buffer
            return -1;
        }
        char firstChar = charBuffer.get();
        pathBuilder.append(firstChar);
        return bytesForFirstChar;
    }

    private byte parseByte(@NotNull CharSequence digit) {
        return (byte) Integer.parseInt(String.valueOf(digit), 16);
    }

    private boolean startsWithEncodedPercent(int pos,
                                             @NotNull String path) {
        // The caller checked that four characters follow pos, so reading five from pos stays in
        // range.
        for (int i = 0; i < ENCODED_PERCENT.length(); i++) {
            if (path.charAt(i + pos) != ENCODED_PERCENT.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean startsWithEncodedASCIICharacterPrefix(int pos,
                                                          @NotNull String path) {
        // Reads three characters from pos, within the four-character bound the caller checked.
        for (int i = 0; i < ENCODED_ASCII_CHARACTER_PREFIX.length(); i++) {
            if (path.charAt(i + pos) != ENCODED_ASCII_CHARACTER_PREFIX.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private String getEncoding() {
        return encoding;
    }

    private boolean isCharacterEncodable(char c) throws GsException {
        // Uses the lazily built encoder; a bad charset name fails here as a GsException from
        // getCharset.
        return getCharsetEncoder().canEncode(String.valueOf(c));
    }

    @NotNull
    private CharsetDecoder getCharsetDecoder() throws GsException {
        // Built once from the configured charset and reused across calls; its state is reset by
        // the caller around each decode.
        if (charsetDecoder == null) {
            Charset charset = getCharset();
            charsetDecoder = charset.newDecoder();
        }
        return charsetDecoder;
    }

    @NotNull
    private CharsetEncoder getCharsetEncoder() throws GsException {
        if (charsetEncoder == null) {
            Charset charset = getCharset();
            charsetEncoder = charset.newEncoder();
        }
        return charsetEncoder;
    }

    @NotNull
    private Charset getCharset() throws GsException {
        return getCharset(getEncoding());
    }

    @NotNull
    private Charset getCharset(@NotNull String encoding) throws GsException {
        // Charset.forName throws unchecked exceptions for bad names; both are turned into a
        // GsException naming the configured encoding.
        try {
            return Charset.forName(encoding);
        } catch (IllegalCharsetNameException e) {
            throw wrapIllegalCharsetName(e);
        } catch (UnsupportedCharsetException e) {
            throw wrapUnsupportedCharset(e);
        }
    }

    /**
     * Takes any Exception because both UnsupportedEncodingException and
     * UnsupportedCharsetException are routed here.
     */
    private GsException wrapUnsupportedCharset(Exception e) {
        return new GsException("Unsupported path encoding '" + getEncoding() + "', please check the repository configuration", e);
    }

    private GsException wrapIllegalCharsetName(IllegalCharsetNameException e) {
        return new GsException("Illegal path encoding '" + getEncoding() + "', please check the repository configuration", e);
    }

}
