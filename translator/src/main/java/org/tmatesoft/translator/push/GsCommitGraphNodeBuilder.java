/*
 * Wraps one GsCommitGraphNode in a JGit RevCommit subclass and builds that node's paths.
 * processNodeInfo first copies the parsed commit's metadata into the node and collects one
 * attribute per path processor that returns one. buildNode then registers this builder as a child
 * of each parent. At a separator commit it finishes, corrects and freezes the incoming paths and
 * starts one new path per parent; otherwise it hands its single incoming path on to its only
 * parent. Separator detection and path extension read state that children leave behind, so a
 * commit's children must be built before the commit itself.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.processor.GsCommitGraphPathCorrector;
import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;

public class GsCommitGraphNodeBuilder extends RevCommit {

    @NotNull
    private final GsCommitGraphNode node;

    @NotNull
    private List<IGsCommitGraphNodeAttribute> attributes;

    /**
     * Created lazily, so it stays null until a child registers or the set is requested, and
     * toString prints null in that case.
     */
    private Set<GsCommitGraphNodeBuilder> childNodes;

    public GsCommitGraphNodeBuilder(final AnyObjectId id) {
        super(id);

        // The id is copied because the AnyObjectId passed in may be mutable.
        final GsObjectId commitId = GsObjectId.fromObjectIdNotNull(id.copy());
        this.node = new GsCommitGraphNode(commitId);

        this.attributes = new ArrayList<IGsCommitGraphNodeAttribute>();
        this.childNodes = null;
    }

    void processNodeInfo(final List<IGsCommitGraphPathProcessor> pathProcessors) {
        final GsCommitGraphNodeInfo nodeInfo = this.readNodeInfo();
        this.node.setNodeInfo(nodeInfo);
        for (final IGsCommitGraphPathProcessor pathProcessor : pathProcessors) {
            // A processor returning null adds nothing, so the attribute list follows processor
            // order but may be shorter than the processor list.
            final IGsCommitGraphNodeAttribute attribute = pathProcessor.createNodeAttribute(nodeInfo, this.getParentCount());
            if (attribute != null) {
                this.attributes.add(attribute);
            }
        }
    }

    private GsCommitGraphNodeInfo readNodeInfo() {
        // Author, committer, message and time come from the raw buffer, so the commit body must
        // still be loaded when this runs.
        GsAssert.assertNotNull(this.getRawBuffer(), "Failed to fetch message, author and date for commit " + this.getCommitId());

        final PersonIdent author = this.getAuthorIdent();
        final PersonIdent committer = this.getCommitterIdent();
        final String message = this.getFullMessage();
        final int commitTime = this.getCommitTime();
        final GsObjectId treeId = GsObjectId.fromObjectId(this.getTree().getId());
        return new GsCommitGraphNodeInfo(author, committer, message, commitTime, treeId);
    }

    /* Mark as pushed */

    public void markPushed(final GsPushedCommitInfo pushedCommitInfo) {
        this.node.markPushed(pushedCommitInfo);
    }

    /* Relations */

    @NotNull
    Set<GsCommitGraphNodeBuilder> getChildNodeBuilders() {
        if (this.childNodes == null) {
            this.childNodes = new LinkedHashSet<GsCommitGraphNodeBuilder>();
        }
        return this.childNodes;
    }

    private Set<GsCommitGraphPath> getIncomingPaths() {
        return this.node.getMutableIncomingPaths();
    }

    private List<GsCommitGraphPath> getOutgoingPaths() {
        return this.node.getMutableOutgoingPaths();
    }

    /* Build graph */

    public GsCommitGraphNode buildNode(final GsCommitGraphSnapshot snapshot, final List<IGsCommitGraphPathProcessor> pathProcessors) {
        // Registering with the parents lets their later separator check see how many children they
        // have; this node's own child set was filled earlier by its children.
        this.addAsChildToParentNodes();
        this.detectPaths(snapshot, pathProcessors);

        this.node.freeze();

        /*
         * Finalize (clear resources)
         */
        this.attributes = Collections.emptyList();

        return this.node;
    }

    private void addAsChildToParentNodes() {
        for (int i = 0; i < this.getParentCount(); i++) {
            final GsCommitGraphNodeBuilder parent = (GsCommitGraphNodeBuilder)this.getParent(i);
            parent.addChildNodeBuilder(this);
        }
    }

    private void addChildNodeBuilder(final GsCommitGraphNodeBuilder child) {
        this.getChildNodeBuilders().add(child);
    }

    private void detectPaths(final GsCommitGraphSnapshot snapshot, final List<IGsCommitGraphPathProcessor> pathProcessors) {
        if (this.isPathSeparator(snapshot)) {
            this.finishIncomingPaths(pathProcessors, snapshot);
            this.startOutgoingPaths(snapshot, pathProcessors);
        } else {
            this.extendPath(pathProcessors);
        }
    }

    private boolean isPathSeparator(final GsCommitGraphSnapshot snapshot) {
        // A root (0 parents) or a merge (2 or more) always ends the current path.
        if (this.getParentCount() != 1) {
            // 0 or merge - path separator
            return true;
        }

        if (this.getChildNodeBuilders().size() != 1) {
            // no children or fork - path separator
            return true;
        }

        if (this.isPushed()) {
            // pushed commit - path separator
            return true;
        }

        // Only non-tag references split a path, so a commit carrying nothing but tags can stay in
        // the middle of one.
        final Set<GsCommitGraphReference> directReferences = snapshot.getDirectReferences(this.getCommitId());
        for (final GsCommitGraphReference reference : directReferences) {
            if (!reference.isTag()) {
                // commit is referenced by a non-tag reference - path separator
                return true;
            }
        }

        return false;
    }

    private void finishIncomingPaths(final List<IGsCommitGraphPathProcessor> pathProcessors, final GsCommitGraphSnapshot snapshot) {
        // A commit with no children, such as a branch tip, has nothing to finish.
        if (this.getIncomingPaths().isEmpty()) {
            return;
        }

        for (final GsCommitGraphPath incomingPath : this.getIncomingPaths()) {
            // Each path is finished with this node as its end and then built. Corrections run only
            // after every incoming path is built, because the corrector looks at all of them
            // together. Freezing comes last, after corrections have been applied.
            incomingPath.finish(this.node, this.attributes, this.getParentCount(), pathProcessors);

            incomingPath.build(pathProcessors);
        }

        final GsCommitGraphPathCorrector pathCorrector = new GsCommitGraphPathCorrector(snapshot);
        final List<GsCommitGraphPathCorrector.Result> correctionResults = pathCorrector.correct(this.node.getIncomingPaths());
        for (final GsCommitGraphPathCorrector.Result correctionResult : correctionResults) {
            final GsCommitGraphPath incomingPath = (GsCommitGraphPath)correctionResult.getIncomingPath();
            incomingPath.applyCorrection(correctionResult);
        }

        for (final GsCommitGraphPath incomingPath : this.getIncomingPaths()) {
            incomingPath.freeze();
        }
    }

    private void startOutgoingPaths(final GsCommitGraphSnapshot snapshot, final List<IGsCommitGraphPathProcessor> pathProcessors) {
        // Pushed commits and roots start no outgoing paths, so paths that end here go no further.
        if (this.isPushed()) {
            return;
        }
        if (this.getParentCount() == 0) {
            return;
        }
        for (int i = 0; i < this.getParentCount(); i++) {
            final GsCommitGraphNodeBuilder parentNodeBuilder = (GsCommitGraphNodeBuilder)this.getParent(i);

            // Every path started at this commit receives the same set of direct references.
            final Set<GsCommitGraphReference> directReferences = snapshot.getDirectReferences(this.getCommitId());

            // The path records the parent index i it leads to.
            final GsCommitGraphPath path = new GsCommitGraphPath(i);
            path.start(this.node, this.attributes, pathProcessors, directReferences, this.getParentCount());

            this.getOutgoingPaths().add(path);
            parentNodeBuilder.addIncomingPath(path);
        }
    }

    private void addIncomingPath(final GsCommitGraphPath path) {
        this.getIncomingPaths().add(path);
    }

    private void extendPath(final List<IGsCommitGraphPathProcessor> pathProcessors) {
        // A non-separator has exactly one child, and that child's build passed exactly one path
        // here, so the first element is that path; if the child was not built yet, next() throws
        // NoSuchElementException.
        final GsCommitGraphPath path = this.getIncomingPaths().iterator().next();
        final GsCommitGraphNodeBuilder parentNodeBuilder = (GsCommitGraphNodeBuilder)this.getParent(0);

        /* Extend */

        path.extend(this.node, this.attributes, pathProcessors);

        /* Move to parent */

        this.getOutgoingPaths().add(path);
        parentNodeBuilder.addIncomingPath(path);
    }

    /* Misc */

    boolean isTail() {
        // Returns true for an unpushed root, or for an unpushed commit with any pushed parent; for
        // example, parents P1 (unpushed) and P2 (pushed) give true.
        if (this.isPushed()) {
            // Pushed commit
            return false;
        }

        if (this.getParentCount() == 0) {
            // Root
            return true;
        }

        for (int i = 0; i < this.getParentCount(); i++) {
            final GsCommitGraphNodeBuilder parent = (GsCommitGraphNodeBuilder)this.getParent(i);
            if (parent.isPushed()) {
                // Pushed parent
                return true;
            }
        }

        return false;
    }

    public GsObjectId getCommitId() {
        return this.node.getCommitId();
    }

    public boolean isPushed() {
        return this.node.isPushed();
    }

    /* Object */

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("GsCommitGraphNodeBuilder");
        buffer.append("{childNodes={");
        if (this.childNodes == null) {
            buffer.append("null");
        } else {
            for (final GsCommitGraphNodeBuilder childNode : this.childNodes) {
                buffer.append(childNode.getCommitId());
                buffer.append(", ");
            }
        }
        buffer.append("}, attributes=").append(this.attributes);
        buffer.append(", node=").append(this.node);
        buffer.append('}');
        return buffer.toString();
    }

}
