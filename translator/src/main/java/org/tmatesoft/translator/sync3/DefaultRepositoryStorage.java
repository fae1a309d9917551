/*
 * Builds storage configuration for a single location named "default", rooted at an svn directory
 * and a git directory. The two factory methods build the same StorageFactory and differ only in
 * where the directories come from: repository paths or a location info.
 */
package org.tmatesoft.translator.sync3;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.config.RepositoryStorage;
import org.tmatesoft.translator.config.StorageConfig;
import org.tmatesoft.translator.config.StorageDefaults;
import org.tmatesoft.translator.config.StorageFactory;
import org.tmatesoft.translator.history.RepositoryPaths;

public class DefaultRepositoryStorage extends RepositoryStorage {

    protected DefaultRepositoryStorage(StorageFactory factory) {
        super(factory);
    }

    public static DefaultRepositoryStorage fromRepository(RepositoryPaths location) {
        final File svnDir = location.getSvnDir();
        final File gitDir = location.getGitDir();
        return new DefaultRepositoryStorage(StorageFactory.of(svnDir, gitDir));
    }

    public static DefaultRepositoryStorage fromLocation(LocationInfo location) {
        final File svnDir = location.getSvnDir();
        final File gitDir = location.getGitDir();
        return new DefaultRepositoryStorage(StorageFactory.of(svnDir, gitDir));
    }

    @Override
    public List getLocationNames() {
        // Exactly one name is reported, so callers that iterate location names see a single entry.
        return Collections.singletonList("default");
    }

    @Override
    public StorageConfig createStorage(String name) {
        // The name argument is ignored: every call yields a config with the default name and path,
        // built on the factory passed at construction, with null as the last argument.
        return new StorageConfig(getFactory(),
            StorageDefaults.DEFAULT_NAME,
            StorageDefaults.DEFAULT_PATH, null);
    }

}
