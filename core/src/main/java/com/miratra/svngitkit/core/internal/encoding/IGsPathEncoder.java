package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.exceptions.GsException;

import org.jetbrains.annotations.NotNull;

/**
 * Converts paths between their Git byte representation and their SVN string representation.
 *
 * <p>Use {@link GsPathPercentEncoder} to percent-encode characters that cannot be represented.</p>
 * <p>Use {@link GsPathEncoder} if you're sure your files have valid names for SVN.</p>
 */
public interface IGsPathEncoder {
    String NONE_ENCODING_NAME = "none";
    /**
     * Uses the platform default charset both ways and does no escaping; toGitEncodedString returns
     * its input unchanged.
     */
    IGsPathEncoder DEFAULT = new IGsPathEncoder() {
        @Override
        @NotNull
        public byte[] toGitEncoding(@NotNull String path) {
            return path.getBytes();
        }

        @Override
        @NotNull
        public String toSvnEncoding(@NotNull byte[] path) {
            return new String(path);
        }

        public String toGitEncodedString(String s) {
            return s;
        }
    };

    /**
     * Turns an SVN path string into the bytes stored in Git.
     */
    @NotNull
    byte[] toGitEncoding(@NotNull String path) throws GsException;

    /**
     * Turns bytes stored in Git into an SVN path string.
     */
    @NotNull
    String toSvnEncoding(@NotNull byte[] path) throws GsException;

    String toGitEncodedString(String s) throws GsException;

}
