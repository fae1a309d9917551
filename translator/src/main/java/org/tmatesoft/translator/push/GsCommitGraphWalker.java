/*
 * Lists the commits a push must translate from a repository's commit graph, using the difference
 * between an old and a new reference snapshot. One JGit walk object is reused through stages. A
 * merge-base stage answers fast-forward checks. Then come the pushable commits between new and old
 * heads, then the unpushed commits that old head history had hidden, then the already pushed
 * parents at the edge. Each call to next returns one node and moves to the next stage when the
 * current one runs out, so fast-forward checks must come before the first next. Node details and
 * pushed state are computed once per commit, guarded by flags kept across every reset.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;

public class GsCommitGraphWalker {

    /**
     * Stages of the reused walk, in the order next moves through them; the LOAD_ALL variant starts
     * from the skipped commits without hiding any old head history.
     */
    private enum WalkType {
        MERGE_BASE_WALK,
        PUSHABLE_COMMITS_WALK,
        SKIPPED_COMMITS_WALK,
        SKIPPED_COMMITS_WALK_LOAD_ALL,
        BOUNDARY_COMMITS_WALK
    }

    /**
     * Gives the pushed state of a commit; processPushedCommitInfo consults it at most once per
     * commit.
     */
    private final IGsPushedCommitDetector pushedCommitDetector;
    /**
     * Handed to each commit's processNodeInfo from CommitBodyFetcher while that commit passes the
     * filter.
     */
    private final List<IGsCommitGraphPathProcessor> pathProcessors;

    private final GsCommitGraphSnapshot newSnapshot;
    private final GsCommitGraphSnapshot oldSnapshot;
    private final GsCommitGraphReferenceDiff referenceDiff;
    /**
     * When true, an old head that is referenced by a branch or a modified tag but is not yet
     * pushed aborts the walk with an IOException.
     */
    private final boolean failOnInvalidOldSnapshot;

    /**
     * All four fields hold the same Walk instance, since init returns this; at most one of them is
     * non-null at any time, and that one names the current stage.
     */
    private Walk mergeBaseWalk;
    private Walk pushableCommitsWalk;
    private Walk skippedCommitsWalk;
    private Walk boundaryCommitsWalk;

    public GsCommitGraphWalker(@NotNull GsRepository repository, @NotNull IGsPushedCommitDetector pushedCommitDetector, @NotNull List<IGsCommitGraphPathProcessor> pathProcessors, @NotNull GsCommitGraphSnapshot newSnapshot, @NotNull GsCommitGraphSnapshot oldSnapshot, @NotNull GsCommitGraphReferenceDiff referenceDiff, boolean failOnInvalidOldSnapshot) throws IOException {
        this.pushedCommitDetector = pushedCommitDetector;
        this.pathProcessors = pathProcessors;
        this.newSnapshot = newSnapshot;
        this.oldSnapshot = oldSnapshot;
        this.referenceDiff = referenceDiff;
        this.failOnInvalidOldSnapshot = failOnInvalidOldSnapshot;

        // The merge-base stage needs no setup, so detectNonFastForwardUpdates can use this walk
        // right away.
        mergeBaseWalk = new Walk(repository).init(WalkType.MERGE_BASE_WALK);
        pushableCommitsWalk = null;
        skippedCommitsWalk = null;
        boundaryCommitsWalk = null;
    }

    /**
     * Returns the next commit node to push, or null when every stage is done. Each block drains
     * its stage and then falls through into the next one; the stage changes only when the current
     * stage returns null. Callers therefore see pushable commits first, then skipped ones, then
     * boundary ones, each group in topological order.
     */
    public GsCommitGraphNodeBuilder next() throws IOException {
        if (mergeBaseWalk != null) {
            pushableCommitsWalk = mergeBaseWalk.init(WalkType.PUSHABLE_COMMITS_WALK);
            mergeBaseWalk = null;
        }
        if (pushableCommitsWalk != null) {
            final GsCommitGraphNodeBuilder nextPushableNode = pushableCommitsWalk.next();
            if (nextPushableNode != null) {
                return nextPushableNode;
            }
            // Must run before the switch: new heads left uninteresting by the pushable stage are
            // only recorded as skipped here, and the skipped stage starts from that set.
            pushableCommitsWalk.detectSkippedHeads();
            skippedCommitsWalk = pushableCommitsWalk.init(WalkType.SKIPPED_COMMITS_WALK);
            pushableCommitsWalk = null;
        }
        if (skippedCommitsWalk != null) {
            GsCommitGraphNodeBuilder nextSkippedNode = skippedCommitsWalk.next();
            if (nextSkippedNode != null) {
                return nextSkippedNode;
            }
            // Commits returned in this stage may have registered further skipped parents, so one
            // more pass starts from them. If that pass returns nothing because old head history
            // hides them, a pass that marks nothing uninteresting is tried.
            if (skippedCommitsWalk.hasSkippedCommits()) {
                skippedCommitsWalk = skippedCommitsWalk.init(WalkType.SKIPPED_COMMITS_WALK);
                nextSkippedNode = skippedCommitsWalk.next();
                if (nextSkippedNode == null) {
                    skippedCommitsWalk = skippedCommitsWalk.init(WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL);
                    nextSkippedNode = skippedCommitsWalk.next();
                }
            }
            if (nextSkippedNode != null) {
                return nextSkippedNode;
            }
            // Boundary commits registered by the pushable and skipped stages carry over, because
            // the maps belong to the one reused walk object.
            boundaryCommitsWalk = skippedCommitsWalk.init(WalkType.BOUNDARY_COMMITS_WALK);
            skippedCommitsWalk = null;
        }
        if (boundaryCommitsWalk != null) {
            GsCommitGraphNodeBuilder nextBoundaryNode = boundaryCommitsWalk.next();
            if (nextBoundaryNode != null) {
                return nextBoundaryNode;
            }
            // A boundary commit can stay unreturned when it is an ancestor of another boundary
            // commit's parent that was marked uninteresting; a new pass starts from the ones that
            // remain and must return at least one.
            if (boundaryCommitsWalk.hasBoundaryNodes()) {
                boundaryCommitsWalk = boundaryCommitsWalk.init(WalkType.BOUNDARY_COMMITS_WALK);
                nextBoundaryNode = boundaryCommitsWalk.next();
                GsAssert.assertNotNull(nextBoundaryNode, "Failed to traverse boundary commits: " + boundaryCommitsWalk.boundaryCommits.keySet());
            }
            return nextBoundaryNode;
        }
        return null;
    }

    /**
     * Releases the walk of the current stage; because every field refers to one Walk instance, at
     * most one release call is made here.
     */
    public void dispose() {
        if (mergeBaseWalk != null) {
            mergeBaseWalk.dispose();
        }
        if (pushableCommitsWalk != null) {
            pushableCommitsWalk.dispose();
        }
        if (skippedCommitsWalk != null) {
            skippedCommitsWalk.dispose();
        }
        if (boundaryCommitsWalk != null && boundaryCommitsWalk != pushableCommitsWalk) {
            boundaryCommitsWalk.dispose();
        }
    }

    /**
     * Collects references whose update is not a fast-forward: every deleted reference, and every
     * moved reference whose old commit is not an ancestor of its new one. Created references are
     * never included. Works only before the first next call, which nulls the merge-base walk. The
     * result keeps the order of the reference diff.
     */
    public Set<GsCommitGraphReference> detectNonFastForwardUpdates() throws GsException, IOException {
        if (mergeBaseWalk == null) {
            throw new GsException("Internal error: non-fast-forward update check can not be performed after commit graph traversal");
        }
        // Clears walk state left by an earlier call, so each merge check starts fresh.
        mergeBaseWalk.reset();

        final Set<GsCommitGraphReference> nonFastForwardModifications = new LinkedHashSet<>();
        for (Map.Entry<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> e : referenceDiff.getReferenceModifications().entrySet()) {
            final GsCommitGraphReference reference = e.getKey();
            final GsCommitGraphReferenceDiff.ReferenceModification modification = e.getValue();
            if (modification.isDeleted()) {
                nonFastForwardModifications.add(reference);
            } else if (modification.isMoved()) {
                if (!isFastForwardModification(mergeBaseWalk, modification)) {
                    nonFastForwardModifications.add(reference);
                }
            }
        }
        return nonFastForwardModifications;
    }

    /**
     * True when the old commit is reachable from the new one. Example: old A and new B whose
     * parent is A gives true; new C on a line that split off before A gives false.
     */
    private boolean isFastForwardModification(RevWalk revWalk, GsCommitGraphReferenceDiff.ReferenceModification modification) throws IOException {
        // A moved reference is expected to carry both ids; the assertion fails otherwise.
        final GsObjectId oldCommitId = GsAssert.assertNotNull(modification.getOldCommitId());
        final GsObjectId newCommitId = GsAssert.assertNotNull(modification.getNewCommitId());

        final RevCommit oldCommit = revWalk.parseCommit(oldCommitId.toObjectId());
        final RevCommit newCommit = revWalk.parseCommit(newCommitId.toObjectId());
        return revWalk.isMergedInto(oldCommit, newCommit);
    }

    /**
     * RevWalk whose commit objects are GsCommitGraphNodeBuilder instances; init switches it
     * between stages, while flags and the skipped and boundary maps stay with the object across
     * stages.
     */
    private class Walk extends RevWalk {
        @NotNull
        private WalkType walkType = WalkType.MERGE_BASE_WALK;
        @NotNull
        private final RevFlag processedNodeAttributes = newFlag("processed node attributes");
        @NotNull
        private final RevFlag processedPushedCommitInfo = newFlag("processed pushed commit info");

        @NotNull
        private final Map<GsObjectId,RevFlag> commitFlags = new HashMap<GsObjectId, RevFlag>();

        @NotNull
        private Map<GsObjectId, GsCommitGraphNodeBuilder> skippedCommits = new HashMap<GsObjectId, GsCommitGraphNodeBuilder>();

        @NotNull
        private Map<GsObjectId, GsCommitGraphNodeBuilder> boundaryCommits = new HashMap<GsObjectId, GsCommitGraphNodeBuilder>();

        private Walk(GsRepository repository) {
            super(repository.getGitRepository());
        }

        /**
         * Resets and configures this walk for the given stage and returns this, so callers keep
         * the same object under a new field.
         */
        private Walk init(WalkType walkType) throws IOException {
            if (walkType == WalkType.MERGE_BASE_WALK) {
                // nothing to initialize
            } else if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
                initPushableCommitsWalk();
            } else if (walkType == WalkType.SKIPPED_COMMITS_WALK) {
                initSkippedCommitsWalk(true);
            } else if (walkType == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
                initSkippedCommitsWalk(false);
            } else if (walkType == WalkType.BOUNDARY_COMMITS_WALK) {
                initBoundaryCommitsWalk();
            } else {
                throw new GsAssertException("Unknown walk type " + walkType);
            }
            this.walkType = walkType;
            return this;
        }

        private void initPushableCommitsWalk() throws IOException {
            // Keeps only the two processed flags and drops the merge-base stage's marks; the
            // per-head flags do not exist yet at this point.
            resetRetain(new RevFlag[] {
                    processedNodeAttributes,
                    processedPushedCommitInfo
            });
            CommitBodyFetcher commitBodyFetcher = new CommitBodyFetcher(processedNodeAttributes);
            // Node info is computed inside the filter because setRetainBody(false) lets the walk
            // drop each body after filtering.
            setRevFilter(commitBodyFetcher);
            sort(RevSort.TOPO);
            setRetainBody(false);
            markPushableCommits();
        }

        /**
         * Starts from the new heads and hides the history of pushed old heads, so the walk yields
         * commits reachable only from the new side.
         */
        private void markPushableCommits() throws IOException {
            markPushableStart();
            markPushableEnd();
        }

        @Override
        public void markStart(RevCommit c) throws IOException {
            super.markStart(c);
        }

        @Override
        public void markUninteresting(RevCommit c) throws IOException {
            super.markUninteresting(c);
        }

        private void markPushableStart() throws IOException {
            // A new head is a start when any of its references is a branch or a modified tag.
            // Example: a head referenced only by an unchanged tag is not started, but the same
            // head also on a branch is. A head with no direct references is never started.
            for (GsObjectId headId : newSnapshot.getHeadIds()) {
                final Set<GsCommitGraphReference> newReferences = newSnapshot.getDirectReferences(headId);

                boolean mark = false;
                for (GsCommitGraphReference newReference : newReferences) {
                    if (newReference.isTag()) {
                        //referenced by tag that did not move - do not push it
                        if (referenceDiff.isNotModifiedReference(newReference)) {
                            continue;
                        }
                    }
                    mark = true;
                }
                if (mark) {
                    final RevCommit node = parseCommit(headId.toObjectId());
                    if (node == null) {
                        throw new IOException("Missing commit object " + headId.toString());
                    }
                    markStart(node);
                }
            }
        }

        private void markPushableEnd() throws IOException {
            //old heads whose references were updated are flagged first, the others follow
            final List<GsObjectId> commits = new LinkedList<GsObjectId>();
            // updated is set by any modified reference, tag or not, and decides the head's place
            // in the list; mark uses the same tag rule as markPushableStart.
            for (GsObjectId headId : oldSnapshot.getHeadIds()) {
                final Set<GsCommitGraphReference> oldReferences = oldSnapshot.getDirectReferences(headId);
                boolean mark = false;
                boolean updated = false;
                for (GsCommitGraphReference oldReference : oldReferences) {
                    if (referenceDiff.isNotModifiedReference(oldReference)) {
                        //do nothing
                    } else {
                        updated = true;
                    }

                    if (oldReference.isTag()) {
                        //referenced by tag that did not move - do not push it
                        if (referenceDiff.isNotModifiedReference(oldReference)) {
                            continue;
                        }
                    }
                    mark = true;
                }
                if (mark) {
                    final GsCommitGraphNodeBuilder node = parseCommit(headId.toObjectId());
                    if (node == null) {
                        throw new IOException("Missing commit object " + headId.toString());
                    }
                    if (updated) {
                        // Updated heads go to the front, so they receive flags before flag
                        // allocation can fail.
                        commits.add(0, headId);
                    } else {
                        commits.add(headId);
                    }

                    //process pushed revision info
                    processPushedCommitInfo(node);
                    // Pushed old heads hide their history. An unpushed one stays visible and,
                    // unless failOnInvalidOldSnapshot is set, still gets a carried flag below.
                    if (node.isPushed()) {
                        markUninteresting(node);
                    } else {
                        if (failOnInvalidOldSnapshot) {
                            if (oldReferences.isEmpty()) {
                                throw new IOException("Commit " + node.getCommitId() + " is not synchronized with SVN repository");
                            }
                            // Only the head's first reference is named in the message.
                            final GsCommitGraphReference ref = oldReferences.iterator().next();
                            throw new IOException(ref.toPrettyString() + " unexpectedly refers to commit " + node.getCommitId() + " which is not synchronized with SVN repository");
                        }
                    }
                }
            }

            //mark each old head with its own flag carried to its ancestors
            for (GsObjectId commitId : commits) {
                final GsCommitGraphNodeBuilder node = parseCommit(commitId.toObjectId());
                if (node == null) {
                    continue;
                }
                // Once a flag cannot be allocated, no later head in the list gets one. Those heads
                // are then absent from commitFlags, and the skipped stage never hides them.
                RevFlag commitFlag = newCommitFlag(commitId);
                if (commitFlag == null) {
                    // no more flags available - stop silently rather than fail the whole push
                    break;
                }
                // carry makes the walk copy this flag from the head onto the parents it reaches,
                // which lets the skipped stage test whether a commit lies below this head.
                carry(commitFlag);
                node.add(commitFlag);
            }
        }

        /**
         * Allocates a walk flag named after the head and records it in commitFlags; returns null
         * when allocation throws.
         */
        private RevFlag newCommitFlag(@NotNull GsObjectId commitId) {
            try {
                final RevFlag flag = newFlag(commitId.toString());
                if (flag != null) {
                    commitFlags.put(commitId, flag);
                }
                return flag;
            } catch (Throwable th) {
                //the walk has run out of flag bits
                return null;
            }
        }

        /**
         * Keeps every flag, including the carried head flags, so markSkippedCommits can read them;
         * when there are no skipped commits, no reset or marking happens.
         */
        private void initSkippedCommitsWalk(boolean markUninteresting) throws IOException {
            if (this.hasSkippedCommits()) {
                resetRetain(getAllFlags());
                CommitBodyFetcher commitBodyFetcher = new CommitBodyFetcher(processedNodeAttributes);
                setRevFilter(commitBodyFetcher);
                sort(RevSort.TOPO);
                setRetainBody(false);
                markSkippedCommits(markUninteresting);
            }
        }

        private RevFlagSet getAllFlags() {
            final RevFlagSet allFlags = new RevFlagSet(commitFlags.values());
            allFlags.add(processedNodeAttributes);
            allFlags.add(processedPushedCommitInfo);
            return allFlags;
        }

        /**
         * Starts from each unpushed skipped commit. An old head whose carried flag appears on any
         * such start is a descendant of it and stays visible; when markUninteresting is true,
         * every other flagged old head is hidden. Example: flags F1 from O1 and F2 from O2, with a
         * skipped start carrying only F1, hides O2 alone.
         */
        private void markSkippedCommits(boolean markUninteresting) throws IOException {
            final Set<GsObjectId> oldHeads = new HashSet<GsObjectId>(commitFlags.keySet());
            for (GsCommitGraphNodeBuilder skippedNode : skippedCommits.values()) {
                processPushedCommitInfo(skippedNode);
                if (skippedNode.isPushed()) {
                    //already pushed - nothing to walk from here
                } else {
                    markStart(skippedNode);
                    for (Map.Entry<GsObjectId, RevFlag> entry : commitFlags.entrySet()) {
                        GsObjectId commitId = entry.getKey();
                        RevFlag commitFlag = entry.getValue();
                        if (skippedNode.has(commitFlag)) {
                            oldHeads.remove(commitId);
                        }
                    }
                }
            }
            if (markUninteresting) {
                for (GsObjectId oldHead : oldHeads) {
                    final GsCommitGraphNodeBuilder node = parseCommit(oldHead.toObjectId());
                    if (node == null) {
                        throw new IOException("Missing commit object " + oldHead.toString());
                    }
                    markUninteresting(node);
                }
            }
        }

        /**
         * Retains all flags and, if any boundary commit remains, starts from those commits.
         */
        private void initBoundaryCommitsWalk() throws IOException {
            if (this.hasBoundaryNodes()) {
                resetRetain(getAllFlags());
                CommitBodyFetcher commitBodyFetcher = new CommitBodyFetcher(processedNodeAttributes);
                setRevFilter(commitBodyFetcher);
                sort(RevSort.TOPO);
                setRetainBody(false);
                markBoundaryCommits();
            }
        }

        /**
         * Each boundary commit is a start, and its parents that are not boundary commits are
         * hidden, so the walk stops at the boundary. Example: boundary B with parent P missing
         * from the map marks P uninteresting and returns B.
         */
        private void markBoundaryCommits() throws IOException {
            for (GsCommitGraphNodeBuilder boundaryNode : boundaryCommits.values()) {
                markStart(boundaryNode);
                for (int i = 0; i < boundaryNode.getParentCount(); ++i) {
                    final GsCommitGraphNodeBuilder boundaryParent = (GsCommitGraphNodeBuilder) boundaryNode.getParent(i);
                    if (!boundaryCommits.containsKey(boundaryParent.getCommitId())) {
                        markUninteresting(boundaryParent);
                    }
                }
            }
        }

        @Override
        @Nullable
        public GsCommitGraphNodeBuilder next() throws IOException {
            // The merge-base stage returns plain walk order; the other stages add pushed-state
            // checks and upkeep of the skipped and boundary maps.
            if (walkType == WalkType.MERGE_BASE_WALK) {
                return (GsCommitGraphNodeBuilder) super.next();
            } else if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
                return nextPushable();
            } else if (walkType == WalkType.SKIPPED_COMMITS_WALK || walkType == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
                return nextSkipped();
            } else if (walkType == WalkType.BOUNDARY_COMMITS_WALK) {
                return nextBoundary();
            } else {
                throw new GsAssertException("Unknown walk type " + walkType);
            }
        }

        /**
         * Returns the next commit that is not yet pushed, passing over pushed ones the walk still
         * reaches. Its parents are then sorted: a pushed parent becomes a boundary commit, and an
         * unpushed parent hidden by old head history becomes skipped, to be walked later. Example:
         * commit C with pushed parent P1 and unpushed uninteresting parent P2 registers P1 as
         * boundary and P2 as skipped.
         */
        private GsCommitGraphNodeBuilder nextPushable() throws IOException {
            GsCommitGraphNodeBuilder nodeBuilder = null;
            while (true) {
                nodeBuilder = (GsCommitGraphNodeBuilder) super.next();
                if (nodeBuilder == null) {
                    break;
                }

                processPushedCommitInfo(nodeBuilder);
                if (!nodeBuilder.isPushed()) {
                    break;
                }
            }

            if (nodeBuilder == null) {
                return null;
            }

            for (int i = 0; i < nodeBuilder.getParentCount(); ++i) {
                final GsCommitGraphNodeBuilder parent = (GsCommitGraphNodeBuilder) nodeBuilder.getParent(i);
                processPushedCommitInfo(parent);
                // boundary or skipped
                if (parent.isPushed()) {
                    registerBoundary(parent);
                } else if (parent.has(RevFlag.UNINTERESTING)) {
                    registerSkipped(parent);
                }
            }

            // A commit registered as skipped earlier is removed once returned, so the skipped
            // stage does not start from it again.
            unregisterSkipped(nodeBuilder);
            return nodeBuilder;
        }

        /**
         * Mirrors nextPushable for the skipped stage, so parents found here can add further
         * skipped or boundary commits and trigger another pass in next.
         */
        private GsCommitGraphNodeBuilder nextSkipped() throws IOException {
            GsCommitGraphNodeBuilder nextSkippedCommit = null;
            while (true) {
                final GsCommitGraphNodeBuilder nodeBuilder = (GsCommitGraphNodeBuilder) super.next();
                if (nodeBuilder == null) {
                    break;
                }
                processPushedCommitInfo(nodeBuilder);
                if (!nodeBuilder.isPushed()) {
                    nextSkippedCommit = nodeBuilder;
                    break;
                }
            }

            if (nextSkippedCommit == null) {
                return null;
            }

            for (int i = 0; i < nextSkippedCommit.getParentCount(); ++i) {
                final GsCommitGraphNodeBuilder parent = (GsCommitGraphNodeBuilder) nextSkippedCommit.getParent(i);
                processPushedCommitInfo(parent);
                // boundary or skipped
                if (parent.isPushed()) {
                    registerBoundary(parent);
                } else if (parent.has(RevFlag.UNINTERESTING)) {
                    registerSkipped(parent);
                }
            }

            unregisterSkipped(nextSkippedCommit);
            return nextSkippedCommit;
        }

        /**
         * Returns one boundary commit; every commit this stage yields must already be pushed, or
         * the assertion fails.
         */
        private GsCommitGraphNodeBuilder nextBoundary() throws IOException {
            final GsCommitGraphNodeBuilder nextBoundaryCommit = (GsCommitGraphNodeBuilder) super.next();
            if (nextBoundaryCommit != null) {
                processPushedCommitInfo(nextBoundaryCommit);
                GsAssert.assertTrue(nextBoundaryCommit.isPushed(), "Boundary commit " + nextBoundaryCommit.getCommitId() + " is not mapped to svn revision");
                // Removed so that hasBoundaryNodes tells next whether another pass is needed.
                unregisterBoundary(nextBoundaryCommit);
            }
            return nextBoundaryCommit;
        }

        /**
         * Looks up the pushed state of a commit once, guarded by a flag kept across resets. A
         * lookup failure is logged and rethrown as IOException, and the commit still counts as
         * processed, so a later call skips the lookup.
         */
        private void processPushedCommitInfo(@NotNull GsCommitGraphNodeBuilder nodeBuilder) throws IOException {
            if (!nodeBuilder.has(processedPushedCommitInfo)) {
                final GsObjectId commitId = nodeBuilder.getCommitId();
                try {
                    final GsPushedCommitInfo pushedCommitInfo = pushedCommitDetector.getPushedCommitInfo(commitId);
                    nodeBuilder.markPushed(pushedCommitInfo);
                } catch (GsException e) {
                    final String message = "Failed to map commit " + commitId + " to SVN revision";
                    TsLogger.getLogger().info(e, message);
                    throw new IOException(message, e);
                } finally {
                    // even if we failed to map commit to svn - mark it as processed
                    nodeBuilder.add(processedPushedCommitInfo);
                }
            }
        }

        /**
         * Runs once the pushable stage is drained. A new head that markPushableStart would start
         * from, is uninteresting because old head history covers it, and is not pushed becomes a
         * skipped commit.
         */
        private void detectSkippedHeads() throws IOException {
            //register new heads that were left uninteresting and are not pushed yet
            for (GsObjectId headId : newSnapshot.getHeadIds()) {
                GsCommitGraphNodeBuilder node = parseCommit(headId.toObjectId());
                if (node == null) {
                    throw new IOException("Missing commit object " + headId.toString());
                }
                final Set<GsCommitGraphReference> newReferences = newSnapshot.getDirectReferences(headId);
                boolean interesting = false;
                for (GsCommitGraphReference newReference : newReferences) {
                    if (newReference.isTag()) {
                        //referenced by tag that did not move - do not push it
                        if (referenceDiff.isNotModifiedReference(newReference)) {
                            continue;
                        }
                    }
                    interesting = true;
                }
                if (interesting) {
                    processPushedCommitInfo(node);
                    if (node.has(RevFlag.UNINTERESTING) && !node.isPushed()) {
                        registerSkipped(node);
                    }
                }
            }
        }

        private void registerSkipped(@NotNull GsCommitGraphNodeBuilder skipped) {
            skippedCommits.put(skipped.getCommitId(), skipped);
        }

        private void unregisterSkipped(@NotNull GsCommitGraphNodeBuilder skipped) {
            skippedCommits.remove(skipped.getCommitId());
        }

        public boolean hasSkippedCommits() {
            return !skippedCommits.isEmpty();
        }

        private void registerBoundary(@NotNull GsCommitGraphNodeBuilder boundary) {
            boundaryCommits.put(boundary.getCommitId(), boundary);
        }

        private void unregisterBoundary(@NotNull GsCommitGraphNodeBuilder boundary) {
            boundaryCommits.remove(boundary.getCommitId());
        }

        public boolean hasBoundaryNodes() {
            return !boundaryCommits.isEmpty();
        }

        /**
         * The narrowed return types hold because createCommit makes every commit object of this
         * walk a GsCommitGraphNodeBuilder.
         */
        @Override
        public GsCommitGraphNodeBuilder lookupCommit(AnyObjectId id) {
            return (GsCommitGraphNodeBuilder) super.lookupCommit(id);
        }

        @Override
        public GsCommitGraphNodeBuilder parseCommit(AnyObjectId id) throws IOException {
            return (GsCommitGraphNodeBuilder) super.parseCommit(id);
        }

        @Override
        protected GsCommitGraphNodeBuilder createCommit(AnyObjectId id) {
            // An id that already is a node builder becomes the commit object itself instead of a
            // new instance.
            if (id instanceof GsCommitGraphNodeBuilder) {
                return (GsCommitGraphNodeBuilder) id;
            }
            return new GsCommitGraphNodeBuilder(id);
        }
    }

    /**
     * Filter that accepts every commit. As a side effect, the first time a commit passes, it
     * computes that commit's node info with the path processors while its body is loaded.
     */
    private class CommitBodyFetcher extends RevFilter {
        private final RevFlag processedNodeAttributes;

        private CommitBodyFetcher(RevFlag processedNodeAttributes) {
            this.processedNodeAttributes = processedNodeAttributes;
        }

        @Override
        public boolean include(RevWalk walker, RevCommit cmit) throws StopWalkException, IOException {
            if (!cmit.has(processedNodeAttributes)) {
                final GsCommitGraphNodeBuilder nodeBuilder = (GsCommitGraphNodeBuilder) cmit;
                nodeBuilder.processNodeInfo(pathProcessors);
                nodeBuilder.add(processedNodeAttributes);
            }
            return true;
        }

        @Override
        public boolean requiresCommitBody() {
            return true;
        }

        @Override
        public RevFilter clone() {
            //reuse
            return this;
        }
    }

}
