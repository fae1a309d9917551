/*
 * Walks back from a head commit along first parents and yields the commits that carry no svn
 * metadata, stopping at the first commit that does. When the iterator reaches such a commit, it
 * stores that commit and its metadata on the walk, and setMetadataMessage resolves the matching
 * remote config and branch binding. Those values therefore exist only after an iteration has
 * reached a fetched commit, or after resolveConfigIfNull has chosen the single configured remote.
 * skipUncommitted and findLastFetchedCommit run a full iteration just to fill this state. Each
 * iterator() call starts again from the head but writes into the same walk fields.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.log.GsIterator;
import com.miratra.svngitkit.core.internal.log.IGsIterable;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsUncommittedWalk implements IGsIterable<RevCommit> {
  /**
   * Set by the iterator when it reaches a commit with metadata; null while no such commit has been
   * found.
   */
  private RevCommit latestFetchedCommit;
  private GsMetadataMessage metadataMessage;
  private GsBranchBinding branchBinding;
  private GsSvnRemoteConfig remoteConfig;
  private final GsObjectId headCommitId;
  private final GsRepository repository;
  /**
   * Set only by resolveConfigIfNull, and takes priority over the metadata URL in getSvnUrl.
   */
  private GsSvnUrl svnUrl;

  public GsUncommittedWalk(GsRepository repository, GsObjectId headCommitId) {
    this.repository = repository;
    this.headCommitId = headCommitId;
  }

  /**
   * If the head commit cannot be mapped, an empty iterator is returned instead of throwing, so
   * skipUncommitted then returns 0 and leaves the state unchanged.
   */
  public IGsIterator<RevCommit> iterator() {
    RevCommit revHeadCommit;
    try {
      revHeadCommit = repository.mapCommit(headCommitId);
    } catch (GsException e) {
      return new GsIterator<>(Collections.<RevCommit>emptyList().iterator());
    }
    return new GsUncommittedIterator(this, repository, revHeadCommit);
  }

  public RevCommit getLatestFetchedCommit() {
    return latestFetchedCommit;
  }

  public void setLatestFetchedCommit(RevCommit latestFetchedCommit) {
    this.latestFetchedCommit = latestFetchedCommit;
  }

  /**
   * The metadata is stored before the lookup, so if no remote matches it and the exception is
   * thrown, the previous remote config and branch binding stay in place.
   */
  public void setMetadataMessage(GsMetadataMessage metadataMessage) throws GsException {
    this.metadataMessage = metadataMessage;
    GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByMetadata(metadataMessage);
    if (branchBindingRemoteConfig == null) {
      throw new GsException("Metadata url " + metadataMessage.getSvnUrl() + " doesn't correspond to any remote");
    }
    this.remoteConfig = branchBindingRemoteConfig.getConfig();
    this.branchBinding = branchBindingRemoteConfig.getBranch();
  }

  @Nullable
  public GsBranchBinding getBranchBinding() {
    return branchBinding;
  }

  @Nullable
  public GsSvnRemoteConfig getRemoteConfig() {
    return remoteConfig;
  }

  @NotNull
  public GsSvnRemoteConfig getRemoteConfigNotNull() throws GsException {
    checkForNotNullConfig();
    return remoteConfig;
  }

  /**
   * Only valid once an iteration has reached a fetched commit and set the metadata.
   */
  public long getRevision() {
    GsAssert.assertNotNull(metadataMessage);
    return metadataMessage.getRevision();
  }

  public boolean hasNoFetchedCommits() {
    return latestFetchedCommit == null;
  }

  /**
   * Returns the URL resolved by {@link #resolveConfigIfNull()}, or the URL of the metadata otherwise.
   */
  public GsSvnUrl getSvnUrl() {
    GsAssert.assertNotNull(metadataMessage);
    return svnUrl == null ? metadataMessage.getSvnUrl() :
        svnUrl;
  }

  /**
   * Runs a full walk; returns null when no commit on the first-parent chain has metadata.
   */
  public RevCommit findLastFetchedCommit() throws GsException {
    skipUncommitted();
    return latestFetchedCommit;
  }

  /**
   * Counts the commits before the first fetched one: for head, then A, then fetched B, it returns
   * 2 and records B as the latest fetched commit.
   */
  public int skipUncommitted() throws GsException {
    int count = 0;
    for (IGsIterator<RevCommit> iterator = iterator(); iterator.hasNext(); ) {
      RevCommit revCommit = iterator.next();
      count++;
      GsAssert.getLogger().trace("Visiting commit " + revCommit.toObjectId());
    }
    return count;
  }

  /**
   * Both the binding and the config must be set, whether by metadata or by resolveConfigIfNull.
   */
  public void checkForNotNullConfig() throws GsException {
    if (branchBinding != null && remoteConfig != null) {
      return;
    }

    throw new GsException("The repository at " + repository.getRepositoryArea().getWorkTree() +
        " has no fetched commit or its signature doesn't correspond to any remote");
  }

  /**
   * Returns true at once if both values are already known. Otherwise it takes the only configured
   * remote, its fetch binding, and a URL made from the remote's formal URL plus the binding's svn
   * branch.
   */
  public boolean resolveConfigIfNull() throws GsException {
    if (branchBinding != null && remoteConfig != null) {
      return true;
    }

    GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    Collection<GsSvnRemoteConfig> remoteConfigs = repositoryConfiguration.getAllRemoteConfigs();
    // With zero or several remotes there is no single choice, so it only logs and returns false.
    if (remoteConfigs.size() != 1) {
      GsAssert.getLogger().error("The repository at " + repository.getRepositoryArea().getWorkTree() +
          " has no fetched commit and it's " +
          "impossible to select a correct remote");
      return false;
    }
    Iterator<GsSvnRemoteConfig> remoteConfigIterator = remoteConfigs.iterator();
    GsAssert.assertTrue(remoteConfigIterator.hasNext());
    remoteConfig = remoteConfigIterator.next();
    if (remoteConfig == null) {
      return false;
    }

    branchBinding = remoteConfig.getRepositoryLayout().getFetchBinding();
    if (branchBinding == null) {
      return false;
    }
    svnUrl = remoteConfig.getFormalUrl().appendPath(branchBinding.getSvnBranch(), false);
    return branchBinding != null;
  }

  /**
   * Uses one-step lookahead: currentCommit is the next commit to examine, and nextCommit holds a
   * commit already examined but not yet returned.
   */
  public static class GsUncommittedIterator implements IGsIterator<RevCommit> {
    public static final Iterator<RevCommit> EMPTY = new Iterator<RevCommit>() {
      public boolean hasNext() {
        return false;
      }

      public RevCommit next() {
        return null;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

    private final GsUncommittedWalk parent;
    private final GsRepository repository;
    private RevCommit nextCommit;
    private RevCommit currentCommit;

    public GsUncommittedIterator(GsUncommittedWalk parent, GsRepository repository, RevCommit startCommit) {
      this.parent = parent;
      this.repository = repository;
      this.nextCommit = null;
      this.currentCommit = startCommit;
    }

    /**
     * Loads and caches the next commit, so repeated hasNext calls do not advance the walk.
     */
    public boolean hasNext() throws GsException {
      return loadNextCommit() != null;
    }

    /**
     * Clearing the cache lets the following call move on to the next commit.
     */
    public RevCommit next() throws GsException {
      RevCommit commit = loadNextCommit();
      if (commit != null) {
        nextCommit = null;
      }
      return commit;
    }

    private RevCommit loadNextCommit() throws GsException {
      RevCommit commit;

      if (nextCommit != null) {
        return nextCommit;
      }

      if (currentCommit == null) {
        return null;
      }
      nextCommit = currentCommit;
      // Only the first parent is followed, so merged side branches are never visited; a root
      // commit ends the walk.
      RevCommit revCommit = currentCommit.getParentCount() == 0 ? null : currentCommit.getParent(0);
      if (revCommit != null) {
        try {
          currentCommit = repository.mapCommit(GsObjectId.fromObjectId(revCommit));
        } catch (GsException e) {
          // Drops the cached commit so that a failed step does not return it later.
          nextCommit = null;
          throw e;
        }
      } else {
        currentCommit = null;
      }

      GsMetadataMessage metadata = repository.getMetadataStorage().getMetadataFor(GsObjectId.fromObjectId
          (nextCommit));
      final boolean isFromSvn = metadata != null;
      // A commit with metadata counts as fetched: it is recorded on the walk instead of being
      // returned, and returning null makes hasNext false.
      if (isFromSvn) {
        parent.setMetadataMessage(metadata);
        parent.setLatestFetchedCommit(nextCommit);
        nextCommit = null;
        // reached out to fetched commits
        return null;
      }
      commit = nextCommit;

      return commit;
    }
  }
}
