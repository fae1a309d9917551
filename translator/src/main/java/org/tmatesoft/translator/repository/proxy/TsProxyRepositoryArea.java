package org.tmatesoft.translator.repository.proxy;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Fixed file layout under the repository directory. The subgit directory holds the user-visible
 * config, logs, lib, tmp, pid, error report, passwd, samples, format and license files. Its .run
 * subdirectory holds the active config, license check report and info file. db holds the UUID.
 * Both config files are named "config" and differ only by directory.
 */
public class TsProxyRepositoryArea implements ITsRepositoryArea {
    /**
     * Translator-specific root directory. Located inside the repository directory.
     */
    private static final String SUBGIT_DIRECTORY_NAME = "subgit";
    /**
     * Default logs area directory name. Located inside the Translator directory.
     */
    private static final String DEFAULT_LOGS_DIRECTORY_NAME = "logs";
    /**
     * Libraries directory name. Located inside the Translator directory.
     */
    private static final String LIBS_DIRECTORY_NAME = "lib";
    /**
     * Directory to store files that Translator needs while running,
     * such as the configuration file.
     */
    private static final String ACTIVE_CONFIG_DIRECTORY_NAME = ".run";
    /**
     * User visible configuration file name. Located inside the Translator directory.
     */
    private static final String SUBGIT_USER_VISIBLE_CONFIG_FILE_NAME = "config";
    /**
     * Active configuration file name. Located inside the configuration directory.
     */
    private static final String SUBGIT_ACTIVE_CONFIG_FILE_NAME = "config";
    /**
     * Default error report file name. Located inside the Translator directory.
     */
    private static final String DEFAULT_ERROR_REPORT_FILE_NAME = "error";
    /**
     * License check report file name. Located in the configuration directory.
     */
    private static final String LICENSE_CHECK_REPORT_FILE_NAME = "report";
    /**
     * Default daemon pid file name. Located inside the Translator directory.
     */
    private static final String DEFAULT_PID_FILE_NAME = "daemon.pid";
    /**
     * Default temp directory name. Located inside the Translator directory.
     */
    private static final String TEMP_DIRECTORY_NAME = "tmp";
    /**
     * Default authors file name. Located in the configuration directory.
     */
    private static final String DEFAULT_AUTHORS_FILE_NAME = "authors.txt";
    /**
     * Format file name. Located inside the root Subgit directory.
     */
    private static final String FORMAT_FILE_NAME = "format";
    /**
     * Info file name. Located inside the configuration directory.
     */
    private static final String REPOSITORY_INFO_FILE_NAME = "info";
    /**
     * Passwords file name. Located inside the Subgit root directory.
     */
    private static final String PASSWD_FILE_NAME = "passwd";
    /**
     * Default directory for sample scripts. Subgit directory
     */
    private static final String DEFAULT_SAMPLE_SCRIPTS_DIRECTORY = "samples";

    public static TsProxyRepositoryArea detect(File gitRepositoryDirectory) throws TsException {
        File resolvedDirectory;
        try {
            // Canonicalizes the path, so relative paths and symbolic links resolve to one form;
            // I/O failures are wrapped as TsException.
            resolvedDirectory = gitRepositoryDirectory.getCanonicalFile();
            if (resolvedDirectory == null) {
                throw TsException.create("'%s' path cannot be resolved.", gitRepositoryDirectory);
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
        return createFromResolvedRepositoryPath(resolvedDirectory);
    }

    /**
     * Does not canonicalize; the caller must pass an already resolved path.
     */
    public static TsProxyRepositoryArea createFromResolvedRepositoryPath(File path) {
        return new TsProxyRepositoryArea(path);
    }

    private final File repositoryDirectory;

    protected TsProxyRepositoryArea(File directory) {
        repositoryDirectory = directory;
    }

    @Override
    public TsProxyRepository createRepository(TsPlatform platform) {
        return TsProxyRepository.newInstance(this, platform);
    }

    @Override
    @NotNull
    public File getSubgitDirectory() {
        return new File(getRepositoryDirectory(), SUBGIT_DIRECTORY_NAME);
    }

    @Override
    @NotNull
    public File getDefaultLogsDirectory() {
        return new File(getSubgitDirectory(), DEFAULT_LOGS_DIRECTORY_NAME);
    }

    @Override
    @NotNull
    public File getLibsDirectory() {
        return new File(getSubgitDirectory(), LIBS_DIRECTORY_NAME);
    }

    @Override
    @NotNull
    public File getActiveConfigDirectory() {
        return new File(getSubgitDirectory(), ACTIVE_CONFIG_DIRECTORY_NAME);
    }

    @Override
    @NotNull
    public File getUserVisibleConfigDirectory() {
        // The user-visible config directory is the subgit directory itself, so the user config is
        // subgit/config while the active config is subgit/.run/config.
        return getSubgitDirectory();
    }

    @Override
    @NotNull
    public File getDefaultAuthorsFile() {
        return new File(getUserVisibleConfigDirectory(), DEFAULT_AUTHORS_FILE_NAME);
    }

    @Override
    @NotNull
    public File getUserVisibleConfigFile() {
        return new File(getUserVisibleConfigDirectory(), SUBGIT_USER_VISIBLE_CONFIG_FILE_NAME);
    }

    @Override
    @NotNull
    public File getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @Override
    @NotNull
    public File getActiveConfigFile() {
        return new File(getActiveConfigDirectory(), SUBGIT_ACTIVE_CONFIG_FILE_NAME);
    }

    @Override
    @NotNull
    public File getDefaultErrorReportFile() {
        return new File(getSubgitDirectory(), DEFAULT_ERROR_REPORT_FILE_NAME);
    }

    @Override
    public File getLicenseCheckReportFile() {
        return new File(getActiveConfigDirectory(), LICENSE_CHECK_REPORT_FILE_NAME);
    }

    @Override
    @NotNull
    public File getDefaultPidFile() {
        return new File(getSubgitDirectory(), DEFAULT_PID_FILE_NAME);
    }

    public File getFormatFile() {
        return new File(getSubgitDirectory(), FORMAT_FILE_NAME);
    }

    @Override
    public File getRepositoryInfoFile() {
        return new File(getActiveConfigDirectory(), REPOSITORY_INFO_FILE_NAME);
    }

    @Override
    public File getTempDirectory() {
        return new File(getSubgitDirectory(), TEMP_DIRECTORY_NAME);
    }

    @Override
    public File getDefaultLicenseFile() {
        // The file name is taken from TsVersion's registration key name.
        return new File(getSubgitDirectory(), TsVersion.getInstance().getRegistrationKeyName());
    }

    @Override
    public File getPreCommitHookFile(TsPlatform.Type platformType) {
        // This area has no hook files, legacy directory or post-commit message file. These
        // getters, and the locks and hooks directories, return null, which callers must allow for.
        return null;
    }

    @Override
    public File getLegacySubgitDirectory() {
        return null;
    }

    @Override
    public File getPostCommitMessageFile() {
        return null;
    }

    @Override
    public File getPostCommitHookFile(TsPlatform.Type type) {
        return null;
    }

    @Override
    public File getSvnDbDirectory() {
        // db sits directly in the repository directory, outside subgit, so uninstall deletes it
        // separately.
        return new File(getRepositoryDirectory(), "db");
    }

    @Override
    public File getLocksDirectory() {
        // No locks
        return null;
    }

    @Override
    public File getHooksDirectory() {
        // No hooks
        return null;
    }

    @Override
    public TsRepositoryConfig createUserConfig() {
        return TsProxyRepositoryConfig.createUserVisibleConfigFile(this);
    }

    @Override
    public TsRepositoryConfig createActiveConfig() {
        return TsProxyRepositoryConfig.createActiveConfigFile(this);
    }

    @Override
    public File getSvnUUIDFile() {
        // Cache file for the Svn repository UUID: <repository>/db/uuid.
        return new File(getSvnDbDirectory(), "uuid");
    }

    @Override
    public File getDefaultPasswordsFile() {
        return new File(getSubgitDirectory(), PASSWD_FILE_NAME);
    }

    @Override
    public File getDefaultSampleScriptsDirectory() {
        return new File(getSubgitDirectory(), DEFAULT_SAMPLE_SCRIPTS_DIRECTORY);
    }

}
