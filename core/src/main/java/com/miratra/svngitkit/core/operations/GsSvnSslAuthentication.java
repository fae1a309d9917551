/*
 * SSL client credentials: an optional certificate file and an optional passphrase, each stored as
 * given and possibly null. Unlike the SSH variants, this class carries no username and does not
 * extend their base.
 */
package com.miratra.svngitkit.core.operations;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class GsSvnSslAuthentication
{
    private final File certificateFile;
    private final String passphrase;

    public GsSvnSslAuthentication(@Nullable final File certificateFile, @Nullable final String passphrase)
    {
        this.certificateFile = certificateFile;
        this.passphrase = passphrase;
    }

    @Nullable
    public File getCertificateFile()
    {
        return certificateFile;
    }

    @Nullable
    public String getPassphrase()
    {
        return passphrase;
    }
}
