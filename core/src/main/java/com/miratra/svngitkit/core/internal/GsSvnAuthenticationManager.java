/*
 * Adapts an IGsAuthenticationManager to SVNKit's ISVNAuthenticationManager. Each credential
 * request is dispatched by kind (ssh, simple, username, SSL client passphrase) to the wrapped
 * manager, and the answer is converted into an SVNKit authentication object. The wrapped
 * credential is stored per URL so that acknowledgeAuthentication can report back the exact object
 * that was tried. Proxy and trust decisions go to a new GsSvnProxyManager or GsSslTrustManager for
 * each request. When root detection is on, accepted password and username logins look up the
 * repository root once per URL outside known roots, using a cache shared by all instances.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsSvnSshAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnSshPasswordAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnSshPrivateKeyAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnSslAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsSvnUsernameAuthentication;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;


class GsSvnAuthenticationManager implements ISVNAuthenticationManager {

    /**
     * Maps an accepted URL to its repository root, shared by every instance and read or written
     * only inside acknowledgeRoot while synchronized on the map itself.
     */
    private static final Map<SVNURL, SVNURL> urlToRoot = new HashMap<SVNURL, SVNURL>();
    private final IGsAuthenticationManager authenticationManager;
    private final boolean detectRepositoryRoots;
    /**
     * These four maps hold, per URL, the last credential of each kind handed out by
     * getAuthentication; a repeated request for the same URL overwrites the entry, so an
     * acknowledgement reports the latest attempt.
     */
    private final Map<GsSvnUrl, GsSvnSshAuthentication> urlToSshAuthentication;
    private final Map<GsSvnUrl, GsSvnPasswordAuthentication> urlToPasswordAuthentication;
    private final Map<GsSvnUrl, GsSvnSslAuthentication> urlToSslAuthentication;
    private final Map<GsSvnUrl, GsSvnUsernameAuthentication> urlToUsernameAuthentication;

    public GsSvnAuthenticationManager(IGsAuthenticationManager authenticationManager, boolean detectRepositoryRoots) {
        this.authenticationManager = authenticationManager;
        this.detectRepositoryRoots = detectRepositoryRoots;
        urlToSshAuthentication = new HashMap<GsSvnUrl, GsSvnSshAuthentication>();
        urlToPasswordAuthentication = new HashMap<GsSvnUrl, GsSvnPasswordAuthentication>();
        urlToSslAuthentication = new HashMap<GsSvnUrl, GsSvnSslAuthentication>();
        urlToUsernameAuthentication = new HashMap<GsSvnUrl, GsSvnUsernameAuthentication>();
    }


    /**
     * Left empty: credentials come only from the wrapped manager, so a provider passed in has no
     * effect.
     */
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {}

        @Override
    public ISVNProxyManager getProxyManager(SVNURL requestURL) throws SVNException {
        GsAssert.getLogger().debug("Requesting proxy-manager for " + requestURL);
        return new GsSvnProxyManager(authenticationManager, GsSvnUrl.createInstance(requestURL));
    }

    @Override
    public TrustManager getTrustManager(SVNURL requestURL) throws SVNException {
        GsAssert.getLogger().debug("Requesting trust-manager for " + requestURL);
        return new GsSslTrustManager(GsSvnUrl.createInstance(requestURL), authenticationManager);
    }

    @Override
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        GsAssert.getLogger().debug("Requesting first '" + kind + "' authentication for " + url + " (" + realm + ")");
        SVNAuthentication svnAuthentication = getAuthentication(kind, realm, url, true);
        GsAssert.getLogger().debug(" ... authentication is: " + toString(svnAuthentication));
        return svnAuthentication;
    }

    @Override
    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        GsAssert.getLogger().debug("Requesting next '" + kind + "' authentication for " + url + " (" + realm + ")");
        SVNAuthentication svnAuthentication = getAuthentication(kind, realm, url, false);
        GsAssert.getLogger().debug(" ... authentication is: " + toString(svnAuthentication));
        return svnAuthentication;
    }

    @Override
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication svnAuthentication) throws SVNException {
        GsAssert.getLogger().debug("Acknowledging '" + kind + "' authentication for " + realm + ": " + accepted);
        SVNURL svnUrl = svnAuthentication.getURL();
        GsAssert.assertNotNull(svnUrl);
        GsSvnUrl url = GsSvnUrl.createInstance(svnUrl);
        if ("svn.ssh".equals(kind)) {
            GsSvnSshAuthentication sshAuthentication = urlToSshAuthentication.get(url);
            GsAssert.assertNotNull(sshAuthentication);
            authenticationManager.acknowledgeSshAuthentication(url, realm, sshAuthentication, accepted ? null : errorMessage.getMessage());
        } else if ("svn.simple".equals(kind)) {
            GsSvnPasswordAuthentication passwordAuthentication = urlToPasswordAuthentication.get(url);
            GsAssert.assertNotNull(passwordAuthentication);
            authenticationManager.acknowledgePasswordAuthentication(url, realm, passwordAuthentication, accepted ? null : errorMessage.getMessage());
            acknowledgeRoot(svnUrl, realm, accepted);
        } else if ("svn.username".equals(kind)) {
            GsSvnUsernameAuthentication usernameAuthentication = urlToUsernameAuthentication.get(url);
            GsAssert.assertNotNull(usernameAuthentication);
            authenticationManager.acknowledgeUsernameAuthentication(url, usernameAuthentication, accepted ? null : errorMessage.getMessage());
            acknowledgeRoot(svnUrl, realm, accepted);
        } else  if ("svn.ssl.client-passphrase".equals(kind)) {
            GsSvnSslAuthentication sslAuthentication = urlToSslAuthentication.get(url);
            GsAssert.assertNotNull(sslAuthentication);
            authenticationManager.acknowledgeSslAuthentication(url, realm, sslAuthentication, accepted ? null : errorMessage.getMessage());
        } else {
            // Only the four kinds handled by getAuthentication can reach here legitimately; any
            // other kind is an internal error.
            throw new InternalError();
        }
    }

    @Override
    public void acknowledgeTrustManager(TrustManager trustManager) {
        GsAssert.getLogger().debug("Acknowledge trust-manager " + trustManager);
    }

    @Override
    public boolean isAuthenticationForced() {
        // Returning false lets SVNKit send credentials only when the server asks for them.
        return false;
    }

    @Override
    public int getReadTimeout(SVNRepository repository) {
        // The default of 3600 seconds becomes 3,600,000 ms unless the property sgk.read.timeout
        // overrides it.
        return parseTimeout(3600, "read");
    }

    @Override
    public int getConnectTimeout(SVNRepository repository) {
        // The default of 10 seconds becomes 10,000 ms unless the property sgk.connect.timeout
        // overrides it.
        return parseTimeout(10, "connect");
    }

    /**
     * Shared by the first and next requests. For every kind, a null from the wrapped manager means
     * the user gave up and becomes an SVNCancelException, which ends SVNKit's retry loop. The
     * credential is stored before conversion so that acknowledgeAuthentication can find it. Each
     * SVNKit object is built with storage disallowed and marked as not partial.
     */
    private SVNAuthentication getAuthentication(String kind, String realm, SVNURL url, boolean firstRequest) throws SVNException {
        GsSvnUrl gsSvnUrl = GsSvnUrl.createInstance(url);
        if ("svn.ssh".equals(kind)) {
            GsSvnSshAuthentication authentication = authenticationManager.getSshAuthentication(gsSvnUrl, realm, firstRequest);
            if (authentication == null) {
                throw new SVNCancelException();
            }
            urlToSshAuthentication.put(gsSvnUrl, authentication);
            // An SSH credential is either a password or a private key with a passphrase. The port
            // is taken from the request URL in both cases.
            if( authentication instanceof GsSvnSshPasswordAuthentication ) {
                return new SVNSSHAuthentication(authentication.getUsername(), ((GsSvnSshPasswordAuthentication)authentication).getPassword(), url.getPort(), false, url, false);
            } else if( authentication instanceof GsSvnSshPrivateKeyAuthentication) {
                return new SVNSSHAuthentication(authentication.getUsername(), ((GsSvnSshPrivateKeyAuthentication)authentication).getPrivateKeyFile(), ((GsSvnSshPrivateKeyAuthentication)authentication).getPassphrase(), url.getPort(), false, url, false);
            } else {
                // Any other subclass of GsSvnSshAuthentication cannot be converted.
                throw new InternalError();
            }
        } else if ("svn.simple".equals(kind)) {
            GsSvnPasswordAuthentication authentication = authenticationManager.getPasswordAuthentication(gsSvnUrl, realm, firstRequest);
            if (authentication == null) {
                throw new SVNCancelException();
            }
            urlToPasswordAuthentication.put(gsSvnUrl, authentication);
            return new SVNPasswordAuthentication(authentication.getUsername(), authentication.getPassword(), false, url, false);
        } else if ("svn.username".equals(kind)) {
            GsSvnUsernameAuthentication authentication = authenticationManager.getUsernameAuthentication(gsSvnUrl, firstRequest);
            if (authentication == null) {
                throw new SVNCancelException();
            }
            urlToUsernameAuthentication.put(gsSvnUrl, authentication);
            return new SVNUserNameAuthentication(authentication.getUsername(), false, url, false);
        } else if ("svn.ssl.client-passphrase".equals(kind)) {
            GsSvnSslAuthentication authentication = authenticationManager.getSslAuthentication(gsSvnUrl, realm, firstRequest);
            if (authentication == null) {
                throw new SVNCancelException();
            }
            urlToSslAuthentication.put(gsSvnUrl, authentication);
            // Client-certificate login passes the certificate file and its passphrase and has no
            // username.
            return new SVNSSLAuthentication(authentication.getCertificateFile(), authentication.getPassphrase(), false, url, false);
        }
        throw new InternalError();
    }

    private void acknowledgeRoot(SVNURL url, String realm, boolean accepted) throws SVNException {
        if (accepted && detectRepositoryRoots) {
            SVNURL rootToAcknowledge;
            synchronized (urlToRoot) {
                // Nothing to do if the URL already lies within a known repository root
                for (SVNURL root : urlToRoot.values()) {
                    if (SVNURLUtil.getRelativeURL(root, url, true).length() > 0 || root.equals(url)) {
                        return;
                    }
                }
                rootToAcknowledge = getRepositoryRoot(url);
                urlToRoot.put(url, rootToAcknowledge);
            }

            authenticationManager.acknowledgeRepositoryRoot(GsSvnUrl.createInstance(url), realm, GsSvnUrl.createInstance(rootToAcknowledge));
        }
    }

    /**
     * Opens a separate session just to ask for the root. It uses a fresh manager with detection
     * off, so authenticating this lookup cannot re-enter acknowledgeRoot. getRepositoryRoot(true)
     * forces a server round trip, and the finally block closes the session even when the query
     * fails.
     */
    @NotNull
    private SVNURL getRepositoryRoot(@NotNull SVNURL url) throws SVNException {
        SVNRepository svnRepository = SVNRepositoryFactory.create(url);
        try {
            svnRepository.setAuthenticationManager(new GsSvnAuthenticationManager(authenticationManager, false));
            return svnRepository.getRepositoryRoot(true);
        }
        finally {
            svnRepository.closeSession();
        }
    }

    // Reads the timeout in seconds from a system property and returns it in milliseconds
    private static int parseTimeout(int defaultTimeoutInSeconds, String key) {
        // The key becomes e.g. sgk.connect.timeout. A value of "30" gives 30,000 ms, and a
        // non-numeric value falls back to the default.
        String timeout = System.getProperty("sgk." + key+ ".timeout", String.valueOf(defaultTimeoutInSeconds));
        if (timeout == null) {
            return defaultTimeoutInSeconds * 1000;
        }
        try {
            return Integer.parseInt(timeout) * 1000;
        }
        catch (NumberFormatException ex) {
            return defaultTimeoutInSeconds * 1000;
        }
    }

    /**
     * Builds the debug text logged after each request. Secrets are never printed: each password or
     * passphrase shows only as <set>, or as <unset> when null or blank. A key or certificate file
     * shows as <set> only if it exists as a regular file.
     */
    private static String toString(SVNAuthentication svnAuthentication) {
        if(svnAuthentication == null ) {
            return "NULL";
        }
        StringBuilder debug = new StringBuilder();
        debug.append("kind=" + svnAuthentication.getKind());
        debug.append(";");
        debug.append("url=" + svnAuthentication.getURL());
        debug.append(";");
        debug.append("user=" + svnAuthentication.getUserName());
        if( svnAuthentication instanceof SVNPasswordAuthentication) {
            SVNPasswordAuthentication passwordAuthentication = (SVNPasswordAuthentication)svnAuthentication;
            debug.append(";");
            String value = passwordAuthentication.getPassword();
            debug.append("password=" + ((value!=null && value.trim().length()>0) ? "<set>" : "<unset>" ));
        } else if( svnAuthentication instanceof SVNSSHAuthentication) {
            SVNSSHAuthentication sshAuthentication = (SVNSSHAuthentication)svnAuthentication;
            int portNumber  = sshAuthentication.getPortNumber();
            debug.append(";");
            debug.append("port=" + portNumber);
            String value = sshAuthentication.getPassword();
            debug.append(";");
            debug.append("password=" + ((value!=null && value.trim().length()>0) ? "<set>" : "<unset>" ));
            value = sshAuthentication.getPassphrase();
            debug.append(";");
            debug.append("passphrase=" + ((value!=null && value.trim().length()>0) ? "<set>" : "<unset>" ));
            File pkFile = sshAuthentication.getPrivateKeyFile();
            debug.append(";");
            debug.append("privateKeyFile=" + ((pkFile!=null && pkFile.isFile()) ? "<set>" : "<unset>" ));
        } else if( svnAuthentication instanceof SVNSSLAuthentication) {
            SVNSSLAuthentication sslAuthentication = (SVNSSLAuthentication)svnAuthentication;
            String sslKind = sslAuthentication.getSSLKind();
            debug.append(";");
            debug.append("sslKind=" + sslKind);
            String alias = sslAuthentication.getAlias();
            debug.append(";");
            debug.append("alias=" + alias);
            String value = sslAuthentication.getPassword();
            debug.append(";");
            debug.append("password=" + ((value!=null && value.trim().length()>0) ? "<set>" : "<unset>" ));
            File certFile = sslAuthentication.getCertificateFile();
            debug.append(";");
            debug.append("certificateFile=" + ((certFile!=null && certFile.isFile()) ? "<set>" : "<unset>" ));
        }
        return debug.toString();
    }
}
