package org.tmatesoft.translator.repository.auth;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Results may be null; username may be null, but url must not be.
 */
public interface ITsAuthenticationMethod {
    @Nullable
    ISVNAuthenticationManager getAuthenticationManager(@Nullable String username);

    @Nullable
    String getDefaultUsername(@NotNull GsSvnUrl url);
}
