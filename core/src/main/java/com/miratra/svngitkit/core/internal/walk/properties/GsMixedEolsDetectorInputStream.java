/*
 * Wraps an InputStream and passes every chunk it returns through a GsMixedEolsDetector, so line
 * endings are detected while the caller reads. hasEols, hasMixedEols and getEol finish the
 * detector, so call them only after reading is complete; a read after a query would reach the
 * detector's assertion.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;

import java.io.IOException;
import java.io.InputStream;

public class GsMixedEolsDetectorInputStream extends InputStream {

    private final InputStream inputStream;
    private final GsMixedEolsDetector mixedEolsDetector;

    public GsMixedEolsDetectorInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        mixedEolsDetector = new GsMixedEolsDetector();
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        int read = read(buffer, 0, buffer.length);
        // Masking with 0xFF maps the signed byte to 0..255, so -1 is returned only when nothing
        // was read.
        return read > 0 ? buffer[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        int read = inputStream.read(bytes, off, len);
        // Only bytes actually returned are scanned; end-of-stream (-1) and zero-length reads leave
        // the detector untouched.
        if (read > 0) {
            mixedEolsDetector.detectMixedEols(bytes, off, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    public boolean hasEols() {
        return mixedEolsDetector.hasEols();
    }

    public boolean hasMixedEols() {
        return mixedEolsDetector.hasMixedEols();
    }

    public GsEolAttributeValue getEol() {
        return mixedEolsDetector.getEol();
    }
}
