/*
 * Wraps a config storage opened on one of two files from the repository paths: the file from
 * getSubgitConfFile or the file from getGitConfigFile. Both use the repository directory as the
 * default Git directory. Entries are subsections of the REPOSITORY section. getValues lists their
 * names, getEntry builds an entry view for one name, and clearEntries removes each listed
 * subsection from the shared storage.
 */
package org.tmatesoft.translator.layout;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.ConfigSections;
import org.tmatesoft.translator.config.ConfigStorage;
import org.tmatesoft.translator.config.GitRepositoryEntry;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.RepositoryPaths;

public class GitConfigFile extends RepositoryConfig {

    public static GitConfigFile forSubgitConfig(RepositoryPaths paths) {
        File subgitConfigFile = paths.getSubgitConfFile();
        File defaultGitDir = paths.getDirectory();
        return new GitConfigFile(paths, ConfigStorage.open(subgitConfigFile, defaultGitDir));
    }

    public static GitConfigFile forGitConfig(RepositoryPaths paths) {
        File gitConfigFile = paths.getGitConfigFile();
        File defaultGitDir = paths.getDirectory();
        return new GitConfigFile(paths, ConfigStorage.open(gitConfigFile, defaultGitDir));
    }

    public GitConfigFile(RepositoryPaths paths, ConfigStorage configFile) {
        super(paths, configFile);
    }

    public void clearEntries() {
        List<String> remotes = getValues();
        for (String remote : remotes) {
            getStorage().removeSection(ConfigSections.REPOSITORY, remote);
        }
    }

    @Override
    public List getValues() {
        return getSubsectionNames(ConfigSections.REPOSITORY);
    }

    @Override
    public GitRepositoryEntry getEntry(String value) {
        // Each call builds a new entry object over the same storage, scoped to the REPOSITORY
        // subsection with the given name and with DEFAULT passed alongside it; nothing is cached
        // here.
        return new GitRepositoryEntry(getStorage(), ConfigSections.DEFAULT, ConfigSections.REPOSITORY, value);
    }

}
