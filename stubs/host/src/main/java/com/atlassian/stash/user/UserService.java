// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

import java.util.Set;

public interface UserService {
    Set<? extends StashUser> getUsersByName(Set<String> names);

    StashUser findUserByNameOrEmail(String nameOrEmail);

    StashUser getUserById(int id);
}
