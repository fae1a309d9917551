package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Initializes svn submodules.
 */
public class GsSvnSubModuleInit extends GsOperation {

  private final GsInitParameters initParameters;

  private final IGsSvnSubModuleLayoutProvider layoutProvider;

  private String targetPath;
  private String targetName;
  private boolean snapshot;

  /**
   * Creates the operation.
   *
   * @param repository      repository containing the svn submodules that should be initialized
   * @param initParameters  initializationSettings
   * @param layoutProvider  provides svn layout for submodules that must be initialized
   */
  public GsSvnSubModuleInit(@NotNull GsRepository repository, @NotNull GsInitParameters initParameters, @NotNull IGsSvnSubModuleLayoutProvider layoutProvider) throws GsException {
    super(repository);
    this.layoutProvider = layoutProvider;

    targetName = null;
    targetPath = null;

    this.initParameters = initParameters;
  }

  @Override
  protected void doRun(final IGsProgress progress) throws GsException {
    GsSvnSubModuleEnumerate svnSubModuleEnumerate = new GsSvnSubModuleEnumerate(repository);

    if (targetName != null) {
      svnSubModuleEnumerate.setTargetByName(targetName);
    }

    if (targetPath != null) {
      svnSubModuleEnumerate.setTargetByPath(targetPath);
    }

    final GsRepositoryArea repositoryArea = repository.getRepositoryArea();

    // Status checking is enabled so the handler gets a real status type to filter on.
    svnSubModuleEnumerate.setCheckSvnSubModuleStatus(true);

    svnSubModuleEnumerate.setHandler(new IGsSvnSubModuleHandler() {
      @Override
      public void handle(@NotNull GsSvnSubModuleStatus status, @NotNull GsSvnSubModuleData svnSubModuleData, GsSvnUrl svnUrl) throws GsException {
        GsAssert.assertNotNull(status);
        submoduleInit(status, svnSubModuleData, progress, repositoryArea, svnUrl);
      }
    });

    svnSubModuleEnumerate.checkAndRun(progress);
  }

  @Override
  protected void checkParams() throws GsException {
    // The two setters clear each other, so at most one target filter is ever set when run through
    // them; with neither set, every submodule is enumerated.
    GsAssert.assertTrue(targetName == null || targetPath == null);
  }

  /**
   * Restricts initialization to a single submodule.
   *
   * @param name submodule name, or {@code null} for initializing all submodules
   */
  public void setTargetByName(String name) {
    targetName = name;
    targetPath = null;
  }

  /**
   * Restricts initialization to a single submodule.
   *
   * @param path submodule path, or {@code null} for initializing all submodules
   */
  public void setTargetByPath(String path) {
    targetPath = path;
    targetName = null;
  }

  /**
   * Sets snapshot mode.
   *
   * @param snapshot snapshot mode
   */
  public void setSnapshot(boolean snapshot) {
    this.snapshot = snapshot;
  }

  private void submoduleInit(final GsSvnSubModuleStatus status, GsSvnSubModuleData svnSubModuleData, IGsProgress progress, GsRepositoryArea repositoryArea, @Nullable GsSvnUrl formalUrl) throws GsException {
    GsAssert.assertNotNull(status);
    // Only NOT_INITIALIZED submodules are set up. UNKNOWN is logged and skipped, and any other
    // status returns silently, so rerunning leaves initialized submodules untouched.
    if (status.getType() == GsSvnSubModuleStatusType.UNKNOWN) {
      GsAssert.getLogger().error("Cannot initialize svn submodule \"" + svnSubModuleData.getName() + "\" with unknown status");
      return;
    } else if (status.getType() != GsSvnSubModuleStatusType.NOT_INITIALIZED) {
      return;
    } else {
      // It's a real one: we may initialize it, if we can obtain its URL.
      if (formalUrl == null) {
        GsAssert.getLogger().error("Cannot initialize svn submodule \"" + svnSubModuleData.getName() + "\": cannot resolve its url " + svnSubModuleData.getUrl());
        return;
      }
    }

    final IGsPathEncoder pathEncoder = this.repository.getPathEncoder();
    final File svnSubModuleWorkDir = repositoryArea.createFileForRelativePath(
            pathEncoder.toGitEncodedString(svnSubModuleData.getPath())
    );
    // A null file means the path could not be mapped into the repository area; this submodule is
    // skipped with an error instead of failing the run.
    if (svnSubModuleWorkDir == null) {
      GsAssert.getLogger().error("Attepting to access to path " + svnSubModuleData.getPath() + ", not initializing such a submodule");
      return;
    }
    if (!svnSubModuleWorkDir.exists()) {
      GsFileUtil.mkdirs(svnSubModuleWorkDir);
    }

    // Okay, so, first, we need remote layout for referred path
    final GsSvnUrlLayout formalUrlLayout = new GsSvnUrlLayout(formalUrl, svnSubModuleData.getLayout(), formalUrl);
    // The provider may return a layout other than the one built from the registered url; the
    // returned layout decides where the submodule is fetched from.
    final GsSvnUrlLayout actualUrlLayout = layoutProvider.getLayout(svnSubModuleData.getPath(), formalUrlLayout);

    final GsSvnUrl registeredUrl = formalUrl;
    // Maps the registered url onto the root of the layout the provider chose. Null means the two
    // cannot be matched; unlike the logged skips above, this throws.
    formalUrl = GsSvnUrl.transformToActualRootNewTarget(
            actualUrlLayout.getAnchor(), actualUrlLayout.getUrl().url(),
            formalUrl);
    if (formalUrl == null) {
      throw new GsException("Cannot initialize svn submodule to url " + actualUrlLayout.getUrl().url() + ": it contradicts the registered url " + registeredUrl);
    }

    // Rewriting is only needed if the actual url differs from the formal one
    final GsSvnUrl rewriteRoot = actualUrlLayout.getUrl().url().equals(formalUrl) ? null : formalUrl;

    // This local shadows the field and opens the submodule directory; this.repository is still the
    // parent. It is closed in finally even if init throws.
    GsRepository repository = GsRepository.createInstance(svnSubModuleWorkDir, null, this.repository.getOptionsProvider());
    try {
      final GsInit init = new GsInit(repository, actualUrlLayout.getUrl().url(), actualUrlLayout.getLayout(), svnSubModuleData.getRemoteId(), initParameters);
      init.setRewriteRoot(rewriteRoot);
      init.setCheckForExistence(true);
      init.setSnapshot(snapshot);
      init.checkAndRun(progress);
    } finally {
      repository.close();
    }
  }
}
