// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

public enum Permission {
    ADMIN, PROJECT_ADMIN, REPO_ADMIN
}
