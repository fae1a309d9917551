// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event.pull;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

public class PullRequestMergedEvent {
    private final Repository repository;
    private final Collection<RefChange> refChanges;

    public PullRequestMergedEvent(Repository repository, Collection<RefChange> refChanges) {
        this.repository = repository;
        this.refChanges = refChanges;
    }

    public Repository getRepository() {
        return repository;
    }

    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}
