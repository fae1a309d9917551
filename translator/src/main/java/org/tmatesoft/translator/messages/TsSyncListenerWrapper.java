/*
 * Adapts a single-method ITsSyncMessageListener to the typed ITsSyncListener callbacks. Every
 * callback except failedTranslation passes its message on unchanged to onMessage, so the receiver
 * has to tell the message types apart itself.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsSyncListenerWrapper implements ITsSyncListener {

    @NotNull
    private final ITsSyncMessageListener messageListener;

    public TsSyncListenerWrapper(@Nullable ITsSyncMessageListener messageListener) {
        // Replacing null with DUMMY means the callbacks never have to check for a missing
        // listener.
        this.messageListener = messageListener == null ? ITsSyncMessageListener.DUMMY : messageListener;
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage message) {
        messageListener.onMessage(message);
    }

    /**
     * Failures are not passed on: the message and the error are both dropped, so the message
     * listener sees no event for a failed translation.
     */
    @Override
    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {

    }
}
