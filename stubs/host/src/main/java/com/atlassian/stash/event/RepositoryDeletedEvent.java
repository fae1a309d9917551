// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryDeletedEvent {
    private final Repository repository;

    public RepositoryDeletedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
