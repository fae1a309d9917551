package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.SVNDebugLog;

public class GsSvnRepositoryPool {

    /**
     * Read once at class load: repository root detection for authentication stays on unless the
     * system property svngitkit.dont-detect-repository-roots-for-authentication is set to true.
     */
    private static final boolean DETECT_REPOSITORY_ROOTS_FOR_AUTHENTICATION = !Boolean.getBoolean("svngitkit.dont-detect-repository-roots-for-authentication");
    private final ISVNRepositoryPool svnRepositoryPool;
    static {

        SVNRepositoryFactoryImpl.setup(new GsSvnConnectorFactory());
    }

    public static GsSvnRepositoryPool createSvnRepositoryPool(IGsAuthenticationManager authenticationManager) {
        final ISVNAuthenticationManager svnAuthManager = createAuthenticationManager(authenticationManager);
        // With a null manager, no tunnel provider is passed, and createAuthenticationManager falls
        // back to SVNKit's default authentication manager.
        ISVNTunnelProvider tunnelProvider = authenticationManager != null ? authenticationManager.createTunnelProvider() : null;
        final DefaultSVNRepositoryPool repositoryPool = new DefaultSVNRepositoryPool(svnAuthManager, tunnelProvider);
        repositoryPool.setDebugLog(SVNDebugLog.getDefaultLog());
        return new GsSvnRepositoryPool(repositoryPool);
    }

    public GsSvnRepositoryPool(final ISVNRepositoryPool svnRepositoryPool) {

        this.svnRepositoryPool = svnRepositoryPool;
    }

    public SVNRepository createRepository(@NotNull GsSvnUrl url, boolean mayReuse) throws GsException {
        try {
            // When mayReuse is true, the pool may return a cached connection for this URL instead
            // of opening a new one.
            return svnRepositoryPool.createRepository(url.url(), mayReuse);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
    }

    public void dispose() {

        // The same pool is handed out by getSvnRepositoryPool, so disposing it here also affects
        // callers holding that reference.
        svnRepositoryPool.dispose();
    }

    public ISVNRepositoryPool getSvnRepositoryPool() {
        return svnRepositoryPool;
    }

    @NotNull
    private static ISVNAuthenticationManager createAuthenticationManager(@Nullable IGsAuthenticationManager authenticationManager) {
        if (authenticationManager != null) {
            return new GsSvnAuthenticationManager(authenticationManager, DETECT_REPOSITORY_ROOTS_FOR_AUTHENTICATION);
        } else {
            return SVNWCUtil.createDefaultAuthenticationManager();
        }
    }
}
