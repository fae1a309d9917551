/*
 * Tracks the commit times at both ends of a commit-graph path and turns them into a shelf
 * probability and shelf names based on dates. Each node attribute holds one commit's time, and
 * each path attribute holds a first and a last time, both -1 until set. startPath and finishPath
 * copy the end nodes' times only when that node has at most one incoming path and at most one
 * parent. extendPath fills a still-unset first time from the node at commit index 1 and overwrites
 * the last time at every node. computeShelfProbability rates the span between the two times, and
 * suggestBranchCandidates names a shelf after the day or month that both times share.
 */
package org.tmatesoft.translator.push.processor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNodeAttribute;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphPathTimeProcessor implements IGsCommitGraphPathProcessor {
    /**
     * A candidate is made for each of these patterns under which both end dates print the same
     * text.
     */
    private static final String DAY_FORMAT = "dd.MM.yyyy";
    private static final String MONTH_FORMAT = "MM.yyyy";
    /**
     * One day in milliseconds (86,400,000); a span up to this is rated HIGHEST.
     */
    private static final long OPTIMAL_SHELF_PERIOD = 24L * 60L * 60L * 1000L;
    /**
     * Five days (432,000,000 ms); a span above one day and up to this is rated MEDIUM.
     */
    private static final long AVERAGE_SHELF_PERIOD = 5L * OPTIMAL_SHELF_PERIOD;

    private final TsRepositoryLayout repositoryLayout;

    public GsCommitGraphPathTimeProcessor(TsRepositoryLayout repositoryLayout) {
        this.repositoryLayout = repositoryLayout;
    }

    @Override
    public IGsCommitGraphPathAttribute.Type getSupportedAttributeType() {
        return IGsCommitGraphPathAttribute.Type.TIME;
    }

    @Nullable
    @Override
    public IGsCommitGraphNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount) {
        // The time is stored as given; suggestBranchCandidates later treats it as seconds.
        return new NodeAttribute(nodeInfo.getCommitTime());
    }

    @Override
    public IGsCommitGraphPathAttribute createPathAttribute() {
        return new PathAttribute();
    }

    @Override
    public void startPath(IGsCommitGraphPathAttribute pathAttribute, PathStartNode startNode) {
        IGsCommitGraphNodeAttribute nodeAttribute = startNode.getNodeAttribute();
        if (nodeAttribute == null) {
            return;
        }
        // A merge-like start (reached by several paths, or having several parents) leaves the
        // first time unset, so extendPath can take it from the commit at index 1 instead.
        if (startNode.getIncomingPaths().size() > 1 || startNode.getParentCount() > 1) {
            return;
        }
        final NodeAttribute timeNodeAttribute = (NodeAttribute) nodeAttribute;
        final PathAttribute timePathAttribute = (PathAttribute) pathAttribute;
        timePathAttribute.setFirstCommitTime(timeNodeAttribute.getCommitTime());
    }

    @Override
    public void extendPath(IGsCommitGraphPathAttribute pathAttribute, PathNode node) {
        IGsCommitGraphNodeAttribute nodeAttribute = node.getNodeAttribute();
        if (nodeAttribute == null) {
            return;
        }
        final NodeAttribute nodeTimeAttribute = (NodeAttribute) nodeAttribute;
        final PathAttribute pathTimeAttribute = (PathAttribute) pathAttribute;

        // Index 1 fills the first time only while it is still -1, either because startPath skipped
        // the node or because its time was not positive.
        if (node.getCommitIdx() == 1 && pathTimeAttribute.getFirstCommitTime() < 0L) {
            pathTimeAttribute.setFirstCommitTime(nodeTimeAttribute.getCommitTime());
        }

        // Every node overwrites this value, so after the walk it holds the last node's time unless
        // finishPath replaces it.
        pathTimeAttribute.setLastCommitTime(nodeTimeAttribute.getCommitTime());
    }

    @Override
    public void finishPath(IGsCommitGraphPathAttribute pathAttribute, PathEndNode endNode) {
        IGsCommitGraphNodeAttribute nodeAttribute = endNode.getNodeAttribute();
        if (nodeAttribute == null) {
            return;
        }
        // This is the same merge rule as in startPath; when it applies, the last time stays as
        // extendPath left it.
        if (endNode.getIncomingPaths().size() > 1 || endNode.getParentCount() > 1) {
            return;
        }
        final NodeAttribute nodeTimeAttribute = (NodeAttribute) nodeAttribute;
        final PathAttribute timeAttribute = (PathAttribute) pathAttribute;
        timeAttribute.setLastCommitTime(nodeTimeAttribute.getCommitTime());
    }

    @Override
    public List<GsBranchCandidate> suggestBranchCandidates(IGsCommitGraphPathAttribute attribute,
                                                           GsCommitGraphPathShelfProbability shelfProbability) {
        final PathAttribute timeAttribute = (PathAttribute) attribute;
        // If either end is still -1, no date can be compared, so the result is an empty list.
        if (timeAttribute.getFirstCommitTime() < 0 || timeAttribute.getLastCommitTime() < 0L) {
            return Collections.emptyList();
        }
        // Commit times are taken as seconds since the epoch and converted to milliseconds for
        // Date.
        final Date firstCommitDate = new Date(timeAttribute.getFirstCommitTime() * 1000L);
        final Date lastCommitDate = new Date(timeAttribute.getLastCommitTime() * 1000L);
        final List<String> formats = getDateFormats();
        final List<GsBranchCandidate> branchCandidates = new ArrayList<GsBranchCandidate>(formats.size());
        for (String format : formats) {
            // A new formatter is made for each pattern, and it uses the JVM's default time zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            final String firstCommit = dateFormat.format(firstCommitDate);
            final String lastCommit = dateFormat.format(lastCommitDate);
            // For commits on two different days of the same month, the day strings differ and are
            // skipped, while the month strings match and yield one candidate.
            if (firstCommit == null || !firstCommit.equals(lastCommit)) {
                continue;
            }
            final GsBranchCandidate branchCandidate = GsBranchCandidate.tryCreateShelf(
                    firstCommit,
                    GsScheduledCandidateRating.COMMIT_TIME_ATTRIBUTE,
                    repositoryLayout);
            // tryCreateShelf may return null for a name, and such names are dropped.
            if (branchCandidate != null) {
                branchCandidates.add(branchCandidate);
            }
        }
        return branchCandidates;
    }

    @Nullable
    @Override
    public GsCommitGraphPathShelfProbability computeShelfProbability(IGsCommitGraphPathAttribute attribute) {
        final PathAttribute timeAttribute = (PathAttribute) attribute;
        // commit times are in seconds, shelf periods in milliseconds
        final long period = (timeAttribute.getLastCommitTime() - timeAttribute.getFirstCommitTime()) * 1000L;
        // A zero or negative span (equal times, or a last time before the first) gives no
        // probability.
        if (period <= 0L) {
            return null;
        } else if (period <= OPTIMAL_SHELF_PERIOD) {
            return GsCommitGraphPathShelfProbability.HIGHEST;
        } else if (period <= AVERAGE_SHELF_PERIOD) {
            return GsCommitGraphPathShelfProbability.MEDIUM;
        } else {
            // A span longer than five days gives no shelf probability.
            return null;
        }
    }

    /**
     * The day pattern comes first, so a day candidate precedes a month candidate in the result.
     */
    private List<String> getDateFormats() {
        return Arrays.asList(DAY_FORMAT, MONTH_FORMAT);
    }

    /**
     * Immutable holder of one commit's time, made by createNodeAttribute and read in the path
     * callbacks.
     */
    private static class NodeAttribute implements IGsCommitGraphNodeAttribute {
        private final long commitTime;

        private NodeAttribute(long commitTime) {
            this.commitTime = commitTime;
        }

        public long getCommitTime() {
            return commitTime;
        }

        @Override
        public IGsCommitGraphPathAttribute.Type getType() {
            return IGsCommitGraphPathAttribute.Type.TIME;
        }
    }

    /**
     * Mutable first and last times of one path, where -1 means unset.
     */
    private static class PathAttribute implements IGsCommitGraphPathAttribute {
        private long firstCommitTime = -1L;
        private long lastCommitTime = -1L;

        public PathAttribute() {
        }

        public long getFirstCommitTime() {
            return firstCommitTime;
        }

        public void setFirstCommitTime(long firstCommitTime) {
            // A zero or negative time is ignored, so it never replaces an earlier value or the -1
            // marker.
            if (firstCommitTime > 0L) {
                this.firstCommitTime = firstCommitTime;
            }
        }

        public long getLastCommitTime() {
            return lastCommitTime;
        }

        public void setLastCommitTime(long lastCommitTime) {
            // As with the first time, values that are not positive are ignored.
            if (lastCommitTime > 0L) {
                this.lastCommitTime = lastCommitTime;
            }
        }

        @Override
        public IGsCommitGraphPathAttribute.Type getType() {
            return IGsCommitGraphPathAttribute.Type.TIME;
        }
    }
}
