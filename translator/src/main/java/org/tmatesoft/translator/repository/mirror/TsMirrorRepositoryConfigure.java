/*
 * Sets up a not-yet-configured Subversion repository for mirroring. It creates the working
 * directories, installs jars and writes a default authors file. It then builds and saves the
 * user-visible config with core, per-location and daemon options, generates sample scripts and
 * writes the format file. Each created directory, file and script folder goes through the undoer,
 * so a failed run can be rolled back. The constructor applies defaults, setup() copies the
 * command-line arguments, and run() does the work, checking for cancellation after directory
 * creation and again after the config is filled in.
 */
package org.tmatesoft.translator.repository.mirror;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.TsConfigureArguments;
import org.tmatesoft.translator.client.TsInstallableJars;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.config.TsConfigDocGenerator;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsUserException;

public class TsMirrorRepositoryConfigure extends TsRepositoryConfigure {
    /**
     * Any negative value means no minimal revision was requested; the getter reports every
     * negative value as -1.
     */
    private long minimalRevision;
    /**
     * Passed to checkMinimalRevision and detectLocations when run() builds the location options.
     */
    private GsSvnUrl svnUrl;

    public TsMirrorRepositoryConfigure(TsMirrorRepository repository) {
        super(repository);
        setDefaults();
    }

    /**
     * Normalizes negatives, so a stored -7 is returned as -1, the value meaning "not set".
     */
    public long getMinimalRevision() {
        if (minimalRevision < 0)
            return -1;
        return minimalRevision;
    }

    @SuppressWarnings("UnusedReturnValue")
    public TsMirrorRepositoryConfigure setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
        return this;
    }

    public GsSvnUrl getSvnUrl() {
        return svnUrl;
    }

    /**
     * The cast holds because the constructor only accepts a TsMirrorRepository.
     */
    private TsMirrorRepository getRepository() {
        return (TsMirrorRepository) getRepositoryBase();
    }

    @Override
    public TsMirrorRepositoryConfigure setDefaults() {
        super.setDefaults();
        // Resets the minimal revision to -1, so a reused instance does not keep a value from
        // earlier arguments.
        return setMinimalRevision(-1);
    }

    @Override
    public TsMirrorRepositoryConfigure setup(TsConfigureArguments arguments) {
        super.setup(arguments);
        return setMinimalRevision(arguments.getMinimalRevision());
    }

    @Override
    public void run() throws TsException {
        // Configuring requires an existing Subversion repository; an existing user-visible config
        // means the repository was already configured, and the run is refused rather than
        // overwriting it.
        if (!getRepository().hasSvnRepository())
            throw TsCommandLineException.create("'%s' is not a Subversion repository.", getRepositoryDirectory());

        if (getRepository().hasUserVisibleConfigFile()) {
            throw TsUserException.create("The repository at '%s' is already configured.", getRepositoryDirectory());
        }

        // Directories are created through the undoer so they can be removed if a later step fails.
        getUndoer().createDirectoryIfMissing(getRepositoryArea().getUserVisibleConfigDirectory());
        getUndoer().createDirectoryIfMissing(getRepositoryArea().getSubgitDirectory());
        getUndoer().createDirectoryIfMissing(getRepositoryArea().getDefaultLogsDirectory());
        getUndoer().createDirectoryIfMissing(getRepositoryArea().getLibsDirectory());
        getCanceller().checkCancelled();

        final File libsDirectory = getRepositoryArea().getLibsDirectory();
        final boolean upgraded;
        // When jar installation is skipped, upgraded is forced true, so the daemon classpath
        // points at the libs directory. When installation is attempted, it is true only if
        // current-process jars exist and upgrade() reports success.
        if (isInstallJars()) {
            final TsInstallableJars installableJars = TsInstallableJars.getCurrentProcessJars(getPlatform());
            upgraded = installableJars != null && installableJars.upgrade(libsDirectory);
        } else {
            upgraded = true;
        }

        final File defaultAuthorsFile = getRepositoryArea().getDefaultAuthorsFile();
        // An existing authors file is left untouched; only a newly created one receives the
        // commented header.
        if (!defaultAuthorsFile.exists()) {
            getUndoer().createEmptyFile(defaultAuthorsFile);
            addHeaderToAuthorsFile(defaultAuthorsFile);
        }

        // The requested minimal revision (-1 when unset) is validated against the repository
        // before it is written into every location.
        final long minimalRevision = getRepository().checkMinimalRevision(getMinimalRevision(), getSvnUrl());

        final TsMirrorRepositoryConfig repositoryConfig = TsMirrorRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());

        // The freshly created config is loaded before options are set, so the setters work on its
        // parsed contents.
        repositoryConfig.load();

        addDefaultCoreOptions(repositoryConfig, shouldBeShared());

        final List<TsMirrorRepository.DetectedLocation> detectedLocations =
                getRepository().detectLocations(getSvnUrl(), getListener(), getCanceller());

        // Each detected location gets its own location section, all sharing the same checked
        // minimal revision.
        for (final TsMirrorRepository.DetectedLocation detectedLocation : detectedLocations) {
            addLocationOptions(repositoryConfig, detectedLocation, minimalRevision);
        }

        addDefaultDaemonOptions(repositoryConfig.getConfigFile(), libsDirectory, upgraded);
        getCanceller().checkCancelled();

        repositoryConfig.insertDocumentation();
        // The delete undo action is registered only after save, so a failure before this point
        // leaves no undo entry for the config file.
        repositoryConfig.save();
        getUndoer().addUndoAction(new TsDeleteAction(repositoryConfig.getFile()));

        getRepositoryArea().getDefaultSampleScriptsDirectory().mkdirs();
        getRepository().generateSampleScripts();
        getUndoer().addUndoAction(new TsDeleteAction(getRepositoryArea().getDefaultSampleScriptsDirectory()));

        getRepository().writeFormatFile();
    }

    /**
     * A failed write is only logged, leaving the empty file created by the undoer in place without
     * a header.
     */
    private void addHeaderToAuthorsFile(@NotNull File authorsFile) {
        String description = TsResourceBundle.getInstance().getConfigFileHeader("authors");
        description = TsConfigDocGenerator.comment(description);
        try {
            SVNFileUtil.writeToFile(authorsFile, description + "\n", "UTF-8");
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
        }
    }

    private TsMirrorRepositoryConfig addDefaultCoreOptions(TsMirrorRepositoryConfig repositoryConfig,
                                                           boolean shared) {
        repositoryConfig.setShared(shared);
        repositoryConfig.setLogsDirectory(getRepositoryArea().getDefaultLogsDirectory());
        repositoryConfig.setDefaultAuthorsFileTryRelative(getRepositoryArea().getDefaultAuthorsFile());
        repositoryConfig.setDefaultDomain(resolveLocalHostName());
        return repositoryConfig;
    }

    private void addLocationOptions(@NotNull TsMirrorRepositoryConfig repositoryConfig,
                                    TsMirrorRepository.DetectedLocation location,
                                    long minimalRevision) throws TsException {
        final TsLocationConfig locationConfig = repositoryConfig.getLocationConfig(location.getId());

        locationConfig.setTranslationRoot(location.getTranslationRoot());
        locationConfig.setGitDirectory(location.getGitRelativePath());
        locationConfig.setPathEncoding("UTF-8");
        locationConfig.setTrunkPattern(location.getTrunk() + ":" +
                "refs/heads/master");
        locationConfig.setBranchesPattern(location.getBranches() + "/*" + ":" +
                "refs/heads/" + "*");
        locationConfig.setShelvesPattern(location.getShelves() + "/*" + ":" +
                "refs/shelves/" + "*");
        locationConfig.setTagsPattern(location.getTags() + "/*" + ":" +
                "refs/tags/" + "*");
        locationConfig.setMinimalRevision(minimalRevision);
        locationConfig.setKeepGitCommitTime(false);
    }

    private void addDefaultDaemonOptions(TsConfigFile configFile, File libsDirectory, boolean upgraded) {
        final TsDaemonConfig daemonConfig = new TsDaemonConfig(configFile);
        daemonConfig.setPidFileTryRelative(getRepositoryArea().getDefaultPidFile());
        // An idle time of 0 is written as the daemon default.
        daemonConfig.setIdleTime(0);
        // The libs directory is used only when the jars were installed there or installation was
        // skipped; otherwise the current platform classpath is kept.
        if (upgraded) {
            daemonConfig.setClasspath(libsDirectory);
        } else {
            daemonConfig.setClasspath(getPlatform().getClasspath());
        }
    }

    /**
     * Decides the "shared" option from ownership: on Windows it is always false. When the current
     * user is root or owns the repository, it is false. When only the primary groups match, it is
     * true; for example, current u1:dev with owner u2:dev gives true. Any other combination stops
     * configuration with an error naming both pairs.
     */
    private boolean shouldBeShared() throws TsException {
        if (getPlatform().getType() == TsPlatform.Type.WINDOWS) {
            return false;
        }

        String currentUser;
        String currentGroup;
        String repositoryOwnerUser;
        String repositoryOwnerGroup;
        try {
            final TsFileUtil.UserGroup currentUserGroup = TsFileUtil.getCurrentUserGroup();
            currentUser = currentUserGroup.getUser();
            currentGroup = currentUserGroup.getGroup();

            final TsFileUtil.UserGroup repositoryOwner = TsFileUtil.getOwnerUserGroup(getRepositoryDirectory());
            repositoryOwnerUser = repositoryOwner.getUser();
            repositoryOwnerGroup = repositoryOwner.getGroup();

            final boolean currentUserIsRoot = "root".equals(currentUser);
            final boolean usersAreEqual = CompareUtils.areEqual(currentUser, repositoryOwnerUser);
            final boolean groupsAreEqual = CompareUtils.areEqual(currentGroup, repositoryOwnerGroup);

            if (usersAreEqual || currentUserIsRoot) {
                // current user is equal to repository owner or is root => not shared
                getListener().defaultSharedOptionValueDetected(
                        false, currentUser, currentGroup,
                        repositoryOwnerUser, repositoryOwnerGroup);
                return false;
            } else if (groupsAreEqual) {
                // users are not equal but groups are => shared
                getListener().defaultSharedOptionValueDetected(
                        true, currentUser, currentGroup,
                        repositoryOwnerUser, repositoryOwnerGroup);
                return true;
            }
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return false;
        }

        // Reached only when neither the users nor the groups match, so all four names were
        // resolved by the try block.
        throw TsUserException.create(
                "Unable to configure repository at %s: current user and group (%s:%s) do not match " +
                        "repository owner (%s:%s).\nEither change current user primary group to '%s', " +
                        "or change repository owner user and/or group to %s:%s.",
                TsConsole.maybeQuotePath(getRepositoryDirectory().getAbsolutePath()),
                currentUser, currentGroup,
                repositoryOwnerUser, repositoryOwnerGroup,
                repositoryOwnerGroup, currentUser, currentGroup
        );
    }
}
