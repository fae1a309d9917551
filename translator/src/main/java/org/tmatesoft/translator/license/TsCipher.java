/*
 * Turns a UTF-8 string into a multi-line text block and back, using a symmetric cipher for the
 * payload and modular exponentiation for the symmetric cipher's header and key. In encrypt mode,
 * encrypt runs the text through TsSymmetricCipher. It packs the cipher header, a zero byte and the
 * encoded secret key into one integer and raises it to the version's private exponent. format then
 * writes a two-character version tag, that integer, a '@' and the payload, all as TsKeyGenerator
 * text. decrypt needs no keys up front: it reads the tag to pick a TsCipherVersion from the
 * caller's set, undoes the exponentiation with the public exponent and rebuilds the symmetric
 * cipher from the recovered header.
 */
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are immutable, and the mode is fixed by which factory made them; in decrypt mode both
 * fields are null.
 */
public class TsCipher {

    /**
     * Charset used both to turn the input text into bytes and to rebuild the text after
     * decryption, so the two directions agree.
     */
    private static final String DATA_ENCODING = "UTF-8";
    /**
     * Ends the header segment; format also appends one after the payload before padding, and
     * decrypt uses that second one to cut the padding off.
     */
    static final char SEGMENTS_SEPARATOR = '@';

    static final char[] PRESERVED_CHARACTERS = {
            '-',
            '+',
            '/'
    };

    /**
     * Width of each output line; the last line is filled up to this width with random table
     * characters.
     */
    private static final int LINE_WIDTH = 60;

    /**
     * Null in decrypt mode, where the version is taken from the input text instead.
     */
    private final @Nullable TsCipherVersion version;
    private final @Nullable TsSymmetricCipher symmetricCipher;

    /**
     * Builds an instance that can encrypt; encrypt still needs the version to carry a private key.
     */
    public static @NotNull TsCipher createEncryptMode(@NotNull TsCipherVersion version,
                                                      @NotNull TsSymmetricCipher symmetricCipher) {
        return new TsCipher(version, symmetricCipher);
    }

    /**
     * Neither field is set, so encrypt fails with an IOException, while decrypt works because it
     * takes everything from its arguments.
     */
    public static @NotNull TsCipher createDecryptMode() {
        return new TsCipher(null, null);
    }

    private TsCipher(@Nullable TsCipherVersion version, @Nullable TsSymmetricCipher symmetricCipher) {
        this.version = version;
        this.symmetricCipher = symmetricCipher;
    }

    /**
     * Text encrypting algorithm:
     * <p/>
     * 1. Convert data to raw data array
     * 2. Encrypt data symmetrically giving TsSym to obtain {encrypted data; secret key} pair
     * 3. Convert secret key to byte array
     * 4. Create TsSymDataHeader consisting of symmetric cipher header and secret key bytes
     * 5. Encrypt symmetric data header asymmetrically giving TsASym
     * 6. Format result by merging encrypted data and asymmetric header
     *
     * @param data source data to encrypt
     * @return encrypted source data
     * @throws IOException                      if i/o failed
     * @throws GeneralSecurityException         if any security error occurred
     */
    public String encrypt(String data) throws IOException, GeneralSecurityException {
        if (version == null || symmetricCipher == null) {
            throw new IOException("Cipher is not in encryption mode");
        }

        // The license versions in TsCipherVersion are built without a private key, so only a
        // version that has one can produce output.
        if (version.getPrivateKey() == null) {
            throw new IOException("Private key is missing");
        }

        byte[] rawData = getRawDataFromString(data);

        // The returned Data carries the cipher, its secret key and the encrypted bytes; format and
        // the header step below use all three.
        TsSymmetricCipher.Data symmetricData = symmetricCipher.encrypt(rawData);

        BigInteger asymmetricData = encryptAsymmetrically(symmetricData);
        return format(symmetricData, asymmetricData);
    }

    private BigInteger encryptAsymmetrically(TsSymmetricCipher.Data data) throws IOException {
        byte[] header = getSymmetricDataHeader(data);
        return encryptAsymmetrically(header);
    }

    /**
     * Reads the header bytes as an integer and raises it to the private exponent modulo the
     * version's modulus; decryptAsymmetrically undoes this with the public exponent.
     */
    private BigInteger encryptAsymmetrically(byte[] data) throws IOException {
        if (version == null) {
            throw new IOException("Cipher is not in encryption mode");
        }

        BigInteger keyInteger = TsKeyGenerator.getBigIntegerFromByteArray(data);
        if (keyInteger.compareTo(BigInteger.ZERO) <= 0) {
            throw new IOException("Plain data is zero, it never should happen");
        }

        // A value at or above the modulus would come back reduced after decryption, yielding
        // different bytes, so only values strictly between zero and the modulus are accepted.
        if (keyInteger.compareTo(version.getModulus()) >= 0) {
            throw new IOException("Plain data is more than modulus, try again");
        }

        return keyInteger.modPow(version.getPrivateKey(), version.getModulus());
    }

    /**
     * Layout is cipher header, one zero byte, then the encoded key; with a 3-byte header and a
     * 16-byte key the result is 20 bytes with the zero at index 3. decrypt splits at the first
     * zero byte, so this relies on the header holding none.
     */
    private byte[] getSymmetricDataHeader(TsSymmetricCipher.Data data) throws IOException {
        byte[] cipherHeader = data.getSymmetricCipher().getHeader();
        byte[] encodedKey = data.getKey().getEncoded();
        if (encodedKey == null) {
            throw new IOException("Failed to encode secret key");
        }

        byte[] dataHeader = new byte[cipherHeader.length + 1 + encodedKey.length];
        System.arraycopy(cipherHeader, 0, dataHeader, 0, cipherHeader.length);
        dataHeader[cipherHeader.length] = 0;
        System.arraycopy(encodedKey, 0, dataHeader, cipherHeader.length + 1, encodedKey.length);

        return dataHeader;
    }

    /**
     * Encodes the format as two characters whose values differ by the format, so the tag varies
     * between outputs but decodes to one number. With a random 5 and format 9, the values are 5
     * and 14, and decrypt recovers 14 - 5 = 9.
     */
    private String getFormatAsRandomizedString() throws IOException {
        Random random = new Random();
        int randomInt = random.nextInt(TsKeyGenerator.TABLE_SIZE / 2);
        BigInteger first = BigInteger.valueOf(randomInt);
        BigInteger second = first.add(BigInteger.valueOf(version.getFormat()));
        String firstPart = TsKeyGenerator.getStringFromBigInteger(first);
        String secondPart = TsKeyGenerator.getStringFromBigInteger(second);
        // Each value must encode to exactly one character, or decrypt would take the wrong two
        // characters as the tag.
        if (firstPart.length() > 1 || secondPart.length() > 1) {
            throw new IOException("Invalid format string [" + firstPart+ ", " + secondPart + "]");
        }
        return firstPart + secondPart;
    }

    /**
     * Yields one table character for padding; the length check keeps each call adding exactly one
     * character, so the padding count in format comes out right.
     */
    private String generateRandomChar(int max) throws IOException {
        max = Math.max(max, TsKeyGenerator.TABLE_SIZE - 1);

        Random random = new Random();
        int randomInt = random.nextInt(max);
        String singleCharString = TsKeyGenerator.getStringFromBigInteger(BigInteger.valueOf(randomInt));
        if (singleCharString.length() > 1) {
            throw new IOException("Failed to decode big integer into single char '" + singleCharString + "'");
        }
        return singleCharString;
    }

    /**
     * Reverses getFormatAsRandomizedString: the second character's value minus the first gives the
     * format, which is then looked up in possibleVersions. An unknown format throws IOException.
     */
    private TsCipherVersion getCipherVersionFromRandomizedString(String string,
                                                                 Set<TsCipherVersion> possibleVersions)
            throws IOException {
        if (string.length() > 2) {
            throw new IOException("Invalid format string");
        }
        BigInteger first = TsKeyGenerator.getBigIntegerFromString(string.substring(0, 1));
        BigInteger second = TsKeyGenerator.getBigIntegerFromString(string.substring(1));
        int format = second.subtract(first).intValue();
        return TsCipherVersion.getCipherVersion(format, possibleVersions);
    }

    /**
     * Before wrapping, the buffer holds the tag, the header integer as text, '@', then the payload
     * integer as text.
     */
    private String format(TsSymmetricCipher.Data symmetricData, BigInteger asymmetricData) throws IOException {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getFormatAsRandomizedString());

        String asymmetricDataString = TsKeyGenerator.getStringFromBigInteger(asymmetricData);
        buffer.append(asymmetricDataString);
        buffer.append(SEGMENTS_SEPARATOR);

        // The encrypted payload bytes become an integer and then table text, just as the header
        // does.
        BigInteger symmetricDataInteger = TsKeyGenerator.getBigIntegerFromByteArray(symmetricData.getEncryptedData());
        String symmetricDataString = TsKeyGenerator.getStringFromBigInteger(symmetricDataInteger);
        buffer.append(symmetricDataString);

        // break into lines of LINE_WIDTH and pad the last line with random characters
        int i;
        // Inserts a newline at each multiple of LINE_WIDTH while the buffer grows, including one
        // at index 0 that trim removes at the end; i finishes equal to the final buffer length.
        for (i = 0; i < buffer.length(); i++) {
            if (i % LINE_WIDTH == 0) {
                buffer.insert(i, '\n');
            }
        }

        // The second '@' marks where real data ends, so decrypt can ignore the random padding
        // after it; it is left out when the length already lands on a multiple.
        if (i % LINE_WIDTH != 0) {
            buffer.append(SEGMENTS_SEPARATOR);
            i++;
        }

        // Example: a length of 130 plus the '@' gives 131, and 131 % 60 is 11, so 60 - 11 = 49
        // random characters follow. The outer modulo turns an exact fit into zero.
        int symbolsMissing = (LINE_WIDTH - i % LINE_WIDTH) % LINE_WIDTH;
        if (symbolsMissing != 0) {
            for (int j = 0; j < symbolsMissing; j++) {
                buffer.append(generateRandomChar(TsKeyGenerator.TABLE_SIZE - 1));
            }
        }

        // trim drops the newline inserted at index 0.
        return buffer.toString().trim();
    }

    /**
     * Line breaks are stripped first, so rewrapped text or CRLF endings still parse. The first two
     * characters are the version tag, the header segment runs to the first '@', and the payload
     * runs to the next '@' or the end.
     */
    public String decrypt(String formattedData, Set<TsCipherVersion> possibleVersions)
            throws IOException,
            IllegalBlockSizeException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            BadPaddingException {
        formattedData = formattedData.replaceAll("\n", "");
        formattedData = formattedData.replaceAll("\r", "");
        if (formattedData.length() < 4) {
            throw new IOException("The registration key is too short");
        }
        String formatString = formattedData.substring(0, 2);
        TsCipherVersion version = getCipherVersionFromRandomizedString(formatString, possibleVersions);

        int firstSegmentSeparatorIdx = formattedData.indexOf(SEGMENTS_SEPARATOR);
        // Index 3 or more means the header segment holds at least one character after the
        // two-character tag.
        if (firstSegmentSeparatorIdx < 3) {
            throw new IOException("Invalid registration key formatting");
        }

        // Requires at least three characters after the first '@'.
        if (firstSegmentSeparatorIdx + 3 >= formattedData.length()) {
            throw new IOException("Invalid registration key formatting");
        }

        String firstSegment = formattedData.substring(2, firstSegmentSeparatorIdx);
        String secondSegment;
        // A second '@' is present when format padded the last line; everything from it on is
        // padding and is dropped.
        int secondSegmentSeparatorIdx = formattedData.indexOf(SEGMENTS_SEPARATOR, firstSegmentSeparatorIdx + 1);

        if (secondSegmentSeparatorIdx < 0) {
            secondSegment = formattedData.substring(firstSegmentSeparatorIdx + 1);
        } else {
            secondSegment = formattedData.substring(firstSegmentSeparatorIdx + 1, secondSegmentSeparatorIdx);
        }

        return decrypt(version, firstSegment, secondSegment);
    }

    /**
     * Undoes format and encrypt in reverse order. The header integer is turned back into bytes
     * with the public exponent and split into cipher header and secret key. The payload text is
     * then turned into bytes and run through the symmetric cipher.
     */
    private String decrypt(TsCipherVersion version, String firstSegment, String secondSegment)
            throws IOException,
            IllegalBlockSizeException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            BadPaddingException {
        BigInteger asymmetricDataInteger = TsKeyGenerator.getBigIntegerFromString(firstSegment);
        byte[] asymmetricDecryptedData = decryptAsymmetrically(version, asymmetricDataInteger);

        // The first zero byte separates the cipher header from the key, matching the layout built
        // by getSymmetricDataHeader.
        int separatorIdx = -1;
        for (int i = 0; i < asymmetricDecryptedData.length; i++) {
            if (asymmetricDecryptedData[i] == 0) {
                separatorIdx = i;
                break;
            }
        }

        // Without a zero byte the bytes cannot be split into header and key, so the input is
        // rejected.
        if (separatorIdx < 0) {
            throw new IOException("Invalid registration key: broken header");
        }

        byte[] cipherHeader = new byte[separatorIdx];
        byte[] encodedKey = new byte[asymmetricDecryptedData.length - cipherHeader.length - 1];
        System.arraycopy(asymmetricDecryptedData, 0, cipherHeader, 0, cipherHeader.length);
        System.arraycopy(asymmetricDecryptedData, cipherHeader.length + 1, encodedKey, 0, encodedKey.length);

        // fromHeader rebuilds the symmetric cipher from the recovered header bytes, so this
        // instance's own fields are never consulted.
        TsSymmetricCipher symmetricCipher = TsSymmetricCipher.fromHeader(cipherHeader);
        BigInteger encryptedDataInteger = TsKeyGenerator.getBigIntegerFromString(secondSegment);
        byte[] encryptedData = TsKeyGenerator.getByteArrayFromBigInteger(encryptedDataInteger);

        TsSymmetricCipher.Data symmetricCipherData = new TsSymmetricCipher.Data(symmetricCipher, encodedKey, encryptedData);
        byte[] decryptedData = symmetricCipher.decrypt(symmetricCipherData);

        return getStringFromRawData(decryptedData);
    }

    /**
     * Public-exponent counterpart of encryptAsymmetrically; the version comes from the input tag,
     * not from this instance.
     */
    private byte[] decryptAsymmetrically(TsCipherVersion version, BigInteger encryptedInteger) {
        BigInteger plainInteger = encryptedInteger.modPow(version.getPublicKey(), version.getModulus());

        return TsKeyGenerator.getByteArrayFromBigInteger(plainInteger);
    }

    private byte[] getRawDataFromString(String data) throws UnsupportedEncodingException {
        return data.getBytes(DATA_ENCODING);
    }

    private String getStringFromRawData(byte[] rawData) throws UnsupportedEncodingException {
        return new String(rawData, DATA_ENCODING);
    }

}
