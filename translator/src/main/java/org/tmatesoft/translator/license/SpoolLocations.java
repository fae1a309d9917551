/*
 * Static helpers that choose directories for SVN access. They resolve the Git repository path to
 * store into, the SVN configuration directory taken from the first remote's auth settings, and the
 * spool directory for DAV responses. createSpoolDirectory serves both apply methods, which set a
 * spool only on DAVRepository and DefaultSVNRepositoryPool instances and leave other
 * implementations untouched.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.api.RepositoryPath;
import com.miratra.svngitkit.core.errors.MetadataFormatException;

import java.io.File;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.ProjectSettings;
import org.tmatesoft.translator.config.SvnAuth;
import org.tmatesoft.translator.config.SvnRemote;
import org.tmatesoft.translator.util.LicenseException;

public class SpoolLocations {

    public static RepositoryPath getStorage(ProjectSettings projectSettings, File tempDir) {
        RepositoryPath gitLocation = projectSettings.getGitRepositoryPath();
        return openStorage(gitLocation, tempDir);
    }

    @SneakyThrows
    public static RepositoryPath openStorage(RepositoryPath gitLocation, File tempDir) {
        if (gitLocation != null) {
            return gitLocation;
        }
        try {
            return RepositoryPath.open(tempDir);
        } catch (MetadataFormatException e) {
            throw LicenseException.wrap(e);
        }
    }

    /**
     * Only the first remote in the set's iteration order is used. The first auth entry it lists
     * that supplies a directory decides the result: its own config directory, else the SVNKit
     * default when it asks for that. Returns null for null settings, no remotes, or no such entry.
     */
    public static File findSpoolDirectory(ProjectSettings projectSettings) {
        File result = null;
        if (projectSettings != null) {
            Set remotes = projectSettings.getSvnRemotes();
            if (remotes.size() > 0) {
                List authIds = ((SvnRemote) remotes.iterator().next()).getAuthIds();
                for (SvnAuth t : (List<SvnAuth>) projectSettings.getAuthSettings()) {
                    if (authIds.contains(t.getId()) && result == null) {
                        if (t.getConfigDirectory() != null) {
                            result = t.getConfigDirectory();
                        } else if (t.useDefaultConfigDirectory()) {
                            result = SVNWCUtil.getDefaultConfigurationDirectory();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null spool from createSpoolDirectory is passed to the DAV repository unchanged.
     */
    public static void applySpoolLocation(SVNRepository repository, SyncContext context, ProjectSettings projectSettings) {
        if (repository instanceof DAVRepository) {
            File spool = createSpoolDirectory(context, projectSettings);
            ((DAVRepository) repository).setSpoolLocation(spool);
        }
    }

    public static void applyPoolSpoolLocation(ISVNRepositoryPool pool, SyncContext context, ProjectSettings projectSettings) {
        if (!(pool instanceof DefaultSVNRepositoryPool)) {
            return;
        }
        File spool = createSpoolDirectory(context, projectSettings);
        ((DefaultSVNRepositoryPool) pool).setSpoolLocation(spool);
    }

    /**
     * Spooling is on when the context enables it or, failing that, the project settings do, and
     * both cases use the config's temp directory. A missing directory is created; the result is
     * null when spooling is off or mkdirs fails.
     */
    public static File createSpoolDirectory(SyncContext context, ProjectSettings projectSettings) {
        File spool = null;
        if (context.isSpoolingEnabled()) {
            spool = context.getConfig().getTempDirectory();
        } else if (projectSettings != null && projectSettings.isSpoolingEnabled()) {
            spool = context.getConfig().getTempDirectory();
        }
        if (spool != null && !spool.isDirectory()) {
            if (!spool.mkdirs()) {
                spool = null;
            }
        }
        return spool;
    }
}
