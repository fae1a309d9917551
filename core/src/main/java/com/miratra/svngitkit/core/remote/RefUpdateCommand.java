/*
 * Moves, deletes and symbolically links git refs through JGit, with static helpers that other
 * commands call directly and a command form that updates one ref. applyWithCallback first resolves
 * the name to its leaf ref. If HEAD sits on that ref and the new state differs from HEAD's tree,
 * the callback runs with HEAD detached on that tree, and HEAD is restored afterwards. The ref
 * itself is updated only after that. JGit IOExceptions become GitKitException.
 */
package com.miratra.svngitkit.core.remote;

import com.miratra.svngitkit.core.exceptions.GitKitException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.StateResolver;
import com.miratra.svngitkit.core.internal.TargetState;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;

public class RefUpdateCommand extends RepoCommand {
    private final RefName refName;
    private final TreeRef target;

    /**
     * A null target makes updateRefLogged take its delete branch. The returned TreeRef is the id
     * the ref held before the call.
     */
    public static TreeRef deleteRef(RepositoryContext repositoryContext, RefName refName) {
        return updateRef(repositoryContext, refName, null, true);
    }

    /**
     * Writes no reflog identity or message.
     */
    public static TreeRef updateRef(RepositoryContext repositoryContext, RefName refName, TreeRef target, boolean force) {
        return updateRefLogged(repositoryContext, refName, target, force, null, null);
    }

    /**
     * The second argument to JGit's updateRef is its detach flag. With force true, a symbolic ref
     * such as HEAD is itself overwritten instead of the branch it points to.
     */
    @SneakyThrows
    public static TreeRef updateRefLogged(RepositoryContext repositoryContext, RefName refName, TreeRef target, boolean force, PersonIdent person, String message) {
        try {
            final RefUpdate refUpdate = repositoryContext.getRepository().updateRef(refName.toSpec().getName(), force);
            final ObjectId targetId = target != null ? target.getObjectId() : null;
            // A reflog entry is set only when a person is given. The true argument makes JGit
            // append the update result to the message.
            if (person != null) {
                refUpdate.setRefLogIdent(person);
                refUpdate.setRefLogMessage(message, true);
            }
            final Result refResult;
            if (targetId == null) {
                // Deletion is forced, so it does not depend on how the old and new ids relate.
                refUpdate.setForceUpdate(true);
                refResult = refUpdate.delete();
            } else {
                refUpdate.setNewObjectId(targetId);
                // forceUpdate is used on every non-null target, so a move that is not a
                // fast-forward is still accepted.
                refResult = refUpdate.forceUpdate();
            }

            // These four results count as success. Any other result, such as a rejection or lock
            // failure, becomes an IOException and is then wrapped.
            switch (refResult) {
                case FAST_FORWARD:
                case FORCED:
                case NEW:
                case NO_CHANGE:
                    break;
                default:
                    throw new IOException("Could not update '" + refName + "' to " + target);
            }
            return TreeRef.fromId(refUpdate.getOldObjectId());
        } catch (IOException exception) {
            throw GitKitException.wrap(exception);
        }
    }

    /**
     * Makes HEAD a symbolic ref to the given branch instead of pointing it at a tree.
     */
    public static void linkHeadTo(RepositoryContext repositoryContext, RefName target) {
        linkRef(repositoryContext, RefName.HEAD, target);
    }

    /**
     * A tree state moves the ref to that id without detaching it. A ref state links it
     * symbolically. Any other state is refused.
     */
    public static void applyState(RepositoryContext repositoryContext, RefName refName, TargetState state) {
        if (state.isTree()) {
            updateRef(repositoryContext, refName, state.getTree(), false);
        } else if (state.isRef()) {
            linkRef(repositoryContext, refName, state.getRef());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The name is first resolved to the leaf it finally points to, so a symbolic ref's target is
     * changed rather than the symbolic ref itself.
     */
    public static void applyWithCallback(RepositoryContext repositoryContext, RefName refName, TargetState state, StateCallback callback) {
        final RefName refTargetName = resolveTarget(repositoryContext, refName);
        applyAndNotify(repositoryContext, refTargetName, state, callback);
    }

    public RefUpdateCommand(RepositoryContext repositoryContext, RefName refName, TreeRef target) {
        super(repositoryContext);
        this.refName = refName;
        this.target = target;
    }

    @Override
    public void execute(CommandContext commandContext) {
        // Goes through updateRef without force or reflog. A null target deletes the ref, because
        // checkArgs only requires refName.
        updateRef(repositoryContext, refName, target, false);
    }

    @Override
    protected void checkArgs() {
        Assertions.checkState(refName != null);
    }

    /**
     * The callback step runs before the ref moves, so it still sees the ref's old value.
     */
    private static void applyAndNotify(RepositoryContext repositoryContext, RefName refName, TargetState state, StateCallback callback) {
        updateIfChanged(repositoryContext, refName, state, callback);
        applyState(repositoryContext, refName, state);
    }

    private static RefName resolveTarget(RepositoryContext repositoryContext, RefName refName) {
        final Ref ref = findRef(repositoryContext.getRepository(), refName);
        // A ref that does not exist yet keeps its given name.
        if (ref == null) {
            return refName;
        }
        return RefParser.parse(ref.getName()).toRefName();
    }

    // When HEAD points at the ref being changed, the callback runs with HEAD temporarily moved to its current tree
    private static void updateIfChanged(RepositoryContext repositoryContext, RefName refName, TargetState state, StateCallback callback) {
        // Returns early unless HEAD and the ref resolve to the same leaf Ref.
        if (!isHeadAtRef(repositoryContext, refName)) {
            return;
        }
        final TreeRef targetTree = repositoryContext.getRefTarget(RefName.HEAD);
        // No callback runs when the new state resolves to the tree HEAD already shows.
        if (!sameState(repositoryContext, new TargetState(targetTree), state)) {
            callback.prepare(repositoryContext);
            // The snapshot is taken before HEAD is moved, so restoring it can bring back a
            // symbolic link.
            final TargetState headState = repositoryContext.snapshotRef(RefName.HEAD);
            // Detaches HEAD onto the tree it already shows, so HEAD no longer follows the ref
            // while the callback runs.
            moveRefTo(repositoryContext, targetTree);
            try {
                runCallback(repositoryContext, state, callback);
            } finally {
                // Restores HEAD from the snapshot, for example as a symbolic link back to the branch.
                // This step also runs when the callback throws.
                applyStateToHead(repositoryContext, headState);
            }
        }
    }

    /**
     * Compares the results of StateResolver rather than the TargetState objects themselves.
     */
    private static boolean sameState(RepositoryContext repositoryContext, TargetState state1, TargetState state2) {
        return StateResolver.resolve(repositoryContext, state1)
                .equals(StateResolver.resolve(repositoryContext, state2));
    }

    private static void moveRefTo(RepositoryContext repositoryContext, TreeRef targetTree) {
        RefUpdateCommand.updateRef(repositoryContext, RefName.HEAD, targetTree, true);
    }

    @SneakyThrows
    private static void runCallback(RepositoryContext repositoryContext, TargetState state, StateCallback callback) {
        try {
            // The callback is always called with true here. Its IOException is wrapped like the
            // JGit errors.
            callback.apply(repositoryContext, state, true);
        } catch (IOException exception) {
            throw GitKitException.wrap(exception);
        }
    }

    private static void applyStateToHead(RepositoryContext repositoryContext, TargetState headState) {
        applyState(repositoryContext, RefName.HEAD, headState);
    }

    private static boolean isHeadAtRef(RepositoryContext repositoryContext, RefName refName) {
        final Repository repository = repositoryContext.getRepository();
        final Ref refRef = findRef(repository, refName);
        final Ref headRef = findRef(repository, RefName.HEAD);
        // Both sides come from findRef, which returns leaves. A HEAD linked to the branch
        // therefore equals that branch's Ref.
        return headRef.equals(refRef);
    }

    @SneakyThrows
    private static Ref findRef(Repository repository, RefName refName) {
        try {
            final Ref ref = repository.getRef(refName.toSpec().getName());
            // getLeaf follows symbolic links to the final ref. A missing ref yields null.
            return ref != null ? ref.getLeaf() : null;
        } catch (IOException exception) {
            throw GitKitException.wrap(exception);
        }
    }

    @SneakyThrows
    private static void linkRef(RepositoryContext repositoryContext, RefName head, RefName target) {
        try {
            // `==` compares identity, so only the very same RefName instance is skipped. An equal
            // but distinct instance still gets linked.
            if (target == head) {
                return;
            }
            final Repository repository = repositoryContext.getRepository();
            final RefUpdate headUpdate = repository.updateRef(head.toSpec().getName());
            final Result headResult = headUpdate.link(target.toSpec().getName());
            // This switch has no default branch. Any result not listed falls through to the
            // IOException below.
            switch (headResult) {
                case FAST_FORWARD:
                case FORCED:
                case NEW:
                case NO_CHANGE:
                    return;
            }
            throw new IOException("Could not update HEAD to " + target);
        } catch (IOException exception) {
            throw GitKitException.wrap(exception);
        }
    }
}
