/*
 * Supplies repository access for one repository configuration, deriving everything from the git
 * directory that the configuration's location reports. That directory backs a bare JGit
 * repository, file-based storage, a native git command runner and the search for the SGK root.
 * Cleanup and file reservation do nothing here.
 */
package org.tmatesoft.translator.git;

import com.miratra.svngitkit.core.git.GitCommandRunner;
import com.miratra.svngitkit.core.git.GitRepository;
import com.miratra.svngitkit.core.git.NativeGitCommandRunner;
import com.miratra.svngitkit.core.internal.GitDirectory;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.TranslatorException;

public class DefaultRepositoryProvider implements RepositoryProvider {

    @Override
    @NotNull
    public Repository openRepository(@NotNull final RepositoryConfig config, final boolean mustExist) throws ConfigException {
        // The directory is treated as a bare git directory, so no work tree is looked up, and with
        // mustExist set the builder is asked to reject a location that holds no repository. The
        // command runner is built without settings, so it always invokes plain "git".
        final BaseRepositoryBuilder builder = new BaseRepositoryBuilder();
        builder.setGitDir(getRepositoryDir(config));
        builder.setMustExist(mustExist);
        builder.setBare();

        return new GitRepository(builder, createGitCommandRunner(config, null));
    }

    @Override
    @NotNull
    public RepositoryAccess createStorage(final @NotNull RepositoryConfig config) throws ConfigException {
        return new FileRepositoryAccess(getRepositoryDir(config));
    }

    @Override
    @NotNull
    public GitCommandRunner createGitCommandRunner(final @NotNull RepositoryConfig config, final @Nullable TranslatorSettings settings) throws ConfigException {
        // The executable falls back to "git" both when no settings are given and when the settings
        // name none.
        String gitCommand = null;
        if (settings != null) {
            gitCommand = settings.getGitExecutable();
        }
        if (gitCommand == null) {
            gitCommand = "git";
        }

        final GitDirectory repository = GitDirectory.open(config.getLocation().getGitDir());

        final NativeGitCommandRunner gitRunner = new NativeGitCommandRunner(gitCommand, getRepositoryDir(config));

        // Alternate object directories of the repository are handed to the runner only when there
        // is at least one; otherwise the plain runner is returned as built.
        final Collection<File> alternateObjectDirs = repository.getAlternates().getDirectories();
        if (alternateObjectDirs.size() > 0) {
            return gitRunner.withAlternates(alternateObjectDirs.toArray(new File[alternateObjectDirs.size()]));
        }

        return gitRunner;
    }

    @Override
    @NotNull
    public File resolveSgkRoot(@NotNull final RepositoryConfig config) throws TranslatorException {
        final File aLocation = SgkRepositoryLocator.findRoot(getRepositoryDir(config));
        // A null result means no root was found for the git directory, which is reported with the
        // repository name.
        if (aLocation == null) {
            throw TranslatorException.create("Cannot resolve SGK repository root for repository '%s'", config.getName());
        }
        return aLocation;
    }

    @Override
    public void cleanup(@NotNull RepositoryConfig config) {
    }

    @Override
    public void reserveFiles(@NotNull RepositoryConfig config, @NotNull Collection<File> files) {
    }

    @NotNull
    private File getRepositoryDir(final @NotNull RepositoryConfig config) throws ConfigException {
        return config.getLocation().getGitDir();
    }
}
