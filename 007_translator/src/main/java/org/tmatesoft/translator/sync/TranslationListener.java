package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.history.MetadataPolicy;
import org.tmatesoft.translator.history.TranslationDirection;

public interface TranslationListener extends MetadataPolicy {

    /**
     * Shared EmptyTranslationListener instance, used as the default listener.
     */
    public static final TranslationListener DEFAULT_LISTENER = new EmptyTranslationListener();

    void onTranslationStarted(TranslationDirection direction);

    void onTranslationFinished(TranslationDirection direction);
    
}
