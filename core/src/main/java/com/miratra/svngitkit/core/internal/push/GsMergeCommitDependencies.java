/*
 * Computes, for each push slice, the commits it depends on beyond its own pushable commits, plus
 * the union of those that are pushable under no ref. Per slice, the commits in the slice's range
 * of its ref's pushable list are scanned: every non-first parent of a merge is walked depth-first
 * through commits outside all pushable lists until a commit with metadata or one in a pushable
 * list stops that branch, and the first parent of the range's last commit is always added. A
 * notBelonging set shared across all slices caches commits found in no pushable list.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsPushSlice;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

public class GsMergeCommitDependencies {
    @NotNull
    private final Map<GsPushSlice, Set<GsHistoryData>> dependencies;
    private final Set<GsHistoryData> unsatisfiedDependencies;
    /**
     * Holds only immutable empty collections, so every query on it returns an empty result.
     */
    public static final GsMergeCommitDependencies DUMMY = new GsMergeCommitDependencies(
            Collections.<GsPushSlice, Set<GsHistoryData>>emptyMap(), Collections.<GsHistoryData>emptySet());

    @NotNull
    public static GsMergeCommitDependencies calculateDependencies(
            @NotNull GsRepository repository,
            @NotNull GsUnsortedPushSlices unsortedPushSlices,
            @NotNull GsPushableCommits pushableCommits
    ) throws GsException {
        Map<GsPushSlice, Set<GsHistoryData>> dependencies = new HashMap<GsPushSlice, Set<GsHistoryData>>();
        Set<GsHistoryData> notBelonging = new HashSet<GsHistoryData>();
        Set<GsHistoryData> unsatisfiedDependencies = new HashSet<GsHistoryData>();
        Collection<GsPushSlice> pushSlices = unsortedPushSlices.asCollection();
        for (GsPushSlice pushSlice : pushSlices) {
            GsAssert.getLogger().info("Calculating dependencies for " + pushSlice);
            Set<GsHistoryData> dependenciesForPushSlice =
                    getDependenciesForPushSlice(
                            repository, pushSlice, unsortedPushSlices, pushableCommits, notBelonging);
            dependenciesForPushSlice =
                    removePushableCommitsForPushSlice(
                            pushSlice, dependenciesForPushSlice, pushableCommits);

            dependencies.put(pushSlice, dependenciesForPushSlice);
            unsatisfiedDependencies =
                    collectAllDependencies(unsatisfiedDependencies, dependenciesForPushSlice);
        }

        // Commits pushable under any ref are dropped only after the loop, leaving dependencies no
        // pushable list covers; the per-slice sets still keep commits pushable under other refs.
        unsatisfiedDependencies =
                removePushableCommits(unsatisfiedDependencies, pushableCommits);

        return new GsMergeCommitDependencies(dependencies, unsatisfiedDependencies);
    }

    public GsMergeCommitDependencies(
            @NotNull Map<GsPushSlice, Set<GsHistoryData>> dependencies,
            Set<GsHistoryData> unsatisfiedDependencies) {

        this.dependencies = dependencies;
        this.unsatisfiedDependencies = unsatisfiedDependencies;
    }

    @NotNull
    public Collection<GsHistoryData> getUnsatisfiedDependencies() {
        // Read-only view over the live set.
        return Collections.unmodifiableCollection(unsatisfiedDependencies);
    }

    @NotNull
    public Collection<GsHistoryData> getDependencies(@NotNull GsPushSlice pushSlice) {
        Set<GsHistoryData> dependenciesForRef = dependencies.get(pushSlice);
        // A slice not passed to calculateDependencies, or any slice asked of DUMMY, gets an empty
        // set.
        if (dependenciesForRef == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(dependenciesForRef);
    }

    /**
     * Removes in place from the caller's set and returns that same set.
     */
    @NotNull
    private static Set<GsHistoryData> removePushableCommits(
            @NotNull Set<GsHistoryData> unsatisfiedDependencies,
            @NotNull GsPushableCommits pushableCommits) {

        Set<GsRef> refs = pushableCommits.getRefs();
        for (GsRef ref : refs) {
            List<GsHistoryData> commits = pushableCommits.getPushableCommits(ref);
            for (GsHistoryData commit : commits) {
                unsatisfiedDependencies.remove(commit);
            }
        }
        return unsatisfiedDependencies;
    }

    /**
     * Adds into the given set in place and returns it.
     */
    @NotNull
    private static Set<GsHistoryData> collectAllDependencies(
            @NotNull Set<GsHistoryData> unsatisfiedDependencies,
            @NotNull Set<GsHistoryData> dependenciesForRef) {
        for (GsHistoryData dependencyId : dependenciesForRef) {
            unsatisfiedDependencies.add(dependencyId);
        }
        return unsatisfiedDependencies;
    }

    @NotNull
    private static Set<GsHistoryData> removePushableCommitsForPushSlice(
            @NotNull GsPushSlice pushSlice,
            @NotNull Set<GsHistoryData> dependenciesForRef,
            @NotNull GsPushableCommits pushableCommits) {

        // A merge parent that lies on this same ref's pushable list is added by the walk and
        // dropped here.
        List<GsHistoryData> commits = pushableCommits.getPushableCommits(pushSlice.getRef());
        for (GsHistoryData commit : commits) {
            dependenciesForRef.remove(commit);
        }
        return dependenciesForRef;
    }

    @NotNull
    private static Set<GsHistoryData> getDependenciesForPushSlice(
            @NotNull GsRepository repository,
            @NotNull GsPushSlice pushSlice,
            @NotNull final GsUnsortedPushSlices unsortedPushSlices,
            @NotNull final GsPushableCommits pushableCommits,
            Set<GsHistoryData> notBelonging) throws GsException {
        Set<GsHistoryData> dependencies = new HashSet<GsHistoryData>();
        List<GsHistoryData> commits = pushableCommits.getPushableCommits(pushSlice.getRef());

        final GsPushSlice pushSliceAfter = unsortedPushSlices.getPushSliceAfter(pushSlice);
        int initialSkip = pushableCommits.getInitialSkip(pushSlice.getRef());
        // Slice skips and initialSkip count from the same start, so subtracting initialSkip turns
        // them into list indexes; the range ends where the next slice begins or at the list end.
        // Example: initialSkip 2, this slice's skip 2 and the next slice's skip 5 give indexes 0
        // to 2, with 2 as the last index.
        int endPos = pushSliceAfter == null ? commits.size() : pushSliceAfter.getSkip() - initialSkip;
        if (commits.size() > 0) {
            for (int i = pushSlice.getSkip() - initialSkip; i < endPos; i++) {
                GsHistoryData commit = commits.get(i);
                if (isMergeCommits(commit)) {
                    dependencies =
                            collectDependenciesForCommit(dependencies, repository, commit, pushableCommits, notBelonging);
                }
            }
            // The first parent of the range's last commit is added whether or not that commit is a
            // merge or has metadata; it leaves the slice's set only if it is in the ref's own
            // pushable list.
            dependencies = collectDependenciesForLastCommit(dependencies, commits, endPos - 1);
        }
        return dependencies;
    }

    @NotNull
    private static Set<GsHistoryData> collectDependenciesForLastCommit(
            @NotNull Set<GsHistoryData> dependencies,
            @NotNull List<GsHistoryData> commits,
            int lastCommitIndex) throws GsException {
        GsHistoryData lastCommit = commits.get(lastCommitIndex);
        if (lastCommit.getParentCount() > 0) {
            dependencies.add(lastCommit.getParent(0));
        }
        return dependencies;
    }

    @NotNull
    private static Set<GsHistoryData> collectDependenciesForCommit(
            @NotNull Set<GsHistoryData> dependencies,
            @NotNull GsRepository repository,
            @NotNull GsHistoryData commit,
            GsPushableCommits pushableCommits, Set<GsHistoryData> notBelonging) throws GsException {
        List<GsHistoryData> parents = commit.getParents();

        // Only merges reach here; the walk starts from parent 1 upward, leaving the first parent
        // out.
        GsAssert.assertTrue(parents.size() > 1);

        Stack<GsHistoryData> walkStack = new Stack<GsHistoryData>();

        for (int i = 1; i < parents.size(); i++) {
            walkStack.push(parents.get(i));
        }

        while (walkStack.size() > 0) {
            GsHistoryData currentHistoryData = walkStack.pop();
            // Already collected nodes are not walked again, so ancestry reached through several
            // merge parents is expanded once.
            if (dependencies.contains(currentHistoryData)) {
                continue;
            }

            // Three outcomes: a commit in some pushable list is added without walking further; one
            // outside all lists that has metadata is dropped and ends the branch; one outside
            // without metadata is added and its parents are pushed.
            if (!belongsToPushableBranch(pushableCommits, currentHistoryData, notBelonging)) {
                if (hasMetadata(repository, currentHistoryData)) {
                    continue;
                }

                for (GsHistoryData parent : currentHistoryData.getParents()) {
                    walkStack.push(parent);
                }
            }

            dependencies.add(currentHistoryData);
        }
        return dependencies;
    }

    private static boolean belongsToPushableBranch(GsPushableCommits pushableCommits, GsHistoryData historyData, Set<GsHistoryData> notBelonging) {
        // notBelonging caches only negative answers and lives for one calculateDependencies call,
        // spanning all slices; positive answers repeat a scan of every ref's list.
        if (notBelonging.contains(historyData)) {
            return false;
        }
        for (GsRef ref : pushableCommits.getRefs()) {
            List<GsHistoryData> commits = pushableCommits.getPushableCommits(ref);
            if (commits.contains(historyData)) {
                return true; //belongs to pushable branch
            }
        }
        notBelonging.add(historyData); // cache not belonging commits
        return false;
    }

    private static boolean hasMetadata(GsRepository repository, GsHistoryData currentHistoryData) throws GsException {
        // A commit counts as having metadata when the repository's metadata storage returns a
        // non-null entry for its id.
        return repository.getMetadataStorage().getMetadataFor(currentHistoryData.getCommitId()) != null;
    }

    private static boolean isMergeCommits(@NotNull GsHistoryData commit) throws GsException {
        return commit.getParentCount() > 1;
    }
}
