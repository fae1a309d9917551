/*
 * Immutable holder for one label string, loaded and stored per URL through RemoteStore.
 */
package com.miratra.svngitkit.core.remote;

public class LabelValue {
    private final String value;

    public LabelValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
