/*
 * Maps a repository root directory to the fixed paths of the translator's files and directories.
 * Most paths sit in the subgit directory below the root or in its .run subdirectory, while db and
 * db/uuid sit directly under the root. Each getter builds a new File per call and never touches
 * the disk. forDirectory canonicalizes the root before use, while of keeps it as given.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.translator.config.ConfigSource;
import org.tmatesoft.translator.convert.ConversionContext;
import org.tmatesoft.translator.convert.LayoutPaths;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.StateLocation;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLayout implements LayoutPaths {
  /**
   * Name of the directory below the root that getSubgitDir and getMetadataDir both resolve to.
   */
  private static final String DIR_NAME = "subgit";

  private static final String LOGS_DIR_NAME = "logs";
  private static final String LIB_DIR_NAME = "lib";
  private static final String RUN_DIR_NAME = ".run";
  private static final String CONFIG_DIR_NAME = "config";

  private static final String CONFIG_FILE_NAME = "config";
  private static final String ERROR_FILE_NAME = "error";
  private static final String REPORT_FILE_NAME = "report";
  private static final String PID_FILE_NAME = "daemon.pid";

  private static final String TMP_DIR_NAME = "tmp";
  private static final String AUTHORS_FILE_NAME = "authors.txt";
  private static final String FORMAT_FILE_NAME = "format";
  private static final String INFO_FILE_NAME = "info";
  private static final String PASSWD_FILE_NAME = "passwd";
  private static final String SAMPLES_DIR_NAME = "samples";

  public static RepositoryLayout forDirectory(File dir) throws TranslatorException {
    File canonical;

    try {
      // Resolves relative segments and symbolic links so that every derived path is absolute; an
      // IOException is rethrown as a TranslatorException.
      canonical = dir.getCanonicalFile();
      if (canonical == null) {
        throw TranslatorException.of("'%s' path cannot be resolved.", dir);
      }
    }
    catch (IOException e) {
      throw TranslatorException.of(e);
    }

    return of(canonical);
  }

  /**
   * No canonicalization happens here, so a relative root yields relative paths throughout.
   */
  public static RepositoryLayout of(File dir) {
    return new RepositoryLayout(dir);
  }

  private final File root;

  protected RepositoryLayout(File root) {
    this.root = root;
  }

  public SubgitRepository openRepository(Environment env) {
    return SubgitRepository.create(this, env);
  }

  @Override
  public File getFormatFile() {
    return new File(getSubgitDir(), FORMAT_FILE_NAME);
  }

  @Override
  public File getInfoFile() {
    // For root /repo this gives /repo/subgit/.run/info.
    return new File(getRunDir(), INFO_FILE_NAME);
  }

  @Override
  public File getRootDir() {
    return root;
  }

  @Override
  public File getConfigDir() {
    return new File(getRunDir(), CONFIG_DIR_NAME);
  }

  @Override
  public File getConfigFile() {
    // Lands directly in the subgit directory, /repo/subgit/config for root /repo, which is a
    // different path from getConfigDir's /repo/subgit/.run/config.
    return new File(getMetadataDir(), CONFIG_FILE_NAME);
  }

  @Override
  public File getErrorFile() {
    return new File(getSubgitDir(), ERROR_FILE_NAME);
  }

  @Override
  public File getReportFile() {
    return new File(getRunDir(), REPORT_FILE_NAME);
  }

  @Override
  public File getPidFile() {
    return new File(getSubgitDir(), PID_FILE_NAME);
  }

  @Override
  public File getTmpDir() {
    return new File(getSubgitDir(), TMP_DIR_NAME);
  }

  @Override
  public File getAuthorsFile() {
    return new File(getMetadataDir(), AUTHORS_FILE_NAME);
  }

  @Override
  public File getHostFile() {
    // The file name depends on the platform the JVM runs on.
    return new File(getSubgitDir(), Platform.current().getHostFileName());
  }

  @Override
  public File getStateFile(StateLocation location) {
    // Null for every location; this layout also returns null for the backup, cache, local state,
    // temp and spare locations below, so callers must handle null.
    return null;
  }

  @Override
  public File getBackupDir() {
    return null;
  }

  @Override
  public File getCacheDir() {
    return null;
  }

  @Override
  public File getLocalStateFile(StateLocation location) {
    return null;
  }

  // Directory with repository data structures, such as the uuid file
  @Override
  public File getDbDir() {
    // Placed under the root rather than under the subgit directory, so SubgitRepository.uninstall
    // deletes it separately from the metadata.
    return new File(getRootDir(), "db");
  }

  @Override
  public File getTempDir() {
    return null;
  }

  @Override
  public File getSpareDir() {
    return null;
  }

  @Override
  public ConfigSource getSettings() {
    // resolved through the LayoutPaths overload
    return ConfigResolver.resolve((LayoutPaths) this);
  }

  @Override
  public ConfigSource getLocalSettings() {
    // Without the cast, the argument's static type is RepositoryLayout, so Java selects the most
    // specific resolve overload for that type.
    return ConfigResolver.resolve(this);
  }

  // Auxiliary file with repository UUID
  @Override
  public File getUuidFile() {
    // Written by SubgitRepository.writeUuid, and only when the file is missing.
    return new File(getDbDir(), "uuid");
  }

  @Override
  public File getPasswdFile() {
    return new File(getSubgitDir(), PASSWD_FILE_NAME);
  }

  @Override
  public File getSamplesDir() {
    return new File(getSubgitDir(), SAMPLES_DIR_NAME);
  }

  @Override
  public File getMetadataDir() {
    return getSubgitDir();
  }

  @Override
  public File getSubgitDir() {
    return new File(getRootDir(), DIR_NAME);
  }

  @Override
  public File getRunDir() {
    return new File(getSubgitDir(), RUN_DIR_NAME);
  }

  @Override
  public File getLibDir() {
    return new File(getSubgitDir(), LIB_DIR_NAME);
  }

  @Override
  public File getLogsDir() {
    return new File(getSubgitDir(), LOGS_DIR_NAME);
  }

  @Override
  public ConversionContext openBackend(Environment env) {
    // Each call creates a new SubgitRepository over this layout.
    return openRepository(env);
  }
}
