/*
 * Settings bound to one translator configuration file: forLayout uses conf/subgit.conf,
 * forGitLayout uses the config file in the run dir, and both resolve against the layout root.
 * Remote entries are subsections of the REMOTE section. getRemote builds a section view over the
 * same Config, also given the DEFAULTS section, and flushEntries removes every remote subsection.
 */
package org.tmatesoft.translator.layout;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.RemoteSection;
import org.tmatesoft.translator.config.Settings;
import org.tmatesoft.translator.repository.TranslatorLayout;

public class SyncSettings extends Settings {
    
    public static SyncSettings forLayout(@NotNull TranslatorLayout layout) {
        final File configFile = layout.getSubgitConfFile();
        
        return new SyncSettings(layout, org.tmatesoft.translator.config.Config.forFile(configFile, layout.getRoot()));
    }

    public static SyncSettings forGitLayout(@NotNull TranslatorLayout layout) {
        final File configFile = layout.getConfigFile();
        
        return new SyncSettings(layout, org.tmatesoft.translator.config.Config.forFile(configFile, layout.getRoot()));
    }
    
    public SyncSettings(TranslatorLayout layout, org.tmatesoft.translator.config.Config configuration) {
        super(layout, configuration);
    }

    public void flushEntries() {
        for (final String name : getRemoteNames()) {
            getConfig().removeSection(ConfigSection.REMOTE, name);
        }
    }

    @Override
    @NotNull
    public List<String> getRemoteNames() {
        // Each name in this list identifies one remote subsection, and getRemote accepts it.
        return getSubsectionNames(ConfigSection.REMOTE);
    }

    @Override
    @NotNull
    public RemoteSection getRemote(@NotNull String name) {
        return new RemoteSection(getConfig(), ConfigSection.DEFAULTS, ConfigSection.REMOTE, name);
    }
    
}
