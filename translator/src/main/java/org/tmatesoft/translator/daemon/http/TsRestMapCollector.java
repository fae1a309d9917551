/*
 * Collects the outcome of a mapping run as a list of flat string-to-string maps, one per mapped
 * path or mapped author, which TsRestResource returns as JSON under its mappings key. As a
 * MappingListener, the path and author callbacks each add one entry. The start, stop and error
 * callbacks only write to the log. After the command's Future completes, the caller reads the
 * accumulated list through getResults.
 */
package org.tmatesoft.translator.daemon.http;

import com.miratra.svngitkit.core.model.GitRef;
import com.miratra.svngitkit.core.model.SvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.core.MappingListener;
import org.tmatesoft.translator.daemon.DaemonPaths;
import org.tmatesoft.translator.logging.TsLogger;

public class TsRestMapCollector implements MappingListener {

  /**
   * These are the JSON keys of each result map. Path entries use the three git keys and the three
   * svn location keys. Author entries use the repository path key plus SVN_AUTHOR and GIT_AUTHOR.
   */
  private static final String GIT_REPOSITORY_PATH = "gitRepositoryPath";
  private static final String GIT_REF = "gitRef";
  private static final String GIT_PATH = "gitPath";
  private static final String SVN_LOCATION_URL = "svnLocationUrl";
  private static final String SVN_URL = "svnUrl";
  private static final String SVN_PATH = "svnPath";
  private static final String SVN_AUTHOR = "svnAuthor";
  private static final String GIT_AUTHOR = "gitAuthor";

  /**
   * Grows by one map per path or author callback and is never cleared, so each request needs its
   * own collector instance.
   */
  private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();

  @Override
  public void startMap() {
    TsLogger.getInstance().trace("[map] map started");
  }

  @Override
  public void onSvnToGitMappedPath(@NotNull File gitRepository, @NotNull SvnUrl svnLocation, @NotNull SvnUrl svnUrl, @NotNull String svnPath,
      @NotNull GitRef gitRef, @NotNull String gitPath) {
    TsLogger.getInstance().traceFormat("[map] on svn to git mapped path (%s) %s : %s", gitRepository.getAbsolutePath(), svnPath, gitPath);
    // Both mapping directions produce the same six-key shape, so an entry does not record which
    // direction produced it. GitRef contributes its name and both SvnUrl values contribute their
    // string form.
    final Map<String, String> map = new HashMap<String, String>();
    map.put(GIT_REPOSITORY_PATH, DaemonPaths.getPortablePath(gitRepository));
    map.put(GIT_REF, gitRef.getName());
    map.put(GIT_PATH, gitPath);
    map.put(SVN_LOCATION_URL, svnLocation.toString());
    map.put(SVN_URL, svnUrl.toString());
    map.put(SVN_PATH, svnPath);
    results.add(map);
  }

  @Override
  public void onGitToSvnMappedPath(@NotNull File gitRepository, @NotNull GitRef gitRef, @NotNull String gitPath, @NotNull SvnUrl svnLocation,
      @NotNull SvnUrl svnUrl, @NotNull String svnPath) {
    TsLogger.getInstance().traceFormat("[map] on git to svn mapped path (%s) %s : %s", gitRepository.getAbsolutePath(), gitPath, svnPath);
    final Map<String, String> map = new HashMap<String, String>();
    map.put(GIT_REPOSITORY_PATH, DaemonPaths.getPortablePath(gitRepository));
    map.put(GIT_REF, gitRef.getName());
    map.put(GIT_PATH, gitPath);
    map.put(SVN_LOCATION_URL, svnLocation.toString());
    map.put(SVN_URL, svnUrl.toString());
    map.put(SVN_PATH, svnPath);
    results.add(map);
  }

  @Override
  public void onMappedAuthor(@NotNull File gitRepository, @NotNull String svnAuthor, @NotNull String gitAuthor) {
    TsLogger.getInstance().traceFormat("[map] on mapped author (%s) %s : %s", gitRepository.getAbsolutePath(), svnAuthor, gitAuthor);
    final Map<String, String> map = new HashMap<String, String>();
    // Here the repository path is made portable by turning the platform separator into '/'. For
    // example, C:\repos\a becomes C:/repos/a on Windows. Author entries carry no ref or path keys.
    map.put(GIT_REPOSITORY_PATH, gitRepository.getAbsolutePath().replace(File.separatorChar, '/'));
    map.put(SVN_AUTHOR, svnAuthor);
    map.put(GIT_AUTHOR, gitAuthor);
    results.add(map);
  }

  @Override
  public void onError(@NotNull File gitRepository, @NotNull Throwable error) {
    // Errors add no entry, so a failing repository shows up only as fewer or missing maps in the
    // results. The throwable is written to the error log in full.
    TsLogger.getInstance().traceFormat("[map] error at %s : %s", gitRepository.getAbsolutePath(), error.getMessage());
    TsLogger.getInstance().error(error);
  }

  @Override
  public void stopMap() {
    TsLogger.getInstance().trace("[map] map completed");
  }

  /**
   * Returns the live list, not a copy, so any later callback still adds to what the caller holds.
   */
  public List<Map<String, String>> getResults() {
    return results;
  }
}
