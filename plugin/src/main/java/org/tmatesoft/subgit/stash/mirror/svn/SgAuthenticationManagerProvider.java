/*
 * Builds SVNKit authentication managers for one mirrored Subversion URL from configured
 * credentials. When the credentials ask for the cache, getAuthenticationManager returns a manager
 * backed by the on-disk credential cache. Otherwise it collects an ordered list of explicit
 * authentications and wraps them in ExplicitAuthenticationManager: a user-name entry first, then
 * password, SSL or SSH entries chosen by credential type, with passwords merged from a global and
 * a per-repository passwords file. Both kinds of manager are set to non-interactive storage and
 * prefer the JVM's system HTTP proxy over SVNKit's own proxy settings. setCurrentUser has to run
 * before getAuthenticationManager for that user's stored password to be tried ahead of the
 * configured one.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.ISVNProxyManagerEx;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNSSLPasspharsePromptSupport;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.TsCompositeCredentialsProvider;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.repository.auth.TsAuthenticationOptions;
import org.tmatesoft.translator.util.TsException;

public class SgAuthenticationManagerProvider extends TsAuthenticationManagerProvider {

    /**
     * One stateless instance is shared by every manager built here; it reports non-interactive
     * mode and supplies no store handler, no SSL passphrase prompt and no GNOME keyring provider.
     */
    private static final ISVNAuthenticationStorageOptions NON_INTERACTIVE_AUTH_STORAGE_OPTIONS = new NonInteractiveAuthenticationStorageOptions();

    private final File globalPasswordsPath;
    private final File repositoryPasswordsPath;
    private final SgCredentials credentials;

    private final int connectTimeout;
    private final int readTimeout;

    private final GsSvnUrl url;
    private final Logger log;
    private final File cachePath;

    private final ISVNTunnelProvider tunnelProvider;

    /**
     * Set only by setCurrentUser and read by addPasswordCredentials; null or a blank value means
     * no user gets priority.
     */
    private String currentUser;

    public SgAuthenticationManagerProvider(Logger log, GsSvnUrl url, File defaultCachePath, File globalPasswordsPath, File repositoryPasswordsPath, SgCredentials credentials, int connectTimeout, int readTimeout) {
        // The base class receives an empty composite credentials provider and options from a
        // static helper, because instance members cannot be used before super returns; the
        // timeouts are passed on as well as kept locally.
        super(null, new TsCompositeCredentialsProvider(), null, null, connectTimeout, readTimeout, url, createEmptyOptions(), null);
        this.log = log;
        this.url = url;
        this.globalPasswordsPath = globalPasswordsPath;
        this.repositoryPasswordsPath = repositoryPasswordsPath;
        this.credentials = credentials;
        // The cache path stored in the credentials wins; defaultCachePath is used only when the
        // credentials carry none.
        this.cachePath = credentials.getCachePath() != null
                ? credentials.getCachePath()
                    : defaultCachePath;

        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // The tunnel provider is a read-only DefaultSVNOptions over the same cache directory, so
        // svn+ssh tunnel definitions come from the configuration found there.
        this.tunnelProvider = new DefaultSVNOptions(this.cachePath, true);
    }

    public GsSvnUrl getUrl() {
        return url;
    }

    @Override
    public boolean setCurrentUser(String currentUser) {
        // Kept locally because the base class value is not read back here; the base class is still
        // informed and its result is returned unchanged.
        this.currentUser = currentUser;
        return super.setCurrentUser(currentUser);
    }

    @Override
    public boolean setCurrentUserToDefault() {
        return super.setCurrentUserToDefault();
    }

    @Nullable
    public ISVNAuthenticationManager getAuthenticationManager() {
        SVNURL svnUrl = url.url();
        log.info("svn authentication manager for ''{}''", svnUrl);

        if (credentials.isUseCache()) {
            log.info("  subversion credentials cache at '" + cachePath + "'");

            // Anonymous subclass so proxy lookup goes through ProxyManager, which puts the system
            // proxy ahead of the cache's settings and logs the proxy in use, and so SSL passphrase
            // prompting is switched off.
            DefaultSVNAuthenticationManager manager = new DefaultSVNAuthenticationManager(cachePath, false, null, (char[]) null, null, null) {
                public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
                    ProxyManager result = new ProxyManager(url, super.getProxyManager(url));
                    if (result.getProxyHost() != null) {
                        log.info("using " + url.getProtocol() + " proxy: " + result.getProxyHost() + ":" + result.getProxyPort());
                    }
                    return result;
                }
                public boolean isSSLPassphrasePromtSupported() {
                    return false;
                }
            };
            manager.setAuthenticationStorageOptions(NON_INTERACTIVE_AUTH_STORAGE_OPTIONS);
            // Each manager gets its own fresh in-memory runtime storage, so runtime data is not
            // shared between managers built by separate calls.
            manager.setRuntimeStorage(createRuntimeStorage());

            return manager;
        }

        // Any protocol ending in "+ssh", such as "svn+ssh", counts as SSH; for SIMPLE credentials
        // this turns the password into an SSH password entry instead of an HTTP-style password
        // entry.
        boolean isSSH = svnUrl.getProtocol().endsWith("+ssh");

        final List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();

        final char[] passphrase = credentials.getPassphrase();
        final char[] password = credentials.getPassword();
        final char[] sslPassword = credentials.getSslPassword();
        final String userName = credentials.getUserName();

        // Added for every credential type and always first in the list, before any password, SSL
        // or SSH entry.
        authentications.add(SVNUserNameAuthentication.newInstance(userName, false, svnUrl, false));
        log.info("  explicit user name credentials: " + userName);

        if (credentials.getType() == SgCredentials.Type.SIMPLE) {
            if (isSSH) {
                // Port comes from the URL when it has one, otherwise 22; the passwords files are
                // not consulted on this path.
                authentications.add(SVNSSHAuthentication.newInstance(userName, password, url.hasPort() ? url.getPort() : 22, false, svnUrl, false));
            } else {
                addPasswordCredentials(svnUrl, authentications, userName, password);
            }
        } else if (credentials.getType() == SgCredentials.Type.SSL) {
            // For SSL credentials the SSL password, not the plain password, is paired with the
            // user names, and the passphrase goes with the certificate.
            addPasswordCredentials(svnUrl, authentications, userName, sslPassword);
            if (credentials.getSslCertValue() != null) {
                authentications.add(SVNSSLAuthentication.newInstance(credentials.getSslCertValue(), passphrase, false, svnUrl, false));
                log.info("  explicit SSL certificate credentials");
            }
        } else if (credentials.getType() == SgCredentials.Type.SSH) {
            // The agent is preferred over a key: if the agent connector is missing or throws, the
            // failure is only logged, no SSH entry is added, and the stored key is not tried
            // instead.
            if (credentials.isUseSshAgent()) {
                try {
                    Connector connector = ConnectorFactory.getDefault().createConnector();
                    if (connector != null) {
                        TrileadAgentProxy agentConnection = new TrileadAgentProxy(connector);
                        authentications.add(SVNSSHAuthentication.newInstance(userName, agentConnection, url.hasPort() ? url.getPort() : 22, svnUrl, false));
                        log.info("  explicit SSH agent credentials");
                    } else {
                        log.info("  failed to create SSH agent connection");
                    }
                } catch (AgentProxyException e) {
                    log.info(e.getMessage(), e);
                }
            } else if (credentials.getSshKeyValue() != null) {
                char[] keyData;
                try {
                    // Key bytes are decoded as UTF-8; the fallback to the platform charset only
                    // runs if the UTF-8 lookup fails, which every Java platform is required to
                    // support.
                    keyData = new String(credentials.getSshKeyValue(), "UTF-8").toCharArray();
                } catch (UnsupportedEncodingException e) {
                    keyData = new String(credentials.getSshKeyValue()).toCharArray();
                }
                authentications.add(SVNSSHAuthentication.newInstance(userName, keyData, passphrase, url.hasPort() ? url.getPort() : 22, false, svnUrl, false));
                log.info("  explicit SSH key credentials");
            }
        }

        // This cache-backed manager is not used to authenticate; ExplicitAuthenticationManager
        // asks it only for proxy settings.
        DefaultSVNAuthenticationManager systemAuthManager = new DefaultSVNAuthenticationManager(cachePath, false, null, (char[]) null, null, null);
        systemAuthManager.setRuntimeStorage(createRuntimeStorage());
        systemAuthManager.setAuthenticationStorageOptions(NON_INTERACTIVE_AUTH_STORAGE_OPTIONS);
        return new ExplicitAuthenticationManager(authentications, systemAuthManager);
    }

    /**
     * Appends password entries in order. With a current user: that user's stored password if
     * present, then the configured user, then every stored user. Example: current user "alice",
     * files holding alice and bob, configured user "svc" gives alice, svc, then alice and bob in
     * HashMap order, so alice appears twice. Without a current user: svc first, then the stored
     * users.
     */
    private void addPasswordCredentials(SVNURL svnUrl, List<SVNAuthentication> authentications, String userName, char[] password) {
        // The files are re-read on each call, so edits take effect at the next manager build.
        Map<String, char[]> passwords = loadPasswords(new HashMap<String, char[]>());
        if (currentUser != null && !currentUser.trim().isEmpty()) {
            char[] currentUserPassword = passwords.get(currentUser);
            if (currentUserPassword != null) {
                authentications.add(SVNPasswordAuthentication.newInstance(currentUser, currentUserPassword, false, svnUrl, false));
                log.info("  explicit password credentials for user '" + currentUser + "'");
            }
            authentications.add(SVNPasswordAuthentication.newInstance(userName, password, false, svnUrl, false));
            log.info("  explicit password credentials for user '" + userName + "'");

            for (String passwordUser : passwords.keySet()) {
                authentications.add(SVNPasswordAuthentication.newInstance(passwordUser, passwords.get(passwordUser), false, svnUrl, false));
                log.info("  explicit password credentials for user '" + passwordUser + "'");
            }
        } else {
            authentications.add(SVNPasswordAuthentication.newInstance(userName, password, false, svnUrl, false));
            for (String passwordUser : passwords.keySet()) {
                authentications.add(SVNPasswordAuthentication.newInstance(passwordUser, passwords.get(passwordUser), false, svnUrl, false));
            }
        }
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }

    /**
     * Static so the constructor can call it inside the super(...) arguments.
     */
    private static TsAuthenticationOptions createEmptyOptions() {
        return new TsAuthenticationOptions(null, null, null, null, true, true, createRuntimeStorage(), new HashMap<>(), new HashMap<>());
    }

    /**
     * In-memory storage keyed by kind and realm joined with "$"; kind "a" and realm "b" give key
     * "a$b". A put with the same pair replaces the earlier value.
     */
    private static ISVNAuthenticationStorage createRuntimeStorage() {
        return new ISVNAuthenticationStorage() {
            private Map<String, Object> data = new HashMap<String, Object>();
            public void putData(String kind, String realm, Object data) {
                this.data.put(kind + "$" + realm, data);
            }
            public Object getData(String kind, String realm) {
                return data.get(kind + "$" + realm);
            }
        };
    }

    /**
     * The global file loads first and the repository file second, so putAll lets the repository
     * file override a user present in both. Missing or unreadable files are skipped; a failure on
     * one file is logged and keeps whatever the other file added.
     */
    private Map<String, char[]> loadPasswords(Map<String, char[]> target) {
        if (globalPasswordsPath != null && SgFileUtil.isFileExistsAndReadable(globalPasswordsPath)) {
            try {
                Map<String, char[]> global = loadPasswordsFromFile(globalPasswordsPath);
                target.putAll(global);
            } catch (TsException e) {
                log.info("failed to load global passwords file: " + e.getMessage());
            }
        }
        if (repositoryPasswordsPath != null && SgFileUtil.isFileExistsAndReadable(repositoryPasswordsPath)) {
            try {
                Map<String, char[]> local = loadPasswordsFromFile(repositoryPasswordsPath);
                target.putAll(local);
            } catch (TsException e) {
                log.info("failed to load local passwords file: " + e.getMessage());
            }
        }
        return target;
    }

    /**
     * System proxy settings are looked up once, at construction. Each getter uses them when found,
     * otherwise the delegate, otherwise null or 0; host, port, user and password therefore always
     * come from the same source.
     */
    private static class ProxyManager implements ISVNProxyManagerEx {
        private final SystemProxySettings systemProxySettings;
        private final ISVNProxyManager delegate;
        public ProxyManager(SVNURL url, ISVNProxyManager delegate) {
            this.delegate = delegate;
            this.systemProxySettings = SystemProxySettings.load(url);
        }
        @Override
        public String getProxyHost() {
            if (systemProxySettings != null) return systemProxySettings.host;
            if (delegate != null) return delegate.getProxyHost();
            return null;
        }
        @Override
        public int getProxyPort() {
            if (systemProxySettings != null) return systemProxySettings.port;
            if (delegate != null) return delegate.getProxyPort();
            return 0;
        }
        @Override
        public String getProxyUserName() {
            if (systemProxySettings != null) return systemProxySettings.user;
            if (delegate != null) return delegate.getProxyUserName();
            return null;
        }
        @Override
        public String getProxyPassword() {
            if (systemProxySettings != null) return systemProxySettings.password;
            if (delegate != null) return delegate.getProxyPassword();
            return null;
        }
        @Override
        public char[] getProxyPasswordValue() {
            // With system settings the password is returned as a new char array; the delegate is
            // asked only if it implements the extended interface, otherwise null.
            if (systemProxySettings != null) {
                if (systemProxySettings.password != null) {
                    return systemProxySettings.password.toCharArray();
                }
                return null;
            }
            if (delegate instanceof ISVNProxyManagerEx) return ((ISVNProxyManagerEx)delegate).getProxyPasswordValue();
            return null;
        }
        @Override
        public void acknowledgeProxyContext(boolean accepted, SVNErrorMessage svnErrorMessage) {
            // Only the delegate hears whether the proxy was accepted; system settings take no
            // feedback.
            if (delegate != null) delegate.acknowledgeProxyContext(accepted, svnErrorMessage);
        }
    }

    /**
     * Snapshot of the JVM's selected HTTP proxy. User and password come from the http.proxyUser
     * and http.proxyPassword system properties whatever the URL scheme.
     */
    private static class SystemProxySettings {
        public final String host;
        public final int port;
        public final String user;
        public final String password;
        private SystemProxySettings(String host, int port, String user, String password) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }
        public static SystemProxySettings load(SVNURL url) {
            return getSystemProxySettings(getSystemProxy(url));
        }
        private static SystemProxySettings getSystemProxySettings(Proxy systemDefaultProxy) {
            if (systemDefaultProxy == null) return null;
            SocketAddress address = systemDefaultProxy.address();
            // Only an InetSocketAddress yields settings; any other address type returns null, so
            // ProxyManager falls back to its delegate.
            if (address instanceof InetSocketAddress) {
                // getHostString returns the configured host name or literal without a reverse DNS
                // lookup.
                String javaProxyHost = ((InetSocketAddress)address).getHostString();
                int javaProxyPort = ((InetSocketAddress)address).getPort();
                String javaProxyUserName = System.getProperty("http.proxyUser");
                String javaProxyPassword = System.getProperty("http.proxyPassword");
                return new SystemProxySettings(javaProxyHost, javaProxyPort, javaProxyUserName, javaProxyPassword);
            }
            return null;
        }
        /**
         * Returns the first HTTP-type proxy chosen by the default ProxySelector for this URL;
         * DIRECT and SOCKS entries are skipped, and a missing selector or no match gives null.
         */
        private static Proxy getSystemProxy(SVNURL url) {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector != null) {
                List<Proxy> proxies = selector.select(URI.create(url.toString()));
                if (proxies != null) for (Proxy proxy : proxies) {
                    if (proxy.type() == Proxy.Type.HTTP) {
                        return proxy;
                    }
                }
            }
            return null;
        }
    }

    private static class NonInteractiveAuthenticationStorageOptions implements ISVNAuthenticationStorageOptions {
        public boolean isNonInteractive() throws SVNException {
            return true;
        }
        public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
            return null;
        }
        public boolean isSSLPassphrasePromptSupported() {
            return false;
        }
        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }
    }

    /**
     * Inner class so it can read the outer timeouts and logger. The explicit entries are handed to
     * BasicAuthenticationManager in list order, and proxy lookup is delegated to the cache-backed
     * manager.
     */
    private class ExplicitAuthenticationManager extends BasicAuthenticationManager implements ISVNSSLPasspharsePromptSupport {

        private final DefaultSVNAuthenticationManager systemAuthManager;

        public ExplicitAuthenticationManager(List<SVNAuthentication> authentications, DefaultSVNAuthenticationManager systemAuthManager) {
            super(authentications.toArray(new SVNAuthentication[authentications.size()]));
            this.systemAuthManager = systemAuthManager;
        }

        @Override
        public int getReadTimeout(SVNRepository repository) {
            // Timeouts are taken as seconds and converted to milliseconds, so 30 becomes 30000 and
            // 0 stays 0; only a negative value falls back to the base class default.
            if (readTimeout >= 0) {
                return readTimeout * 1000;
            }

            return super.getReadTimeout(repository);
        }

        @Override
        public int getConnectTimeout(SVNRepository repository) {
            if (connectTimeout >= 0) {
                return connectTimeout * 1000;
            }

            return super.getConnectTimeout(repository);
        }

        @Override
        public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
            // The cache manager's proxy settings become the delegate, and the system HTTP proxy
            // still takes precedence over them.
            ISVNProxyManager manager = systemAuthManager.getProxyManager(url);
            ProxyManager result = new ProxyManager(url, manager);
            if (result.getProxyHost() != null) {
                log.info("using " + url.getProtocol() + " proxy: " + result.getProxyHost() + ":" + result.getProxyPort());
            }
            return result;
        }

        @Override
        public boolean isSSLPassphrasePromtSupported() {
            return false;
        }
    }

}
