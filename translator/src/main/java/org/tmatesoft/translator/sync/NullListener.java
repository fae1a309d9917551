/*
 * MessageHandler whose handle method discards every SyncMessage it receives.
 */
package org.tmatesoft.translator.sync;

class NullListener implements MessageHandler {

    public void handle(SyncMessage message) {
        // Do nothing.
    }

}
