// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.i18n;

public class KeyedMessage {
    private final String localisedMessage;
    private final String rootMessage;

    public KeyedMessage(String key, String localisedMessage, String rootMessage) {
        this.localisedMessage = localisedMessage;
        this.rootMessage = rootMessage;
    }

    public String getLocalisedMessage() {
        return localisedMessage;
    }
}
