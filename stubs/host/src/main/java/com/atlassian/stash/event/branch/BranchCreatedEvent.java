// Stand-in for the host API: published when a branch is created through the host (not by a push).
package com.atlassian.stash.event.branch;

import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;
import java.util.Collections;

public class BranchCreatedEvent implements RepositoryRefsChangedEvent {
    private final Repository repository;
    private final RefChange refChange;

    public BranchCreatedEvent(Repository repository, RefChange refChange) {
        this.repository = repository;
        this.refChange = refChange;
    }

    public Repository getRepository() {
        return repository;
    }

    public Collection<RefChange> getRefChanges() {
        return Collections.singletonList(refChange);
    }
}
