/*
 * SSH credentials made of a username, an optional private key file and an optional passphrase for
 * that key. Either optional value may be null, and both are returned exactly as given.
 */
package com.miratra.svngitkit.core.operations;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSshPrivateKeyAuthentication extends GsSvnSshAuthentication
{
    private final File privateKeyFile;
    private final String passphrase;

    public GsSvnSshPrivateKeyAuthentication(@NotNull final String username, @Nullable final File privateKeyFile, @Nullable final String passphrase)
    {
        super(username);
        this.privateKeyFile = privateKeyFile;
        this.passphrase = passphrase;
    }

    @Nullable
    public File getPrivateKeyFile()
    {
        return privateKeyFile;
    }

    @Nullable
    public String getPassphrase()
    {
        return passphrase;
    }
}
