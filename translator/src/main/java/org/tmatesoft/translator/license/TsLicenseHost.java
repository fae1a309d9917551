/*
 * Holds one process-wide host instance that a subclass registers through init. The host supplies
 * the logging and exception-building hooks that TsLicenseException calls. digestToString turns the
 * first 20 bytes of a digest into 40 lowercase hex characters, working in five big-endian 32-bit
 * blocks.
 */
package org.tmatesoft.translator.license;

public abstract class TsLicenseHost {

    private static TsLicenseHost instance = null;
    public static TsLicenseHost getInstance() {
        return instance;
    }
    protected static void init(TsLicenseHost inst) {
        instance = inst;
    }

    public abstract void logInfo(Throwable t, String format, Object... args);

    public abstract Throwable createUserException(String format, Object... args);

    public abstract Throwable createException(String format, Object... args);

    public abstract Throwable wrap(Throwable e, String format, Object... args);

    /**
     * Reads the digest as five 4-byte blocks, so it needs at least 20 bytes; any bytes after that
     * are ignored.
     */
    public static String digestToString(byte[] digest) {
        int H0 = decodeInt32(digest, 0);
        int H1 = decodeInt32(digest, 4);
        int H2 = decodeInt32(digest, 8);
        int H3 = decodeInt32(digest, 12);
        int H4 = decodeInt32(digest, 16);

        char[] chr = new char[5 * 4 * 2];

        formatHexChar(chr, 0, H0);
        formatHexChar(chr, 8, H1);
        formatHexChar(chr, 16, H2);
        formatHexChar(chr, 24, H3);
        formatHexChar(chr, 32, H4);

        return new String(chr);
    }

    private static final char[] hexchar = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Big-endian: the & 0xff masks stop sign extension of the lower bytes, and the first byte's
     * sign bits are pushed out by the 24-bit shift; bytes 00 00 01 FF give 511.
     */
    private static int decodeInt32(byte[] intbuf, int offset) {
        int r = ((((int) intbuf[ offset    ]) << 24
                | ((int) intbuf[ offset + 1] & 0xff) << 16)
                | ((int) intbuf[ offset + 2] & 0xff) << 8)
                | ((int) intbuf[ offset + 3] & 0xff);
        return r;
    }

    /**
     * Fills eight characters from right to left. The unsigned shift lets negative values end after
     * eight nibbles, and the remaining slots are padded with '0'; 511 becomes "000001ff".
     */
    static void formatHexChar(char[] dst, int start, int value) {
        int pos = start + 7;
        while (pos >= start && value != 0) {
            dst[pos--] = hexchar[value & 0xf];
            value >>>= 4;
        }
        while (pos >= start) {
            dst[pos--] = '0';
        }
    }
    
}
