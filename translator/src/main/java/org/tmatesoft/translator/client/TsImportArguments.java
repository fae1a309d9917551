/*
 * Parses the import command's arguments. It reuses install argument handling, adds username,
 * password, private-key and trust options, resolves option names against TsImport's DESCRIPTION,
 * and rejects trust-server-cert without non-interactive. Getters return null or false when an
 * option is absent.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsImportArguments extends TsInstallArguments implements ITsRepositoryArguments {

    public static final TsCommandLineOption USERNAME = TsCommandLineOption.create("username", null, true, true);
    public static final TsCommandLineOption PASSWORD = TsCommandLineOption.create("password", null, true, true);
    public static final TsCommandLineOption NON_INTERACTIVE = TsCommandLineOption.create("non-interactive", null, false, true);
    public static final TsCommandLineOption TRUST_SERVER_CERTIFICATE = TsCommandLineOption.create("trust-server-cert", null, false, true);
    public static final TsCommandLineOption PRIVATE_KEY = TsCommandLineOption.create("private-key", null, true, true);
    public static final TsCommandLineOption PRIVATE_KEY_PASSPHRASE = TsCommandLineOption.create("private-key-passphrase", null, true, true);

    public TsImportArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        super(commandLine);
    }

    @Override
    @NotNull
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
        // Names are looked up in the import command's DESCRIPTION, so only options listed there
        // are recognised.
        return findOption(name, fullName, TsImport.DESCRIPTION.getOptions());
    }

    @Override
    protected void validate() throws TsException {
        // The inherited checks run first; then trust-server-cert is rejected unless
        // non-interactive is also given.
        super.validate();

        if (isTrustServerCertificate() && !isNonInteractive()) {
            throw TsCommandLineException.create("Option %s requires %s", TRUST_SERVER_CERTIFICATE.asArgument(), NON_INTERACTIVE.asArgument());
        }
    }

    @Nullable
    public String getUsername() {
        return getOptionValue(USERNAME);
    }

    @Nullable
    public String getPassword() {
        return getOptionValue(PASSWORD);
    }

    public boolean isNonInteractive() {
        // Flag option: true only when it is present on the command line.
        return hasOption(NON_INTERACTIVE);
    }

    public boolean isTrustServerCertificate() {
        return hasOption(TRUST_SERVER_CERTIFICATE);
    }

    @Nullable
    public File getPrivateKey() {
        // Returns null when the option is absent; otherwise it builds a File from the path text
        // exactly as given.
        String path = getOptionValue(PRIVATE_KEY);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    @Nullable
    public String getPrivateKeyPassphrase() {
        return getOptionValue(PRIVATE_KEY_PASSPHRASE);
    }
}
