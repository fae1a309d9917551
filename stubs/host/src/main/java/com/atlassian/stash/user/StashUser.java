// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

public interface StashUser {
    <T> T accept(StashUserVisitor<T> visitor);

    String getDisplayName();

    Integer getId();

    UserType getType();

    boolean isActive();

    String getSlug();

    String getEmailAddress();

    String getName();
}
