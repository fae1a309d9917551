// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/** Computes a digest (MD5 unless another algorithm is named) of the bytes read; getDigest() gives it in hex. */
public class SVNChecksumInputStream extends java.io.FilterInputStream {
    private final MessageDigest digest;
    private String hex;

    protected SVNChecksumInputStream() {
        super(null);
        this.digest = SVNFileUtil.md5();
    }

    public SVNChecksumInputStream(java.io.InputStream source, String algorithmOrNull) {
        super(source);
        MessageDigest messageDigest;
        try {
            messageDigest = algorithmOrNull == null ? SVNFileUtil.md5() : MessageDigest.getInstance(algorithmOrNull);
        } catch (NoSuchAlgorithmException e) {
            messageDigest = SVNFileUtil.md5();
        }
        this.digest = messageDigest;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) digest.update((byte) b);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        if (n > 0) digest.update(buffer, offset, n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) break;
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() { return false; }

    /** Hex digest of the bytes read so far (fixed once taken). */
    public String getDigest() {
        if (hex == null) hex = SVNFileUtil.toHex(digest.digest());
        return hex;
    }
}
