// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.pull;

import com.atlassian.stash.repository.Repository;

public interface PullRequestRef {
    String getId();

    String getDisplayId();

    String getLatestChangeset();

    Repository getRepository();
}
