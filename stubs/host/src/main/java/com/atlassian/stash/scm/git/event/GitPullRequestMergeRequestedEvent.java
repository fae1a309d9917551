// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.scm.git.event;

import com.atlassian.stash.event.CancelableEvent;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.repository.Repository;

public class GitPullRequestMergeRequestedEvent extends CancelableEvent {
    private final Repository repository;
    private final PullRequest pullRequest;
    private final String mergeHash;

    public GitPullRequestMergeRequestedEvent(Repository repository, PullRequest pullRequest, String mergeHash) {
        this.repository = repository;
        this.pullRequest = pullRequest;
        this.mergeHash = mergeHash;
    }

    public Repository getRepository() {
        return repository;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public String getMergeHash() {
        return mergeHash;
    }
}
