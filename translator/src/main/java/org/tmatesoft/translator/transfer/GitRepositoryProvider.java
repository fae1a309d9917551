/*
 * Opens and serves Git repositories whose Git directory is the directory of the location's store:
 * a bare JGit repository, a file store, a native git runner and the SGK root found from that
 * directory. createGitRunner chooses the executable from the settings, falling back to "git", and
 * attaches any extra config files listed in the repository's own config. openRepository passes no
 * settings to createGitRunner, so its runner always uses "git". resolveSgkRoot turns a failed
 * lookup into an error that names the location.
 */
package org.tmatesoft.translator.transfer;

import com.miratra.svngitkit.core.git.GitRepository;
import com.miratra.svngitkit.core.git.GitRunner;
import com.miratra.svngitkit.core.git.NativeGitRunner;
import com.miratra.svngitkit.core.internal.RepositoryConfig;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.Settings;
import org.tmatesoft.translator.util.Errors;

/**
 * Git implementation for {@link RepositoryProvider}.
 *
 */
public class GitRepositoryProvider implements RepositoryProvider {

    @Override
    @NotNull
    public Repository openRepository(@NotNull RepositoryLocation location, boolean mustExist) {
        final BaseRepositoryBuilder builder = new BaseRepositoryBuilder();
        builder.setGitDir(gitDir(location));
        builder.setMustExist(mustExist);
        // The Git directory is the store directory itself, with no working tree above it.
        builder.setBare();
        // No settings are passed, so this runner uses the plain "git" executable.
        return new GitRepository(builder, createGitRunner(location, null), null);
    }

    @Override
    @NotNull
    public StoreAccess createStore(@NotNull RepositoryLocation location) {
        return new FileStore(gitDir(location));
    }

    @Override
    @NotNull
    public GitRunner createGitRunner(@NotNull RepositoryLocation location, @Nullable Settings settings) {
        // Both a missing settings object and a settings object without an executable fall back to
        // "git" on the search path.
        String gitExecutable = settings != null ? settings.getGitExecutable() : null;
        if (gitExecutable == null) {
            gitExecutable = "git";
        }

        // The config is read from the same Git directory, and its Git options may list extra
        // config files for the runner.
        RepositoryConfig config = RepositoryConfig.load(gitDir(location));

        // The runner starts with no extra config files.
        NativeGitRunner runner = new NativeGitRunner(gitExecutable, gitDir(location), new File[0]);

        Collection<File> files = config.getGitOptions().getConfigFiles();
        // withConfigFiles is called only when the list is non-empty; otherwise the base runner is
        // returned unchanged.
        if (files.size() > 0) {
            return runner.withConfigFiles(files.toArray(new File[files.size()]));
        }

        return runner;
    }

    @SneakyThrows
    @Override
    @NotNull
    public File resolveSgkRoot(@NotNull RepositoryLocation location) {
        // A null result means no root was found; it becomes an error that names the location.
        File sgkRoot = RootLocator.locate(gitDir(location));
        if (sgkRoot == null) {
            throw Errors.create("Cannot resolve SGK repository root for repository '%s'", location.getName());
        }

        return sgkRoot;
    }

    @Override
    public void release(@NotNull RepositoryLocation location) {}

    @Override
    public void deleteFiles(@NotNull final RepositoryLocation location, @NotNull final Collection<File> files) {
    }

    @NotNull
    private File gitDir(@NotNull RepositoryLocation location) {
        return location.getStore().getDir();
    }

}
