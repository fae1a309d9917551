/*
 * Runs one push of the commit graph to the default Subversion remote. doRun builds a diff between
 * the snapshot already pushed and the latest snapshot. It then repeatedly asks a scheduler for the
 * next commit task, has a performer commit it, and folds the result back into the diff through an
 * editor until the scheduler reports no more tasks. One pushed-commit detector is created per run
 * and shared by the scheduler, the diff builder and the diff editor, so all three judge "already
 * pushed" the same way. Setters must be called before the run, and checkParams insists on four of
 * them.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsOperation;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.performer.GsCommitTask;
import org.tmatesoft.translator.push.performer.GsCommitTaskPerformer;
import org.tmatesoft.translator.push.performer.GsCommitTaskResult;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathAuthorProcessor;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathMergeMessageProcessor;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathMessagePrefixProcessor;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathNaturalHistoryProcessor;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathTimeProcessor;
import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;
import org.tmatesoft.translator.push.rule.GsSinglePathBranchRule;
import org.tmatesoft.translator.push.rule.GsSkippedParentsRule;
import org.tmatesoft.translator.push.rule.IGsCommitTaskSchedulerRule;
import org.tmatesoft.translator.push.scheduler.GsCommitGraphMergeInfoUpdateProvider;
import org.tmatesoft.translator.push.scheduler.GsCommitTaskScheduler;
import org.tmatesoft.translator.push.strategy.GsIncomingPathBasedStrategy;
import org.tmatesoft.translator.push.strategy.GsNoParentGoToMasterStrategy;
import org.tmatesoft.translator.push.strategy.GsPreserveParentStrategy;
import org.tmatesoft.translator.push.strategy.GsSingleChildPreservesBranchStrategy;
import org.tmatesoft.translator.push.strategy.GsSingleParentNaturalAncestorStrategy;
import org.tmatesoft.translator.push.strategy.GsTailNodeDirectReferencesStrategy;
import org.tmatesoft.translator.push.strategy.IGsBranchSchedulerStrategy;
import org.tmatesoft.translator.push.strategy.IGsNaturalAncestorSchedulerStrategy;
import org.tmatesoft.translator.push.validator.GsBranchNameCaseValidator;
import org.tmatesoft.translator.push.validator.GsNotModifiedBranchesValidator;
import org.tmatesoft.translator.push.validator.GsPrimaryBranchValidator;
import org.tmatesoft.translator.push.validator.GsSkippedParentValidator;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;
import org.tmatesoft.translator.repository.TsPushOptions;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.TsRevisionPropertiesOptions;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;

public class GsTranslatorPush extends GsOperation {

  /**
   * Progress message template whose {0} placeholder takes one argument when formatted; the empty
   * braces make it an anonymous subclass instance rather than a plain GsProgressMessage.
   */
  public static final GsProgressMessage BUILT_COMMIT_DIFF = new GsProgressMessage("Built commit diff for {0}") {
  };

  /**
   * Target state of the commit graph. It is passed to the diff builder and compared with the
   * pushed snapshot when building the natural-history path processor; checkParams rejects null.
   */
  private GsCommitGraphSnapshot latestSnapshot;
  /**
   * Supplies the already-pushed snapshot once per doRun and is also handed to the diff editor;
   * checkParams rejects null.
   */
  private IGsPushedSnapshotProvider pushedSnapshotProvider;
  /**
   * Shared by the scheduler, the commit performer and the author path processor; checkParams
   * rejects null.
   */
  private IGsAuthorMapping authorMapping;
  /**
   * Only consumed by the commit performer and has no getter; checkParams rejects null.
   */
  private IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy;
  /**
   * Not checked by checkParams, yet it is passed to most processors, strategies, the detector, the
   * scheduler and the performer, so callers must set it themselves.
   */
  private TsRepositoryLayout repositoryLayout;
  private TsAuthenticationManagerProvider authenticationManagerProvider;
  /**
   * Only given to the diff editor; checkParams does not require it, so it may reach the editor as
   * null.
   */
  private GsPushCommitsHandler commitsHandler;
  /**
   * Passed to diffBuilder.build; false unless a caller enables it.
   */
  private boolean rejectNonFastForwardUpdates = false;
  /**
   * Rename detection is on by default, unlike the other boolean options, which start false.
   */
  private boolean detectRenames = true;
  private boolean keepGitCommitTime = false;
  /**
   * These two flags default to false through Java field initialisation and go straight to the
   * commit performer.
   */
  private boolean checkDirectoriesExistence;
  private boolean createEmptySvnCommits;
  @Nullable
  private TsRevisionPropertiesOptions revisionPropertiesOptions;
  @Nullable
  private TsPushOptions pushOptions;
  /**
   * Held by reference and passed unchanged to the commit performer; null is allowed.
   */
  @Nullable
  private List<GsCommitBinding> outputCommitBindings;

  public GsTranslatorPush(GsRepository repository) {
    super(repository);
  }

  public GsCommitGraphSnapshot getLatestSnapshot() {
    return latestSnapshot;
  }

  public void setLatestSnapshot(GsCommitGraphSnapshot latestSnapshot) {
    this.latestSnapshot = latestSnapshot;
  }

  public IGsPushedSnapshotProvider getPushedSnapshotProvider() {
    return pushedSnapshotProvider;
  }

  public void setPushedSnapshotProvider(IGsPushedSnapshotProvider pushedSnapshotProvider) {
    this.pushedSnapshotProvider = pushedSnapshotProvider;
  }

  public IGsAuthorMapping getAuthorMapping() {
    return authorMapping;
  }

  public void setAuthorMapping(IGsAuthorMapping authorMapping) {
    this.authorMapping = authorMapping;
  }

  public void setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy) {
    this.atticReferenceNamingStrategy = atticReferenceNamingStrategy;
  }

  public TsRepositoryLayout getRepositoryLayout() {
    return repositoryLayout;
  }

  public void setRepositoryLayout(TsRepositoryLayout repositoryLayout) {
    this.repositoryLayout = repositoryLayout;
  }

  public TsAuthenticationManagerProvider getAuthenticationManagerProvider() {
    return authenticationManagerProvider;
  }

  public void setAuthenticationManagerProvider(TsAuthenticationManagerProvider authenticationManagerProvider) {
    this.authenticationManagerProvider = authenticationManagerProvider;
  }

  public GsPushCommitsHandler getCommitsHandler() {
    return commitsHandler;
  }

  public void setCommitsHandler(GsPushCommitsHandler commitsHandler) {
    this.commitsHandler = commitsHandler;
  }

  public boolean isRejectNonFastForwardUpdates() {
    return rejectNonFastForwardUpdates;
  }

  public void setRejectNonFastForwardUpdates(boolean rejectNonFastForwardUpdates) {
    this.rejectNonFastForwardUpdates = rejectNonFastForwardUpdates;
  }

  public boolean isDetectRenames() {
    return detectRenames;
  }

  public void setDetectRenames(boolean detectRenames) {
    this.detectRenames = detectRenames;
  }

  public boolean keepGitCommitTime() {
    return keepGitCommitTime;
  }

  public void setKeepGitCommitTime(boolean keepGitCommitTime) {
    this.keepGitCommitTime = keepGitCommitTime;
  }

  public boolean isCheckDirectoriesExistence() {
    return checkDirectoriesExistence;
  }

  public void setCheckDirectoriesExistence(boolean checkDirectoriesExistence) {
    this.checkDirectoriesExistence = checkDirectoriesExistence;
  }

  public boolean shouldCreateEmptySvnCommits() {
    return createEmptySvnCommits;
  }

  public void setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
    this.createEmptySvnCommits = createEmptySvnCommits;
  }

  @Nullable
  public TsRevisionPropertiesOptions getRevisionPropertiesOptions() {
    return revisionPropertiesOptions;
  }

  public void setRevisionPropertiesOptions(@Nullable TsRevisionPropertiesOptions revisionPropertiesOptions) {
    this.revisionPropertiesOptions = revisionPropertiesOptions;
  }

  @Nullable
  public TsPushOptions getPushOptions() {
    return pushOptions;
  }

  public void setPushOptions(@Nullable TsPushOptions pushOptions) {
    this.pushOptions = pushOptions;
  }

  public void setOutputCommitBindings(@Nullable List<GsCommitBinding> outputCommitBindings) {
    this.outputCommitBindings = outputCommitBindings;
  }

  @Override
  protected void checkParams() throws GsException {
    // Only these four fields are asserted; the layout, authentication provider, commits handler
    // and options may still be null here.
    GsAssert.assertNotNull(latestSnapshot);
    GsAssert.assertNotNull(pushedSnapshotProvider);
    GsAssert.assertNotNull(authorMapping);
    GsAssert.assertNotNull(atticReferenceNamingStrategy);
  }

  /**
   * The order of setup matters: the detector must exist before the scheduler, builder and editor
   * that share it, and the pushed snapshot must be read before the diff builder that compares it
   * with the latest one.
   */
  @Override
  protected void doRun(IGsProgress progress) throws GsException {
    // A null progress is swapped for the dummy one, so later calls such as checkCancelled need no
    // null checks.
    if (progress == null) {
      progress = IGsProgress.DUMMY;
    }
    final IGsPushedCommitDetector pushedCommitDetector = createPushedCommitDetector();
    final GsCommitTaskScheduler scheduler = createCommitTaskScheduler(pushedCommitDetector);
    final GsCommitTaskPerformer committer = createCommitTaskPerformer(progress);
    // The pushed snapshot is read fresh on each run, so a rerun compares against whatever the
    // provider reports at that moment.
    final GsCommitGraphSnapshot oldSnapshot = getPushedSnapshotProvider().createPushedSnapshot(repository);
    final GsCommitGraphDiffBuilder diffBuilder = createDiffBuilder(oldSnapshot, pushedCommitDetector);
    final GsCommitGraphDiffEditor diffEditor = createDiffEditor(pushedCommitDetector);

    TsLogger.getLogger().info("Started commit graph traversal.");

    // The whole diff is built once before any commit; the reject flag is passed in at this point,
    // so changing it later has no effect on this run.
    GsCommitGraphDiff diff = diffBuilder.build(progress, rejectNonFastForwardUpdates);

    TsLogger.getLogger().info("Completed commit graph traversal.");

    // Each pass checks for cancellation, takes one task, commits it and replaces the diff. The
    // scheduler always judges the diff that already includes every earlier commit.
    while (scheduler.hasCommitTask(diff)) {
      progress.checkCancelled();
      final GsCommitTask task = scheduler.nextCommitTask(diff);
      // If hasCommitTask says yes but nextCommitTask returns null, the two methods disagree; this
      // is treated as an internal error instead of ending the loop quietly.
      if (task == null) {
        throw new InternalError("Commit task may not be null here, but it is");
      }
      GsAssert.getLogger().info("Commit task: " + task.toDebugString());
      final GsCommitTaskResult result = committer.perform(task);
      // Reassigning diff is what lets the next hasCommitTask see the effect of this commit;
      // keeping the old diff would hand the scheduler stale state.
      diff = diffEditor.applyCommittedChanges(diff, result);
    }
  }

  /**
   * Builds five processors in a fixed order. Only the natural-history one needs the pushed
   * snapshot, because it receives the reference diff between that snapshot and the latest one. The
   * list from Arrays.asList is fixed-size.
   */
  private List<IGsCommitGraphPathProcessor> createPathProcessors(GsCommitGraphSnapshot oldSnapshot) {
    return Arrays.<IGsCommitGraphPathProcessor>asList(
        new GsCommitGraphPathNaturalHistoryProcessor(GsCommitGraphReferenceDiff.create(oldSnapshot, getLatestSnapshot()), getRepositoryLayout()),
        new GsCommitGraphPathMergeMessageProcessor(getRepositoryLayout()),
        new GsCommitGraphPathMessagePrefixProcessor(getRepositoryLayout()),
        new GsCommitGraphPathAuthorProcessor(authorMapping, getRepositoryLayout()),
        new GsCommitGraphPathTimeProcessor(getRepositoryLayout())
    );
  }

  /**
   * Two scheduler rules, given to the scheduler builder in this order.
   */
  private List<IGsCommitTaskSchedulerRule> createSchedulerRules() {
    return Arrays.asList(
        new GsSinglePathBranchRule(),
        new GsSkippedParentsRule()
    );
  }

  /**
   * Five branch strategies; the list keeps this order when it is handed to the scheduler builder.
   * Three of them read the repository layout, and two take no arguments.
   */
  private List<IGsBranchSchedulerStrategy> createBranchSchedulerStrategies() {
    return Arrays.asList(
        new GsTailNodeDirectReferencesStrategy(),
        new GsSingleChildPreservesBranchStrategy(getRepositoryLayout()),
        new GsIncomingPathBasedStrategy(),
        new GsPreserveParentStrategy(getRepositoryLayout()),
        new GsNoParentGoToMasterStrategy(getRepositoryLayout())
    );
  }

  /**
   * Exactly one natural-ancestor strategy, wrapped in an immutable single-element list.
   */
  private List<IGsNaturalAncestorSchedulerStrategy> createAncestorSchedulerStrategies() {
    return Collections.<IGsNaturalAncestorSchedulerStrategy>singletonList(
        new GsSingleParentNaturalAncestorStrategy()
    );
  }

  /**
   * The builder receives both snapshots together with processors built from the same old snapshot,
   * so both sides of the comparison come from one provider call.
   */
  private GsCommitGraphDiffBuilder createDiffBuilder(GsCommitGraphSnapshot oldSnapshot,
                                                     IGsPushedCommitDetector pushedCommitDetector) {
    return new GsCommitGraphDiffBuilder(repository, pushedCommitDetector, createPathProcessors(oldSnapshot), getLatestSnapshot(), oldSnapshot);
  }

  /**
   * The editor also gets the snapshot provider and the commits handler alongside the shared
   * detector.
   */
  private GsCommitGraphDiffEditor createDiffEditor(IGsPushedCommitDetector pushedCommitDetector) {
    return new GsCommitGraphDiffEditor(repository, pushedCommitDetector, pushedSnapshotProvider, getCommitsHandler());
  }

  private IGsPushedCommitDetector createPushedCommitDetector() {
    return new GsPushedCommitDetector(repository, getRepositoryLayout());
  }

  /**
   * Opens its own Subversion remote through createSvnRemote, so a missing or invalid remote
   * configuration fails here with GsException before any commit is attempted.
   */
  private GsCommitTaskPerformer createCommitTaskPerformer(@NotNull IGsProgress progress) throws GsException {
    return new GsCommitTaskPerformer(repository,
                                     createSvnRemote(repository),
                                     authorMapping,
                                     repositoryLayout,
                                     atticReferenceNamingStrategy,
                                     detectRenames,
                                     keepGitCommitTime,
                                     checkDirectoriesExistence,
                                     createEmptySvnCommits,
                                     revisionPropertiesOptions,
                                     getAuthenticationManagerProvider(),
                                     getPushOptions(),
                                     outputCommitBindings,
                                     progress);
  }

  /**
   * Four tail-node validators, handed to the scheduler in this order.
   */
  private List<IGsCommitGraphTailNodeValidator> createValidators() {
    return Arrays.asList(
        new GsNotModifiedBranchesValidator(),
        new GsBranchNameCaseValidator(),
        new GsSkippedParentValidator(),
        new GsPrimaryBranchValidator()
    );
  }

  /**
   * Assembles the scheduler from a fresh node-info loader, the shared detector, the author
   * mapping, a merge-info provider, and the rule, strategy and validator lists. It calls
   * createSvnRemote separately from the performer, so each gets the result of its own call.
   */
  private GsCommitTaskScheduler createCommitTaskScheduler(IGsPushedCommitDetector pushedCommitDetector) throws GsException {

    final GsCommitGraphNodeInfoLoader nodeInfoLoader = new GsCommitGraphNodeInfoLoader(repository);
    // This local shadows the field of the same name but holds the same value, read through the
    // getter.
    final IGsAuthorMapping authorMapping = getAuthorMapping();

    final GsCommitGraphMergeInfoUpdateProvider mergeInfoUpdateProvider = new GsCommitGraphMergeInfoUpdateProvider(
        createSvnRemote(repository),
        getAuthenticationManagerProvider()
    );

    final List<IGsCommitTaskSchedulerRule> rules = createSchedulerRules();
    final List<IGsBranchSchedulerStrategy> branchSchedulerStrategies = createBranchSchedulerStrategies();
    final List<IGsNaturalAncestorSchedulerStrategy> ancestorSchedulerStrategies = createAncestorSchedulerStrategies();
    final List<IGsCommitGraphTailNodeValidator> validators = createValidators();

    final GsCommitTaskScheduler.Builder builder = new GsCommitTaskScheduler.Builder();
    builder.setNodeInfoLoader(nodeInfoLoader);
    builder.setPushedCommitDetector(pushedCommitDetector);
    builder.setAuthorMapping(authorMapping);
    builder.setMergeInfoUpdateProvider(mergeInfoUpdateProvider);
    builder.setRules(rules);
    builder.setBranchStrategies(branchSchedulerStrategies);
    builder.setAncestorStrategies(ancestorSchedulerStrategies);
    builder.setValidators(validators);
    builder.setRepositoryLayout(getRepositoryLayout());
    builder.setAuthenticationManagerProvider(getAuthenticationManagerProvider());

    return builder.build();
  }

  /**
   * Both the scheduler and the performer reach Subversion through this helper, which always uses
   * the remote configured under the default id.
   */
  private static GsSvnRemote createSvnRemote(GsRepository repository) throws GsException {
    final GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(GsSvnRemoteId.DEFAULT);
    return repository.createSvnRemote(remoteConfig);
  }
}
