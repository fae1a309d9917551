// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Credentials from a Subversion configuration directory. Candidates, in order: the in-memory runtime storage,
 * the explicit user name/password/key given at construction, and the credential files of a persistent provider
 * set with setAuthenticationProvider. When none is left, null: the tools then use the configuration directory
 * (--config-dir) and its own auth cache, servers and proxy settings by themselves.
 */
public class DefaultSVNAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {
    private final File configDirectory;
    private final String userName;
    private final String password;
    private final File privateKey;
    private final String passphrase;
    private ISVNAuthenticationStorageOptions storageOptions = ISVNAuthenticationStorageOptions.DEFAULT;
    private ISVNAuthenticationStorage runtimeStorage;
    private ISVNAuthenticationProvider provider;
    private final Map<String, List<SVNAuthentication>> pending = new HashMap<String, List<SVNAuthentication>>();

    /**
     * The storeAuth flag is ignored here, unlike SVNKit, which uses it to decide whether accepted
     * credentials are saved to the configuration directory; this manager never writes credentials
     * to disk.
     */
    public DefaultSVNAuthenticationManager(java.io.File configDirectory, boolean storeAuth, String userName, char[] password, java.io.File privateKey, char[] passphrase) {
        this.configDirectory = configDirectory;
        this.userName = userName;
        this.password = password == null ? null : new String(password);
        this.privateKey = privateKey;
        this.passphrase = passphrase == null ? null : new String(passphrase);
    }

    public DefaultSVNAuthenticationManager(java.io.File configDirectory, boolean storeAuth, String userName, String password) {
        this(configDirectory, storeAuth, userName, password == null ? null : password.toCharArray(), null, null);
    }

    /** The configuration directory handed to the tools as --config-dir. */
    public File getConfigDirectory() {
        return configDirectory;
    }

    public void setAuthenticationStorageOptions(ISVNAuthenticationStorageOptions options) {
        this.storageOptions = options != null ? options : ISVNAuthenticationStorageOptions.DEFAULT;
    }

    public ISVNAuthenticationStorageOptions getAuthenticationStorageOptions() { return storageOptions; }
    public void setRuntimeStorage(ISVNAuthenticationStorage storage) { this.runtimeStorage = storage; }
    protected DefaultSVNOptions getDefaultOptions() { return new DefaultSVNOptions(configDirectory, true); }
    protected Object getHostOptionsProvider() { return getDefaultOptions(); }
    public boolean isSSLPassphrasePromtSupported() { return storageOptions.isSSLPassphrasePromptSupported(); }
    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) { this.provider = provider; }
    /**
     * Always null in this stub, unlike SVNKit, which builds a proxy manager from the servers file
     * when a proxy is configured for the URL's host.
     */
    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException { return null; }
    /**
     * Always null in this stub, unlike SVNKit, which returns a trust manager that checks server
     * certificates against the configuration's SSL settings.
     */
    public javax.net.ssl.TrustManager getTrustManager(SVNURL url) throws SVNException { return null; }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        List<SVNAuthentication> candidates = new ArrayList<SVNAuthentication>();
        Object stored = runtimeStorage == null ? null : runtimeStorage.getData(kind, realm);
        if (stored instanceof SVNAuthentication) candidates.add((SVNAuthentication) stored);
        String user = userName;
        if ("svn.simple".equals(kind) && user != null && password != null) {
            candidates.add(new SVNPasswordAuthentication(user, password, false, url, false));
        } else if ("svn.ssh".equals(kind) && user != null) {
            candidates.add(privateKey != null ? new SVNSSHAuthentication(user, privateKey, passphrase, -1, false, url, false)
                    : new SVNSSHAuthentication(user, password, -1, false, url, false));
        } else if ("svn.username".equals(kind)) {
            candidates.add(new SVNUserNameAuthentication(user != null ? user : System.getProperty("user.name"), false, url, false));
        }
        if (provider instanceof DefaultSVNPersistentAuthenticationProvider) {
            SVNAuthentication saved = ((DefaultSVNPersistentAuthenticationProvider) provider).readAuthentication(kind, realm, url);
            if (saved != null) candidates.add(saved);
        }
        synchronized (pending) {
            pending.put(kind + realm, candidates);
        }
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (pending) {
            List<SVNAuthentication> candidates = pending.get(kind + realm);
            return candidates == null || candidates.isEmpty() ? null : candidates.remove(0);
        }
    }

    /**
     * Accepted credentials go only to the runtime storage; unlike SVNKit, nothing is handed to the
     * persistent provider to be saved.
     */
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
        if (accepted && runtimeStorage != null && authentication != null) runtimeStorage.putData(kind, realm, authentication);
    }

    public void acknowledgeTrustManager(javax.net.ssl.TrustManager manager) {}
    public boolean isAuthenticationForced() { return false; }
    /**
     * Both timeouts are fixed at 0 here whatever the servers file says, unlike SVNKit, which reads
     * the HTTP timeouts for the host from that file.
     */
    public int getReadTimeout(SVNRepository repository) { return 0; }
    public int getConnectTimeout(SVNRepository repository) { return 0; }
}
