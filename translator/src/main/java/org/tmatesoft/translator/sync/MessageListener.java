/*
 * Adapts events to a MessageHandler. Null events and any event not of MESSAGE type are dropped,
 * the rest are parsed into a SyncMessage, and only a non-null parse result reaches the handler.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.event.Event;
import org.tmatesoft.translator.event.EventListener;
import org.tmatesoft.translator.event.EventType;

class MessageListener implements EventListener {

    private final MessageHandler handler;

    MessageListener(MessageHandler handler) {
        this.handler = handler;
    }

    public void onEvent(Event event) {
        if (event == null) {
            return;
        }

        if (event.getType() != EventType.MESSAGE) {
            return;
        }

        SyncMessage message = SyncMessage.parse(event.getValue(new int[]{1, 0}));
        if (message == null) {
            return;
        }

        this.handler.handle(message);
    }

}
