/*
 * Loads pushable commits per ref through GsPushableCommitsLoader, then removes commits shared
 * between refs. Refs are taken one at a time and compared against those already placed in the
 * result; for a commit found in both lists, a preference decided once per pair of refs drops it
 * from the less preferred one. Deleted entries are first set to null and removed after each
 * comparison pass, so indexes stay fixed while the nested loops run.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GsNonIntersectingCommitsLoader implements IGsPushableCommitsLoader {

    private final GsPushableCommitsLoader pushableCommitsLoader;

    public GsNonIntersectingCommitsLoader(GsRepository repository) {
        pushableCommitsLoader = new GsPushableCommitsLoader(repository);
    }

    @NotNull
    public GsPushableCommits loadPushableCommits(
            @NotNull Collection<GsRef> refs,
            @NotNull Map<GsRef, Integer> commitsToSkip) throws GsException {

        GsPushableCommits pushableCommits = pushableCommitsLoader.loadPushableCommits(refs, commitsToSkip);
        return excludeIntersecting(pushableCommits);
    }

    private GsPushableCommits excludeIntersecting(GsPushableCommits pushableCommits) {
        GsPushableCommits filteredPushableCommits = new GsPushableCommits();
        Set<GsRef> refs = pushableCommits.getRefs();
        for (GsRef ref : refs) {
            List<GsHistoryData> commits = pushableCommits.getModifiablePushableCommits(ref);
            int skip = pushableCommits.getInitialSkip(ref);
            // Only refs already placed in the result are compared, so the first ref is stored
            // unchanged.
            for (GsRef filteredRef : filteredPushableCommits.getRefs()) { // already filtered
                List<GsHistoryData> filteredCommits = filteredPushableCommits.getModifiablePushableCommits(filteredRef);
                int filteredSkip = filteredPushableCommits.getInitialSkip(filteredRef);

                process(ref, skip, commits, filteredRef, filteredSkip, filteredCommits);
                deleteScheduled(filteredCommits);
            }
            deleteScheduled(commits);
            filteredPushableCommits.putPushableCommits(ref, commits, skip);
        }
        return filteredPushableCommits;
    }

    private void process(GsRef ref, int skip, List<GsHistoryData> commits, GsRef filteredRef, int filteredSkip, List<GsHistoryData> filteredCommits) {
        // Decided at the first shared commit and reused for every later one, so all overlap
        // between these two refs goes to one side.
        Boolean refIsPreferable = null;
        for (int i = skip; i < commits.size(); i++) {
            for (int j = filteredSkip; j < filteredCommits.size(); j++) {
                // Continues past entries that differ or are already null; only an equal pair falls
                // through.
                if (areTheSameCommits(commits, filteredCommits, i, j)) {
                    continue;
                }
                if (refIsPreferable == null) {
                    refIsPreferable = isPreferableToContainCommitThan(ref, filteredRef, i, j);
                }
                if (refIsPreferable) {
                    scheduleForDeletion(filteredCommits, j);
                } else {
                    scheduleForDeletion(commits, i);
                }
                // Only the first match in the filtered list is handled for each commit.
                break;
            }
        }
    }

    private boolean areTheSameCommits(List<GsHistoryData> commits, List<GsHistoryData> filteredCommits, int i, int j) {
        return commits.get(i) == null || filteredCommits.get(j) == null
                || !commits.get(i).equals(filteredCommits.get(j));
    }

    private void deleteScheduled(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o == null) {
                it.remove();
            }
        }
    }

    private void scheduleForDeletion(List<GsHistoryData> filteredCommits, int j) {
        // Null marks the entry for removal without shifting later indexes.
        filteredCommits.set(j, null);
    }

    private boolean isPreferableToContainCommitThan(GsRef ref1, GsRef ref2, int skip1, int skip2) {
        int priorityLevel1 = getScoresForContainingCommit(ref1, skip1);
        int priorityLevel2 = getScoresForContainingCommit(ref2, skip2);

        if (priorityLevel1 == priorityLevel2) {
            // On equal scores the ref whose name sorts first wins, e.g. between two tags.
            return ref1.getName().compareTo(ref2.getName()) < 0;
        }
        return priorityLevel1 > priorityLevel2;
    }

    // higher score is preferable: master always wins, tags always lose
    private int getScoresForContainingCommit(GsRef ref, int skip) {
        if (ref.isTag()) {
            return -1;
        }
        if (GsRef.MASTER.equals(ref)) {
            return Integer.MAX_VALUE;
        }
        // Other refs score by the index of the shared commit, so the ref holding it further along
        // its list wins: index 3 in one ref beats index 1 in another.
        return skip;
    }
}
