/*
 * Configures a Subversion repository for translation. It refuses unless the directory is an SVN
 * repository that is not yet configured. It then creates the conf, subgit, logs and lib
 * directories, writes an authors file when none exists, and fills the subgit config with global
 * settings, one inactive entry per detected mapping, and daemon settings. The config is validated
 * and saved, and created files and directories are registered with getFileChanges. The revision
 * field, -1 after reset, is resolved into the starting SVN revision for every entry.
 */
package org.tmatesoft.translator.layout;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ConfigureArguments;
import org.tmatesoft.translator.command.Installation;
import org.tmatesoft.translator.command.task.FileTask;
import org.tmatesoft.translator.config.ConfigStorage;
import org.tmatesoft.translator.config.DaemonConfig;
import org.tmatesoft.translator.config.GitRepositoryEntry;
import org.tmatesoft.translator.config.TemplateFormatter;
import org.tmatesoft.translator.logging.Logs;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.repository.ConfigureCommand;
import org.tmatesoft.translator.repository.RepositoryPaths;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ErrorUtil;
import org.tmatesoft.translator.util.Owner;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.RepositoryStateException;
import org.tmatesoft.translator.util.SystemUtil;
import org.tmatesoft.translator.util.Templates;

public class RepositoryInitCommand extends ConfigureCommand {

    /**
     * Negative means unset; getRevision returns -1 for any negative value, and that is what
     * resolveRevision receives.
     */
    private long revision;
    private GsSvnUrl repositoryInfo;

    public RepositoryInitCommand(SvnRepositorySession ctx) {
        super(ctx);
        reset();
    }

    public long getRevision() {
        return this.revision < 0 ? -1 : this.revision;
    }

    public RepositoryInitCommand setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public GsSvnUrl getRepositoryInfo() {
        return repositoryInfo;
    }

    private SvnRepositorySession getContext() {
        return (SvnRepositorySession) getSession();
    }

    @Override
    public RepositoryInitCommand reset() {
        super.reset();
        setRevision(-1);
        return this;
    }

    @Override
    public RepositoryInitCommand initFrom(ConfigureArguments source) {
        super.initFrom(source);
        setRevision(source.getRevision());
        return this;
    }

    @Override
    public void configure() throws ErrorUtil {
        SvnRepositorySession ctx = getContext();
        if (!ctx.isSvnRepository()) {
            throw RepositoryStateException.create("'%s' is not a Subversion repository.", getRepositoryDirectory());
        }

        if (ctx.isConfigured()) {
            throw ConfigurationException.create("The repository at '%s' is already configured.", getRepositoryDirectory());
        }

        RepositoryPaths subgitLayout = getPaths();
        getFileChanges().createDirectory(subgitLayout.getConfDirectory());
        getFileChanges().createDirectory(subgitLayout.getSubgitDirectory());

        getFileChanges().createDirectory(subgitLayout.getLogsDirectory());
        getFileChanges().createDirectory(subgitLayout.getLibDirectory());

        // Cancellation is checked after the directories are created and again before validating
        // and saving.
        getCanceller().checkCancelled();
        final File libDir = subgitLayout.getLibDirectory();
        // Without an upgrade, old lib files are always marked for deletion. On upgrade, they are
        // marked only when an existing installation is found and uses this lib directory. This
        // flag picks the daemon classpath in writeBridgeConfig.
        boolean needToDeleteOldLibFiles = true;
        if (isUpgrade()) {
            final Installation oldHooks = Installation.find(getEnvironment());
            needToDeleteOldLibFiles = oldHooks != null && oldHooks.usesLibDirectory(libDir);
        }

        File authors = subgitLayout.getAuthorsFile();
        // An existing authors file is left as is and not registered as a change.
        if (!authors.exists()) {
            getFileChanges().createFile(authors);
            writeAuthors(authors);
        }

        // Resolved once, so every mapping entry gets this same revision.
        final long latestSvnRevision = ctx.resolveRevision(getRevision(), getRepositoryInfo());

        final GitConfigFile gitConfig = GitConfigFile.forSubgitConfig(subgitLayout);
        gitConfig.load();

        // Ownership is checked before config values are written; if neither user nor group
        // matches, this throws before anything is saved.
        final boolean ignoreGitPermissions = checkOwnership();
        applyGitConfig(gitConfig, ignoreGitPermissions);
        // Each detected mapping becomes its own subsection, named after the mapping.
        for (RepositoryMapping config : (List<RepositoryMapping>) ctx.detectMappings(getRepositoryInfo(), getListener(), getCanceller())) {
            applyConfigEntry(gitConfig, config, latestSvnRevision);
        }

        writeBridgeConfig(gitConfig.getStorage(), libDir, needToDeleteOldLibFiles);

        getCanceller().checkCancelled();
        // Validation runs before save, so this method writes only a config that passed validate.
        gitConfig.validate();
        gitConfig.save();
        getFileChanges().add(new FileTask(gitConfig.getFile()));

        subgitLayout.getSamplesDirectory().mkdirs();

        ctx.writeSamples();

        getFileChanges().add(new FileTask(subgitLayout.getSamplesDirectory()));

        // Format is updated last, after the config and the samples are in place.
        ctx.updateFormat();
    }

    /**
     * Writes the formatted authors template plus a newline as UTF-8. A write failure is only
     * logged, and configuration continues with the file as already created.
     */
    private void writeAuthors(File authorsFile) {
        final String header = TemplateFormatter.format(Templates.getInstance().get("authors"));
        try {
            SVNFileUtil.writeToFile(authorsFile, header + "\n", "UTF-8");
        } catch (SVNException e) {
            Logs.getLogger().error(e);
        }
    }

    private GitConfigFile applyGitConfig(GitConfigFile gitConfig, boolean ignoreGitPermissions) {
        gitConfig.setSharedRepository(ignoreGitPermissions);
        gitConfig.setLogsDirectory(getPaths().getLogsDirectory());
        gitConfig.setAuthorsFile(getPaths().getAuthorsFile());
        gitConfig.setEmailDomain(getEmailDomain());
        return gitConfig;
    }

    private void applyConfigEntry(GitConfigFile gitConfig, RepositoryMapping config, long latestSvnRevision) {
        GitRepositoryEntry entry = gitConfig.getEntry(config.getName());
        entry.setUrl(config.getUrl());
        entry.setTranslationRoot(config.getTranslationRoot());
        entry.setPathEncoding("UTF-8");

        entry.setTrunk(config.getTrunk() + ":" + "refs/heads/master");
        entry.setBranches(config.getBranches() + "/*" + ":" + "refs/heads/" + "*");
        entry.setShelves(config.getShelves() + "/*" + ":" + "refs/shelves/" + "*");
        entry.setTags(config.getTags() + "/*" + ":" + "refs/tags/" + "*");

        entry.setRevision(latestSvnRevision);

        entry.setActive(false);
    }

    /**
     * Writes into the same storage as the Git config, with timeout 0 and the pid file taken from
     * the paths. The classpath is this repository's lib directory when old lib files are to be
     * removed, otherwise the environment's lib directory.
     */
    private void writeBridgeConfig(ConfigStorage target, File libDir, boolean deleteOldLibFiles) {
        final DaemonConfig bridgeConfig = new DaemonConfig(target);
        bridgeConfig.setFile(getPaths().getDaemonPidFile());
        bridgeConfig.setTimeout(0);

        if (deleteOldLibFiles) {
            bridgeConfig.setClasspath(libDir);
        } else {
            bridgeConfig.setClasspath(getEnvironment().getLibDirectory());
        }

        bridgeConfig.save();
    }

    @SneakyThrows
    private boolean checkOwnership() {
        if (getEnvironment().getPlatform() == Platform.WINDOWS) {
            return false;
        }

        String ourUser;
        String ourGroup;
        String repoUser;
        String repoGroup;
        boolean ourRoot;
        boolean sameUser;
        boolean sameGroup;
        try {
            final Owner current = SystemUtil.getCurrentOwner();
            ourUser = current.getUser();
            ourGroup = current.getGroup();

            final Owner owner = SystemUtil.getOwner(getRepositoryDirectory());
            repoUser = owner.getUser();
            repoGroup = owner.getGroup();

            ourRoot = "root".equals(ourUser);
            sameUser = org.eclipse.jgit.util.CompareUtils.areEqual(ourUser, repoUser);
            sameGroup = org.eclipse.jgit.util.CompareUtils.areEqual(ourGroup, repoGroup);
            if (sameUser || ourRoot) {
                getListener().onOwnershipChecked(false, ourUser, ourGroup, repoUser, repoGroup);
                return false;
            } else if (sameGroup) {
                getListener().onOwnershipChecked(true, ourUser, ourGroup, repoUser, repoGroup);
                return true;
            }
        } catch (ErrorUtil e) {
            Logs.getLogger().error(e);
            return false;
        }

        throw ConfigurationException.create("Unable to configure repository at %s: current user and group (%s:%s) do not match repository owner (%s:%s).\n" +
            "Either change current user primary group to '%s', or change repository owner user and/or group to %s:%s.",
            CommandLine.quote(getRepositoryDirectory().getAbsolutePath()),
            ourUser, ourGroup,
            repoUser, repoGroup,
            repoGroup, ourUser, ourGroup);
    }
}
