// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String id;

    public UserKey(String id) {
        this.id = id;
    }

    public String getStringValue() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && id.equals(((UserKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
