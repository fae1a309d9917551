/*
 * RemoteStore that keeps nothing and is exposed as RemoteStore.DEFAULT. Every load returns null,
 * the revision is 0, every save or record call does nothing and no tunnel provider is offered.
 * Callers of DEFAULT must therefore handle a null from each lookup and expect no value written
 * earlier to come back.
 */
package com.miratra.svngitkit.core.remote;

import java.security.cert.X509Certificate;

import com.miratra.svngitkit.core.internal.TrustInfo;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

final class NoOpRemoteStore implements RemoteStore {
    @Override
    public String getRepositoryUuid(SvnUrl svnUrl) {
        return null;
    }

    @Override
    public int getRevision(SvnUrl svnUrl) {
        // Zero rather than null, because the return type is a primitive int.
        return 0;
    }

    @Override
    public String getUserName(SvnUrl svnUrl) {
        return null;
    }

    @Override
    public String getStoredPassword(SvnUrl svnUrl) {
        return null;
    }

    @Override
    public void setUserName(SvnUrl svnUrl, String userName) {
        // noop
    }

    @Override
    public Credentials loadCredentials(SvnUrl svnUrl, String realm, boolean auth) {
        return null;
    }

    @Override
    public void saveCredentials(SvnUrl svnUrl, String realm, Credentials credentials, String resource) {
        // noop
    }

    @Override
    public TrustInfo loadTrustInfo(SvnUrl svnUrl, String realm, boolean auth) {
        return null;
    }

    @Override
    public void saveTrustInfo(SvnUrl svnUrl, String realm, TrustInfo trustInfo, String resource) {
        // noop
    }

    /**
     * Returning false rejects every certificate chain, so secured connections through this store
     * cannot trust a server on their own.
     */
    @Override
    public boolean acceptCertificate(SvnUrl svnUrl, String realm, X509Certificate[] chain, String resource) {
        return false;
    }

    @Override
    public Settings loadSettings(SvnUrl svnUrl, String realm, boolean auth) {
        return null;
    }

    @Override
    public void saveSettings(SvnUrl svnUrl, String realm, Settings settings, String resource) {
        // noop
    }

    @Override
    public void recordRelocation(SvnUrl svnUrl, String realm, SvnUrl newSvnUrl) {
        // noop
    }

    @Override
    public LabelValue loadLabel(SvnUrl svnUrl, boolean auth) {
        return null;
    }

    @Override
    public void storeLabel(SvnUrl svnUrl, LabelValue labelValue, String resource) {
        // noop
    }

    @Override
    public ISVNTunnelProvider getTunnelProvider() {
        // Null means no tunnel provider is supplied to the SVN layer.
        return null;
    }
}
