// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.pull;

public interface PullRequest {
    Long getId();

    PullRequestRef getToRef();
}
