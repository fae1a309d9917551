/*
 * Maps each push slice to the slices on other refs that must be pushed before it. For every commit
 * that GsMergeCommitDependencies reports for a slice, it searches the other pushed refs' commit
 * lists. The commit's position plus that ref's initial skip becomes an absolute skip, which
 * GsUnsortedPushSlices turns into a slice. Commits found in no other pushed ref add nothing.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.operations.GsPushSlice;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsPushSlicesDependencies {

  /**
   * Built once by calculateDependencies and never modified afterwards.
   */
  private final Map<GsPushSlice, Set<GsPushSlice>> dependencies;

  @NotNull
  public static GsPushSlicesDependencies calculateDependencies(@NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits, @NotNull GsMergeCommitDependencies mergeCommitDependencies) {
    Map<GsPushSlice, Set<GsPushSlice>> dependencies = new HashMap<>();

    Collection<GsPushSlice> pushSlices = unsortedPushSlices.asCollection();
    for (GsPushSlice pushSlice : pushSlices) {
      Set<GsPushSlice> dependenciesForRef = calculateDependenciesForPushSlice(pushSlice, unsortedPushSlices, pushableCommits, mergeCommitDependencies);
      dependencies.put(pushSlice, dependenciesForRef);
    }

    return new GsPushSlicesDependencies(dependencies);
  }

  private GsPushSlicesDependencies(@NotNull Map<GsPushSlice, Set<GsPushSlice>> dependencies) {
    this.dependencies = dependencies;
  }

  @NotNull
  private static Set<GsPushSlice> calculateDependenciesForPushSlice(@NotNull GsPushSlice pushSlice, @NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits, @NotNull GsMergeCommitDependencies mergeCommitDependencies) {
    Set<GsPushSlice> dependencies = new HashSet<>();
    Collection<GsHistoryData> dependenciesIds = mergeCommitDependencies.getDependencies(pushSlice);
    for (GsHistoryData dependencyId : dependenciesIds) {
      GsPushSlice dependencyPushSlice = calculateDependencyForCommit(dependencyId, pushSlice, unsortedPushSlices, pushableCommits);
      // A null result means the commit is in no other pushed ref or no slice was returned for it,
      // and such a commit is dropped.
      if (dependencyPushSlice != null) {
        dependencies.add(dependencyPushSlice);
      }
    }
    return dependencies;
  }

  @Nullable
  private static GsPushSlice calculateDependencyForCommit(@NotNull GsHistoryData dependencyId, @NotNull GsPushSlice pushSlice, @NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits) {
    // The slice's own ref is excluded, so dependencies within a single ref never appear here.
    Set<GsRef> otherRefs = getOtherRefs(pushSlice.getRef(), pushableCommits);
    return findDependencyInOtherRefs(dependencyId, otherRefs, unsortedPushSlices, pushableCommits);
  }

  @Nullable
  private static GsPushSlice findDependencyInOtherRefs(@NotNull GsHistoryData dependencyId, @NotNull Set<GsRef> otherRefs, @NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits) {
    // The refs come in HashSet order, and the first ref holding the commit wins.
    for (GsRef otherRef : otherRefs) {
      GsPushSlice pushSlice = findDependencyInOtherRef(dependencyId, otherRef, unsortedPushSlices, pushableCommits);
      if (pushSlice != null) {
        return pushSlice;
      }
    }
    return null;
  }

  @Nullable
  private static GsPushSlice findDependencyInOtherRef(@NotNull GsHistoryData dependencyId, @NotNull GsRef otherRef, @NotNull GsUnsortedPushSlices unsortedPushSlices, @NotNull GsPushableCommits pushableCommits) {
    List<GsHistoryData> commits = pushableCommits.getPushableCommits(otherRef);
    // The loop index is the commit's position within the ref's pushable list. For example, an
    // initial skip of 2 and a match at index 3 give an absolute skip of 5.
    for (int skip = 0; skip < commits.size(); skip++) {
      GsHistoryData commit = commits.get(skip);
      if (commit.equals(dependencyId)) {
        int resultingSkip = pushableCommits.getInitialSkip(otherRef) + skip;
        return unsortedPushSlices.getSliceForSkip(otherRef, resultingSkip);
      }
    }

    return null;
  }

  @NotNull
  private static Set<GsRef> getOtherRefs(@NotNull GsRef ref, @NotNull GsPushableCommits pushableCommits) {
    Set<GsRef> otherRefs = new HashSet<>();
    otherRefs.addAll(pushableCommits.getRefs());
    otherRefs.remove(ref);
    return otherRefs;
  }

  @NotNull
  public Collection<GsPushSlice> getDependencies(@NotNull GsPushSlice pushSlice) {
    // A slice with no entry gets an empty set. Otherwise a read-only view of the stored set is
    // returned.
    Set<GsPushSlice> dependenciesForPushSlice = dependencies.get(pushSlice);
    if (dependenciesForPushSlice == null) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableCollection(dependenciesForPushSlice);
  }

}
