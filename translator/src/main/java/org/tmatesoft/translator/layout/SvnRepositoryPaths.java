/*
 * Maps an SVN repository directory to the fixed layout the translator uses. Hooks, db and locks
 * sit directly under it, and conf holds subgit.conf and authors.txt. The subgit directory holds
 * logs, lib, format, tmp, samples and the .run directory, which in turn holds the Git config, info
 * and report. Instances come from an absolute or canonical path, or are located from a Git
 * repository whose single SVN remote points back here. The path getters build new File objects
 * from the stored directory and create nothing on disk.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.GitRepositoryContext;
import org.tmatesoft.translator.repository.RepositoryPaths;
import org.tmatesoft.translator.util.AppInfo;
import org.tmatesoft.translator.util.ErrorUtil;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.SessionOptions;

public class SvnRepositoryPaths implements RepositoryPaths {

    private static final String HOOKS_DIR = "hooks";
    private static final String DB_DIR = "db";
    private static final String LOCKS_DIR = "locks";
    private static final String SUBGIT_DIR = "subgit";
    private static final String DOT_SUBGIT_DIR = ".subgit";
    private static final String LOGS_DIR = "logs";
    private static final String LIB_DIR = "lib";
    private static final String CONF_DIR = "conf";
    private static final String RUN_DIR = ".run";
    public static final String PRE_COMMIT_HOOK = "pre-commit";
    public static final String POST_COMMIT_HOOK = "post-commit";
    public static final String START_COMMIT_HOOK = "start-commit";
    private static final String SUBGIT_CONF_FILE = "subgit.conf";
    private static final String CONFIG_FILE = "config";
    private static final String INFO_DIR = "info";
    private static final String ERROR_FILE = "error";
    private static final String REPORT_DIR = "report";
    private static final String DAEMON_PID_FILE = "daemon.pid";
    private static final String FORMAT_FILE = "format";
    private static final String TMP_DIR = "tmp";
    private static final String AUTHORS_FILE = "authors.txt";
    private static final String UUID_FILE = "uuid";
    private static final String SAMPLES_DIR = "samples";
    /**
     * Absolute after construction, since the only constructor caller passes getAbsoluteFile; every
     * path is derived from it.
     */
    private final File directory;

    @SneakyThrows
    public static SvnRepositoryPaths forCanonicalPath(File directory) {
        try {
            File canonicalFile = directory.getCanonicalFile();
            if (canonicalFile == null) {
                throw ErrorUtil.create("Failed to resolve svn repository path '%s'", directory);
            }
            return forAbsolutePath(canonicalFile);
        } catch (IOException e) {
            throw ErrorUtil.wrap(e);
        }
    }

    /**
     * Makes the directory absolute against the working directory without resolving links, so two
     * spellings of one location can give instances with different directories.
     */
    public static SvnRepositoryPaths forAbsolutePath(File absoluteDirectory) {
        return new SvnRepositoryPaths(absoluteDirectory.getAbsoluteFile());
    }

    @SneakyThrows
    public static SvnRepositoryPaths fromGitRepository(File gitDirectory) {
        GsOperationsFactory repoHandle = null;
        try {
            repoHandle = GsOperationsFactory.createInstance(gitDirectory, new GitRepositoryContext(null), null);
            GsRepository repo = repoHandle.getRepository();
            repo.reload();
            File configFile = repo.getRepositoryArea().getAdditionalConfigFile();

            if (!configFile.isFile()) {
                throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: configuration file '%s' is missing", configFile);
            } else if (!configFile.canRead()) {
                final String user = System.getProperty("user.name", null);
                if (user == null) {
                    throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: not enough permissions to read configuration file '%s'", configFile);
                } else {
                    throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s", configFile, user);
                }
            }

            Collection synchronizations = repo.getRepositoryConfiguration().getPublicRemoteConfigs();
            // Zero remotes and more than one are reported with different messages.
            if (synchronizations.size() == 0) {
                throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: no svn repository specified");
            }

            if (synchronizations.size() != 1) {
                throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: multiple svn repositories synchronized");
            }

            GsSvnRemoteConfig synchronizationInfo = (GsSvnRemoteConfig) synchronizations.iterator().next();
            IGsSvnUrlProvider repositoryInfo = synchronizationInfo.getSvnUrlProvider();
            GsSvnUrl sessionInfo = synchronizationInfo.getUrl();

            File repositoryDirectory;
            if (repositoryInfo instanceof com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider) {
                String path = repoHandle.getRepository().getAdditionalConfig().getString("translator", synchronizationInfo.getRemoteId().toString(), "path");
                if (path == null) {
                    throw new InvalidRepositoryException(gitDirectory, "Invalid git repository configuration: no svn repository specified");
                } else {
                    if (SVNPathUtil.isAbsolute(path)) {
                        repositoryDirectory = new File(path);
                    } else {
                        repositoryDirectory = new File(gitDirectory, path);
                    }
                }
            } else {
                if (sessionInfo == null) {
                    throw new InvalidRepositoryException(gitDirectory, "Could not find synchronized svn repository for git repository at %s", gitDirectory);
                } else if (!sessionInfo.getProtocol().startsWith("file")) {
                    throw new InvalidRepositoryException(gitDirectory, "Invalid svn repository path specified: %s", sessionInfo);
                }

                repositoryDirectory = resolveLocalUrl(gitDirectory, sessionInfo.url());
            }

            // Canonicalizing also collapses the relative case above; for example, path ../svn with
            // Git directory /x/git becomes /x/svn.
            SvnRepositoryPaths result = forCanonicalPath(repositoryDirectory);
            if (!result.getDirectory().exists()) {
                // The message shows the decoded remote URL when the remote has one, else the
                // resolved directory.
                throw new InvalidRepositoryException(gitDirectory, "Non-existent svn repository path specified: '%s'", sessionInfo != null ? sessionInfo.toDecodedString() : repositoryDirectory);
            }
            return result;
        } catch (com.miratra.svngitkit.core.exceptions.GsException e) {
            throw ErrorUtil.wrap(e);
        } finally {
            if (repoHandle != null) {
                repoHandle.close();
            }
        }
    }

    /**
     * Private, so instances only come from the static factories.
     */
    private SvnRepositoryPaths(File directory) {
        this.directory = directory;
    }

    @Override
    public SvnRepositorySession openSession(SessionOptions options) {
        return SvnRepositorySession.open(this, options);
    }

    @Override
    public File getDirectory() {
        return this.directory;
    }

    @Override
    public File getSubgitDirectory() {
        return new File(getDirectory(), SUBGIT_DIR);
    }

    @Override
    public File getRunDirectory() {
        return new File(getSubgitDirectory(), RUN_DIR);
    }

    @Override
    public File getConfDirectory() {
        return new File(getDirectory(), CONF_DIR);
    }

    @Override
    public File getDotSubgitDirectory() {
        return new File(getDirectory(), DOT_SUBGIT_DIR);
    }

    @Override
    public File getLogsDirectory() {
        return new File(getSubgitDirectory(), LOGS_DIR);
    }

    @Override
    public File getDaemonPidFile() {
        return new File(getSubgitDirectory(), DAEMON_PID_FILE);
    }

    @Override
    public File getLibDirectory() {
        return new File(getSubgitDirectory(), LIB_DIR);
    }

    @Override
    public File getGitConfigFile() {
        return new File(getRunDirectory(), CONFIG_FILE);
    }

    @Override
    public File getInfoDirectory() {
        return new File(getRunDirectory(), INFO_DIR);
    }

    @Override
    public File getSubgitConfFile() {
        return new File(getConfDirectory(), SUBGIT_CONF_FILE);
    }

    @Override
    public File getErrorFile() {
        return new File(getSubgitDirectory(), ERROR_FILE);
    }

    @Override
    public File getReportDirectory() {
        return new File(getRunDirectory(), REPORT_DIR);
    }

    @Override
    public File getAuthorsFile() {
        return new File(getConfDirectory(), AUTHORS_FILE);
    }

    @Override
    public File getHooksDirectory() {
        return new File(getDirectory(), HOOKS_DIR);
    }

    @Override
    public File getDbDirectory() {
        return new File(getDirectory(), DB_DIR);
    }

    @Override
    public File getLocksDirectory() {
        return new File(getDirectory(), LOCKS_DIR);
    }

    @Override
    public File getPostCommitMessageFile() {
        return new File(getHooksDirectory(), "POST_COMMIT_MESSAGE");
    }

    @Override
    public File getPreCommitHook(Platform host) {
        return getHookFile(PRE_COMMIT_HOOK, host);
    }

    public File getStartCommitHook(Platform host) {
        return getHookFile(START_COMMIT_HOOK, host);
    }

    @Override
    public File getPostCommitHook(Platform host) {
        return getHookFile(POST_COMMIT_HOOK, host);
    }

    /**
     * On Windows the hook name gets .cmd, so pre-commit becomes pre-commit.cmd; other platforms
     * use the bare name.
     */
    public File getHookFile(String hook, Platform host) {
        if (host == Platform.WINDOWS) {
            hook = hook + ".cmd";
        }
        return new File(getHooksDirectory(), hook);
    }

    @Override
    public File getFormatFile() {
        return new File(getSubgitDirectory(), FORMAT_FILE);
    }

    @Override
    public File getRuntimeFile() {
        return new File(getSubgitDirectory(), AppInfo.getInstance().getRuntimeFileName());
    }

    @Override
    public File getTmpDirectory() {
        return new File(getSubgitDirectory(), TMP_DIR);
    }

    @Override
    public RepositoryConfig getSubgitConfig() {
        return GitConfigFile.forSubgitConfig(this);
    }

    @Override
    public RepositoryConfig getGitConfig() {
        return GitConfigFile.forGitConfig(this);
    }

    @Override
    public File getUuidFile() {
        return new File(getDbDirectory(), UUID_FILE);
    }

    /**
     * This layout has no optional file and returns null.
     */
    @Override
    public File getOptionalFile() {
        return null;
    }

    @Override
    public File getSamplesDirectory() {
        return new File(getSubgitDirectory(), SAMPLES_DIR);
    }

    @SneakyThrows
    private static File resolveLocalUrl(File gitDirectory, SVNURL sessionInfo) {
        final String host = sessionInfo.getHost();
        final boolean localhost = "".equals(host) || "localhost".equalsIgnoreCase(host);

        // remote hosts in local URLs are only supported on Windows (UNC paths)
        if (!SVNFileUtil.isWindows && !localhost) {
            throw new InvalidRepositoryException(gitDirectory, "Local URL '%s' contains unsupported hostname", sessionInfo.toDecodedString());
        }

        String path = FSFS.findRepositoryRoot(localhost ? null : host, SVNEncodingUtil.uriDecode(sessionInfo.getURIEncodedPath()));
        if (path == null) {
            throw new InvalidRepositoryException(gitDirectory, "Failed to find Subversion repository by local URL '%s'", sessionInfo.toDecodedString());
        }

        // Replaces only the first | with :, so a drive written as C|/repos becomes C:/repos.
        path = path.replaceFirst("\\|", "\\:");

        if (!localhost) {
            // A remote host becomes a UNC path; for example, host fs1 with path repo gives
            // \\fs1\repo.
            return new File("\\\\" + host, path).getAbsoluteFile();
        } else {
            return new File(path).getAbsoluteFile();
        }
    }

}
