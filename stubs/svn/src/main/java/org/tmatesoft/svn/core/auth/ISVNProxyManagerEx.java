// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

public interface ISVNProxyManagerEx extends ISVNProxyManager {
    char[] getProxyPasswordValue();
}
