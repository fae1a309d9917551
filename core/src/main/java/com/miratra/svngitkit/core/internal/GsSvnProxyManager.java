/*
 * Answers SVNKit's proxy queries for one repository URL by forwarding each getter, with that URL,
 * to the wrapped IGsAuthenticationManager. The outcome is reported back through
 * acknowledgeProxyAuthentication. GsSvnAuthenticationManager.getProxyManager creates a new
 * instance for every request.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;

class GsSvnProxyManager implements ISVNProxyManager {

    private final IGsAuthenticationManager authenticationManager;
    private final GsSvnUrl url;

    public GsSvnProxyManager(IGsAuthenticationManager authenticationManager, GsSvnUrl url) {
        this.authenticationManager = authenticationManager;
        this.url = url;
    }

    @Override
    public String getProxyHost() {
        return authenticationManager.getProxyHost(url);
    }

    @Override
    public int getProxyPort() {
        return authenticationManager.getProxyPort(url);
    }

    @Override
    public String getProxyUserName() {
        return authenticationManager.getProxyUserName(url);
    }

    @Override
    public String getProxyPassword() {
        return authenticationManager.getProxyPassword(url);
    }

    @Override
    public void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage) {
        // A message is passed only when the proxy context was rejected and SVNKit supplied an
        // error; every other case passes null.
        authenticationManager.acknowledgeProxyAuthentication(url, !accepted && errorMessage != null ? errorMessage.getMessage() : null);
    }

}
