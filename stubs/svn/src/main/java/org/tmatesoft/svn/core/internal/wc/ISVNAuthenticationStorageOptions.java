// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.*;

public interface ISVNAuthenticationStorageOptions  {
    /** Interactive, no store handler (so nothing is stored in plain text), no SSL passphrase prompt. */
    public static final ISVNAuthenticationStorageOptions DEFAULT = new ISVNAuthenticationStorageOptions() {
        public boolean isNonInteractive() { return false; }
        public ISVNAuthStoreHandler getAuthStoreHandler() { return null; }
        public boolean isSSLPassphrasePromptSupported() { return false; }
        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() { return null; }
    };
    boolean isNonInteractive() throws SVNException;
    ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException;
    boolean isSSLPassphrasePromptSupported();
    ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider();
}
