/*
 * Plans and runs the pushing of a set of refs as dcommits. buildCommands loads each ref's pushable
 * commits and rejects refs whose commit lists share a commit. It then cuts each ref into push
 * slices (a ref plus a skip count) and works out which merge commits depend on which slices. If a
 * needed commit sits only on another tracking branch that is not being pushed, it throws
 * GsBranchDependencyException; otherwise it sorts the slices into a GsPushSchedule. runCommands
 * walks that schedule in order, running one GsDCommit per slice. setSuggestCommitOwnerBranch only
 * takes effect if called before the plan is built, because the commit loader is chosen when
 * commits are loaded.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsBranchDependencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsMergeException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.IGsDCommitFactory;
import com.miratra.svngitkit.core.operations.GsDCommit;
import com.miratra.svngitkit.core.operations.GsPushSlice;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsPushDriver {

  private final GsRepository repository;
  private final Collection<GsRef> refs;
  /**
   * Per-ref skip counts handed to the commit loader by buildCommands; getUnsatisfiedDependencies
   * takes its own map instead.
   */
  private final Map<GsRef, Integer> commitsToSkip;
  /**
   * When true, it selects GsNonIntersectingCommitsLoader and forces merge dependency calculation
   * even if translateMerges is false.
   */
  private boolean suggestCommitOwnerBranch;

  public GsPushDriver(GsRepository repository, Collection<GsRef> refs) {
    this(repository, refs, Collections.<GsRef, Integer>emptyMap());
  }

  public GsPushDriver(GsRepository repository, Collection<GsRef> refs, Map<GsRef, Integer> commitsToSkip) {
    this.repository = repository;
    this.refs = refs;
    this.commitsToSkip = commitsToSkip;
    this.suggestCommitOwnerBranch = false;
  }

  public void setSuggestCommitOwnerBranch(boolean suggestCommitOwnerBranch) {
    this.suggestCommitOwnerBranch = suggestCommitOwnerBranch;
  }

  /**
   * Runs the slices strictly in schedule order. With failOnConflict true, the first
   * GsMergeException aborts the whole run. With it false, failures are collected in
   * failedLaunchData and later slices that depend on them are skipped and reported in
   * failedToPush, which may be null.
   */
  public void runCommands(GsPushSchedule pushSchedule, IGsDCommitFactory dcommitFactory, boolean failOnConflict, IGsProgress progress, @Nullable Map<GsRef, GsException> failedToPush) throws GsException {
    List<GsPushSlice> launchData = pushSchedule.getPushSlices();
    Set<GsPushSlice> failedLaunchData = new HashSet<>();
    for (GsPushSlice data : launchData) {
      // In fail-fast mode nothing can have failed yet at this point, so the dependency checks only
      // matter when failures are tolerated.
      if (!failOnConflict) {
        GsPushSlice brokenDependency = null;
        for (GsPushSlice dependency : pushSchedule.getDependencies(data)) {
          if (failedLaunchData.contains(dependency)) {
            brokenDependency = dependency;
            break;
          }
        }

        // A failed slice of the same ref also blocks this slice when its skip is greater or equal.
        // For example, a failed (A,3) blocks (A,1), since 3 >= 1, but it does not block (A,5).
        if (brokenDependency == null) {
          for (GsPushSlice failedData : failedLaunchData) {
            if (!failedData.getRef().equals(data.getRef())) {
              continue;
            }
            if (failedData.getSkip() >= data.getSkip()) {
              brokenDependency = failedData;
              break;
            }
          }
        }

        // The blocked slice is added to the failed set too, so slices depending on it are skipped
        // in turn and failure spreads transitively down the schedule.
        if (brokenDependency != null) {
          failedLaunchData.add(data);

          if (failedToPush != null) {
            failedToPush.put(data.getRef(), new GsException("Pushing " + data.getRef() + " depends on pushing " + brokenDependency.getRef()));
          }
          continue;
        }
      }

      // Only GsMergeException is caught here; any other GsException from the dcommit propagates
      // and stops the remaining slices.
      try {
        runDCommit(data, dcommitFactory, progress);
      }
      catch (GsMergeException e) {
        if (failOnConflict) {
          throw e;
        }

        failedLaunchData.add(data);

        if (failedToPush != null) {
          failedToPush.put(data.getRef(), e);
        }

        GsAssert.getLogger().error("Failed to push " + data.getRef() + " wiith skip=" + data.getSkip() + "; continuing with other refs (if any)", e);
      }
    }
  }

  /**
   * Builds a fresh schedule from the constructor's refs and skip map and runs it immediately.
   */
  public void runCommands(IGsDCommitFactory dcommitFactory, boolean failOnConflict, boolean translateMerges, IGsProgress progress, Map<GsRef, GsException> failedToPush) throws GsException {
    runCommands(buildCommands(translateMerges), dcommitFactory, failOnConflict, progress, failedToPush);
  }

  /**
   * Repeats the analysis of buildCommands with the given skip map, but without the intersection
   * check. Instead of throwing, it returns the slices on other tracking branches that hold commits
   * the pushed merges need, or an empty set.
   */
  public Collection<GsPushSlice> getUnsatisfiedDependencies(Map<GsRef, Integer> commitsToSkip, boolean translateMerges) throws GsException {
    GsPushableCommits pushableCommits = loadPushableCommits(refs, commitsToSkip);

    /* build launch queue */
    GsUnsortedPushSlices unsortedPushSlices = splitIntoSlices(pushableCommits, translateMerges);
    GsMergeCommitDependencies mergeCommitDependencies = calculateDependencies(unsortedPushSlices, pushableCommits, translateMerges);

    Collection<GsHistoryData> unsatisfiedDependencies = mergeCommitDependencies.getUnsatisfiedDependencies();
    if (unsatisfiedDependencies.size() > 0) {
      // Other refs are the tracking branches minus the refs being pushed. They are loaded with no
      // skips, so their whole pushable history is searched.
      Collection<GsRef> otherConfiguredRefs = getOtherConfiguredRefs(repository.getTrackingBranches(), refs);
      GsPushableCommits otherPushableCommits = loadPushableCommits(otherConfiguredRefs, Collections.emptyMap());
      return findUnsatisfiedDependencies(otherPushableCommits, unsatisfiedDependencies);
    }
    return Collections.emptySet();
  }

  public GsPushSchedule buildCommands(boolean translateMerges) throws GsException {
    GsPushableCommits pushableCommits = loadPushableCommits(refs, commitsToSkip);
    // Throws on the first commit found in two pushed refs, before any slicing is done.
    checkForNonIntersection(pushableCommits);
    GsAssert.getLogger().info("Pushable commits loaded");

    /* build launch queue */
    GsUnsortedPushSlices unsortedPushSlices = splitIntoSlices(pushableCommits, translateMerges);
    GsAssert.getLogger().info("Push slices detected");

    GsMergeCommitDependencies mergeCommitDependencies = calculateDependencies(unsortedPushSlices, pushableCommits, translateMerges);
    GsAssert.getLogger().info("Push dependencies calculated");
    Collection<GsHistoryData> unsatisfiedDependencies = mergeCommitDependencies.getUnsatisfiedDependencies();
    if (unsatisfiedDependencies.size() > 0) {
      Collection<GsRef> otherConfiguredRefs = getOtherConfiguredRefs(repository.getTrackingBranches(), refs);
      GsPushableCommits otherPushableCommits = loadPushableCommits(otherConfiguredRefs, Collections.emptyMap());
      Collection<GsPushSlice> dependencies = findUnsatisfiedDependencies(otherPushableCommits, unsatisfiedDependencies);

      // Unsatisfied commits that are not pushable on any other tracking branch produce no slice
      // here, so the build continues despite them.
      if (dependencies.size() > 0) {
        throw new GsBranchDependencyException(dependencies);
      }
    }

    GsPushSlicesDependencies pushSlicesDependencies = GsPushSlicesDependencies.calculateDependencies(unsortedPushSlices, pushableCommits, mergeCommitDependencies);
    GsAssert.getLogger().info("Push slices dependencies calculated");

    GsPushSchedule pushSchedule = GsPushSchedule.sortByDependencies(unsortedPushSlices, pushSlicesDependencies);
    GsAssert.getLogger().info("Push schedule created");

    // The optimized schedule keeps only the last slice of each consecutive run of the same ref.
    GsPushSchedule optimizedPushSchedule = pushSchedule.createOptimizedSchedule();
    GsAssert.getLogger().info("Push schedule optimized");
    return optimizedPushSchedule;
  }

  private GsPushableCommits loadPushableCommits(Collection<GsRef> refs, Map<GsRef, Integer> commitsToSkip) throws GsException {
    // A new loader is created on every call, so the current value of suggestCommitOwnerBranch is
    // used each time.
    IGsPushableCommitsLoader pushableCommitsLoader = createPushableCommitsLoader();
    return pushableCommitsLoader.loadPushableCommits(refs, commitsToSkip);
  }

  private IGsPushableCommitsLoader createPushableCommitsLoader() {
    if (suggestCommitOwnerBranch) {
      return new GsNonIntersectingCommitsLoader(repository);
    } else {
      return new GsPushableCommitsLoader(repository);
    }
  }

  /**
   * The dcommit receives the slice's ref and its absolute skip count.
   */
  private void configureDCommit(GsDCommit dcommit, GsPushSlice launchData) {
    dcommit.setRef(launchData.getRef());
    dcommit.setCommitsToSkip(launchData.getSkip());
  }

  private GsDCommit createDCommit(GsPushSlice launchData, IGsDCommitFactory dcommitFactory) {
    GsDCommit dcommit = dcommitFactory.createDCommit(launchData.getRef());
    configureDCommit(dcommit, launchData);
    return dcommit;
  }

  /**
   * Any GsException from checkAndRun propagates to runCommands, which decides whether to swallow
   * it.
   */
  private void runDCommit(GsPushSlice launchData, IGsDCommitFactory dcommitFactory, IGsProgress progress) throws GsException {
    GsDCommit dcommit = createDCommit(launchData, dcommitFactory);
    dcommit.checkAndRun(progress);
  }

  @NotNull
  private GsMergeCommitDependencies calculateDependencies(@NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits, boolean translateMerges) throws GsException {
    // When merges are neither translated nor used to suggest owner branches, the repository is not
    // analysed and the DUMMY instance is returned.
    if (!translateMerges && !suggestCommitOwnerBranch) {
      return GsMergeCommitDependencies.DUMMY;
    }
    return GsMergeCommitDependencies.calculateDependencies(repository, unsortedPushSlices, pushableCommits);
  }

  /**
   * Compares every pushed ref against every other one, so each pair is checked in both directions.
   */
  private void checkForNonIntersection(@NotNull GsPushableCommits pushableCommits) throws GsException {
    Set<GsRef> refs = pushableCommits.getRefs();
    for (GsRef ref : refs) {
      Collection<GsRef> otherRefs = getOtherRefs(refs, ref);
      checkForNonIntersectionWithOtherRefs(ref, pushableCommits.getPushableCommits(ref), otherRefs, pushableCommits);
    }
  }

  @NotNull
  private Collection<GsPushSlice> findUnsatisfiedDependencies(@NotNull GsPushableCommits pushableCommits, @NotNull Collection<GsHistoryData> unsatisfiedDependencies) {
    Set<GsPushSlice> pushSlices = new HashSet<>();

    for (GsRef ref : pushableCommits.getRefs()) {
      List<GsHistoryData> commits = pushableCommits.getPushableCommits(ref);
      for (GsHistoryData commit : commits) {
        for (GsHistoryData unsatisfiedDependency : unsatisfiedDependencies) {
          if (commit.equals(unsatisfiedDependency)) {
            // The skip is always 0, meaning the whole branch, whatever the position of the
            // matching commit.
            pushSlices.add(new GsPushSlice(ref, 0));
          }
        }
      }
    }

    return pushSlices;
  }

  @NotNull
  private Collection<GsRef> getOtherConfiguredRefs(@NotNull Collection<GsRef> trackingBranches, @NotNull Collection<GsRef> refs) {
    Set<GsRef> otherConfiguredRefs = new HashSet<>();
    otherConfiguredRefs.addAll(trackingBranches);
    otherConfiguredRefs.removeAll(refs);
    return otherConfiguredRefs;
  }

  @NotNull
  private GsUnsortedPushSlices splitIntoSlices(@NotNull GsPushableCommits pushableCommits, boolean translateMerges) throws GsException {
    GsUnsortedPushSlices unsortedPushSlices = new GsUnsortedPushSlices();

    Set<GsRef> refs = pushableCommits.getRefs();
    for (GsRef ref : refs) {
      if (translateMerges) {
        int[] skips = splitCommitsForRef(ref, pushableCommits);
        for (int skip : skips) {
          unsortedPushSlices.add(new GsPushSlice(ref, skip));
        }
      } else {
        int skip = pushableCommits.getInitialSkip(ref);
        unsortedPushSlices.add(new GsPushSlice(ref, skip));
      }
    }
    return unsortedPushSlices;
  }

  @NotNull
  private int[] splitCommitsForRef(@NotNull GsRef ref, @NotNull GsPushableCommits pushableCommits) throws GsException {
    ArrayList<Integer> skips = new ArrayList<>();

    List<GsHistoryData> commits = pushableCommits.getPushableCommits(ref);
    int initialSkip = pushableCommits.getInitialSkip(ref);
    int counter = 0;
    int skip = 0;
    for (final GsHistoryData commit : commits) {
      if (counter == skip) {
        skips.add(skip + initialSkip);
      }
      if(commit.getParentCount() > 1) {
        skip = counter + 1;
      }

      counter++;
    }
    return toArray(skips);
  }

  @NotNull
  private int[] toArray(@NotNull ArrayList<Integer> skips) {
    int[] result = new int[skips.size()];
    for (int i = 0; i < skips.size(); ++i) {
      result[i] = skips.get(i);
    }
    return result;
  }

  /**
   * Commits are matched with GsHistoryData.equals through a linear List.contains. The message
   * names the first shared commit found.
   */
  private void checkForNonIntersectionWithOtherRefs(@NotNull GsRef ref, @NotNull List<GsHistoryData> commits, @NotNull Collection<GsRef> otherRefs, @NotNull GsPushableCommits pushableCommits) throws GsException {
    for (GsRef otherRef : otherRefs) {
      List<GsHistoryData> otherCommits = pushableCommits.getPushableCommits(otherRef);
      for (GsHistoryData commit : commits) {
        if (otherCommits.contains(commit)) {
          throw new GsException("Cannot push a " + ref + " and " + otherRef + " at the same time: their commits intersect (e.g. " + commit.getCommitId() + ")");
        }
      }
    }
  }

  @NotNull
  private Collection<GsRef> getOtherRefs(@NotNull Collection<GsRef> refs, @NotNull GsRef ref) {
    Set<GsRef> otherRefs = new HashSet<>();
    otherRefs.addAll(refs);
    otherRefs.remove(ref);
    return otherRefs;
  }

}
