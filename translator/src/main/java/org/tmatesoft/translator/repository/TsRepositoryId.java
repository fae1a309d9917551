/*
 * Identifies a repository by a 40-digit hex string, either derived as the SHA-1 digest of "UUID:"
 * plus its UUID or parsed back from such a string. Instances compare and hash by that string, and
 * toString returns it, so fromString can read it back.
 */
package org.tmatesoft.translator.repository;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jgit.lib.ObjectId;

import org.tmatesoft.translator.util.TsException;

public class TsRepositoryId {

    private static final String DIGEST_ALGORITHM = "SHA-1";

    private final String value;

    public static TsRepositoryId forRepository(String uuid) throws TsException {
        final String str = "UUID:" + uuid;

        byte[] bytes;

        try {
            // Every Java platform must support UTF-8, so the default-encoding fallback does not
            // run in practice.
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }

        final MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw TsException.wrap(e);
        }

        digest.update(bytes);

        // The 20-byte SHA-1 digest becomes an ObjectId, whose name is its lowercase 40-digit hex
        // form.
        final ObjectId id = ObjectId.fromRaw(digest.digest());

        return new TsRepositoryId(id.name());
    }

    public static TsRepositoryId fromString(String value) throws TsException {
        // Only strings JGit accepts as a full object id, 40 hex digits, pass.
        if (!ObjectId.isId(value)) {
            throw TsException.create("Invalid repository id '%s'", value);
        }

        return new TsRepositoryId(value);
    }

    private TsRepositoryId(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsRepositoryId that = (TsRepositoryId) o;

        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
