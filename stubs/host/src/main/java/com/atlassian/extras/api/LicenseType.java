// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.extras.api;

public enum LicenseType {
    TESTING, COMMERCIAL
}
