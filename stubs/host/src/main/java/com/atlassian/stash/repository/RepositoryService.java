// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.repository;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface RepositoryService {
    Repository getById(int id);

    Repository getBySlug(String projectKey, String slug);

    Page<? extends Repository> findAll(PageRequest pageRequest);

    Page<? extends Repository> findByProjectKey(String projectKey, PageRequest pageRequest);
}
