// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.util.ISVNDebugLog;

/** Hands out a fresh session per call (sessions hold no connection), with the pool's credentials. */
public class DefaultSVNRepositoryPool implements ISVNRepositoryPool {
    private ISVNAuthenticationManager authManager;
    private final ISVNTunnelProvider tunnelProvider;
    private final List<SVNRepository> sessions = new ArrayList<SVNRepository>();

    public DefaultSVNRepositoryPool(ISVNAuthenticationManager authManager, ISVNTunnelProvider tunnelProvider) {
        this.authManager = authManager;
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * Both setters are empty in this stub, whereas the library's pool applies the debug log and
     * spool location to the sessions it creates.
     */
    public void setDebugLog(ISVNDebugLog log) {}
    public void setSpoolLocation(java.io.File location) {}

    /**
     * This stub ignores mayReuse and always makes a new session, unlike the library, which may
     * hand back a cached one when reuse is allowed.
     */
    public SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException {
        synchronized (sessions) {
            SVNRepository session = SVNRepositoryFactory.create(url);
            session.setAuthenticationManager(authManager);
            session.setTunnelProvider(tunnelProvider);
            sessions.add(session);
            return session;
        }
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        synchronized (sessions) {
            this.authManager = authManager;
        }
    }

    public void dispose() {
        synchronized (sessions) {
            for (SVNRepository session : sessions) session.closeSession();
            sessions.clear();
        }
    }
}
