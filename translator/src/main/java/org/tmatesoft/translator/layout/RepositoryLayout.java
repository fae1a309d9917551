/*
 * Maps one Subversion repository root to every path the translator uses. These are the standard
 * hooks, db, locks and conf dirs; a translator dir holding logs, lib, pid, format, metadata, tmp
 * and samples; and a run dir under it holding config, gitlab, info, report and committers. The
 * root is fixed at construction, and each getter builds a new File from it on every call.
 * Factories accept an absolute path, a canonical path, or a Git repository whose configuration
 * points at a single Subversion repository. The layout also creates sessions and settings objects
 * bound to itself.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.api.GitSvnRepository;
import com.miratra.svngitkit.core.api.SvnLocation;
import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.internal.ConfiguredOrigin;
import com.miratra.svngitkit.core.internal.InternalRepository;
import com.miratra.svngitkit.core.internal.RemoteOrigin;
import com.miratra.svngitkit.core.internal.SvnRemote;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.Settings;
import org.tmatesoft.translator.repository.GitRepositoryCallback;
import org.tmatesoft.translator.repository.RepositorySession;
import org.tmatesoft.translator.repository.TranslatorLayout;
import org.tmatesoft.translator.util.ExecutionContext;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Стутруктура папок svn репозитория, в котором работает транслятор.
 */
public class RepositoryLayout implements TranslatorLayout {
    /**
     * Directory and file names, resolved relative to the root, the translator dir, the run dir or
     * the conf dir by the getters below.
     */
    private static final String HOOKS_DIR = "hooks";
    private static final String DB_DIR = "db";
    private static final String LOCKS_DIR = "locks";
    private static final String SUBGIT_DIR = "subgit";
    private static final String DOT_SUBGIT_DIR = ".subgit";
    private static final String LOGS_DIR = "logs";
    private static final String LIB_DIR = "lib";
    private static final String CONF_DIR = "conf";
    private static final String RUN_DIR = ".run";
    
    /**
     * Base hook names; getHookFile adds ".cmd" for Windows.
     */
    public static final String PRE_COMMIT = "pre-commit";
    public static final String POST_COMMIT = "post-commit";
    public static final String START_COMMIT = "start-commit";
    
    private static final String SUBGIT_CONF = "subgit.conf";
    private static final String CONFIG_FILE = "config";
    private static final String GITLAB_FILE = "gitlab";
    private static final String INFO_DIR = "info";
    private static final String ERROR_LOG = "error";
    private static final String REPORT_FILE = "report";
    private static final String COMMITTERS_FILE = "committers";
    private static final String DAEMON_PID = "daemon.pid";
    private static final String FORMAT_FILE = "format";
    private static final String TMP_DIR = "tmp";
    
    private static final String AUTHORS_FILE = "authors.txt";
    private static final String UUID_FILE = "uuid";
    private static final String SAMPLES_DIR = "samples";

    @NotNull
    @SneakyThrows
    public static RepositoryLayout fromCanonicalPath(@NotNull File path) {
        try {
            // Canonicalizing resolves "." and ".." segments and symbolic links, so different
            // spellings of one repository give the same root.
            final File canonicalFile = path.getCanonicalFile();
            if (canonicalFile == null) {
                throw org.tmatesoft.translator.util.TranslatorException.create("Failed to resolve svn repository path '%s'", path);
            }
            return fromAbsolutePath(canonicalFile);
        } catch (IOException e) {
            // The IOException is wrapped, and @SneakyThrows lets the checked result escape
            // undeclared.
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        }
    }

    @NotNull
    public static RepositoryLayout fromAbsolutePath(File path) {
        // Only made absolute, not canonical: "repo" with working dir /srv becomes /srv/repo, and
        // links are left as they are.
        return new RepositoryLayout(path.getAbsoluteFile());
    }

    @NotNull
    @SneakyThrows
    public static RepositoryLayout fromGitRepository(@NotNull File gitDir) {
        // Declared outside the try so the finally block can close it on every exit path.
        GitSvnRepository repository = null;

        try {
            repository = GitSvnRepository.open(gitDir, new GitRepositoryCallback(null), null);
            final InternalRepository repositoryLock = repository.getInternal();
            // The repository lock is taken before any of its configuration is read.
            repositoryLock.lock();

            final File confFile = repositoryLock.getDirectories().getGitConfigFile();

            if (!confFile.isFile()) {
                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: configuration file '%s' is missing", confFile);
            }

            // A missing file and an unreadable one get different messages; the user name is added
            // only when the "user.name" system property is set.
            if (!confFile.canRead()) {
                final String user = System.getProperty("user.name", null);
                if (user == null) {
                    throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s'",
                            confFile);
                }

                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s",
                        confFile, user);
            }

            final Collection<SvnRemote> sources = repositoryLock.getRemotes().getAll();
            // Exactly one Subversion remote is accepted: zero and two or more are both rejected.
            if (sources.size() == 0) {
                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no svn repository specified");
            }
            if (sources.size() != 1) {
                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
            }

            final SvnRemote source = sources.iterator().next();
            final RemoteOrigin location = source.getOrigin();
            final SvnLocation endpoint = source.getSvnLocation();
            final File svnDir;
            // the svn repository path is stored in the git configuration
            if(location instanceof ConfiguredOrigin){
                // The path is read from key "path" in section "translator", with the remote id as
                // subsection. An absolute value is used as is, and a relative one is resolved
                // against gitDir; for example, "../svn" becomes gitDir/../svn, which
                // fromCanonicalPath then normalizes.
                final String path = repository.getInternal().getGitConfig()
                        .getString("translator", source.getId().toString(), "path");
                if(path==null){
                    throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no svn repository specified");
                } else if(SVNPathUtil.isAbsolute(path)){
                    svnDir = new File(path);
                } else {
                    svnDir = new File(gitDir, path);
                }
            } else {
                if(endpoint==null){
                    throw new InvalidRepositoryException(gitDir, "Could not find synchronized svn repository for git repository at %s", gitDir);
                }
                // Only URLs whose protocol starts with "file" can name a local repository
                // directory.
                if(!endpoint.getProtocol().startsWith("file")){
                    throw new InvalidRepositoryException(gitDir, "Invalid svn repository path specified: %s", endpoint);
                }
                svnDir = resolveLocalRepository(gitDir, endpoint.toSvnUrl());
            }

            // The existence check runs on the canonical root, after links and ".." have been
            // resolved.
            final RepositoryLayout result = fromCanonicalPath(svnDir);
            if (!result.getRoot().exists()) {
                throw new InvalidRepositoryException(gitDir, "Non-existent svn repository path specified: '%s'", result.getRoot());
            }

            return result;
        } catch (CoreException e) {
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        } finally {
            // Closed on success and on every exception, including the InvalidRepositoryException
            // cases above.
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Absolute, or also canonical when built by fromCanonicalPath; never changed after
     * construction.
     */
    private final File root;

    private RepositoryLayout(File root) {
        this.root = root;
    }

    public SvnRepositorySession openSession(ExecutionContext context) {
        return SvnRepositorySession.open(this, context);
    }

    @Override
    @NotNull
    public File getRoot() {
        return root;
    }

    @Override
    @NotNull
    public File getSubgitDir() {
        return new File(getRoot(), SUBGIT_DIR);
    }

    @Override
    @NotNull
    public File getRunDir() {
        // The run dir sits inside the translator dir, for example root/subgit/.run, and holds the
        // config, gitlab, info, report and committers files.
        return new File(getSubgitDir(), RUN_DIR);
    }

    @Override
    @NotNull
    public File getConfDir() {
        return new File(getRoot(), CONF_DIR);
    }

    @Override
    @NotNull
    public File getDotSubgitDir() {
        return new File(getRoot(), DOT_SUBGIT_DIR);
    }

    @Override
    @NotNull
    public File getLogsDir() {
        return new File(getSubgitDir(), LOGS_DIR);
    }

    @Override
    @NotNull
    public File getDaemonPidFile() {
        return new File(getSubgitDir(), DAEMON_PID);
    }

    @Override
    @NotNull
    public File getLibDir() {
        return new File(getSubgitDir(), LIB_DIR);
    }

    @Override
    @NotNull
    public File getConfigFile() {
        // SyncSettings.forGitLayout reads this file, while forLayout reads root/conf/subgit.conf
        // from getSubgitConfFile.
        return new File(getRunDir(), CONFIG_FILE);
    }

    @Override
    public File getGitlabFile() {
        return new File(getRunDir(), GITLAB_FILE);
    }

    @Override
    @NotNull
    public File getInfoDir() {
        return new File(getRunDir(), INFO_DIR);
    }

    @Override
    @NotNull
    public File getSubgitConfFile() {
        return new File(getConfDir(), SUBGIT_CONF);
    }

    @Override
    @NotNull
    public File getErrorLogFile() {
        return new File(getSubgitDir(), ERROR_LOG);
    }

    @Override
    @NotNull
    public File getReportFile() {
        return new File(getRunDir(), REPORT_FILE);
    }

    @Override
    public File getCommittersFile() {
        return new File(getRunDir(), COMMITTERS_FILE);
    }

    @Override
    @NotNull
    public File getAuthorsFile() {
        return new File(getConfDir(), AUTHORS_FILE);
    }

    @Override
    @NotNull
    public File getHooksDir() {
        return new File(getRoot(), HOOKS_DIR);
    }

    @Override
    @NotNull
    public File getDbDir() {
        return new File(getRoot(), DB_DIR);
    }

    @Override
    @NotNull
    public File getLocksDir() {
        return new File(getRoot(), LOCKS_DIR);
    }

    @Override
    @NotNull
    public File getPostCommitMessageFile() {
        return new File(getHooksDir(), "POST_COMMIT_MESSAGE");
    }

    @Override
    @NotNull
    public File getPreCommitHook(org.tmatesoft.translator.util.OsType osType) {
        return getHookFile(PRE_COMMIT, osType);
    }

    
    /**
     * Built the same way as the pre- and post-commit hooks, but declared only here.
     */
    public File getStartCommitHook(org.tmatesoft.translator.util.OsType osType) {
        return getHookFile(START_COMMIT, osType);
    }
    
    @Override
    @NotNull
    public File getPostCommitHook(org.tmatesoft.translator.util.OsType osType) {
        return getHookFile(POST_COMMIT, osType);
    }

    @NotNull
    public File getHookFile(String name, org.tmatesoft.translator.util.OsType osType) {
        // Example: PRE_COMMIT on Windows gives hooks/pre-commit.cmd; on any other OS it gives
        // hooks/pre-commit.
        if (osType == org.tmatesoft.translator.util.OsType.WINDOWS) {
            name += ".cmd";
        }
        return new File(getHooksDir(), name);
    }

    @Override
    @NotNull
    public File getFormatFile() {
        return new File(getSubgitDir(), FORMAT_FILE);
    }

    @Override
    @NotNull
    public File getMetadataFile() {
        // The file name comes from ProductInfo rather than from a constant in this class.
        return new File(getSubgitDir(), ProductInfo.get().getMetadataFileName());
    }

    @Override
    public File getTmpDir() {
        return new File(getSubgitDir(), TMP_DIR);
    }

    @Override
    public Settings getSettings() {
        // Returns a new, unloaded settings object on each call; callers in this code call load()
        // before reading it.
        return SyncSettings.forLayout(this);
    }

    @Override
    public Settings getGitSettings() {
        return SyncSettings.forGitLayout(this);
    }

    @Override
    public File getUuidFile() {
        return new File(getDbDir(), UUID_FILE);
    }

    @Override
    public File getUnusedFile() {
        // This layout has no such file, so callers get null.
        return null;
    }

    @Override
    public File getSamplesDir() {
        return new File(getSubgitDir(), SAMPLES_DIR);
    }

    @SneakyThrows
    private static File resolveLocalRepository(@NotNull File gitDir, @NotNull SVNURL url) {
        final String decodedHost = url.getHost();
        final boolean isUnc = !"".equals(decodedHost) &&
                !"localhost".equalsIgnoreCase(decodedHost);
        if (!SVNFileUtil.isWindows && isUnc) {
            throw new InvalidRepositoryException(gitDir, "Local URL '%s' contains unsupported hostname", url.toDecodedString());
        }

        // The host is passed only for UNC paths, along with the URI-decoded path; a null result
        // means no repository root was found on that path.
        final String realPath = FSFS.findRepositoryRoot(isUnc ? decodedHost : null, SVNEncodingUtil.uriDecode(url.getURIEncodedPath()));
        if (realPath == null) {
            throw new InvalidRepositoryException(gitDir, "Failed to find Subversion repository by local URL '%s'", url.toDecodedString());
        }

        // Only the first "|" becomes ":", which turns a URL-style drive such as "C|/repos" into
        // "C:/repos".
        final String fixedPath = realPath.replaceFirst("\\|", "\\:");
        // For UNC the result is rooted at "\\host"; otherwise the fixed path is made absolute.
        return isUnc ? new File("\\\\" + decodedHost, fixedPath).getAbsoluteFile() : new File(fixedPath).getAbsoluteFile();
    }

    @Override
    public RepositorySession createSession(ExecutionContext context) {
        return openSession(context);
    }
}
