/*
 * Per-URL store for what an SVN connection needs to remember: repository UUID, revision, user
 * name, password, credentials, trust info, certificate decisions, settings, relocations and
 * labels. Most data comes in load/save pairs keyed by URL and realm. Loads take an auth flag and
 * saves take a resource string. DEFAULT is a store that keeps nothing.
 */
package com.miratra.svngitkit.core.remote;

import java.security.cert.X509Certificate;

import com.miratra.svngitkit.core.internal.TrustInfo;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public interface RemoteStore {
    /**
     * Loads from DEFAULT return null and it rejects every certificate, so callers need null
     * checks.
     */
    RemoteStore DEFAULT = new NoOpRemoteStore();

    String getRepositoryUuid(SvnUrl url);

    int getRevision(SvnUrl url);

    String getUserName(SvnUrl url);

    String getStoredPassword(SvnUrl url);

    void setUserName(SvnUrl url, String userName);

    Credentials loadCredentials(SvnUrl url, String realm, boolean auth);

    void saveCredentials(SvnUrl url, String realm, Credentials credentials, String resource);

    TrustInfo loadTrustInfo(SvnUrl url, String realm, boolean auth);

    void saveTrustInfo(SvnUrl url, String realm, TrustInfo trustInfo, String resource);

    /**
     * Returns whether the given chain is accepted for this URL and realm.
     */
    boolean acceptCertificate(SvnUrl url, String realm, X509Certificate[] chain, String resource);

    Settings loadSettings(SvnUrl url, String realm, boolean auth);

    void saveSettings(SvnUrl url, String realm, Settings settings, String resource);

    /**
     * Records that the repository at this URL and realm now lives at newSvnUrl.
     */
    void recordRelocation(SvnUrl url, String realm, SvnUrl newSvnUrl);

    LabelValue loadLabel(SvnUrl url, boolean auth);

    void storeLabel(SvnUrl url, LabelValue labelValue, String resource);

    ISVNTunnelProvider getTunnelProvider();
}
