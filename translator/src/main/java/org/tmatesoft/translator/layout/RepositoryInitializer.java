/*
 * Prepares an existing Subversion repository for translation by registering the translator's
 * directories, writing a default authors file and building its sync configuration. execute rejects
 * a path that is not a Subversion repository or is already configured. It then loads the settings
 * file named by the layout, applies logs, authors, permission and mode values, adds one remote
 * section per mapping the session returns, adds translator values, validates and stores the
 * result. The start revision lives in this object: initFrom sets it, resetState clears it, and the
 * overridden setOptions and reset send the base class's calls through those two methods.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.api.SvnLocation;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RemoteSection;
import org.tmatesoft.translator.config.TranslatorSection;
import org.tmatesoft.translator.install.InstallOptions;
import org.tmatesoft.translator.install.Installation;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.repository.AbstractInitializer;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Resources;

public class RepositoryInitializer extends AbstractInitializer {
    /**
     * Negative means no start revision was requested; getStartRevision folds every negative value
     * to -1, so a stored -5 reads back as -1.
     */
    private long startRevision;
    private SvnLocation svnLocation;

    public RepositoryInitializer(SvnRepositorySession session) {
        super(session);
        // resetState both clears the base state and sets the start revision to -1, so a new
        // instance starts with nothing requested.
        resetState();
    }

    public long getStartRevision() {
        return startRevision < 0 ? -1 : startRevision;
    }

    public RepositoryInitializer setStartRevision(long revision) {
        this.startRevision = revision;
        return this;
    }

    public SvnLocation getSvnLocation() {
        return svnLocation;
    }

    private SvnRepositorySession getRepository() {
        return (SvnRepositorySession) getSession();
    }

    public RepositoryInitializer resetState() {
        super.reset();
        return setStartRevision(-1);
    }

    public RepositoryInitializer initFrom(InstallOptions options) {
        super.setOptions(options);
        // The start revision is taken from the options, so passing options also replaces any
        // revision set earlier by setStartRevision.
        return setStartRevision(options.getRevision());
    }

    @Override
    public void execute() throws org.tmatesoft.translator.util.TranslatorException {
        // Both checks run before anything is recorded, so a rejected repository leaves the change
        // list untouched.
        if (!getRepository().isSvnRepository()) {
            throw org.tmatesoft.translator.util.UsageException.withMessage("'%s' is not a Subversion repository.", getRepositoryDir());
        }
        if (getRepository().isConfigured()) {
            throw ConfigException.of("The repository at '%s' is already configured.", getRepositoryDir());
        }

        getChanges().addDirectory(getLayout().getConfDir());
        getChanges().addDirectory(getLayout().getSubgitDir());
        getChanges().addDirectory(getLayout().getLogsDir());
        getChanges().addDirectory(getLayout().getLibDir());

        // The first cancellation point comes after the directories are recorded and before any
        // file is written.
        getCanceller().checkCancelled();

        final File deployedLibraries = getLayout().getLibDir();
        final boolean enableDeleteLibs;
        // With the library check on, the flag is true only when an installation is detected and it
        // owns the lib dir; a null installation gives false. With the check off it is always true.
        // configureTranslator uses it to choose between writing the lib dir and taking the
        // environment's pid file.
        if (isLibraryCheckEnabled()) {
            final Installation installation = Installation.detect(getEnvironment());
            enableDeleteLibs = installation != null && installation.ownsLibraryDir(deployedLibraries);
        } else {
            enableDeleteLibs = true;
        }

        final File authorsFile = getLayout().getAuthorsFile();
        // An authors file that already exists is neither rewritten nor recorded as a change.
        if (!authorsFile.exists()) {
            getChanges().addFile(authorsFile);
            writeAuthorsFile(authorsFile);
        }

        // The requested value (or -1 when none) is resolved by the session, and every remote added
        // below gets this same revision.
        final long startRevision = getRepository().resolveStartRevision(getStartRevision(), getSvnLocation());
        final SyncSettings settings = SyncSettings.forLayout(getLayout());
        // Values already in the file are read first, so keys not set below keep what the file
        // held.
        settings.load();

        // checkOwnership can throw a ConfigException here, which stops execute before any remote
        // section is written.
        final SyncSettings newSettings = configureSettings(settings, checkOwnership());

        for (final RemoteMapping remoteRepository : getRepository().createRemoteMappings(getSvnLocation(), getReporter(), getCanceller())) {
            addRemoteMapping(newSettings, remoteRepository, startRevision);
        }

        configureTranslator(newSettings.getConfig(), deployedLibraries, enableDeleteLibs);

        getCanceller().checkCancelled();

        // store runs only after validate returns, and only then is the settings file recorded as a
        // change.
        newSettings.validate();
        newSettings.store();

        getChanges().add(new org.tmatesoft.translator.install.changes.FileChange(newSettings.getFile()));

        // The samples directory is created before the session fills it, and is recorded as a
        // change once it has been filled.
        getLayout().getSamplesDir().mkdirs();

        getRepository().createSamples();

        getChanges().add(new org.tmatesoft.translator.install.changes.FileChange(getLayout().getSamplesDir()));

        getRepository().refresh();
    }

    /**
     * Content comes from the "authors" resource map, formatted by AuthorsFormat and written as
     * UTF-8 with a trailing newline. A write failure is only logged, so execute carries on.
     */
    private void writeAuthorsFile(@NotNull File authorsFile) {
        final Resources container = Resources.get();

        final String converted = org.tmatesoft.translator.config.AuthorsFormat.format(container.getMap("authors"));
        try {
            SVNFileUtil.writeToFile(authorsFile, converted + "\n", "UTF-8");
        } catch (SVNException e) {
            org.tmatesoft.translator.log.Log.get().logException(e);
        }
    }

    /**
     * Changes the object it is given and returns that same object, so settings and newSettings in
     * execute are one instance.
     */
    private SyncSettings configureSettings(SyncSettings settings, boolean modifyPermissions) {
        settings.setModifyPermissions(modifyPermissions);
        settings.setLogsDir(getLayout().getLogsDir());
        settings.setAuthorsFile(getLayout().getAuthorsFile());
        settings.setTranslationMode(getTranslationMode());

        return settings;
    }

    private void addRemoteMapping(@NotNull SyncSettings svnToGit, RemoteMapping remoteRepository, long startRevision) {
        final RemoteSection remotePrefs = svnToGit.getRemote(remoteRepository.getName());

        remotePrefs.setUrl(remoteRepository.getUrl());
        remotePrefs.setGitRepository(remoteRepository.getGitRepository());
        remotePrefs.setEncoding("UTF-8");

        remotePrefs.setTrunk(remoteRepository.getTrunk() + ":refs/heads/master");
        remotePrefs.setBranches(remoteRepository.getBranches() + "/*:refs/heads/*");
        remotePrefs.setShelves(remoteRepository.getShelves() + "/*:refs/shelves/*");
        remotePrefs.setTags(remoteRepository.getTags() + "/*:refs/tags/*");
        remotePrefs.setStartRevision(startRevision);
        remotePrefs.setReadOnly(false);
    }

    /**
     * The pid file is first set to the daemon pid file under the translator dir and the idle
     * timeout to 0. When enableDeleteLibs is false, the lib dir is left unset and the pid file is
     * replaced with the environment's pid file. execute calls this before validate and store.
     */
    private void configureTranslator(org.tmatesoft.translator.config.Config newSettings, File deployedLibraries, boolean enableDeleteLibs) {
        final TranslatorSection translator = new TranslatorSection(newSettings);

        translator.setPidFile(getLayout().getDaemonPidFile());
        translator.setIdleTimeout(0);

        if (enableDeleteLibs) {
            translator.setLibDir(deployedLibraries);
        } else {
            translator.setPidFile(getEnvironment().getPidFile());
        }

        translator.save();
    }

    // returns true when only the group matches the repository owner, false for matching user, root or errors
    @SneakyThrows
    private boolean checkOwnership() {
        // On Windows, ownership is not compared and nothing is reported.
        if (getEnvironment().getOs() == OsType.WINDOWS) {
            return false;
        }
        final String user;
        final String group;
        final String dirOwnerUser;
        final String dirOwnerGroup;
        try {
            final org.tmatesoft.translator.util.UserGroup myOwner = org.tmatesoft.translator.util.Ownership.currentUser();
            user = myOwner.getUser();
            group = myOwner.getGroup();

            final org.tmatesoft.translator.util.UserGroup dirOwner = org.tmatesoft.translator.util.Ownership.ownerOf(getRepositoryDir());
            dirOwnerUser = dirOwner.getUser();
            dirOwnerGroup = dirOwner.getGroup();

            // Running as root counts as an owner match, whatever the directory owner is.
            final boolean isPrivileged = "root".equals(user);

            final boolean userMatches = org.eclipse.jgit.util.CompareUtils.areEqual(user, dirOwnerUser);
            final boolean groupMatches = org.eclipse.jgit.util.CompareUtils.areEqual(group, dirOwnerGroup);

            // Example: current userA:groupA against owner userA:groupB matches by user and returns
            // false; userB:groupA against owner userA:groupA matches by group and returns true;
            // userB:groupB against owner userA:groupA falls through to the exception below.
            if (userMatches || isPrivileged) {
                getReporter().reportOwnership(false, user, group, dirOwnerUser, dirOwnerGroup);
                return false;
            }
            if (groupMatches) {
                getReporter().reportOwnership(true, user, group, dirOwnerUser, dirOwnerGroup);
                return true;
            }
        } catch (org.tmatesoft.translator.util.TranslatorException e) {
            // When the user or owner cannot be read, the error is logged and treated as "no
            // permission change" rather than stopping initialization.
            org.tmatesoft.translator.log.Log.get().logException(e);
            return false;
        }

        // The message suggests two ways out: switch the current primary group to the owner's
        // group, or give the repository to the current user and group. @SneakyThrows lets this
        // checked exception leave without a throws clause.
        throw ConfigException.of("Unable to configure repository at %s: current user and group (%s:%s) do not match repository owner (%s:%s).\n" +
                "Either change current user primary group to '%s', or change repository owner user and/or group to %s:%s.", CommandLine
                .quote(getRepositoryDir().getAbsolutePath()), user, group, dirOwnerUser, dirOwnerGroup, dirOwnerGroup, user, group);
    }

    @Override
    public AbstractInitializer setOptions(InstallOptions options) {
        // Keeps the base class's option setting and the start revision in step.
        return initFrom(options);
    }

    @Override
    public AbstractInitializer reset() {
        return resetState();
    }
}
