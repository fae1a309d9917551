// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.project;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface ProjectService {
    Project getByKey(String key);

    Project getById(int id);

    Page<? extends Project> findAll(PageRequest pageRequest);
}
