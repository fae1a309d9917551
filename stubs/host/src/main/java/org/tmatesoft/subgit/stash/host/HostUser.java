// Stand-in host service: a user account of the stand-in host.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.ServiceUser;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.StashUserVisitor;
import com.atlassian.stash.user.UserType;
import org.jetbrains.annotations.Nullable;

public class HostUser implements StashUser {
    private final int id;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final String password;
    private final Permission permission;

    HostUser(int id, String name, String displayName, String emailAddress, @Nullable String password, @Nullable Permission permission) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.permission = permission;
    }

    public <T> T accept(StashUserVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getId() {
        return id;
    }

    public UserType getType() {
        return UserType.NORMAL;
    }

    /**
     * Every account here is active and none can be deactivated, whereas the host's users can be
     * deactivated.
     */
    public boolean isActive() {
        return true;
    }

    public String getSlug() {
        return name.toLowerCase();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getName() {
        return name;
    }

    boolean hasPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    /**
     * The user's global permission; null for none. ADMIN covers PROJECT_ADMIN, which covers REPO_ADMIN.
     */
    @Nullable
    Permission getPermission() {
        return permission;
    }

    static class Service extends HostUser implements ServiceUser {
        Service(int id, String name) {
            super(id, name, name, null, null, null);
        }

        @Override
        public <T> T accept(StashUserVisitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public UserType getType() {
            return UserType.SERVICE;
        }
    }
}
