// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.repository.Repository;

public class RepositoryModifiedEvent {
    private final Repository oldValue;
    private final Repository newValue;

    public RepositoryModifiedEvent(Repository oldValue, Repository newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Repository getOldValue() {
        return oldValue;
    }

    public Repository getNewValue() {
        return newValue;
    }
}
