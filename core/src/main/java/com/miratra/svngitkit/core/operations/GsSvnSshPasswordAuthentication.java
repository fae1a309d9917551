/*
 * SSH credentials made of a username and an optional password. The password may be null and is
 * returned exactly as given.
 */
package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSshPasswordAuthentication extends GsSvnSshAuthentication
{
    private final String password;

    public GsSvnSshPasswordAuthentication(@NotNull final String username, @Nullable final String password)
    {
        super(username);
        this.password = password;
    }

    @Nullable
    public String getPassword()
    {
        return password;
    }
}
