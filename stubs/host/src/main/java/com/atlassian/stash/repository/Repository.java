// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.repository;

import com.atlassian.stash.project.Project;

public interface Repository {
    Integer getId();

    String getName();

    String getSlug();

    Project getProject();
}
