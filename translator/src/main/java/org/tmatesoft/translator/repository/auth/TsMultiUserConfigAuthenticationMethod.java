/*
 * Builds a Subversion authentication manager for a given user over one shared config directory.
 * Each manager replaces the default credential provider with one that stores entries in the
 * directory's auth folder. Those entries use file names hashed from both the realm and the user
 * name, so users of the same directory get separate files. Realms are cut to their bracketed
 * server part, and savePassword builds its realm in that same bracketed form, so a saved password
 * is found again for that server. The method object itself only holds the directory and an
 * optional default user name, which it returns for any URL.
 */
package org.tmatesoft.translator.repository.auth;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Reads authentication credentials from a Subversion config directory shared by
 * multiple users; stored credentials are kept separately for each user name.
 */
public class TsMultiUserConfigAuthenticationMethod implements ITsAuthenticationMethod {

    @NotNull
    private final File configDirectory;
    @Nullable
    private final String defaultUsername;

    @NotNull
    public static TsMultiUserConfigAuthenticationMethod fromConfigDirectory(
            @NotNull File configDirectory,
            @Nullable String defaultUsername) {
                    return new TsMultiUserConfigAuthenticationMethod(configDirectory, defaultUsername);
                }

    public TsMultiUserConfigAuthenticationMethod(@NotNull File configDirectory, @Nullable String defaultUsername) {
        this.configDirectory = configDirectory;
        this.defaultUsername = defaultUsername;
    }

    @Nullable
    @Override
    public ISVNAuthenticationManager getAuthenticationManager(@Nullable final String username) {
        // Without a user name no per-user storage can be chosen, so no manager is returned.
        if (username == null) {
            return null;
        }

        // A new manager and provider are built on every call, and nothing is cached between calls.
        return new AuthenticationManager(configDirectory, username);
    }

    @Override
    public @Nullable String getDefaultUsername(@NotNull GsSvnUrl svnUrl) {
        return defaultUsername;
    }

    public static class AuthenticationManager extends DefaultSVNAuthenticationManager {

        private final String userName;
        private final DefaultSVNPersistentAuthenticationProvider authenticationProvider;

        public AuthenticationManager(File configDirectory, String userName) {
            super(configDirectory, true, userName, null);
            this.userName = userName;

            // Credentials are read and written under the auth subfolder of the given config
            // directory.
            authenticationProvider = new DefaultSVNPersistentAuthenticationProvider(new File(configDirectory, "auth"), userName, createAuthenticationStorageOptions(), getDefaultOptions(), getHostOptionsProvider()) {
                // Credential files are keyed by realm and user name.
                @Override
                protected String getAuthFileName(String realm) {
                    // Hashing the realm together with the user name gives each user a separate
                    // file per realm: one realm seen by two users maps to two different checksums.
                    return SVNFileUtil.computeChecksum(realm + ":" + userName);
                }

                @Override
                protected String preprocessRealm(String realm) {
                    if (realm.startsWith("<")) {
                        int index = realm.indexOf('>');
                        if (index >= 0) {
                            return realm.substring(0, index + 1);
                        }
                    }
                    return realm;
                }
            };

            // This replaces whatever provider the parent constructor set, so from here on lookups
            // and saves use the per-user file naming above.
            setAuthenticationProvider(authenticationProvider);
        }

        public void savePassword(String password, SVNURL url) throws SVNException {
            // A null URL has no realm, and local file URLs need no password, so both are skipped
            // silently and nothing is stored.
            if (url == null || "file".equals(url.getProtocol())) {
                return;
            }
            // The password is stored under this manager's user name, not under any user name
            // carried in the URL.
            SVNPasswordAuthentication authentication = new SVNPasswordAuthentication(userName, password, true, url, false);
            String realm = calculateRealm(url);
            authenticationProvider.saveAuthentication(authentication, ISVNAuthenticationManager.PASSWORD, realm);
        }

        public ISVNAuthenticationStorageOptions createAuthenticationStorageOptions() {
            // Each method calls getAuthenticationStorageOptions at the moment it is used, so
            // storage options set on the manager later still take effect in the provider built in
            // the constructor.
            return new ISVNAuthenticationStorageOptions() {
                @Override
                public boolean isNonInteractive() throws SVNException {
                    return getAuthenticationStorageOptions().isNonInteractive();
                }

                @Override
                public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
                    return getAuthenticationStorageOptions().getAuthStoreHandler();
                }

                @Override
                public boolean isSSLPassphrasePromptSupported() {
                    // When only the library's default storage options are in place, the answer
                    // comes from the manager's own SSL passphrase prompt support instead.
                    if (getAuthenticationStorageOptions() == ISVNAuthenticationStorageOptions.DEFAULT) {
                        return isSSLPassphrasePromtSupported();
                    }
                    return getAuthenticationStorageOptions().isSSLPassphrasePromptSupported();
                }

                @Override
                public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
                    return getAuthenticationStorageOptions().getGnomeKeyringPasswordProvider();
                }
            };
        }

        private String calculateRealm(SVNURL url) {
            return "<" + url.getProtocol() + "://"  + url.getHost() + ":" + url.getPort() + ">";
        }
    }
}
