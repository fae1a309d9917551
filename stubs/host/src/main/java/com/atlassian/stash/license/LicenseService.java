// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.license;

import com.atlassian.extras.api.stash.StashLicense;

public interface LicenseService {
    StashLicense get();
}
