/*
 * Authentication callbacks for the svngitkit library that supply no credentials: every proxy, SSH,
 * password and SSL lookup returns null, the proxy port is 0, no server certificate is trusted, and
 * every acknowledgement ignores its input. The only configurable piece is the SVN tunnel provider
 * given to the constructor, which createTunnelProvider hands back unchanged.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsSvnPasswordAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnSshAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnSslAuthentication;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsSvnUsernameAuthentication;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public class TsAuthenticationManager implements IGsAuthenticationManager {
    /**
     * Null is allowed and is returned as is by createTunnelProvider.
     */
    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    public TsAuthenticationManager(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    @Override
    public String getProxyHost(GsSvnUrl gsSvnUrl) {
        // No proxy host is reported; the proxy port, user name and password getters below match
        // with 0 and nulls.
        return null;
    }

    @Override
    public int getProxyPort(GsSvnUrl gsSvnUrl) {
        return 0;
    }

    @Override
    public String getProxyUserName(GsSvnUrl gsSvnUrl) {
        return null;
    }

    @Override
    public String getProxyPassword(GsSvnUrl gsSvnUrl) {
        return null;
    }

    @Override
    public void acknowledgeProxyAuthentication(GsSvnUrl gsSvnUrl, String authMessage) {

    }

    @Override
    public GsSvnSshAuthentication getSshAuthentication(GsSvnUrl svnUrl, String realm, boolean previousAuth) {
        return null;
    }

    @Override
    public void acknowledgeSshAuthentication(GsSvnUrl svnUrl, String realm, GsSvnSshAuthentication gsSvnSshAuthentication, String authMessage) {

    }

    @Override
    public GsSvnPasswordAuthentication getPasswordAuthentication(GsSvnUrl svnUrl, String realm, boolean previousAuth) {
        return null;
    }

    @Override
    public void acknowledgePasswordAuthentication(GsSvnUrl svnUrl, String realm, GsSvnPasswordAuthentication gsSvnPasswordAuthentication, String authMessage) {

    }

    /**
     * Returns false for every certificate chain without inspecting it and never throws
     * CertificateException.
     */
    @Override
    public boolean isServerTrusted(GsSvnUrl svnUrl, String realm, X509Certificate[] x509Certificates, String authType) throws CertificateException {
        return false;
    }

    @Override
    public GsSvnSslAuthentication getSslAuthentication(GsSvnUrl svnUrl, String realm, boolean previousAuth) {
        return null;
    }

    @Override
    public void acknowledgeSslAuthentication(GsSvnUrl svnUrl, String realm, GsSvnSslAuthentication gsSvnSslAuthentication, String authMessage) {

    }

    @Override
    public void acknowledgeRepositoryRoot(GsSvnUrl svnUrl, String realm, GsSvnUrl repositoryRoot) {

    }

    /**
     * Unlike the other getters this returns an object rather than null, carrying a null user name.
     */
    @Override
    public GsSvnUsernameAuthentication getUsernameAuthentication(GsSvnUrl url, boolean isFirst) {
        return new GsSvnUsernameAuthentication(null);
    }

    @Override
    public void acknowledgeUsernameAuthentication(GsSvnUrl url, GsSvnUsernameAuthentication authentication, String authenticationRealm) {
    }

    @Override
    public ISVNTunnelProvider createTunnelProvider() {
        return tunnelProvider;
    }
}
