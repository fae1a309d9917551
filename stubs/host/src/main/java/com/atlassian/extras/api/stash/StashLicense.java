// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.extras.api.stash;

import com.atlassian.extras.api.LicenseType;

import java.util.Date;

public interface StashLicense {
    LicenseType getLicenseType();

    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();

    Date getExpiryDate();
}
