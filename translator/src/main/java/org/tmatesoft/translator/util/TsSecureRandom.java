/*
 * Produces random bytes by hashing a 20-byte state together with a running counter. The
 * constructor derives the state from a 32-byte seed, and engineSetSeed folds more bytes into it.
 * engineNextBytes turns the state and counter into output and then moves the state forward. Both
 * state-changing methods are synchronized because they share the one MessageDigest and the state.
 */
package org.tmatesoft.translator.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The SHA1PRNG that TsSecurityProvider registers: a SHA-1 hash chain that never blocks. It is
 * seeded from /dev/urandom where that exists, otherwise from the JDK's strong generator, with the
 * clocks mixed in, and any seed given later is mixed in.
 */
public class TsSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    private final MessageDigest digest;
    private byte[] state;
    private long counter;

    public TsSecureRandom() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        state = digest.digest(initialSeed());
    }

    @Override
    protected synchronized void engineSetSeed(byte[] seed) {
        // The new state hashes the old one together with the seed, so an added seed is mixed in
        // rather than replacing what is there.
        digest.update(state);
        digest.update(seed);
        state = digest.digest();
    }

    @Override
    protected synchronized void engineNextBytes(byte[] bytes) {
        int offset = 0;
        // Each pass emits one SHA-1 block of state plus counter. A 32-byte request takes a full
        // 20-byte block and 12 bytes of a second one, and the counter advances by two.
        while (offset < bytes.length) {
            digest.update(state);
            digest.update(longToBytes(counter++));
            final byte[] block = digest.digest();
            final int length = Math.min(block.length, bytes.length - offset);
            System.arraycopy(block, 0, bytes, offset, length);
            offset += length;
        }
        // The state is rehashed with the next counter value after every call, so the state that
        // produced this output is not kept.
        digest.update(state);
        state = digest.digest(longToBytes(counter));
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Seed bytes come from this generator's own output, not from a fresh source.
        final byte[] seed = new byte[numBytes];
        engineNextBytes(seed);
        return seed;
    }

    private static byte[] initialSeed() {
        final byte[] seed = new byte[32];
        InputStream in = null;
        try {
            in = new FileInputStream("/dev/urandom");
            int offset = 0;
            while (offset < seed.length) {
                final int read = in.read(seed, offset, seed.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        } catch (IOException e) {
            // no /dev/urandom: take the seed from the JDK's strong generator instead
            try {
                SecureRandom.getInstanceStrong().nextBytes(seed);
            } catch (NoSuchAlgorithmException unavailable) {
                throw new IllegalStateException(e);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        // XORing the two clocks together changes only the first 8 of the 32 seed bytes.
        final byte[] time = longToBytes(System.nanoTime() ^ System.currentTimeMillis());
        for (int i = 0; i < time.length; i++) {
            seed[i] ^= time[i];
        }
        return seed;
    }

    private static byte[] longToBytes(long value) {
        // Little-endian: value 1 gives a 1 followed by seven zero bytes.
        final byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }
}
