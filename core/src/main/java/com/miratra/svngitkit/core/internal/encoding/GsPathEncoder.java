/*
 * Converts paths between Java strings and Git bytes using one charset, UTF-8 when none is given,
 * with no escaping of any kind.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A default implementation of path encoder that does not support SVN escaping.
 */
public class GsPathEncoder
        implements IGsPathEncoder {
    private final String encoding;

    /**
     * A null name selects UTF-8; other names aren't checked until a conversion runs and fails
     * there.
     */
    public GsPathEncoder(@Nullable String workingTreePathNameEncoding) {
        if (workingTreePathNameEncoding == null) {
            this.encoding = "UTF-8";
        } else {
            this.encoding = workingTreePathNameEncoding;
        }
    }

    @Override
    @NotNull
    public byte[] toGitEncoding(@NotNull String path) throws GsException {
        try {
            // String.getBytes replaces characters the charset can't map instead of failing, so the
            // result isn't always reversible by toSvnEncoding.
            return path.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw GsException.wrap(e);
        }
    }

    @Override
    @NotNull
    public String toSvnEncoding(@NotNull byte[] path) throws GsException {
        try {
            return new String(path, encoding);
        } catch (UnsupportedEncodingException e) {
            throw GsException.wrap(e);
        }
    }

    /**
     * Round-trips through the same charset, so the result shows which characters survive Git
     * encoding.
     */
    public String toGitEncodedString(String s) throws GsException {
        try {
            return new String(toGitEncoding(s), encoding);
        } catch (UnsupportedEncodingException e) {
            throw GsException.wrap(e);
        }
    }
}
