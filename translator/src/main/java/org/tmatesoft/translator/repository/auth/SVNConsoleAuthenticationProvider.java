package org.tmatesoft.translator.repository.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

/**
 * Interactive authentication on the terminal: asks the user whether a password or passphrase may
 * be stored in plain text. Without an answer (no terminal, end of input) nothing is stored.
 * trustServerCertificate tells whether server certificates are accepted without asking; the
 * Subversion tools decide that themselves, so it is not consulted here.
 */
public class SVNConsoleAuthenticationProvider implements ISVNAuthenticationProvider, ISVNAuthStoreHandler {

    public SVNConsoleAuthenticationProvider(boolean trustServerCertificate) {
    }

    public boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) throws SVNException {
        return ask("Store password unencrypted for '" + realm + "' (yes/no)? ");
    }

    public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) throws SVNException {
        return ask("Store passphrase unencrypted for '" + realm + "' (yes/no)? ");
    }

    private static boolean ask(String question) {
        if (System.console() == null) {
            return false;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (true) {
                System.err.print(question);
                System.err.flush();
                final String answer = reader.readLine();
                if (answer == null) {
                    return false;
                }
                if ("yes".equalsIgnoreCase(answer.trim())) {
                    return true;
                }
                if ("no".equalsIgnoreCase(answer.trim())) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
}
