/*
 * Wraps one Subversion authentication manager, returns it for every requested user name including
 * null, and never supplies a default user name. The factory builds that manager from the current
 * user's default Subversion config directory with no user name or password.
 */
package org.tmatesoft.translator.repository.auth;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Authenticates subversion by using the authentication manager of the
 * default subversion config directory of the current user.
 */
public class TsSubversionConfigAuthenticationMethod implements ITsAuthenticationMethod {

    private final ISVNAuthenticationManager authenticationManager;

    @NotNull public static TsSubversionConfigAuthenticationMethod createForCurrentUserConfigDirectory() {
        File configurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
        return new TsSubversionConfigAuthenticationMethod(
            SVNWCUtil.createDefaultAuthenticationManager(configurationDirectory, null, (char[]) null, false));
    }

    public TsSubversionConfigAuthenticationMethod(@NotNull ISVNAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @NotNull
    @Override public ISVNAuthenticationManager getAuthenticationManager(@Nullable String username) {
        // The user name is ignored, so every caller receives the same manager instance and shares
        // its state.
        return authenticationManager;
    }

    @Nullable @Override public String getDefaultUsername(@NotNull GsSvnUrl svnUrl) {
        return null;
    }
}
