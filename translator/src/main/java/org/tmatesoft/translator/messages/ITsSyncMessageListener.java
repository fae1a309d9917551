/*
 * A single callback for any sync message; DUMMY ignores everything and stands in when no listener
 * is given.
 */
package org.tmatesoft.translator.messages;

import org.jetbrains.annotations.NotNull;

public interface ITsSyncMessageListener {

    ITsSyncMessageListener DUMMY = new ITsSyncMessageListener() {
        @Override
        public void onMessage(@NotNull ITsSyncMessage message) {

        }
    };

    void onMessage(@NotNull ITsSyncMessage message);

}
