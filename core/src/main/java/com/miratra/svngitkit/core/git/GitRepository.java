/*
 * A JGit Repository backed by the git command line. Each accessor builds a new command-line-backed
 * object, such as the object database, ref database, config or reflog reader, around the shared
 * executor. The default constructor runs "git" in the git directory for a bare repository, or in
 * the work tree otherwise. withAlternate leaves this repository unchanged and returns a new one
 * whose executor also lists the extra object directory.
 */
package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.v;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.attributes.AttributesNodeProvider;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public class GitRepository extends Repository {

    private final BaseRepositoryBuilder builder;
    private GitCommandRunner executor;

    public GitRepository(BaseRepositoryBuilder builder) {
        // "git" is a relative name, so the system path lookup finds it when a command starts.
        this(builder, new GitExecutor("git", gitDirectory(builder)));
    }

    @NotNull
    private static File gitDirectory(BaseRepositoryBuilder builder) {
        // A bare builder must supply a git directory, and a non-bare builder a work tree. A
        // missing one fails the assertion with the given message.
        return builder.isBare() ? GsAssert.assertNotNull(builder.getGitDir(), "Git directory should be specified") :
        GsAssert.assertNotNull(builder.getWorkTree(), "Working tree directory should be specified");
    }

    public GitRepository(BaseRepositoryBuilder builder, GitCommandRunner executor) {
        super(builder);
        this.builder = builder;
        this.executor = executor;
    }

    /**
     * Both repositories share the builder. Only the new one's commands see the extra object
     * directory.
     */
    public Repository withAlternate(File alternateDir) {
        GitCommandRunner alternateExecutor = executor.withAlternates(new File[]{alternateDir});
        return new GitRepository(builder, alternateExecutor);
    }

    @Override
    public void create(boolean bare) throws IOException {
        List<String> command = new ArrayList<String>();
        // The "init" first argument makes GitExecutor create the directory before running git.
        command.add(GitExecutor.INIT_COMMAND);
        if (bare) {
            command.add("--bare");
        }
        try {
            executor.execute(command, null, null);
        } catch (GitException ioe) {
            throw new IOException(ioe);
        }
    }

    @Override
    public ObjectDatabase getObjectDatabase() {
        // A new database is built on every call, so nothing read earlier is cached.
        return new GitObjectDatabase(executor);
    }

    public RefDatabase getRefDatabase() {
        return new GitRefDatabase(executor, this);
    }

    @Override
    public StoredConfig getConfig() {
        return new GitStoredConfig(executor);
    }

    @Override
    public AttributesNodeProvider createAttributesNodeProvider() {
        return new GitAttributesNodeProvider();
    }

    @Override
    public void scanForRepoChanges() throws IOException {
    }

    @Override
    public void notifyIndexChanged(boolean internal) {
    }

    @Override
    public ReflogReader getReflogReader(String refName) {
        return new GitReflogReader(executor, refName);
    }

    @Override
    public FS getFS() {
        return v.a;
    }

}
