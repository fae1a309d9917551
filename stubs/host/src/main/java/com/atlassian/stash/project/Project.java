// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.project;

public interface Project {
    Integer getId();

    String getKey();

    String getName();
}
