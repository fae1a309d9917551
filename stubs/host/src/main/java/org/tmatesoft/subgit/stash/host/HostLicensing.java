// Stand-in host service: the host and the plug-in have no licence; no licence can be added.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.extras.api.stash.StashLicense;
import com.atlassian.stash.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostLicensing implements LicenseService, PluginLicenseManager, PluginLicenseEventRegistry {
    private final List<Object> licenseListeners = new CopyOnWriteArrayList<Object>();

    public StashLicense get() {
        return null;
    }

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    /**
     * Listeners are kept, but no licence event ever happens here.
     */
    public void register(Object listener) {
        licenseListeners.add(listener);
    }

    public void unregister(Object listener) {
        licenseListeners.remove(listener);
    }
}
