// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.auth.*;

public interface ISVNAuthStoreHandler  {
    boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) throws SVNException;
    boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) throws SVNException;
}
