/*
 * After a commit task, recomputes the push diff so the next round starts from the reloaded pushed
 * state. applyCommittedChanges reloads the pushed snapshot and, when the task produced commits,
 * checks for two kinds of rounds that make no progress. It then rebuilds the reference diff
 * against the unchanged new snapshot and moves the tails past commits that are now pushed or
 * skipped. The pushed commit detector decides which commits count as pushed, and the optional
 * commits handler is told about each skipped or pushed node. The returned diff reuses the earlier
 * diff's head set and node objects.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.translator.push.performer.GsCommitTaskResult;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsVersion;

public class GsCommitGraphDiffEditor {

    private final GsRepository repository;
    private final IGsPushedCommitDetector pushedCommitDetector;
    private final IGsPushedSnapshotProvider pushedSnapshotProvider;
    private final GsPushCommitsHandler commitsHandler;

    public GsCommitGraphDiffEditor(
            GsRepository repository,
            IGsPushedCommitDetector pushedCommitDetector,
            IGsPushedSnapshotProvider pushedSnapshotProvider,
            GsPushCommitsHandler commitsHandler) {

        this.repository = repository;
        this.pushedCommitDetector = pushedCommitDetector;
        this.pushedSnapshotProvider = pushedSnapshotProvider;
        this.commitsHandler = commitsHandler;
    }

    public GsCommitGraphDiff applyCommittedChanges(GsCommitGraphDiff diff, GsCommitTaskResult result) throws GsException {
        // The pushed snapshot is read again from the repository because the task's commits may
        // have changed it since the diff was built.
        final GsCommitGraphSnapshot oldSnapshot = pushedSnapshotProvider.createPushedSnapshot(repository);
        // Null entries are dropped, so an all-null list counts as no commits and skips both cycle
        // checks.
        final List<SVNCommitInfo> commitsInfo = filterCommitsInfo(result.getCommitsInfo());
        if (!commitsInfo.isEmpty()) {
            final GsCommitGraphSnapshot previousOldSnapshot = diff.getOldSnapshot();
            // If commits were made but the pushed snapshot is unchanged, the next round would
            // start from the same state, so this stops with an error that lists the new revisions.
            if (oldSnapshot.equals(previousOldSnapshot)) {
                throw createInfiniteRevisionsCycleError(commitsInfo);
            }
            checkShelvesInfiniteCycle(oldSnapshot, diff, commitsInfo);
        }
        final GsCommitGraphSnapshot newSnapshot = diff.getNewSnapshot();
        final GsCommitGraphReferenceDiff referenceDiff = GsCommitGraphReferenceDiff.create(oldSnapshot, newSnapshot);
        final Set<IGsCommitGraphNode> heads = diff.getHeads();
        // Tails are recomputed from the previous ones, stepping past the commit the task was told
        // to skip and past commits now found pushed.
        final Set<IGsCommitGraphNode> tails = updateTails(diff, result.getTask().getSkipCommitId());
        return new GsCommitGraphDiff(oldSnapshot, newSnapshot, referenceDiff, heads, tails);
    }

    private void checkShelvesInfiniteCycle(GsCommitGraphSnapshot oldSnapshot, GsCommitGraphDiff diff, List<SVNCommitInfo> commitsInfo) throws GsException {
        final GsCommitGraphSnapshot previousOldSnapshot = diff.getOldSnapshot();
        // Compares the previous pushed snapshot with the reloaded one to find shelf references
        // that the task added or moved.
        final GsCommitGraphReferenceDiff refDiff = GsCommitGraphReferenceDiff.create(previousOldSnapshot, oldSnapshot);
        for (Map.Entry<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> e : refDiff.getReferenceModifications().entrySet()) {
            final GsCommitGraphReference reference = e.getKey();
            final GsCommitGraphReferenceDiff.ReferenceModification modification = e.getValue();
            if (reference.isShelf() && (modification.isAdded() || modification.isMoved())) {
                final GsObjectId commitId = modification.getNewCommitId();
                final Set<GsCommitGraphReference> newSnapshotReferences = diff.getNewSnapshot().getDirectReferences(commitId);
                // A shelf that the new snapshot also places on this commit is expected, so it is
                // passed over.
                if (newSnapshotReferences.contains(reference)) {
                    continue;
                }
                final Set<GsCommitGraphReference> oldSnapshotReferences = oldSnapshot.getDirectReferences(commitId);
                // Otherwise the shelf landed on a commit that other references in the pushed
                // snapshot also point to. Example: the shelf plus one branch gives size 2 and an
                // error, while the shelf alone gives size 1 and no error.
                if (oldSnapshotReferences.size() > 1) {
                    throw createInfiniteShelvesCycleError(commitId, reference, oldSnapshotReferences, commitsInfo);
                }
            }
        }
    }

    private List<SVNCommitInfo> filterCommitsInfo(List<SVNCommitInfo> commitsInfo) {
        if (commitsInfo == null || commitsInfo.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SVNCommitInfo> result = new ArrayList<SVNCommitInfo>(commitsInfo.size());
        for (SVNCommitInfo info : commitsInfo) {
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    private GsException createInfiniteShelvesCycleError(GsObjectId commitId, GsCommitGraphReference reference, Set<GsCommitGraphReference> allReferences, List<SVNCommitInfo> commitsInfo) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Pushed changes have not been translated due to internal error occurred after committing ");
        // Callers only pass non-empty lists. One commit reads "revision 12" and several read
        // "revisions 12, 13".
        if (commitsInfo.size() == 1) {
            final long revision = commitsInfo.get(0).getNewRevision();
            buffer.append("revision ");
            buffer.append(revision);
        } else {
            buffer.append("revisions ");
            for (Iterator<SVNCommitInfo> i = commitsInfo.iterator(); i.hasNext(); ) {
                final SVNCommitInfo commitInfo = i.next();
                buffer.append(commitInfo.getNewRevision());
                if (i.hasNext()) {
                    buffer.append(", ");
                }
            }
        }
        buffer.append("\n");
        buffer.append(reference.toPrettyString());
        buffer.append(" was unexpectedly set to commit ");
        buffer.append(commitId);
        buffer.append(" which already has the following refs:");
        // The offending shelf is left out of the listed references because the message already
        // names it.
        for (GsCommitGraphReference existedReference : allReferences) {
            if (!reference.equals(existedReference)) {
                buffer.append("\n");
                buffer.append(existedReference);
            }
        }
        buffer.append("\nPlease report this failure along with the logs to ");
        buffer.append(TsVersion.getInstance().getIssuesTrackerURL());
        return new GsException(buffer.toString());
    }

    private GsException createInfiniteRevisionsCycleError(List<SVNCommitInfo> commitsInfo) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Pushed changes have not been translated due to internal error occurred after committing ");
        if (commitsInfo.size() == 1) {
            final long revision = commitsInfo.get(0).getNewRevision();
            buffer.append("revision ");
            buffer.append(revision);
        } else {
            buffer.append("revisions ");
            for (Iterator<SVNCommitInfo> i = commitsInfo.iterator(); i.hasNext(); ) {
                final SVNCommitInfo commitInfo = i.next();
                buffer.append(commitInfo.getNewRevision());
                if (i.hasNext()) {
                    buffer.append(", ");
                }
            }
        }
        buffer.append("\nPlease report this failure along with the logs to ");
        buffer.append(TsVersion.getInstance().getIssuesTrackerURL());
        return new GsException(buffer.toString());
    }

    private Set<IGsCommitGraphNode> updateTails(GsCommitGraphDiff diff, GsObjectId skippedCommitId) throws GsException {
        // Works in rounds from the current tails toward their children. A skipped or pushed
        // candidate hands its children to the next round, and an unpushed one becomes a tail.
        // Example: tails {A}, where A is pushed with children B and C, B is pushed with child D,
        // and C and D are unpushed, gives tails {C, D}.
        final Set<IGsCommitGraphNode> tails = new LinkedHashSet<IGsCommitGraphNode>();
        final Set<GsObjectId> visited = new LinkedHashSet<GsObjectId>();
        Set<IGsCommitGraphNode> nextCandidates;
        for (Set<IGsCommitGraphNode> candidates = new LinkedHashSet<IGsCommitGraphNode>(diff.getTails()); !candidates.isEmpty(); candidates = nextCandidates) {
            nextCandidates = new LinkedHashSet<IGsCommitGraphNode>();
            for (IGsCommitGraphNode candidate : candidates) {
                // A node reached again in a later round, through a parent at another depth, is
                // processed only once. Its commit id is kept, as marking it pushed changes its hash.
                if (visited.add(candidate.getCommitId())) {
                    filterCandidate(candidate, tails, nextCandidates, skippedCommitId);
                }
            }
        }
        return tails;
    }

    private void filterCandidate(IGsCommitGraphNode candidate, Set<IGsCommitGraphNode> tails, Set<IGsCommitGraphNode> candidates, GsObjectId skippedCommitId) throws GsException {
        // The cast requires the concrete node type, because markSkipped and markPushed are called
        // on that type; any other IGsCommitGraphNode implementation throws ClassCastException
        // here.
        final GsCommitGraphNode node = (GsCommitGraphNode)candidate;
        final boolean skipped = node.getCommitId().equals(skippedCommitId);
        // The skipped commit is passed over without asking the detector, and its children become
        // candidates, so the tail moves beyond it.
        if (skipped) {
            node.markSkipped();
            candidates.addAll(node.getChildren());
            if (commitsHandler != null) {
                commitsHandler.commitSkipped(node);
            }
            return;
        }
        final GsPushedCommitInfo pushedCommitInfo = pushedCommitDetector.getPushedCommitInfo(node.getCommitId());
        // A commit the detector reports as pushed is marked with its info and announced to the
        // handler before its children are queued. A null info keeps the node as a tail.
        if (pushedCommitInfo != null) {
            node.markPushed(pushedCommitInfo);
            if (commitsHandler != null) {
                commitsHandler.commitPushed(node, createRepositoryEvent(node.getCommitId(), pushedCommitInfo));
            }
            candidates.addAll(node.getChildren());
        } else {
            tails.add(node);
        }
    }

    private TsRepositoryEvent createRepositoryEvent(@NotNull GsObjectId commitId, @NotNull GsPushedCommitInfo pushedCommitInfo) {
        // The event records the Git directory, the Git-to-SVN direction, and a binding of the
        // pushed SVN branch and revision to the commit id.
        return new TsRepositoryEvent(
                repository.getRepositoryArea().getGitDir(),
                TsTranslationDirection.GIT_TO_SVN,
                new GsCommitBinding(
                        pushedCommitInfo.getBranchBinding().getSvnBranch(),
                        pushedCommitInfo.getRevision(),
                        commitId),
                pushedCommitInfo.getRevision(),
                commitId);
    }
}
