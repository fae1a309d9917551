/*
 * Wraps a translation listener so that recorded conflicts are cleared as their commits are
 * translated or skipped. init indexes conflict heads by commit id. Each translation or skip event
 * is forwarded first; then every head recorded for that commit has its conflict ref removed and
 * its note under the conflict notes ref marked resolved, written under a fixed author. Events
 * before init resolve nothing, and ref updates are only forwarded.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsUpdateRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsResolveConflictsListener implements ITsTranslationListener, ITsRefUpdateListener {

    @NotNull
    private final ITsTranslationListener translationListener;
    @NotNull
    private final ITsRefUpdateListener refUpdateListener;
    @NotNull
    final ITsConflictsListener resolvedConflictListener;

    /**
     * Several heads can share one commit id, so each key maps to a list.
     */
    @NotNull
    private final Map<GsObjectId, List<TsConflictHead>> conflictHeads;
    /**
     * Its time is taken once in the constructor, so every ref update and notes write from this
     * instance carries that same timestamp.
     */
    @NotNull
    private final PersonIdent author;
    /**
     * Null until init; resolve and removeConflictRef return early while it is null.
     */
    @Nullable
    private GsOperationsFactory of;

    @NotNull
    public static TsResolveConflictsListener wrap(@Nullable ITsTranslationListener translationListener) throws TsException {
        // A null listener becomes DUMMY. The same object fills each extra role it implements, and
        // DUMMY fills the roles it does not.
        if (translationListener == null) {
            translationListener = ITsTranslationListener.DUMMY;
        }

        final ITsRefUpdateListener refUpdateWrapper;
        if (translationListener instanceof ITsRefUpdateListener) {
            refUpdateWrapper = (ITsRefUpdateListener) translationListener;
        } else {
            refUpdateWrapper = ITsRefUpdateListener.DUMMY;
        }

        final ITsConflictsListener resolvedConflictListener;
        if (translationListener instanceof ITsConflictsListener) {
            resolvedConflictListener = (ITsConflictsListener) translationListener;
        } else {
            resolvedConflictListener = ITsConflictsListener.DUMMY;
        }

        return new TsResolveConflictsListener(translationListener, refUpdateWrapper, resolvedConflictListener);
    }

    public TsResolveConflictsListener(@NotNull ITsTranslationListener translationListener,
                                       @NotNull ITsRefUpdateListener refUpdateListener,
                                       @NotNull ITsConflictsListener conflictListener) {
        this.translationListener = translationListener;
        this.refUpdateListener = refUpdateListener;
        this.resolvedConflictListener = conflictListener;

        final long when = SystemReader.getInstance().getCurrentTime();
        final int timezone = SystemReader.getInstance().getTimezone(when);

        this.author = new PersonIdent(TsLocation.COMMIT_AUTHOR_NAME, "support@translator.example", when, timezone);
        this.conflictHeads = new HashMap<GsObjectId, List<TsConflictHead>>();
    }

    /**
     * Adds to the map without clearing it, so calling init twice with the same conflicts lists
     * each head twice. The conflicts listener is called before indexing.
     */
    public void init(GsOperationsFactory of, List<TsConflict> conflicts) {
        this.of = of;

        resolvedConflictListener.onExistingConflicts(conflicts);

        for (TsConflict conflict : conflicts) {
            for (TsConflictHead conflictHead : conflict.getHeads()) {
                if (!conflictHeads.containsKey(conflictHead.getCommitId())) {
                    conflictHeads.put(conflictHead.getCommitId(), new ArrayList<TsConflictHead>());
                }
                conflictHeads.get(conflictHead.getCommitId()).add(conflictHead);
            }
        }
    }

    public void startTranslation(long lastSyncedRevision, long currentRevision) {
        translationListener.startTranslation(lastSyncedRevision, currentRevision);
    }

    @Override
    public void onTranslation(@NotNull TsRepositoryEvent event) {
        translationListener.onTranslation(event);

        // Commits without a recorded conflict find no list and are only forwarded.
        List<TsConflictHead> heads = conflictHeads.get(event.getCommitId());
        if (heads != null) {
            for (TsConflictHead head : heads) {
                resolve(head, generateResolvedMessage(event));
            }
        }
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitEvent event) {
        translationListener.onSkipCommit(event);

        List<TsConflictHead> heads = conflictHeads.get(event.getCommitId());
        if (heads != null) {
            for (TsConflictHead head : heads) {
                // The message names the commit the skipped one was merged into and that commit's
                // revision.
                resolve(head, generateResolvedMessage(event));
            }
        }
    }

    /**
     * Failures are logged with a hint to remove the ref by hand and are not rethrown, so one
     * failing head stops neither the other heads nor the translation. The ref is removed before
     * the note is updated, and the notes are closed only if they were loaded.
     */
    private void resolve(TsConflictHead conflictHead, @NotNull String resolvedMessage) {
        if (of == null) {
            return;
        }

        TsCommitNotes commitNotes = null;
        try {
            final String refLogMessage = "'" + conflictHead.getConflictRef() + "' synchronized successfully";

            // remove conflict refs
            removeConflictRef(conflictHead, refLogMessage);

            // mark the conflict note as resolved
            commitNotes = TsCommitNotes.load(of, TsLocation.CONFLICT_NOTES_REF);
            conflictHead.loadConflictNote(commitNotes);
            conflictHead.markResolved(resolvedMessage);
            conflictHead.updateNote(commitNotes);
            commitNotes.write(author, refLogMessage);

            TsLogger.getLogger().info("Resolved %s: %s", conflictHead, resolvedMessage);
        } catch (TsException e) {
            TsLogger.getLogger().info(e, "Failed to mark %s as resolved; remove ref %s manually", conflictHead, conflictHead.getConflictRef());
        } finally {
            if (commitNotes != null) {
                commitNotes.close();
            }
        }
    }

    private void removeConflictRef(TsConflictHead conflictHead, String message) throws TsException {
        if (of == null) {
            return;
        }

        try {
            // Given a null target, the conflict ref is dropped, as the caller's comment says; the
            // returned id is checked against the head's commit below.
            final GsObjectId previousCommitId = GsUpdateRef.setRefToCommit(
                    of.getRepository(), conflictHead.getConflictRef(), null, true, author, message);

            // The listener hears of the removal before the note is marked resolved, so it is told
            // even if the note update later fails.
            resolvedConflictListener.onResolvedConflictHead(conflictHead);

            // A ref that pointed to another commit is only logged; a null previous id is not
            // treated as a mismatch.
            if (previousCommitId != null && !previousCommitId.equals(conflictHead.getCommitId())) {
                TsLogger.getLogger().info("Possible race condition: ref %s unexpectedly refers to %s",
                        conflictHead.getConflictRef(), previousCommitId);
            }
        } catch (GsException e) {
            throw TsException.wrap(e, "Failed to remove %s", conflictHead.getConflictRef());
        }
    }

    private String generateResolvedMessage(TsRepositoryEvent event) {
        // For example commit id abc and revision 42 give "Unsynced changes (commit 'abc') have
        // been translated to revision 42".
        return "Unsynced changes (commit '" + event.getCommitId() + "') have been translated to revision " + event.getRevision();
    }

    private String generateResolvedMessage(TsSkipCommitEvent event) {
        return "Unsynced changes have been merged to commit '" + event.getMergedEvent().getCommitId() +
                "' and translated to revision " + event.getMergedEvent().getRevision();
    }

    @Override
    public void onRefUpdate(TsRefDelta refDelta) {
        refUpdateListener.onRefUpdate(refDelta);
    }
}
