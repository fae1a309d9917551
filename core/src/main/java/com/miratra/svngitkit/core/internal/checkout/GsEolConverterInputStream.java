/*
 * Wraps a stream so the line endings it yields are rewritten to one target ending, delegating
 * every read and close to an SVNKit SVNTranslatorInputStream. An LF target selects LF bytes, and
 * any other value, including CRLF, selects CRLF bytes. No keyword map is passed to the translator.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

public class GsEolConverterInputStream extends InputStream {

    private final SVNTranslatorInputStream translatorInputStream;

    public GsEolConverterInputStream(InputStream inputStream, GsEolAttributeValue targetEol) {

        this.translatorInputStream = new SVNTranslatorInputStream(
                inputStream,
                targetEol == GsEolAttributeValue.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES,
                true, null, true);
    }

    @Override
    public int read() throws IOException {
        return this.translatorInputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.translatorInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.translatorInputStream.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        this.translatorInputStream.close();
    }
}
