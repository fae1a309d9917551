/*
 * Maps a Git directory to the paths the tool uses: hook scripts, an svn subdirectory and its logs
 * folder. detectGitDirectory probes a path with JGit, first as a Git directory and then as a
 * working tree with .git beneath it, and returns null when neither has an existing object
 * database; detect and TsGitFetch rely on it. An instance keeps a fixed Git directory and a
 * replaceable hooks directory, which the hook getters read at call time. detectService inspects
 * that hooks directory for signs of a GitLab installation.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

/**
 * Resolves paths inside a Git directory: hooks, the svn subdirectory and its logs.
 */
public class TsGitRepositoryArea {

    /**
     * Hook file names, resolved under the current hooks directory rather than under gitDirectory.
     */
    private static final String HOOKS_DIRECTORY_NAME = "hooks";
    private static final String UPDATE_HOOK_NAME = "update";
    public static final String POST_RECEIVE_HOOK_NAME = "post-receive";
    public static final String PRE_RECEIVE_HOOK_NAME = "pre-receive";

    private static final String SVN_DIRECTORY_NAME = "svn";
    private static final String LOGS_DIRECTORY_NAME = "logs";

    /**
     * Fixed at construction; the svn and logs paths derive from it and ignore any hooks directory
     * override.
     */
    private final File gitDirectory;
    private File hooksDirectory;

    public static TsGitRepositoryArea createFromGitDirectory(File gitDirectory) {
        return new TsGitRepositoryArea(gitDirectory);
    }

    /**
     * When no repository is detected, the given path itself is used as the Git directory, so an
     * area is always returned.
     */
    public static TsGitRepositoryArea detect(File gitRepositoryPath) {
        File gitDirectory = detectGitDirectory(gitRepositoryPath);
        if (gitDirectory == null) {
            gitDirectory = gitRepositoryPath;
        }

        return createFromGitDirectory(gitDirectory);
    }

    @Nullable
    public static File detectGitDirectory(@NotNull File gitRepositoryPath) {

        // First probe treats the given path itself as the Git directory.
        RepositoryBuilder builder = new RepositoryBuilder().setGitDir(gitRepositoryPath);

        Repository repository = null;
        try {
            builder.setup();
            repository = builder.build();

            // Building can succeed for a path without objects, so an existing object database is
            // required.
            if (repository == null || repository.getObjectDatabase() == null || !repository.getObjectDatabase().exists()) {
                throw new RepositoryNotFoundException(gitRepositoryPath);
            }

            // The repository is closed in the finally block, but only its directory path escapes,
            // so the caller never holds an open Repository.
            return repository.getDirectory();
        } catch (RepositoryNotFoundException e) {
            // Closing and clearing here keeps the finally block from closing this instance again
            // after the variable is reused for the second probe.
            if (repository != null) {
                repository.close();
                repository = null;
            }

            // For example, /work/project is retried as /work/project/.git.
            File gitRepositoryDirectory = new File(gitRepositoryPath, ".git");
            builder = new RepositoryBuilder().setGitDir(gitRepositoryDirectory);
            builder.setGitDir(gitRepositoryDirectory);
            try {
                builder.setup();
                repository = builder.build();
            } catch (IllegalArgumentException e1) {
                return null;
            } catch (IOException e1) {
                return null;
            }

            if(repository == null) {
                return null;
            } else if(repository.getObjectDatabase() == null) {
                return null;
            } else if(!repository.getObjectDatabase().exists()) {
                return null;
            }

            // Returns the .git path as constructed rather than the directory reported by the
            // repository.
            return gitRepositoryDirectory;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every exit, so each repository opened by either probe is closed.
            if(repository != null) {
                repository.close();
            }
        }
    }

    /**
     * The directory is not checked for existence; paths are only composed from it.
     */
    public TsGitRepositoryArea(@NotNull File gitDirectory) {
        this.gitDirectory = gitDirectory;
        // Hooks default to the hooks subdirectory. setHooksDirectory overrides this for every hook
        // file getter.
        this.hooksDirectory = getHooksDirectory(getGitDirectory());
    }

    public void setHooksDirectory(File hooksDirectory) {
        this.hooksDirectory = hooksDirectory;
    }

    public File getGitDirectory() {
        return gitDirectory;
    }

    public File getHooksDirectory() {
        return hooksDirectory;
    }

    public File getUpdateHookFile() {
        return getHookFile(UPDATE_HOOK_NAME);
    }

    public File getPostReceiveHookFile() {
        return getHookFile(POST_RECEIVE_HOOK_NAME);
    }

    /**
     * Reads the hooks directory at call time, so a later setHooksDirectory changes every hook path
     * returned afterwards.
     */
    private File getHookFile(String name) {
        return new File(getHooksDirectory(), name);
    }

    public File getPreReceiveHookFile() {
        return getHookFile(PRE_RECEIVE_HOOK_NAME);
    }

    public File getSvnDirectory() {
        return new File(getGitDirectory(), SVN_DIRECTORY_NAME);
    }

    /**
     * For example, a Git directory /r.git gives /r.git/svn/logs.
     */
    public File getFallbackLogsDirectory() {
        return new File(getSvnDirectory(), LOGS_DIRECTORY_NAME);
    }

    private static File getHooksDirectory(File gitDirectory) {
        return new File(gitDirectory, HOOKS_DIRECTORY_NAME);
    }

    @Nullable
    public TsGitRepositoryService detectService() throws TsException {
        // Uses the possibly overridden hooks directory.
        final File hooksDirectory = getHooksDirectory();
        final SVNFileType type = SVNFileType.getType(hooksDirectory);
        // A hooks directory that is a plain directory or missing is never examined further and
        // yields null.
        if(type == SVNFileType.SYMLINK) {
            final String symlinkName = SVNFileUtil.getSymlinkName(hooksDirectory);

            // Both comparisons are case-insensitive against the enum's toString.
            final String gitLabLowerCase = TsGitRepositoryService.GITLAB.toString().toLowerCase();
            if(symlinkName != null && symlinkName.toLowerCase().contains(gitLabLowerCase)) {
                final File preReceiveHookFile = getPreReceiveHookFile();
                // GitLab is reported only when both the symlink target name and the pre-receive
                // hook's content contain the marker.
                if(preReceiveHookFile.isFile()) {
                    try {
                        final String fileContent = SVNFileUtil.readFile(preReceiveHookFile);
                        if(fileContent.toLowerCase().contains(gitLabLowerCase)) {
                            return TsGitRepositoryService.GITLAB;
                        }
                    } catch (SVNException e) {
                        // A read failure is logged at info level and detection falls through to
                        // null instead of throwing.
                        TsLogger.getLogger().info(e);
                    }
                }
            }
        }


        // Null means no known hosting service was recognised.
        return null;
    }
}
