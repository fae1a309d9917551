/*
 * Copies an input stream into an output stream in 128-byte chunks until end of stream; it is a
 * Runnable, so it can drain a stream on its own thread. Read or write errors are logged and end
 * the copy. run flushes the output but never closes it, and close() closes only the input.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tmatesoft.translator.log.TsLogger;

public class TsStreamGobbler implements Runnable {
    
    private final OutputStream os;
    private final InputStream is;

    public TsStreamGobbler(InputStream is, OutputStream os) {
        this.os = os;
        this.is = is;
    }

    public void run() {
        final byte[] buffer = new byte[128];
        try {
            while (true) {
                final int r = is.read(buffer);
                if (r < 0) {
                    break;
                }
                os.write(buffer, 0, r);
            }
        } catch (IOException ex) {
            TsLogger.getLogger().info(ex.getMessage(), ex);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public void close() {
        try {
            is.close();
        } catch (IOException e) {
            // ignore
        }
    }    

}
