/*
 * Wraps one translator config file for a mirror repository area, built either over the
 * user-visible file or over the active file. Both factories pass the repository root along with
 * the chosen file. Locations are stored as subsections of the GIT section: their ids are listed
 * from there, each location config is built from the CORE and GIT sections with that id, and
 * removeAllLocations unsets every such subsection.
 */
package org.tmatesoft.translator.repository.mirror;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.util.TsException;

public class TsMirrorRepositoryConfig extends TsRepositoryConfig {
    public static TsMirrorRepositoryConfig createUserVisibleConfigFile(@NotNull ITsRepositoryArea repositoryArea) {
        final File userVisibleConfigFile = repositoryArea.getUserVisibleConfigFile();
        final File repositoryRoot = repositoryArea.getRepositoryDirectory();
        return new TsMirrorRepositoryConfig(repositoryArea, TsConfigFile.create(userVisibleConfigFile, repositoryRoot));
    }

    public static TsMirrorRepositoryConfig createActiveConfigFile(@NotNull ITsRepositoryArea repositoryArea) {
        final File activeConfigFile = repositoryArea.getActiveConfigFile();
        final File repositoryRoot = repositoryArea.getRepositoryDirectory();
        return new TsMirrorRepositoryConfig(repositoryArea, TsConfigFile.create(activeConfigFile, repositoryRoot));
    }


    public TsMirrorRepositoryConfig(ITsRepositoryArea area, TsConfigFile configFile) {
        super(area, configFile);
    }


    /**
     * Unsets each GIT subsection found by getLocationsIds, one id at a time; with no locations the
     * loop does nothing.
     */
    public void removeAllLocations() throws TsException {
        for (String locationId : getLocationsIds()) {
            getConfigFile().unsetSection(TsConfigSection.GIT, locationId);
        }
    }

    @NotNull
    @Override
    public List<String> getLocationsIds() {
        return getSubsections(TsConfigSection.GIT);
    }

    @NotNull
    @Override
    public TsLocationConfig getLocationConfig(@NotNull String locationId) {
        return new TsLocationConfig(getConfigFile(), TsConfigSection.CORE, TsConfigSection.GIT, locationId);
    }
}
