/*
 * Implements every ITsSyncListener callback as an empty method, so a subclass overrides only the
 * events it needs. It behaves like ITsSyncListener.Adapter but is a separate top-level class.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;

public class TsSyncListenerAdapter implements ITsSyncListener {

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
    public void syncDone(@NotNull TsSyncDoneMessage message) {

    }

    /**
     * Ignores both the message and the error, like the other callbacks.
     */
    @Override
    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
    }

}
