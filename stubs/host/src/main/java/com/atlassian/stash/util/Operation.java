// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.util;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
