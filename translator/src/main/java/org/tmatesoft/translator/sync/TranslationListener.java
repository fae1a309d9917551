/*
 * Extends the translation listener contract with callbacks for the start and end of a translation
 * in a given direction, and supplies a shared listener whose every callback does nothing.
 */
package org.tmatesoft.translator.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.ITsTranslationListener;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public interface TranslationListener extends ITsTranslationListener {

    /**
     * Shared no-op listener, used as the default listener.
     */
    public static final TranslationListener DEFAULT_LISTENER = new TranslationListener() {
        // Receives the from and to bounds and ignores them, as every callback in this listener
        // does.
        public void startTranslation(long from, long to) {
        }

        public void onTranslation(@NotNull TsRepositoryEvent repositoryEvent) {
        }

        public void onSkipCommit(@NotNull TsSkipCommitEvent repositoryEvent) {
        }

        public void onTranslationStarted(TsTranslationDirection direction) {
        }

        public void onTranslationFinished(TsTranslationDirection direction) {
        }
    };

    /**
     * Implementations must define both direction callbacks, because the interface gives them no
     * default bodies.
     */
    void onTranslationStarted(TsTranslationDirection direction);

    void onTranslationFinished(TsTranslationDirection direction);
    
}
