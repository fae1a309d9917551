// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryDeletionRequestedEvent extends CancelableEvent {
    private final Repository repository;

    public RepositoryDeletionRequestedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
