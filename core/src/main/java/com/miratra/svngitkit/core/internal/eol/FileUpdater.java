/*
 * Contract for refreshing one work-tree file against a baseline revision, given the repository,
 * working-tree options, repository config and EOL settings; failures surface as KitException or
 * IOException.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.exceptions.KitException;
import com.miratra.svngitkit.core.model.FileRevision;
import com.miratra.svngitkit.core.model.RepositoryConfig;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

interface FileUpdater {
  void update(String filePath, FileMode fileMode, FileRevision baseline, Repository repository, org.eclipse.jgit.treewalk.WorkingTreeOptions2 workingTreeOptions, RepositoryConfig repositoryConfig, EolSettings eolSettings) throws KitException, IOException;
}
