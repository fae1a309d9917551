/*
 * Supplies a client certificate file and its password from a loaded config file. A subsection
 * named after the user can override the shared certificate options, and each of the two options
 * falls back on its own. The static factories load the file before building the provider, and the
 * provider then only reads from that config.
 */
package org.tmatesoft.translator.repository.auth;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.util.TsException;

public class TsConfigBasedCertificateProvider implements ITsCertificateProvider {

    private static final TsConfigSection CERTIFICATE = TsConfigSection.create("certificate");

    private static final TsConfigOption CERTIFICATE_FILE = TsConfigOption.create(CERTIFICATE, null, "file");
    private static final TsConfigOption CERTIFICATE_PASSWORD = TsConfigOption.create(CERTIFICATE, null, "password");

    @NotNull
    public static TsConfigBasedCertificateProvider create(@NotNull File configFile) throws TsException {
        // getParentFile returns null for a bare file name with no directory part, and that null
        // then goes on as the directory argument.
        return create(configFile, configFile.getParentFile());
    }

    @NotNull
    public static TsConfigBasedCertificateProvider create(@NotNull File configFile, @NotNull File basicDirectoryForPaths) throws TsException {
        TsConfigFile config = TsConfigFile.create(configFile, basicDirectoryForPaths);
        config.load();
        return new TsConfigBasedCertificateProvider(config);
    }

    @NotNull
    private final TsConfigFile config;

    public TsConfigBasedCertificateProvider(@NotNull TsConfigFile config) {
        this.config = config;
    }

    @Nullable
    @Override
    public File getCertificateFile(@Nullable String username) {
        // Lookup order is the file option in the subsection named by the user, then the same
        // option with no subsection. A null user name, or no per-user value, falls through to the
        // shared option.
        if (username != null) {
            File file = config.getFile(CERTIFICATE_FILE.withSubsection(username));
            if (file != null) {
                return file;
            }
        }
        return config.getFile(CERTIFICATE_FILE);
    }

    /**
     * Same two-step fallback as the file lookup but done separately, so a user may have their own
     * file yet inherit the shared password, or the reverse.
     */
    @Nullable @Override public String getCertificatePassword(@Nullable String username) {
        if (username != null) {
            String password = config.getString(CERTIFICATE_PASSWORD.withSubsection(username));
            if (password != null) {
                return password;
            }
        }
        return config.getString(CERTIFICATE_PASSWORD);
    }
}
