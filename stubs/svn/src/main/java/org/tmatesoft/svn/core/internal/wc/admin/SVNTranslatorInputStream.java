// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Rewrites every line ending (LF, CR, CRLF) of the source to the given bytes. Keywords are not expanded. */
public class SVNTranslatorInputStream extends java.io.InputStream {
    private final PushbackInputStream source;
    private final byte[] eol;
    private int eolPosition = -1;

    /**
     * repair, keywords and expand are not used: every line ending is rewritten, whereas SVNKit,
     * without repair, rejects a source whose line endings are mixed.
     */
    public SVNTranslatorInputStream(java.io.InputStream source, byte[] eol, boolean repair, java.util.Map keywords, boolean expand) {
        this.source = new PushbackInputStream(source, 1);
        this.eol = eol;
    }

    public int read() throws java.io.IOException {
        if (eolPosition >= 0) {
            int b = eol[eolPosition++] & 0xFF;
            if (eolPosition == eol.length) eolPosition = -1;
            return b;
        }
        int c = source.read();
        if (eol == null || (c != '\n' && c != '\r')) return c;
        if (c == '\r') {
            int next = source.read();
            if (next != '\n' && next >= 0) source.unread(next);
        }
        if (eol.length == 0) return read();
        if (eol.length > 1) eolPosition = 1;
        return eol[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        int n = 0;
        while (n < length) {
            int c = read();
            if (c < 0) break;
            buffer[offset + n++] = (byte) c;
            if (eolPosition < 0 && source.available() == 0 && n > 0) break;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException { source.close(); }
}
