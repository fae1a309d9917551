/*
 * Turns a change to a Git reference (a branch, tag or shelf being created, deleted or moved) into
 * one GsCommitTask that records the change as a Subversion-side commit. Callers enter through
 * createTaskForNode, which reads the reference's modification from the graph diff, or through
 * createTask, which receives the old and new commit ids directly. Either way the ids are wrapped
 * in CommitNode objects and passed to a create, delete or update builder. Each builder assembles
 * GsReferenceCommand objects, takes author and date from the default providers, and wraps
 * everything in a GsReferenceChangeSvnCommitInfo. CommitNode loads pushed-commit info and node
 * info on demand through the detector and loader held by the enclosing instance.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReferenceDiff;
import org.tmatesoft.translator.push.GsGitCommitInfo;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNodeInfoLoader;
import org.tmatesoft.translator.push.IGsPushedCommitDetector;
import org.tmatesoft.translator.push.generator.GsAbstractTailNode;
import org.tmatesoft.translator.push.performer.GsCommitTask;
import org.tmatesoft.translator.push.performer.GsReferenceCommand;
import org.tmatesoft.translator.push.performer.GsReferenceModification;
import org.tmatesoft.translator.push.performer.GsTreeModification;
import org.tmatesoft.translator.push.performer.IGsReferenceChangeCommitAuthorProvider;
import org.tmatesoft.translator.push.performer.IGsReferenceChangeCommitDateProvider;
import org.tmatesoft.translator.push.performer.IGsSvnCommitInfo;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

/**
 * Holds the diff, detector and loader for its whole lifetime and keeps no other state, so the same
 * instance can build tasks for many references of one diff.
 */
public class GsReferenceChangeTaskCreator {

    /**
     * Read twice: for the reference's modification in createTaskForNode, and for the new
     * snapshot's direct references when the attic policy is chosen.
     */
    private final GsCommitGraphDiff diff;
    /**
     * Queried only by CommitNode.getPushedCommitInfo, and only when a node was built without
     * pushed info.
     */
    private final IGsPushedCommitDetector pushedCommitDetector;
    /**
     * Queried only by CommitNode.getNodeInfo, when the author or date providers ask for node info
     * the node does not already hold.
     */
    private final IGsCommitGraphNodeInfoLoader nodeInfoLoader;

    public GsReferenceChangeTaskCreator(@NotNull GsCommitGraphDiff diff, @NotNull IGsPushedCommitDetector pushedCommitDetector, @NotNull IGsCommitGraphNodeInfoLoader nodeInfoLoader) {
        this.diff = diff;
        this.pushedCommitDetector = pushedCommitDetector;
        this.nodeInfoLoader = nodeInfoLoader;
    }

    /**
     * Returns null in three cases: the diff has no modification for the reference, the node is not
     * the commit the reference now points to, or the modification is neither an addition nor a
     * move. Deletions therefore never produce a task here. The new node takes the graph node's
     * pushed info, node info and children.
     */
    @Nullable
    public GsCommitTask createTaskForNode(@NotNull GsCommitGraphReference reference, @NotNull GsAbstractTailNode node) throws GsException {
        final GsCommitGraphReferenceDiff.ReferenceModification referenceModification = diff.getReferenceModification(reference);
        if (referenceModification == null) {
            return null;
        }

        // This node is not referenced
        if (!node.getCommitId().equals(referenceModification.getNewCommitId())) {
            return null;
        }

        if (referenceModification.isAdded()) {
            final CommitNode newCommitNode = new CommitNode(node.getCommitId(), node.getPushedCommitInfo(), node.getNodeInfo(), node.getChildrenCommitIds());
            return createReferenceCreateTask(reference, newCommitNode);
        } else if (referenceModification.isMoved()) {
            // A moved reference must have had an old commit; the assertion fails if the diff
            // reports none.
            final GsObjectId oldCommitId = GsAssert.assertNotNull(referenceModification.getOldCommitId());
            // The old node holds only its id, so its node info is loaded on demand. Its children
            // are null, which leaves hasLoadedChildren false for the attic decision.
            final CommitNode oldCommitNode = new CommitNode(
                    oldCommitId,
                    null,
                    null,
                    null
            );
            final CommitNode newCommitNode = new CommitNode(
                    node.getCommitId(),
                    node.getPushedCommitInfo(),
                    node.getNodeInfo(),
                    node.getChildrenCommitIds()
            );
            return createReferenceUpdateTask(reference, oldCommitNode, newCommitNode);
        } else {
            return null;
        }
    }

    /**
     * Picks the branch from which ids are null: only new set means create, only old set means
     * delete, both set means update. Update is chosen even when both ids are equal. Every node
     * built here holds only an id, so all further data is loaded on demand.
     */
    public GsCommitTask createTask(@NotNull GsCommitGraphReference reference, @Nullable GsObjectId oldReferenceCommitId, @Nullable GsObjectId newReferenceCommitId) throws GsException {
        final GsCommitTask result;

        if (isReferenceCreated(oldReferenceCommitId, newReferenceCommitId)) {
            // isReferenceCreated has already checked for null; the assertion only narrows the
            // nullable parameter.
            newReferenceCommitId = GsAssert.assertNotNull(newReferenceCommitId);
            final CommitNode newReferenceNode = new CommitNode(
                    newReferenceCommitId,
                    null,
                    null,
                    null
            );
            result = createReferenceCreateTask(reference, newReferenceNode);
        } else if (isReferenceDeleted(oldReferenceCommitId, newReferenceCommitId)) {
            oldReferenceCommitId = GsAssert.assertNotNull(oldReferenceCommitId);
            final CommitNode oldReferenceNode = new CommitNode(
                    oldReferenceCommitId,
                    null,
                    null,
                    null
            );
            result = createReferenceDeleteTask(reference, oldReferenceNode);
        } else if (isReferenceUpdated(oldReferenceCommitId, newReferenceCommitId)) {
            // Both ids were checked by isReferenceUpdated; the assertions only narrow the nullable
            // parameters.
            oldReferenceCommitId = GsAssert.assertNotNull(oldReferenceCommitId);
            newReferenceCommitId = GsAssert.assertNotNull(newReferenceCommitId);
            final CommitNode oldReferenceNode = new CommitNode(
                    oldReferenceCommitId,
                    null,
                    null,
                    null
            );
            final CommitNode newReferenceNode = new CommitNode(
                    newReferenceCommitId,
                    null,
                    null,
                    null
            );
            result = createReferenceUpdateTask(reference, oldReferenceNode, newReferenceNode);
        } else {
            // Reached only when both ids are null, because the three tests above cover every other
            // combination.
            throw new InternalError("newReferenceNode and oldReferenceNode shouldn't be null simultaneously");
        }

        return result;
    }

    private boolean isReferenceCreated(@Nullable GsObjectId oldReferenceCommitId, @Nullable GsObjectId newReferenceCommitId) {
        return oldReferenceCommitId == null && newReferenceCommitId != null;
    }

    private boolean isReferenceDeleted(@Nullable GsObjectId oldReferenceCommitId, @Nullable GsObjectId newReferenceCommitId) {
        return oldReferenceCommitId != null && newReferenceCommitId == null;
    }

    /**
     * Does not compare the two ids, so passing the same commit as old and new still counts as an
     * update.
     */
    private boolean isReferenceUpdated(@Nullable GsObjectId oldReferenceCommitId, @Nullable GsObjectId newReferenceCommitId) {
        return oldReferenceCommitId != null && newReferenceCommitId != null;
    }

    /**
     * Takes the copy source from the new commit's pushed info, which may call the detector.
     * Example: pushed info with revision 42 gives a create command copying from that binding at
     * r42. With no pushed info the binding is null and the revision is -1.
     */
    @NotNull
    private GsCommitTask createReferenceCreateTask(@NotNull GsCommitGraphReference reference, @NotNull CommitNode newReferenceNode) throws GsException {
        final GsPushedCommitInfo pushedCommitInfo = newReferenceNode.getPushedCommitInfo();
        final GsBranchBinding branchBinding;
        final long copyFromRevision;
        // Null pushed info means the commit is not known to the detector, so there is no branch
        // and revision to copy from; -1 pairs with the null binding.
        if (pushedCommitInfo == null) {
            branchBinding = null;
            copyFromRevision = -1;
        } else {
            branchBinding = pushedCommitInfo.getBranchBinding();
            copyFromRevision = pushedCommitInfo.getRevision();
        }
        GsReferenceCommand referenceCreateCommand = createReferenceCreateCommand(reference, newReferenceNode, branchBinding, copyFromRevision);
        // Without a copy source, a modify command (a reference update from the commit to itself,
        // with a tree built by newBranchCreationWithoutCopying) is appended to the create command
        // through combinedWith.
        if (pushedCommitInfo == null) {
            final GsObjectId commitId = newReferenceNode.getCommitId();
            final GsReferenceCommand modification = GsReferenceCommand.modify(
                    GsReferenceModification.referenceUpdated(commitId, commitId),
                    reference,
                    GsTreeModification.newBranchCreationWithoutCopying(commitId),
                    null
            );
            referenceCreateCommand = referenceCreateCommand.combinedWith(modification);
        }

        // Both providers are given the node's info, which getNodeInfo loads and asserts non-null,
        // so a loader that returns null fails here.
        final PersonIdent author = getCommitAuthorProvider().getReferenceCreatedCommitAuthor(reference, newReferenceNode.getNodeInfo());
        final Date referenceCreatedCommitDate = getCommitDateProvider().getReferenceCreatedCommitDate(reference, newReferenceNode.getNodeInfo());
        final GsReferenceChangeSvnCommitInfo referenceCreateSvnCommitInfo = new GsReferenceChangeSvnCommitInfo(GsReferenceChangeType.CREATION, reference, author, referenceCreatedCommitDate, branchBinding, copyFromRevision);
        final GsGitCommitInfo gitCommitInfo = new GsGitCommitInfo(null, null, null, null);
        // The task holds exactly one command; for the unpushed case above, that command already
        // combines create and modify.
        return new GsCommitTask(referenceCreateSvnCommitInfo, gitCommitInfo, Collections.singletonList(referenceCreateCommand), null);
    }

    /**
     * A deletion has no copy source, so the commit info gets a null binding and -1. The attic
     * policy is decided inside createReferenceDeleteCommand from the old node.
     */
    @NotNull
    private GsCommitTask createReferenceDeleteTask(@NotNull GsCommitGraphReference reference, @NotNull CommitNode oldReferenceNode) throws GsException {
        final GsReferenceCommand referenceDeleteCommand = createReferenceDeleteCommand(reference, oldReferenceNode);

        final Date referenceDeletedCommitDate = getCommitDateProvider().getReferenceDeletedCommitDate(reference, oldReferenceNode.getNodeInfo());
        final PersonIdent referenceDeletedCommitAuthor = getCommitAuthorProvider().getReferenceDeletedCommitAuthor(reference, oldReferenceNode.getNodeInfo());
        final GsReferenceChangeSvnCommitInfo referenceDeleteSvnCommitInfo = new GsReferenceChangeSvnCommitInfo(GsReferenceChangeType.DELETION, reference, referenceDeletedCommitAuthor, referenceDeletedCommitDate, null, -1);
        final GsGitCommitInfo gitCommitInfo = new GsGitCommitInfo(null, null, null, null);

        return new GsCommitTask(referenceDeleteSvnCommitInfo, gitCommitInfo, Collections.singletonList(referenceDeleteCommand), null);
    }

    /**
     * Models a move as a delete of the old commit followed by a create of the new one. The copy
     * source comes from the new commit's pushed info, handled the same way as in
     * createReferenceCreateTask.
     */
    @NotNull
    private GsCommitTask createReferenceUpdateTask(@NotNull GsCommitGraphReference reference, @NotNull CommitNode oldReferenceNode, @NotNull CommitNode newReferenceNode) throws GsException {
        final GsPushedCommitInfo pushedCommitInfo = newReferenceNode.getPushedCommitInfo();
        final GsBranchBinding copyFromBranchBinding;
        final long copyFromRevision;
        if (pushedCommitInfo == null) {
            copyFromBranchBinding = null;
            copyFromRevision = -1;
        } else {
            copyFromBranchBinding = pushedCommitInfo.getBranchBinding();
            copyFromRevision = pushedCommitInfo.getRevision();
        }
        final GsReferenceCommand referenceDeleteCommand = createReferenceDeleteCommand(reference, oldReferenceNode);
        GsReferenceCommand referenceCreateCommand = createReferenceCreateCommand(reference, newReferenceNode, copyFromBranchBinding, copyFromRevision);
        if (pushedCommitInfo == null) {
            final GsObjectId commitId = newReferenceNode.getCommitId();
            final GsReferenceCommand modification = GsReferenceCommand.modify(
                    GsReferenceModification.referenceUpdated(commitId, commitId),
                    reference,
                    GsTreeModification.newBranchCreationWithoutCopying(commitId),
                    null
            );
            referenceCreateCommand = referenceCreateCommand.combinedWith(modification);
        }
        // The delete command is the receiver and the create command the argument, so the deletion
        // of the old position comes first in the combined command.
        final GsReferenceCommand referenceUpdateCommand = referenceDeleteCommand.combinedWith(referenceCreateCommand);

        // Both providers get the old and new node info, so a move can trigger two node-info loads.
        final PersonIdent author = getCommitAuthorProvider().getReferenceUpdatedCommitAuthor(reference, oldReferenceNode.getNodeInfo(), newReferenceNode.getNodeInfo());
        final Date referenceUpdatedCommitDate = getCommitDateProvider().getReferenceUpdatedCommitDate(reference, oldReferenceNode.getNodeInfo(), newReferenceNode.getNodeInfo());
        final GsReferenceChangeSvnCommitInfo referenceUpdateSvnCommitInfo = new GsReferenceChangeSvnCommitInfo(GsReferenceChangeType.UPDATE, reference, author, referenceUpdatedCommitDate, copyFromBranchBinding, copyFromRevision);
        final GsGitCommitInfo gitCommitInfo = new GsGitCommitInfo(null, null, null, null);

        return new GsCommitTask(referenceUpdateSvnCommitInfo, gitCommitInfo, Collections.singletonList(referenceUpdateCommand), null);
    }

    /**
     * Shared by the create and update builders; the copy binding may be null with revision -1.
     */
    @NotNull
    static GsReferenceCommand createReferenceCreateCommand(@NotNull GsCommitGraphReference reference, @NotNull CommitNode newReferenceNode, @Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
        return GsReferenceCommand.create(
                GsReferenceModification.referenceCreated(newReferenceNode.getCommitId()),
                reference,
                copyFromBranchBinding,
                copyFromRevision
        );
    }

    @NotNull
    private GsReferenceCommand createReferenceDeleteCommand(@NotNull GsCommitGraphReference reference, @NotNull CommitNode oldReferenceNode) {
        final GsReferenceModification.AtticPolicy atticPolicy = getAtticPolicy(oldReferenceNode);
        return GsReferenceCommand.delete(
                GsReferenceModification.referenceDeleted(oldReferenceNode.getCommitId(), atticPolicy),
                reference
        );
    }

    /**
     * Returns NOT_CREATE whenever the new snapshot still has a direct reference to the old commit.
     * Example: a tag is deleted while a branch still points at the same commit. Otherwise it
     * returns CREATE when children are unknown or empty, and NOT_CREATE when the old commit has
     * children.
     */
    @NotNull
    private GsReferenceModification.AtticPolicy getAtticPolicy(@NotNull CommitNode oldReferenceNode) {
        final Set<GsCommitGraphReference> references = diff.getNewSnapshot().getDirectReferences(oldReferenceNode.getCommitId());
        // Any remaining direct reference decides the policy alone; children are never inspected in
        // that case.
        if (references.size() > 0) {
            // Don't allow to create attic
            return GsReferenceModification.AtticPolicy.NOT_CREATE;
        } else {
            if (!oldReferenceNode.hasLoadedChildren()) {
                // Should allow to create attic even if old commit graph have children
                return GsReferenceModification.AtticPolicy.CREATE;
            } else if (oldReferenceNode.getChildren().size() == 0) {
                // Commit doesn't have children and not referenced. Should create attic
                return GsReferenceModification.AtticPolicy.CREATE;
            } else {
                // Commit is a part of remaining commit history. Shouldn't create attic
                return GsReferenceModification.AtticPolicy.NOT_CREATE;
            }
        }
    }

    /**
     * Always returns the shared DEFAULT instance; nothing in this class can substitute another
     * provider.
     */
    @NotNull
    private IGsReferenceChangeCommitAuthorProvider getCommitAuthorProvider() {
        return IGsReferenceChangeCommitAuthorProvider.DEFAULT;
    }

    /**
     * Always returns the shared DEFAULT instance, as the author provider does.
     */
    @NotNull
    private IGsReferenceChangeCommitDateProvider getCommitDateProvider() {
        return IGsReferenceChangeCommitDateProvider.DEFAULT;
    }

    /**
     * Selects the verb that getReferenceChangeAsString puts into the commit message.
     */
    private enum GsReferenceChangeType {
        CREATION,
        DELETION,
        UPDATE,
        ;
    }

    /**
     * Holds the values for one reference-change commit and renders its message. It compares and
     * hashes by all six fields.
     */
    private static class GsReferenceChangeSvnCommitInfo implements IGsSvnCommitInfo {

        private final GsReferenceChangeType changeType;
        private final GsCommitGraphReference reference;

        private final PersonIdent authorIdent;
        private final Date commitDate;

        private final GsBranchBinding copyFromBranchBinding;
        private final long copyFromRevision;

        public GsReferenceChangeSvnCommitInfo(@NotNull GsReferenceChangeType changeType, @NotNull GsCommitGraphReference reference, @Nullable PersonIdent authorIdent, @NotNull Date commitDate, @Nullable GsBranchBinding copyFromBranchBinding, long copyFromRevision) {
            this.changeType = changeType;
            this.reference = reference;
            this.authorIdent = authorIdent;
            this.commitDate = commitDate;
            this.copyFromBranchBinding = copyFromBranchBinding;
            this.copyFromRevision = copyFromRevision;
        }

        @NotNull
        @Override
        public String getCommitMessage(@NotNull TsRepositoryLayout layout) {
            // Example: a BRANCH whose layout binding names Subversion branch branches/feature,
            // created from a binding for trunk at revision 42, gives "Branch '/branches/feature'
            // created from /trunk:42".
            return getMainCommitMessagePart(layout) + getCopyFromCommitMessagePart();
        }

        @NotNull
        public String getMainCommitMessagePart(@NotNull TsRepositoryLayout layout) {
            final GsBranchBinding branchBinding = layout.getBindingByGitRef(reference.getRef());
            // An unbound ref prints as '<unknown>' without the leading slash that bound branches
            // get.
            String svnBranchName = branchBinding == null ? "<unknown>" : "/" + branchBinding.getSvnBranch();
            return getReferenceTypeAsString(reference.getType()) + " '" + svnBranchName + "' " + getReferenceChangeAsString();
        }

        @NotNull
        private String getCopyFromCommitMessagePart() {
            // The copy suffix is omitted whenever the binding is null, which is always true for
            // deletions and for commits with no pushed info; the -1 revision is then never
            // printed.
            if (copyFromBranchBinding == null) {
                return "";
            }
            return " from " + "/" + copyFromBranchBinding.getSvnBranch() + ":" + copyFromRevision;
        }

        @NotNull
        private String getReferenceChangeAsString() {
            // UPDATE is worded "replaced" because an update is built as a delete combined with a
            // create.
            switch (changeType) {
                case CREATION:
                    return "created";
                case DELETION:
                    return "deleted";
                case UPDATE:
                    return "replaced";
                default:
                    // Throws for any change type outside the three listed constants.
                    throw new UnsupportedOperationException();
            }
        }

        @NotNull
        private String getReferenceTypeAsString(@NotNull GsCommitGraphReference.Type type) {
            switch (type) {
                case BRANCH:
                    return "Branch";
                case TAG:
                    return "Tag";
                case SHELF:
                    return "Shelf";
                default:
                    // Throws for any reference type other than BRANCH, TAG and SHELF.
                    throw new UnsupportedOperationException();
            }
        }

        @Nullable
        @Override
        public String getCommitAuthor(@NotNull IGsAuthorMapping authorMapping) {
            // A null author yields a null author name without consulting the mapping.
            if (authorIdent == null) {
                return null;
            }

            return authorMapping.getShortName(authorIdent);
        }

        @NotNull
        @Override
        public Date getCommitDate() {
            return commitDate;
        }

        @Override
        public boolean equals(Object o) {
            // Checks identity first, then requires the exact same class, so a subclass instance is
            // never equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GsReferenceChangeSvnCommitInfo that = (GsReferenceChangeSvnCommitInfo) o;

            if (copyFromRevision != that.copyFromRevision) return false;
            if (authorIdent != null ? !authorIdent.equals(that.authorIdent) : that.authorIdent != null) return false;
            if (changeType != that.changeType) return false;
            if (commitDate != null ? !commitDate.equals(that.commitDate) : that.commitDate != null) return false;
            if (copyFromBranchBinding != null ? !copyFromBranchBinding.equals(that.copyFromBranchBinding) : that.copyFromBranchBinding != null)
                return false;
            if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = changeType != null ? changeType.hashCode() : 0;
            result = 31 * result + (reference != null ? reference.hashCode() : 0);
            result = 31 * result + (authorIdent != null ? authorIdent.hashCode() : 0);
            result = 31 * result + (commitDate != null ? commitDate.hashCode() : 0);
            result = 31 * result + (copyFromBranchBinding != null ? copyFromBranchBinding.hashCode() : 0);
            // Folds the long into an int by XOR of its high and low halves. For -1 both halves are
            // all ones, so the revision adds 0 to the hash.
            result = 31 * result + (int) (copyFromRevision ^ (copyFromRevision >>> 32));
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("GsReferenceChangeSvnCommitInfo");
            sb.append("{changeType=").append(changeType);
            sb.append(", commitDate=").append(commitDate);
            sb.append(", authorIdent=").append(authorIdent);
            sb.append(", reference=").append(reference);
            sb.append(", copyFrom=").append(copyFromBranchBinding);
            // Prints the revision even when the binding is null, for example "copyFrom=null@-1".
            sb.append("@").append(copyFromRevision);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Inner, non-static class, so its lazy getters can reach the enclosing creator's detector and
     * loader.
     */
    private class CommitNode {
        @NotNull
        private final GsObjectId commitId;
        /**
         * Not final because getPushedCommitInfo fills it on first use.
         */
        @Nullable
        private GsPushedCommitInfo pushedCommitInfo;
        /**
         * Not final because getNodeInfo fills it on first use.
         */
        @Nullable
        private GsCommitGraphNodeInfo nodeInfo;
        @NotNull
        private Set<GsObjectId> children;
        /**
         * Separates "children unknown" (null passed in) from "no children" (an empty set passed
         * in). Both leave children empty, but getAtticPolicy treats them differently.
         */
        private boolean hasLoadedChildren;


        private CommitNode(@NotNull GsObjectId commitId, @Nullable GsPushedCommitInfo pushedCommitInfo, @Nullable GsCommitGraphNodeInfo nodeInfo, @Nullable Set<GsObjectId> children) {
            this.commitId = commitId;
            this.pushedCommitInfo = pushedCommitInfo;
            this.nodeInfo = nodeInfo;
            // Null children are stored as an immutable empty set, so getChildren never returns
            // null.
            if (children == null) {
                this.children = Collections.emptySet();
                hasLoadedChildren = false;
            } else {
                this.children = children;
                hasLoadedChildren = true;
            }
        }

        @NotNull
        private GsObjectId getCommitId() {
            return commitId;
        }

        @Nullable
        private GsPushedCommitInfo getPushedCommitInfo() throws GsException {
            // A null answer from the detector is stored as null again, so each later call queries
            // the detector once more.
            if (pushedCommitInfo == null) {
                pushedCommitInfo = GsReferenceChangeTaskCreator.this.pushedCommitDetector.getPushedCommitInfo(getCommitId());
            }
            return pushedCommitInfo;
        }

        @NotNull
        private GsCommitGraphNodeInfo getNodeInfo() throws GsException {
            if (nodeInfo == null) {
                nodeInfo = GsReferenceChangeTaskCreator.this.nodeInfoLoader.loadNodeInfo(getCommitId());
            }
            // Fails the assertion when the loader returns null, so callers can rely on a non-null
            // result.
            return GsAssert.assertNotNull(nodeInfo);
        }

        @NotNull
        public Set<GsObjectId> getChildren() {
            return children;
        }

        public boolean hasLoadedChildren() {
            return hasLoadedChildren;
        }
    }

}
