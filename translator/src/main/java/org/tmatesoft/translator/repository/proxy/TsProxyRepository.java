/*
 * Represents a repository whose files are placed by TsProxyRepositoryArea, and creates its
 * configure, sync, install and import helpers. It checks the user-visible config and builds a
 * repository ID from the SVN repository UUID, root-relative translation path and layout. The UUID
 * is fetched once over a read-only SVN connection, written to the area's SVN uuid file and then
 * read back as the cached value. Uninstall takes a shutdown lock and asks the daemon to stop. Only
 * then does it remove locations, the active configuration and the SVN db directory, purging
 * afterwards if asked.
 */
package org.tmatesoft.translator.repository.proxy;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsLocationValidationOptions;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.TsRepositoryLock;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;

public class TsProxyRepository extends TsRepository {

    /**
     * Resolves the path to its canonical form through the area and uses the platform from
     * TsPlatform.createPlatform.
     */
    public static TsProxyRepository newInstance(@NotNull File repositoryRoot) throws TsException {
        return newInstance(TsProxyRepositoryArea.detect(repositoryRoot), TsPlatform.createPlatform());
    }

    public static TsProxyRepository newInstance(TsProxyRepositoryArea area, TsPlatform platform) {
        return new TsProxyRepository(area, platform);
    }

    public TsProxyRepository(TsProxyRepositoryArea area, TsPlatform platform) {
        super(platform, area);
    }

    @Override
    public TsProxyRepositoryConfigure createConfigure() {
        return new TsProxyRepositoryConfigure(this);
    }

    @Override
    public ITsRepositorySync createSync() throws TsException {
        // Repository options are loaded at creation time and handed to the new sync object.
        return TsProxyRepositorySync.newInstance(this, loadRepositoryOptions());
    }

    @Override
    protected void validateUserVisibleConfigFile(TsLocationValidationOptions validationOptions) throws TsException {
        // Reads the user-visible config file, not the active one, and checks every location
        // defined there.
        TsProxyRepositoryConfig userVisibleConfig = TsProxyRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());
        TsRepositoryOptions options = TsRepositoryOptionsLoader.load(userVisibleConfig);
        for (TsLocation location : getLocations(options)) {
            location.checkLocationOptions(-1L, true);
            if (validationOptions.shouldCheckLayoutForIntersections()) {
                // The layout intersection check runs only when the validation options ask for it.
                checkLayoutPatternsIntersections(options, getRepositoryArea(), location.getLocationOptions(), null);
            }
        }
    }

    /**
     * Computes the repository ID from the Svn repository UUID,
     * the translation root path and the layout.
     *
     * @return The repository ID.
     * @throws TsException If a problem occurs.
     */
    @Override
    public TsRepositoryId calculateRepositoryId() throws TsException {
        TsRepositoryOptions options = loadRepositoryOptionsEnsureExistence();

        SVNRepository svnRepository = null;
        try {
            svnRepository = createReadOnlySvnRepositoryConnection(options);
            // Must come before getCachedUuid, because it writes the uuid file that the cached
            // value is read from when the file does not exist yet.
            fetchAndWriteRepositoryUUID(svnRepository);
            String repositoryUUID = getCachedUuid();
            String repositoryRootPath = svnRepository.getRepositoryRoot(true).getPath();
            String translationPath = options.getSvnUrl().getPath();
            // Strips the repository root from the translation URL path, e.g. root "/repos/main"
            // and URL path "/repos/main/project/trunk" give "/project/trunk". When both are equal,
            // the result is the empty string.
            String translationRootPath = translationPath.substring(repositoryRootPath.length());
            String layout = options.getSingleLocationOptions().getLayout().toString();

            // The three parts are joined with semicolons, e.g. "<uuid>;/project/trunk;<layout>".
            return TsRepositoryId.forRepository(repositoryUUID + ";" + translationRootPath + ";" + layout);
        } catch (SVNException e) {
            throw TsUserException.wrap(e);
        } catch (GsException e) {
            throw TsUserException.wrap(e);
        } finally {
            // The session is closed on success and on every failure path, since it is opened in
            // this method.
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
    }

    @Override
    public TsRepositoryInstall createInstall() {
        return new TsProxyRepositoryInstall(this);
    }

    @Override
    public TsRepositoryInstall createImport() {
        return new TsProxyRepositoryImport(this);
    }

    /**
     * Opens an SVN connection only when the uuid file is missing, so a repository with a cached
     * UUID needs no network access here.
     */
    public void fetchAndWriteRepositoryUUID(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        File uuidFile = getRepositoryArea().getSvnUUIDFile();
        // Fetch UUID only once, cache it then
        if (!uuidFile.isFile()) {
            GsFileUtil.mkdirs(uuidFile.getParentFile());
            SVNRepository svnRepository = null;
            try {
                svnRepository = createReadOnlySvnRepositoryConnection(repositoryOptions);
                fetchAndWriteRepositoryUUID(svnRepository);
            } catch (SVNException e) {
                throw TsUserException.wrap(e);
            } catch (GsException e) {
                throw TsUserException.wrap(e);
            } finally {
                if (svnRepository != null) {
                    svnRepository.closeSession();
                }
            }
        }
    }

    /**
     * Checks the file again on its own, so it is also safe to call directly from
     * calculateRepositoryId.
     */
    private void fetchAndWriteRepositoryUUID(SVNRepository svnRepository) throws SVNException, GsException {
        File uuidFile = getRepositoryArea().getSvnUUIDFile();
        // Fetch UUID only once, cache it then
        if (!uuidFile.isFile()) {
            GsFileUtil.mkdirs(uuidFile.getParentFile());
            String repositoryUUID = svnRepository.getRepositoryUUID(true);
            // getBytes() with no argument encodes the UUID with the platform default charset.
            GsFileUtil.writeFileContents(getRepositoryArea().getSvnUUIDFile(), repositoryUUID.getBytes());
        }
    }

    @Override
    public void uninstall(boolean purge, ITsUninstallListener listener, ITsShutdownListener shutdownListener, @Nullable ITsCanceller canceller) throws TsException {
        // Null listeners are replaced with DUMMY so the calls below need no null checks.
        if (listener == null) listener = ITsUninstallListener.DUMMY;
        if (shutdownListener == null) shutdownListener = ITsShutdownListener.DUMMY;

        // Without either config file, the directory is rejected as not configured.
        if (hasActiveConfigFile() || hasUserVisibleConfigFile()) {
            TsRepositoryLock lock = null;

            TsRepositoryOptions repositoryOptions;
            // The active configuration takes priority over the user-visible one when both exist.
            if (hasActiveConfigFile()) {
                repositoryOptions = loadRepositoryOptions();
            } else if (hasUserVisibleConfigFile()) {
                repositoryOptions = TsRepositoryOptionsLoader.load(readUserVisibleConfigFile());
            } else {
                repositoryOptions = null;
            }

            try {
                if (repositoryOptions != null) {
                    // A null lock means it could not be taken, and uninstall stops with a user
                    // error before contacting the daemon.
                    lock = obtainShutdownLock(repositoryOptions.getDaemonOptions(), shutdownListener, canceller);
                    if (lock == null) {
                        throw TsUserException.create("Failed to obtain exclusive lock on '%s'.", getRepositoryDirectory());
                    }

                    TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(),
                            getRepositoryArea().getRepositoryDirectory(), getPlatform(), canceller, "uninstall command");
                    // Waits up to 30 seconds, i.e. 30 * 1000 ms, for the daemon to shut down. On
                    // failure, the method returns without uninstalling or purging, and the finally
                    // block still releases the lock.
                    if (!daemonClient.sendShutdownCommand(true, 30 * 1000L, shutdownListener)) {
                        return;
                    }
                }

                // The purge flag selects either every PurgeOption value or none of them.
                EnumSet<PurgeOption> purgeOptions;
                if (purge) {
                    purgeOptions = EnumSet.allOf(PurgeOption.class);
                } else {
                    purgeOptions = EnumSet.noneOf(PurgeOption.class);
                }
                uninstallLocations(repositoryOptions, purgeOptions, listener);

                deleteActiveConfiguration();
                deleteDirectorySilently(getRepositoryArea().getSvnDbDirectory());

            } finally {
                if (lock != null) lock.release();
            }

            // Purging runs only after the lock has been released.
            if (purge) {
                purgeRepository(repositoryOptions);
            }
        } else {
            throw TsCommandLineException.create("'%s' is not a SubGit configured repository.", getRepositoryDirectory());
        }
    }

}
