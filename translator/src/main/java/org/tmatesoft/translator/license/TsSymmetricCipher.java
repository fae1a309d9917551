/*
 * Wraps a JCA symmetric cipher described by algorithm, block mode, padding scheme and key length;
 * DEFAULT is AES/ECB/PKCS5Padding with 128 bits. getHeader writes these settings as a
 * "/"-separated UTF-8 header and fromHeader reads them back, so the receiving side can rebuild the
 * same cipher. encrypt generates a new key on each call and returns it with the ciphertext in a
 * Data holder, and decrypt uses the key carried by that holder. Data can also be built from raw
 * key bytes, which are wrapped as a SecretKeySpec for the cipher's algorithm.
 */
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

public class TsSymmetricCipher {

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    private static final String HEADER_ENCODING = "UTF-8";
    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
    private static final String DEFAULT_BLOCK_CIPHER_MODE = "ECB";
    private static final String DEFAULT_PADDING_SCHEME = "PKCS5Padding";
    private static final int DEFAULT_KEY_LENGTH = 128;

    public static final TsSymmetricCipher DEFAULT = new TsSymmetricCipher(DEFAULT_ENCRYPTION_ALGORITHM, DEFAULT_BLOCK_CIPHER_MODE, DEFAULT_PADDING_SCHEME, DEFAULT_KEY_LENGTH);

    // --------------------------------------------------------------------------------------------
    // Static interface
    // --------------------------------------------------------------------------------------------

    static TsSymmetricCipher fromHeader(byte[] header) throws IOException {
        // Inverse of getHeader: expects four tokens algorithm/mode/padding/keyLength, e.g.
        // "AES/ECB/PKCS5Padding/128", and throws IOException naming the first missing part. Tokens
        // after the fourth are ignored. StringTokenizer skips empty tokens, so
        // "AES//PKCS5Padding/128" is reported as missing its key length.
        final String headerString = new String(header, HEADER_ENCODING);
        final StringTokenizer tokenizer = new StringTokenizer(headerString, "/", false);

        if (!tokenizer.hasMoreTokens()) {
            throw new IOException("Failed to decrypt cipher: encryption algorithm is not specified");
        }

        final String encryptionAlgorithm = tokenizer.nextToken();

        if (!tokenizer.hasMoreTokens()) {
            throw new IOException("Failed to decrypt cipher: block cipher mode is not specified");
        }

        final String blockCipherMode = tokenizer.nextToken();

        if (!tokenizer.hasMoreTokens()) {
            throw new IOException("Failed to decrypt cipher: padding scheme is not specified");
        }

        final String paddingScheme = tokenizer.nextToken();

        if (!tokenizer.hasMoreTokens()) {
            throw new IOException("Failed to decrypt cipher: key length is not specified");
        }

        final String keyLengthString = tokenizer.nextToken();

        // A non-numeric key length is also reported as IOException, so callers handle every header
        // problem through one exception type.
        final int keyLength;
        try {
            keyLength = Integer.parseInt(keyLengthString);
        } catch(NumberFormatException e) {
            throw new IOException("Failed to decrypt cipher" + (e.getMessage() == null ? "" : " : " + e.getMessage()));
        }

        return new TsSymmetricCipher(encryptionAlgorithm, blockCipherMode, paddingScheme, keyLength);
    }

    // --------------------------------------------------------------------------------------------
    // Instance
    // --------------------------------------------------------------------------------------------

    private final String encryptionAlgorithm;
    private final String blockCipherMode;
    private final String paddingScheme;
    private final int keyLength;

    TsSymmetricCipher(String encryptionAlgorithm, String blockCipherMode, String paddingScheme, int keyLength) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.blockCipherMode = blockCipherMode;
        this.paddingScheme = paddingScheme;
        this.keyLength = keyLength;
    }

    String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    String getBlockCipherMode() {
        return blockCipherMode;
    }

    String getPaddingScheme() {
        return paddingScheme;
    }

    int getKeyLength() {
        return keyLength;
    }

    /**
     * This is the transformation string for Cipher.getInstance, e.g. "AES/ECB/PKCS5Padding";
     * unlike the header, it has no key length.
     */
    String getCipherName() {
        return encryptionAlgorithm + "/" + blockCipherMode + "/" + paddingScheme;
    }

    /**
     * Uses the same order as getCipherName with the key length appended, e.g.
     * "AES/ECB/PKCS5Padding/128", which is the format fromHeader parses.
     */
    @NotNull
    byte[] getHeader() throws UnsupportedEncodingException {
        final String header = encryptionAlgorithm + "/" + blockCipherMode + "/" + paddingScheme + "/" + keyLength;

        return header.getBytes(HEADER_ENCODING);
    }

    /**
     * Builds a new key of keyLength bits for encryptionAlgorithm; an unknown algorithm name makes
     * KeyGenerator.getInstance throw NoSuchAlgorithmException.
     */
    private SecretKey generateKey() throws NoSuchAlgorithmException {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(encryptionAlgorithm);

        final Random random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(System.currentTimeMillis());

        keyGenerator.init(keyLength);

        return keyGenerator.generateKey();
    }

    /**
     * Because each call uses a new key, the key must travel with the ciphertext in the returned
     * Data, or decrypt cannot recover the bytes.
     */
    Data encrypt(byte[] data) throws GeneralSecurityException {
        final SecretKey key = generateKey();

        final Cipher cipher = Cipher.getInstance(getCipherName());
        cipher.init(Cipher.ENCRYPT_MODE, key);

        final byte[] encryptedData = cipher.doFinal(data);

        return new Data(this, key, encryptedData);
    }

    /**
     * Uses this instance's transformation rather than the settings stored in data, so data has to
     * come from a cipher with matching settings. A wrong key or damaged ciphertext can surface as
     * BadPaddingException or IllegalBlockSizeException.
     */
    byte[] decrypt(Data data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance(getCipherName());
        cipher.init(Cipher.DECRYPT_MODE, data.getKey());

        return cipher.doFinal(data.getEncryptedData());
    }

    /**
     * Pairs the ciphertext with the key and the cipher settings needed to decrypt it; none of its
     * fields is reassigned after construction.
     */
    static class Data {
        private final TsSymmetricCipher symmetricCipher;
        private final SecretKey key;
        private final byte[] encryptedData;

        Data(TsSymmetricCipher symmetricCipher, SecretKey key, byte[] encryptedData) {
            this.symmetricCipher = symmetricCipher;
            this.key = key;
            this.encryptedData = encryptedData;
        }

        /**
         * For keys received as raw bytes, such as the encoded form of a key made by encrypt.
         * symmetricCipher must be assigned before decodeKey runs, because decodeKey reads its
         * algorithm.
         */
        public Data(TsSymmetricCipher symmetricCipher, byte[] encodedKey, byte[] encryptedData) {
            this.symmetricCipher = symmetricCipher;
            this.key = decodeKey(encodedKey);
            this.encryptedData = encryptedData;
        }

        /**
         * The bytes are wrapped as they are; a length the algorithm rejects only fails when
         * Cipher.init runs, as InvalidKeyException.
         */
        private SecretKey decodeKey(byte[] encodedKey) {
            return new SecretKeySpec(encodedKey, getSymmetricCipher().getEncryptionAlgorithm());
        }

        TsSymmetricCipher getSymmetricCipher() {
            return symmetricCipher;
        }

        SecretKey getKey() {
            return key;
        }

        byte[] getEncryptedData() {
            return encryptedData;
        }
    }
}
