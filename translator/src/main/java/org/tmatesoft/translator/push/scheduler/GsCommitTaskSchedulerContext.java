/*
 * Bundles the collaborators taken from the scheduler builder and gives the scheduler one object to
 * call for node info, pushed-commit lookup, author mapping, tail validation, rules and strategies.
 * Node info is always loaded through a caching wrapper around the builder's loader, and
 * updateTailNodeInfoCache feeds that same cache. Pushed-commit lookup and author mapping are
 * passed straight to the builder's objects. The list-based methods combine several collaborators:
 * validators must all accept, the first rule that yields a tail wins, and strategies either
 * prepare a tail in turn or have their ratings summed into one.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.IGsPushedCommitDetector;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.generator.IGsTailNodeBuilderContext;
import org.tmatesoft.translator.push.rule.IGsCommitTaskSchedulerRule;
import org.tmatesoft.translator.push.strategy.IGsBranchSchedulerStrategy;
import org.tmatesoft.translator.push.strategy.IGsNaturalAncestorSchedulerStrategy;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;

public class GsCommitTaskSchedulerContext implements IGsCommitGraphNodeInfoLoader, IGsPushedCommitDetector, IGsCommitGraphTailNodeValidator, IGsAuthorMapping {

    private final GsCachedTailNodeInfoLoader nodeInfoLoader;
    private final IGsPushedCommitDetector pushedCommitDetector;
    private final IGsAuthorMapping authorMapping;
    private final GsCommitGraphMergeInfoUpdateProvider mergeInfoUpdateProvider;

    private final List<IGsCommitTaskSchedulerRule> rules;
    private final List<IGsBranchSchedulerStrategy> branchStrategies;
    private final List<IGsNaturalAncestorSchedulerStrategy> ancestorStrategies;
    private final List<IGsCommitGraphTailNodeValidator> validators;

    private final TsRepositoryLayout repositoryLayout;
    private final TsAuthenticationManagerProvider authenticationManagerProvider;

    GsCommitTaskSchedulerContext(GsCommitTaskScheduler.Builder builder) {
        // The builder's loader is wrapped once here, so loadNodeInfo, loadNodeInfoForNode and the
        // rules run by applyRules all share one cache.
        nodeInfoLoader = new GsCachedTailNodeInfoLoader(builder.getNodeInfoLoader());
        pushedCommitDetector = builder.getPushedCommitDetector();
        authorMapping = builder.getAuthorMapping();
        mergeInfoUpdateProvider = builder.getMergeInfoUpdateProvider();

        rules = builder.getRules();
        branchStrategies = builder.getBranchStrategies();
        ancestorStrategies = builder.getAncestorStrategies();
        validators = builder.getValidators();

        repositoryLayout = builder.getRepositoryLayout();
        authenticationManagerProvider = builder.getAuthenticationManagerProvider();
    }

    public GsCommitGraphMergeInfoUpdateProvider getMergeInfoUpdateProvider() {
        return mergeInfoUpdateProvider;
    }

    public List<IGsBranchSchedulerStrategy> getBranchStrategies() {
        return branchStrategies;
    }

    public List<IGsNaturalAncestorSchedulerStrategy> getAncestorStrategies() {
        return ancestorStrategies;
    }

    @NotNull
    @Override
    public GsCommitGraphNodeInfo loadNodeInfoForNode(IGsCommitGraphNode node) throws GsException {
        return nodeInfoLoader.loadNodeInfoForNode(node);
    }

    @NotNull
    @Override
    public GsCommitGraphNodeInfo loadNodeInfo(GsObjectId commitId) throws GsException {
        return nodeInfoLoader.loadNodeInfo(commitId);
    }

    /**
     * Hands the current mutable tail nodes to the shared cached loader, so later loads through
     * this context and through the rules see what the cache now holds.
     */
    public void updateTailNodeInfoCache(Set<GsMutableTailNode> mutableTailNodes) {
        nodeInfoLoader.updateCache(mutableTailNodes);
    }

    @Override
    public String getShortName(@NotNull PersonIdent personIdent) {
        return authorMapping.getShortName(personIdent);
    }

    @Override
    public PersonIdent getPersonIdent(@Nullable String shortName, @NotNull String uuid, @NotNull Date date) {
        return authorMapping.getPersonIdent(shortName, uuid, date);
    }

    /**
     * A tail is valid only if every validator accepts it. The loop stops at the first rejection,
     * so later validators are not consulted, and an empty validator list accepts every tail.
     */
    @Override
    public boolean isValidTailNode(@NotNull GsCommitGraphTailNode tailNode, GsCommitGraphDiff diff) {
        for (IGsCommitGraphTailNodeValidator validator : validators) {
            if (!validator.isValidTailNode(tailNode, diff)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public GsPushedCommitInfo getPushedCommitInfo(GsObjectId commitId) throws GsException {
        return pushedCommitDetector.getPushedCommitInfo(commitId);
    }

    /**
     * Rules are tried in list order, and the first non-null result is returned without running the
     * rest, so reordering the rules can change the outcome. Each rule gets the cached loader
     * rather than this context. The method returns null when no rule applies or the list is empty.
     */
    public GsCommitGraphTailNode applyRules(GsAbstractTailNode tail, GsCommitGraphDiff diff) throws GsException {
        for (IGsCommitTaskSchedulerRule rule : rules) {
            GsCommitGraphTailNode tailNode = rule.apply(tail, diff, nodeInfoLoader);
            if (tailNode != null) {
                return tailNode;
            }
        }
        return null;
    }

    /**
     * Every branch strategy prepares the tail before any ancestor strategy does, so ancestor
     * strategies see what the branch strategies changed.
     */
    public void prepareTailNode(GsMutableTailNode tail, GsCommitGraphDiff diff) {
        for (IGsBranchSchedulerStrategy branchStrategy : branchStrategies) {
            branchStrategy.prepareTailNode(tail, diff);
        }
        for (IGsNaturalAncestorSchedulerStrategy ancestorStrategy : ancestorStrategies) {
            ancestorStrategy.prepareTailNode(tail, diff);
        }
    }

    /**
     * Each branch strategy's rating is added to a fresh summarizing calculator, and its combined
     * result is the branch rating for this tail.
     */
    public GsScheduledCandidateRating rateBranch(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
        GsScheduledCandidateRating.SummarizedRatingCalculator calculator = new GsScheduledCandidateRating.SummarizedRatingCalculator();
        for (IGsBranchSchedulerStrategy branchStrategy : branchStrategies) {
            GsScheduledCandidateRating rating = branchStrategy.rateBranch(tail, context);
            calculator.addRating(rating);
        }
        return calculator.calculate();
    }

    /**
     * Built the same way as rateBranch, but from the ancestor strategies, so the two ratings are
     * kept apart and can be compared separately.
     */
    public GsScheduledCandidateRating rateAncestor(GsCommitGraphTailNode tail, IGsTailNodeBuilderContext context) {
        GsScheduledCandidateRating.SummarizedRatingCalculator calculator = new GsScheduledCandidateRating.SummarizedRatingCalculator();
        for (IGsNaturalAncestorSchedulerStrategy ancestorStrategy : ancestorStrategies) {
            GsScheduledCandidateRating rating = ancestorStrategy.rateAncestor(tail, context);
            calculator.addRating(rating);
        }
        return calculator.calculate();
    }

    public TsRepositoryLayout getRepositoryLayout() {
        return repositoryLayout;
    }

    public TsAuthenticationManagerProvider getAuthenticationManagerProvider() {
        return authenticationManagerProvider;
    }
}
