/*
 * Defines the callbacks that supply connection settings and credentials for an SVN URL: proxy
 * host, port and login, SSH, password, SSL and username credentials, a server certificate trust
 * check, a tunnel provider and a report of the repository root. Each credential lookup has a
 * matching acknowledge method that receives the URL, the realm where one applies, the credential
 * and a message string. DUMMY answers every lookup with null, 0 or false and ignores every
 * acknowledgement.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.internal.GsSvnPasswordAuthentication;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public interface IGsAuthenticationManager {

    /**
     * Null-object implementation. A caller using it gets no proxy, no credentials and no tunnel
     * provider, and it reports every certificate chain as untrusted. Its empty acknowledge methods
     * declare no exceptions.
     */
    IGsAuthenticationManager DUMMY = new IGsAuthenticationManager() {
        @Override
        public String getProxyHost(GsSvnUrl url) {
            return null;
        }

        @Override
        public int getProxyPort(GsSvnUrl url) {
            // The port 0 goes with the null host returned by getProxyHost.
            return 0;
        }

        @Override
        public String getProxyUserName(GsSvnUrl url) {
            return null;
        }

        @Override
        public String getProxyPassword(GsSvnUrl url) {
            return null;
        }

        @Override
        public void acknowledgeProxyAuthentication(GsSvnUrl url, String authMessage) {
        }

        @Override
        public GsSvnSshAuthentication getSshAuthentication(GsSvnUrl url, String realm, boolean previousAuth) {
            return null;
        }

        @Override
        public void acknowledgeSshAuthentication(GsSvnUrl url, String realm, GsSvnSshAuthentication authentication, String authMessage) {

        }

        @Override
        public GsSvnPasswordAuthentication getPasswordAuthentication(GsSvnUrl url, String realm, boolean previousAuth) {
            return null;
        }

        @Override
        public void acknowledgePasswordAuthentication(GsSvnUrl url, String realm, GsSvnPasswordAuthentication authentication, String authMessage) {

        }

        @Override
        public boolean isServerTrusted(GsSvnUrl url, String realm, X509Certificate[] chain, String authType) throws CertificateException {
            return false;
        }

        @Override
        public GsSvnSslAuthentication getSslAuthentication(GsSvnUrl url, String realm, boolean previousAuth) {
            return null;
        }

        @Override
        public void acknowledgeSslAuthentication(GsSvnUrl url, String realm, GsSvnSslAuthentication authentication, String authMessage) {

        }

        @Override
        public void acknowledgeRepositoryRoot(GsSvnUrl url, String realm, GsSvnUrl reposRoot) {

        }

        @Override
        public GsSvnUsernameAuthentication getUsernameAuthentication(GsSvnUrl url, boolean previousAuth) {
            return null;
        }

        @Override
        public void acknowledgeUsernameAuthentication(GsSvnUrl url, GsSvnUsernameAuthentication authentication, String authMessage) {

        }

        @Override
        public ISVNTunnelProvider createTunnelProvider() {
            return null;
        }
    };

    /**
     * A null result is allowed, as DUMMY shows.
     */
    String getProxyHost(GsSvnUrl url);

    int getProxyPort(GsSvnUrl url);

    String getProxyUserName(GsSvnUrl url);

    String getProxyPassword(GsSvnUrl url);

    void acknowledgeProxyAuthentication(GsSvnUrl url, String authMessage);

    /**
     * DUMMY ignores previousAuth and returns null here, as it does for the password, SSL and
     * username lookups.
     */
    GsSvnSshAuthentication getSshAuthentication(GsSvnUrl url, String realm, boolean previousAuth);

    void acknowledgeSshAuthentication(GsSvnUrl url, String realm, GsSvnSshAuthentication authentication, String authMessage);

    GsSvnPasswordAuthentication getPasswordAuthentication(GsSvnUrl url, String realm, boolean previousAuth);

    void acknowledgePasswordAuthentication(GsSvnUrl url, String realm, GsSvnPasswordAuthentication authentication, String authMessage);

    /**
     * An implementation can report distrust either by returning false or by throwing
     * CertificateException. The chain and authType arguments have the same shape as in the
     * standard X509TrustManager server check.
     */
    boolean isServerTrusted(GsSvnUrl url, String realm, X509Certificate[] chain, String authType) throws CertificateException;

    GsSvnSslAuthentication getSslAuthentication(GsSvnUrl url, String realm, boolean previousAuth);

    void acknowledgeSslAuthentication(GsSvnUrl url, String realm, GsSvnSslAuthentication authentication, String authMessage);

    /**
     * This is the only acknowledgement with no credential argument. It passes the repository root
     * reposRoot alongside the queried URL and realm.
     */
    void acknowledgeRepositoryRoot(GsSvnUrl url, String realm, GsSvnUrl reposRoot);

    /**
     * Unlike the SSH, password and SSL lookups, this one takes no realm.
     */
    GsSvnUsernameAuthentication getUsernameAuthentication(GsSvnUrl url, boolean previousAuth);

    void acknowledgeUsernameAuthentication(GsSvnUrl url, GsSvnUsernameAuthentication authentication, String authMessage);

    /**
     * DUMMY returns null, so a missing tunnel provider is a possible result.
     */
    ISVNTunnelProvider createTunnelProvider();

}
