package org.tmatesoft.translator.repository.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNSSLPasspharsePromptSupport;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TsVersion;

/**
 * A composite authentication manager. Asks the first authentication manager
 * and falls back to the second one when the first provides nothing.
 */
public class TsCompositeAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    public static final int DEFAULT_READ_TIMEOUT = 10 * 60000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 5 * 60000;

    /**
     * A system property named "<program name>.svn.readTimeout" or ".svn.connectTimeout" overrides
     * the timeout given to the constructor.
     */
    private static final String READ_TIMEOUT_PROPERTY =
        String.format("%s.svn.readTimeout", TsVersion.getInstance().getProgramName());
    private static final String CONNECT_TIMEOUT_PROPERTY =
        String.format("%s.svn.connectTimeout", TsVersion.getInstance().getProgramName());

    private final ISVNAuthenticationManager second;
    private final ISVNAuthenticationManager first;
    /**
     * Manager that supplied the most recent credentials. Acknowledgements and next-credential
     * requests go to it.
     */
    private ISVNAuthenticationManager last;
    private final long connectTimeout;
    private final long readTimeout;

    public TsCompositeAuthenticationManager(ISVNAuthenticationManager first,
                                            ISVNAuthenticationManager second,
                                            long connectTimeout,
                                            long readTimeout) {
        this.first = first;
        this.second = second;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Ignored: providers come from the two wrapped managers.
     */
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
    }

    /**
     * Returns a proxy manager to be used for specified <code>url</code> by
     * underlying SVN library.
     *
     * @param url a svn url which a proxy is being requested for
     * @return the proxy manager of the second authentication manager or <span
     * class="javakeyword">null</span> if there is no second manager
     * @throws org.tmatesoft.svn.core.SVNException
     */
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        // Proxy settings come only from the second manager. The first is never asked.
        return second != null ? second.getProxyManager(url) : null;
    }

    /**
     * Returns the trust manager of the first authentication manager, or of the
     * second one if the first returns <span class="javakeyword">null</span>.
     *
     * @param url a svn url which trust info is being requested for
     * @return a trust manager for <code>url</code> or <span class="javakeyword">null</span>
     * @throws org.tmatesoft.svn.core.SVNException
     */
    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        TrustManager tm = first.getTrustManager(url);
        if (tm == null && second != null) {
            tm = second.getTrustManager(url);
        }
        return tm;
    }

    /**
     * Use to get first authentication instance for the specified protocol and
     * host (realm).
     *
     * @param kind  the type of authentication requested
     * @param realm a name of host (authentication realm)
     * @return the first available authentication
     * @throws org.tmatesoft.svn.core.SVNException if no authentication is available
     */
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        // Set before asking, so an early acknowledgement and the next getNextAuthentication reach
        // the first manager. It switches to the second only after the fallback below.
        last = first;
        SVNAuthentication auth = getFirstAuthentication(first, kind, realm, url);

        // Authentication and cancel failures of the first manager arrive here as null, so they
        // fall back to the second as well.
        if (auth == null && second != null) {
            auth = getFirstAuthentication(second, kind, realm, url);
            last = second;
        }
        if (auth == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No credentinals found."));
        }
        return auth;
    }

    /**
     * Use to get next <b>alternate</b> authentication instance for the specified
     * protocol and host (realm).
     *
     * @param kind  the type of authentication requested
     * @param realm a name of host (authentication realm)
     * @return the next available authentication
     * @throws org.tmatesoft.svn.core.SVNException if no authentication is available
     */
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        // Continues with whichever manager gave the previous credentials. When the first runs out,
        // it switches once to the second's first credentials. Once last is the second, running out
        // ends in the exception below.
        SVNAuthentication auth = getNextAuthentication(last, kind, realm, url);

        if (auth == null && second != null && last != second) {
            last = second;
            // Called directly, not through the helper, so authentication or cancel failures from
            // the second manager propagate instead of becoming null.
            auth = second.getFirstAuthentication(kind, realm, url);
        }
        if (auth == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, "No matching credentinals found."));
        }
        return auth;
    }

    /**
     * Turns authentication and cancel failures into null so callers can fall back. Any other
     * SVNException propagates.
     */
    private SVNAuthentication getNextAuthentication(ISVNAuthenticationManager manager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return manager.getNextAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            // ignore.
        } catch (SVNCancelException e) {
            // ignore.
        }
        return null;
    }

    private SVNAuthentication getFirstAuthentication(ISVNAuthenticationManager manager, String kind, String realm, SVNURL url) throws SVNException {
        try {
            return manager.getFirstAuthentication(kind, realm, url);
        } catch (SVNAuthenticationException e) {
            // ignore.
        } catch (SVNCancelException e) {
            // ignore.
        }
        return null;
    }

    /**
     * This is a callback method to be invoked to acknowledge the fact whether
     * this authentication instance <code>authentication</code> was accepted by
     * a server or not.
     *
     * @param accepted       <span class="javakeyword">true</span> if the
     *                       authentication instance was accepted by a server; otherwise
     *                       <span class="javakeyword">false</span>
     * @param kind           an authentication type, one of the <code>ISVNAuthenticationManager.XXX</code>
     *                       constants
     * @param realm          authentication realm (host name)
     * @param authentication an authentication instance
     * @throws org.tmatesoft.svn.core.SVNException
     */
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
        // Null until credentials have been requested; there is nothing to acknowledge before that.
        if (last != null) {
            last.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
        }
    }

    /**
     * This is a callback method to be invoked to acknowledge the fact whether
     * this trust manager instance <code>manager</code> was accepted by
     * a server or not.
     *
     * @param manager a trust manager instance
     */
    public void acknowledgeTrustManager(TrustManager manager) {
        if (last != null) {
            last.acknowledgeTrustManager(manager);
        }
    }

    /**
     * Determines whether to force the use of authentication in SVN operations.
     *
     * @return always <span class="javakeyword">false</span>
     */
    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        // The constructor value is scaled by 1000, e.g. 600 becomes 600000. A value from the
        // system property is used as is, without scaling.
        return readTimeout(READ_TIMEOUT_PROPERTY, (int) this.readTimeout * 1000);
    }

    public int getConnectTimeout(SVNRepository repository) {
        return readTimeout(CONNECT_TIMEOUT_PROPERTY, (int) this.connectTimeout * 1000);
    }

    /**
     * The default doubles as the property default, so an absent property yields it. An unparsable
     * or negative value also falls back to the default; 0 is kept.
     */
    private static int readTimeout(String propertyName, int defaultValue) {
        String propertyValue = System.getProperty(propertyName, Integer.toString(defaultValue));
        int timeout = defaultValue;
        try {
            timeout = Integer.parseInt(propertyValue);
        } catch (NumberFormatException nfe) {
            timeout = -1;
        }
        if (timeout < 0) {
            timeout = defaultValue;
        }
        return timeout;
    }

    @Override
    public boolean isSSLPassphrasePromtSupported() {
        // The first manager wins whenever it implements the interface, even if it answers false.
        // The second is asked only otherwise.
        if (first instanceof ISVNSSLPasspharsePromptSupport) {
            return ((ISVNSSLPasspharsePromptSupport) first).isSSLPassphrasePromtSupported();
        }
        if (second instanceof ISVNSSLPasspharsePromptSupport) {
            return ((ISVNSSLPasspharsePromptSupport) second).isSSLPassphrasePromtSupported();
        }
        return false;
    }
}
