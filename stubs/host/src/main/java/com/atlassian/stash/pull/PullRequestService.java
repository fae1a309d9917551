// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.pull;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface PullRequestService {
    PullRequest getById(int repositoryId, long pullRequestId);

    Page<PullRequest> search(PullRequestSearchRequest request, PageRequest pageRequest);
}
