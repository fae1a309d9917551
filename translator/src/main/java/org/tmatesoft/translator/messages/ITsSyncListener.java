/*
 * Declares the callbacks that receive each kind of sync message, one method per message type, plus
 * failedTranslation, which also takes the error. DUMMY and Adapter give empty bodies for every
 * callback, so an implementation can override only the events it cares about.
 * TsSyncListenerWrapper turns these typed callbacks into calls on the single onMessage of an
 * ITsSyncMessageListener.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the messages produced during a single synchronization pass between a git and a svn repository.
 */
public interface ITsSyncListener {

    /**
     * Adapter keeps no state, so one shared instance can stand in wherever a listener is required
     * but events are ignored.
     */
    ITsSyncListener DUMMY = new Adapter();

    void startTranslation(@NotNull TsStartTranslationMessage message);
    /** Used to indicate work progression */
    void onProgressRange(@NotNull TsProgressRangeMessage message);
    void onTranslation(@NotNull TsTranslationMessage message);
    void onSkipCommit(@NotNull TsSkipCommitMessage message);
    void startConflictResolution(@NotNull TsStartConflictResolutionMessage message);
    void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message);
    void doneTranslation(@NotNull TsTranslationDoneMessage message);
    void syncDone(@NotNull TsSyncDoneMessage message);

    void failedTranslation(TsTranslationDoneMessage message, Throwable error);

    public static class Adapter implements ITsSyncListener {

        @Override
        public void startTranslation(@NotNull TsStartTranslationMessage message) {

        }

        @Override
        public void onProgressRange(@NotNull TsProgressRangeMessage message) {

        }

        @Override
        public void onTranslation(@NotNull TsTranslationMessage message) {

        }

        @Override
        public void onSkipCommit(@NotNull TsSkipCommitMessage message) {

        }

        @Override
        public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {

        }

        @Override
        public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {

        }

        @Override
        public void doneTranslation(@NotNull TsTranslationDoneMessage message) {

        }

        @Override
        public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {

        }

        @Override
        public void syncDone(@NotNull TsSyncDoneMessage message) {

        }
    }
}
