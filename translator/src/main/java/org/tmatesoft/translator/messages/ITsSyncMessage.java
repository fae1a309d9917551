/*
 * Marks the serializable sync messages and holds Parser, which turns one line of text back into
 * the matching message object. Parser asks each message class's fromString in a fixed order and
 * returns the first non-null result. Each of those fromString methods reads the text form written
 * by the same class's toString.
 */
package org.tmatesoft.translator.messages;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Extending Serializable lets messages go through Java serialization, and each implementing class
 * pins its own serialVersionUID.
 */
public interface ITsSyncMessage extends Serializable {

    public static class Parser {
        @Nullable
        public static ITsSyncMessage parse(@Nullable String message) {
            // Null input returns at once, without calling any of the parsers.
            if (message == null) {
                return null;
            }

            // The order of these checks decides which parser wins if more than one fromString
            // would accept the same text.
            TsTranslationMessage translationMessage = TsTranslationMessage.fromString(message);
            if (translationMessage != null) {
                return translationMessage;
            }

            TsSkipCommitMessage skipCommitMessage = TsSkipCommitMessage.fromString(message);
            if (skipCommitMessage != null) {
                return skipCommitMessage;
            }

            TsStartTranslationMessage startTranslationMessage = TsStartTranslationMessage.fromString(message);
            if (startTranslationMessage != null) {
                return startTranslationMessage;
            }

            TsProgressRangeMessage progressRangeMessage = TsProgressRangeMessage.fromString(message);
            if (progressRangeMessage != null) {
                return progressRangeMessage;
            }

            TsTranslationDoneMessage doneTranslationMessage = TsTranslationDoneMessage.fromString(message);
            if (doneTranslationMessage != null) {
                return doneTranslationMessage;
            }

            TsStartConflictResolutionMessage startConflictResolutionMessage = TsStartConflictResolutionMessage.fromString(message);
            if (startConflictResolutionMessage != null) {
                return startConflictResolutionMessage;
            }

            TsConflictResolutionDoneMessage doneConflictResolutionMessage = TsConflictResolutionDoneMessage.fromString(message);
            if (doneConflictResolutionMessage != null) {
                return doneConflictResolutionMessage;
            }

            TsSyncDoneMessage allDoneMessage = TsSyncDoneMessage.fromString(message);
            if (allDoneMessage != null) {
                return allDoneMessage;
            }

            // Text that no parser accepts gives null, so callers must handle lines that are not
            // sync messages.
            return null;
        }
    }
}
