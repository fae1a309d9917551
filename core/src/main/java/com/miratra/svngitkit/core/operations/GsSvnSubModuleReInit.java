/*
 * Rebuilds the local git repository of each svn submodule whose status is URL_MISMATCH or NO_HEAD.
 * doRun sets up a GsSvnSubModuleEnumerate with status checking and an optional target path, and
 * its handler passes each submodule to reInit. reInit first opens the existing submodule
 * repository and reads its single public remote config, snapshot flag and init parameters, then
 * closes it. It then renames the old directory aside, recreates an empty one at the same path and
 * runs GsInit there with the recovered settings.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Re-initializes svn submodules whose url does not match or which have no HEAD.
 */
public class GsSvnSubModuleReInit extends GsOperation {

  /**
   * Stays null unless setTargetByPath is called; null lets the enumeration pass every submodule to
   * the handler.
   */
  private String targetPath = null;

  /**
   * Creates the operation.
   *
   * @param repository      repository for which the operation runs
   */
  public GsSvnSubModuleReInit(@NotNull GsRepository repository) throws GsException {
    super(repository);
  }

  @Override
  protected void doRun(final IGsProgress progress) throws GsException {
    final GsSvnSubModuleEnumerate svnSubModuleEnumerate = new GsSvnSubModuleEnumerate(repository);

    if (targetPath != null) {
      svnSubModuleEnumerate.setTargetByPath(targetPath);
    }

    final GsRepositoryArea repositoryArea = repository.getRepositoryArea();

    // reInit branches on the status type each handler call receives, so status checking is
    // switched on here.
    svnSubModuleEnumerate.setCheckSvnSubModuleStatus(true);

    svnSubModuleEnumerate.setHandler(new IGsSvnSubModuleHandler() {
      @Override
      public void handle(@NotNull GsSvnSubModuleStatus status, @NotNull GsSvnSubModuleData svnSubModuleData, GsSvnUrl svnUrl) throws GsException {
        GsAssert.assertNotNull(status);
        reInit(status, svnSubModuleData, progress, repositoryArea, svnUrl);
      }
    });

    svnSubModuleEnumerate.checkAndRun(progress);
  }

  @Override
  protected void checkParams() throws GsException {
    // A target path is optional: set, it selects one submodule; null selects every submodule.
  }

  /**
   * Restricts initialization to a single submodule.
   *
   * @param path submodule path, or {@code null} for initializing all submodules
   */
  public void setTargetByPath(String path) {
    targetPath = path;
  }

  private void reInit(final GsSvnSubModuleStatus status, GsSvnSubModuleData svnSubModuleData, IGsProgress progress, GsRepositoryArea repositoryArea, @Nullable GsSvnUrl formalUrl) throws GsException {
    GsAssert.assertNotNull(status);
    GsSvnSubModuleStatusType type = status.getType();
    // OK submodules are skipped silently, while any other status besides URL_MISMATCH or NO_HEAD
    // (for example NOT_INITIALIZED) throws rather than being logged and skipped as
    // GsSvnSubModuleInit does.
    if (type == GsSvnSubModuleStatusType.OK) {
      return;
    } else if (type != GsSvnSubModuleStatusType.URL_MISMATCH && type != GsSvnSubModuleStatusType.NO_HEAD) {
      throw new GsException("Cannot re-initialize svn submodule \"" + svnSubModuleData.getName() + "\": invalid status");
    } else {
      if (formalUrl == null) {
        throw new GsException("Cannot re-initialize svn submodule \"" + svnSubModuleData.getName() + "\": cannot resolve its url " +
                svnSubModuleData.getUrl());
      }
    }

    final IGsPathEncoder pathEncoder = this.repository.getPathEncoder();
    final File svnSubModuleWorkDir = repositoryArea.createFileForRelativePath(
            pathEncoder.toGitEncodedString(svnSubModuleData.getPath())
    );
    // Without an existing directory there is no old repository to read settings from, so the
    // submodule is only logged and skipped.
    if (svnSubModuleWorkDir == null || !svnSubModuleWorkDir.exists()) {
      GsAssert.getLogger().error("Submodule for " + svnSubModuleData.getPath() + " does not yet exist.");
      return;
    }

    // This instance is used only to read settings, and it is closed in the finally block before
    // its directory is renamed.
    GsRepository repository = GsRepository.createInstance(svnSubModuleWorkDir, null, this.repository.getOptionsProvider());

    GsSvnUrl newUrl;
    GsInitParameters initParameters;
    boolean snapshot;
    try {
      // Take RemoteConfig for normal fetch and FormalUrl as root url
      Collection<GsSvnRemoteConfig> configs = repository.getRepositoryConfiguration().getPublicRemoteConfigs();
      // Exactly one public remote is required, because its formal and actual urls are the pair
      // used to map the registered url below; zero or several configs abort.
      if (configs.size() != 1) throw new GsException("Can't determine repository configuration for submodule " + svnSubModuleData.getName() + ".");
      GsSvnRemoteConfig config = configs.iterator().next();

      // Maps the registered formalUrl from the config's formal root onto the config's actual url;
      // a null result means the two cannot be matched, and the submodule is left untouched.
      newUrl = GsSvnUrl.transformToActualRootNewTarget(config.getFormalUrl(), formalUrl, config.getUrl());

      if (newUrl == null) 
        throw new GsException("No match found between current URL and registered URL for submodule " + svnSubModuleData.getName() +
                ". Please get rid of the submodule manually, then re-initialize it.");

      initParameters = repository.getInitParameters();
      snapshot = repository.isSnapshot(config.getRemoteId());
    } finally {
      repository.close();
    }

    // The old tree is moved to a path ending in '~' instead of being deleted; if the rename fails,
    // the method throws before any new directory is created.
    final File backup = new File(svnSubModuleWorkDir.getAbsolutePath() + '~');
    if (!GsFileUtil.renameToUnique(svnSubModuleWorkDir, backup, 100)) {
      throw new GsException("Could not rename " + svnSubModuleWorkDir + " to temporary file " + backup);
    }
    GsFileUtil.mkdirs(svnSubModuleWorkDir);
    repository = GsRepository.createInstance(svnSubModuleWorkDir, null, this.repository.getOptionsProvider());
    try {
      final GsInit init = new GsInit(repository, newUrl, svnSubModuleData.getLayout(), svnSubModuleData.getRemoteId(), initParameters);
      init.setSnapshot(snapshot);
      // As in GsSvnSubModuleInit, a rewrite root is passed only when the new url differs from the
      // registered formal url; otherwise it stays null.
      init.setRewriteRoot(newUrl.equals(formalUrl) ? null : formalUrl);
      init.setCheckForExistence(true);
      init.checkAndRun(progress);
    } finally {
      repository.close();
    }
  }
}
