/*
 * Configuration for this repository type, read from one config file that is resolved against the
 * repository directory. One factory reads the user-visible file and the other the active one. It
 * always exposes a single location, "default", and each requested location gets its settings from
 * the core and svn sections of the same file.
 */
package org.tmatesoft.translator.repository.proxy;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.repository.ITsRepositoryArea;

public class TsProxyRepositoryConfig extends TsRepositoryConfig {

    public TsProxyRepositoryConfig(ITsRepositoryArea area, TsConfigFile configFile) {
        super(area, configFile);
    }

    /**
     * Takes any repository area, while createActiveConfigFile requires a TsProxyRepositoryArea.
     */
    public static TsProxyRepositoryConfig createUserVisibleConfigFile(@NotNull ITsRepositoryArea repositoryArea) {
        File userVisibleConfigFile = repositoryArea.getUserVisibleConfigFile();
        File repositoryRoot = repositoryArea.getRepositoryDirectory();

        return new TsProxyRepositoryConfig(repositoryArea, TsConfigFile.create(userVisibleConfigFile, repositoryRoot));
    }

    public static TsProxyRepositoryConfig createActiveConfigFile(@NotNull TsProxyRepositoryArea repositoryArea) {
        File activeConfigFile = repositoryArea.getActiveConfigFile();
        File repositoryRoot = repositoryArea.getRepositoryDirectory();

        return new TsProxyRepositoryConfig(repositoryArea, TsConfigFile.create(activeConfigFile, repositoryRoot));
    }

    @Override
    public List<String> getLocationsIds() {
        // Exactly one location id is ever reported, so callers looping over locations see one
        // entry.
        return Collections.singletonList("default");
    }

    @Override
    public TsLocationConfig getLocationConfig(String locationId) {
        // The locationId argument is ignored, so any id, known or not, gets the same
        // core/svn-based location config.
        return new TsLocationConfig(getConfigFile(),
                TsConfigSection.CORE,
                TsConfigSection.SVN,
                null);
    }

}
