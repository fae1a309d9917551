/*
 * Chooses one state per tail node, meaning a primary branch and a natural ancestor, and collects
 * the results keyed by commit id. Rules are tried first on every tail; each tail they settle is
 * stored with maximal ratings, and the target chooser may end generation there. Otherwise all
 * tails are prepared and sorted, then handled one at a time. A tail with no unbuilt tail
 * dependencies gets its best single state from strategy ratings, while a group of dependent tails
 * is settled together by rating whole tail sets. Generated states are reported to the target
 * chooser, and built nodes are visible to strategies through the builder context.
 */
package org.tmatesoft.translator.push.generator;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.scheduler.GsCommitTaskSchedulerContext;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.push.scheduler.IGsCommitTaskTargetChooser;
import org.tmatesoft.translator.push.strategy.IGsBranchSchedulerStrategy;
import org.tmatesoft.translator.push.strategy.IGsNaturalAncestorSchedulerStrategy;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphTailNodeBuilder {

    /**
     * Input tails as passed in; the builder iterates this set several times and does not change
     * it.
     */
    private final Set<GsMutableTailNode> tails;

    private final GsCommitTaskSchedulerContext schedulerContext;
    private final IGsCommitTaskTargetChooser targetChooser;

    /**
     * Results in registration order, which is the order build returns them. A tail present here is
     * skipped by later passes and ignored as a dependency.
     */
    private final Map<GsObjectId, GsCommitGraphTailNode> builtNodes;

    /**
     * Context handed to rating strategies; it holds the diff and looks up built nodes.
     */
    private final DefaultContext defaultBuilderContext;

    private final TsRepositoryLayout layout;

    public GsCommitGraphTailNodeBuilder(Set<GsMutableTailNode> mutableTails,
                                        GsCommitGraphDiff diff,
                                        GsCommitTaskSchedulerContext schedulerContext,
                                        IGsCommitTaskTargetChooser targetChooser,
                                        TsRepositoryLayout layout) {
        this.tails = mutableTails;

        this.schedulerContext = schedulerContext;
        this.targetChooser = targetChooser;

        this.layout = layout;

        this.builtNodes = new LinkedHashMap<GsObjectId, GsCommitGraphTailNode>(mutableTails.size());

        this.defaultBuilderContext = new DefaultContext(diff);
    }

    private GsCommitGraphDiff getDiff() {
        return defaultBuilderContext.getDiff();
    }

    private boolean isAlreadyBuilt(GsObjectId commitId) {
        return builtNodes.containsKey(commitId);
    }

    private GsCommitGraphTailNode getBuiltNode(GsObjectId commitId) {
        return builtNodes.get(commitId);
    }

    /**
     * Null is ignored. A second node for the same commit replaces the first but keeps the first
     * one's position in the map.
     */
    private void registerBuiltNode(GsCommitGraphTailNode node) {
        if (node != null) {
            builtNodes.put(node.getCommitId(), node);
        }
    }

    private Set<GsCommitGraphTailNode> doBuild() {
        return new LinkedHashSet<GsCommitGraphTailNode>(builtNodes.values());
    }

    /**
     * Strategies run only when the rule pass was not stopped by the target chooser; either way
     * every node registered so far is returned.
     */
    public Set<GsCommitGraphTailNode> build() throws GsException {
        boolean useStrategies = buildTailsByRules();

        if (useStrategies) {
            buildTailsByStrategies();
        }

        return doBuild();
    }

    /**
     * Returns false once the target chooser declines further generation after a rule-built tail.
     * Tails for which rules give null or an invalid node are left for the strategy pass.
     */
    private boolean buildTailsByRules() throws GsException {
        for (GsMutableTailNode mutableTail : tails) {
            GsCommitGraphTailNode tail = schedulerContext.applyRules(mutableTail, getDiff());

            if (tail == null || !schedulerContext.isValidTailNode(tail, getDiff())) {
                continue;
            }

            // Maximal ratings make rule-decided tails report hasMaximalRating, and getTotalRating
            // returns Integer.MAX_VALUE for them.
            tail.setBranchRating(Integer.MAX_VALUE);
            tail.setAncestorRating(Integer.MAX_VALUE);

            registerBuiltNode(tail);

            final boolean generateNext = targetChooser.handleGeneratedTailNode(tail);

            if (!generateNext) {
                return false;
            }
        }

        return true;
    }

    private void buildTailsByStrategies() throws GsException {
        // Every tail, including rule-built ones, is prepared before sorting or rating starts.
        for (GsMutableTailNode tail : tails) {
            schedulerContext.prepareTailNode(tail, getDiff());
        }

        final List<GsMutableTailNode> sortedTails = sortTails(tails);

        for (GsMutableTailNode tail : sortedTails) {
            // Tails built by rules or as part of an earlier tail set are not rebuilt.
            if (isAlreadyBuilt(tail.getCommitId())) {
                continue;
            }

            final List<GsMutableTailNode> linkedNodes = detectDependentNodes(tail);

            GsAssert.assertTrue(!linkedNodes.isEmpty());

            // The list holds only the tail itself, so no unbuilt tail shares a dependency with it
            // and its best single state is enough.
            if (linkedNodes.size() == 1) {
                final GsCommitGraphTailNode optimalNode = findOptimalState(tail);

                registerBuiltNode(optimalNode);

                continue;
            }

            final GsTailNodeSet optimalTailSet = findOptimalTailSet(linkedNodes);
            // Computed before the null check, so this tail's generated states reach the target
            // chooser even when a set is found.
            final GsCommitGraphTailNode singleOptimalState = findOptimalState(tail);

            if (optimalTailSet == null) {
                registerBuiltNode(singleOptimalState);

                continue;
            }

            for (GsCommitGraphTailNode node : optimalTailSet) {
                if (node != null) {
                    registerBuiltNode(node);
                }
            }

            // The chosen set may not register this tail (null entries are skipped), in which case
            // it gets its own best state.
            if (!isAlreadyBuilt(tail.getCommitId())) {
                final GsCommitGraphTailNode optimalNode = findOptimalState(tail);

                registerBuiltNode(optimalNode);
            }
        }
    }

    /**
     * Gathers, up to TAIL_SET_SIZE_LIMIT entries, the tails reported by the node's dependency
     * collectors, keyed by commit id. Reported nodes that are already built or that are not among
     * the input tails are dropped. The limit is checked inside the handler and between collectors,
     * so nothing more is added once it is reached.
     */
    private Map<GsObjectId, GsMutableTailNode> collectDependencies(final GsMutableTailNode tailNode,
                                                                   final Map<GsObjectId, GsMutableTailNode> tailsMap) {
        final Map<GsObjectId, GsMutableTailNode> dependencies = new LinkedHashMap<GsObjectId, GsMutableTailNode>(IGsTailNodeGenerator.TAIL_SET_SIZE_LIMIT);

        final GsMutableTailNode.DependencyHandler handler = new GsMutableTailNode.DependencyHandler() {
            @Override
            public void handleDependency(IGsCommitGraphNode node) {
                if (dependencies.size() >= IGsTailNodeGenerator.TAIL_SET_SIZE_LIMIT) {
                    return;
                }
                if (isAlreadyBuilt(node.getCommitId())) {
                    return;
                }

                GsMutableTailNode tail = tailsMap.get(node.getCommitId());

                if (tail != null) {
                    dependencies.put(tail.getCommitId(), tail);
                }
            }
        };

        for (GsMutableTailNode.DependencyCollector collector : tailNode.getDependencyCollectors()) {
            if (dependencies.size() >= IGsTailNodeGenerator.TAIL_SET_SIZE_LIMIT) {
                break;
            }

            collector.collectDependencies(handler);
        }

        return dependencies;
    }


    private List<GsMutableTailNode> sortTails(Set<GsMutableTailNode> tails) {
        final List<GsMutableTailNode> result = new ArrayList<GsMutableTailNode>(tails);

        // Ascending order: lower total candidate rating first, then fewer dependency collectors,
        // then fewer branch candidates, then earlier commit time. For example, two tails both
        // rated 5 with 1 and 2 collectors put the one-collector tail first.
        Collections.sort(result, new Comparator<GsMutableTailNode>() {
            @Override
            public int compare(GsMutableTailNode node1, GsMutableTailNode node2) {
                int totalScore1 = node1.calculateTotalCandidatesRating();
                int totalScore2 = node2.calculateTotalCandidatesRating();

                if (totalScore1 > totalScore2) {
                    return 1;
                }

                if (totalScore1 < totalScore2) {
                    return -1;
                }

                if (node1.getDependencyCollectors().size() > node2.getDependencyCollectors().size()) {
                    return 1;
                } else if (node1.getDependencyCollectors().size() < node2.getDependencyCollectors().size()) {
                    return -1;
                }

                int candidatesCount1 = node1.getBranchCandidates().size();
                int candidatesCount2 = node2.getBranchCandidates().size();

                if (candidatesCount1 != candidatesCount2) {
                    return candidatesCount1 > candidatesCount2 ? 1 : -1;
                }

                long commitTime1 = node1.getNodeInfo().getCommitTime();
                long commitTime2 = node2.getNodeInfo().getCommitTime();

                if (commitTime1 > commitTime2) {
                    return 1;
                }

                if (commitTime1 < commitTime2) {
                    return -1;
                }

                return 0;
            }
        });

        return result;
    }

    /**
     * Breadth-first walk from the tail over dependencies of dependencies. Each round collects for
     * the nodes found in the previous round and appends each new one once. The walk ends when a
     * round finds nothing new or the list reaches TAIL_SET_SIZE_LIMIT. The tail is always first,
     * so a list of size one means no unbuilt tail depends with it.
     */
    private List<GsMutableTailNode> detectDependentNodes(GsMutableTailNode tail) {
        // Rebuilt on each call from all input tails; built tails are filtered out inside
        // collectDependencies instead.
        final Map<GsObjectId, GsMutableTailNode> tailsMap = createAllTailsMap();

        final List<GsMutableTailNode> result = new ArrayList<GsMutableTailNode>();

        result.add(tail);

        Map<GsObjectId, GsMutableTailNode> interesting = new LinkedHashMap<GsObjectId, GsMutableTailNode>();
        interesting.put(tail.getCommitId(), tail);

        while (!interesting.isEmpty()) {
            final Map<GsObjectId, GsMutableTailNode> following = new LinkedHashMap<GsObjectId, GsMutableTailNode>();

            for (GsMutableTailNode node : interesting.values()) {
                final Map<GsObjectId, GsMutableTailNode> dependencies = collectDependencies(node, tailsMap);

                if (dependencies.isEmpty()) {
                    continue;
                }

                for (GsMutableTailNode dependency : dependencies.values()) {
                    if (result.contains(dependency)) {
                        continue;
                    }

                    result.add(dependency);

                    if (result.size() >= IGsTailNodeGenerator.TAIL_SET_SIZE_LIMIT) {
                        return result;
                    }

                    following.put(dependency.getCommitId(), dependency);
                }
            }

            interesting = following;
        }

        return result;
    }

    private Map<GsObjectId, GsMutableTailNode> createAllTailsMap() {
        final Map<GsObjectId, GsMutableTailNode> result = new LinkedHashMap<GsObjectId, GsMutableTailNode>(tails.size());

        for (GsMutableTailNode tail : tails) {
            result.put(tail.getCommitId(), tail);
        }

        return result;
    }


    /**
     * Rates each state the generator yields by summing the scores of all branch strategies and of
     * all ancestor strategies, reports it to the target chooser, and keeps the best. The fallback
     * state is returned only when the generator yields nothing.
     */
    @NotNull
    private GsCommitGraphTailNode findOptimalState(GsMutableTailNode mutableNode) throws GsException {
        final GsTailNodeGenerator tailGenerator = new GsTailNodeGenerator(schedulerContext, getDiff(), mutableNode, IGsTailNodeGenerator.NODE_STATES_LIMIT);

        GsCommitGraphTailNode optimalNode = null;

        while (tailGenerator.hasNext()) {
            GsCommitGraphTailNode node = tailGenerator.next();

            int branchRating = 0;
            int ancestorRating = 0;

            for (IGsBranchSchedulerStrategy branchStrategy : schedulerContext.getBranchStrategies()) {
                GsScheduledCandidateRating rating = branchStrategy.rateBranch(node, defaultBuilderContext);
                branchRating += rating.getScore();
            }

            node.setBranchRating(branchRating);

            for (IGsNaturalAncestorSchedulerStrategy ancestorStrategy : schedulerContext.getAncestorStrategies()) {
                final GsScheduledCandidateRating rating = ancestorStrategy.rateAncestor(node, defaultBuilderContext);
                ancestorRating += rating.getScore();
            }

            node.setAncestorRating(ancestorRating);

            targetChooser.handleGeneratedTailNode(node);

            // The higher total wins. On equal totals the higher ancestor rating wins, then the
            // higher branch rating, and a complete tie keeps the earlier state. For example, at
            // total 10, ancestor 7 with branch 3 beats ancestor 6 with branch 4.
            if (optimalNode == null) {
                optimalNode = node;
            } else if (optimalNode.getTotalRating() > node.getTotalRating()) {
                continue;
            } else if (optimalNode.getTotalRating() < node.getTotalRating()) {
                optimalNode = node;
            } else {
                if (optimalNode.getAncestorRating() > node.getAncestorRating()) {
                    continue;
                }

                if (optimalNode.getAncestorRating() < node.getAncestorRating()) {
                    optimalNode = node;

                    continue;
                }

                if (optimalNode.getBranchRating() < node.getBranchRating()) {
                    optimalNode = node;
                }
            }
        }

        // The fallback is built on every call. It is reported to the target chooser when no state
        // was generated or when the layout has no shelves.
        final GsCommitGraphTailNode fallbackNode = findFallbackNode(mutableNode);

        if (optimalNode == null || !layout.hasShelves()) {
            targetChooser.handleGeneratedTailNode(fallbackNode);
        }

        if (optimalNode == null) {
            optimalNode = fallbackNode;
        }

        return optimalNode;
    }

    @NotNull
    private GsCommitGraphTailNode findFallbackNode(GsMutableTailNode node) throws GsException {
        final GsFallbackTailNodeGenerator generator = new GsFallbackTailNodeGenerator(schedulerContext, getDiff(), layout);

        return generator.generateFallbackNode(node);
    }

    /**
     * Rates whole sets for a group of dependent tails, reading at most getTailSetsCount sets and
     * reporting each node of each set to the target chooser. The best set is kept as a copy,
     * chosen by the higher total rating, with ties passed to chooseOptimalTailSetBetweenEqual.
     * Null means the generator yielded no set.
     */
    @Nullable
    private GsTailNodeSet findOptimalTailSet(List<GsMutableTailNode> nodes) {
        final GsTailNodeSetGenerator tailSetGenerator = new GsTailNodeSetGenerator(defaultBuilderContext,
                getDiff(),
                schedulerContext,
                nodes,
                schedulerContext);

        GsTailNodeSet optimalTailSet = null;

        for (int i = 0; i < tailSetGenerator.getTailSetsCount() && tailSetGenerator.hasNext(); i++) {
            final GsTailNodeSet set = tailSetGenerator.next();

            for (GsCommitGraphTailNode node : set) {
                targetChooser.handleGeneratedTailNode(node);
            }

            if (optimalTailSet == null) {
                optimalTailSet = set.copy();
            } else if (optimalTailSet.getTotalRating() > set.getTotalRating()) {
                continue;
            } else if (optimalTailSet.getTotalRating() < set.getTotalRating()) {
                optimalTailSet = set.copy();
            } else {
                optimalTailSet = chooseOptimalTailSetBetweenEqual(optimalTailSet, set);
            }
        }

        if (optimalTailSet != null) {
            optimalTailSet.updateRatings();
        }

        return optimalTailSet;
    }

    /**
     * Breaks ties between sets with equal totals. The higher total ancestor rating wins, then the
     * higher total branch rating. After that the sets are compared index by index, and the
     * candidate wins at the first position where its ancestor or branch rating is higher. A full
     * tie returns the previous set. Indexes run over the previous set's size.
     */
    private GsTailNodeSet chooseOptimalTailSetBetweenEqual(GsTailNodeSet previousOptimal, GsTailNodeSet candidate) {
        GsAssert.assertEquals(previousOptimal.getTotalRating(), candidate.getTotalRating());

        if (previousOptimal.getTotalAncestorRating() > candidate.getTotalAncestorRating()) {
            return previousOptimal;
        }

        if (previousOptimal.getTotalAncestorRating() < candidate.getTotalAncestorRating()) {
            return candidate.copy();
        }

        if (previousOptimal.getTotalBranchRating() > candidate.getTotalBranchRating()) {
            return previousOptimal;
        }

        if (previousOptimal.getTotalBranchRating() < candidate.getTotalBranchRating()) {
            return candidate.copy();
        }

        // A lower candidate rating at one index does not settle the choice; only a higher one
        // does. With equal branch ratings, ancestor ratings [5, 2] against [3, 4] pick the
        // candidate at index 1.
        for (int i = 0; i < previousOptimal.getSize(); ++i) {
            if (previousOptimal.getAncestorRating(i) < candidate.getAncestorRating(i)) {
                return candidate.copy();
            }

            if (previousOptimal.getBranchRating(i) < candidate.getBranchRating(i)) {
                return candidate.copy();
            }
        }

        return previousOptimal;
    }

    /**
     * Gives strategies the diff and the builder's registered nodes; getTailNode returns null for a
     * commit not yet built.
     */
    private class DefaultContext implements IGsTailNodeBuilderContext {

        private final GsCommitGraphDiff diff;

        private DefaultContext(GsCommitGraphDiff diff) {
            this.diff = diff;
        }

        @NotNull
        @Override
        public GsCommitGraphDiff getDiff() {
            return diff;
        }

        @Override
        public GsCommitGraphTailNode getTailNode(@NotNull IGsCommitGraphNode node) {
            return getBuiltNode(node.getCommitId());
        }
    }

}
