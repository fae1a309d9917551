/*
 * Locates a Git directory and derives paths inside it: a hooks directory with update, pre-receive
 * and post-receive scripts, and an svn directory with logs below it. The derived paths are built
 * with File constructors on each call and are not checked on disk. Only findGitDir touches the
 * file system, opening the candidate repository and closing it again.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

public class GitRepoLayout {

  private static final String HOOKS_DIR_NAME = "hooks";
  private static final String UPDATE_HOOK_NAME = "update";
  public static final String POST_RECEIVE_HOOK = "post-receive";
  public static final String PRE_RECEIVE_HOOK = "pre-receive";
  private static final String SVN_DIR_NAME = "svn";
  private static final String LOGS_DIR_NAME = "logs";

  public static GitRepoLayout open(File gitDir) {
    return new GitRepoLayout(gitDir);
  }

  public static GitRepoLayout openWithDiscovery(File path) {
    File gitDir = findGitDir(path);
    // When discovery finds nothing, the given path is used as the Git directory unchanged.
    gitDir = gitDir == null ? path : gitDir;
    return open(gitDir);
  }

  /**
   * Tries the path itself, then path/.git. It returns the repository directory, path/.git, or
   * null. For example, a working tree "project" containing a repository yields "project/.git".
   */
  public static File findGitDir(File gitDir) {
    RepositoryBuilder repositoryBuilder = (RepositoryBuilder) new RepositoryBuilder().setGitDir(gitDir);
    Repository localGitRepository = null;

    try {
      // setup or build may throw IllegalArgumentException or IOException; both end in a null
      // result through the outer catches.
      repositoryBuilder.setup();
      localGitRepository = repositoryBuilder.build();
      // A repository whose object database does not exist counts as not found, which sends control
      // into the .git retry below.
      if (localGitRepository == null || localGitRepository.getObjectDatabase() == null
          || !localGitRepository.getObjectDatabase().exists()) {
        throw new RepositoryNotFoundException(gitDir);
      }
      return localGitRepository.getDirectory();
    } catch (RepositoryNotFoundException e) {
      // the directory itself is not a repository, try its .git subdirectory
      if (localGitRepository != null) {
        localGitRepository.close();
        localGitRepository = null;
      }
      File subDir = new File(gitDir, ".git");
      repositoryBuilder = (RepositoryBuilder) new RepositoryBuilder().setGitDir(subDir);
      repositoryBuilder.setGitDir(subDir);
      try {
        repositoryBuilder.setup();
        localGitRepository = repositoryBuilder.build();
      } catch (IllegalArgumentException e1) {
        return null;
      } catch (IOException e1) {
        return null;
      }
      // The retry uses the same existence test, but failure here returns null instead of retrying
      // again.
      if (localGitRepository == null || localGitRepository.getObjectDatabase() == null
          || !localGitRepository.getObjectDatabase().exists()) {
        return null;
      }
      return subDir;
    } catch (IllegalArgumentException iae) {
      return null;
    } catch (IOException e) {
      return null;
    } finally {
      // Whichever repository is still open is closed; only its File is returned to the caller.
      if (localGitRepository != null) {
        localGitRepository.close();
      }
    }
  }

  private final File gitDir;

  public GitRepoLayout(File gitDir) {
    this.gitDir = gitDir;
  }

  public File getGitDir() {
    return gitDir;
  }

  public File getHooksDir() {
    return new File(getGitDir(), HOOKS_DIR_NAME);
  }

  public File getUpdateHook() {
    return hookFile(UPDATE_HOOK_NAME);
  }

  public File getPostReceiveHook() {
    return hookFile(POST_RECEIVE_HOOK);
  }

  private File hookFile(String filename) {
    return new File(getHooksDir(), filename);
  }

  public File getPreReceiveHook() {
    return hookFile(PRE_RECEIVE_HOOK);
  }

  public File getSvnDir() {
    return new File(getGitDir(), SVN_DIR_NAME);
  }

  public File getLogsDir() {
    // For a Git directory "repo.git" this is "repo.git/svn/logs".
    return new File(getSvnDir(), LOGS_DIR_NAME);
  }
}
