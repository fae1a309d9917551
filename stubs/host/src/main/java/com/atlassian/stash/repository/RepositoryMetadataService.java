// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.repository;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface RepositoryMetadataService {
    boolean isEmpty(Repository repository);

    Page<? extends Ref> getBranches(RepositoryBranchesRequest request, PageRequest pageRequest);

    Page<? extends Ref> getTags(Repository repository, PageRequest pageRequest, String filterText, RefOrder orderBy);
}
