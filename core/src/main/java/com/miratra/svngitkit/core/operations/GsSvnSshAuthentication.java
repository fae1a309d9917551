/*
 * Base for SSH credentials, holding the username shared by the password and private-key variants.
 */
package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.NotNull;

public abstract class GsSvnSshAuthentication
{
    private final String username;

    protected GsSvnSshAuthentication(@NotNull final String username)
    {
        this.username = username;
    }

    @NotNull
    public String getUsername()
    {
        return username;
    }
}
