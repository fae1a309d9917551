// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SVNWCUtil  {
    public static ISVNAuthenticationManager createDefaultAuthenticationManager() {
        return new DefaultSVNAuthenticationManager(getDefaultConfigurationDirectory(), true, null, (char[]) null, null, null);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(java.io.File configDir, String userName, char[] password, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir != null ? configDir : getDefaultConfigurationDirectory(), storeAuth, userName, password, null, null);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(java.io.File configDir, String userName, String password, java.io.File privateKey, String passphrase, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir != null ? configDir : getDefaultConfigurationDirectory(), storeAuth, userName,
                password == null ? null : password.toCharArray(), privateKey, passphrase == null ? null : passphrase.toCharArray());
    }

    /** ~/.subversion; %APPDATA%\\Subversion on Windows. */
    public static java.io.File getDefaultConfigurationDirectory() {
        if (SVNFileUtil.isWindows) return new File(SVNFileUtil.getApplicationDataPath(), "Subversion");
        return new File(System.getProperty("user.home"), ".subversion");
    }
}
