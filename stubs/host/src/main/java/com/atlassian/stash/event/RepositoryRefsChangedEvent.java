// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

public interface RepositoryRefsChangedEvent {
    Repository getRepository();

    Collection<RefChange> getRefChanges();
}
