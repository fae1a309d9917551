/*
 * Turns translation, ref-update and conflict callbacks into message objects and passes each to one
 * ITsSyncListener. Ref deltas reported through onRefUpdate build up between a start call and the
 * matching doneTranslation, failedTranslation or doneConflictResolution call. That call sends them
 * in its message and then starts a new list. The direction set by a start call is kept so the
 * progress-range callback can tag its message, and it is cleared by each finishing call. Conflicts
 * stored by onExistingConflicts and heads recorded by onResolvedConflictHead decide which conflict
 * heads are still reported as unresolved.
 */
package org.tmatesoft.translator.repository.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsProgressRangeMessage;
import org.tmatesoft.translator.messages.TsSkipCommitMessage;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.repository.ITsConflictsListener;
import org.tmatesoft.translator.repository.ITsRefUpdateListener;
import org.tmatesoft.translator.repository.ITsTranslationListener;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsMessageDispatcher implements ITsTranslationListener, ITsRefUpdateListener, ITsConflictsListener {
    @NotNull
    private final ITsSyncListener messageListener;
    /**
     * Null while no translation or conflict resolution is running; startTranslation(long, long)
     * then falls back to SVN_TO_GIT.
     */
    private TsTranslationDirection direction = null;
    @NotNull
    private List<TsRefDelta> refDeltas = new ArrayList<TsRefDelta>();
    @NotNull
    private List<TsConflict> remainingConflicts = Collections.emptyList();
    @NotNull
    private Set<TsConflictHead> resolvedConflictHeads = new HashSet<TsConflictHead>();

    public TsMessageDispatcher(@NotNull ITsSyncListener messageListener) {
        this.messageListener = messageListener;
    }

    public void startTranslation(@NotNull TsTranslationDirection direction) {
        this.direction = direction;
        messageListener.startTranslation(new TsStartTranslationMessage(direction));
    }

    public void doneTranslation(@NotNull TsTranslationDirection direction) {
        messageListener.doneTranslation(new TsTranslationDoneMessage(direction, refDeltas));
        refDeltas = new ArrayList<TsRefDelta>();
        this.direction = null;
    }

    public void failedTranslation(@NotNull TsTranslationDirection direction, Throwable error) {
        messageListener.failedTranslation(new TsTranslationDoneMessage(direction, refDeltas), error);
        refDeltas = new ArrayList<TsRefDelta>();
        this.direction = null;
    }

    public void startConflictResolution(@NotNull TsTranslationDirection direction, @NotNull TsConflict conflict) {
        this.direction = direction;
        messageListener.startConflictResolution(new TsStartConflictResolutionMessage(direction, conflict));
    }

    public void doneConflictResolution(@NotNull TsTranslationDirection direction, @NotNull TsConflict conflict) {
        // Reports only the heads of this conflict not yet marked resolved, e.g. a conflict with
        // heads A and B, where A was resolved, yields [B].
        List<TsConflictHead> conflictHeads = collectUnresolvedConflicts(Collections.singletonList(conflict));
        messageListener.doneConflictResolution(new TsConflictResolutionDoneMessage(direction, refDeltas, conflictHeads));
        refDeltas = new ArrayList<TsRefDelta>();
        this.direction = null;
    }

    public void allDone() {
        // Uses the conflicts last passed to onExistingConflicts, minus every head resolved so far.
        List<TsConflictHead> conflictHeads = collectUnresolvedConflicts(remainingConflicts);
        messageListener.syncDone(new TsSyncDoneMessage(conflictHeads));
        direction = null;
    }

    @NotNull
    private List<TsConflictHead> collectUnresolvedConflicts(List<TsConflict> conflicts) {
        // The shortcut result is Collections.emptyList(), which cannot be modified, unlike the
        // ArrayList built below.
        if (conflicts.isEmpty()) {
            return Collections.emptyList();
        }

        List<TsConflictHead> conflictHeads = new ArrayList<TsConflictHead>();
        for (TsConflict detectedConflict : conflicts) {
            for (TsConflictHead detectedHead : detectedConflict.getHeads()) {
                if (!resolvedConflictHeads.contains(detectedHead)) {
                    conflictHeads.add(detectedHead);
                }
            }
        }
        return conflictHeads;
    }

    @Override
    public void onExistingConflicts(@NotNull List<TsConflict> conflicts) {
        // Keeps the caller's list reference itself and replaces any earlier one.
        this.remainingConflicts = conflicts;
    }

    @Override
    public void onResolvedConflictHead(@NotNull TsConflictHead conflictHead) {
        this.resolvedConflictHeads.add(conflictHead);
    }

    @Override
    public void onRefUpdate(TsRefDelta refDelta) {
        this.refDeltas.add(refDelta);

    }

    @Override
    public void startTranslation(long from, long to) {
        // The progress range can arrive outside a start/done pair, where direction is null, so
        // SVN_TO_GIT is assumed.
        TsTranslationDirection direction = this.direction == null
            ? TsTranslationDirection.SVN_TO_GIT
            : this.direction;
        messageListener.onProgressRange(new TsProgressRangeMessage(direction, from, to));
    }

    @Override
    public void onTranslation(@NotNull TsRepositoryEvent event) {
        messageListener.onTranslation(TsTranslationMessage.fromRepositoryEvent(event));
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitEvent event) {
        messageListener.onSkipCommit(TsSkipCommitMessage.fromSkipCommitEvent(event));
    }
}
