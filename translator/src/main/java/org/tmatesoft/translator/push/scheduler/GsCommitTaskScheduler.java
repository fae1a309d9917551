/*
 * Turns the difference between an old and a new commit graph snapshot into a stream of commit
 * tasks for sending Git commits and reference changes to Subversion, handing out one task per call
 * to nextCommitTask. Work is computed in batches. When the internal queue is empty and the diff
 * has pushable commits, the scheduler picks the most recent tail commit as the target. It then
 * builds one task with that commit's tree and reference commands, followed by tasks for the other
 * references pointing at it. When no pushable commits remain, it builds one task per changed
 * reference instead. The diff is examined again only after the queue drains. The shared context,
 * built by the nested Builder, supplies node info, author short names, merge info and the
 * repository layout.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReferenceDiff;
import org.tmatesoft.translator.push.GsCommitGraphSnapshot;
import org.tmatesoft.translator.push.GsGitCommitInfo;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.GsSvnCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.IGsPushedCommitDetector;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNodeBuilder;
import org.tmatesoft.translator.push.generator.GsMutableTailNode;
import org.tmatesoft.translator.push.performer.GsCommitTask;
import org.tmatesoft.translator.push.performer.GsReferenceCommand;
import org.tmatesoft.translator.push.performer.GsReferenceModification;
import org.tmatesoft.translator.push.performer.GsTreeModification;
import org.tmatesoft.translator.push.rule.IGsCommitTaskSchedulerRule;
import org.tmatesoft.translator.push.strategy.IGsBranchSchedulerStrategy;
import org.tmatesoft.translator.push.strategy.IGsNaturalAncestorSchedulerStrategy;
import org.tmatesoft.translator.push.validator.IGsCommitGraphTailNodeValidator;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;

import static com.miratra.svngitkit.core.internal.GsAssert.assertNotNull;
import static com.miratra.svngitkit.core.internal.GsAssert.assertTrue;

public class GsCommitTaskScheduler {

    /**
     * Settings wrapped from the Builder. It is used to load and cache tail node info, map authors
     * to short names, compute merge info and give the repository layout, and it is passed to each
     * GsReferenceChangeTaskCreator.
     */
    @NotNull
    private final GsCommitTaskSchedulerContext context;
    /**
     * Holds the rest of the last computed batch. While it is non-empty, nextCommitTask and
     * hasCommitTask ignore the diff entirely.
     */
    @NotNull
    private final GsCommitTaskQueue queue;

    /**
     * Instances come only from Builder.build, which asserts the required settings before wrapping
     * them in a context.
     */
    private GsCommitTaskScheduler(@NotNull GsCommitTaskSchedulerContext context) {
        this.context = context;
        this.queue = new GsCommitTaskQueue();
    }

    /**
     * Reports whether nextCommitTask would produce a task. It uses the same checks as
     * nextCommitTask: first queued tasks, then pushable commits or reference modifications in the
     * diff.
     */
    public boolean hasCommitTask(@NotNull GsCommitGraphDiff diff) {
        if(!queue.isEmpty()) {
            // we have already calculated next batch of tasks
            return true;
        }

        return diff.hasPushableCommits() || diff.hasAnyModifications();
    }

    @Nullable
    public GsCommitTask nextCommitTask(@NotNull GsCommitGraphDiff diff) throws GsException {

        // A batch built for one target (its commit task, then its reference tasks) is drained in
        // order before any new target is chosen.
        if(!queue.isEmpty()) {
            return queue.next();
        }

        // go to next natural ancestor
        if(diff.hasPushableCommits()) {
            List<GsCommitTask> tasks = createCommitTasks(diff);
            assertTrue(!tasks.isEmpty(),"Failed to find next git commit to send to svn");
            queue.addAll(tasks);
            return queue.next();
        }

        // Reached only when no pushable commits remain. Each entry in the diff's reference
        // modifications becomes one task in this batch.
        if(diff.hasAnyModifications()) {
            List<GsCommitTask> tasks = createReferenceChangeTasks(diff);
            assertTrue(!tasks.isEmpty(),"Failed to find git branch or tag modification to send to svn");
            queue.addAll(tasks);
            return queue.next();
        }

        // no diff
        return null;
    }

    // create tasks for the next pushable commit chosen as target
    private List<GsCommitTask> createCommitTasks(@NotNull GsCommitGraphDiff diff) throws GsException {

        // Wraps every tail of the diff with its loaded node info and its direct references in the
        // new snapshot. The set is read-only from here on.
        Set<GsMutableTailNode> mutableTails = loadTails(diff);
        // target node where we stop processing
        IGsCommitTaskTargetChooser targetChooser = new GsMostRecentTailNodeChooser(mutableTails);

        // The same chooser instance is handed to the builder and then asked to pick among the
        // tails the builder returns.
        GsCommitGraphTailNodeBuilder builder =
                new GsCommitGraphTailNodeBuilder(
                        mutableTails, diff, context, targetChooser,
                        getRepositoryLayout());

        Set<GsCommitGraphTailNode> tails = builder.build();
        // The chosen target must be pushable; otherwise the GsAssert check below fails instead of
        // producing a task.
        GsCommitGraphTailNode targetNode = targetChooser.chooseTarget(tails);

        assertTrue(targetNode.isPushable());

        return createTasksByNode(diff, targetNode);
    }

    private TsRepositoryLayout getRepositoryLayout() {
        return context.getRepositoryLayout();
    }

    /**
     * Builds a batch whose first element is always the commit task for the target, so the list is
     * never empty. Reference tasks for the target's other references follow, so they are dequeued
     * after the commit itself.
     */
    private List<GsCommitTask> createTasksByNode(GsCommitGraphDiff diff, GsCommitGraphTailNode targetNode) throws GsException {

        List<GsCommitTask> tasks = new ArrayList<GsCommitTask>();

        // push commit itself
        GsCommitTask commitTask = createCommitTask(diff, targetNode);
        tasks.add(commitTask);

        // push references (branch/tag creation/modifications)
        List<GsCommitTask> addReferenceCommitTasks = createAdditionalReferenceCommitTasks(diff, targetNode);
        tasks.addAll(addReferenceCommitTasks);

        return tasks;
    }

    /**
     * For each tail node of the diff, loads its node info through the context and collects the
     * references pointing directly at its commit in the new snapshot. The LinkedHashSet keeps the
     * diff's tail order and drops wrappers that compare equal. An unmodifiable view is returned,
     * so callers cannot add or remove tails.
     */
    private Set<GsMutableTailNode> loadTails(GsCommitGraphDiff diff) throws GsException {

        // create tail nodes collections
        Set<GsMutableTailNode> tails = new LinkedHashSet<GsMutableTailNode>(diff.getTails().size());

        for(IGsCommitGraphNode node : diff.getTails()) {

            GsCommitGraphNodeInfo nodeInfo = context.loadNodeInfoForNode(node);
            Set<GsCommitGraphReference> directReferences = diff.getNewSnapshot().getDirectReferences(node.getCommitId());

            GsMutableTailNode tailNode = new GsMutableTailNode(node, nodeInfo, directReferences);
            tails.add(tailNode);
        }

        // The cache is updated only after every tail is loaded, so it receives the complete set in
        // one call.
        context.updateTailNodeInfoCache(tails);

        return Collections.unmodifiableSet(tails);
    }

    /**
     * Builds the Subversion side of the task (message, mapped short author name, commit date) and
     * the Git side (author, committer, message, commit id). The same message is used on both
     * sides.
     */
    private GsCommitTask createCommitTask(GsCommitGraphDiff diff, GsCommitGraphTailNode node) throws GsException {

        GsCommitGraphNodeInfo nodeInfo = node.getNodeInfo();

        String commitMessage = nodeInfo.getMessage();
        Date commitDate = nodeInfo.getCommitDate();

        PersonIdent authorOrCommitter = nodeInfo.getAuthorOrCommitter();
        TsLogger.getLogger().info("Fetching short name for a '%s'", authorOrCommitter);
        // A null author-or-committer gives a null Subversion author, and the context's short-name
        // lookup is not called.
        String author = authorOrCommitter == null ? null : context.getShortName(authorOrCommitter);
        TsLogger.getLogger().info("Short name fetched: '%s'", author);

        PersonIdent gitAuthor = nodeInfo.getAuthor();
        PersonIdent gitCommitter = nodeInfo.getCommitter();

        GsObjectId commitId = node.getCommitId();

        List<GsReferenceCommand> commands;
        GsObjectId skipCommitId;

        // Exactly one of the two outputs carries content. A skipped node gets no commands and its
        // own id as skipCommitId. A pushed node gets its commands and a null skipCommitId.
        if(node.isSkipped()) {
            // skipped node can't have commands
            commands = Collections.emptyList();
            // but have special id
            skipCommitId = node.getCommitId();
        }
        else {
            // non-skipped node must have at least commit command
            // other commands are optional
            commands = createCommands(diff, node);
            // and can't have id
            skipCommitId = null;
        }

        return new GsCommitTask(
                new GsSvnCommitInfo(commitMessage, author, commitDate),
                new GsGitCommitInfo(gitAuthor, gitCommitter, commitMessage, commitId),
                commands,
                skipCommitId
        );
    }

    /**
     * Define additional reference update task for sent node
     * (to update branches, references, names etc)
     * @param diff diff
     * @param targetNode target node
     * @return list of commit tasks
     * @throws GsException if the target node is skipped but has additional references
     */
    private List<GsCommitTask> createAdditionalReferenceCommitTasks(GsCommitGraphDiff diff,
                                                                    GsCommitGraphTailNode targetNode) throws GsException {

        // The target's primary branch is excluded here because the commit task's tree command
        // already moves it. Only the other references that point directly at the target remain.
        Set<GsCommitGraphReference> references = targetNode.getDirectReferencesSkippingPrimary();

        // With no extra references, no extra tasks are made, even for a skipped target.
        if(references.isEmpty()) {
            return Collections.emptyList();
        }
        else if(targetNode.isSkipped()) {
            // A skipped target that still has extra references is an error. For one reference
            // refs/tags/v1, the message reads "Failed to process following branches:", then a
            // tab-indented "refs/tags/v1" line, then "commit <id> is skipped".
            StringBuilder buffer = new StringBuilder("Failed to process following branches:\n");
            for(GsCommitGraphReference reference : references) {
                buffer.append('\t').append(reference.getRef()).append('\n');
            }
            buffer.append("commit ").append(targetNode.getCommitId()).append(" is skipped");

            throw new GsException(buffer.toString());
        }

        List<GsCommitTask> result = new ArrayList<GsCommitTask>(references.size());
        // The context is passed for both of the creator's collaborator parameters.
        GsReferenceChangeTaskCreator taskCreator =
                new GsReferenceChangeTaskCreator(diff, context, context);
        for(GsCommitGraphReference reference : references) {
            GsCommitTask commitTask = taskCreator.createTaskForNode(reference, targetNode);
            // The creator may return null for a reference. Such references get no task, so the
            // result can be shorter than the reference set.
            if (commitTask != null) {
                result.add(commitTask);
            }
        }
        return result;
    }

    /**
     * The first command is always the tree command for the primary branch, followed by deletion
     * commands for dangling references found at merge ancestors. The tree command is built first
     * because the dangling-reference scan consults it, to skip the branch that command already
     * replaces.
     */
    private List<GsReferenceCommand> createCommands(@NotNull GsCommitGraphDiff diff,
                                                    @NotNull GsCommitGraphTailNode node) throws GsException {

        GsReferenceCommand modifyTreeCommand = createModifyTreeCommand(diff, node);
        List<GsReferenceCommand> referenceCommands = removeDanglingReferences(diff, node, modifyTreeCommand);

        // The extra slot of capacity is for the tree command placed at the front.
        List<GsReferenceCommand> result = new ArrayList<GsReferenceCommand>(referenceCommands.size() + 1);
        result.add(modifyTreeCommand);
        result.addAll(referenceCommands);
        return result;
    }

    /**
     * Chooses how the primary branch receives this commit's tree, in three cases. If the branch
     * pointed directly at the parent in the old snapshot, the branch is modified from parent to
     * commit. If there is a parent but the branch was elsewhere, the branch is created by copying
     * the parent's branch at the parent's revision. If there is no parent, the branch is created
     * empty. Both creation cases may be preceded by deleting the branch's old location.
     */
    @NotNull
    private GsReferenceCommand createModifyTreeCommand(@NotNull GsCommitGraphDiff diff,
                                                       @NotNull GsCommitGraphTailNode node) throws GsException {

        GsObjectId commitId = node.getCommitId();
        GsCommitGraphReference reference = node.getPrimaryBranch();
        IGsCommitGraphNode parentNode = node.getNaturalAncestor();

        // Without a primary branch there is no reference to carry the tree change, so the commit
        // cannot be expressed as a command.
        if (reference == null) {
            throw new GsException("Failed to detect tree changes for skipped commit " + commitId);
        }

        GsCommitGraphSnapshot oldSnapshot = diff.getOldSnapshot();


        if (parentNode != null) {
            GsObjectId parentCommitId = parentNode.getCommitId();

            // A skipped parent has no pushed revision to diff against or copy from, so the commit
            // is rejected.
            if (parentNode.isSkipped()) {
                throw new GsException("Failed to detect tree changes for commit " + commitId + ": its parent " + parentCommitId + " is skipped");
            }

            // The parent must already be pushed, because its branch binding and revision are
            // needed below. The assertion fails if the pushed info is null.
            GsPushedCommitInfo parentCommitInfo = assertNotNull(parentNode.getPushedCommitInfo());
            GsBranchBinding parentBranchBinding = parentCommitInfo.getBranchBinding();
            Set<GsCommitGraphReference> parentDirectReferences = oldSnapshot.getDirectReferences(parentCommitId);

            // Example: trunk pointed at P in the old snapshot and the new commit C has natural
            // ancestor P. Trunk is then simply advanced from P to C, with the tree diff P to C.
            if (parentDirectReferences.contains(reference)) {
                // create command for modification reference
                GsMergeInfoUpdate mergeInfoUpdate = calculateMergeInfo(node);
                return createReferenceModificationCommand(reference, commitId, parentCommitId, mergeInfoUpdate);
            } else {
                // create command for creating reference from parent (with copying paths)
                GsReferenceCommand referenceCreationCommand =
                        createReferenceCommandForCreationWithCopying(reference, commitId, parentNode, parentCommitId, parentBranchBinding, calculateMergeInfo(node));
                return getReferenceCreationOrReplacementCommand(diff, reference, referenceCreationCommand);
            }
        } else {
            // commit has no parent, means that it introduces new history head
            GsReferenceCommand referenceCreationCommand = createReferenceCommandForCreationWithoutCopying(reference, commitId, calculateMergeInfo(node));
            return getReferenceCreationOrReplacementCommand(diff, reference, referenceCreationCommand);
        }
    }

    /**
     * If the old snapshot had this reference on one of its heads, the deletion is combined in
     * front of the creation, so the branch is replaced. Otherwise the creation command is returned
     * alone.
     */
    @NotNull
    private GsReferenceCommand getReferenceCreationOrReplacementCommand(@NotNull GsCommitGraphDiff diff,
                                                                        @NotNull GsCommitGraphReference reference,
                                                                        @NotNull GsReferenceCommand referenceCreationCommand) {
        GsReferenceCommand referenceDeletionCommand = createReferenceDeletionCommandIfExisted(diff, reference);
        if (referenceDeletionCommand == null) {
            return referenceCreationCommand;
        }

        // create (or replace, it does not matter) command:
        // - delete existing reference if it exists
        // - create after deletion
        return assertNotNull(referenceDeletionCommand.combinedWith(referenceCreationCommand));
    }

    /**
     * Scans only the heads of the old snapshot and returns a deletion for the first head whose
     * direct references include the reference. It returns null when no head carries it.
     */
    @Nullable
    private GsReferenceCommand createReferenceDeletionCommandIfExisted(@NotNull GsCommitGraphDiff diff, @NotNull GsCommitGraphReference reference) {
        GsCommitGraphSnapshot oldSnapshot = diff.getOldSnapshot();
        Set<GsObjectId> oldHeadIds = oldSnapshot.getHeadIds();

        for (GsObjectId oldHeadId : oldHeadIds) {
            Set<GsCommitGraphReference> referencesForHead = oldSnapshot.getDirectReferences(oldHeadId);
            if (referencesForHead.contains(reference)) {
                return createReferenceDeletionCommand(reference, oldHeadId, diff);
            }
        }

        return null;
    }

    /**
     * A plain branch update: both the reference move and the tree diff go from the parent commit
     * to this commit, and the merge info update (possibly null) is attached.
     */
    private GsReferenceCommand createReferenceModificationCommand(@NotNull GsCommitGraphReference reference,
                                                                  @NotNull GsObjectId commitId,
                                                                  @NotNull GsObjectId parentCommitId,
                                                                  @Nullable GsMergeInfoUpdate mergeInfoUpdate) {
        GsReferenceModification referenceModification = GsReferenceModification.referenceUpdated(parentCommitId, commitId);
        GsTreeModification treeModification = new GsTreeModification(parentCommitId, commitId);
        return GsReferenceCommand.modify(referenceModification, reference, treeModification, mergeInfoUpdate);
    }

    /**
     * See {@link GsTreeModification} for details.
     *
     * @return reference creation command where reference is created from the parent's branch at the parent's revision
     *         and after that reference is modified to make branching effect.
     */
    private GsReferenceCommand createReferenceCommandForCreationWithCopying(@NotNull GsCommitGraphReference reference,
                                                                            @NotNull GsObjectId commitId,
                                                                            @NotNull IGsCommitGraphNode parentNode,
                                                                            GsObjectId parentCommitId,
                                                                            @NotNull GsBranchBinding parentBranchBinding,
                                                                            @Nullable GsMergeInfoUpdate mergeInfoUpdate) {
        // The creation copies the parent's branch binding at the revision recorded in the parent's
        // pushed commit info.
        GsReferenceCommand creation =
                GsReferenceCommand.create(
                        GsReferenceModification.referenceCreated(commitId), reference,
                        parentBranchBinding, parentNode.getPushedCommitInfo().getRevision());
        // The reference is already at commitId after creation, so the update is commitId to
        // commitId. The tree modification still carries the parent-to-commit diff that produces
        // this commit's content.
        GsReferenceCommand modification =
                GsReferenceCommand.modify(
                        GsReferenceModification.referenceUpdated(commitId, commitId), reference,
                        new GsTreeModification(parentCommitId, commitId), mergeInfoUpdate);
        return creation.combinedWith(modification);
    }


    /**
     * See {@link GsTreeModification} for details.
     * Creates an empty reference without a copy source and then fills it with the commit's tree.
     *
     * @return reference creation command followed by the modification that adds the commit's files.
     */
    private GsReferenceCommand createReferenceCommandForCreationWithoutCopying(@NotNull GsCommitGraphReference reference,
                                                                               @NotNull GsObjectId commitId,
                                                                               @Nullable GsMergeInfoUpdate mergeInfoUpdate) {
        // The null binding and revision -1 mean the new reference has no copy source.
        GsReferenceCommand creation =
                GsReferenceCommand.create(
                        GsReferenceModification.referenceCreated(commitId), reference,
                        null, -1);
        GsReferenceCommand modification =
                GsReferenceCommand.modify(
                        GsReferenceModification.referenceUpdated(commitId, commitId), reference,
                        GsTreeModification.newBranchCreationWithoutCopying(commitId), mergeInfoUpdate);
        return creation.combinedWith(modification);
    }

    /**
     * Deletion of a reference that sat on a graph node. The attic decision also considers the
     * node's children.
     */
    private GsReferenceCommand createReferenceDeletionCommand(@NotNull GsCommitGraphReference reference,
                                                              @NotNull IGsCommitGraphNode oldReferenceNode,
                                                              GsCommitGraphDiff diff) {
        GsReferenceModification.AtticPolicy atticPolicy = getAtticPolicy(oldReferenceNode, diff);
        return GsReferenceCommand.delete(GsReferenceModification.referenceDeleted(oldReferenceNode.getCommitId(), atticPolicy),
                                         reference);
    }

    /**
     * Deletion by commit id alone. The attic decision looks only at references in the new
     * snapshot.
     */
    private GsReferenceCommand createReferenceDeletionCommand(@NotNull GsCommitGraphReference reference,
                                                              @NotNull GsObjectId oldReferenceCommitId,
                                                              GsCommitGraphDiff diff) {
        GsReferenceModification.AtticPolicy atticPolicy = getAtticPolicy(oldReferenceCommitId, diff);
        return GsReferenceCommand.delete(GsReferenceModification.referenceDeleted(oldReferenceCommitId, atticPolicy),
                                         reference);
    }

    /**
     * Example: an old node with one child gives NOT_CREATE without looking at references. A
     * childless node is judged by the id overload below.
     */
    private GsReferenceModification.AtticPolicy getAtticPolicy(@NotNull IGsCommitGraphNode oldReferenceNode,
                                                               @NotNull GsCommitGraphDiff diff) {
        // create in attic only if the node has no children and no other references point to it
        if (oldReferenceNode.getChildrenCount() > 0) {
            return GsReferenceModification.AtticPolicy.NOT_CREATE;
        }

        return getAtticPolicy(oldReferenceNode.getCommitId(), diff);
    }

    private GsReferenceModification.AtticPolicy getAtticPolicy(@NotNull GsObjectId oldReferenceCommitId,
                                                               @NotNull GsCommitGraphDiff diff) {
        // Any reference still pointing directly at the old commit in the new snapshot gives
        // NOT_CREATE. An empty set gives CREATE.
        Set<GsCommitGraphReference> references = diff.getNewSnapshot().getDirectReferences(oldReferenceCommitId);
        if (references.size() > 0) {
            return GsReferenceModification.AtticPolicy.NOT_CREATE;
        }

        return GsReferenceModification.AtticPolicy.CREATE;
    }

    /**
     * May return null when the provider has no merge info change for the node; callers pass the
     * value through to the command unchanged.
     */
    @Nullable
    private GsMergeInfoUpdate calculateMergeInfo(@NotNull GsCommitGraphTailNode node) throws GsException {
        return context.getMergeInfoUpdateProvider().getMergeInfoUpdate(node);
    }

    /**
     * Threads one list through each merge ancestor in turn, collecting deletion commands. The list
     * is empty when the node has no merge ancestors.
     */
    @NotNull
    private List<GsReferenceCommand> removeDanglingReferences(@NotNull GsCommitGraphDiff diff,
                                                              @NotNull GsCommitGraphTailNode node,
                                                              GsReferenceCommand modifyTreeCommand) {
        List<IGsCommitGraphNode> mergeAncestors = node.getMergeAncestors();
        List<GsReferenceCommand> referenceCommands = new ArrayList<GsReferenceCommand>();

        for (IGsCommitGraphNode mergeAncestor : mergeAncestors) {
            referenceCommands = removeDanglingReferencesForMergeAncestor(referenceCommands, diff, mergeAncestor, modifyTreeCommand);
        }

        return referenceCommands;
    }

    @NotNull
    private List<GsReferenceCommand> removeDanglingReferencesForMergeAncestor(@NotNull List<GsReferenceCommand> referenceCommands,
                                                                              @NotNull GsCommitGraphDiff diff,
                                                                              @NotNull IGsCommitGraphNode mergeAncestor,
                                                                              GsReferenceCommand modifyTreeCommand) {

        // A reference sitting on a merge ancestor in the old snapshot is deleted only if three
        // things hold: it no longer sits there in the new snapshot, it is not the branch the tree
        // command replaces, and it is not on any head of the new snapshot.
        GsCommitGraphSnapshot oldSnapshot = diff.getOldSnapshot();
        GsCommitGraphSnapshot newSnapshot = diff.getNewSnapshot();

        Set<GsCommitGraphReference> oldReferences = oldSnapshot.getDirectReferences(mergeAncestor.getCommitId());
        Set<GsCommitGraphReference> newReferences = newSnapshot.getDirectReferences(mergeAncestor.getCommitId());

        for (GsCommitGraphReference reference : oldReferences) {

            if (newReferences.contains(reference)) {
                // reference (branch) still exists
                continue;
            }
            else if(modifyTreeCommand.getBranchModification().getBranchModificationKind() == GsBranchModificationKind.REPLACEMENT &&
                    modifyTreeCommand.getBranch().equals(reference)) {
                // branch removed by tree modification command
                continue;
            }

            // A reference that moved to another head in the new snapshot is left alone, since it
            // still exists.
            if (!isDanglingReference(diff, reference)) {
                // create deletion command only for dangling references
                continue;
            }

            // Example: merge commit M has merge ancestor F, the old snapshot had "feature" on F,
            // and the new snapshot has "feature" on no head. A deletion of "feature" from F is
            // added, with the attic policy decided from F's children and references.
            GsReferenceCommand referenceDeletionCommand = createReferenceDeletionCommand(reference, mergeAncestor, diff);
            referenceCommands.add(referenceDeletionCommand);
        }

        return referenceCommands;
    }

    /**
     * Dangling references means that {@code reference} is not assigned to any head in the new snapshot of {@code diff}.
     */
    private boolean isDanglingReference(@NotNull GsCommitGraphDiff diff, @NotNull GsCommitGraphReference reference) {
        GsCommitGraphSnapshot newSnapshot = diff.getNewSnapshot();
        Set<GsObjectId> headIds = newSnapshot.getHeadIds();

        for (GsObjectId headId : headIds) {
            Set<GsCommitGraphReference> directReferencesForHeadId = newSnapshot.getDirectReferences(headId);

            for (GsCommitGraphReference latestSnapshotReference : directReferencesForHeadId) {
                if (latestSnapshotReference.equals(reference)) {
                    return false;
                }
            }
        }

        return true;
    }

    private List<GsCommitTask> createReferenceChangeTasks(@NotNull GsCommitGraphDiff diff) throws GsException {
        // Every map entry adds one element to the list, in the map's iteration order. Each task is
        // built from the entry's old and new commit ids.
        List<GsCommitTask> commitTasks = new ArrayList<GsCommitTask>(diff.getReferenceModifications().size());

        GsReferenceChangeTaskCreator taskCreator = new GsReferenceChangeTaskCreator(diff, context, context);
        for(Map.Entry<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> entry : diff.getReferenceModifications().entrySet()) {
            GsCommitGraphReference reference = entry.getKey();
            GsCommitGraphReferenceDiff.ReferenceModification referenceModification = entry.getValue();

            GsCommitTask commitTask = taskCreator.createTask(reference, referenceModification.getOldCommitId(), referenceModification.getNewCommitId());
            commitTasks.add(commitTask);
        }

        return commitTasks;
    }


    /* Builder */

    public static class Builder {

        /**
         * Settings collected before build; the whole Builder is handed to the
         * GsCommitTaskSchedulerContext constructor.
         */
        private GsCommitGraphNodeInfoLoader nodeInfoLoader;
        private IGsPushedCommitDetector pushedCommitDetector;
        private IGsAuthorMapping authorMapping;
        private GsCommitGraphMergeInfoUpdateProvider mergeInfoUpdateProvider;
        private List<IGsCommitTaskSchedulerRule> rules;
        private List<IGsBranchSchedulerStrategy> branchStrategies;
        private List<IGsNaturalAncestorSchedulerStrategy> ancestorStrategies;
        private List<IGsCommitGraphTailNodeValidator> validators;
        private TsRepositoryLayout repositoryLayout;
        private TsAuthenticationManagerProvider authenticationManagerProvider;

        public GsCommitGraphNodeInfoLoader getNodeInfoLoader() {
            return nodeInfoLoader;
        }

        public void setNodeInfoLoader(GsCommitGraphNodeInfoLoader nodeInfoLoader) {
            this.nodeInfoLoader = nodeInfoLoader;
        }

        public IGsPushedCommitDetector getPushedCommitDetector() {
            return pushedCommitDetector;
        }

        public void setPushedCommitDetector(IGsPushedCommitDetector pushedCommitDetector) {
            this.pushedCommitDetector = pushedCommitDetector;
        }

        public IGsAuthorMapping getAuthorMapping() {
            return authorMapping;
        }

        public void setAuthorMapping(IGsAuthorMapping authorMapping) {
            this.authorMapping = authorMapping;
        }

        public GsCommitGraphMergeInfoUpdateProvider getMergeInfoUpdateProvider() {
            return mergeInfoUpdateProvider;
        }

        public void setMergeInfoUpdateProvider(GsCommitGraphMergeInfoUpdateProvider mergeInfoUpdateProvider) {
            this.mergeInfoUpdateProvider = mergeInfoUpdateProvider;
        }

        public List<IGsCommitTaskSchedulerRule> getRules() {
            return rules;
        }

        public void setRules(List<IGsCommitTaskSchedulerRule> rules) {
            this.rules = rules;
        }

        public List<IGsBranchSchedulerStrategy> getBranchStrategies() {
            return branchStrategies;
        }

        public void setBranchStrategies(List<IGsBranchSchedulerStrategy> branchStrategies) {
            this.branchStrategies = branchStrategies;
        }

        public List<IGsNaturalAncestorSchedulerStrategy> getAncestorStrategies() {
            return ancestorStrategies;
        }

        public void setAncestorStrategies(List<IGsNaturalAncestorSchedulerStrategy> ancestorStrategies) {
            this.ancestorStrategies = ancestorStrategies;
        }

        public List<IGsCommitGraphTailNodeValidator> getValidators() {
            return validators;
        }

        public void setValidators(List<IGsCommitGraphTailNodeValidator> validators) {
            this.validators = validators;
        }

        public TsRepositoryLayout getRepositoryLayout() {
            return repositoryLayout;
        }

        public void setRepositoryLayout(TsRepositoryLayout repositoryLayout) {
            this.repositoryLayout = repositoryLayout;
        }

        public TsAuthenticationManagerProvider getAuthenticationManagerProvider() {
            return authenticationManagerProvider;
        }

        public void setAuthenticationManagerProvider(TsAuthenticationManagerProvider authenticationManagerProvider) {
            this.authenticationManagerProvider = authenticationManagerProvider;
        }

        /**
         * Asserts the required settings, then creates the context from this builder and the
         * scheduler from that context.
         */
        public GsCommitTaskScheduler build() {
            assertValidState();

            GsCommitTaskSchedulerContext context = new GsCommitTaskSchedulerContext(this);
            return new GsCommitTaskScheduler(context);
        }

        /**
         * Requires the node info loader, author mapping, merge info provider, the four lists and
         * the repository layout to be non-null; empty lists pass. The pushed-commit detector and
         * authentication manager provider are not checked here.
         */
        private void assertValidState() {
            // validate state
            assertNotNull(nodeInfoLoader);
            assertNotNull(authorMapping);
            assertNotNull(mergeInfoUpdateProvider);
            assertNotNull(rules);
            assertNotNull(branchStrategies);
            assertNotNull(ancestorStrategies);
            assertNotNull(validators);
            assertNotNull(repositoryLayout);
        }
    }

}
