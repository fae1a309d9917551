// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

public interface Organization {
    String getName();
}
