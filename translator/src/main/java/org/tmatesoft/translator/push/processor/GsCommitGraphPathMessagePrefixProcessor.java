/*
 * Turns a leading branch-like prefix in a commit message into a per-node value, so the inherited
 * occurrence counting can propose a branch. createNodeAttribute extracts the prefix, checks that
 * it forms a shelf candidate and keeps that candidate's short name. The base class tallies these
 * values along a path. suggestBranchCandidates proposes a prefix only when its share of the
 * counted nodes reaches the threshold. This processor offers no shelf probability.
 */
package org.tmatesoft.translator.push.processor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphPathMessagePrefixProcessor extends GsCommitGraphPathStatProcessor {

    /**
     * Group 2 is the {branch} part just before ": ". It may follow leading spaces and an optional
     * bracketed word tag plus spaces, such as "[ui] ". A message with no ": " after that part
     * yields no prefix.
     */
    private static final GsBranchCandidate.MessagePattern PREFIX_PATTERN =
            GsBranchCandidate.compilePattern("^ *(\\[\\w+\\] *)?({branch}): .*", 2);
    /**
     * A prefix is suggested only if it appears on at least 75% of the counted nodes of a path. For
     * example, 3 of 4 gives 0.75 and passes, while 2 of 3 gives about 0.67 and does not.
     */
    private static final float PREFIX_RATE_THRESHOLD = 0.75F;

    public GsCommitGraphPathMessagePrefixProcessor(TsRepositoryLayout repositoryLayout) {
        super(repositoryLayout);
    }

    @Override
    public IGsCommitGraphPathAttribute.Type getSupportedAttributeType() {
        return IGsCommitGraphPathAttribute.Type.MESSAGE_PREFIX;
    }

    @Override
    public StatNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount) {
        String prefix = extractPrefix(nodeInfo.getMessage());
        // A null result makes the base class count this node with no occurrence, which lowers
        // every prefix's share on the path.
        if (prefix == null) {
            return null;
        }
        return new MessagePrefixNodeAttribute(prefix);
    }

    @Nullable
    public String extractPrefix(String message) {
        // A match is accepted only if tryCreateShelf builds a candidate from it, and the rating
        // passed here does not affect that check. The returned value is the candidate reference's
        // short name, not the raw matched text.
        String prefix = getPrefixPattern().apply(message);
        if (prefix != null) {
            GsBranchCandidate branchCandidate = GsBranchCandidate.tryCreateShelf(
                    prefix,
                    GsScheduledCandidateRating.NULL,
                    getRepositoryLayout());
            if (branchCandidate != null) {
                return branchCandidate.getReference().getShortName();
            }
        }
        return null;
    }

    private GsBranchCandidate.MessagePattern getPrefixPattern() {
        return PREFIX_PATTERN;
    }

    @Override
    protected float getOccurrencesThreshold() {
        return PREFIX_RATE_THRESHOLD;
    }

    @Override
    protected boolean suggestShelfProbability() {
        // Disables the base class's shelf probability, so computeShelfProbability returns null for
        // this processor.
        return false;
    }

    /**
     * Equality and hash rest only on the prefix, so equal prefixes on different nodes share one
     * counter in the base class's occurrence map.
     */
    private static class MessagePrefixNodeAttribute implements StatNodeAttribute {

        @NotNull
        private final String prefix;

        private MessagePrefixNodeAttribute(@NotNull String prefix) {
            this.prefix = prefix;
        }

        @Override
        public IGsCommitGraphPathAttribute.Type getType() {
            return IGsCommitGraphPathAttribute.Type.MESSAGE_PREFIX;
        }

        @NotNull
        @Override
        public List<GsBranchCandidate> suggestBranches(TsRepositoryLayout repositoryLayout) {
            // The candidate is rebuilt with the commit-message-prefix rating. An empty list
            // results when the layout does not yield a shelf candidate for the prefix.
            GsBranchCandidate branchCandidate = GsBranchCandidate.tryCreateShelf(
                    prefix,
                    GsScheduledCandidateRating.COMMIT_MESSAGE_PREFIX,
                    repositoryLayout);
            if (branchCandidate == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(branchCandidate);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessagePrefixNodeAttribute that = (MessagePrefixNodeAttribute) o;

            if (!prefix.equals(that.prefix)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return prefix.hashCode();
        }
    }
}
