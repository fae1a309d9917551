// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, VERSION_MISMATCH
}
