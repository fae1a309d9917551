/*
 * Callback notified with one TsRefDelta per call; DUMMY discards every update it receives.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.hook.TsRefDelta;

public interface ITsRefUpdateListener {

    ITsRefUpdateListener DUMMY = new ITsRefUpdateListener() {
        public void onRefUpdate(TsRefDelta refDelta) {
            // nothing
        }
    };

    void onRefUpdate(TsRefDelta refDelta);

}
