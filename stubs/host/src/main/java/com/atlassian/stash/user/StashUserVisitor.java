// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

public interface StashUserVisitor<T> {
    T visit(ServiceUser user);

    T visit(StashUser user);
}
