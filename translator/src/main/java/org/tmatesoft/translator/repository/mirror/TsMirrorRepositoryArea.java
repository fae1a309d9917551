/*
 * Maps a Subversion repository directory to the fixed layout of files and folders the translator
 * keeps inside it, and finds that directory again starting from a linked Git repository. Every
 * path is derived on demand from the single stored repository directory: hooks, db and locks sit
 * directly under it, conf holds the user-visible config, and the subgit folder holds logs,
 * libraries, temp files and the .run folder with the active config. The getters only build File
 * objects and never touch the disk. detectLinkedSvnRepositoryArea reads the Git side's
 * configuration to locate the Subversion root, then hands it to detect, which canonicalizes it.
 */
package org.tmatesoft.translator.repository.mirror;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsAuthenticationManager;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsInvalidGitConfigException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class TsMirrorRepositoryArea implements ITsRepositoryArea {

    private static final String HOOKS_DIRECTORY_NAME = "hooks";
    private static final String DB_DIRECTORY_NAME = "db";
    private static final String LOCKS_DIRECTORY_NAME = "locks";
    private static final String SUBGIT_DIRECTORY_NAME = "subgit";
    private static final String LEGACY_SUBGIT_DIRECTORY_NAME = ".subgit";
    private static final String DEFAULT_LOGS_DIRECTORY_NAME = "logs";
    private static final String LIBS_DIRECTORY_NAME = "lib";
    private static final String CONFIG_DIRECTORY_NAME = "conf";
    private static final String ACTIVE_CONFIG_DIRECTORY_NAME = ".run";

    public static final String PRE_COMMIT_HOOK_NAME = "pre-commit";
    public static final String POST_COMMIT_HOOK_NAME = "post-commit";
    public static final String START_COMMIT_HOOK_NAME = "start-commit";

    private static final String SUBGIT_USER_VISIBLE_CONFIG_FILE_NAME = "subgit.conf";
    private static final String SUBGIT_ACTIVE_CONFIG_FILE_NAME = "config";
    private static final String REPOSITORY_INFO_FILE_NAME = "info";
    private static final String DEFAULT_ERROR_REPORT_FILE_NAME = "error";
    private static final String LICENSE_CHECK_REPORT_FILE_NAME = "report";
    private static final String DEFAULT_PID_FILE_NAME = "daemon.pid";
    private static final String FORMAT_FILE_NAME = "format";
    private static final String TEMP_DIRECTORY_NAME = "tmp";
    private static final String DEFAULT_AUTHORS_FILE_NAME = "authors.txt";
    private static final String SVN_UUID_FILE = "uuid";
    private static final String DEFAULT_SAMPLE_SCRIPTS_DIRECTORY = "samples";

    /**
     * Absolute root of the Subversion repository; every other path this class returns is built
     * from it, so it must be set before any getter is used.
     */
    private final File repositoryDirectory;

    /**
     * Canonicalizing resolves symbolic links and "." or ".." segments, so two spellings of the
     * same repository yield the same area; an IOException from the file system is rethrown wrapped
     * as a TsException.
     */
    public static @NotNull TsMirrorRepositoryArea detect(@NotNull File svnRepositoryPath)
            throws TsException {
        final File resolvedSvnRepositoryPath;
        try {
            resolvedSvnRepositoryPath = svnRepositoryPath.getCanonicalFile();
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
        if (resolvedSvnRepositoryPath == null) {
            throw TsException.create("Failed to resolve svn repository path '%s'", svnRepositoryPath);
        }
        return createFromResolvedSvnRepositoryPath(resolvedSvnRepositoryPath);
    }

    /**
     * Skips canonicalization and only makes the path absolute, so the caller must pass a path that
     * is already resolved, or derived paths may differ from those that detect would give.
     */
    public static @NotNull TsMirrorRepositoryArea createFromResolvedSvnRepositoryPath(File resolvedSvnRepositoryPath) {
        return new TsMirrorRepositoryArea(resolvedSvnRepositoryPath.getAbsoluteFile());
    }

    private TsMirrorRepositoryArea(File repositoryDirectory) {
        this.repositoryDirectory = repositoryDirectory;
    }

    @Override
    public TsMirrorRepository createRepository(TsPlatform platform) {
        return TsMirrorRepository.newInstance(this, platform);
    }

    @Override
    public @NotNull File getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @Override
    public @NotNull File getSubgitDirectory() {
        return new File(getRepositoryDirectory(), SUBGIT_DIRECTORY_NAME);
    }

    /**
     * The active config directory is subgit/.run, nested inside the subgit folder and not at the
     * repository root.
     */
    @NotNull
    public File getActiveConfigDirectory() {
        return new File(getSubgitDirectory(), ACTIVE_CONFIG_DIRECTORY_NAME);
    }

    /**
     * The user-visible conf directory sits at the repository root, beside hooks and db, not inside
     * subgit.
     */
    @NotNull
    public File getUserVisibleConfigDirectory() {
        return new File(getRepositoryDirectory(), CONFIG_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getLegacySubgitDirectory() {
        return new File(getRepositoryDirectory(), LEGACY_SUBGIT_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getDefaultLogsDirectory() {
        return new File(getSubgitDirectory(), DEFAULT_LOGS_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getDefaultPidFile() {
        return new File(getSubgitDirectory(), DEFAULT_PID_FILE_NAME);
    }

    @Override
    public @NotNull File getLibsDirectory() {
        return new File(getSubgitDirectory(), LIBS_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getActiveConfigFile() {
        return new File(getActiveConfigDirectory(), SUBGIT_ACTIVE_CONFIG_FILE_NAME);
    }

    @Override
    public @NotNull File getRepositoryInfoFile() {
        return new File(getActiveConfigDirectory(), REPOSITORY_INFO_FILE_NAME);
    }

    @Override
    public @NotNull File getUserVisibleConfigFile() {
        return new File(getUserVisibleConfigDirectory(), SUBGIT_USER_VISIBLE_CONFIG_FILE_NAME);
    }

    @Override
    public @NotNull File getDefaultErrorReportFile() {
        return new File(getSubgitDirectory(), DEFAULT_ERROR_REPORT_FILE_NAME);
    }

    @Override
    public @NotNull File getLicenseCheckReportFile() {
        return new File(getActiveConfigDirectory(), LICENSE_CHECK_REPORT_FILE_NAME);
    }

    @Override
    public @NotNull File getDefaultAuthorsFile() {
        return new File(getUserVisibleConfigDirectory(), DEFAULT_AUTHORS_FILE_NAME);
    }

    @Override
    public @NotNull File getHooksDirectory() {
        return new File(getRepositoryDirectory(), HOOKS_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getSvnDbDirectory() {
        return new File(getRepositoryDirectory(), DB_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getLocksDirectory() {
        return new File(getRepositoryDirectory(), LOCKS_DIRECTORY_NAME);
    }

    @Override
    public @NotNull File getPostCommitMessageFile() {
        return new File(getHooksDirectory(), "POST_COMMIT_MESSAGE");
    }

    @Override
    public @NotNull File getPreCommitHookFile(TsPlatform.Type platformType) {
        return getHookFile(PRE_COMMIT_HOOK_NAME, platformType);
    }

    public File getStartCommitHookFile(TsPlatform.Type platformType) {
        return getHookFile(START_COMMIT_HOOK_NAME, platformType);
    }

    @Override
    public @NotNull File getPostCommitHookFile(TsPlatform.Type platformType) {
        return getHookFile(POST_COMMIT_HOOK_NAME, platformType);
    }

    /**
     * Builds a hook path from its bare name, adding ".cmd" only for Windows: for "pre-commit" this
     * gives hooks/pre-commit.cmd on Windows and hooks/pre-commit on any other platform.
     */
    public @NotNull File getHookFile(String name, TsPlatform.Type platformType) {
        if(platformType==TsPlatform.Type.WINDOWS) {
            name = name + ".cmd";
        }
        return new File(getHooksDirectory(), name);
    }

    @Override
    public @NotNull File getFormatFile() {
        return new File(getSubgitDirectory(), FORMAT_FILE_NAME);
    }

    @Override
    public @NotNull File getDefaultLicenseFile() {
        // The license file name is not a constant here; it comes from the registration key name of
        // the TsVersion singleton.
        return new File(getSubgitDirectory(), TsVersion.getInstance().getRegistrationKeyName());
    }

    @Override
    public File getTempDirectory() {
        return new File(getSubgitDirectory(), TEMP_DIRECTORY_NAME);
    }

    /**
     * The two config factories differ only in the file they wrap: conf/subgit.conf for the
     * user-visible one and subgit/.run/config for the active one.
     */
    @Override
    public TsRepositoryConfig createUserConfig() {
        return TsMirrorRepositoryConfig.createUserVisibleConfigFile(this);
    }

    @Override
    public TsRepositoryConfig createActiveConfig() {
        return TsMirrorRepositoryConfig.createActiveConfigFile(this);
    }

    @Override
    public File getSvnUUIDFile() {
        // The Subversion UUID is read from the uuid file inside the repository's db directory.
        return new File(getSvnDbDirectory(), SVN_UUID_FILE);
    }

    @Override
    public File getDefaultPasswordsFile() {
        // This layout defines no default passwords file, so callers receive null and must handle
        // that.
        return null;
    }

    @Override
    public File getDefaultSampleScriptsDirectory() {
        return new File(getSubgitDirectory(), DEFAULT_SAMPLE_SCRIPTS_DIRECTORY);
    }

    /**
     * Opens the Git repository, checks that its additional config file exists and is readable, and
     * requires exactly one public svn remote. The root then comes from a stored translator path or
     * from a file URL. The operations factory is closed in the finally block whether the lookup
     * succeeds or throws, and any GsException is wrapped as a TsException.
     */
    public static @NotNull TsMirrorRepositoryArea detectLinkedSvnRepositoryArea(@NotNull File gitDirectory)
            throws TsException {
        GsOperationsFactory operationsFactory = null;
        try {
            operationsFactory = GsOperationsFactory.createInstance(gitDirectory, new TsAuthenticationManager(null), null);
            GsRepository repository = operationsFactory.getRepository();
            // Reloads the repository before its area and configuration are queried below.
            repository.reload();
            File additionalConfigFile = repository.getRepositoryArea().getAdditionalConfigFile();
            if (!additionalConfigFile.isFile()) {
                throw new TsInvalidGitConfigException(gitDirectory, "Invalid git repository configuration: configuration file '%s' is missing", additionalConfigFile);
            }
            // A file that exists but cannot be read is reported separately from a missing one,
            // naming the current user when the user.name property is set.
            if (!additionalConfigFile.canRead()) {
                final String userName = System.getProperty("user.name", null);
                if (userName == null) {
                    throw new TsInvalidGitConfigException(gitDirectory,
                            "Invalid git repository configuration: not enough permissions to read configuration file '%s'",
                            additionalConfigFile);
                }
                throw new TsInvalidGitConfigException(gitDirectory,
                        "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s",
                        additionalConfigFile, userName);
            }
            Collection<GsSvnRemoteConfig> remoteConfigs = repository.getRepositoryConfiguration()
                    .getPublicRemoteConfigs();
            // Zero remotes and several remotes are both rejected, so the code after this point
            // always works with exactly one remote config.
            if (remoteConfigs.size() == 0) {
                throw new TsInvalidGitConfigException(gitDirectory, "Invalid git repository configuration: no svn repository specified");
            }
            if (remoteConfigs.size() != 1) {
                throw new TsInvalidGitConfigException(gitDirectory, "Invalid git repository configuration: multiple svn repositories synchronized");
            }
            GsSvnRemoteConfig remoteConfig = remoteConfigs.iterator().next();
            IGsSvnUrlProvider svnUrlProvider = remoteConfig.getSvnUrlProvider();
            GsSvnUrl url = remoteConfig.getUrl();
            final File translatorRoot;
            if (svnUrlProvider instanceof GsDefaultSvnUrlProvider) {
                // With the default URL provider the root is read from the "path" key of the
                // "translator" section, under a subsection named by the remote id. A relative
                // value is resolved against the Git directory: "../svn" with /repos/x.git gives
                // /repos/x.git/../svn, which detect canonicalizes to /repos/svn.
                String translatorPath = operationsFactory.getRepository().getAdditionalConfig().getString("translator", remoteConfig.getRemoteId().toString(), "path");
                if (translatorPath == null) {
                    throw new TsInvalidGitConfigException(gitDirectory, "Invalid git repository configuration: no svn repository specified");
                }
                if (SVNPathUtil.isAbsolute(translatorPath)) {
                    translatorRoot = new File(translatorPath);
                } else {
                    translatorRoot = new File(gitDirectory, translatorPath);
                }
            } else {
                if (url == null) {
                    throw new TsInvalidGitConfigException(gitDirectory, "Could not find synchronized svn repository for git repository at %s", gitDirectory);
                }
                // Otherwise the root must come from the remote URL itself, and only a URL whose
                // protocol starts with "file" can point at a directory this code can open.
                if (!url.getProtocol().startsWith("file")) {
                    throw new TsInvalidGitConfigException(gitDirectory, "Invalid svn repository path specified: %s", url);
                }
                translatorRoot = getSvnRepositoryRootByUrl(gitDirectory, url.url());
            }
            // detect canonicalizes the root, so the existence check below runs against the
            // resolved directory.
            TsMirrorRepositoryArea repositoryArea = TsMirrorRepositoryArea.detect(translatorRoot);
            File resolvedSvnRepositoryRoot = repositoryArea.getRepositoryDirectory();
            if (!resolvedSvnRepositoryRoot.exists()) {
                throw new TsInvalidGitConfigException(gitDirectory, "Non-existent svn repository path specified: '%s'", url.toDecodedString());
            }

            return repositoryArea;
        } catch (GsException e) {
            throw TsException.wrap(e);
        } finally {
            if (operationsFactory != null) {
                operationsFactory.close();
            }
        }
    }

    /**
     * Turns a local file URL into the root directory of the Subversion repository that contains
     * its path.
     */
    private static File getSvnRepositoryRootByUrl(@NotNull File gitDirectory, @NotNull SVNURL url)
            throws TsInvalidGitConfigException {
        final String hostName = url.getHost();
        // An empty host or "localhost", in any letter case, counts as local; any other host name
        // is treated as a network host.
        final boolean hasCustomHostName = !"".equals(hostName) && !"localhost".equalsIgnoreCase(hostName);
        // A network host is accepted only on Windows, where it becomes a UNC path below; on other
        // systems such a URL is rejected.
        if (!SVNFileUtil.isWindows && hasCustomHostName) {
            throw new TsInvalidGitConfigException(gitDirectory, "Local URL '%s' contains unsupported hostname", url.toDecodedString());
        }

        // The path is URI-decoded first, so an escape such as "%20" becomes a space before the
        // file system lookup.
        final String startPath = SVNEncodingUtil.uriDecode(url.getURIEncodedPath());
        // FSFS searches for the repository root starting from this path, getting the host only
        // when it is a custom one; null means no repository was found.
        final String rootPath = FSFS.findRepositoryRoot(hasCustomHostName ? hostName : null, startPath);

        if (rootPath == null) {
            throw new TsInvalidGitConfigException(gitDirectory, "Failed to find Subversion repository by local URL '%s'", url.toDecodedString());
        }

        // Replaces only the first "|" with ":", turning a drive written in URL style, such as
        // "C|/svn", into "C:/svn".
        String dirPath = rootPath.replaceFirst("\\|", "\\:");
        // With a custom host the result is the UNC form \\host\path; otherwise it is the plain
        // local path, made absolute in both cases.
        return hasCustomHostName ?
                new File("\\\\" + hostName, dirPath).getAbsoluteFile() :
                new File(dirPath).getAbsoluteFile();
    }


}
