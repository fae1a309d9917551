/*
 * Checks out one SVN branch at one revision as a detached head. Unless a backup of the remote
 * already exists, it saves one and replaces the remote with a config that points straight at the
 * branch path. It then fetches exactly the target revision. If the fetched .gitattributes blob is
 * over the threshold and the init parameters can produce large attributes, it turns those
 * parameters off in the main and detached repositories, rolls back the fetched state and fetches
 * again. Last, it checks out the work tree and records the revision and commit id in the
 * additional config.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfig;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.GsTree;

import java.util.Collection;

import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsDetachedHeadCheckout extends GsOperation {

  /**
   * 128 * 1024 = 131072 bytes; isLarge uses a strict greater-than, so a blob of exactly 131072
   * bytes is not large.
   */
  public static final long GIT_ATTRIBUTES_SIZE_THRESHOLD_DEFAULT = 128 * 1024;
  /**
   * Static, so a value set through setGitAttributesSizeThreshold applies to every instance's later
   * size checks.
   */
  private static long gitAttributesSizeThreshold = GIT_ATTRIBUTES_SIZE_THRESHOLD_DEFAULT;
  private final GsBranchBinding branchBinding;
  private final GsSvnRemoteId remoteId;
  private final long revision;
  private final boolean skipCheckout;
  private final IGsGitToolKit gitToolKit;
  /**
   * Starts as the default configuration; performFetch hands each fetch the result of createClone,
   * while checkoutWorkingTree reads this instance's own parameters.
   */
  private GsFetchConfiguration fetchConfiguration;
  /**
   * Defaulted to DUMMY in setupDefaultValues; setCommitHandler replaces it, and performFetch
   * passes it on to each GsFetch.
   */
  private IGsFetchedCommitHandler commitHandler;

  public static void setGitAttributesSizeThreshold(final long newGitAttributesSizeThreshold) {
    gitAttributesSizeThreshold = newGitAttributesSizeThreshold;
  }

  /**
   * A revision of -1 means the latest SVN revision. With skipCheckout set, the remote config is
   * still rewritten, but nothing is fetched or recorded.
   */
  public GsDetachedHeadCheckout(final GsRepository repository, final GsSvnRemoteId remoteId, final GsBranchBinding branchBinding, final long revision, final boolean skipCheckout, final IGsGitToolKit gitToolKit) {
    super(repository);
    this.branchBinding = branchBinding;
    this.remoteId = remoteId;
    this.revision = revision;
    this.skipCheckout = skipCheckout;
    this.gitToolKit = gitToolKit;
    fetchConfiguration = GsFetchConfiguration.createDefault();
  }

  @Override
  protected void doRun(final IGsProgress progress) throws GsException {
    detachedCheckout(progress);
  }

  @Override
  protected void checkParams() throws GsException {

  }

  @Override
  protected void setupDefaultValues() {
    commitHandler = IGsFetchedCommitHandler.DUMMY;
  }

  public void setCommitHandler(final IGsFetchedCommitHandler commitHandler) {
    this.commitHandler = commitHandler;
  }

  public void setFetchConfiguration(final GsFetchConfiguration fetchConfiguration) {
    this.fetchConfiguration = fetchConfiguration;
  }

  /**
   * Saves the reduced parameters to the additional config and reloads the repository, so later
   * reads of the config see them. It returns them so the caller can derive autocrlf.
   */
  private GsInitParameters turnOffEolsProcessing(@NotNull final GsRepository repository,
                                                 @NotNull final GsInitParameters initParameters) throws GsException {
    final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    final GsInitParameters newInitParameterrs = GsPropertiesManager.turnOffParametersThatCanProduceLargeAttributes(initParameters);
    additionalConfig.setInitParameters(newInitParameterrs);
    additionalConfig.save();
    repository.reload();
    return newInitParameterrs;
  }

  private void detachedCheckout(final IGsProgress progress) throws GsException {
    final GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    final GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(remoteId);

    // The backup check makes the rewrite happen only once. Without it, a second run would back up
    // the detached config over the saved original.
    if (!GsDetachedHeadFetch.isExistingRemoteBackuped(repository, remoteId)) {
      backupExistingRemote(remoteConfig);

      // The detached remote URL is the original URL with the branch's SVN path appended. The
      // rewrite root gets the same suffix, and a null root stays null.
      final GsSvnUrl detachedHeadUrl = remoteConfig.getUrl().appendPath(branchBinding.getSvnBranch());

      final GsSvnUrl rewriteRoot = remoteConfig.getRewriteRoot();
      final GsSvnUrl detachedHeadRewriteRoot = rewriteRoot == null ? null : rewriteRoot.appendPath(branchBinding.getSvnBranch());
      // The branch's SVN path is replaced by an empty one because the URL already ends at the
      // branch; the other two layout parts are null.
      final GsRepositoryLayout detachedHeadLayout = new GsRepositoryLayout(branchBinding.replaceSvnBranch(""), null, null);
      final GsSvnRemoteConfig detachedHeadRemoteConfig = new GsSvnRemoteConfig(
        remoteId,
        detachedHeadUrl,
        detachedHeadLayout,
        detachedHeadRewriteRoot,
        remoteConfig.getRewriteUuid(),
        false
      );

      // The config is stored under the same remoteId and saved. This is why createSvnRemote below
      // picks up the detached remote.
      repositoryConfiguration.putRemoteConfig(detachedHeadRemoteConfig);
      repositoryConfiguration.save(repository, repository.getRepositoryConfig(), repository.getAdditionalConfig());
    }
    final GsSvnRemote remote = repository.createSvnRemote(repositoryConfiguration.getRemoteConfigNotNull(remoteId));

    long revision = this.revision;
    if (revision == -1L) {
      // The -1 sentinel is resolved here, so fetches and the recorded detached info always get a
      // concrete revision number.
      revision = remote.getLatestRevision(true);
    }

    if (!skipCheckout) {

      performFetchAndHandleLargeGitAttributesCase(progress, remote, revision);

      // The branch's ref is resolved only after the fetch has created it; the commit id and
      // revision are then saved together.
      final GsObjectId detachedCommitId = repository.resolveRefNotNull(branchBinding.getGitRef());
      writeDetachedHeadInfo(remoteId, branchBinding, revision, detachedCommitId);
    }
  }

  private void performFetchAndHandleLargeGitAttributesCase(@NotNull final IGsProgress progress,
                                                           @NotNull final GsSvnRemote remote,
                                                           final long revision) throws GsException {
    performFetch(revision, progress);
    final GsInitParameters initParameters = repository.getAdditionalConfig().getInitParameters();
    // The short-circuit skips loading the tree unless the parameters could produce large
    // attributes.
    if (GsPropertiesManager.canProduceLargeGitAttributes(initParameters) && isAttributesFileLarge(repository, remote)) {
      GsAssert.getLogger().info(".gitattributes file is too large, trying to turn some features off and perform detached checkout again");
      final GsInitParameters newInitParameters = turnOffEolsProcessing(repository, initParameters);
      // This gets the original parameters, not the reduced ones, and applies the same reduction
      // inside the detached repository.
      turnOffEolProcessingInDetachedRepository(repository, initParameters);
      setAutoCrlf(repository, newInitParameters);
      // Clears the first fetch's results so the second fetch converts again with the new settings.
      rollBackForRefetch(repository, remote);
      performFetch(revision, progress);
    }

    // This runs whether or not a refetch happened, always after the final fetch.
    checkoutWorkingTree(repository, remote);
  }

  /**
   * Writes core.autocrlf to the repository config from the reduced parameters and saves it.
   */
  private boolean setAutoCrlf(final GsRepository repository, final GsInitParameters initParameters) throws GsException {
    final boolean autocrlfValue = GsRepository.getAutocrlfValue(initParameters);
    final GsRepositoryConfig repositoryConfig = repository.getRepositoryConfig();
    repositoryConfig.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_AUTOCRLF, autocrlfValue);
    repositoryConfig.save();
    return autocrlfValue;
  }

  private void turnOffEolProcessingInDetachedRepository(@NotNull final GsRepository repository,
                                                        @NotNull final GsInitParameters initParameters) throws GsException {
    // The detached repository is opened with a dummy authentication manager and default options;
    // the finally block closes it even if saving fails.
    final GsRepository detachedRepository = GsRepository.createInstance(
      repository.getRepositoryArea().getDetachedRepositoryDirectory(),
      IGsAuthenticationManager.DUMMY,
      IGsRepositoryOptionsProvider.DEFAULT
    );
    try {
      turnOffEolsProcessing(detachedRepository, initParameters);
    } finally {
      detachedRepository.close();
    }
  }

  /**
   * Order: the latest fetched revision is reset to 0, then the revision-to-commit mappings are
   * cleared, then the layout's git refs are deleted.
   */
  private void rollBackForRefetch(@NotNull final GsRepository repository, @NotNull final GsSvnRemote remote) throws GsException {
    rollBackLatestRevision(remote);
    rollBackMappings(repository, remote);
    rollBackRemoteRefs(repository, remote);
  }

  private void rollBackRemoteRefs(@NotNull final GsRepository repository, @NotNull final GsSvnRemote remote) throws GsException {
    final GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
    final Collection<GsRef> allGitRefs = repository.getAllGitRefs();
    for (final GsRef ref : allGitRefs) {
      // Only refs that the remote's layout binds are deleted; other refs stay.
      if (layout.bindingByGitBranch(ref) != null) {
        GsUpdateRef.deleteRef(repository, ref);
      }
    }
  }

  private void rollBackLatestRevision(@NotNull final GsSvnRemote remote) throws GsException {
    remote.updateLatestFetchedRevision(0L);
  }

  private void rollBackMappings(@NotNull final GsRepository repository,
                                @NotNull final GsSvnRemote remote) throws GsException {
    final GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
    final Collection<GsRef> allGitSvnRefs = repository.getAllGitSvnRefs();
    for (final GsRef ref : allGitSvnRefs) {
      if (layout.bindingByGitBranch(ref) != null) {
        // Each bound git-svn ref has its own matcher; removeAll empties the mappings stored for
        // that ref.
        final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(ref);
        revisionCommitMatcher.removeAll();
      }
    }
  }

  /**
   * Target and minimal revision are both the requested one, so the fetch aims at exactly that
   * revision. A null local branch leaves checkout to checkoutWorkingTree.
   */
  private void performFetch(final long revision, @NotNull final IGsProgress progress) throws GsException {
    final GsFetch fetch = new GsFetch(
      repository,
      remoteId,
      gitToolKit
    );
    fetch.setFetchConfiguration(fetchConfiguration.createClone());
    fetch.setLocalBranchToCheckout(null);
    fetch.setCreateEmptyDirectories(false);
    fetch.setTargetRevision(revision);
    fetch.setTargetMinimalRevision(revision);
    fetch.setUseLastModifiedRevision(true);
    fetch.setCommitHandler(commitHandler);

    fetch.checkAndRun(progress);
  }

  private void checkoutWorkingTree(final GsRepository repository, final GsSvnRemote remote) throws GsException {
    final GsFetchParameters parameters = fetchConfiguration.getParameters();
    final GsRef localBranchToCheckout = parameters.getLocalBranchToCheckout();
    // Binding precedence: the fetch parameters' binding, then this operation's binding, then the
    // layout's fetch binding.
    final GsBranchBinding branchBindingToCheckout = parameters.getBranchBindingToCheckout() == null ?
                                                    (branchBinding == null ? remote.getRemoteConfig().getRepositoryLayout().getFetchBinding() : branchBinding)
                                                                                                      : parameters.getBranchBindingToCheckout();

    // Checkout is skipped in a bare repository or when no local branch or binding is set. A target
    // revision of -1 falls back to the latest fetched revision.
    if (localBranchToCheckout != null && branchBindingToCheckout != null && !this.repository.isBare()) {
      final long targetRevision = parameters.getTargetRevision() == -1L ? remote.getLatestFetchedRevision() : parameters.getTargetRevision();
      GsFetch.checkoutWorkTree(repository, remoteId, targetRevision, localBranchToCheckout, branchBindingToCheckout, gitToolKit);
    }
  }

  private void backupExistingRemote(final GsSvnRemoteConfig remoteConfig) throws GsException {
    final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    // Stores the current remote config in the additional config under the "backup-remote" name,
    // then saves it.
    remoteConfig.save(repository, additionalConfig, "backup-remote");
    additionalConfig.save();
  }

  /**
   * Records the revision per remote and branch binding, plus the detached commit id, in the
   * additional config.
   */
  private void writeDetachedHeadInfo(final GsSvnRemoteId remoteId, final GsBranchBinding branchBinding, final long revision, final GsObjectId commitId) throws GsException {
    final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    additionalConfig.setDetachedBranchRevision(remoteId, branchBinding, revision);
    additionalConfig.setDetachedCommitId(commitId);
    additionalConfig.save();
  }

  /**
   * Returns false when no bound commit resolves, when its root tree has no .gitattributes entry,
   * or when that entry has no id. Otherwise it compares the blob size with the threshold.
   */
  private static boolean isAttributesFileLarge(@NotNull final GsRepository repository,
                                               @NotNull final GsSvnRemote remote) throws GsException {
    final GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
    final GsObjectId commitId = resolveAnyRemoteBranchCommit(repository, layout);
    if (commitId == null) {
      return false;
    }
    final GsObjectId treeId = repository.treeIdByCommitId(commitId);
    final GsTree tree = new GsTree();
    tree.load(repository, treeId, false);
    final IGsTreeWalkElement entry = tree.findEntry(Constants.DOT_GIT_ATTRIBUTES);
    if (entry == null) {
      return false;
    }
    final GsObjectId blobId = entry.getId();
    if (blobId == null) {
      return false;
    }

    final long gitAttributesSize = getBlobSize(repository, blobId);
    return isLarge(gitAttributesSize);
  }

  private static boolean isLarge(final long gitAttributesSize) {
    return gitAttributesSize > gitAttributesSizeThreshold;
  }

  private static long getBlobSize(@NotNull final GsRepository repository, @NotNull final GsObjectId blobId) throws GsException {
    // The size comes from the object loader that loadSmallBlob returns for the blob.
    final ObjectLoader objectLoader = GsRepositoryUtils.loadSmallBlob(repository.getGitRepository(), blobId);
    return objectLoader.getSize();
  }

  /**
   * Prefers the layout's fetch binding. Failing that, it returns the first ref, in getAllGitRefs
   * order, whose binding resolves, or null if none does.
   */
  @Nullable
  private static GsObjectId resolveAnyRemoteBranchCommit(@NotNull final GsRepository repository,
                                                         @NotNull final GsRepositoryLayout layout) throws GsException {
    final GsBranchBinding fetchBinding = layout.getFetchBinding();
    if (fetchBinding != null) {
      final GsObjectId fetchBindingCommitId = repository.resolveRef(fetchBinding.getGitRef());
      if (fetchBindingCommitId != null) {
        return fetchBindingCommitId;
      }
    }
    final Collection<GsRef> allGitRefs = repository.getAllGitRefs();

    for (final GsRef ref : allGitRefs) {
      final GsBranchBinding branchBinding = layout.bindingByGitBranch(ref);
      if (branchBinding != null) {
        final GsObjectId commitId = repository.resolveRef(branchBinding.getGitRef());
        if (commitId != null) {
          return commitId;
        }
      }
    }
    return null;
  }

}
