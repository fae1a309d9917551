/*
 * A plain event value: the constructor stores the repository and the ref changes, and the two
 * getters return those same references to listeners of repository ref changes.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.event.RepositoryRefsChangedEvent;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;
import java.util.EventObject;

/**
 * Published after refs were fetched from Subversion, so the host treats the fetch like a push.
 */
public class SvnFetchEvent extends EventObject implements RepositoryRefsChangedEvent {

    private final Repository repository;
    private final Collection<RefChange> refChanges;

    public SvnFetchEvent(Object source, Repository repository, Collection<RefChange> refChanges) {
        // EventObject throws IllegalArgumentException when the source is null.
        super(source);
        this.repository = repository;
        this.refChanges = refChanges;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }
}
