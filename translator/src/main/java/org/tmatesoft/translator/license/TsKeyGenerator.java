/*
 * Creates, stores and checks a pair of RSA-style keys that share one modulus, and turns large
 * integers into short strings built from the characters in TABLE. generateKeys fills the modulus
 * and both exponents. writeKeys stores each key beside the modulus as two encoded lines in its own
 * UTF-8 file, and readKeys loads them back through getBigIntegerFromString. testKeys raises a
 * number to one exponent and then the other, modulo the same modulus, to confirm the pair undo
 * each other. main runs the whole cycle and tests it a hundred times.
 */
package org.tmatesoft.translator.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/*
 * Utility class for keys generation, test and parsing.
 */
@SuppressWarnings("WeakerAccess")
public class TsKeyGenerator {

    //template for the keys view with chars-only
    private static final char[] TABLE = new char[]{
        '1', 'X', 'D', 'R', 'b', 'h', 'u', '8', 'L', 'p',
        'q', '2', 'C', 'F', 'T', 'n', 'j', 'i', '9', 'P',
        'a', 'w', '3' , 'V',  'G', 'Y', 'm', 'k', 'o', 'z',
         's', 'e', '4', 'B', 'H', 'U', 'Q','x', 'd', 'r',
        '5', 'N',  'J', 'I', 'l', '0', 'A','W', 'c', 'f',
        't', '6', 'M', 'K','O', 'Z', 'S', 'E', 'v', 'g',
        'y', '7'
    };
    /**
     * Returns the same array instance, so writing into it changes how every key is encoded and
     * parsed.
     */
    static public char[] getKeyCharsTable() {
        return TABLE;
    }

    /**
     * Number base of the string encoding; TABLE holds 62 characters, so each character is one
     * base-62 digit.
     */
    static final int TABLE_SIZE = TABLE.length;
    static final BigInteger TABLE_SIZE_BIG_INTEGER = BigInteger.valueOf(TABLE_SIZE);

    /**
     * Certainty passed to the BigInteger prime constructor: the chance that a generated number is
     * composite is at most 2^-256.
     */
    private static final int STRENGTH = 256;
    /**
     * Bit length of each prime and of each random test value.
     */
    private static final int BIT_LENGTH = 512;
    private static final String KEY_FILE_ENCODING = "UTF-8";

    public static void main(String[] args) 
        throws NoSuchAlgorithmException, IOException {

        TsKeyGenerator kpair = new TsKeyGenerator();
        kpair.generateKeys();

        File privateKeyFile = new File("private.key");
        File publicKeyFile = new File("public.key");

        kpair.writeKeys(privateKeyFile, publicKeyFile);

        boolean allTestsPassed = true;
        // Each round builds a new instance and reads the keys from disk, so the write/read
        // encoding is tested along with the arithmetic.
        for (int i = 0; i < 100; i++) {
            TsKeyGenerator testKpair = new TsKeyGenerator();
            testKpair.readKeys(privateKeyFile, publicKeyFile);

            print("Test #%s: ", i);
            BigInteger test = testKpair.generateNextRandom();
            print(test);
            boolean passed = testKpair.testKeys(test);
            if (passed) {
                println(" OK");
            } else {
                println(" FAIL");
            }
            allTestsPassed &= passed;
        }
        if (allTestsPassed) {
            println("All tests passed");
        } else {
            println("Some tests failed");
        }

        println("Public key: %s", publicKeyFile.getAbsoluteFile());
        println("Private key: %s", privateKeyFile.getAbsoluteFile());
    }

    /**
     * The leading Byte.MAX_VALUE byte keeps the value positive and keeps leading zero bytes of the
     * payload, which BigInteger would otherwise drop; e.g. {0x00, 0x05} becomes 0x7F0005.
     */
    public static BigInteger getBigIntegerFromByteArray(byte[] bytes) {
        byte[] bytesNew = new byte[bytes.length + 1];
        bytesNew[0] = Byte.MAX_VALUE;
        System.arraycopy(bytes, 0, bytesNew, 1, bytes.length);
        return new BigInteger(bytesNew);
    }

    /**
     * Reverses getBigIntegerFromByteArray by dropping the first byte of toByteArray(); for
     * 0x7F0005 that gives back {0x00, 0x05}.
     */
    public static byte[] getByteArrayFromBigInteger(BigInteger bigInteger) {
        final byte[] bytesNew = bigInteger.toByteArray();
        byte[] bytes = new byte[bytesNew.length - 1];
        System.arraycopy(bytesNew, 1, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Reads the string as a base-62 number, most significant character first; an empty string
     * gives zero.
     */
    public static BigInteger getBigIntegerFromString(String string)
        throws IOException {
        BigInteger codeInt = BigInteger.ZERO;
        for (int i = 0; i < string.length(); i++) {
            final char charAt = string.charAt(i);

            // Stays -1 unless the character appears in TABLE, which is what triggers the error
            // below.
            int index = -1;
            for (int j = 0; j < TABLE.length; j++) {
                char c = TABLE[j];
                if (charAt == c) {
                    index = j;
                }
            }
            if (index < 0) {
                throw error("Invalid registration key");
            }

            // Horner step: with digits at indices 1 then 2 the value becomes 1*62+2 = 64.
            codeInt = codeInt.multiply(TABLE_SIZE_BIG_INTEGER);
            codeInt = codeInt.add(BigInteger.valueOf(index));
        }
        return codeInt;
    }
    
    /**
     * Repeated division by the table size yields digits from least significant upward; 64 gives
     * remainder 2 and then 1, so the result is TABLE[1] followed by TABLE[2].
     */
    public static String getStringFromBigInteger(BigInteger bigInteger) {
        StringBuilder buffer = new StringBuilder();
        BigInteger modSize = BigInteger.valueOf(TABLE.length);
        BigInteger current = bigInteger;
        // do-while so that zero still gives one character, TABLE[0], rather than an empty string.
        do {
            BigInteger rn = current.mod(modSize);
            current = current.divide(modSize);
            final int index = rn.intValue();
            final char ch = TABLE[index];
            buffer.insert(0, ch);
        } while (!current.equals(BigInteger.ZERO));
        return buffer.toString();
    }

    private static void print(String message, Object... args) {
        System.out.print(String.format(message, args));
    }
    private static void println(String message, Object... args) {
        System.out.println(String.format(message, args));
    }
    private static void print(BigInteger bigInteger) {
        System.out.print(getStringFromBigInteger(bigInteger));
    }
    private static void println(BigInteger bigInteger) {
        System.out.println(getStringFromBigInteger(bigInteger));
    }
    /**
     * Only builds the exception; callers throw it themselves.
     */
    private static IOException error(String message, Object... args) {
        return new IOException(String.format(message, args));
    }

    /**
     * All three stay null until generateKeys or the read methods run; encrypt, decrypt and
     * writeKeys need them set.
     */
    private final Random random;
    private BigInteger privateKey;
    private BigInteger publicKey;
    private BigInteger modulus;

    public TsKeyGenerator() throws NoSuchAlgorithmException {
        // left self-seeded so generated keys are not derivable from the clock
        random = SecureRandom.getInstance("SHA1PRNG");
        privateKey = null;
        publicKey = null;
        modulus = null;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }

    private void setPrivateKey(BigInteger privateKey) {
        this.privateKey = privateKey;
    }

    public BigInteger getPublicKey() {
        return publicKey;
    }

    private void setPublicKey(BigInteger publicKey) {
        this.publicKey = publicKey;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    private void setModulus(BigInteger modulus) {
        this.modulus = modulus;
    }

    /**
     * Uniform non-negative value below 2^512, always smaller than the modulus built from two
     * 512-bit primes.
     */
    private BigInteger generateNextRandom() {
        return new BigInteger(BIT_LENGTH, random);
    }

    /**
     * Probable prime of exactly BIT_LENGTH bits.
     */
    private BigInteger generateNextRandomPrime() {
        return new BigInteger(BIT_LENGTH, STRENGTH, random);
    }

    /**
     * Logs each step to stdout, then installs modulus m, private exponent w and public exponent v,
     * where v*w ≡ 1 (mod PHI).
     */
    public void generateKeys() throws IOException, NoSuchAlgorithmException {

        println("P = random():");
        BigInteger p = generateNextRandomPrime();
        println(p);

        println("Q = random():");
        BigInteger q = generateNextRandomPrime();
        println(q);

        println("MODULUS = P x Q:");
        // The product of two 512-bit primes has 1023 or 1024 bits.
        BigInteger m = p.multiply(q);
        println(m);

        println("PHI = (P - 1) x (Q - 1):");
        BigInteger pm1 = p.subtract(BigInteger.ONE);
        BigInteger qm1 = q.subtract(BigInteger.ONE);
        BigInteger phi = pm1.multiply(qm1);
        println(phi);

        println("V | V >= PHI & gcd(V, PHI) == 1:");
        BigInteger v;
        while (true) {
            v = generateNextRandomPrime();
            print("Trying ");
            print(v);
            // Accepts v only if it is below PHI and shares no factor with it, which guarantees the
            // modular inverse below exists.
            if (v.compareTo(phi) < 0 && v.gcd(phi).equals(BigInteger.ONE)) {
                println(" OK");
                break;
            }
            println("");
        }
        println("V:");
        println(v);

        println("W = V modInverse PHI:");
        // w satisfies v*w mod PHI = 1, so raising to w and then to v returns the original value
        // modulo m.
        BigInteger w = v.modInverse(phi);
        println(w);

        setModulus(m);
        setPrivateKey(w);
        setPublicKey(v);
    }

    /**
     * The round trip gives back the input only when test is below the modulus, which holds for
     * generateNextRandom values.
     */
    public boolean testKeys(BigInteger test) throws IOException {
        BigInteger etext = encrypt(test);
        BigInteger dtext = decrypt(etext);
        return dtext.equals(test);
    }

    /**
     * Uses the private exponent and throws InternalError, not IOException, when test shares a
     * factor with the modulus.
     */
    private BigInteger encrypt(BigInteger test) throws IOException {
        if (!test.gcd(getModulus()).equals(BigInteger.ONE)) {
            throw new InternalError("Encryption due to arithmetic problems not possible.");
        }
        return test.modPow(getPrivateKey(), getModulus());
    }

    /**
     * Undoes encrypt by raising to the public exponent.
     */
    private BigInteger decrypt(BigInteger etext) throws IOException {
        return etext.modPow(getPublicKey(), getModulus());
    }

    private BufferedReader createReader(File privateKey) 
        throws FileNotFoundException, UnsupportedEncodingException {
        return new BufferedReader(
            new InputStreamReader(
                new FileInputStream(privateKey), KEY_FILE_ENCODING));
    }

    /**
     * Both files set the modulus; the public file is read second, so its modulus is the one kept.
     */
    public void readKeys(File privateKeyFile, File publicKeyFile) throws IOException {
        readPrivateKey(privateKeyFile);
        readPublicKey(publicKeyFile);
    }

    /**
     * The file must hold the encoded private exponent on line one and the encoded modulus on line
     * two; further lines are ignored.
     */
    public void readPrivateKey(File privateKeyFile) throws IOException {
        BufferedReader reader = createReader(privateKeyFile);
        try {
            String privateStr = reader.readLine();
            String modulusStr = reader.readLine();

            // A file with fewer than two lines is rejected before anything is changed.
            if (privateStr == null || modulusStr == null) {
                throw error("Invalid key file '%s'", privateKeyFile);
            }

            BigInteger privateInt = getBigIntegerFromString(privateStr);
            BigInteger modulusInt = getBigIntegerFromString(modulusStr);

            setPrivateKey(privateInt);
            setModulus(modulusInt);

        } finally {
            // Runs on success and on parse errors, so the file handle is released either way.
            reader.close();
        }
    }

    /**
     * Same two-line layout as readPrivateKey, holding the public exponent instead.
     */
    public void readPublicKey(File publicKeyFile) throws IOException {
        BufferedReader reader = createReader(publicKeyFile);
        try {
            String publicStr = reader.readLine();
            String modulusStr = reader.readLine();

            if (publicStr == null || modulusStr == null) {
                throw error("Invalid key file '%s'", publicKeyFile);
            }

            BigInteger publicInt = getBigIntegerFromString(publicStr);
            BigInteger modulusInt = getBigIntegerFromString(modulusStr);

            setPublicKey(publicInt);
            setModulus(modulusInt);

        } finally {
            reader.close();
        }
    }

    /**
     * Expects generateKeys or readKeys to have set all three values first.
     */
    public void writeKeys(File privateKeyFile, File publicKeyFile) throws IOException {
        writeKeyToFile(privateKeyFile, getPrivateKey(), getModulus());
        writeKeyToFile(publicKeyFile, getPublicKey(), getModulus());
    }

    /**
     * Writes the encoded key and modulus as two lines, replacing any existing file.
     */
    private void writeKeyToFile(File file, BigInteger key, BigInteger modulus) throws IOException {
        BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), KEY_FILE_ENCODING));
        try {
            writer.write(getStringFromBigInteger(key));
            writer.newLine();
            writer.write(getStringFromBigInteger(modulus));
            writer.newLine();
        } finally {
            writer.close();
        }
    }

}
