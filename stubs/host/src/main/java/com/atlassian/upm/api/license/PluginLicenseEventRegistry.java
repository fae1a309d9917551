// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
