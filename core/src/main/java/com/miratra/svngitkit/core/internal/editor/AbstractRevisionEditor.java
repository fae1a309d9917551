/*
 * Resolves two stored commits for each revision being replayed: the current node, taken from the
 * branch's node index at the latest repository revision, and a previous node, found by following
 * copy sources in the revision tree. setTree must run before beginRevision or beginRevisionAtPath,
 * since both begin calls read the tree. Each begin call clears both nodes and the pending list
 * first. The static chooseNode returns the branch head instead of the indexed commit when the
 * head's records all confirm that revision.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.ChangeRecord;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.NodeIndex;
import com.miratra.svngitkit.core.internal.NodeRecord;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.PathTable;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.internal.RevisionTree;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.RangeBound;
import com.miratra.svngitkit.core.model.RevisionEntry;
import com.miratra.svngitkit.core.model.RevisionRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Skeleton implementation of a RevisionEditor.
 */
public abstract class AbstractRevisionEditor extends AbstractEditor implements RevisionContext {

    protected final EditContext delegate;
    protected final GitSvnRepository nodeStore;
    protected final RepositoryAccess repository;
    /**
     * Null when the branch's node index has no commit at the latest revision.
     */
    protected CommitId currentNode;
    /**
     * Null when no copy source on the revision's path or any of its parents resolves to a commit.
     */
    protected CommitId previousNode;
    /**
     * getPendingNodes hands out this same list, and reset clears it in place, so a reference a
     * caller obtained earlier also sees the clearing.
     */
    final protected List pendingNodes;
    protected RevisionTree tree;

    /**
     * Create a new RevisionEditor.
     *
     * @param delegate Edit context of this editor.
     * @param repository Registry of {@link CommitId}.
     * @param repositoryAccess Access to the remote repository.
     */
    public AbstractRevisionEditor(EditContext delegate, GitSvnRepository repository, RepositoryAccess repositoryAccess) {
        this.delegate = delegate;
        nodeStore = repository;
        this.repository = repositoryAccess;
        pendingNodes = new ArrayList();
        previousNode = null;
        currentNode = null;
    }

    @Override
    public void setTree(RevisionTree tree) {
        this.tree = tree;
    }

    @Override
    public CommitId getCurrentNode() {
        return currentNode;
    }

    @Override
    public CommitId getPreviousNode() {
        return previousNode;
    }

    @Override
    public List getPendingNodes() {
        return pendingNodes;
    }

    @Override
    public void beginRevision(final Mode revision, final long revNo) throws CoreException {
        reset();
        currentNode = resolveNode(revision);
        previousNode = findNodeInTree(tree, revision);
    }

    @Override
    public void beginRevisionAtPath(Mode revision, final String pathAndRest, final long revNo) throws CoreException {
        reset();
        currentNode = resolveNode(revision);
        previousNode = findNodeInTree(tree, revision);
    }

    /**
     * Returns the previous node if known, otherwise the current node.
     */
    protected CommitId getLatestNode() {
        // Prefers the copy-source node and falls back to the current node; returns null only when
        // both are null.
        if (previousNode != null) {
            return previousNode;
        }
        else if (currentNode != null) {
            return currentNode;
        }
        else {
            return null;
        }
    }

    /**
     * Walks from the revision's path up through its parents and stops at the empty root. At each
     * level whose path-table entry has a copy source, the part of the original path below that
     * level is appended to the copy source and looked up at the copy revision. For example, for
     * path trunk/a/b with an entry at trunk/a copied from branches/x/a at 10, it looks up
     * branches/x/a/b at revision 10. A miss moves on to the parent. An entry added or replaced
     * without a source ends the search with null, and an empty path returns null at once.
     */
    protected CommitId findNodeInTree(RevisionTree revisionTree, final Mode revision) {
        final PathTable table = revisionTree.getPathTable();
        final String path = revision.getPath();
        String current;

        current = path;
        while (current.length() > 0) {
            final PathEntry entry = table.getEntry(current);
            if (entry != null) {
                final String from = entry.getCopyFromPath();
                if (from != null) {
                    final String rest = PathUtils.getRelativePath(current, path);
                    final CommitId node = findNodeAt(PathUtils.append(from, Assertions.notNull(rest)), entry.getCopyFromRevision());
                    if (node != null) {
                        return node;
                    }
                }
                else if (entry.isAdded() || entry.isReplaced()) {
                    // This entry was added or replaced without a copy source,
                    // so nothing can be found in the store.
                    break;
                }
            }
            current = PathUtils.getParent(current);
        }

        return null;
    }

    /**
     * The revision is passed as both source and target, so chooseNode checks the branch head only
     * when the tree's revision is exactly one past the latest repository revision.
     */
    protected CommitId resolveNode(final Mode revision) throws CoreException {
        final NodeIndex info = repository.getNodeIndex(revision.getBranch());
        final long revNo = repository.getLatestRevision();
        return chooseNode(nodeStore, repository, info, revision, tree.getRevision(), revision, revNo);
    }

    protected void reset() {
        currentNode = null;
        previousNode = null;
        pendingNodes.clear();
    }

    /**
     * Starts from the commit the index records at resolvedRevNo and returns null when there is
     * none. Only when revision equals target and revNo is resolvedRevNo + 1 is the target branch's
     * head considered. The head is used when its revision-map record has revision resolvedRevNo,
     * the change for its key on the remote has the same mode, and the revision map lists
     * resolvedRevNo as the first entry for that range. For resolvedRevNo 41, revNo 42 allows the
     * head; revNo 43 returns the indexed commit unchecked.
     */
    public static CommitId chooseNode(GitSvnRepository gitSvnRepository, RepositoryAccess repositoryAccess, NodeIndex info, Mode revision, long revNo, Mode target, long resolvedRevNo) throws CoreException {

        final CommitId found;

        found = info.getCommit(resolvedRevNo);
        if (found == null) {
            // If we didn't really have a previous node for it, don't try.
            return null;
        }
        if (revision.equals(target) && revNo == resolvedRevNo + 1) {
            final CommitId resolved = gitSvnRepository.getHead(target.getBranch());

            boolean foundChecked = true;
            boolean resolvedChecked = false;

            if (resolved == null) {
                foundChecked = false;
            }

            if (foundChecked && resolvedRevNo > repositoryAccess.getLatestRevision()) {
                foundChecked = false;
            }

            ChangeRecord change = null;
            if (resolved != null) {
                NodeRecord node = gitSvnRepository.getRevisionMap().getRecord(resolved);
                resolvedChecked = node != null && node.getRevision() == resolvedRevNo;

                if (resolvedChecked) {
                    change = gitSvnRepository.findChange(node.getKey(), repositoryAccess.getRemote());
                    if (change == null) {
                        resolvedChecked = false;
                    }
                    else if (!change.getMode().equals(revision)) {
                        resolvedChecked = false;
                    }
                    else {
                        RevisionRange range = new RevisionRange(resolvedRevNo, RangeBound.INCLUDING, resolvedRevNo, RangeBound.INCLUDING, 1);
                        List kind = gitSvnRepository.getRevisionMap().getRevisions(repositoryAccess.getRepositoryId(), revision.getBranch().getName(), range);
                        if (kind.size() == 0) {
                            resolvedChecked = false;
                        }
                        else {
                            RevisionEntry kindEntry = (RevisionEntry) kind.get(0);
                            if (kindEntry.getRevision() != resolvedRevNo) {
                                resolvedChecked = false;
                            }
                        }
                    }
                }
            }

            if (foundChecked) {
                if (!found.equals(resolved)) {
                    foundChecked = false;
                }
            }

            // When both checks pass, found equals resolved, so the outcome is the head whenever
            // resolvedChecked holds and the indexed commit otherwise.
            if (foundChecked && resolvedChecked) {
                return found;
            }
            else if (resolvedChecked) {
                return resolved;
            }

            return found;
        }

        return found;
    }

    /**
     * A null path, or one the remote layout places in no branch, gives null; otherwise the result
     * is that branch's indexed commit at revNo.
     */
    private CommitId findNodeAt(String path, long revNo) {
        if (path == null) {
            return null;
        }

        final Mode mode = repository.getRemote().getLayout().findByPath(path);
        if (mode != null) {
            return repository.getNodeIndex(mode.getBranch()).getCommit(revNo);
        }
        return null;
    }

}
