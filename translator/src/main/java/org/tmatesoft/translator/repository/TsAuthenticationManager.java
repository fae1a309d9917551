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

/**
 * Offers no proxy, SSH, password or SSL credentials, and ignores every acknowledgement. It
 * supplies only the tunnel provider given at construction and a username authentication with no
 * name.
 */
public class TsAuthenticationManager implements IGsAuthenticationManager {
    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    public TsAuthenticationManager(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * No proxy settings are returned for any URL: null host and user, port 0.
     */
    @Override
    public String getProxyHost(GsSvnUrl gsSvnUrl) {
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
    public void acknowledgeProxyAuthentication(GsSvnUrl gsSvnUrl, String s) {

    }

    @Override
    public GsSvnSshAuthentication getSshAuthentication(GsSvnUrl svnUrl, String s, boolean b) {
        return null;
    }

    @Override
    public void acknowledgeSshAuthentication(GsSvnUrl svnUrl, String s, GsSvnSshAuthentication gsSvnSshAuthentication, String s1) {

    }

    @Override
    public GsSvnPasswordAuthentication getPasswordAuthentication(GsSvnUrl svnUrl, String s, boolean b) {
        return null;
    }

    @Override
    public void acknowledgePasswordAuthentication(GsSvnUrl svnUrl, String s, GsSvnPasswordAuthentication gsSvnPasswordAuthentication, String s1) {

    }

    /**
     * Always false, so no server certificate is accepted through this manager.
     */
    @Override
    public boolean isServerTrusted(GsSvnUrl svnUrl, String s, X509Certificate[] x509Certificates, String s1) throws CertificateException {
        return false;
    }

    @Override
    public GsSvnSslAuthentication getSslAuthentication(GsSvnUrl svnUrl, String s, boolean b) {
        return null;
    }

    @Override
    public void acknowledgeSslAuthentication(GsSvnUrl svnUrl, String s, GsSvnSslAuthentication gsSvnSslAuthentication, String s1) {

    }

    @Override
    public void acknowledgeRepositoryRoot(GsSvnUrl svnUrl, String s, GsSvnUrl gsSvnUrl) {

    }

    /**
     * A null user name is returned on every attempt, whether or not isFirst is set.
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
