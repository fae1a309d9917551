/*
 * Decides whether to trust a server certificate for SVN connections by passing the certificate
 * chain to the authentication manager, together with a realm built from the URL. An empty chain is
 * rejected before the manager is asked. A refusal is raised as a CertificateException subtype,
 * which makes the TLS handshake fail.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.tmatesoft.svn.core.internal.util.SVNSSLUtil;

class GsSslTrustManager implements X509TrustManager {
  private final GsSvnUrl url;
  private final IGsAuthenticationManager authenticationManager;

  public GsSslTrustManager(GsSvnUrl url, IGsAuthenticationManager authenticationManager) {
    this.url = url;
    this.authenticationManager = authenticationManager;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] certificates, String location) {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certificates, String location) throws CertificateException {
    if (certificates.length == 0) {
      throw new SVNSSLUtil.CertificateNotTrustedException("Can't trust empty certificate list.");
    }

    String sslRealm = "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
    if (!authenticationManager.isServerTrusted(url, sslRealm, certificates, location)) {
      throw new SVNSSLUtil.CertificateNotTrustedException("Server is not trusted");
    }
  }
}
