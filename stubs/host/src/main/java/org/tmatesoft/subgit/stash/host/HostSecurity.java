// Stand-in host service: in-memory users, the request's user, permission checks and escalated contexts.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.exception.IntegrityException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserAdminService;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

public class HostSecurity implements UserService, UserAdminService, StashAuthenticationContext, SecurityService,
        PermissionValidationService, UserManager {

    private final List<HostUser> users = new CopyOnWriteArrayList<HostUser>();
    private final ThreadLocal<StashUser> currentUser = new ThreadLocal<StashUser>();
    private final ThreadLocal<Set<Permission>> escalated = new ThreadLocal<Set<Permission>>() {
        @Override
        protected Set<Permission> initialValue() {
            return EnumSet.noneOf(Permission.class);
        }
    };

    public synchronized HostUser addUser(String name, String displayName, String emailAddress, String password, @Nullable Permission permission) {
        checkNameFree(name);
        HostUser user = new HostUser(users.size() + 1, name, displayName, emailAddress, password, permission);
        users.add(user);
        return user;
    }

    @Nullable
    public HostUser authenticate(String name, String password) {
        for (HostUser user : users) {
            if (user.getName().equals(name) && user.hasPassword(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Makes the user the current one of this thread (null: anonymous); returns the previous one.
     */
    @Nullable
    public StashUser setCurrentUser(@Nullable StashUser user) {
        StashUser previous = currentUser.get();
        currentUser.set(user);
        return previous;
    }

    public StashUser getCurrentUser() {
        return currentUser.get();
    }

    public Set<? extends StashUser> getUsersByName(Set<String> names) {
        Set<StashUser> result = new LinkedHashSet<StashUser>();
        for (HostUser user : users) {
            if (names.contains(user.getName())) {
                result.add(user);
            }
        }
        return result;
    }

    public StashUser findUserByNameOrEmail(String nameOrEmail) {
        for (HostUser user : users) {
            if (user.getName().equalsIgnoreCase(nameOrEmail) || nameOrEmail.equalsIgnoreCase(user.getEmailAddress())) {
                return user;
            }
        }
        return null;
    }

    public StashUser getUserById(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    public synchronized ServiceUser createServiceUser(String name) {
        validateForGlobal(Permission.ADMIN);
        checkNameFree(name);
        HostUser.Service user = new HostUser.Service(users.size() + 1, name);
        users.add(user);
        return user;
    }

    public Page<? extends StashUser> findUsers(PageRequest pageRequest) {
        List<HostUser> normal = new ArrayList<HostUser>();
        for (HostUser user : users) {
            if (!(user instanceof ServiceUser)) {
                normal.add(user);
            }
        }
        return HostPage.of(normal, pageRequest);
    }

    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return new Context(null, EnumSet.of(permission));
    }

    public EscalatedSecurityContext impersonating(StashUser user, String reason) {
        return new Context(user, EnumSet.noneOf(Permission.class));
    }

    public void validateAuthenticated() {
        if (currentUser.get() == null) {
            throw new AuthorisationException("You are not logged in");
        }
    }

    /**
     * The repository argument is ignored and the global check runs instead, so a user who holds
     * the permission passes for every repository, whereas the host grants repository permissions
     * per repository.
     */
    public void validateForRepository(Repository repository, Permission permission) {
        validateForGlobal(permission);
    }

    /**
     * The project argument is ignored in the same way: holding the permission globally passes for
     * every project, whereas the host grants project permissions per project.
     */
    public void validateForProject(Project project, Permission permission) {
        validateForGlobal(permission);
    }

    /**
     * Permissions are global in this host: a check passes if the current user or an escalation of this
     * thread holds the permission or a higher one (ADMIN > PROJECT_ADMIN > REPO_ADMIN).
     */
    public void validateForGlobal(Permission permission) {
        StashUser user = currentUser.get();
        Permission held = user instanceof HostUser ? ((HostUser) user).getPermission() : null;
        if (held != null && held.ordinal() <= permission.ordinal()) {
            return;
        }
        for (Permission granted : escalated.get()) {
            if (granted.ordinal() <= permission.ordinal()) {
                return;
            }
        }
        throw new AuthorisationException("You need " + permission + " permission");
    }

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        String name = request.getRemoteUser();
        StashUser user = name == null ? null : findUserByNameOrEmail(name);
        return user == null ? null : new UserKey(String.valueOf(user.getId()));
    }

    public boolean isSystemAdmin(UserKey userKey) {
        StashUser user = getUserById(Integer.parseInt(userKey.getStringValue()));
        return user instanceof HostUser && ((HostUser) user).getPermission() == Permission.ADMIN;
    }

    private void checkNameFree(String name) {
        if (findUserByNameOrEmail(name) != null) {
            throw new IntegrityException("A user named '" + name + "' already exists");
        }
    }

    private class Context implements EscalatedSecurityContext {
        private final StashUser user;
        private final Set<Permission> permissions;

        Context(@Nullable StashUser user, Set<Permission> permissions) {
            this.user = user;
            this.permissions = permissions;
        }

        public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
            StashUser previousUser = user == null ? currentUser.get() : setCurrentUser(user);
            Set<Permission> previous = escalated.get();
            Set<Permission> now = EnumSet.copyOf(previous);
            now.addAll(permissions);
            escalated.set(now);
            try {
                return operation.perform();
            } finally {
                escalated.set(previous);
                setCurrentUser(previousUser);
            }
        }

        public EscalatedSecurityContext withPermission(Permission permission) {
            Set<Permission> more = EnumSet.copyOf(permissions);
            more.add(permission);
            return new Context(user, more);
        }
    }
}
