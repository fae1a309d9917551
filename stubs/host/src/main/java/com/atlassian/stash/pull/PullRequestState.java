// Stand-in for the host API: the member the plug-in calls, and MERGED for the stand-in's merged pull requests.
package com.atlassian.stash.pull;

public enum PullRequestState {
    OPEN,
    MERGED
}
