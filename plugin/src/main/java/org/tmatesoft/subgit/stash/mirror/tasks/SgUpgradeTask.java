/*
 * Upgrades a legacy repository mirror, in the LEGACY stage only, to a layout where options are
 * split between the settings editor, a hidden config and a user-visible config. A repository with
 * no active config whose legacy status reports a finished import has its SubGit and svn
 * directories backed up and cleared, and nothing more is done. Otherwise the task picks working
 * credentials by testing connections, redistributes the old options, saves the files and
 * reinstalls if the mirror was installed. Files are registered with getBackup() before they are
 * moved or deleted, so rollbackSecurely can restore them. On success postRunSecurely unpauses the
 * task and schedules a sync if an active config exists.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.miratra.svngitkit.core.exceptions.GsAuthenticationException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgAuthorsMappingOptions;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgConnectionTest;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsConfigDocGenerator;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsResourceBundle;

public class SgUpgradeTask extends SgRepositoryTask {

    protected SgUpgradeTask(
            SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler,
            String name,
            SgMirrorScope scope,
            long timeToRun,
            Object parameters,
            SgMirrorService mirrorService,
            EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.LEGACY);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        setProgressMessage("Upgrading...", 100);

        File statusFile = new File(getRepositoryArea().getSubgitDirectory(), "status");
        File tmpUserConfigLocation = new File(getRepositoryArea().getSubgitDirectory(), "config.tmp");

        TsConfigFile activeConfig;

        // A readable active config marks a mirror installed by the old version; without one, the
        // user-visible config is the only source of options.
        boolean wasInstalled = SgFileUtil.isFileExistsAndReadable(getRepositoryArea().getActiveConfigFile());
        if (!wasInstalled) {
            boolean wasImported = isImported(statusFile);
            if (wasImported) {
                setProgressMessage("Imported repository detected...", 100);

                // This path returns before getSettingsEditor().save() and getBackup().delete(), so
                // the copies made by backupAndRemove are kept on disk.
                backupAndRemove();
                setMessage(null);
                return;
            }

            // Both the target and the source of the move are backed up first, so a rollback can
            // bring back the original user config and any earlier config.tmp.
            getBackup().backup(tmpUserConfigLocation);
            getBackup().backup(getRepositoryArea().getUserVisibleConfigFile());

            Files.move(
                    getRepositoryArea().getUserVisibleConfigFile().toPath(),
                    tmpUserConfigLocation.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            // The moved user config takes the place of the active config as the source of every
            // option read below.
            activeConfig = TsConfigFile.create(tmpUserConfigLocation, getRepositoryArea().getRepositoryDirectory());
        } else {
            Files.deleteIfExists(getRepositoryArea().getUserVisibleConfigFile().toPath());

            activeConfig = createActiveConfig();
        }

        // The two configs are kept under fixed names in the SubGit directory, in addition to their
        // registration with the backup.
        getBackup().backup(getRepositoryArea().getActiveConfigFile(), new File(getRepositoryArea().getSubgitDirectory(), "active.2.0.x.config"));
        getBackup().backup(getRepositoryArea().getUserVisibleConfigFile(), new File(getRepositoryArea().getSubgitDirectory(), "user.2.0.x.config"));
        getBackup().backup(statusFile);

        Files.deleteIfExists(statusFile.toPath());

        // Loading waits until the backups are taken and the status file is gone; the hidden and
        // visible configs are then loaded fresh, so they can receive the moved options.
        activeConfig.load();

        final TsConfigFile userHiddenConfig = createUserHiddenConfig();
        userHiddenConfig.load();
        final TsConfigFile userVisibleConfig = createUserVisibleConfig();
        userVisibleConfig.load();

        setProgressMessage("Validating credentials...", 100);

        // Must run before upgradeConfigFiles: prepareTestSettings writes the URL and timeouts into
        // the settings editor, and testConnection reads them from there.
        upgradeCredentials(activeConfig);

        setProgressMessage("Validating options...", 100);

        upgradeConfigFiles(activeConfig, userHiddenConfig, userVisibleConfig, getSettingsEditor());

        userHiddenConfig.save();
        userVisibleConfig.save();
        // documentConfig runs after the save, on the visible config only.
        documentConfig(userVisibleConfig);

        upgradeAuthorsFile();

        if (wasInstalled) {
            setProgressMessage("Applying new configuration...", 100);

            SgSettings settingsForInstall = getMirrorService().loadInstallConfiguration(getScope(), getRepository(), getRepositoryArea(), getSettingsEditor(), false);
            try {
                install(settingsForInstall);
            } catch (Throwable error) {
                // If an authentication exception appears anywhere in the cause chain, the upgrade
                // still completes with the chosen credentials; any other failure is rethrown
                // before the settings are saved.
                if (!isAuthenticationError(error, null)) {
                    throw error;
                }
            }
        }

        getSettingsEditor().save();
        setMessage(null);

        // The backup is deleted only at the very end, so a failure at any earlier step leaves it
        // in place for rollbackSecurely.
        getBackup().delete();
    }

    /**
     * Writes a commented header into the default authors file when that file is missing,
     * unreadable or empty. It does nothing when no default file is defined, and it logs write
     * failures at info level instead of failing the upgrade.
     */
    private void upgradeAuthorsFile() {
        File authorsFile = getRepositoryArea().getDefaultAuthorsFile();

        boolean authorsFilePresent = authorsFile != null && SgFileUtil.isFileExistsAndReadable(authorsFile);
        if (authorsFile != null && (!authorsFilePresent || authorsFile.length() == 0)) {
            String header = TsResourceBundle.getInstance().getConfigFileHeader("authors");
            // A missing header resource becomes an empty string, so the file is still created.
            String commented = TsConfigDocGenerator.comment(header != null ? header : "");
            try {
                getMirrorService().writeTextFileContents(authorsFile, commented);
            } catch (SgException e) {
                TsLogger.getLogger().info(e.getMessage(), e);
            }
        }
    }

    /**
     * Backs up the whole SubGit directory and the repository's svn directory. It then empties the
     * SubGit directory except for the default logs directory, leaving the directory itself in
     * place, and deletes the svn directory completely.
     */
    private void backupAndRemove() throws SgException {
        File svnDirectory = new File(getRepositoryArea().getRepositoryDirectory(), "svn");

        getBackup().backup(getRepositoryArea().getSubgitDirectory());
        getBackup().backup(svnDirectory);

        File[] children = getRepositoryArea().getSubgitDirectory().listFiles();
        // listFiles returns null when the path is not a readable directory; in that case no child
        // is deleted, but the svn directory is still removed.
        if (children != null) {
            for (File file : children) {
                if (!file.equals(getRepositoryArea().getDefaultLogsDirectory())) {
                    GsFileUtil.deleteAll(file);
                }
            }
        }
        GsFileUtil.deleteAll(svnDirectory);
    }

    /**
     * Turns authors-file entries into mapping flags, then distributes the remaining options of
     * activeConfig between the settings editor, the hidden config and the visible config. For
     * example, entries [global file, "custom.txt"] give useGlobalMapping true and useLocalMapping
     * false, and the visible config receives ["custom.txt"].
     */
    private void upgradeConfigFiles(TsConfigFile activeConfig, TsConfigFile userHiddenConfig, TsConfigFile userVisibleConfig, SgSettings editor) throws TsException, IOException, GsException {
        List<String> authorsMappings = activeConfig.getStringList(TsConfigOption.CORE_AUTHORS_FILE);
        boolean useGlobalMapping = false;
        boolean useLocalMapping = false;
        Iterator<String> authorsFiles = authorsMappings.iterator();
        while (authorsFiles.hasNext()) {
            String authorsFile = authorsFiles.next();
            if (getMirrorService().getAuthorsService().isGlobalMappingFile(authorsFile)) {
                useGlobalMapping = true;
                // Removing through the iterator drops recognised entries from the list while it is
                // being walked, without a ConcurrentModificationException.
                authorsFiles.remove();
            } else if (getMirrorService().getAuthorsService().isLocalMappingFile(authorsFile)) {
                useLocalMapping = true;
                authorsFiles.remove();
            }
        }
        editor.set(SgMirrorOption.AUTHORS_MAPPING, new SgAuthorsMappingOptions(useGlobalMapping, false, useLocalMapping));

        // Read before the unsets below; moveStashManagedOptionsToStash later replaces this value
        // only if the hidden config holds its own encoding.
        editor.set(SgMirrorOption.CORE_AUTHORS_FILE_ENCODING, activeConfig.getString(TsConfigOption.CORE_AUTHORS_FILE_ENCODING));

        userVisibleConfig.setStringList(TsConfigOption.CORE_AUTHORS_FILE, authorsMappings);

        activeConfig.unset(TsConfigOption.CORE_AUTHORS_FILE);
        activeConfig.unset(TsConfigOption.CORE_AUTHORS_FILE_ENCODING);

        moveConfigOptions(activeConfig, userHiddenConfig,
                TsConfigOption.SVN_TRUNK,
                TsConfigOption.SVN_BRANCHES,
                TsConfigOption.SVN_TAGS,
                TsConfigOption.SVN_SHELVES,
                TsLocationConfig.EXCLUDE_BRANCHES.withSection(TsConfigSection.SVN.getName()),
                TsLocationConfig.EXCLUDE_PATHS.withSection(TsConfigSection.SVN.getName()));

        deleteAuthenticationOptions(userHiddenConfig);

        // Reads its values from userHiddenConfig, so it must follow the move into that file and
        // the removal of authentication options from it.
        moveStashManagedOptionsToStash(userHiddenConfig, editor);

        moveConfigOptions(activeConfig, userVisibleConfig);

        setConfigOption(userHiddenConfig, TsConfigOption.DAEMON_CLASSPATH, getDaemonClasspath());
    }

    /**
     * Tests each candidate from loadCredentials in order by storing it in the settings editor and
     * calling testConnection. The first candidate with read and write access wins and stops the
     * loop; otherwise the first read-only one is kept, and if none works, default cache
     * credentials are used. For example, [A no access, B read, C read+write] selects C, and [A
     * read, B read] selects A.
     */
    private void upgradeCredentials(TsConfigFile activeConfig) throws TsException {
        SgCredentials[] allCredentials = loadCredentials(activeConfig);
        prepareTestSettings(activeConfig);
        SgCredentials fullAccess = null;
        SgCredentials readOnlyAccess = null;

        for (SgCredentials credentials : allCredentials) {
            // Null entries come from SSH key or SSL certificate files that could not be read.
            if (credentials != null) {
                TsLogger.getLogger().info("testing credentials: " + credentials);

                getSettingsEditor().set(SgMirrorOption.CREDENTIALS, credentials);

                SgConnectionTest outcome = getMirrorService().getSubversionService().testConnection(getSettingsEditor());
                if (outcome.isReadAccess() && outcome.isWriteAccess()) {
                    fullAccess = credentials;

                    TsLogger.getLogger().info("full access");
                    break;
                }

                if (outcome.isReadAccess() && readOnlyAccess == null) {
                    readOnlyAccess = credentials;

                    TsLogger.getLogger().info("read access only");
                } else {
                    TsLogger.getLogger().info("no access: " + outcome.getErrorMessage());
                }
            }
        }

        // After the loop the editor still holds the last candidate tested, so every branch below
        // sets CREDENTIALS again.
        SgCredentials credentials;

        if (fullAccess != null) {
            credentials = fullAccess;
        } else if (readOnlyAccess != null) {
            credentials = readOnlyAccess;
        } else {
            credentials = createCacheCredentials(null);
        }

        File passwordsFile = activeConfig.getFile(SgConfigOption.SVN_AUTH_PASSWORDS);

        // A plain password in the config is added only if the chosen credentials have none, and
        // addPasswordToCredentials rejects it when the user names differ.
        if (activeConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD) != null && credentials.getPassword() == null) {
            String passwordString = activeConfig.getString(SgConfigOption.SVN_AUTH_PASSWORD);
            char[] password = passwordString != null ? passwordString.toCharArray() : null;
            String userName = activeConfig.getString(SgConfigOption.SVN_AUTH_USER_NAME);
            getSettingsEditor().set(SgMirrorOption.CREDENTIALS, addPasswordToCredentials(credentials, userName, password));
        } else if (passwordsFile != null && credentials.getPassword() == null) {
            Map<String, char[]> passwords = loadPasswordsFile(passwordsFile);
            String userName;
            char[] password;
            // For credentials without a user name, the first entry returned by the map's iterator
            // supplies both user and password; with several entries, which one comes first depends
            // on the map.
            if (credentials.getUserName() != null) {
                userName = credentials.getUserName();
                password = passwords.get(credentials.getUserName());
            } else if (!passwords.isEmpty()) {
                Map.Entry<String, char[]> pair = passwords.entrySet().iterator().next();
                userName = pair.getKey();
                password = pair.getValue();
            } else {
                userName = null;
                password = null;
            }
            getSettingsEditor().set(SgMirrorOption.CREDENTIALS, addPasswordToCredentials(credentials, userName, password));
        } else {
            getSettingsEditor().set(SgMirrorOption.CREDENTIALS, credentials);
        }

        if (passwordsFile != null) {
            Map<String, char[]> passwords = loadPasswordsFile(passwordsFile);
            // A file with at most one entry is deleted, since the merge above could carry that
            // entry into the credentials. A larger file is copied to the default passwords
            // location unless it is already there, and I/O failures in either case are ignored.
            if (passwords.size() <= 1) {
                try {
                    Files.deleteIfExists(passwordsFile.toPath());
                } catch (IOException e) {
                    // ignore
                }
            } else {
                File defaultPasswordsFile = getRepositoryArea().getDefaultPasswordsFile();
                if (defaultPasswordsFile != null && !defaultPasswordsFile.getAbsoluteFile().equals(passwordsFile.getAbsoluteFile())) {
                    try {
                        Files.copy(passwordsFile.toPath(), defaultPasswordsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Returns the input unchanged unless userName and password are both non-null, the credentials
     * have no password, and their user name is null or equal to userName. For example, credentials
     * with no user and no password, given user "u" and a password, become "u" with that password,
     * which also fills the SSL password when that is empty.
     */
    private SgCredentials addPasswordToCredentials(SgCredentials credentials, String userName, char[] password) {
        if (userName != null && password != null) {
            if (credentials.getPassword() != null) {
                return credentials;
            }
            if (credentials.getUserName() != null && !credentials.getUserName().equals(userName)) {
                return credentials;
            }

            SgCredentials.Builder builder = SgCredentials.builder().fromCredentials(credentials).setUserName(userName).setPassword(password);
            if (credentials.getSslPassword() == null) {
                builder.setSslPassword(password);
            }

            return builder.build();
        }

        return credentials;
    }

    /**
     * Copies the URL into the settings editor and copies spooling and the two timeouts only when
     * the config names them, so options that are absent leave the editor unchanged. A negative
     * timeout, such as "-5", is stored and then cleared to null, the same result as getInt falling
     * back to -1.
     */
    private void prepareTestSettings(TsConfigFile config) throws TsException {
        GsSvnUrl url = config.getSvnUrl(TsConfigOption.SVN_URL, true);
        SgSettingsEditor credentialsSettings = this.getSettingsEditor();
        credentialsSettings.set(SgMirrorOption.SVN_URL, url);

        if (config.getString(SgConfigOption.SVN_HTTP_SPOOLING) != null) {
            credentialsSettings.set(SgMirrorOption.SVN_HTTP_SPOOLING, config.getBoolean(SgConfigOption.SVN_HTTP_SPOOLING, true));
        }
        if (config.getString(SgConfigOption.SVN_READ_TIMEOUT) != null) {
            credentialsSettings.set(SgMirrorOption.SVN_READ_TIMEOUT, config.getInt(SgConfigOption.SVN_READ_TIMEOUT, -1));
            if (credentialsSettings.get(SgMirrorOption.SVN_READ_TIMEOUT) < 0) {
                credentialsSettings.set(SgMirrorOption.SVN_READ_TIMEOUT, null);
            }
        }
        if (config.getString(SgConfigOption.SVN_CONNECT_TIMEOUT) != null) {
            credentialsSettings.set(SgMirrorOption.SVN_CONNECT_TIMEOUT, config.getInt(SgConfigOption.SVN_CONNECT_TIMEOUT, -1));
            if (credentialsSettings.get(SgMirrorOption.SVN_CONNECT_TIMEOUT) < 0) {
                credentialsSettings.set(SgMirrorOption.SVN_CONNECT_TIMEOUT, null);
            }
        }
    }

    /**
     * Copies the options now managed by the settings into them and then unsets those options in
     * config. Minimal revision defaults to 1; a negative value is not copied and is removed from
     * config. A missing or negative fetch interval becomes 0 in the settings, and both translation
     * flags default to true.
     */
    private void moveStashManagedOptionsToStash(TsConfigFile config, SgSettings settings) throws TsException {
        GsSvnUrl url = config.getSvnUrl(TsConfigOption.SVN_URL, true);
        String domain = config.getString(TsConfigOption.CORE_DEFAULT_DOMAIN);
        String authorsEncoding = config.getString(TsConfigOption.CORE_AUTHORS_FILE_ENCODING);
        int fetchInterval = config.getInt(SgConfigOption.SVN_FETCH_INTERVAL, -1);
        long minimalRevision = config.getLong(TsConfigOption.SVN_MINIMAL_REVISION, 1);
        boolean translateEols = config.getBoolean(TsConfigOption.PROCESS_EOLS, true);
        boolean translateIgnores = config.getBoolean(TsConfigOption.PROCESS_IGNORES, true);

        settings.set(SgMirrorOption.SVN_URL, url);

        if (minimalRevision >= 0) {
            settings.set(SgMirrorOption.SVN_MINIMAL_REVISION, minimalRevision);
        } else {
            config.unset(TsConfigOption.SVN_MINIMAL_REVISION);
        }
        settings.set(SgMirrorOption.TRANSLATE_EOLS, translateEols);
        settings.set(SgMirrorOption.TRANSLATE_IGNORES, translateIgnores);

        if (domain != null) {
            // Domain and encoding are set only when present, so settings already in the editor are
            // not overwritten with null.
            settings.set(SgMirrorOption.CORE_DEFAULT_DOMAIN, domain);
        }
        if (authorsEncoding != null) {
            settings.set(SgMirrorOption.CORE_AUTHORS_FILE_ENCODING, authorsEncoding);
        }

        if (fetchInterval >= 0) {
            settings.set(SgMirrorOption.SVN_FETCH_INTERVAL, fetchInterval);
        } else {
            settings.set(SgMirrorOption.SVN_FETCH_INTERVAL, 0);
            config.setInt(SgConfigOption.SVN_FETCH_INTERVAL, 0);
        }

        config.unset(TsConfigOption.CORE_DEFAULT_DOMAIN);
        config.unset(SgConfigOption.SVN_HTTP_SPOOLING);
        config.unset(SgConfigOption.SVN_CONNECT_TIMEOUT);
        config.unset(SgConfigOption.SVN_READ_TIMEOUT);
        config.unset(SgConfigOption.SVN_FETCH_INTERVAL);
        config.unset(TsConfigOption.CORE_AUTHORS_FILE_ENCODING);
    }

    @Override
    protected void rollbackSecurely(SgSettingsSnapshot data) throws Throwable {
        getBackup().restore();
    }

    @Override
    public void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
        // Only a successful run unpauses the task. A sync follows only if an active config exists,
        // which the imported-repository path has removed.
        if (getState() == SgTaskState.SUCCESS) {
            setPaused(false);

            if (SgFileUtil.isFileExistsAndReadable(getRepositoryArea().getActiveConfigFile())) {
                schedule("sync");
            }
        }
    }

    /**
     * Builds the candidates in the order upgradeCredentials tests them. That order is: the
     * configured user and password, then an SSH key (svn+ssh URL) or an SSL certificate (https
     * URL) with one extra certificate entry per user in the passwords file, then one simple entry
     * per passwords-file user, an SSH agent entry for svn+ssh, and finally cache credentials. For
     * an https URL with user "u", a certificate and two file users, this gives SSL u, SSL for each
     * file user, then simple credentials for each file user.
     */
    private static SgCredentials[] loadCredentials(TsConfigFile config) {

        String userName = config.getString(SgConfigOption.SVN_AUTH_USER_NAME);
        String url = config.getString(TsConfigOption.SVN_URL);
        // The scheme checks are case-sensitive prefix matches; any other scheme gets no key,
        // certificate or agent candidates.
        boolean isSsh = url != null && url.startsWith("svn+ssh://");
        boolean isSsl = url != null && url.startsWith("https://");

        List<SgCredentials> credentials = new ArrayList<SgCredentials>();

        if (userName != null && config.getString(SgConfigOption.SVN_AUTH_PASSWORD) != null) {
            credentials.add(createSimpleCredentials(userName, config.getString(SgConfigOption.SVN_AUTH_PASSWORD)));
        }

        Map<String, char[]> passwords = loadPasswordsFile(config.getFile(SgConfigOption.SVN_AUTH_PASSWORDS));

        if (isSsh) {
            if (userName != null && config.getFile(SgConfigOption.SVN_AUTH_SSH_KEY_FILE) != null) {
                credentials.add(createSshKeyCredentials(userName, config.getFile(SgConfigOption.SVN_AUTH_SSH_KEY_FILE), config.getString(SgConfigOption.SVN_AUTH_SSH_PASSPHRASE)));
            }
        } else if (isSsl) {
            if (userName != null && config.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE) != null) {
                credentials.add(createSslCertCredentials(userName, config.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE), config.getString(SgConfigOption.SVN_AUTH_SSL_PASSPHRASE), config.getString(SgConfigOption.SVN_AUTH_PASSWORD)));
                for (String user : passwords.keySet()) {
                    char[] password = passwords.get(user);
                    String passwordString = password != null ? new String(password) : null;
                    credentials.add(createSslCertCredentials(user, config.getFile(SgConfigOption.SVN_AUTH_SSL_CERT_FILE), config.getString(SgConfigOption.SVN_AUTH_SSL_PASSPHRASE), passwordString));
                }
            }
        }

        for (String user : passwords.keySet()) {
            char[] password = passwords.get(user);
            String passwordString = password != null ? new String(password) : null;
            credentials.add(createSimpleCredentials(user, passwordString));
        }

        if (isSsh) {
            credentials.add(createAgentCredentials(userName));
        }

        // The default config directory flag takes precedence over an explicit directory; a null
        // cache path is the form used for the default directory.
        if (config.getBoolean(SgConfigOption.SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY, false)) {
            credentials.add(createCacheCredentials(null));
        } else if (config.getFile(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY) != null) {
            credentials.add(createCacheCredentials(config.getFile(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY)));
        }

        return credentials.toArray(new SgCredentials[credentials.size()]);
    }

    /**
     * Caching is turned off, and a null password is allowed and stays null.
     */
    private static SgCredentials createSimpleCredentials(String userName, String password) {
        SgCredentials.Builder builder = SgCredentials.builder();
        builder.setType(SgCredentials.Type.SIMPLE);
        builder.setUseCache(false);
        builder.setUserName(userName);
        builder.setPassword(password != null ? password.toCharArray() : null);
        return builder.build();
    }

    /**
     * Returns null when the key file cannot be read; otherwise it stores the key file's name
     * together with its bytes.
     */
    private static SgCredentials createSshKeyCredentials(String userName, File keyPath, String passphrase) {
        SgCredentials.Builder builder = SgCredentials.builder();
        builder.setType(SgCredentials.Type.SSH);
        builder.setUseCache(false);
        builder.setUserName(userName);

        byte[] keyValue = loadFile(keyPath);
        if (keyValue == null) {
            return null;
        }

        builder.setSshKey(keyPath.getName());
        builder.setSshKeyValue(keyValue);
        builder.setPassphrase(passphrase != null ? passphrase.toCharArray() : null);

        return builder.build();
    }

    /**
     * Returns null when the certificate file cannot be read; the password argument becomes the SSL
     * password, separate from the certificate passphrase.
     */
    private static SgCredentials createSslCertCredentials(String userName, File keyPath, String passphrase, String password) {
        SgCredentials.Builder builder = SgCredentials.builder();
        builder.setType(SgCredentials.Type.SSL);
        builder.setUseCache(false);
        builder.setUserName(userName);

        byte[] keyValue = loadFile(keyPath);
        if (keyValue == null) {
            return null;
        }

        builder.setSslCert(keyPath.getName());
        builder.setSslCertValue(keyValue);
        builder.setSslPassword(password != null ? password.toCharArray() : null);
        builder.setPassphrase(passphrase != null ? passphrase.toCharArray() : null);

        return builder.build();
    }

    /**
     * No type is set; only the cache flag and path mark these credentials.
     */
    private static SgCredentials createCacheCredentials(File path) {
        SgCredentials.Builder builder = SgCredentials.builder();
        builder.setUseCache(true);
        builder.setCachePath(path);
        return builder.build();
    }

    private static SgCredentials createAgentCredentials(String userName) {
        SgCredentials.Builder builder = SgCredentials.builder();
        builder.setType(SgCredentials.Type.SSH);
        builder.setUseCache(false);
        builder.setUserName(userName);
        builder.setUseSshAgent(true);
        return builder.build();
    }

    /**
     * Returns an empty mutable map for a null file or a failed load, so callers can iterate and
     * look up entries without null checks.
     */
    private static Map<String, char[]> loadPasswordsFile(File file) {
        if (file == null) {
            return new HashMap<String, char[]>();
        }

        try {
            return TsAuthenticationManagerProvider.loadPasswordsFromFile(file);
        } catch (TsException e) {
            return new HashMap<String, char[]>();
        }
    }

    /**
     * Read failures are turned into null, which the credential factories treat as "no usable key".
     */
    private static byte[] loadFile(File file) {
        try {
            return SVNFileUtil.readFully(file);
        } catch (SVNException e) {
            return null;
        }
    }

    /**
     * An import is recognised only when the legacy status has a String message that starts with
     * the import prefix and contains " has been completed; " after position 0; any other message
     * or type gives false.
     */
    private boolean isImported(File statusFile) {
        Map<String, Object> status = getMirrorService().loadLegacyStatus(statusFile);
        if (status.get("message") instanceof String) {
            String message = status.get("message").toString();
            if (message.startsWith("Import to Git repository ") && message.indexOf(" has been completed; ") > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the cause chain looking for an authentication exception. The traversed set stops cause
     * cycles, and a null error (the end of the chain) gives false.
     */
    private static boolean isAuthenticationError(Throwable error, Set<Throwable> traversed) {
        traversed = traversed == null ? new HashSet<Throwable>() : traversed;
        if (error instanceof SVNAuthenticationException || error instanceof GsAuthenticationException) {
            return true;
        }

        if (error == null || traversed.contains(error)) {
            return false;
        }

        traversed.add(error);
        return isAuthenticationError(error.getCause(), traversed);
    }
}
