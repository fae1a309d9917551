/*
 * Rates branch candidates for a path from what its start node inherits: the references pointing
 * straight at it and the candidates of the paths entering it. All work happens in startPath, so
 * createNodeAttribute, extendPath and finishPath contribute nothing. Inherited ratings are
 * weakened according to each incoming path's shelf probability, and according to whether the
 * reference is a shelf or lies outside the immortal set. They are then combined per reference,
 * filtered and compressed. Afterwards, suggestBranchCandidates adjusts the first parent's
 * candidates of a merge, and computeShelfProbability rules out a shelf for paths that have direct
 * references.
 */
package org.tmatesoft.translator.push.processor;

import com.miratra.svngitkit.core.operations.GsRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReferenceDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNodeAttribute;
import org.tmatesoft.translator.push.IGsCommitGraphPath;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphPathNaturalHistoryProcessor implements IGsCommitGraphPathProcessor {

    /**
     * A combined inherited rating with a score of 8 or less is dropped.
     */
    private static final int NATURAL_HISTORY_MINIMAL_RATING = 1 << 3;
    private static final float MORTAL_REFERENCES_RATING_DECREASE_COEFFICIENT = 0.4F;
    private static final float NATURAL_ANCESTOR_RATING_INCREASE_COEFFICIENT = 1.2F;
    /**
     * These are the score bands used by normalizeRating: scores up to 1<<14 (16384) are kept,
     * scores up to 1<<18 (262144) are scaled by 1/16, and scores above that are scaled by 1/64.
     */
    private static final int NORMAL_RATING = 1 << 14;
    private static final int OVERGROWN_RATING = 1 << 18;
    private static final float OVERGROWN_RATING_DECREASE_COEFFICIENT = 0.0625F;
    private static final int MAXIMAL_RATING = 1 << 20;
    private static final float MAXIMAL_RATING_DECREASE_COEFFICIENT = 0.015625F;

    /**
     * These are the references whose inherited candidates keep their full rating. The set is
     * computed once from the reference diff and does not change afterwards.
     */
    @NotNull
    private final Set<GsRef> immortalRefs;

    public GsCommitGraphPathNaturalHistoryProcessor(
            @NotNull GsCommitGraphReferenceDiff referenceDiff,
            @NotNull TsRepositoryLayout layout) {
        this.immortalRefs = collectImmortalRefs(referenceDiff, layout);
    }

    private static Set<GsRef> collectImmortalRefs(GsCommitGraphReferenceDiff referenceDiff, TsRepositoryLayout layout) {
        Set<GsRef> refs = new HashSet<GsRef>();
        // On an initial import, master and the layout's primary ref are treated as immortal.
        // Otherwise the immortal set is exactly the references that the diff reports as moved.
        if (isInitialImport(referenceDiff)) {
            refs.add(GsRef.MASTER);
            refs.add(layout.getPrimaryRef());
        } else {
            for (Map.Entry<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> e
                    : referenceDiff.getReferenceModifications().entrySet()) {
                if (e.getValue().isMoved()) {
                    refs.add(e.getKey().getRef());
                }
            }
        }
        return refs;
    }

    /**
     * Returns true when every modification is an addition and no reference was left unmodified. A
     * diff with no modifications and no unmodified references also counts as an initial import.
     */
    private static boolean isInitialImport(GsCommitGraphReferenceDiff referenceDiff) {
        for (GsCommitGraphReferenceDiff.ReferenceModification modification : referenceDiff.getReferenceModifications().values()) {
            if (!modification.isAdded()) {
                return false;
            }
        }
        return referenceDiff.getNotModifiedReferences().isEmpty();
    }

    @Override
    public IGsCommitGraphPathAttribute.Type getSupportedAttributeType() {
        return IGsCommitGraphPathAttribute.Type.NATURAL_HISTORY;
    }

    @Nullable
    @Override
    public IGsCommitGraphNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount) {
        return null;
    }

    @Override
    public IGsCommitGraphPathAttribute createPathAttribute() {
        return new PathAttribute();
    }

    @Override
    public void startPath(IGsCommitGraphPathAttribute pathAttribute, PathStartNode startNode) {
        PathAttribute naturalHistoryAttribute = (PathAttribute) pathAttribute;
        // The parent position and parent count are kept for suggestBranchCandidates, which treats
        // merges differently.
        naturalHistoryAttribute.parentIdx = startNode.getParentIdx();
        naturalHistoryAttribute.parentsCount = startNode.getParentCount();
        naturalHistoryAttribute.hasDirectReferences = !startNode.getDirectReferences().isEmpty();

        // Each reference pointing straight at the start node becomes a candidate with the
        // direct-reference rating, and the later steps do not change it.
        for (GsCommitGraphReference reference : startNode.getDirectReferences()) {
            GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(
                    reference,
                    GsScheduledCandidateRating.DIRECT_BRANCH_REFERENCE);
            naturalHistoryAttribute.addBranchCandidate(branchCandidate);
        }

        // One calculator per reference gathers that reference's ratings from all incoming paths,
        // so a reference inherited through several paths yields a single inherited candidate.
        Map<GsCommitGraphReference, GsScheduledCandidateRating.Calculator> candidates =
                new HashMap<GsCommitGraphReference, GsScheduledCandidateRating.Calculator>();
        for (IGsCommitGraphPath incomingPath : startNode.getIncomingPaths()) {
            int shelfProbability = incomingPath.getShelfProbability().getValue();
            for (GsBranchCandidate pathBranchCandidate : incomingPath.getBranchCandidates()) {
                GsCommitGraphReference reference = pathBranchCandidate.getReference();
                GsScheduledCandidateRating.Calculator calculator = candidates.get(reference);
                if (calculator == null) {
                    calculator = new GsScheduledCandidateRating.MaximalRatingCalculator();
                    candidates.put(reference, calculator);
                }
                GsScheduledCandidateRating branchCandidateRating = pathBranchCandidate.getRating();
                GsScheduledCandidateRating rating;
                // The first matching case wins. On a likely shelf path (shelf probability 100 or
                // more, then 50 or more), every candidate is weakened by the corrector's
                // coefficients. Otherwise shelf references get 0.8, non-immortal references get
                // 0.4, and immortal ones keep their rating. Example: if multiplyBy scales the
                // score, a mortal branch rated 1000 on a path with probability 10 enters the
                // calculator as 400.
                if (shelfProbability >= GsCommitGraphPathShelfProbability.HIGHEST.getValue()) {
                    rating = branchCandidateRating.multiplyBy(GsCommitGraphPathCorrector.HIGH_SHELF_RATING_DECREASE_COEFFICIENT);
                } else if (shelfProbability >= GsCommitGraphPathShelfProbability.MEDIUM.getValue()) {
                    rating = branchCandidateRating.multiplyBy(GsCommitGraphPathCorrector.MEDIUM_SHELF_RATING_DECREASE_COEFFICIENT);
                } else if (reference.isShelf()) {
                    rating = branchCandidateRating.multiplyBy(0.8F);
                } else if (!immortalRefs.contains(reference.getRef())) {
                    rating = branchCandidateRating.multiplyBy(MORTAL_REFERENCES_RATING_DECREASE_COEFFICIENT);
                } else {
                    rating = branchCandidateRating;
                }
                calculator.addRating(rating);
            }
        }

        for (Map.Entry<GsCommitGraphReference, GsScheduledCandidateRating.Calculator> entry : candidates.entrySet()) {
            GsScheduledCandidateRating rating = entry.getValue().calculate();
            // Inherited candidates are discarded before normalization, so a reference whose
            // combined score is 8 or below is not proposed at all.
            if (rating.getScore() <= NATURAL_HISTORY_MINIMAL_RATING) {
                continue;
            }
            GsScheduledCandidateRating normalizedRating = normalizeRating(rating);
            GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(entry.getKey(), normalizedRating);
            naturalHistoryAttribute.addBranchCandidate(branchCandidate);
        }
    }

    @NotNull
    private GsScheduledCandidateRating normalizeRating(GsScheduledCandidateRating rating) {
        if (rating.getScore() <= NORMAL_RATING) {
            return rating;
        }
        if (rating.getScore() <= OVERGROWN_RATING) {
            return rating.multiplyBy(OVERGROWN_RATING_DECREASE_COEFFICIENT).add(NORMAL_RATING);
        }
        return rating.multiplyBy(MAXIMAL_RATING_DECREASE_COEFFICIENT).add(OVERGROWN_RATING);
    }

    @Override
    public void extendPath(IGsCommitGraphPathAttribute pathAttribute, PathNode node) {
    }

    @Override
    public void finishPath(IGsCommitGraphPathAttribute pathAttribute, PathEndNode endNode) {
    }

    @Override
    public List<GsBranchCandidate> suggestBranchCandidates(IGsCommitGraphPathAttribute pathAttribute, GsCommitGraphPathShelfProbability shelfProbability) {
        PathAttribute naturalHistoryAttribute = (PathAttribute) pathAttribute;
        List<GsBranchCandidate> originalCandidates = naturalHistoryAttribute.getBranchCandidates();
        int parentsCount = naturalHistoryAttribute.parentsCount;
        int parentIdx = naturalHistoryAttribute.parentIdx;
        // For a start node with fewer than two parents, the stored list itself is returned, not a
        // copy.
        if (parentsCount < 2) {
            return originalCandidates;
        }
        List<GsBranchCandidate> result = new ArrayList<GsBranchCandidate>();
        for (GsBranchCandidate branchCandidate : originalCandidates) {
            // For a merge, only candidates on the first parent's path are adjusted: they are
            // weakened on a likely shelf path and otherwise multiplied by 1.2. Candidates of the
            // other parents pass through unchanged. HIGH (75) is below 100, so it takes the medium
            // coefficient.
            if (parentIdx == 0) {
                if (shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.HIGHEST.getValue()) {
                    result.add(branchCandidate.multiplyRatingBy(GsCommitGraphPathCorrector.HIGH_SHELF_RATING_DECREASE_COEFFICIENT));
                } else if (shelfProbability.getValue() >= GsCommitGraphPathShelfProbability.MEDIUM.getValue()) {
                    result.add(branchCandidate.multiplyRatingBy(GsCommitGraphPathCorrector.MEDIUM_SHELF_RATING_DECREASE_COEFFICIENT));
                } else {
                    result.add(branchCandidate.multiplyRatingBy(NATURAL_ANCESTOR_RATING_INCREASE_COEFFICIENT));
                }
            } else {
                result.add(branchCandidate);
            }
        }
        return result;
    }

    @Override
    public GsCommitGraphPathShelfProbability computeShelfProbability(IGsCommitGraphPathAttribute pathAttribute) {
        PathAttribute naturalHistoryAttribute = (PathAttribute) pathAttribute;
        // A path with a reference pointing directly at its start gets shelf probability NULL (0).
        // Otherwise this method returns null.
        if (naturalHistoryAttribute.hasDirectReferences) {
            return GsCommitGraphPathShelfProbability.NULL;
        }
        return null;
    }

    /**
     * Filled once by startPath. parentIdx and parentsCount stay 0 until then, and the candidate
     * list is created on first access.
     */
    private static class PathAttribute implements IGsCommitGraphPathAttribute {

        private int parentIdx;
        private int parentsCount;
        private boolean hasDirectReferences;
        private List<GsBranchCandidate> branchCandidates;

        private PathAttribute() {
            this.hasDirectReferences = false;
        }

        @Override
        public Type getType() {
            return Type.NATURAL_HISTORY;
        }

        public List<GsBranchCandidate> getBranchCandidates() {
            if (branchCandidates == null) {
                branchCandidates = new ArrayList<GsBranchCandidate>();
            }
            return branchCandidates;
        }

        private void addBranchCandidate(GsBranchCandidate branchCandidate) {
            getBranchCandidates().add(branchCandidate);
        }
    }
}
