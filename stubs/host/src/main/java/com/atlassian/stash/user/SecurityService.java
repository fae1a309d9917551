// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.user;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);

    EscalatedSecurityContext impersonating(StashUser user, String reason);
}
