/*
 * Turns a generic sync message into a typed listener call. onMessage checks the runtime class of
 * each message and hands it, cast, to the matching method of the listener given at construction.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;

public class TsSyncMessageConverter implements ITsSyncMessageListener {

    @NotNull
    private final ITsSyncListener listener;

    public TsSyncMessageConverter(@NotNull ITsSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(@NotNull ITsSyncMessage message) {
        // Types are tested in order and the first match wins, so a message class that extends
        // another listed class must be tested before its parent.
        if (message instanceof TsTranslationMessage) {
            listener.onTranslation((TsTranslationMessage)message);
        } else if (message instanceof TsSkipCommitMessage) {
            listener.onSkipCommit((TsSkipCommitMessage)message);
        } else if (message instanceof TsSyncDoneMessage) {
            listener.syncDone((TsSyncDoneMessage)message);
        } else if (message instanceof TsConflictResolutionDoneMessage) {
            listener.doneConflictResolution((TsConflictResolutionDoneMessage)message);
        } else if (message instanceof TsTranslationDoneMessage) {
            listener.doneTranslation((TsTranslationDoneMessage)message);
        } else if (message instanceof TsStartConflictResolutionMessage) {
            listener.startConflictResolution((TsStartConflictResolutionMessage)message);
        } else if (message instanceof TsStartTranslationMessage) {
            listener.startTranslation((TsStartTranslationMessage)message);
        } else if (message instanceof TsProgressRangeMessage) {
            listener.onProgressRange((TsProgressRangeMessage)message);
        } else {
            // AssertionError is an Error, so code that catches only Exception will not stop it.
            throw new AssertionError("Unknown sync message type: " + message);
        }
    }

}
