/*
 * Registers an SVN remote and creates the repository for it, then saves extra settings to the
 * additional config. The GsSvnUrl constructor wraps the URL in a GsDefaultSvnUrlProvider with no
 * root rewrite and delegates to the provider constructor. Both constructors store the init
 * parameters and derive compatibility mode from them; setCompatibilityMode can still override that
 * value later. doRun runs in this order: an optional early return if the remote is already
 * configured, building the remote config, an optional reachability check, repository.create, and
 * finally the additional config writes ending in save.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsSvnUrlProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsInit extends GsOperation {
  private IGsSvnUrlProvider svnUrlProvider;
  private final GsRepositoryLayout layout;
  private final GsSvnRemoteId remoteId;
  private GsInitParameters initParameters;

  private boolean compatibilityMode;
  private String rewriteUuid;
  private boolean requireOperationalSvnRepo;
  private boolean checkForExistence;
  private String pathNameEncoding;
  private boolean hidden;
  private boolean bare;
  private boolean snapshot;
  private int smartGitFormat;
  private int subGitFormat;

  /**
   * The null second argument means the SVN root is not rewritten; setRewriteRoot can replace this
   * later.
   */
  public GsInit(GsRepository repository, GsSvnUrl svnUrl, GsRepositoryLayout layout, GsSvnRemoteId remoteId, @NotNull GsInitParameters initParameters) {
    this(repository, new GsDefaultSvnUrlProvider(svnUrl, null), layout, remoteId, initParameters);
  }

  public GsInit(GsRepository repository, IGsSvnUrlProvider svnUrlProvider, GsRepositoryLayout layout, GsSvnRemoteId remoteId, GsInitParameters initParameters) {
    super(repository);

    this.svnUrlProvider = svnUrlProvider;
    this.layout = layout;
    this.remoteId = remoteId;
    this.initParameters = initParameters;
    // initParameters must be non-null here, because deriving the compatibility mode calls a method
    // on it.
    setInitParameters(initParameters);
  }

  @Override
  protected void checkParams() throws GsException {
    GsAssert.assertNotNull(svnUrlProvider);
    // The provider must be able to produce a URL already at parameter-check time, not only when
    // the remote is created.
    GsAssert.assertNotNull(svnUrlProvider.getSvnUrl());
    GsAssert.assertNotNull(layout);
    GsAssert.assertNotNull(remoteId);
  }

  @Override
  public void doRun(IGsProgress progress) throws GsException {
    if (checkForExistence) {
      final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
      final GsSvnRemoteConfig existingRemoteConfig = repositoryConfiguration.getRemoteConfig(remoteId);

      // An already configured remote id ends the run silently, with no error and no change to the
      // repository or its config.
      if (existingRemoteConfig != null) {
        return;
      }
    }

    final GsSvnRemoteConfig remoteConfig = new GsSvnRemoteConfig(
        remoteId,
        svnUrlProvider,
        layout,
        rewriteUuid,
        hidden);

    // The reachability check happens before repository.create, so an unreachable SVN repository
    // makes the run throw before create is called.
    if (requireOperationalSvnRepo) {
      final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

      if (!remote.isSvnRepositoryOperational()) {
        throw new GsException("Not creating repository at "+ repository.getRepositoryArea().getWorkTree().getAbsolutePath()+": SVN repository is unreachable");
      }
    }

    repository.create(remoteConfig,
        bare,
        compatibilityMode,
        pathNameEncoding,
        initParameters);

    final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();

    additionalConfig.setInitParameters(initParameters);
    additionalConfig.setSnapshot(remoteId,snapshot);
    // A format of 0 means the value is not written; the defaults come from GsRepository constants,
    // so only an explicit setSmartGitFormat(0) or setSubGitFormat(0) skips the write.
    if(smartGitFormat != 0){
      additionalConfig.setSmartGitFormat(smartGitFormat);
    }
    if(subGitFormat != 0){
      additionalConfig.setSubGitFormat(subGitFormat);
    }
    // Nothing set on additionalConfig above is persisted until this save.
    additionalConfig.save();
  }

  @Override
  protected void setupDefaultValues() {
    // compatibilityMode and snapshot are not set here: compatibilityMode keeps the value derived
    // from the init parameters, and snapshot stays false unless setSnapshot is called.
    setRequireOperationalSvnRepo(false);
    setCheckForExistence(false);
    setRewriteUuid(null);
    setPathNameEncoding(null);
    setHidden(false);
    setBare(false);
    setSmartGitFormat(GsRepository.SMARTGIT_FORMAT);
    setSubGitFormat(GsRepository.SUBGIT_FORMAT);
  }

  public void setRequireOperationalSvnRepo(boolean requireOperationalSvnRepo) {
    this.requireOperationalSvnRepo = requireOperationalSvnRepo;
  }

  public void setCheckForExistence(boolean checkForExistence) {
    this.checkForExistence = checkForExistence;
  }

  /**
   * Overrides root of the SVN repository to this value.
   *
   * Might be invoked only when the URL provider is a {@link com.miratra.svngitkit.core.internal.GsDefaultSvnUrlProvider};
   * otherwise the assertion fails.
   *
   * @param rewriteRoot
   */
  public void setRewriteRoot(@Nullable GsSvnUrl rewriteRoot) {
    // The provider is replaced rather than changed in place, and it keeps the current URL. A null
    // rewriteRoot gives the same provider the GsSvnUrl constructor builds.
    GsAssert.assertTrue(svnUrlProvider instanceof GsDefaultSvnUrlProvider);
    svnUrlProvider = new GsDefaultSvnUrlProvider(svnUrlProvider.getSvnUrl(), rewriteRoot);
  }

  public void setRewriteUuid(@Nullable String rewriteUuid) {
    this.rewriteUuid = rewriteUuid;
  }

  public void setCompatibilityMode(boolean compatibilityMode) {
    this.compatibilityMode = compatibilityMode;
  }

  public void setPathNameEncoding(@Nullable String pathNameEncoding) {
    this.pathNameEncoding = pathNameEncoding;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setBare(boolean bare) {
    this.bare = bare;
  }

  public void setSnapshot(boolean snapshot) {
    this.snapshot = snapshot;
  }

  public void setSmartGitFormat(int smartGitFormat) {
    this.smartGitFormat = smartGitFormat;
  }

  public void setSubGitFormat(int subGitFormat) {
    this.subGitFormat = subGitFormat;
  }

  // Also derives the compatibility mode from the given parameters.
  private void setInitParameters(GsInitParameters initParameters) {
    this.initParameters = initParameters;
    setCompatibilityMode(this.initParameters.isCompatibilityMode());
  }
}
