// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io.diff;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;

/** Sends the target as full-text windows (at most 100 KB each), then textDeltaEnd; the source is not needed for that. */
public class SVNDeltaGenerator  {
    private static final int WINDOW_SIZE = 100 * 1024;

    public SVNDeltaGenerator() {}

    public String sendDelta(String path, InputStream source, long sourceOffset, InputStream target, ISVNEditor consumer, boolean computeChecksum) throws SVNException {
        MessageDigest digest = SVNFileUtil.md5();
        byte[] buffer = new byte[WINDOW_SIZE];
        try {
            while (true) {
                int n = 0;
                while (n < buffer.length) {
                    int r = target.read(buffer, n, buffer.length - n);
                    if (r < 0) break;
                    n += r;
                }
                if (n == 0) break;
                digest.update(buffer, 0, n);
                consumer.textDeltaChunk(path, SVNDiffWindow.fullText(buffer, 0, n));
                if (n < buffer.length) break;
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
        consumer.textDeltaEnd(path);
        return computeChecksum ? SVNFileUtil.toHex(digest.digest()) : null;
    }
}
