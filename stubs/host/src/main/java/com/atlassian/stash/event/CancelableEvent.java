// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.i18n.KeyedMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class CancelableEvent {
    private final List<KeyedMessage> cancelMessages = new ArrayList<KeyedMessage>();

    public void cancel(KeyedMessage message) {
        cancelMessages.add(message);
    }

    public List<KeyedMessage> getCancelMessages() {
        return cancelMessages;
    }
}
