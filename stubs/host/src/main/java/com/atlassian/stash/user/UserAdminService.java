// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface UserAdminService {
    ServiceUser createServiceUser(String name);

    Page<? extends StashUser> findUsers(PageRequest pageRequest);
}
