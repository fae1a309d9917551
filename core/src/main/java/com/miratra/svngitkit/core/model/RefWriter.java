/*
 * Moves, deletes and links git refs through JGit RefUpdate, checks each result, and rethrows I/O
 * failures unchecked via sneakyThrow. A RefWriter instance is a command that points one ref at one
 * commit when executed. restoreTo resolves a ref to its leaf. When that leaf is what HEAD points
 * to and the target tree differs from HEAD's, it detaches HEAD at its current commit, lets the
 * strategy rewrite the index to the target state, and then restores HEAD. It then sets the ref to
 * the state's commit or link.
 */
package com.miratra.svngitkit.core.model;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.DeltaConsumer;
import com.miratra.svngitkit.core.internal.GitBridgeUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class RefWriter extends RefCommand {

    /**
     * validate requires targetRef to be non-null; targetId may be null, in which case execute
     * deletes the ref.
     */
    private final SvnNode targetRef;
    private final CommitId targetId;

    public static CommitId deleteRef(GitSvnRepository context, SvnNode refName) {
        // A null commit id selects the delete branch of updateRefWithLog, and the true detach flag
        // makes a symbolic ref be removed itself rather than its target.
        return updateRef(context, refName, null, true);
    }

    public static CommitId updateRef(GitSvnRepository context, SvnNode refName, CommitId commitId, boolean allowUnusualUpdate) {
        return updateRefWithLog(context, refName, commitId, allowUnusualUpdate, null, null);
    }

    /**
     * The boolean is passed to JGit as its detach flag: true updates a symbolic ref such as HEAD
     * itself, false updates the ref it points to. Returns the id the ref held before the change.
     */
    public static CommitId updateRefWithLog(GitSvnRepository context, SvnNode refName, CommitId commitId, boolean allowUnusualUpdate, PersonIdent identity, String commitMessage) {
        final Repository repository = context.getRepository();
        try {
            final RefUpdate refUpdate = repository.updateRef(refName.getFullRef().getName(), allowUnusualUpdate);

            final ObjectId newObjectId = commitId != null ? commitId.getObjectId() : null;

            final RefUpdate.Result refUpdateResult;
            // Reflog identity and message are set only when an identity is given; otherwise none
            // is set here.
            if (identity != null) {
                refUpdate.setRefLogIdent(identity);
                refUpdate.setRefLogMessage(commitMessage, true);
            }

            // Deletion is forced and an update always uses forceUpdate, so a non-fast-forward move
            // is not refused for that reason.
            if (newObjectId == null) {
                refUpdate.setForceUpdate(true);
                refUpdateResult = refUpdate.delete();
            } else {
                refUpdate.setNewObjectId(newObjectId);
                refUpdateResult = refUpdate.forceUpdate();
            }

            // Fast-forward, forced, new and unchanged count as success; any other result becomes
            // an IOException and then a wrapped CoreException.
            if (refUpdateResult != RefUpdate.Result.FAST_FORWARD && refUpdateResult != RefUpdate.Result.FORCED && refUpdateResult != RefUpdate.Result.NEW && refUpdateResult != RefUpdate.Result.NO_CHANGE) {
                throw new IOException("Could not update '" + refName + "' to " + commitId);
            }

            return CommitId.fromObjectId(refUpdate.getOldObjectId());
        } catch (IOException e) {
            throw sneakyThrow(CoreException.wrap(e));
        }
    }

    public static void pointHeadTo(GitSvnRepository context, SvnNode sref) {
        linkRef(context, SvnNode.HEAD, sref);
    }

    public static void restoreRef(GitSvnRepository context, SvnNode ref, DeltaConsumer state) {
        // A commit id wins over a ref when the state has both; with neither, the state cannot be
        // restored.
        if (state.hasCommitId()) {
            updateRef(context, ref, state.getCommitId(), false);
        } else if (state.hasRef()) {
            linkRef(context, ref, state.getRef());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public static void restoreTo(GitSvnRepository context, SvnNode ref, DeltaConsumer state, ApplyStrategy strategy) {
        // The ref is resolved to its leaf first, so for a symbolic ref the branch it ends at is
        // the one compared with HEAD and updated.
        syncRef(context, resolveSymbolic(context, ref), state, strategy);
    }

    public RefWriter(GitSvnRepository context, SvnNode targetRef, CommitId targetId) {
        super(context);
        this.targetRef = targetRef;
        this.targetId = targetId;
    }

    @Override
    public void execute(Visitor visitor) {
        // Passes false for detach, so executing on HEAD moves the branch HEAD points at.
        updateRef(context, targetRef, targetId, false);
    }

    @Override
    protected void validate() {
        Assertions.assertTrue(targetRef != null);
    }

    private static void syncRef(GitSvnRepository context, SvnNode snref, DeltaConsumer state, ApplyStrategy strategy) {
        // Index first, ref second: the index is rewritten while the ref still holds its old value,
        // then the ref is set to the new state.
        updateIfChanged(context, snref, state, strategy);
        restoreRef(context, snref, state);
    }

    private static SvnNode resolveSymbolic(GitSvnRepository context, SvnNode snref) {
        final Ref ref = readLeafRef(context.getRepository(), snref);
        // A ref that does not exist is returned unchanged, so it can still be created by name.
        if (ref == null) {
            return snref;
        }
        return RefNodes.fromName(ref.getName()).getNode();
    }

    private static void updateIfChanged(GitSvnRepository context, SvnNode snref, DeltaConsumer newState, ApplyStrategy strategy) {
        // Only the ref HEAD currently resolves to needs an index update; other refs are just
        // moved.
        if (!isHeadRef(context, snref)) {
            return;
        }

        final CommitId currentObjectId = context.getCommitId(SvnNode.HEAD);

        final DeltaConsumer currentState = new DeltaConsumer(currentObjectId);
        // Equal trees mean the index already matches, so no reset or rewrite happens. Example: two
        // different commits with the same tree count as the same state.
        if (sameState(context, currentState, newState)) {
            return;
        }
        strategy.resetMerge(context);

        // HEAD's original state, commit or link, is saved so the finally block can put it back
        // even if writing the index fails.
        final DeltaConsumer oldHead = context.getRefState(SvnNode.HEAD);
        // Detaching HEAD at its current commit keeps the branch from moving while the index is
        // rewritten.
        moveHead(context, currentObjectId);
        try {
            applyState(context, newState, strategy);
        } finally {
            restoreHead(context, oldHead);
        }
    }

    private static boolean sameState(GitSvnRepository context, DeltaConsumer currentState, DeltaConsumer newState) {
        final ObjectId currentTree = GitBridgeUtils.resolveTree(context, currentState);
        final ObjectId newTree = GitBridgeUtils.resolveTree(context, newState);
        return currentTree.equals(newTree);
    }

    private static void moveHead(GitSvnRepository context, CommitId commitId) {
        updateRef(context, SvnNode.HEAD, commitId, true);
    }

    private static void restoreHead(GitSvnRepository context, DeltaConsumer state) {
        restoreRef(context, SvnNode.HEAD, state);
    }

    private static void applyState(GitSvnRepository context, DeltaConsumer newState, ApplyStrategy strategy) {
        try {
            // force is passed as true; the CoreException is rethrown unchecked so callers need not
            // declare it.
            strategy.writeIndex(context, newState, true);
        } catch (CoreException e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean isHeadRef(GitSvnRepository context, SvnNode snref) {
        final Repository repository = context.getRepository();
        final Ref leafRef = readLeafRef(repository, snref);
        final Ref headLeafRef = readLeafRef(repository, SvnNode.HEAD);
        // Leaf refs are compared, so a ref that ends at the same branch as HEAD counts as the head
        // ref.
        return headLeafRef.equals(leafRef);
    }

    private static Ref readLeafRef(Repository repository, SvnNode snref) {
        final Ref resolvedRef;
        try {
            resolvedRef = repository.getRef(snref.getFullRef().getName());
        } catch (IOException e) {
            throw sneakyThrow(CoreException.wrap(e));
        }
        // getLeaf follows symbolic refs to the final ref; a missing ref yields null.
        return resolvedRef != null ? resolvedRef.getLeaf() : null;
    }

    private static void linkRef(GitSvnRepository context, SvnNode snref, SvnNode sref) {
        // Compared by identity: linking a node to the very same object is skipped, as with
        // pointHeadTo(context, SvnNode.HEAD).
        if (sref == snref) {
            return;
        }
        final Repository repository = context.getRepository();
        try {
            final RefUpdate refUpdate = repository.updateRef(snref.getFullRef().getName());
            // link makes snref a symbolic ref whose target is sref's full name.
            final RefUpdate.Result result = refUpdate.link(sref.getFullRef().getName());

            if (result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.FORCED && result != RefUpdate.Result.NEW && result != RefUpdate.Result.NO_CHANGE) {
                throw new IOException("Could not update HEAD to " + sref);
            }
        } catch (IOException e) {
            throw sneakyThrow(CoreException.wrap(e));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throw needs no declared checked exception; the
        // RuntimeException return type lets callers write throw sneakyThrow(...), though this
        // method never returns.
        throw (T) thrown;
    }
}
