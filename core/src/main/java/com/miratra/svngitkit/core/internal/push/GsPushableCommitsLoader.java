/*
 * For each requested ref, collects the commits found by following first parents from the ref's
 * head back to the first commit that has metadata in the repository's metadata storage, leaves out
 * a per-ref number of the newest ones, and gathers the lists into one GsPushableCommits. The
 * loader owns a GsHistoryDataLoader built over the same repository, which turns a ref into the
 * history node the walk starts from.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GsPushableCommitsLoader implements IGsPushableCommitsLoader {
  private final GsRepository repository;
  private final GsHistoryDataLoader historyDataLoader;

  public GsPushableCommitsLoader(GsRepository repository) {
    this.repository = repository;
    historyDataLoader = new GsHistoryDataLoader(repository);
  }

  @Override
  @NotNull
  public GsPushableCommits loadPushableCommits(@NotNull Collection<GsRef> refs, @NotNull Map<GsRef, Integer> commitsToSkip) throws GsException {
    GsPushableCommits pushableCommits = new GsPushableCommits();
    for(GsRef ref: refs) {
      Integer skip = commitsToSkip.get(ref);
      // A ref with no entry in the map skips nothing; the same value goes to the walk and is
      // stored alongside its result.
      int skipNotNull = skip == null ? 0 : skip;
      List<GsHistoryData> commits = loadPushableCommitsForRef(ref, skipNotNull);
      pushableCommits.putPushableCommits(ref, commits, skipNotNull);
    }
    return pushableCommits;
  }

  @NotNull
  private List<GsHistoryData> loadPushableCommitsForRef(@NotNull GsRef ref, int initialSkip) throws GsException {
    final List<GsHistoryData> commits = new ArrayList<>();
    GsHistoryData historyData = historyDataLoader.createHistoryData(ref);
    // Returns an empty list without checking the skip count when the loader yields no history data
    // for the ref.
    if (historyData == null) {
      return Collections.emptyList();
    }
    // Walk first parents until a commit with metadata, leaving out the first initialSkip commits
    int skip = initialSkip;
    // The list comes out newest first. Example: initialSkip 2 and four commits without metadata
    // above the first one with metadata drop the two newest and keep the other two. The walk also
    // stops when it runs past the root.
    while (historyData != null && !hasMetadata(historyData)) {
      if (skip != 0) {
        skip--;
      }
      else {
        commits.add(historyData);
      }
      historyData = historyData.getParent(0);
    }
    // A positive skip means the walk ended before dropping every requested commit; for example,
    // skip 3 with only two commits lacking metadata throws.
    if (skip > 0) {
      throw new GsException("Can't skip " + initialSkip + " commits for branch " + ref);
    }
    return commits;
  }

  /**
   * A commit counts as pushed once the metadata storage returns a non-null entry for its id.
   */
  private boolean hasMetadata(GsHistoryData historyData) throws GsException {
    return repository.getMetadataStorage().getMetadataFor(historyData.getCommitId()) != null;
  }
}
