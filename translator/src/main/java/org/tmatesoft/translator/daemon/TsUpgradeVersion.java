/*
 * A Runnable that asks TsVersion for the latest available version, passing the library directory
 * it was built with. It logs before and after the lookup, and its only output is the logged
 * version.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsVersion;

public class TsUpgradeVersion implements Runnable {

    private final File libDirectory;

    public TsUpgradeVersion(@NotNull File libDirectory) {
        this.libDirectory = libDirectory;
    }

    public void run() {
        updateLatestVersion();
    }

    protected void updateLatestVersion() {
        TsLogger.getLogger().info("Fetching information on the latest available version.");

        TsVersion version = TsVersion.getInstance().getAvailableVersion(libDirectory, true);

        TsLogger.getLogger().info("Latest version is: %s.", version);
    }

}
