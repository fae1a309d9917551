// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io.diff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * One svndiff window: a source view (offset, length), the target view length, the instructions
 * (copy from source, copy from target, new data) and the new data they refer to.
 */
public class SVNDiffWindow  {
    private static final int COPY_FROM_SOURCE = 0;
    private static final int COPY_FROM_TARGET = 1;
    private static final int NEW_DATA = 2;

    private final long sourceViewOffset;
    private final int sourceViewLength;
    private final int targetViewLength;
    private final byte[] instructions;
    private final byte[] newData;

    public SVNDiffWindow() { this(0, 0, 0, new byte[0], new byte[0]); }

    /**
     * This constructor takes the instruction and new-data bytes themselves, whereas the SVNKit
     * constructor takes only their lengths and the data is supplied to the window separately.
     */
    public SVNDiffWindow(long sourceViewOffset, int sourceViewLength, int targetViewLength, byte[] instructions, byte[] newData) {
        this.sourceViewOffset = sourceViewOffset;
        this.sourceViewLength = sourceViewLength;
        this.targetViewLength = targetViewLength;
        this.instructions = instructions;
        this.newData = newData;
    }

    /** A window that writes {@code data} as it is, with no source. */
    public static SVNDiffWindow fullText(byte[] data, int offset, int length) {
        ByteArrayOutputStream instruction = new ByteArrayOutputStream();
        if (length < 64) {
            instruction.write((NEW_DATA << 6) | length);
        } else {
            instruction.write(NEW_DATA << 6);
            writeInt(instruction, length);
        }
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return new SVNDiffWindow(0, 0, length, instruction.toByteArray(), copy);
    }

    /** Reads all windows of an svndiff stream (versions 0 and 1). */
    public static List<SVNDiffWindow> readWindows(InputStream in) throws IOException {
        List<SVNDiffWindow> windows = new ArrayList<SVNDiffWindow>();
        byte[] header = new byte[4];
        if (readFully(in, header) < 4) return windows;
        if (header[0] != 'S' || header[1] != 'V' || header[2] != 'N' || header[3] > 1) throw new IOException("Unsupported svndiff data");
        boolean compressed = header[3] == 1;
        while (true) {
            long sourceOffset = readInt(in);
            if (sourceOffset < 0) return windows;
            int sourceLength = (int) readInt(in);
            int targetLength = (int) readInt(in);
            byte[] instructions = new byte[(int) readInt(in)];
            byte[] data = new byte[(int) readInt(in)];
            if (readFully(in, instructions) < instructions.length || readFully(in, data) < data.length) throw new IOException("Truncated svndiff data");
            if (compressed) {
                instructions = inflate(instructions);
                data = inflate(data);
            }
            windows.add(new SVNDiffWindow(sourceOffset, sourceLength, targetLength, instructions, data));
        }
    }

    public long getSourceViewOffset() { return sourceViewOffset; }
    public int getSourceViewLength() { return sourceViewLength; }

    /** The target view, given the bytes of the source view. */
    public byte[] apply(byte[] source) throws IOException {
        byte[] target = new byte[targetViewLength];
        int written = 0;
        int dataOffset = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(instructions);
        while (in.available() > 0) {
            int first = in.read();
            int action = first >> 6;
            int length = first & 0x3F;
            if (length == 0) length = (int) readInt(in);
            if (written + length > target.length) throw new IOException("svndiff window writes past its target view");
            if (action == COPY_FROM_SOURCE) {
                int offset = (int) readInt(in);
                System.arraycopy(source, offset, target, written, length);
            } else if (action == COPY_FROM_TARGET) {
                int offset = (int) readInt(in);
                for (int i = 0; i < length; i++) target[written + i] = target[offset + i];
            } else if (action == NEW_DATA) {
                System.arraycopy(newData, dataOffset, target, written, length);
                dataOffset += length;
            } else {
                throw new IOException("Invalid svndiff instruction");
            }
            written += length;
        }
        if (written != target.length) throw new IOException("svndiff window does not fill its target view");
        return target;
    }

    private static byte[] inflate(byte[] section) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(section);
        int length = (int) readInt(in);
        byte[] rest = new byte[in.available()];
        readFully(in, rest);
        if (rest.length == length) return rest;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(rest);
            byte[] out = new byte[length];
            int n = 0;
            while (n < length && !inflater.finished()) n += inflater.inflate(out, n, length - n);
            return out;
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int r = in.read(buffer, n, buffer.length - n);
            if (r < 0) break;
            n += r;
        }
        return n;
    }

    /** svndiff variable-length integer; -1 at the end of the stream before the first byte. */
    private static long readInt(InputStream in) throws IOException {
        long value = 0;
        for (int i = 0; ; i++) {
            int b = in.read();
            if (b < 0) {
                if (i == 0) return -1;
                throw new IOException("Truncated svndiff data");
            }
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) return value;
        }
    }

    private static void writeInt(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while ((value >> (7 * groups)) != 0) groups++;
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) ((value >> (7 * i)) & 0x7F);
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    @Override
    public String toString() {
        return "window(source " + sourceViewOffset + "+" + sourceViewLength + ", target " + targetViewLength + ", data " + newData.length + ")";
    }
}
