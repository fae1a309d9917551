/*
 * Holds one key set for TsCipher: a format number written into the output tag, an optional private
 * exponent, a public exponent and a modulus. Each key part is parsed from table text by
 * TsKeyGenerator. The constants are built once when the class loads. The three license versions
 * carry no private key and so serve only decryption, while the encrypted-config version carries
 * one and can also encrypt. Callers pass one of the two sets to TsCipher.decrypt, and
 * getCipherVersion maps the tag's format number back to a member of that set.
 */
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsCipherVersion {

    /**
     * Still listed in ALL_LICENSE_CIPHER_VERSIONS, so decrypt still accepts text whose tag carries
     * this format.
     */
    @Deprecated
    public static final TsCipherVersion LICENSE_CIPHER_VERSION_1 = createCipherVersion(
            7,
            null,
            "exSwztb1lKr7fqCYIddr26q08NwQE15gWlA2jJDwTPTVbI9PwqNI5XUAaDPm7gJ889guYP4J2MVRtbMRWTd4m2",
            "zUMCAum9SyIHhHI5mSsF1BO9TbDsBM8hwskt0xE7sMnJX9ylqtIMoxF3twUV82g86wMVLX6uWUmUisvPUzzFMlfFI4icjNOwXYKMNZAblo1iowsi2XV8ij1ZrGfFLM1GjAmJMbWL5VXXCV0mhPuX40Z0Ob9Bogx6QSJFILpBKXj0");

    @Deprecated
    public static final TsCipherVersion LICENSE_CIPHER_VERSION_2 = createCipherVersion(
            8,
            null,
            "l3lNeLbgB425bQyCeVGNUv7MuwPFXXW3F3U1CakItRYGP4GZTcYim0V8L14aofS8JoVP0VAz30ULe4k2dkJRTW",
            "W9rvEUfjhcNSBOcPbZUKUQQZoVHTXW2dU3oKBXwrxMUXFOOJ76O1WdCROWvOLcC95DDNFOomSIS2eAF42M6dDysH5Xv2BB0jPb4HsC7AKopHhNGuSWFAkHC5nwh7wlXQjLx0gV0MyYhaLvfv2mHC2q8VQwKUj3EE0yInGZvXHxqg");

    public static final TsCipherVersion LICENSE_CIPHER_VERSION_3 = createCipherVersion(9,
            null,
            "clhv3xty1ZRSBxp0QKcctPjo8oaKwoL931rLFIU649ltWfG6QvyfYX1BkV5yzS3bp8t2vC34lRTkj37xXdda7R",
            "mfOU1wX2wbLLRkxA1lW33dUf785Q4l4RKvRJuevK379w85NeSl7nc8zcjYv1RAuetGQkO7PiQkrujCU69pn2SKL0XvU" +
                    "S9wYVL6egFGrytARqj3eESCew3CEdOZ8poch91Bo7ycYX0MKTioqcLhiRMG92bEbBL7eiJqZObh7vT277");

    public static final TsCipherVersion ENCRYPTED_CONFIG_CIPHER_VERSION = createCipherVersion(21,
            "9eIcjG0PttzSkw9r8txfguxttsbhymw8T8JKbGNBi6OaTyI5FlGfJaor9Dy4Y6TiQ6kMmKF48UMK2c8LMGzzGb1cbg3jiHD1HMuGPpSw1M8fGPdTcur1kNWnL5QM4IgYydTCcf0U2KGeENmV15oIts4HMW3LIk5Y59xrLPI4ytMe",
            "0YO2gXu94C9szSFfcwKKVI6VDvViz1DDYOO6JVLlVmsEwCiloRIt6ye4ZeOfkoEbRvQe92KHODAY9VfhtJkSqr",
            "QXrih5BVGV9Uuv0LD2pCOlTrMxxxzIA5aLTri4HMroQCR4q90Qlm0pd5T41BozxVoSQxmjghSRArvxYQF7cVkho9M9zMSRCDyVgkmsxeLsTLBTuXJ9INYNawq105byHhxSBW14XAm55ImddvNngdxMDq0ARUWnecXjfcv6j7vK7I");

    /**
     * The formats 7, 8 and 9 differ, so the first match found by getCipherVersion is the only one;
     * insertion order is kept.
     */
    public static final Set<TsCipherVersion> ALL_LICENSE_CIPHER_VERSIONS =
            Collections.unmodifiableSet(new LinkedHashSet<TsCipherVersion>(Arrays.asList(
                    LICENSE_CIPHER_VERSION_1,
                    LICENSE_CIPHER_VERSION_2,
                    LICENSE_CIPHER_VERSION_3)));

    /**
     * Kept apart from the license set, so a license tag never resolves to the config key, nor a
     * config tag to a license key.
     */
    public static final Set<TsCipherVersion> ALL_ENCRYPTED_CONFIG_CIPHER_VERSIONS =
            Collections.singleton(ENCRYPTED_CONFIG_CIPHER_VERSION);

    /**
     * Number recovered from the two-character tag; it should be unique within any set passed to
     * decrypt, since lookup returns the first match.
     */
    private final int format;
    /**
     * Null for decrypt-only versions; TsCipher.encrypt checks it before use.
     */
    private final BigInteger privateKey;
    private final BigInteger publicKey;
    private final BigInteger modulus;

    /**
     * Parses each string into an integer. On IOException it logs through TsLicenseHost and returns
     * null instead of throwing, so a string that fails to parse leaves the constant null.
     */
    public static TsCipherVersion createCipherVersion(int format,
                                                      @Nullable String privateKeyString,
                                                      @NotNull String publicKeyString,
                                                      @NotNull String modulusString) {
        try {
            BigInteger privateKey;
            if (privateKeyString == null) {
                privateKey = null;
            } else {
                privateKey = TsKeyGenerator.getBigIntegerFromString(privateKeyString);
            }

            BigInteger publicKey = TsKeyGenerator.getBigIntegerFromString(publicKeyString);
            BigInteger modulus = TsKeyGenerator.getBigIntegerFromString(modulusString);
            return new TsCipherVersion(format, privateKey, publicKey, modulus);
        } catch (IOException e) {
            TsLicenseHost.getInstance().logInfo(e, e.getMessage());
            return null;
        }
    }

    /**
     * Linear scan that returns the first version whose format matches. A null set and an unmatched
     * format both raise IOException, which TsCipher.decrypt passes on to its caller.
     */
    static TsCipherVersion getCipherVersion(int format, Set<TsCipherVersion> possibleVersions) throws IOException {
        if (possibleVersions == null) {
            throw new IOException("Missing possible cipher formats");
        }

        for (TsCipherVersion possibleVersion : possibleVersions) {
            if (format == possibleVersion.getFormat()) {
                return possibleVersion;
            }
        }

        throw new IOException("Invalid cipher format '" + format + "'");
    }

    TsCipherVersion(int format,
                    BigInteger privateKey,
                    BigInteger publicKey,
                    BigInteger modulus) {
        this.format = format;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.modulus = modulus;
    }

    public int getFormat() {
        return format;
    }

    @Nullable
    public BigInteger getPrivateKey() {
        return privateKey;
    }

    @NotNull
    public BigInteger getPublicKey() {
        return publicKey;
    }

    @NotNull
    public BigInteger getModulus() {
        return modulus;
    }
}
