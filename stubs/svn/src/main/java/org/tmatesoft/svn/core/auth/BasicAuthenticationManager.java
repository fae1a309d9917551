// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/** Hands out the given credentials in order, per requested kind; no proxy, no trust manager, default timeouts. */
public class BasicAuthenticationManager implements ISVNAuthenticationManager {
    private final List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();
    private final Map<String, Integer> next = new HashMap<String, Integer>();

    public BasicAuthenticationManager(String userName, String password) {
        authentications.add(new SVNPasswordAuthentication(userName, password, false, null, false));
        authentications.add(new SVNSSHAuthentication(userName, password, -1, false, null, false));
        authentications.add(new SVNUserNameAuthentication(userName, false, null, false));
    }

    public BasicAuthenticationManager(SVNAuthentication[] authentications) {
        if (authentications != null) {
            for (SVNAuthentication authentication : authentications) {
                if (authentication != null) this.authentications.add(authentication);
            }
        }
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {}
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException { return null; }
    public javax.net.ssl.TrustManager getTrustManager(SVNURL url) throws SVNException { return null; }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (next) {
            next.put(kind, 0);
        }
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (next) {
            Integer start = next.get(kind);
            for (int i = start == null ? 0 : start; i < authentications.size(); i++) {
                if (kind.equals(authentications.get(i).getKind())) {
                    next.put(kind, i + 1);
                    return authentications.get(i);
                }
            }
            next.put(kind, authentications.size());
            return null;
        }
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {}
    public void acknowledgeTrustManager(javax.net.ssl.TrustManager manager) {}
    public boolean isAuthenticationForced() { return false; }
    public int getReadTimeout(SVNRepository repository) { return 0; }
    public int getConnectTimeout(SVNRepository repository) { return 0; }
}
