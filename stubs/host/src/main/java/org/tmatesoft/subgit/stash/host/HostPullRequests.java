// Stand-in host service: this host has no pull-request feature, so no pull request is ever found.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestSearchRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

import java.util.Collections;

public class HostPullRequests implements PullRequestService {
    public PullRequest getById(int repositoryId, long pullRequestId) {
        return null;
    }

    public Page<PullRequest> search(PullRequestSearchRequest request, PageRequest pageRequest) {
        return HostPage.of(Collections.<PullRequest>emptyList(), pageRequest);
    }
}
