/*
 * Pulls revisions from a Subversion remote into the Git repository. It works out how far to fetch
 * and where to resume, then drives Subversion update and switch calls through a stack of editors
 * that build trees and commits. A run loads extra settings, turns the target into a concrete
 * revision, and derives a base revision from the last fetched and minimal revisions. It then loops
 * under a retry counter. Each pass groups log entries into one FetchData unit, describes the local
 * state to the server with a GsFetchReporter, and records the unit's revision as fetched, so a
 * stopped fetch resumes after it.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsConsistencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsNetworkException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsFetchReporter;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnCanceller;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.editors.GsCommitEditor;
import com.miratra.svngitkit.core.internal.editors.GsFetchingCoordinator;
import com.miratra.svngitkit.core.internal.editors.GsFileContentsEditor;
import com.miratra.svngitkit.core.internal.editors.GsForceVisitEditor;
import com.miratra.svngitkit.core.internal.editors.GsIncludeExcludePathFilter;
import com.miratra.svngitkit.core.internal.editors.GsIteratorsBasedTreeState;
import com.miratra.svngitkit.core.internal.editors.GsPathFilter;
import com.miratra.svngitkit.core.internal.editors.GsRegExPathFilter;
import com.miratra.svngitkit.core.internal.editors.GsRemovePrefixEditor;
import com.miratra.svngitkit.core.internal.editors.GsSplitEditor;
import com.miratra.svngitkit.core.internal.editors.GsSubPathEditor;
import com.miratra.svngitkit.core.internal.editors.GsSvnEditor;
import com.miratra.svngitkit.core.internal.editors.GsTreeContentsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsCommitCreationStrategy;
import com.miratra.svngitkit.core.internal.editors.IGsCommitEditor;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;
import com.miratra.svngitkit.core.internal.editors.IGsTreeState;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterable;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * An operation that is set up through setters before it runs; the received counter, the cached
 * head revision and the minimal revision live for the whole instance and carry over between
 * retries.
 */
@SuppressWarnings("CallToSuspiciousStringMethod")
public class GsFetch extends GsOperation {

  /**
   * Sentinel meaning "up to the server's latest revision". checkParams accepts it or any positive
   * number, and fetch(GsSvnRemote, IGsProgress) replaces it with the revision the remote reports
   * as latest.
   */
  public static final long HEAD_REVISION = -1;

  private final GsSvnRemoteId remoteId;
  private final IGsGitToolKit gitToolKit;
  /**
   * Null when the instance is built from a remote id only. doRun then looks the config up in the
   * repository configuration on every run, so a config given to the first constructor takes
   * precedence over the stored one.
   */
  private GsSvnRemoteConfig remoteConfig;

  /**
   * Created once per instance and shared by the fetching coordinator, the split or commit editor
   * and the file contents editor. Its overall file count ends the fetch loop once it exceeds
   * maximumFileCountToStopFetch, and it keeps counting across retry attempts.
   */
  private final GsReceivedCounter receivedCounter;

  /**
   * Receives fetched commits; it is handed to the commit editor for each log entry, or to the
   * split editor once per glued batch.
   */
  private IGsFetchedCommitHandler commitHandler;
  /**
   * These five flags are reloaded from the additional config on each run and passed to the tree
   * state and editors. They also decide which generated Git-side files are filtered out of the
   * incoming Subversion tree.
   */
  private boolean processIgnores;
  private boolean processExternals;
  private boolean processEols;
  private boolean processTags;
  private boolean processOtherProperties;
  private GsFetchConfiguration fetchConfiguration;
  /**
   * Loaded per remote from the additional config, with -1 meaning unknown. resolveMinimalRevision
   * fills it from the remote or the parameters. On first or detached fetches the loop raises it to
   * the first revision actually read, and every change is persisted.
   */
  private long minimalRevision;
  private GsAutoProps autoProps;
  private IGsFetchProgress fetchProgress;
  /**
   * Passed on to the split or commit editor for each accumulated entry, together with the commit
   * creation strategy, reference updater and fetched-commits provider below.
   */
  private IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy;
  private IGsCommitCreationStrategy commitCreationStrategy;
  private IGsReferenceUpdater referenceUpdater;
  private IGsFetchedCommitsProvider fetchedCommitsProvider;
  /**
   * Decides how many network failures fetchWithRetry tolerates; a null value is read as no retry.
   */
  private GsRetryCounter retryCounter;
  private IGsLayoutChangeHandler layoutChangeHandler;
  /**
   * Cache of the server's latest revision, -1 until first requested. Later calls on the same
   * instance reuse it, so one GsFetch works against a single fixed head even across retries.
   */
  private long latestRevision;
  /**
   * With the default Long.MAX_VALUE the loop ends only when log entries run out. A smaller value
   * stops after the unit that pushes the received file count past it, leaving checkout and the
   * final latest-revision update undone.
   */
  private long maximumFileCountToStopFetch = Long.MAX_VALUE;

  /**
   * Keeps the given config, so the run uses it instead of resolving one by id.
   */
  public GsFetch(GsRepository repository, GsSvnRemoteConfig remoteConfig, IGsGitToolKit gitToolKit) throws GsException {
    this(repository, remoteConfig.getRemoteId(), gitToolKit);
    this.remoteConfig = remoteConfig;
  }

  /**
   * Starts with retries off and the head revision unknown; every other setting comes from
   * setupDefaultValues and the setters.
   */
  public GsFetch(GsRepository repository, GsSvnRemoteId remoteId, IGsGitToolKit gitToolKit) throws GsException {
    super(repository);
    this.gitToolKit = gitToolKit;
    this.remoteId = remoteId;
    this.remoteConfig = null;
    this.receivedCounter = new GsReceivedCounter();
    this.latestRevision = -1L;
    this.retryCounter = GsRetryCounter.NO_RETRY;
  }

  @Override
  protected void checkParams() throws GsException {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    GsAssert.assertTrue(
      fetchParameters.getTargetRevision() == HEAD_REVISION
        || fetchParameters.getTargetRevision() > 0L);
    GsAssert.assertTrue(fetchParameters.getTargetRevision() == HEAD_REVISION
      || fetchParameters.getTargetRevision() >= fetchParameters.getTargetMinimalRevision());
    GsAssert.assertNotNull(commitHandler);
    GsAssert.assertNotNull(gitToolKit);
    GsAssert.assertNotNull(autoProps);
  }

  @Override
  public void doRun(IGsProgress progress) throws GsException {
    // Must come first, since it loads the processing flags and the minimalRevision field that
    // every later step reads.
    readAdditionalConfig();
    GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    if (remoteConfig != null) {
      GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
      fetch(remote, progress);
    } else {
      // This local shadows the field, which stays null, so each run resolves the config by id
      // again.
      GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(remoteId);
      GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
      fetch(remote, progress);
    }
  }

  @Override
  protected void setupDefaultValues() {
    setFetchConfiguration(GsFetchConfiguration.createDefault());
    setCommitHandler(IGsFetchedCommitHandler.DUMMY);
    setAutoProps(GsAutoProps.ALL_NATIVE);
    setAuthorMapping(IGsAuthorMapping.DEFAULT);
    setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy.DEFAULT);
    setCommitCreationStrategy(IGsCommitCreationStrategy.SEPARATE);
    setReferenceUpdater(null);
    setFetchedCommitsProvider(IGsFetchedCommitsProvider.DEFAULT);
    setRetryCounter(GsRetryCounter.NO_RETRY);
    setLayoutChangeHandler(null);
  }

  /**
   * Replaces the whole configuration. Parameter setters called earlier wrote into the old
   * configuration's parameters, so calling this afterwards discards their values.
   */
  public void setFetchConfiguration(GsFetchConfiguration fetchConfiguration) {
    this.fetchConfiguration = fetchConfiguration;
  }

  public void setAutoProps(GsAutoProps autoProps) {
    this.autoProps = autoProps;
  }

  public void setCommitHandler(@NotNull IGsFetchedCommitHandler commitHandler) {
    this.commitHandler = commitHandler;
  }

  /**
   * This setter and the other parameter setters below write directly into the current
   * configuration's parameters object.
   */
  public void setLocalBranchToCheckout(GsRef localBranchToCheckout) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setLocalBranchToCheckout(localBranchToCheckout);
  }

  public void setBranchBindingToCheckout(GsBranchBinding branchBindingToCheckout) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setBranchBindingToCheckout(branchBindingToCheckout);
  }

  public void setGlueFeature(boolean glueFeature) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setGlueFeature(glueFeature);
  }

  public void setSendCopyFroms(boolean sendCopyFroms) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setSendCopyFroms(sendCopyFroms);
  }

  public void setTargetRevision(long targetRevision) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setTargetRevision(targetRevision);
  }

  public void setTargetMinimalRevision(long targetMinimalRevision) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setTargetMinimalRevision(targetMinimalRevision);
  }

  public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setUseLastModifiedRevision(useLastModifiedRevision);
  }

  public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
  }

  public void setSkipUuidCheck(boolean skipUuidCheck) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setSkipUuidCheck(skipUuidCheck);
  }

  public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setCreateEmptyDirectories(createEmptyDirectories);
  }

  public void setSubstituteMergeParents(Collection<GsObjectId> substituteMergeParents) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setSubstituteMergeParents(substituteMergeParents);
  }

  public void setSubstituteRevision(long substituteRevision) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setSubstituteRevision(substituteRevision);
  }

  public void setFetchProgress(IGsFetchProgress fetchProgress) {
    this.fetchProgress = fetchProgress;
  }

  /**
   * Wraps the existing parameters in a new configuration, so parameter values set earlier survive
   * a change of author mapping.
   */
  public void setAuthorMapping(IGsAuthorMapping authorMapping) {
    this.fetchConfiguration = new GsFetchConfiguration(fetchConfiguration.getParameters(), authorMapping);
  }

  public void setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy) {
    this.atticReferenceNamingStrategy = atticReferenceNamingStrategy;
  }

  public void setCommitCreationStrategy(IGsCommitCreationStrategy commitCreationStrategy) {
    this.commitCreationStrategy = commitCreationStrategy;
  }

  public void setReferenceUpdater(IGsReferenceUpdater referenceUpdater) {
    this.referenceUpdater = referenceUpdater;
  }

  public void setFetchedCommitsProvider(IGsFetchedCommitsProvider fetchedCommitsProvider) {
    this.fetchedCommitsProvider = fetchedCommitsProvider;
  }

  public void setRetryCounter(GsRetryCounter retryCounter) {
    this.retryCounter = retryCounter;
  }

  public void setLayoutChangeHandler(IGsLayoutChangeHandler layoutChangeHandler) {
    this.layoutChangeHandler = layoutChangeHandler;
  }

  public void setMaximumFileCountToStopFetch(long maximumFileCountToStopFetch) {
    this.maximumFileCountToStopFetch = maximumFileCountToStopFetch;
  }

  public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    fetchParameters.setOptimizeMinimalRevisionFetch(optimizeMinimalRevisionFetch);
  }

  /**
   * Reloads the additional config from storage on every run, so edits made between runs take
   * effect. The minimal revision is read per remote id.
   */
  private void readAdditionalConfig() throws GsException {
    GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    additionalConfig.load();
    processIgnores = additionalConfig.isProcessIgnores();
    processExternals = additionalConfig.isProcessExternals();
    processEols = additionalConfig.isProcessEols();
    processTags = additionalConfig.isProcessTags();
    processOtherProperties = additionalConfig.isProcessOtherProperties();
    minimalRevision = additionalConfig.getMinimalRevision(remoteId);
  }

  /**
   * Logs the target, resolves HEAD_REVISION to the server's latest revision and rejects a fixed
   * target above it. Example: target 500 against latest 480 throws before anything is fetched.
   */
  private void fetch(GsSvnRemote remote, IGsProgress progress) throws GsException {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();
    GsAssert.getLogger().info("Fetching " + remote.getRemoteConfig().getUrl() + " up to revision="
      + (fetchParameters.getTargetRevision() == HEAD_REVISION ? "HEAD" : fetchParameters.getTargetRevision()));

    long latestRevision = getLatestRevision(remote);

    if (fetchParameters.getTargetRevision() == HEAD_REVISION) {
      fetch(latestRevision, progress, remote);
    } else {
      if (fetchParameters.getTargetRevision() > latestRevision) {
        throw new GsException("Revision r" + fetchParameters.getTargetRevision() + " is not present at " + remote.getUrl());
      }

      fetch(fetchParameters.getTargetRevision(), progress, remote);
    }
  }

  /**
   * Asks the remote only while the cache still holds -1. The same value also bounds the log
   * iterable in the core fetch.
   */
  private long getLatestRevision(GsSvnRemote remote) throws GsException {
    if (latestRevision == -1L) {
      latestRevision = remote.getLatestRevision();
    }

    return latestRevision;
  }

  /**
   * Decides where to start fetching. The base is the larger of the last fetched revision and the
   * revision just before the minimal target. Example: nothing fetched yet, minimal target 100,
   * target 200 gives minimal 99 and base 99. Because 99 is greater than the last fetched value 0,
   * the interval is marked detached from earlier history.
   */
  private void fetch(long targetRevision, IGsProgress progress, GsSvnRemote remote) throws GsException {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();

    long latestFetchedRevision = remote.getLatestFetchedRevision();

    if (latestFetchedRevision == -1L) {
      latestFetchedRevision = 0L;
    }

    // A snapshot pins the minimal target to the target itself. The base therefore becomes target
    // minus one, and only the target revision is fetched.
    if (isSnapshot()) {
      fetchParameters.setTargetMinimalRevision(targetRevision);
    } else {
      resolveMinimalRevision(remote);
    }

    // This local shadows the field and holds the revision just before the first one to fetch. A
    // minimal target of 0 or below means from the start of history, and a positive one is
    // persisted when it differs from the stored value.
    long minimalRevision;
    if (fetchParameters.getTargetMinimalRevision() <= 0L) {
      minimalRevision = 0L;
    } else {
      minimalRevision = fetchParameters.getTargetMinimalRevision() - 1L;

      GsAdditionalConfig additionalConfig = new GsAdditionalConfig(repository.getRepositoryArea().getAdditionalConfigFile(), repository);
      additionalConfig.load();

      long configMinimalRevision = additionalConfig.getMinimalRevision(remote.getRemoteId());
      
      if (configMinimalRevision != fetchParameters.getTargetMinimalRevision()) {
        additionalConfig.setMinimalRevision(remote.getRemoteId(), fetchParameters.getTargetMinimalRevision());
        additionalConfig.save();
      }
    }

    long baseRevision = Math.max(latestFetchedRevision, minimalRevision);

    // Nothing newer to fetch. Snapshots continue even in that case, so the snapshot revision is
    // fetched again.
    if (baseRevision >= targetRevision && !isSnapshot()) {
      return;
    }

    // The last argument marks an interval that does not continue already fetched history, which
    // later forces an empty start.
    fetchWithRetry(baseRevision, targetRevision, progress, remote, baseRevision > latestFetchedRevision);
  }

  /**
   * Consults the remote only while the field is still -1, falls back to the parameters' minimal
   * target when the remote knows none, then persists the result.
   */
  private void resolveMinimalRevision(GsSvnRemote remote) throws GsException {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();

    if (minimalRevision != -1L) {
      return;
    }

    minimalRevision = remote.getMinimalRevision();
    if (minimalRevision == -1L) {
      minimalRevision = fetchParameters.getTargetMinimalRevision();
    }

    saveMinimalRevision(remote);
  }

  /**
   * Writes the config only when the stored value differs, so repeated calls within a run leave the
   * file alone.
   */
  private void saveMinimalRevision(GsSvnRemote remote) throws GsException {
    GsAdditionalConfig additionalConfig = new GsAdditionalConfig(repository.getRepositoryArea().getAdditionalConfigFile(), repository);
    additionalConfig.load();

    if (additionalConfig.getMinimalRevision(remote.getRemoteId()) != minimalRevision) {
      additionalConfig.setMinimalRevision(remote.getRemoteId(), minimalRevision);
      additionalConfig.save();
    }
  }

  /**
   * Runs the core fetch until it succeeds, a non-network error ends it, or the counter refuses
   * another attempt. Progress is kept monotonic across attempts by adding the progress already
   * reached to an offset. Example: attempt one reports 30 of 100 and fails. Attempt two resumes
   * from the new latest fetched revision and reports 10 of 70, which is shown as 40 of 100.
   */
  private void fetchWithRetry(long baseRevision, long targetRevision, IGsProgress progress, GsSvnRemote remote,
                              boolean detachedRevisionInterval) throws GsException {
    GsRetryCounter retryCounter = this.retryCounter == null ? GsRetryCounter.NO_RETRY : this.retryCounter;

    // Single-element arrays let the anonymous progress wrapper below update these values.
    final long[] overallProgress = new long[]{0L};
    final long[] currentAttemptProgress = new long[]{0L};
    final boolean[] fetchedSomething = new boolean[1];
    GsNetworkException networkException = null;
    while (retryCounter.shouldRetry()) {
      try {
        fetchedSomething[0] = false;

        fetch(baseRevision, targetRevision, new IGsProgress() {
          public void setProgress(long value, long maxValue) {
            fetchedSomething[0] = true;
            progress.setProgress(overallProgress[0] + value, overallProgress[0] + maxValue);
            currentAttemptProgress[0] = value;
          }

          public void setProgressText(long revision, String path, boolean processing, GsProgressMessage progressMessage, long overallSize) {
            progress.setProgressText(revision, path, processing, progressMessage, overallSize);
          }

          public void checkCancelled() throws GsCancelException {
            progress.checkCancelled();
          }
        }, remote, detachedRevisionInterval);

        networkException = null;
        break;
      } catch (GsNetworkException e) {
        networkException = e;

        // An attempt that reported any progress counts as a success for the counter, so steady
        // partial progress is not treated like repeated failure.
        if (fetchedSomething[0]) {
          retryCounter.onSuccessfulOperation();
        } else {
          retryCounter.onNetworkException();
        }

        if (retryCounter.shouldRetry()) {
          GsAssert.getLogger().error("Temporary network problems, retrying", e);
        }

        // Folds this attempt's progress into the offset before the next attempt starts counting
        // from zero again.
        overallProgress[0] += currentAttemptProgress[0];
        currentAttemptProgress[0] = 0L;
        // Resumes from the revision the remote recorded as fetched, and never goes below the
        // current base.
        baseRevision = Math.max(remote.getLatestFetchedRevision(), baseRevision);
      } catch (GsException e) {
        // checkConsistencyException always throws, so a non-network failure leaves the loop
        // immediately.
        checkConsistencyException(targetRevision, remote, e, e);
      }
    }

    // All retry attempts failed
    if (networkException != null) {
      throw networkException;
    }
  }

  /**
   * Walks the cause chain looking for a consistency exception that may point to a known
   * server-side repository corruption. If the probe finds a corrupt revision, it throws a new
   * consistency exception with recovery steps. When the chain ends, it rethrows the outermost
   * exception. It never returns normally.
   */
  private void checkConsistencyException(long targetRevision, GsSvnRemote remote, Throwable ex, GsException outermostEx) throws GsException {
    if (ex instanceof GsConsistencyException) {
      GsConsistencyException cex = (GsConsistencyException) ex;

      if (cex.getInconsistencyKind() == GsConsistencyException.InconsistencyKind.MAYBE_ISSUE4129) {
        // Attempt to detect Subversion issue 4129
        long corruptionRevision;
        try {
          // A failure of the probe is reported wrapped around the original exception, so the first
          // error is not lost.
          corruptionRevision = GsFetchUtil.getSvnRepositoryCorruptionRevision(remote, targetRevision);
        } catch (GsException errorWhileCheckingForCorruption) {
          throw new GsException(
            "An error occurred while checking, if Subversion repository is corrupted: " + errorWhileCheckingForCorruption.getMessage(), outermostEx);
        }

        // Only a valid revision number means corruption was found; otherwise the search continues
        // down the cause chain.
        if (SVNRevision.isValidRevisionNumber(corruptionRevision)) {
          throw new GsConsistencyException(GsConsistencyException.InconsistencyKind.ISSUE4129, "The Subversion repository is corrupted at revision r" +
            corruptionRevision + " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
            "To prevent this error in the future" +
            "update your Subversion server version to 1.7.5 or to 1.6.18.\n" +
            "To recover your repository perform svnadmin dump/load procedure:\n" +
            "$ svnadmin dump path/to/svn/repository > repo.dump\n" +
            "$ svnadmin create path/for/recovered/svn/repository\n" +
            "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
            "After that please re-clone the repository.", outermostEx);
        }
      }
    }

    Throwable cause = ex.getCause();
    if (cause != null) {
      checkConsistencyException(targetRevision, remote, cause, outermostEx);
    } else {
      throw outermostEx;
    }
  }

  /**
   * Builds the editor stack, then repeatedly takes the next unit of log entries and runs it
   * through fetchChanges, recording each unit's revision as fetched. A fetch counts as first while
   * nothing at or after max(1, minimalRevision) has been fetched. Example: last fetched -1 with
   * minimal 0 gives first; last fetched 150 with minimal 100 does not.
   */
  private void fetch(long baseRevision, long targetRevision, IGsProgress progress, GsSvnRemote remote,
                     boolean detachedRevisionInterval) throws GsException {
    GsAssert.assertTrue(targetRevision >= 0L);
    GsAssert.assertTrue(baseRevision >= 0L);

    long latestFetchedRevision = remote.getLatestFetchedRevision();
    boolean firstFetch = (latestFetchedRevision < Math.max(1L, minimalRevision));

    GsAssert.getLogger().trace("Running fetch: baseRevision=" + baseRevision + ", targetRevision=" + targetRevision
      + ", latestFetchedRevision=" + latestFetchedRevision + ", minimalRevision=" + minimalRevision + ", firstFetch=" + firstFetch);

    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();

    if (!fetchParameters.isSkipUuidCheck()) {
      remote.checkSvnRepositoryUuid();
    }

    // The UUID check can be switched off by the parameters, but the UUID is cached either way.
    GsRepositoryUtils.makeSureReposiotryUuidIsCached(remote);

    GsSvnRemoteConfig remoteConfig = remote.getRemoteConfig();
    GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();

    // Collects the path filters and editors added below into the layered editor passed to
    // fetchChanges; it shares the progress and the received counter.
    GsFetchingCoordinator editorLayers = new GsFetchingCoordinator(remoteConfig.getRepositoryLayout(), progress, receivedCounter);

    boolean logEntriesExhausted = false;
    try {
      IGsTreeState tree;
      IGsCommitEditor commitEditor;
      GsSplitEditor splitEditor;
      String urlPrefix = remote.getUrlPrefix();
      // In glued mode one split editor is both tree state and commit writer, and it may batch
      // several revisions into one update. Otherwise a tree state feeds a commit editor that takes
      // one log entry at a time.
      if (fetchParameters.isGlueFeature()) {
        commitEditor = null;
        splitEditor = new GsSplitEditor(repository, remote, fetchParameters.isGitSvnCompatibleParentSearching(), processIgnores, processExternals,
          processEols, processOtherProperties, processTags, urlPrefix, receivedCounter);
        tree = splitEditor;
      } else {
        tree = new GsIteratorsBasedTreeState(repository, remote, processIgnores, processExternals, processEols, processOtherProperties);

        splitEditor = null;
        commitEditor = new GsCommitEditor(tree, repository, remote, fetchParameters.isGitSvnCompatibleParentSearching(), urlPrefix, processTags, receivedCounter);
      }

      tree.setAutoProps(autoProps);

      if (!fetchParameters.isGlueFeature()) {
        commitEditor.setSubstituteRevision(fetchParameters.getSubstituteRevision());
        commitEditor.setSubstituteMergeParents(fetchParameters.getSubstituteMergeParents());
      }

      // Generated Git-side files are filtered from the incoming tree according to which property
      // conversions are on. The .git, .svn and module files are filtered whatever the flags are.
      if (processIgnores) {
        editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_IGNORES);
      }

      if (processExternals) {
        editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_SVN_EXT_SUBMODULES);
      }

      if (processEols || processOtherProperties) {
        editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_ATTRIBUTES);
      }

      editorLayers.addPathFilter(GsPathFilter.SKIP_DOT_GIT);
      editorLayers.addPathFilter(GsPathFilter.SKIP_DOT_SVN);
      editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_MODULES);
      if (processOtherProperties) {
        editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_SVN_ATTRIBUTES);
      }

      // Per-remote skip patterns and include/exclude paths from the additional config narrow the
      // fetched paths further.
      editorLayers.addPathFilter(new GsRegExPathFilter(repository.getAdditionalConfig().getSkipPatterns(remoteId)));
      editorLayers.addPathFilter(GsIncludeExcludePathFilter.createPathFilter(
        repository.getAdditionalConfig().getIncludePaths(remoteId), repository.getAdditionalConfig().getExcludePaths(remoteId)));

      // Stack order: the tree contents editor, the file contents editor nested inside it, and the
      // split or commit editor last, so that it sees finished trees.
      IGsEditor treeContentsEditor = new GsTreeContentsEditor(tree, repository, remote, processIgnores, processExternals, processEols, processOtherProperties);
      GsFileContentsEditor fileContentsEditor = new GsFileContentsEditor(tree, repository, remote, progress, receivedCounter, processIgnores, processExternals, processEols, processOtherProperties);
      editorLayers.addEditor(treeContentsEditor);
      editorLayers.addEditorInto(fileContentsEditor);

      // Add glued/non-glued editor (at the end of editors "stack")
      if (fetchParameters.isGlueFeature()) {
        editorLayers.addEditor(splitEditor);
      } else {
        editorLayers.addEditor(commitEditor);
      }

      // When the layout binds the repository root itself and its Git ref already resolves, the
      // coordinator is told the root exists locally. Snapshots never start with it.
      if (isSnapshot()) {
        editorLayers.setRootExistsLocally(false);
      } else {
        GsBranchBinding branchBinding = layout.bindingBySvnBranch("");
        if (branchBinding != null) {
          GsObjectId objectId = repository.resolveRef(branchBinding.getGitRef());
          if (objectId != null) {
            editorLayers.setRootExistsLocally(true);
          }
        }
      }

      // Revision before the next unit; the loop falls back to it when a unit cannot name its own
      // previous revision.
      long oldRevision = baseRevision;
      SVNRepository svnRepository = remote.createOrReuseSvnRepository();
      // Probes the URL one revision past the base, capped at the target. Example: base 99 and
      // target 200 probe r100; base 200 and target 200 probe r200.
      long afterBaseRevision = Math.min(baseRevision + 1L, targetRevision);
      SVNDirEntry dirEntry = svnRepository.info("", afterBaseRevision);

      if (dirEntry != null && dirEntry.getKind() == SVNNodeKind.FILE) {
        throw new GsException("Cannot fetch " + remote.getUrl() + " : it points to a file");
      }

      boolean urlExists = (dirEntry != null);
      // The URL may only appear later. If it is absent at the target too, there is nothing to
      // fetch, and the method returns before recording any revision or checking anything out.
      if (!urlExists) {
        // Try looking for target.
        SVNDirEntry lastRevisionEntry = svnRepository.info("", targetRevision);
        if (lastRevisionEntry == null) {
          return;
        }

        if (lastRevisionEntry.getKind() == SVNNodeKind.FILE) {
          throw new GsException("Cannot fetch " + remote.getUrl() + " : it points to a file");
        }
      }

      boolean startEmpty;
      // First, detached and snapshot fetches start from an empty tree, and so does a URL that is
      // absent at the probed revision.
      boolean firstOrDetached = firstFetch || detachedRevisionInterval || isSnapshot();
      startEmpty = !urlExists || firstOrDetached;

      // With the last-modified option on an empty start, the log begins at the revision that last
      // changed the URL as of the probed revision, so the starting state is included. Otherwise it
      // begins at the probed revision.
      long lastModifiedRevision = dirEntry != null && fetchParameters.isUseLastModifiedRevision() && firstOrDetached
        ? dirEntry.getRevision()
        : afterBaseRevision;

      // The iterator supports pushing an entry back, which the glued accumulator uses to end a
      // batch.
      IGsPostponableIterable<GsLogEntry> logEntries = remote
        .createLogEntriesIterable(lastModifiedRevision, targetRevision, minimalRevision, getLatestRevision(remote),
          fetchConfiguration.getAuthorMapping(), firstOrDetached);

      IGsPostponableIterator<GsLogEntry> it = logEntries.iterator();

      IGsMetadataStorage.RevisionRange revisionRangeOfDisabledCopy = null;
      // Each pass handles one FetchData unit. The loop ends when the accumulator returns null
      // because the log is exhausted, or when the received file count exceeds the limit.
      do {
        progress.checkCancelled();

        FetchData fetchData;
        if (fetchParameters.isGlueFeature()) {
          fetchData = accumulateGlued(it, splitEditor, layout, firstOrDetached, revisionRangeOfDisabledCopy, editorLayers.getPathFilter());
        } else {
          fetchData = accumulateNotGlued(it, commitEditor, layout, firstOrDetached, revisionRangeOfDisabledCopy, editorLayers.getPathFilter());
        }
        if (fetchData == null) {
          logEntriesExhausted = true;
          break;
        }

        // On an empty, non-snapshot start the minimal revision moves up to the first revision this
        // unit reads from, and is saved. Example: minimal 0 and a unit whose oldRevision is 56
        // raise it to 57.
        if (minimalRevision < fetchData.oldRevision + 1L && firstOrDetached && !isSnapshot()) {
          minimalRevision = fetchData.oldRevision + 1L;

          if (minimalRevision > 0L) {
            saveMinimalRevision(remote);
          }
        }

        // The range from this unit is kept for the next accumulation, so it keeps growing across
        // units.
        revisionRangeOfDisabledCopy = fetchData.revisionRangeOfDisabledCopy;

        long currentRevision;
        // Revision at which local state is reported: the unit's own revision on an empty start,
        // otherwise the revision before the unit. When the unit gives -1, the previous unit's
        // revision is used.
        currentRevision = startEmpty ? fetchData.revision : (fetchData.oldRevision != -1 ? fetchData.oldRevision : oldRevision);

        // Copy sources are withheld if any revision after currentRevision, up to the target, falls
        // in the range of entries whose copy source lies outside the fetched area.
        if (revisionRangeOfDisabledCopy != null) {
          IGsMetadataStorage.RevisionRange revisionRangeToFetch = new IGsMetadataStorage.RevisionRange(currentRevision,
            IGsMetadataStorage.BoundKind.EXCLUDING, targetRevision,
            IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
          if (revisionRangeToFetch.intersects(revisionRangeOfDisabledCopy)) {
            fetchData.sendCopyFrom = false;
          }
        }

        // Copy sources are also never sent on an empty or first/detached start, or when the
        // parameters disable them.
        fetchData.sendCopyFrom = fetchData.sendCopyFrom && fetchParameters.isSendCopyFroms() && !startEmpty && !firstOrDetached;

        // The fetch progress listener counts from the persisted minimal revision, with -1 read as
        // 0.
        if (fetchProgress != null) {
          long minimalRevision = repository.getAdditionalConfig().getMinimalRevision(remoteId);
          if (minimalRevision == -1L) {
            minimalRevision = 0;
          }

          fetchProgress.setFetchProgress(minimalRevision, currentRevision, targetRevision);
        }
        // The glued split editor is cleared right after each unit is applied, before the next
        // accumulation adds to it.
        fetchChanges(fetchData, remote, layout, editorLayers, currentRevision, startEmpty, urlPrefix, progress);
        cleanup(splitEditor);

        // Only the first unit starts empty; later units are deltas against the previous one.
        firstOrDetached = false;
        startEmpty = false;
        oldRevision = fetchData.revision;

        // Recording after each unit lets a retry or a later run resume after the last applied
        // unit.
        updateLatestFetchedRevision(remote, fetchData.revision);

        // Trims the disabled-copy range to what is still ahead. Example: r120–r150 becomes
        // r131–r150 after r130 is fetched, and is cleared once r150 is fetched.
        if (revisionRangeOfDisabledCopy != null) {
          if (revisionRangeOfDisabledCopy.getRightRevision() <= fetchData.revision) {
            revisionRangeOfDisabledCopy = null;
          } else {
            revisionRangeOfDisabledCopy = new IGsMetadataStorage.RevisionRange(
              Math.max(revisionRangeOfDisabledCopy.getLeftRevision(), fetchData.revision + 1L),
              IGsMetadataStorage.BoundKind.INCLUDING, revisionRangeOfDisabledCopy.getRightRevision(),
              IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
          }
        }

        // Progress is measured relative to the base, with both values floored at 0.
        progress.setProgress(Math.max(0L, fetchData.revision - baseRevision), Math.max(0L, targetRevision - baseRevision));
      } while (receivedCounter.getOverallFileCount() <= maximumFileCountToStopFetch);
    } catch (SVNException e) {
      throw GsException.wrap(e);
    } finally {
      if (editorLayers != null) {
        editorLayers.dispose();
      }
    }

    if (!logEntriesExhausted) {
      // Stopped early because the file count limit was reached
      return;
    }

    // The working tree is checked out only on a first fetch of a non-bare repository with a local
    // branch to create. The binding defaults to the layout's fetch binding.
    GsBranchBinding branchBindingToCheckout = fetchParameters.getBranchBindingToCheckout();
    if (branchBindingToCheckout == null) {
      branchBindingToCheckout = layout.getFetchBinding();
    }

    GsRef localBranchToCheckout = fetchParameters.getLocalBranchToCheckout();
    if (firstFetch && branchBindingToCheckout != null && localBranchToCheckout != null && !repository.isBare()) {
      checkoutWorkTree(
        repository, remoteId, targetRevision, localBranchToCheckout, branchBindingToCheckout, gitToolKit);
    }

    // Records the full target as fetched, which also covers trailing revisions with no changes
    // inside the layout.
    updateLatestFetchedRevision(remote, targetRevision);
  }

  /**
   * Snapshots overwrite the latest fetched revision. Other fetches only move it forward, so a
   * smaller value never lowers it.
   */
  protected void updateLatestFetchedRevision(GsSvnRemote remote, long targetRevision) throws GsException {
    if (isSnapshot()) {
      remote.updateLatestFetchedRevision(targetRevision);
    } else {
      remote.updateLatestFetchedRevisionIfLess(targetRevision);
    }
  }

  private boolean isSnapshot() throws GsException {
    return repository.isSnapshot(remoteId);
  }

  /**
   * In glued mode the split editor's accumulated entries are cleared, so the next batch starts
   * fresh; the commit editor needs no clearing.
   */
  private void cleanup(GsSplitEditor editor) throws GsException {
    GsFetchParameters fetchParameters = fetchConfiguration.getParameters();

    if (fetchParameters.isGlueFeature()) {
      editor.clear();
    }
  }

  /**
   * Tries the branch-plus-deltas route only for an empty start on a multi-branch layout, when the
   * option is on and the minimal revision is above 1. If that route finds no branches, it falls
   * back to the normal update. On failure the unit's entries are dumped to the error log before
   * rethrowing.
   */
  private void fetchChanges(FetchData fetchData, GsSvnRemote remote, GsRepositoryLayout layout, IGsEditor editor,
                            long currentRevision, boolean startEmpty, String urlPrefix, IGsProgress progress) throws SVNException, GsException {
    try {
      GsFetchParameters fetchParameters = fetchConfiguration.getParameters();

      if (fetchParameters.isOptimizeMinimalRevisionFetch()
        && minimalRevision > 1
        && startEmpty
        && !isSnapshot()
        && !layout.isSingleBranchLayout()) {
        if (fetchAsBranchPlusDeltas(remote, layout, editor, fetchData.sendCopyFrom, fetchData.changeSet, fetchData.revision, currentRevision, startEmpty, urlPrefix, progress)) {
          return;
        }
      }

      fetchChanges(remote, layout, editor, fetchData.sendCopyFrom, fetchData.changeSet, fetchData.revision, currentRevision, startEmpty, urlPrefix, progress);
    } catch (GsException e) {
      fetchData.dumpToLogger();
      throw e;
    } catch (SVNException e) {
      fetchData.dumpToLogger();
      throw e;
    }
  }

  /**
   * Collects consecutive log entries into one batch for a single update. An entry with layout
   * changes joins only if the batch is empty on a first or detached fetch, it touches no branch
   * root unless it comes first, it copies from no revision already in the batch, and its changes
   * do not intersect the batch's. The first entry that fails is pushed back for the next call and
   * ends the batch. Returns null when no entry had layout changes.
   */
  private FetchData accumulateGlued(IGsPostponableIterator<GsLogEntry> it, GsSplitEditor editor, GsRepositoryLayout layout,
                                    boolean firstOrDetached, IGsMetadataStorage.RevisionRange revisionRangeOfDisabledCopy,
                                    GsPathFilter pathFilter) throws GsException {
    boolean nothingToFetch = true;
    boolean shouldSendCopyFrom = true;
    GsChangeSet changeSet = new GsChangeSet();
    List<GsLogEntry> logEntries = new ArrayList<GsLogEntry>();
    while (it.hasNext()) {
      GsLogEntry logEntry = it.next();

      GsAssert.getLogger().trace("Processing log entry for r" + logEntry.getRevision());

      // Entries whose copy source lies outside the fetched area widen an inclusive revision range
      // covering them. The range is returned so that later units in it are fetched without copy
      // sources.
      if (logEntry.isHasCopyFromOutside()) {
        GsAssert.getLogger().trace("The log entry has unresolvable copy source");

        if (revisionRangeOfDisabledCopy == null) {
          revisionRangeOfDisabledCopy = new IGsMetadataStorage.RevisionRange(logEntry.getRevision(),
            IGsMetadataStorage.BoundKind.INCLUDING, logEntry.getRevision(),
            IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
        } else if (!revisionRangeOfDisabledCopy.isInRange(logEntry.getRevision())) {
          revisionRangeOfDisabledCopy = new IGsMetadataStorage.RevisionRange(
            Math.min(revisionRangeOfDisabledCopy.getLeftRevision(), logEntry.getRevision()),
            IGsMetadataStorage.BoundKind.INCLUDING, Math.max(revisionRangeOfDisabledCopy.getRightRevision(), logEntry.getRevision()),
            IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
        }
      }

      if (!GsFetchUtil.hasChangesWithinLayout(logEntry, layout) && !firstOrDetached) {
        GsAssert.getLogger().trace("The log entry doesn't for have changes within layout \"" + layout + "\"");
      } else {
        GsAssert.getLogger().trace("The log entry has changes within layout \"" + layout + "\"");
        nothingToFetch = false;

        boolean good;

        if (firstOrDetached) {
          GsAssert.getLogger().trace("\"First\" fetch");
          good = (editor.getGluedRevisions().length == 0);
        } else {
          GsAssert.getLogger().trace("\"Normal\" fetch");
          good = true;
        }

        if (good) {
          GsAssert.getLogger().trace("Checking that the log entry doesn't change any branch");
          good = branchChangesNotGlued(changeSet, logEntry, layout);
        }

        if (good) {
          GsAssert.getLogger().trace("Checking that the log entry is not copied from another glued revision");
          good = !hasCopyFromAmongGluedLogEntries(logEntries, logEntry);
        }

        if (good) {
          GsAssert.getLogger().trace("Checking that the log entry change is distinguishable");
          good = changeSet.addNonIntersectingChanges(logEntry);
        }

        if (good) {
          GsAssert.getLogger().trace("The log entry is good, take it");
          editor.addLogEntry(logEntry);
          logEntries.add(logEntry);
          // Stays true only while no accepted entry copies from outside the fetched layout or from
          // filtered paths.
          shouldSendCopyFrom = shouldSendCopyFrom && !hasCopyFromOutside(logEntry, layout, pathFilter);

          editor.setFirstFetch(firstOrDetached);
          editor.setReferenceUpdater(referenceUpdater);
          editor.setAtticReferenceNamingStrategy(atticReferenceNamingStrategy);
          editor.setCommitCreationStrategy(commitCreationStrategy);
          editor.setFetchedCommitsProvider(fetchedCommitsProvider);
        } else {
          GsAssert.getLogger().trace("The log entry is not good, postpone it");
          it.postpone(logEntry);
          break;
        }
      }

      // Entries that are skipped still report layout changes. A pushed-back entry leaves the loop
      // before this call, so it is reported once, when it is read again.
      GsFetchUtil.handleLayoutChangeInLogEntry(layout, logEntry, layoutChangeHandler);
    }

    if (nothingToFetch) {
      return null;
    }

    long[] gluedRevisions = editor.getGluedRevisions();

    StringBuilder debugMessage = new StringBuilder("Glued " + gluedRevisions.length + " revisions: ");
    for (int i = 0; i < gluedRevisions.length; i++) {
      long revision = gluedRevisions[i];

      debugMessage.append(revision);

      if (i != gluedRevisions.length - 1) {
        debugMessage.append(',').append(' ');
      }
    }

    GsAssert.getLogger().debug(debugMessage.toString());

    editor.setCommitHandler(commitHandler);

    boolean haveProjectRootChanges = haveProjectRootChanges(logEntries);
    // oldRevision is the revision before the first glued one. It is -1 when any entry changes the
    // root path or the first glued revision is 0 or below. Example: glued r41–r43 gives revision
    // 43 and oldRevision 40.
    return new FetchData(shouldSendCopyFrom, changeSet.getLatestRevision(), changeSet, logEntries,
      haveProjectRootChanges || gluedRevisions[0] <= 0L ? -1L : gluedRevisions[0] - 1L,
      revisionRangeOfDisabledCopy);
  }

  /**
   * True when a change copies from a revision at or after the first glued entry, because that
   * source is not fetched before the batch is applied. Example: a batch starting at r41 and a copy
   * from r42 return true.
   */
  private boolean hasCopyFromAmongGluedLogEntries(List<GsLogEntry> gluedLogEntries, GsLogEntry logEntry) {
    if (gluedLogEntries.size() == 0) {
      return false;
    }

    long firstRevision = gluedLogEntries.get(0).getRevision();

    GsChangeSet changes = logEntry.getChanges();
    for (String changedPath : changes.getChangedPaths()) {
      GsChange change = changes.getChange(changedPath);
      if (change.hasCopyFromEvenDisabled()
        && change.getCopyFromPath() != null
        && change.getCopyFromRevision() != -1L
        && change.getCopyFromRevision() >= firstRevision) {
        return true;
      }
    }

    return false;
  }

  /**
   * Moves to the next entry with changes in the layout, or to any entry on a first or detached
   * fetch. It configures the commit editor with that entry and returns it as a one-entry unit.
   * Skipped entries still feed the copy-source check and layout-change handling. Returns null when
   * the log is exhausted.
   */
  private FetchData accumulateNotGlued(IGsPostponableIterator<GsLogEntry> it, IGsCommitEditor editor,
                                       GsRepositoryLayout layout, boolean firstOrDetached,
                                       IGsMetadataStorage.RevisionRange revisionRangeOfDisabledCopy,
                                       GsPathFilter pathFilter) throws GsException {
    boolean shouldSendCopyFrom = true;
    while (it.hasNext()) {
      GsLogEntry logEntry = it.next();

      GsAssert.getLogger().trace("Processing log entry for r" + logEntry.getRevision());

      boolean logEntryWithoutChanges = !GsFetchUtil.hasChangesWithinLayout(logEntry, layout) && !firstOrDetached;
      shouldSendCopyFrom = shouldSendCopyFrom && !hasCopyFromOutside(logEntry, layout, pathFilter);

      if (logEntryWithoutChanges) {
        GsAssert.getLogger().trace("The log entry doesn't for have changes within layout \"" + layout + "\"");
      } else {
        editor.setLogEntry(logEntry);
        editor.setFirstFetch(firstOrDetached);
        editor.setAtticReferenceNamingStrategy(atticReferenceNamingStrategy);
        editor.setCommitCreationStrategy(commitCreationStrategy);
        editor.setCommitHandler(commitHandler);
        editor.setReferenceUpdater(referenceUpdater);
        editor.setFetchedCommitsProvider(fetchedCommitsProvider);
      }

      GsFetchUtil.handleLayoutChangeInLogEntry(layout, logEntry, layoutChangeHandler);

      if (!logEntryWithoutChanges) {
        boolean hasProjectRootChanges = hasProjectRootChanges(logEntry);
        return new FetchData(shouldSendCopyFrom, logEntry.getRevision(), logEntry.getChanges(),
          Collections.singletonList(logEntry),
          hasProjectRootChanges || logEntry.getRevision() <= 0L ? -1L : logEntry.getRevision() - 1L,
          revisionRangeOfDisabledCopy);
      }
    }

    return null;
  }

  /**
   * An entry may join a non-empty batch only if none of its changed paths is itself a branch root
   * in the layout.
   */
  private boolean branchChangesNotGlued(GsChangeSet changeSet, GsLogEntry logEntry, GsRepositoryLayout layout) {
    if (changeSet.isEmpty()) {
      return true;
    }

    GsChangeSet changes = logEntry.getChanges();
    for (String path : changes.getChangedPaths()) {
      if (layout.bindingBySvnBranch(path) != null) {
        // Do not glue logEntry with changes within branches
        // When glued mode is enabled only the first commit might affect some branches
        return false;
      }
    }

    return true;
  }

  /**
   * The root path is the empty string. A change to it makes oldRevision -1, so the fetch loop
   * falls back to the previous unit's revision.
   */
  private boolean hasProjectRootChanges(@NotNull GsLogEntry logEntry) {
    GsChangeSet changes = logEntry.getChanges();
    Set<String> changedPaths = changes.getChangedPaths();
    for (String changedPath : changedPaths) {
      if (changedPath.length() == 0) {
        return true;
      }
    }

    return false;
  }

  private boolean haveProjectRootChanges(@NotNull Collection<GsLogEntry> logEntries) {
    for (GsLogEntry logEntry : logEntries) {
      if (hasProjectRootChanges(logEntry)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Points the local branch at the commit of the fetched remote branch, makes HEAD refer to it,
   * records tracking, then checks out HEAD into the working tree. The ref must exist before HEAD
   * moves to it and before checkout. I/O failures are wrapped.
   */
  static void checkoutWorkTree(@NotNull GsRepository repository,
                               @NotNull GsSvnRemoteId remoteId,
                               long targetRevision, @NotNull GsRef localBranchToCheckout,
                               @NotNull GsBranchBinding branchBindingToCheckout,
                               @NotNull IGsGitToolKit gitToolKit) throws GsException {
    GsAssert.getLogger().info("Checking out " + branchBindingToCheckout.getGitRef() + " as " + localBranchToCheckout + " to the working tree");

    GsRef remoteBranchToCheckout = branchBindingToCheckout.getGitRef();

    GsObjectId objectIdToCheckout = repository.resolveRefNotNull(remoteBranchToCheckout);

    GsUpdateRef.setRefToCommit(repository, localBranchToCheckout, objectIdToCheckout, true);
    GsUpdateRef.setHeadToRef(repository, localBranchToCheckout);
    GsAssert.getLogger().info("Setting " + " " + localBranchToCheckout + " to track " + branchBindingToCheckout.getGitRef());
    repository.setTrackedBranch(localBranchToCheckout, remoteId, branchBindingToCheckout);

    try {
      gitToolKit.checkout(repository, GsRefData.HEAD, true);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  /**
   * Describes local state with a reporter. On an empty start the root is reported empty at the
   * unit's revision. Otherwise createReport2 adds paths at their current revisions, deletions and
   * branches to switch. One update follows, with the URL prefix stripped from paths when there is
   * one, then one switch per branch copied from another branch.
   */
  private void fetchChanges(GsSvnRemote remote, GsRepositoryLayout layout, IGsEditor editor, boolean shouldSendCopyFrom, GsChangeSet changeSet,
                            long revision, long currentRevision, boolean startEmpty, @NotNull String prefix, IGsProgress progress) throws SVNException, GsException {
    GsFetchReporter fetchReporter = new GsFetchReporter();
    fetchReporter.setPath("", startEmpty ? revision : currentRevision, startEmpty, SVNDepth.INFINITY);

    Set<GsChange> branchesToSwitch = new HashSet<GsChange>();
    Set<GsChange> branchesToDelete = new HashSet<GsChange>();
    if (!startEmpty) {
      fetchReporter = createReport2(remote, layout, fetchReporter, branchesToSwitch, branchesToDelete, revision, currentRevision, changeSet);
    }

    IGsEditor basicFetchEditor = (prefix.length() == 0) ? editor : new GsRemovePrefixEditor(editor, prefix);
    basicFetch(remote, basicFetchEditor, shouldSendCopyFrom, branchesToDelete, revision, fetchReporter, progress);

    for (GsChange branchChange : branchesToSwitch) {
      fetchWithSwitch(remote, editor, fetchReporter, revision, branchChange.getPath(), branchChange.getCopyFromPath(),
        branchChange.getCopyFromRevision(), progress);
    }
  }

  /**
   * Fetches the first existing branch in full, then each other branch as a switch from an already
   * fetched branch, so the server sends only differences. Returns false when no branches exist at
   * the revision. The remote's latest-fetched-revision check in its matcher is off during the
   * switches and is restored even on failure.
   */
  private boolean fetchAsBranchPlusDeltas(GsSvnRemote remote, GsRepositoryLayout layout, IGsEditor editor, boolean shouldSendCopyFrom, GsChangeSet changeSet,
                                          long revision, long currentRevision, boolean startEmpty, @NotNull String prefix, IGsProgress progress)
    throws SVNException, GsException {
    List<String> existingBranches = getExistingBranches(remote, layout, revision);
    if (existingBranches == null || existingBranches.size() == 0) {
      return false;
    }

    String mainBranch = existingBranches.get(0);
    fetchMainBranch(remote, editor, shouldSendCopyFrom, revision, progress, mainBranch);

    Map<String, String> branchToCopySource = new HashMap<String, String>();
    Map<String, Long> branchToCopyRevision = new HashMap<String, Long>();
    // May remove unreadable branches from existingBranches, so the loop bound below uses the
    // reduced list.
    calculateCopySourcesAndRevisions(remote, existingBranches, revision, branchToCopySource, branchToCopyRevision);

    Set<String> fetchedBranches = new HashSet<String>();

    fetchedBranches.add(mainBranch);
    GsFetchReporter fetchReporter = new GsFetchReporter();

    remote.setCheckLatestFetchedRevisionInMatcher(false);
    try {
      // One switch per remaining branch; each pass picks the next branch and its delta base among
      // those fetched so far.
      for (int i = 1; i < existingBranches.size(); i++) {
        BranchWithDeltaBase targetBranch = getNextBranchToFetch(mainBranch, existingBranches, fetchedBranches, branchToCopySource, branchToCopyRevision);
        if (targetBranch == null) {
          break;
        }

        // Both sides of the switch are taken at the same revision, so only the differences between
        // the two branches travel.
        fetchWithSwitch(remote, editor, fetchReporter, revision, targetBranch.branch, targetBranch.deltaBaseBranch, revision, progress);
        fetchedBranches.add(targetBranch.branch);
      }
    } finally {
      remote.setCheckLatestFetchedRevisionInMatcher(true);
    }

    GsAssert.assertEquals(fetchedBranches.size(), existingBranches.size());

    return true;
  }

  /**
   * Picks an unfetched branch with known copy data and an already fetched branch to diff against.
   * With strictBranch the fetched branch must share the copy source. With strictRevision the pair
   * with the smallest gap between copy revisions wins; otherwise the last pair seen wins, or the
   * branch's own copy source as soon as that is fetched. Example: trunk and branches/a (from
   * trunk@100) fetched, branches/b from trunk@105: the strict search returns b based on a, gap 5.
   */
  private BranchWithDeltaBase getNextBranchToFetch(
    List<String> existingBranches,
    Set<String> fetchedBranches,
    Map<String, String> branchToCopySource,
    Map<String, Long> branchToCopyRevision,
    boolean strictBranch,
    boolean strictRevision) {
    String bestCandidateBranch = null;
    String bestSimilarBranch = null;
    long bestCandidateBranchCost = Long.MAX_VALUE;
    for (String branch : existingBranches) {
      if (fetchedBranches.contains(branch)) {
        continue;
      }

      String source = branchToCopySource.get(branch);
      Long revision = branchToCopyRevision.get(branch);
      if (source == null || revision == null) {
        continue;
      }

      for (Map.Entry<String, Long> entry : branchToCopyRevision.entrySet()) {
        String similarBranch = entry.getKey();
        Long similarRevision = entry.getValue();

        if (strictBranch) {
          String similarSource = branchToCopySource.get(similarBranch);
          if (similarSource == null || !similarSource.equals(source)) {
            continue;
          }
        }

        if (!fetchedBranches.contains(similarBranch)) {
          continue;
        }

        long cost;
        if (similarRevision == null) {
          cost = Long.MAX_VALUE;
        } else {
          cost = Math.abs(revision.intValue() - similarRevision.intValue());
        }

        if (!strictRevision || cost < bestCandidateBranchCost) {
          bestCandidateBranch = branch;
          bestSimilarBranch = similarBranch;
          bestCandidateBranchCost = cost;
        }
      }

      // Without the revision rule, a branch whose copy source is already fetched returns at once,
      // paired with that source.
      if (!strictRevision && fetchedBranches.contains(source)) {
        return new BranchWithDeltaBase(branch, source);
      }
    }

    if (bestCandidateBranch != null) {
      return new BranchWithDeltaBase(bestCandidateBranch, bestSimilarBranch);
    }

    return null;
  }

  /**
   * Returns null only when every branch in the list has already been fetched, since the final loop
   * accepts any unfetched branch.
   */
  private BranchWithDeltaBase getNextBranchToFetch(
    String defaultBranch,
    List<String> existingBranches,
    Set<String> fetchedBranches,
    Map<String, String> branchToCopySource,
    Map<String, Long> branchToCopyRevision
  ) {
    BranchWithDeltaBase resultingBranch;

    // If there is a branch having same copyFromPath and close copyFromRevision as
    // an already fetched branch, then return that branch
    resultingBranch = getNextBranchToFetch(existingBranches, fetchedBranches, branchToCopySource, branchToCopyRevision, true, true);
    if (resultingBranch != null) {
      return resultingBranch;
    }

    // If there is a branch having same copyFromPath as an already fetched branch,
    // then return that branch
    resultingBranch = getNextBranchToFetch(existingBranches, fetchedBranches, branchToCopySource, branchToCopyRevision, true, false);
    if (resultingBranch != null) {
      return resultingBranch;
    }

    // If there is a branch having close copyFromRevision as an already fetched branch,
    // then return that branch and use that already fetched branch as the base for the delta
    resultingBranch = getNextBranchToFetch(existingBranches, fetchedBranches, branchToCopySource, branchToCopyRevision, false, true);
    if (resultingBranch != null) {
      return resultingBranch;
    }

    // Otherwise take any branch not fetched yet and use the default branch as the base for the delta
    for (String branch : existingBranches) {
      if (fetchedBranches.contains(branch)) {
        continue;
      }

      return new BranchWithDeltaBase(branch, defaultBranch);
    }

    // Found nothing...
    return null;
  }

  private void calculateCopySourcesAndRevisions(
    GsSvnRemote remote,
    List<String> existingBranches,
    long revision,
    Map<String, String> branchToCopySource,
    Map<String, Long> branchToCopyRevision) throws GsException, SVNException {
    String urlPrefix = remote.getUrlPrefix();

    Set<String> unavailableBranches = new HashSet<String>();

    SVNRepository svnRepository = remote.createOrReuseSvnRepository();
    for (String existingBranch : existingBranches) {
      final List<SVNLogEntry> logEntries = new ArrayList<SVNLogEntry>();
      try {
        svnRepository.log(new String[]{existingBranch}, 1L, revision, /*discoverChangePaths*/true, /*strictNode*/true, 1L, new ISVNLogEntryHandler() {
          public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
            logEntries.add(logEntry);
          }
        });
      } catch (SVNAuthenticationException e) {
        GsAssert.getLogger().info("Branch \"" + existingBranch + "\" is not available, skip it");
        unavailableBranches.add(existingBranch);
      }

      if (logEntries.size() == 0) {
        continue;
      }

      SVNLogEntry svnLogEntry = logEntries.get(0);
      Map<String, SVNLogEntryPath> changedPaths = svnLogEntry.getChangedPaths();
      // Log paths are absolute with a leading slash, so the branch's own change is looked up as
      // "/" plus prefix plus branch.
      SVNLogEntryPath svnLogEntryPath = changedPaths.get("/" + GsPathUtil.concat(urlPrefix, existingBranch));
      if (svnLogEntryPath != null) {
        String copyPath = svnLogEntryPath.getCopyPath();
        if (copyPath != null) {
          copyPath = copyPath.substring("/".length());
          if (GsPathUtil.isAncestor(copyPath, urlPrefix, true)) {
            copyPath = GsPathUtil.diffPath(urlPrefix, copyPath);

            branchToCopyRevision.put(existingBranch, svnLogEntryPath.getCopyRevision());
            branchToCopySource.put(existingBranch, copyPath);
          }
        }
      }
    }

    // Unavailable branches are dropped from all three collections. Copy sources pointing at them
    // are redirected to the fetch binding's branch if it still exists, or else to the first
    // remaining branch, so every delta base can be fetched.
    if (unavailableBranches.size() > 0) {
      for (String unavailableBranch : unavailableBranches) {
        existingBranches.remove(unavailableBranch);
        branchToCopySource.remove(unavailableBranch);
        branchToCopyRevision.remove(unavailableBranch);
      }

      GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
      GsBranchBinding fetchBinding = layout.getFetchBinding();

      String anySvnBranch = fetchBinding == null ? null : fetchBinding.getSvnBranch();
      if (anySvnBranch != null && !existingBranches.contains(anySvnBranch)) {
        anySvnBranch = null;
      }

      if (anySvnBranch == null) {
        anySvnBranch = existingBranches.get(0);
      }

      for (Map.Entry<String, String> entry : branchToCopySource.entrySet()) {
        if (unavailableBranches.contains(entry.getValue())) {
          entry.setValue(anySvnBranch);
        }
      }
    }
  }

  /**
   * Reports every parent of the main branch at revision and the branch itself as absent, so the
   * update sends the branch in full and leaves other paths untouched.
   */
  private void fetchMainBranch(GsSvnRemote remote, IGsEditor editor, boolean shouldSendCopyFrom,
                               long revision, IGsProgress progress, String mainBranch) throws GsException, SVNException {
    GsFetchReporter fetchReporter = new GsFetchReporter();

    Iterable<String> parents = GsPathUtil.walkParentPaths(mainBranch, /*startDepth*/0, /*visitPath*/false);
    for (String parent : parents) {
      fetchReporter.setPath(parent, revision);
    }

    fetchReporter.deletePath(mainBranch);

    basicFetch(remote, editor, shouldSendCopyFrom, Collections.<GsChange>emptySet(), revision, fetchReporter, progress);
  }

  /**
   * Runs one Subversion update to revision, driven by the reporter. Deleted branches are
   * registered with the force-visit editor so that their removal is visited. Cancellation is
   * polled through the progress object.
   */
  private void basicFetch(GsSvnRemote remote, IGsEditor editor, boolean shouldSendCopyFrom,
                          Set<GsChange> branchesToDelete, long revision, GsFetchReporter fetchReporter, IGsProgress progress) throws GsException, SVNException {
    fetchReporter.printReport(GsAssert.getLogger());

    GsForceVisitEditor forceVisitEditor = new GsForceVisitEditor(editor);
    for (GsChange deleteBranchChange : branchesToDelete) {
      forceVisitEditor.addPathEntry(deleteBranchChange);
    }

    ISVNEditor svnEditor = new GsSvnEditor(forceVisitEditor);
    ISVNEditor cancelableEditor = SVNCancellableEditor.newInstance(svnEditor, new GsSvnCanceller(progress), SVNDebugLog.getDefaultLog());

    SVNRepository svnRepository = remote.createOrReuseSvnRepository();
    svnRepository.update(revision, null, SVNDepth.INFINITY, shouldSendCopyFrom, fetchReporter, cancelableEditor);
  }

  /**
   * Turns a unit's changes into a report of local state. Changes are first reduced to layout level
   * and then to top-level changes. Passes then set ancestor revisions, collect branch deletions,
   * handle replaced or copied paths above branch level, and handle changes at branch roots. A path
   * reported absent is sent in full, a path set at currentRevision is compared, and a branch added
   * to branchesToSwitch is fetched afterwards by a switch.
   */
  private GsFetchReporter createReport2(@NotNull GsSvnRemote remote, @NotNull GsRepositoryLayout layout, @NotNull GsFetchReporter fetchReporter,
                                        @NotNull Set<GsChange> branchesToSwitch, @NotNull Set<GsChange> branchesToDelete, long revision, long currentRevision,
                                        @NotNull GsChangeSet changeSet) throws GsException {
    changeSet = filterOutNonLayChanges(changeSet, layout);

    Set<GsChange> topLevelChanges = getTopLevelChanges(changeSet);

    // Set latest revisions for ancestor paths, so that unchanged paths shall not be updated
    for (GsChange topLevelChange : topLevelChanges) {
      // Ancestors are reported at the new revision so the update treats untouched siblings as
      // already current.
      if (!isRecursiveChange(topLevelChange) && layout.bindingBySvnBranch(topLevelChange.getPath()) == null) {
        // Non-recursive changes outside of branch paths need no ancestor paths to be reported
        continue;
      }

      Iterable<String> parentPaths = GsPathUtil.walkParentPaths(topLevelChange.getPath(), /*startDepth*/0, /*visitPath*/false);
      for (String parentPath : parentPaths) {
        // revision, not currentRevision; we do not want to modify unchanged paths
        fetchReporter.setPath(parentPath, revision);
      }
    }

    // Here, we process branches deletion
    for (GsChange topLevelChange : topLevelChanges) {
      if (!topLevelChange.isDeleted()) {
        continue;
      }

      // A deleted branch root goes straight to the deletion set. Deleting a directory above branch
      // level deletes each branch found under it at currentRevision.
      if (layout.bindingBySvnBranch(topLevelChange.getPath()) != null) {
        branchesToDelete.add(topLevelChange);
      } else {
        try {
          List<String> existingBranches = getExistingBranches(remote, layout, topLevelChange.getPath(), currentRevision);
          if (existingBranches != null) {
            for (String existingBranch : existingBranches) {
              branchesToDelete.add(new GsChange(existingBranch, currentRevision, 'D', /*file*/false));
            }
          }
        } catch (SVNException e) {
          throw GsException.wrap(e);
        }
      }
    }

    // Here, we process replacing and copied entries above branch level
    // When a replacing entry occurs, we compare all branches
    // under the replaced entry on both the old and new revision whenever possible
    for (GsChange topLevelChange : topLevelChanges) {
      if (!isRecursiveChange(topLevelChange)) {
        continue;
      }

      if (topLevelChange.isDeleted()) {
        continue;
      }

      if (layout.bindingBySvnBranch(topLevelChange.getPath()) != null) {
        // This is a branch, it's processed elsewhere
        continue;
      }

      if (!topLevelChange.isAdded() && !topLevelChange.isModified()) {
        if (topLevelChange.isReplaced()) {
          // Branches existing only before the replacement are deleted, branches existing only
          // after it are reported as missing, branches existing in both are compared
          try {
            // Example: old branches {A, B} and new {B, C} give A deleted, C reported absent and
            // sent in full, and B compared at currentRevision.
            Set<String> existingOldBranches = new HashSet<String>(getExistingBranches(remote, layout, topLevelChange.getPath(), currentRevision));
            Set<String> existingNewBranches = new HashSet<String>(getExistingBranches(remote, layout, topLevelChange.getPath(), revision));

            Set<String> deletedBranches = new HashSet<String>(existingOldBranches.size());
            Set<String> addedBranches = new HashSet<String>(existingNewBranches.size());
            Set<String> replacedBranches = new HashSet<String>(existingOldBranches.size());

            deletedBranches.addAll(existingOldBranches);
            deletedBranches.removeAll(existingNewBranches);

            addedBranches.addAll(existingNewBranches);
            addedBranches.removeAll(existingOldBranches);

            replacedBranches.addAll(existingOldBranches);
            replacedBranches.removeAll(deletedBranches);

            for (String deletedBranch : deletedBranches) {
              branchesToDelete.add(new GsChange(deletedBranch, currentRevision, 'D', /*file*/false));
            }

            for (String addedBranch : addedBranches) {
              Iterable<String> parentPaths = GsPathUtil.walkParentPaths(addedBranch, GsPathUtil.getDepth(topLevelChange.getPath()), false);
              for (String parentPath : parentPaths) {
                // Update affected latest revisions paths for ancestors of newly added branches,
                // so other entries are unchanged
                fetchReporter.setPath(parentPath, revision);
              }

              fetchReporter.deletePath(addedBranch);
            }

            for (String replacedBranch : replacedBranches) {
              Iterable<String> parentPaths = GsPathUtil.walkParentPaths(replacedBranch, GsPathUtil.getDepth(topLevelChange.getPath()), false);
              for (String parentPath : parentPaths) {
                // Update affected latest revisions paths for ancestors of replaced branches,
                // so other entries are unchanged
                fetchReporter.setPath(parentPath, revision);
              }

              fetchReporter.setPath(replacedBranch, currentRevision);
            }
          } catch (SVNException e) {
            throw GsException.wrap(e);
          }
        }

        // As "updates" of such branches shall be processed elsewhere, skip these entries
        continue;
      }

      GsAssert.assertNotNull(Boolean.valueOf(topLevelChange.hasCopyFromEvenDisabled()));

      // For an added or copied directory above branch level, each branch under it is switched from
      // the matching branch below the copy source when that exists as a directory at the copy
      // revision. Otherwise the branch is reported absent. Example: "dir" copied from "old"@80
      // maps branch "dir/x" to "old/x"@80.
      try {
        List<String> existingBranches = getExistingBranches(remote, layout, topLevelChange.getPath(), revision);
        if (existingBranches != null) {
          for (String existingBranch : existingBranches) {
            GsBranchBinding copyFromBranchBinding = null;

            if (topLevelChange.hasCopyFrom()) {
              // Map the branch to the corresponding path below the copy source
              String relativeBranchPath = GsPathUtil.diffPath(topLevelChange.getPath(), existingBranch);
              String copyFromPath = GsPathUtil.concat(topLevelChange.getCopyFromPathEvenDisabled(), relativeBranchPath);

              copyFromBranchBinding = layout.bindingBySvnBranch(copyFromPath);
            }

            long copyFromRevision = topLevelChange.getCopyFromRevision();
            if (copyFromBranchBinding != null && !existsPath(remote, copyFromBranchBinding.getSvnBranch(), copyFromRevision)) {
              copyFromBranchBinding = null;
            }

            if (copyFromBranchBinding != null) {
              branchesToSwitch.add(new GsChange(
                existingBranch,
                copyFromBranchBinding != null ? revision : -1L,
                copyFromBranchBinding != null ? copyFromBranchBinding.getSvnBranch() : null,
                copyFromRevision, 'A', false));
            } else {
              // Unnecessary to compare changes between old branches and the new branches,
              // as the latest revision of un-changed paths is equal to revision,
              // we only need to delete the new branches
              Iterable<String> parentPaths = GsPathUtil.walkParentPaths(existingBranch, GsPathUtil.getDepth(topLevelChange.getPath()), false);
              for (String parentPath : parentPaths) {
                // Update affected latest revisions paths for ancestors of newly added branches,
                // so other entries are unchanged
                fetchReporter.setPath(parentPath, revision);
              }

              fetchReporter.deletePath(existingBranch);
            }
          }
        }
      } catch (SVNException e) {
        throw GsException.wrap(e);
      }
    }

    // The last pass handles changes at branch roots. Recursive replacements are compared against
    // currentRevision, and additions or copies from another branch go to branchesToSwitch; other
    // additions are reported absent. Non-recursive additions are reported absent and modifications
    // are compared.
    for (GsChange topLevelChange : topLevelChanges) {
      if (layout.bindingBySvnBranch(topLevelChange.getPath()) == null) {
        // For such cases, svn does not need us to set latest revision of topLevelChange,
        // as changes inside the path shall trigger the increment
        continue;
      }

      // As changes within branches shall trigger latest revision increment of its ancestors, we only need
      // to compare (or call "delete") topLevelChange path or its branch paths
      if (isRecursiveChange(topLevelChange)) {
        if (topLevelChange.isDeleted()) {
          // branches to delete has been processed before
          continue;
        }

        if (!topLevelChange.isAdded() && !topLevelChange.isModified()) {
          if (topLevelChange.isReplaced()) {
            fetchReporter.setPath(topLevelChange.getPath(), currentRevision);
          }

          continue;
        }

        // Here, we have copied and simple adding cases
        boolean hasCopyFromBranch = topLevelChange.hasCopyFrom();
        if (hasCopyFromBranch) {
          hasCopyFromBranch = layout.bindingBySvnBranch(topLevelChange.getCopyFromPath()) != null;
        }

        if (hasCopyFromBranch) {
          branchesToSwitch.add(topLevelChange);
        } else {
          fetchReporter.deletePath(topLevelChange.getPath());
        }

        continue;
      }

      if (topLevelChange.isAdded()) {
        fetchReporter.deletePath(topLevelChange.getPath());
      } else if (topLevelChange.isModified()) {
        fetchReporter.setPath(topLevelChange.getPath(), currentRevision);
      }
    }

    return fetchReporter;
  }

  @NotNull
  private static GsChangeSet filterOutNonLayChanges(@NotNull GsChangeSet changeSet, @NotNull GsRepositoryLayout layout) {
    GsChangeSet filteredChangeSet = new GsChangeSet();

    for (String changedPath : changeSet.getChangedPaths()) {
      GsChange change = changeSet.getChange(changedPath);

      if (layout.anyAncestorMaybeMatches(changedPath, /*canBeInParentBranches*/false)) {
        // The path is at or above branch level, keep the change as is
        filteredChangeSet.addChange(change);
      } else {
        // A change within a branch is reduced to a modification of the branch itself
        GsBranchBinding branchBinding = layout.bindingBySvnPath(changedPath);
        if (branchBinding != null && changeSet.getChange(branchBinding.getSvnBranch()) == null) {
          filteredChangeSet.addChange(new GsChange(branchBinding.getSvnBranch(), change.getRevision(), 'M', /*file*/false));
        }
      }
    }

    return filteredChangeSet;
  }

  @NotNull
  private static Set<GsChange> getTopLevelChanges(@NotNull GsChangeSet changeSet) {
    Map<String, GsChange> topLevelChanges = new HashMap<String, GsChange>();

    for (String changedPath : changeSet.getChangedPaths()) {
      GsChange change = changeSet.getChange(changedPath);

      boolean parentChangeFound = false;
      Iterable<String> parentPaths = GsPathUtil.walkParentPaths(changedPath, /*startDepth*/0, false);
      for (String parentPath : parentPaths) {
        GsChange parentChange = topLevelChanges.get(parentPath);

        if (parentChange != null && isRecursiveChange(parentChange)) {
          parentChangeFound = true;
          break;
        }
      }

      if (!parentChangeFound) {
        topLevelChanges.put(changedPath, change);

        if (isRecursiveChange(change)) {
          Iterator<Map.Entry<String, GsChange>> iterator = topLevelChanges.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<String, GsChange> entry = iterator.next();
            String childPath = entry.getKey();

            if (GsPathUtil.isAncestor(childPath, changedPath, true)) {
              iterator.remove();
            }
          }
        }
      }
    }

    return new HashSet<GsChange>(topLevelChanges.values());
  }

  /**
   * Marks changes whose whole subtree may differ: replaced, deleted, or copied, with the copy
   * source counted even when disabled.
   */
  private static boolean isRecursiveChange(@NotNull GsChange change) {
    return change.isReplaced() || change.isDeleted() || change.hasCopyFromEvenDisabled();
  }

  private GsFetchReporter createReport(GsSvnRemote remote, GsRepositoryLayout layout, GsFetchReporter fetchReporter, Set<GsChange> branchesToSwitch,
                                       Set<GsChange> branchesToDelete, long revision, long currentRevision, GsChangeSet changeSet) throws GsException {
    Set<String> changedPaths = changeSet.getChangedPaths();
    for (String path : changedPaths) {
      GsBranchBinding branchBinding = layout.bindingBySvnPath(path);
      if (branchBinding == null) {
        if (layout.anyAncestorMaybeMatches(path, /*canBeInParentBranches*/false)) {
          boolean parentWasAdded = maybeSetLatestRevisionForParentPaths(fetchReporter, revision, changeSet, path);
          if (parentWasAdded) {
            // Favor ADD over DELETE
            continue;
          }

          GsChange change = changeSet.getChange(path);
          boolean maybeParentWasDeleted = maybeParentWasDeleted(path, change, layout);

          if (maybeParentWasDeleted) {
            // Happens when branch is deleted: just enumerate branches and mark them as deleted.
            try {
              List<String> existingBranches = getExistingBranches(remote, layout, path, currentRevision);
              for (String existingBranch : existingBranches) {
                branchesToDelete.add(new GsChange(existingBranch, currentRevision, 'D', /*file*/false));
              }
            } catch (SVNException e) {
              throw GsException.wrap(e);
            }
          } else {
            if (change.hasCopyFromEvenDisabled()) {
              if (change.isAdded() || change.isModified()) {
                // Path added with a copy source: report it as missing
                if (path.length() > 0) {
                  fetchReporter.deletePath(path);
                }
              } else if (change.isReplaced()) {
                fetchReporter.setPath(path, currentRevision);
              }
            }
          }
        }

        continue;
      }

      String branchBindingPath = branchBinding.getSvnBranch();
      if (branchBindingPath.length() == 0) {
        break;
      }

      GsChange branchChange = changeSet.getChange(branchBindingPath);

      boolean parentWasAdded = maybeSetLatestRevisionForParentPaths(fetchReporter, revision, changeSet, branchBindingPath);
      if (parentWasAdded) {
        // Favor ADD over DELETE
        continue;
      }

      if (branchChange != null && branchChange.isDeleted()) {
        branchesToDelete.add(branchChange);
      } else if (branchChange != null && branchChange.isAdded()) {
        boolean hasCopyFromBranch = branchChange.hasCopyFrom();
        if (hasCopyFromBranch) {
          hasCopyFromBranch = layout.bindingBySvnBranch(branchChange.getCopyFromPath()) != null;
        }

        if (hasCopyFromBranch) {
          // Copied from another branch: exclude it here, it is fetched by a switch
          fetchReporter.setPath(branchBindingPath, revision, false, SVNDepth.EXCLUDE);
          branchesToSwitch.add(branchChange);
        } else {
          // It's an add
          fetchReporter.deletePath(branchBindingPath);
        }
      } else {
        fetchReporter.setPath(branchBindingPath, currentRevision);
      }
    }

    return fetchReporter;
  }

  private boolean maybeParentWasDeleted(@NotNull String path, @NotNull GsChange change, @NotNull GsRepositoryLayout layout) {
    return change.isDeleted() && layout.anyAncestorMaybeMatches(path, /*canBeInParentBranches*/true);
  }

  private boolean maybeSetLatestRevisionForParentPaths(GsFetchReporter fetchReporter, long revision, GsChangeSet changeSet, String path) {
    // Reports the parent paths at revision; stops and returns true at a parent added with a copy source
    boolean parentWasAdded = false;
    Iterable<String> parentWalk = GsPathUtil.walkParentPaths(path, /*startDepth*/0, /*visitPath*/false);
    for (String parent : parentWalk) {
      GsChange parentChange = changeSet.getChange(parent);
      if (parentChange != null && parentChange.hasCopyFromEvenDisabled() && (parentChange.isAdded() || parentChange.isModified())) {
        parentWasAdded = true;
        break;
      }

      fetchReporter.setPath(parent, revision);
    }

    return parentWasAdded;
  }

  /**
   * Returns false when the check itself fails, logging the error, so callers treat an unreadable
   * source as a non-directory.
   */
  private boolean isDirectory(GsSvnRemote remote, String copyFromPath, long copyFromRevision) {
    try {
      SVNRepository svnRepository = remote.createOrReuseSvnRepository();

      return svnRepository.checkPath(copyFromPath, copyFromRevision) == SVNNodeKind.DIR;
    } catch (SVNException e) {
      GsAssert.getLogger().error("Unable to check whether " + copyFromPath + " is a file or directory: " + e.getMessage(), e);

      return false;
    } catch (GsException e) {
      GsAssert.getLogger().error("Unable to check whether " + copyFromPath + " is a file or directory: " + e.getMessage(), e);

      return false;
    }
  }

  /**
   * Fetches branchPath as a switch. The reporter claims the whole tree is copyFromPath at
   * copyFromRevision, and the server sends the difference to branchPath at revision. The sub-path
   * editor places the result under branchPath, and the force-visit entry registers the branch as
   * added with that copy source. The reporter is cleared first, so one instance can serve many
   * switches.
   */
  private void fetchWithSwitch(GsSvnRemote remote, IGsEditor editor, GsFetchReporter fetchReporter, long revision,
                               String branchPath, String copyFromPath, long copyFromRevision, IGsProgress progress) throws GsException, SVNException {
    GsAssert.assertNotNull(copyFromPath);

    fetchReporter.clear();
    fetchReporter.setPath("", copyFromRevision, false, SVNDepth.INFINITY);

    GsForceVisitEditor forceVisitSwitchEditor = new GsForceVisitEditor(editor);
    GsSubPathEditor subPathEditor = new GsSubPathEditor(forceVisitSwitchEditor, branchPath);
    ISVNEditor svnSwitchEditor = new GsSvnEditor(subPathEditor);
    ISVNEditor cancelableSwitchEditor = SVNCancellableEditor.newInstance(svnSwitchEditor, new GsSvnCanceller(progress), SVNDebugLog.getDefaultLog());

    forceVisitSwitchEditor.addPath(branchPath, false, true, copyFromPath, copyFromRevision);

    GsSvnUrl switchedUrl = remote.getUrl().appendPath(branchPath, false);

    // The session is rooted at the copy source, and the update target URL points at the branch,
    // which makes this call a switch.
    SVNRepository branchSwitchRepository = remote.createRepository(copyFromPath, true);
    fetchReporter.printReport(GsAssert.getLogger());
    GsAssert.getLogger().debug("Switch from " + branchSwitchRepository.getLocation() + " to " + switchedUrl);

    try {
      branchSwitchRepository.update(switchedUrl.url(), revision, null, SVNDepth.INFINITY, fetchReporter, cancelableSwitchEditor);
    } catch (SVNException e) {
      // A path-syntax failure is ignored when the copy source is not a directory at the copy
      // revision, and the branch is then left as the editors saw it.
      if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_PATH_SYNTAX
        && !isDirectory(remote, copyFromPath, copyFromRevision)
      ) {
        // The copy source is not a directory, ignore the failure
        return;
      } else {
        throw e;
      }
    }
  }

  /**
   * Decides whether an entry's copies can be sent as copies. It returns true if the entry is
   * flagged, or if any copy source lies outside all branches, copies a branch root into a
   * non-branch path, lands outside all branches, or is rejected by the path filter. The source's
   * parent directories within its branch are checked against the filter as well.
   */
  private boolean hasCopyFromOutside(GsLogEntry logEntry, GsRepositoryLayout layout, GsPathFilter pathFilter) {
    if (logEntry.isHasCopyFromOutside()) {
      return true;
    }

    GsChangeSet changedPaths = logEntry.getChanges();
    for (String path : changedPaths.getChangedPaths()) {
      GsChange change = changedPaths.getChange(path);
      String copyFromPath = change.getCopyFromPath();
      if (copyFromPath == null) {
        continue;
      }

      GsBranchBinding copyFromBinding = layout.bindingBySvnPath(copyFromPath);
      if (copyFromBinding == null) {
        return true;
      }

      // skip copyFrom branch from predefined branch to non-predefined one
      if (layout.bindingBySvnBranch(copyFromPath) != null && layout.bindingBySvnBranch(path) == null) {
        return true;
      }

      if (layout.bindingBySvnPath(path) == null) {
        return true;
      }

      String copyFromPathWithinBranch = copyFromBinding.extractGitTreePath(copyFromPath);
      if (pathFilter.reject(copyFromBinding, copyFromPathWithinBranch, true)) {
        return true;
      }

      Iterable<String> copyFromPathParents = GsPathUtil.walkParentPaths(copyFromPathWithinBranch, /*startDepth*/1, false);
      for (String copyFromPathParent : copyFromPathParents) {
        if (pathFilter.reject(copyFromBinding, copyFromPathParent, false)) {
          return true;
        }
      }
    }

    return false;
  }

  @Nullable
  private static List<String> getExistingBranches(@NotNull GsSvnRemote remote, @NotNull GsRepositoryLayout layout, long revision) throws GsException, SVNException {
    return getExistingBranches(remote, layout, "", revision);
  }

  @NotNull
  private static List<String> getExistingBranches(@NotNull GsSvnRemote remote, @NotNull GsRepositoryLayout layout,
                                                  String rootPath, long revision) throws GsException, SVNException {
    Queue<String> existingAncestors = new LinkedList<String>();
    List<String> existingBranches = new ArrayList<String>();

    if (existsPath(remote, rootPath, revision)) {
      existingAncestors.add(rootPath);
    }

    while (existingAncestors.size() > 0) {
      String ancestorPath = existingAncestors.remove();
      List<String> childrenDirectories = getChildrenDirectories(remote, ancestorPath, revision);

      for (String childrenDirectory : childrenDirectories) {
        if (layout.bindingBySvnBranch(childrenDirectory) != null) {
          existingBranches.add(childrenDirectory);
        }

        if (layout.anyAncestorMaybeMatches(childrenDirectory, /*canBeInParentBranches*/true)) {
          existingAncestors.add(childrenDirectory);
        }
      }
    }

    return existingBranches;
  }

  /**
   * Only a directory counts as existing; a file or absent path gives false.
   */
  private static boolean existsPath(GsSvnRemote remote, String branchPath, long revision) throws GsException, SVNException {
    SVNRepository svnRepository = remote.createOrReuseSvnRepository();
    return svnRepository.checkPath(branchPath, revision) == SVNNodeKind.DIR;
  }

  @NotNull
  private static List<String> getChildrenDirectories(GsSvnRemote remote, String path, long revision) throws GsException {
    List<String> childrenPaths = new ArrayList<String>();

    SVNRepository svnRepository = remote.createOrReuseSvnRepository();
    try {
      GsAssert.getLogger().info("Getting content of \"" + path + "\" directory at revision " + revision);

      Collection children = svnRepository.getDir(path, revision, null, (Collection) null);
      if (children != null) {
        for (Object child : children) {
          SVNDirEntry childEntry = (SVNDirEntry) child;
          if (childEntry.getKind() == SVNNodeKind.DIR) {
            childrenPaths.add(GsPathUtil.concat(path, childEntry.getRelativePath()));
          }
        }
      }

      return childrenPaths;
    } catch (SVNException e) {
      if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
        return Collections.emptyList();
      }

      throw GsException.wrap(e);
    }
  }

  /**
   * A branch to fetch, paired with the already fetched branch used as its switch source.
   */
  private static class BranchWithDeltaBase {

    private final String branch;
    private final String deltaBaseBranch;

    public BranchWithDeltaBase(String branch, String deltaBaseBranch) {
      this.branch = branch;
      this.deltaBaseBranch = deltaBaseBranch;
    }
  }
  
  /**
   * One unit of work for fetchChanges. revision is the latest revision in the unit, and
   * oldRevision the revision before its first entry or -1. logEntries is used only for error
   * logging. The fetch loop adjusts sendCopyFrom before use.
   */
  private class FetchData {

    private boolean sendCopyFrom;
    private final long revision;
    private final GsChangeSet changeSet;
    private final List<GsLogEntry> logEntries;
    private final long oldRevision;
    /**
     * Range of revisions whose copies come from outside the fetched area, carried from one
     * accumulation to the next.
     */
    public IGsMetadataStorage.RevisionRange revisionRangeOfDisabledCopy;

    private FetchData(boolean sendCopyFrom, long revision, GsChangeSet changeSet, List<GsLogEntry> logEntries, long oldRevision,
                      IGsMetadataStorage.RevisionRange revisionRangeOfDisabledCopy) {
      this.sendCopyFrom = sendCopyFrom;
      this.revision = revision;
      this.changeSet = changeSet;
      this.logEntries = logEntries;
      this.oldRevision = oldRevision;
      this.revisionRangeOfDisabledCopy = revisionRangeOfDisabledCopy;
    }

    /**
     * Logs the copy flag and every entry's revision and changes at error level when a unit fails.
     */
    public void dumpToLogger() {
      StringBuilder messageBuilder = new StringBuilder();

      messageBuilder.append("sendCopyFrom=").append(sendCopyFrom).append('\n');
      for (GsLogEntry logEntry : logEntries) {
        messageBuilder.append("======").append('\n');
        messageBuilder.append('r').append(logEntry.getRevision()).append('\n');
        messageBuilder.append(logEntry.getChanges());
        messageBuilder.append("======").append('\n');
      }

      GsAssert.getLogger().error(messageBuilder.toString());
    }
  }
}
