// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.util;

public interface Page<T> {
    Iterable<T> getValues();

    int getSize();

    boolean getIsLastPage();

    PageRequest getNextPageRequest();
}
