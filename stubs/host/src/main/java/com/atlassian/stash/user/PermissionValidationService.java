// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

public interface PermissionValidationService {
    void validateAuthenticated() throws AuthorisationException;

    void validateForRepository(Repository repository, Permission permission) throws AuthorisationException;

    void validateForProject(Project project, Permission permission) throws AuthorisationException;

    void validateForGlobal(Permission permission) throws AuthorisationException;
}
