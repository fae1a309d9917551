/*
 * Describes where a repository's files live: accessors return locations of the repository, its
 * subgit and legacy subgit directories, active and user-visible configs, logs, hooks, locks, temp,
 * pid and license files. Factory methods build a TsRepository for a platform and create the user
 * and active configurations.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.util.TsPlatform;

public interface ITsRepositoryArea {

  public TsRepository createRepository(TsPlatform platform);

  public TsRepositoryConfig createUserConfig();

  public TsRepositoryConfig createActiveConfig();

  public File getLibsDirectory();

  public File getRepositoryDirectory();

  public File getActiveConfigFile();

  public File getUserVisibleConfigFile();

  public File getActiveConfigDirectory();

  public File getSubgitDirectory();

  public File getFormatFile();

  public File getUserVisibleConfigDirectory();

  public File getDefaultLogsDirectory();

  public File getDefaultAuthorsFile();

  public File getDefaultErrorReportFile();

  public File getLicenseCheckReportFile();

  public File getDefaultPidFile();

  public File getRepositoryInfoFile();

  public File getTempDirectory();

  public File getDefaultLicenseFile();
  
  /**
   * The hook file returned varies with the platform type passed in; the post-commit hook below
   * works the same way.
   */
  public File getPreCommitHookFile(TsPlatform.Type type);
  
  public File getLegacySubgitDirectory();

  public File getPostCommitMessageFile();
  
  public File getPostCommitHookFile(TsPlatform.Type type);

  public File getSvnDbDirectory();

  public File getSvnUUIDFile();

  public File getLocksDirectory();
  
  public File getHooksDirectory();

  public File getDefaultPasswordsFile();
  
  public File getDefaultSampleScriptsDirectory();
}
