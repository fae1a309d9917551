// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.hook;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;

import java.util.Collection;

public interface PreReceiveHook {
    boolean onReceive(Repository repository, Collection<RefChange> refChanges, HookResponse hookResponse);
}
