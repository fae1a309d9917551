/*
 * Builds SVNKit authentication managers for one Subversion repository from the translator's
 * configuration. The static factory filters the configured authentication entries, turns each into
 * a credentials provider, picks the first Subversion config directory and credentials helper, and
 * derives the read timeout. Each instance caches a manager for the current user and rebuilds it
 * when the user changes or the composite credentials provider reports it is outdated. A manager's
 * list draws on configured credentials, answers from an external credentials helper program and an
 * optional SSL key, and may be combined with a config-directory-backed manager that either prompts
 * on the console or stays non-interactive. A static parser reads a plain-text file of user name
 * and password pairs.
 */
package org.tmatesoft.translator.repository.auth;

import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.trilead.ssh2.auth.AgentProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.TsCompositeCredentialsProvider;
import org.tmatesoft.translator.config.TsCredentialsProvider;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsProgramDefinition;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsSvnAuthenticationOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;

public class TsAuthenticationManagerProvider {

    /**
     * User the cached manager was built for; null means no user-specific ordering or username-only
     * entry.
     */
    @Nullable
    private String currentUser;
    /**
     * Manager handed out by getAuthenticationManager, replaced by setCurrentUser and whenever the
     * credentials provider is outdated.
     */
    @Nullable
    private ISVNAuthenticationManager currentAuthenticationManager;

    private final TsCompositeCredentialsProvider credentialsProvider;
    private final File subversionConfig;
    private final long connectTimeout;
    private final long readTimeout;
    /**
     * Used both to build SSL and credentials-helper entries and as input to the helper; null when
     * the repository options have no Subversion URL.
     */
    @Nullable
    private GsSvnUrl svnUrl;
    private final TsAuthenticationOptions authenticationOptions;
    /**
     * External program asked for username and password; the first one found among the selected
     * authentication entries.
     */
    @Nullable
    private final TsProgramDefinition credentialsHelper;
    @Nullable
    private final File workingDirectory;
    /**
     * Built from the Subversion config directory when one is set, otherwise null.
     */
    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * When the location lists authentication ids, only entries with those ids are used; an empty
     * or absent list keeps all of them. Throws when a URL is set but there are no credentials,
     * config directory or helper, or when a non-executable helper is the only source.
     */
    @Nullable
    public static TsAuthenticationManagerProvider fromRepositoryOptions(@Nullable File workingDirectory,
                                                                        @NotNull TsRepositoryOptions repositoryOptions,
                                                                        @Nullable TsLocationOptions locationOptions,
                                                                        @NotNull TsAuthenticationOptions authenticationOptions) throws TsException {
        File subversionConfig = null;
        TsProgramDefinition credentialsHelper = null;
        final GsSvnUrl svnUrl = repositoryOptions.getSvnUrl();

        List<String> locationAuthenticationIds = (locationOptions != null) ? locationOptions.getSvnAuthenticationIds() : Collections.<String>emptyList();

        final TsCompositeCredentialsProvider compositeCredentialsProvider = new TsCompositeCredentialsProvider();

        if (svnUrl != null) {
            for (TsSvnAuthenticationOptions options : repositoryOptions.getSvnAuthenticationOptions()) {
                final String authOptionsId = options.getAuthenticationId();

                if (!locationAuthenticationIds.isEmpty() && !locationAuthenticationIds.contains(authOptionsId)) {
                    continue;
                }

                final TsCredentialsProvider credentialsProvider = createCredentialsProvider(svnUrl, options);

                compositeCredentialsProvider.addCredentialsProvider(credentialsProvider);

                // The first entry with an explicit or default config path decides; later entries
                // cannot override it.
                if (subversionConfig == null) {
                    if (options.getSubversionConfigPath() != null) {
                        subversionConfig = options.getSubversionConfigPath();
                    } else if (options.isUseDefaultSubverisonConfigPath()) {
                        subversionConfig = SVNWCUtil.getDefaultConfigurationDirectory();
                    }
                }

                if (credentialsHelper == null) {
                    credentialsHelper = options.getCredentialsHelper();
                }
            }
        }

        boolean noCredentials = compositeCredentialsProvider.getCredentials().isEmpty();

        if (noCredentials && svnUrl != null && subversionConfig == null && credentialsHelper == null) {
            throw TsUserException.create("At least one Subversion credentials must be specified in configuration file.");
        }

        // A non-executable helper is fatal only if nothing else can supply credentials; otherwise
        // it is logged and askCredentialsHelper skips it later.
        if (credentialsHelper != null && !credentialsHelper.isProgramExecutable()) {
            if (noCredentials && subversionConfig == null) {
                throw TsUserException.create("auth.credentialHelper value must be an executable file.");
            } else {
                TsLogger.getLogger().info("auth.credentialHelper '%s' is not an exectuable file", credentialsHelper);
            }
        }

        if (subversionConfig != null) {
            TsLogger.getLogger().info("Using Subversion configuration and credentials cache at: " + subversionConfig);
        }

        long readTimeout;

        // For SSH URLs with a non-negative fetch interval, keeps the read timeout at least 20
        // above it, e.g. interval 60 and configured timeout 70 give 70-60=10 < 20, so 80 is used.
        if (isSSHConnection(svnUrl)) {
            final long fetchInterval = repositoryOptions.getFetchInterval();

            if (fetchInterval >= 0 && repositoryOptions.getReadTimeout() - fetchInterval < 20) {
                readTimeout = fetchInterval + 20;
            } else {
                readTimeout = repositoryOptions.getReadTimeout();
            }
        } else {
            readTimeout = repositoryOptions.getReadTimeout();
        }

        ISVNTunnelProvider tunnelProvider = null;

        if (subversionConfig != null) {
            tunnelProvider = new DefaultSVNOptions(subversionConfig, true);
        }

        return new TsAuthenticationManagerProvider(workingDirectory,
                compositeCredentialsProvider,
                subversionConfig,
                credentialsHelper,
                repositoryOptions.getConnectTimeout(),
                readTimeout,
                svnUrl,
                authenticationOptions,
                tunnelProvider);
    }

    /**
     * True for protocols such as svn+ssh; a null URL is never SSH.
     */
    private static boolean isSSHConnection(GsSvnUrl url) {
        return url != null && url.getProtocol().endsWith("+ssh");
    }

    /**
     * The user name comes from the options, else from the URL. A password gives both a password
     * and an SSH password entry at high priority; the SSL certificate, SSH key and SSH agent
     * entries go to the low priority list.
     */
    private static TsCredentialsProvider createCredentialsProvider(@NotNull GsSvnUrl url,
                                                                   TsSvnAuthenticationOptions options) throws TsException {
        List<SVNAuthentication> highPriorityCredentials = new ArrayList<SVNAuthentication>();
        List<SVNAuthentication> lowPriorityCredentials = new ArrayList<SVNAuthentication>();
        final SVNURL svnURL = url.url();
        final String userName = options.getUserName() == null ? url.getUserName() : options.getUserName();
        if (options.getPassword() != null && userName != null) {
            highPriorityCredentials.add(new SVNPasswordAuthentication(userName, new String(options.getPassword()), false, svnURL, false));

            highPriorityCredentials.add(new SVNSSHAuthentication(userName, new String(options.getPassword()), -1, false, svnURL, false));
        }

        if (options.getSslClientCertificatePath() != null) {
            final String passphrase = (options.getSslClientCertificatePassphrase() != null) ?
                    new String(options.getSslClientCertificatePassphrase()) :
                    null;

            lowPriorityCredentials.add(new SVNSSLAuthentication(options.getSslClientCertificatePath(), passphrase, false, svnURL, false));
        }

        // For SSH, a key needs a user name, and a user name is required unless the default
        // Subversion config path may supply one.
        if (isSSHConnection(url)) {
            if (options.getSshKeyPath() != null) {
                if (userName == null) {
                    throw TsUserException.create("Username must be specified in configuration file when using SSH private key for authentication.");
                }

                final String passphrase = (options.getSshKeyPassphrase() != null) ?
                        new String(options.getSshKeyPassphrase()) : null;

                lowPriorityCredentials.add(new SVNSSHAuthentication(userName, options.getSshKeyPath(), passphrase, -1, false, svnURL, false));
            }

            if (userName == null && !options.isUseDefaultSubverisonConfigPath()) {
                throw TsUserException.create("Username must be specified in configuration file for '" + url.getProtocol() + "' connection.");
            }

            // An agent entry is added only when the agent connector can be created; any failure,
            // including errors, is logged and the entry is dropped instead of failing
            // configuration.
            if (userName != null) {
                try {
                    Connector agentConnector = ConnectorFactory.getDefault().createConnector();

                    AgentProxy agentConnection = new TrileadAgentProxy(agentConnector);

                    lowPriorityCredentials.add(new SVNSSHAuthentication(userName,
                            agentConnection,
                            url.getPort(),
                            url.url(),
                            false));
                } catch (AgentProxyException e) {
                    TsLogger.getLogger().info(e, "Failed to create SSH agent connector '" + e.getMessage() + "'");
                } catch (Throwable th) {
                    TsLogger.getLogger().info(th, "Failed to initialize SSH agent connector '" + th.getMessage() + "'");
                }
            }
        }

        return new TsCredentialsProvider(
                highPriorityCredentials,
                options.getPasswordsPath(),
                lowPriorityCredentials,
                url);
    }

    /**
     * Building the initial manager here runs the credentials helper, if any, up to three times
     * with no current user.
     */
    public TsAuthenticationManagerProvider(@Nullable File workingDirectory,
                                           @NotNull TsCompositeCredentialsProvider credentialsProvider,
                                           @Nullable File subversionConfig,
                                           @Nullable TsProgramDefinition credentialsHelper,
                                           long connectTimeout,
                                           long readTimeout,
                                           @Nullable GsSvnUrl svnUrl,
                                           @NotNull TsAuthenticationOptions authenticationOptions,
                                           @Nullable ISVNTunnelProvider tunnelProvider) {
        this.credentialsProvider = credentialsProvider;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.svnUrl = svnUrl;
        this.authenticationOptions = authenticationOptions;
        this.currentUser = null;
        this.subversionConfig = subversionConfig;
        this.credentialsHelper = credentialsHelper;
        this.workingDirectory = workingDirectory;
        // Must stay after the assignments it reads (credentials, helper, URL, options, config,
        // working directory and timeouts); tunnelProvider is not used by it.
        this.currentAuthenticationManager = createAuthenticationManager(null);
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * Returns false and keeps the existing manager when the user is unchanged, including null to
     * null; otherwise rebuilds, which may run the credentials helper again.
     */
    public boolean setCurrentUser(@Nullable String currentUser) {
        if (CompareUtils.areEqual(currentUser, this.currentUser)) {
            return false;
        }
        this.currentUser = currentUser;
        currentAuthenticationManager = createAuthenticationManager(currentUser);
        return true;
    }

    public boolean setCurrentUserToDefault() {
        return false;
    }

    @Nullable
    public ISVNAuthenticationManager getAuthenticationManager() {
        // Rebuilding keeps the current user, so the new manager has the same ordering as the old
        // one.
        if (credentialsProvider.isOutdated()) {
            currentAuthenticationManager = createAuthenticationManager(currentUser);
        }

        return currentAuthenticationManager;
    }

    private long getConnectTimeout() {
        return connectTimeout;
    }

    private long getReadTimeout() {
        return readTimeout;
    }

    /**
     * Order of the list: configured credentials, then helper answers; with a user name, entries
     * for that name are moved to the front and a bare username entry is put first; the optional
     * SSL private key goes last.
     */
    @Nullable
    private ISVNAuthenticationManager createAuthenticationManager(@Nullable String username) {
        final SVNUserNameAuthentication userAuthentication =
                (username != null) ? new SVNUserNameAuthentication(username, false, null, false) : null;

        final List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>(credentialsProvider.getCredentials());

        authentications.addAll(getAuthenticationsFromCredentialsHelper(username));

        if (username != null) {
            sortAuthenticationsToStartWith(username, authentications);

            authentications.add(0, userAuthentication);
        }

        if (getAuthenticationOptions().getPrivateKey() != null && svnUrl != null) {
            authentications.add(new SVNSSLAuthentication(getAuthenticationOptions().getPrivateKey(),
                    getAuthenticationOptions().getPassphrase(),
                    false,
                    svnUrl.url(),
                    false));
        }

        ISVNAuthenticationManager result =
                new BasicAuthenticationManager(authentications.toArray(new SVNAuthentication[authentications.size()]));

        // With a config directory, the list-based manager is combined with a default manager that
        // reads the directory and cached credentials; without one, the composite gets null in its
        // place.
        if (subversionConfig != null) {
            final DefaultSVNAuthenticationManager defaultManager =
                    (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager(
                            subversionConfig,
                            getAuthenticationOptions().getUsername(),
                            getAuthenticationOptions().getPassword(),
                            getAuthenticationOptions().getPrivateKey(),
                            getAuthenticationOptions().getPassphrase(),
                            false);

            // Interactive mode prompts on the console and remembers per realm whether plain-text
            // passwords and passphrases may be stored.
            if (!getAuthenticationOptions().isNonInteractive()) {
                SVNConsoleAuthenticationProvider consoleAuthenticationProvider = new SVNConsoleAuthenticationProvider(authenticationOptions.isTrustServerCertificate());
                final ISVNAuthStoreHandler cachingAuthStoreHandler = new CachingAuthStoreHandler(consoleAuthenticationProvider, getAuthenticationOptions().getCanStorePasswordAnswersCache(), getAuthenticationOptions().getCanStorePassphraseAnswersCache());
                defaultManager.setAuthenticationStorageOptions(new InteractiveAuthenticationStorageOptions(cachingAuthStoreHandler));
                defaultManager.setAuthenticationProvider(consoleAuthenticationProvider);
            } else {
                defaultManager.setAuthenticationStorageOptions(new NonInteractiveAuthenticationStorageOptions());
            }

            if (getAuthenticationOptions().getRuntimeStorage() != null) {
                defaultManager.setRuntimeStorage(getAuthenticationOptions().getRuntimeStorage());
            }

            return new TsCompositeAuthenticationManager(result, defaultManager, getConnectTimeout(), getReadTimeout());
        }
        return new TsCompositeAuthenticationManager(result, null, getConnectTimeout(), getReadTimeout());
    }

    /**
     * Asks the helper in turn for the current user, the URL's user, the configured user name and
     * no user name, so one build can run the program up to four times and may collect duplicate
     * entries.
     */
    private List<SVNAuthentication> getAuthenticationsFromCredentialsHelper(String username) {
        List<SVNAuthentication> authentications = new ArrayList<SVNAuthentication>();

        if (username != null) {
            SVNAuthentication authentication = askCredentialsHelper(svnUrl, username);
            if (authentication != null) {
                authentications.add(authentication);
            }
        }

        if (svnUrl != null && svnUrl.getUserName() != null) {
            SVNAuthentication authentication = askCredentialsHelper(svnUrl, svnUrl.getUserName());
            if (authentication != null) {
                authentications.add(authentication);
            }
        }

        if (authenticationOptions.getUsername() != null) {
            SVNAuthentication authentication = askCredentialsHelper(svnUrl, authenticationOptions.getUsername());
            if (authentication != null) {
                authentications.add(authentication);
            }
        }

        if (svnUrl != null) {
            SVNAuthentication authentication = askCredentialsHelper(svnUrl, null);
            if (authentication != null) {
                authentications.add(authentication);
            }
        }

        return authentications;
    }

    /**
     * Sends key=value lines (url, protocol, path when a URL is known, then username) on standard
     * input and reads key=value lines back; an entry is returned only if both username and
     * password come back.
     */
    private SVNAuthentication askCredentialsHelper(@Nullable GsSvnUrl url, @Nullable String userName) {
        if (credentialsHelper == null || !credentialsHelper.isProgramExecutable()) {
            return null;
        }

        StringBuilder input = new StringBuilder();

        if (url != null) {
            input.append("url=");
            input.append(url.toString());
            input.append(TsFileUtil.getSystemEOL());
            input.append("protocol=");
            input.append(url.getProtocol());
            input.append(TsFileUtil.getSystemEOL());
            input.append("path=");
            input.append(url.getPath());
            input.append(TsFileUtil.getSystemEOL());
        }

        if (userName != null) {
            input.append("username=");
            input.append(userName);
            input.append(TsFileUtil.getSystemEOL());
        }

        TsLogger.getLogger().info("Calling '%s' '%s' for credentials.",
                credentialsHelper.getProgramPath(), credentialsHelper.getProgramArguments());
        TsLogger.getLogger().info("username=%s; url=%s", userName, url);
        final String output = TsPlatform.runSyncProgram(
                credentialsHelper.getProgramPath(),
                credentialsHelper.getProgramArguments(),
                input.toString(),
                "UTF-8",
                Collections.<String, String>emptyMap(),
                workingDirectory);

        if (output == null) {
            TsLogger.getLogger().info("Credential helper failed.");
            return null;
        }

        String providedUserName = null;
        String providedPassword = null;

        // Splitting on each CR or LF leaves empty lines, which fail the two-field test below;
        // values split at the first '=' only, so passwords may contain '=', and a later repeated
        // key overwrites an earlier one.
        String[] lines = output.split("[\r\n]");

        for (String line : lines) {
            String[] values = line.split("=", 2);

            if (values.length == 2 && "username".equals(values[0])) {
                providedUserName = values[1];
            } else if (values.length == 2 && "password".equals(values[0])) {
                providedPassword = values[1];
            }
        }

        SVNURL svnURL = null;
        if (url != null) {
            try {
                // An unparsable URL is logged and the entry is built without a URL rather than
                // dropped.
                svnURL = SVNURL.parseURIEncoded(url.toString());
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
                svnURL = null;
            }
        }

        if (providedUserName != null && providedPassword != null) {
            TsLogger.getLogger().info("Credential helper did provide username and password.");
            return new SVNPasswordAuthentication(providedUserName, providedPassword, false, svnURL, false);
        } else {
            TsLogger.getLogger().info("Credential helper did not provide username and password.");
            return null;
        }
    }

    /**
     * Reorders authentication data so that all records with the specified
     * <code>username</code> are placed before all other authentication data.
     *
     * @param  username   username to group data with on top
     * @param  authentications authentication data
     * @see          SVNAuthentication
     */
    private static void sortAuthenticationsToStartWith(@NotNull String username,
                                                       @NotNull List<SVNAuthentication> authentications) {
        // Two pointers: index1 walks forward over non-matching entries, index2 walks back to the
        // last unswapped match. Example: [bob, alice, bob] with bob: index1=1 swaps with index2=2
        // to give [bob, bob, alice]; at index1=2 no match remains above it and the method returns.
        // Order among non-matching entries may change.
        int index2 = authentications.size() - 1;

        for (int index1 = 0; index1 < authentications.size(); index1++) {
            if (CompareUtils.areEqual(authentications.get(index1).getUserName(), username)) {
                continue;
            }
            for (; index2 > index1; index2--) {
                if (CompareUtils.areEqual(authentications.get(index2).getUserName(), username)) {
                    break;
                }
            }
            if (index2 == index1) {
                return;
            }
            SVNAuthentication authentication1 = authentications.get(index1);
            SVNAuthentication authentication2 = authentications.get(index2);
            authentications.set(index1, authentication2);
            authentications.set(index2, authentication1);
        }
    }

    /**
     * Each non-comment line holds a user name, spaces or tabs, and the password up to the end of
     * the line. A missing file yields an empty map, read errors are wrapped in TsException, and a
     * repeated user name keeps the last password.
     */
    @NotNull
    public static Map<String, char[]> loadPasswordsFromFile(@NotNull File passwordsFile) throws TsException {
        Reader fileReader = null;
        BufferedReader bufferedReader = null;
        StringBuffer text = new StringBuffer();
        char[] buffer = new char[1024];
        Map<String, char[]> entries = new HashMap<String, char[]>();
        try {
            try {
                fileReader = new InputStreamReader(new FileInputStream(passwordsFile), "UTF-8");
                bufferedReader = new BufferedReader(fileReader);
                // Reads the whole file into text before parsing, since the helper scanners work on
                // absolute positions.
                for (int r = 0; (r = bufferedReader.read(buffer)) >= 0; text.append(buffer, 0, r)) {
                    // wait till the whole file content is read in
                }
            } catch (FileNotFoundException ignore) {
                // ignore if passwords file is not there
                return entries;
            } catch (IOException e) {
                throw TsException.wrap(e);
            }
        } finally {
            GsFileUtil.close(bufferedReader);
            GsFileUtil.close(fileReader);
        }

        // read line by line and extract user name and password
        int i = 0;
        // Every helper returns -1 at end of text, which ends the loop.
        while (i >= 0) {
            i = skipWhiteSpace(text, i);
            if (i < 0) {
                continue;
            }
            char ch = text.charAt(i);
            // Lines starting with '#' or ';' and blank lines are skipped to the start of the next
            // line.
            if (ch == '#' || ch == ';' || ch == '\r' || ch == '\n') {
                i = lookupNewLine(text, i);
                continue;
            }
            // userNameEnd is the first character after the separator run, e.g. "bob secret" gives
            // 4, so substring(0, 3) is "bob"; with extra separators trim removes the rest.
            int userNameEnd = lookupNonWhiteSpace(text, i);
            if (userNameEnd < 0) {
                break;
            } else {
                ch = text.charAt(userNameEnd);
                // A user name with nothing after it before the line end gets no entry.
                if (ch == '\r' || ch == '\n') {
                    // no password for current user name
                    i = lookupNewLine(text, userNameEnd);
                    continue;
                }
            }
            final String userName = text.substring(i, userNameEnd-1);
            StringBuilder password = new StringBuilder();
            for (; userNameEnd < text.length(); userNameEnd++) {
                ch = text.charAt(userNameEnd);
                if (ch == '\r' || ch == '\n') {
                    break;
                }
                password.append(ch);
            }
            // Trailing spaces and tabs are stripped from the password, leading ones after the
            // separator are already skipped.
            while (Character.isWhitespace(password.charAt(password.length()-1))) {
                password.delete(password.length()-1, password.length());
            }

            // The password is copied into a char array to match the map's value type used by
            // callers.
            char[] passwordchars = new char[password.length()];
            password.getChars(0, password.length(), passwordchars, 0);
            entries.put(userName.trim(), passwordchars);

            i = lookupNewLine(text, userNameEnd);
        }
        return entries;
    }

    /**
     * Returns the position of the first character after the next run of CR and LF characters, e.g.
     * "a\r\nb" from 0 gives 3, or -1 when the text ends first.
     */
    private static int lookupNewLine(StringBuffer text, int i) {
        boolean seenNewLine = false;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n') {
                seenNewLine = true;
                continue;
            }
            if (seenNewLine) {
                break;
            }
        }
        if (i < text.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Skips the current word, then spaces and tabs, and returns the next character's position;
     * returns the position of CR or LF if the line ends first, and -1 at the end of text.
     */
    private static int lookupNonWhiteSpace(StringBuffer text, int i) {
        boolean seenWhitespace = false;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n') {
                return i;
            }
            if (ch == ' ' || ch == '\t') {
                seenWhitespace = true;
                continue;
            }
            if (seenWhitespace) {
                break;
            }
        }
        if (i < text.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Returns the first position at or after i that is not a space or tab, or -1 when only spaces
     * and tabs remain.
     */
    private static int skipWhiteSpace(StringBuffer text, int i) {
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ' && ch != '\t') {
                return i;
            }
        }
        return -1;
    }

    private TsAuthenticationOptions getAuthenticationOptions() {
        return authenticationOptions;
    }

    @Nullable
    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }


    /**
     * Tells SVNKit not to prompt and offers no store handler or keyring password provider.
     */
    private final static class NonInteractiveAuthenticationStorageOptions implements ISVNAuthenticationStorageOptions {

        public boolean isSSLPassphrasePromptSupported() {
            return false;
        }

        public boolean isNonInteractive() throws SVNException {
            return true;
        }

        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }

        public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
            return null;
        }

    }

    /**
     * Interactive counterpart: prompting is allowed, SSL passphrase prompts are supported and
     * storage questions go to the given handler.
     */
    private static class InteractiveAuthenticationStorageOptions implements ISVNAuthenticationStorageOptions {

        private final ISVNAuthStoreHandler authStoreHandler;

        private InteractiveAuthenticationStorageOptions(ISVNAuthStoreHandler authStoreHandler) {
            this.authStoreHandler = authStoreHandler;
        }

        public boolean isNonInteractive() throws SVNException {
            return false;
        }

        public ISVNAuthStoreHandler getAuthStoreHandler() throws SVNException {
            return authStoreHandler;
        }

        public boolean isSSLPassphrasePromptSupported() {
            return true;
        }

        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }

    }

    /**
     * Wraps the console provider so each storage question is asked once per realm; answers are
     * written into the maps supplied by the authentication options.
     */
    private static class CachingAuthStoreHandler implements ISVNAuthStoreHandler {

        private final ISVNAuthStoreHandler authStoreHandler;
        private final Map<String, Boolean> realmToCanStorePlainTextPasswordsFlag;
        private final Map<String, Boolean> realmToCanStorePlainTextPassphrasesFlag;

        public CachingAuthStoreHandler(ISVNAuthStoreHandler authStoreHandler,
                                       Map<String, Boolean> realmToCanStorePlainTextPasswordsFlag,
                                       Map<String, Boolean> realmToCanStorePlainTextPassphrasesFlag) {
            this.authStoreHandler = authStoreHandler;
            this.realmToCanStorePlainTextPasswordsFlag = realmToCanStorePlainTextPasswordsFlag;
            this.realmToCanStorePlainTextPassphrasesFlag = realmToCanStorePlainTextPassphrasesFlag;
        }

        /**
         * Only stored boolean values are read back, so the unboxing below cannot meet a null value
         * once the key is present.
         */
        public boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) throws SVNException {
            if (realmToCanStorePlainTextPasswordsFlag.containsKey(realm)) {
                return realmToCanStorePlainTextPasswordsFlag.get(realm);
            }
            final boolean canStore = authStoreHandler.canStorePlainTextPasswords(realm, auth);
            realmToCanStorePlainTextPasswordsFlag.put(realm, canStore);
            return canStore;
        }

        public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) throws SVNException {
            if (realmToCanStorePlainTextPassphrasesFlag.containsKey(realm)) {
                return realmToCanStorePlainTextPassphrasesFlag.get(realm);
            }
            final boolean canStore = authStoreHandler.canStorePlainTextPassphrases(realm, auth);
            realmToCanStorePlainTextPassphrasesFlag.put(realm, canStore);
            return canStore;
        }

    }

}
