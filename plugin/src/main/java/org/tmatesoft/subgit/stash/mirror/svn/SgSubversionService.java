/*
 * Checks and uses a Subversion connection described by mirror settings.
 * createAuthenticationProvider turns the settings into an SgAuthenticationManagerProvider that
 * carries the URL, password files, credentials and timeouts. testConnection and loadNodes each
 * open a separate SVNKit session from that provider, apply its authentication manager and tunnel
 * provider, and close the session in a finally block. testConnection reports read and write
 * access, and loadNodes lists the top-level directories under the URL.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import com.atlassian.stash.server.ApplicationPropertiesService;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;

public class SgSubversionService {
    private final Logger log;

    private final ApplicationPropertiesService applicationPropertiesService;

    public SgSubversionService(@NotNull ApplicationPropertiesService applicationPropertiesService,
                               @NotNull SgLoggerFactory loggerFactory) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.log = loggerFactory.getLogger("svn");
    }

    /**
     * Read access is checked first, and write access is tried only if it succeeds. A write failure
     * is caught on its own, so the result still shows read access as true and write access as
     * false, with the write error's message. A failure while building the provider or reading goes
     * to the outer catch, which sets only the error message and leaves both access flags unset.
     */
    public SgConnectionTest testConnection(@NotNull SgSettings configuration) {
        SgConnectionTest.Builder builder = SgConnectionTest.builder();
        try {
            SgAuthenticationManagerProvider authenticationManagerProvider = createAuthenticationProvider(configuration);

            testReadAccess(authenticationManagerProvider);
            builder.setIsReadAccess(true);

            try {
                // Runs inside its own try, so a denied commit is not mistaken for a failed
                // connection.
                testWriteAccess(authenticationManagerProvider);
                builder.setIsWriteAccess(true);
            } catch (Throwable th) {
                builder.setIsWriteAccess(false);
                builder.setErrorMessage(getErrorMessage(th));
            }
        } catch (Throwable e) {
            builder.setErrorMessage(getErrorMessage(e));
        }
        return builder.build();
    }

    /**
     * Probes commit permission without committing. It opens a commit editor at the URL, opens the
     * root at the latest revision (-1) and sets a directory property on it, which the server must
     * accept. The edit is aborted in finally whether or not those steps threw, so the test never
     * finishes a commit.
     */
    private static void testWriteAccess(@NotNull SgAuthenticationManagerProvider authenticationManagerProvider) throws SVNException {
        SVNRepository svnRepository = SVNRepositoryFactory.create(authenticationManagerProvider.getUrl().url());
        svnRepository.setAuthenticationManager(authenticationManagerProvider.getAuthenticationManager());
        svnRepository.setTunnelProvider(authenticationManagerProvider.getTunnelProvider());
        ISVNEditor editor = null;
        try {
            editor = svnRepository.getCommitEditor("test", null);
            editor.openRoot(-1);
            editor.changeDirProperty("svnmirror:test", SVNPropertyValue.create("svnmirror:test"));
        } finally {
            // The editor is null if getCommitEditor itself threw, so there is nothing to abort.
            if (editor != null) {
                editor.abortEdit();
            }
            svnRepository.closeSession();
        }
    }

    /**
     * Asking for info on the URL itself ("") at the latest revision (-1) is enough to show that
     * the credentials can read it. Any refusal reaches the caller as an SVNException.
     */
    private static void testReadAccess(@NotNull SgAuthenticationManagerProvider authenticationManagerProvider) throws SVNException {
        SVNRepository svnRepository = SVNRepositoryFactory.create(authenticationManagerProvider.getUrl().url());
        svnRepository.setAuthenticationManager(authenticationManagerProvider.getAuthenticationManager());
        svnRepository.setTunnelProvider(authenticationManagerProvider.getTunnelProvider());
        try {
            svnRepository.info("", -1);
        } finally {
            svnRepository.closeSession();
        }
    }

    /**
     * The global password file always lives under the application data directory at subgit/passwd.
     * A repository-specific password file is added only when REPOSITORY_PATH is set, and is null
     * otherwise. A missing SVN_URL throws before any file is resolved.
     */
    public @NotNull SgAuthenticationManagerProvider createAuthenticationProvider(@NotNull SgSettings configuration) throws SgException {
        GsSvnUrl svnUrl = configuration.get(SgMirrorOption.SVN_URL);
        if (svnUrl == null) {
            throw new SgException("Missing URL");
        }
        File globalPasswordsPath = new File(applicationPropertiesService.getDataDir(), "subgit/passwd");
        File repositoryPasswordsPath;
        if (configuration.get(SgMirrorOption.REPOSITORY_PATH) != null) {
            // The repository area is built from the configured path to find that repository's
            // default passwords file.
            TsProxyRepositoryArea area = TsProxyRepositoryArea.createFromResolvedRepositoryPath(
                    configuration.get(SgMirrorOption.REPOSITORY_PATH));
            repositoryPasswordsPath = area.getDefaultPasswordsFile();
        } else {
            repositoryPasswordsPath = null;
        }

        return new SgAuthenticationManagerProvider(log, svnUrl, getDefaultCachePath(), globalPasswordsPath, repositoryPasswordsPath,
                configuration.get(SgMirrorOption.CREDENTIALS),
                configuration.get(SgMirrorOption.SVN_CONNECT_TIMEOUT), configuration.get(SgMirrorOption.SVN_READ_TIMEOUT));
    }

    public @NotNull String getErrorMessage(@NotNull Throwable e) {
        return SgTextUtil.formatErrorMessage(e);
    }

    /**
     * Returns an empty array without contacting the server when no SVN_URL is set. That check also
     * keeps createAuthenticationProvider from throwing "Missing URL" here.
     */
    public Node[] loadNodes(SgSettings configuration) throws SgException {
        // The TreeSet keeps names sorted through Node.compareTo and drops duplicates. For example,
        // trunk, branches and tags come back as branches, tags, trunk.
        final Set<Node> nodes = new TreeSet<>();

        if (configuration.get(SgMirrorOption.SVN_URL) == null) {
            return new Node[0];
        }
        SgAuthenticationManagerProvider authenticationManagerProvider = createAuthenticationProvider(configuration);

        SVNRepository repository = null;
        try {
            repository = SVNRepositoryFactory.create(authenticationManagerProvider.getUrl().url());
            repository.setAuthenticationManager(authenticationManagerProvider.getAuthenticationManager());
            repository.setTunnelProvider(authenticationManagerProvider.getTunnelProvider());

            // Lists only the direct children of the URL at the latest revision. It requests just
            // the entry kind, which is the only field the handler reads, and keeps only
            // directories, so files at the top level are skipped.
            repository.getDir("", -1, null, SVNDirEntry.DIRENT_KIND, new ISVNDirEntryHandler() {
                @Override
                public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                    if (dirEntry.getKind() == SVNNodeKind.DIR) {
                        nodes.add(new Node(dirEntry.getName()));
                    }
                }
            });
        } catch (SVNException e) {
            // SVN errors are rethrown as SgException. The finally block still closes the session
            // if one was created.
            throw SgException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }

        return nodes.toArray(new Node[nodes.size()]);
    }

    public File getDefaultCachePath() {
        return SVNWCUtil.getDefaultConfigurationDirectory();
    }

    /**
     * A directory name from loadNodes, ordered by name so that the TreeSet sorts and de-duplicates
     * entries.
     */
    public static class Node implements Comparable<Node> {
        private final String name;

        public Node(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Null names sort before every non-null name, and two null names compare equal. Otherwise
         * the order is String.compareTo, so "Tags" comes before "tags".
         */
        public int compareTo(@NotNull Node o) {
            if (name == null) {
                return o.name == null ? 0 : -1;
            }
            return o.name != null ? name.compareTo(o.name) : 1;
        }
    }
}
