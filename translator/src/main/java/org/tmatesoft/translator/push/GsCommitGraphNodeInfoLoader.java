/*
 * Supplies commit metadata for a graph node, using the node's weakly cached info when it is still
 * present and otherwise parsing the commit from the repository. One RevWalk is created on first
 * use and reused for every later load. Read failures surface as GsException wrapping the
 * IOException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

public class GsCommitGraphNodeInfoLoader implements IGsCommitGraphNodeInfoLoader {

    private final GsRepository repository;

    /**
     * Null until the first repository load; this class never closes or resets it.
     */
    private RevWalk revWalk;

    public GsCommitGraphNodeInfoLoader(final GsRepository repository) {
        this.repository = repository;
        this.revWalk = null;
    }

    private RevWalk getRevWalk() {
        if (this.revWalk == null) {
            this.revWalk = new RevWalk(this.repository.getGitRepository());
        }
        return this.revWalk;
    }

    @NotNull
    public GsCommitGraphNodeInfo loadNodeInfoForNode(final IGsCommitGraphNode node) throws GsException {
        GsCommitGraphNodeInfo nodeInfo = node.getCachedNodeInfo();
        // The cache is null once the weak reference has been cleared, and the info is then rebuilt
        // from the commit.
        if (nodeInfo == null) {
            nodeInfo = this.loadNodeInfo(node.getCommitId());
        }
        return nodeInfo;
    }

    @NotNull
    public GsCommitGraphNodeInfo loadNodeInfo(final GsObjectId objectId) throws GsException {
        final RevWalk walk = this.getRevWalk();
        try {
            // parseCommit loads the commit body, so the identity, message and tree are available
            // below; an object missing from the repository raises an IOException that is wrapped
            // in GsException.
            final RevCommit revCommit = walk.parseCommit(objectId.toObjectId());

            final PersonIdent author = revCommit.getAuthorIdent();
            final PersonIdent committer = revCommit.getCommitterIdent();
            final String message = revCommit.getFullMessage();
            final int commitTime = revCommit.getCommitTime();
            final GsObjectId treeId = GsObjectId.fromObjectId(revCommit.getTree().getId());
            return new GsCommitGraphNodeInfo(author, committer, message, commitTime, treeId);
        } catch (final IOException e) {
            throw GsException.wrap(e);
        }
    }

}
