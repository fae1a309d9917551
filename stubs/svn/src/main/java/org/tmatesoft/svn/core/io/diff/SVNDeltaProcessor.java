// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io.diff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Applies svndiff windows to a base stream. Each window is applied completely in textDeltaChunk (windows carry
 * their own data); the base is read forward only and kept as far as windows need it.
 */
public class SVNDeltaProcessor  {
    private InputStream base;
    private OutputStream target;
    private MessageDigest digest;
    private byte[] baseBuffer = new byte[0];
    private int baseLength;

    public SVNDeltaProcessor() {}

    public void applyTextDelta(InputStream base, OutputStream target, boolean computeChecksum) {
        this.base = base == null ? SVNFileUtil.DUMMY_IN : base;
        this.target = target;
        this.baseBuffer = new byte[0];
        this.baseLength = 0;
        this.digest = computeChecksum ? SVNFileUtil.md5() : null;
    }

    public OutputStream textDeltaChunk(SVNDiffWindow window) throws SVNException {
        try {
            long end = window.getSourceViewOffset() + window.getSourceViewLength();
            while (baseLength < end) {
                if (baseBuffer.length < end) baseBuffer = java.util.Arrays.copyOf(baseBuffer, (int) Math.max(end, baseBuffer.length * 2L));
                int n = base.read(baseBuffer, baseLength, (int) (end - baseLength));
                if (n < 0) break;
                baseLength += n;
            }
            byte[] source = new byte[window.getSourceViewLength()];
            int offset = (int) window.getSourceViewOffset();
            System.arraycopy(baseBuffer, offset, source, 0, Math.max(0, Math.min(source.length, baseLength - offset)));
            byte[] result = window.apply(source);
            target.write(result);
            if (digest != null) digest.update(result);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } catch (RuntimeException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(185001), "Invalid svndiff window: " + e), e);
        }
        return SVNFileUtil.DUMMY_OUT;
    }

    /** Reads the rest of the base (so a checksum stream around it sees all of it) and returns the hex MD5 of the result. */
    public String textDeltaEnd() throws SVNException {
        try {
            byte[] buffer = new byte[65536];
            while (base.read(buffer) > 0) {
                // drain
            }
            target.flush();
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
        baseBuffer = new byte[0];
        baseLength = 0;
        return digest == null ? null : SVNFileUtil.toHex(digest.digest());
    }
}
