// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.upm.api.util;

public final class Option<A> {
    private static final Option<?> NONE = new Option<Object>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /**
     * Every Option here is empty; UPM's Option also offers some() for values.
     */
    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new IllegalStateException("Option is empty");
        }
        return value;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }
}
