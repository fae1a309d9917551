/*
 * Copies each file listed in the layout's paths into the Git-SVN repository through
 * writeFileToRepo, logging each one, and sets a flag once every file is written. isNotCollected
 * reports that flag. hasObject asks a JGit ObjectReader whether an id is present.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.error.CoreException;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ResourceUtil;
import com.miratra.svngitkit.core.model.CommitId;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.logging.TranslatorLog;

public class ObjectCollector {

  private final GitSvnRepository context;

  private boolean collected;

  public ObjectCollector(GitSvnRepository context) {
    this.context = context;
    this.collected = false;
  }

  public boolean isNotCollected(CommitId id) {
    // The id is not consulted; every commit gets the same answer.
    return !collected;
  }

  public void collectObjects() throws CoreException {
    for (final File extObjectsDir : context.getLayout().getPaths().getFiles()) {
      TranslatorLog.getLogger().info("Collecting objects from '%s' to the repository '%s'", extObjectsDir, context.getLayout().getRootName());
      context.writeFileToRepo(extObjectsDir);
    }
    // The flag is set only after the loop finishes; if a write throws midway, it stays false.
    collected = true;
  }

  /**
   * IOException from the reader is wrapped in CoreException, and the reader is closed in every
   * case.
   */
  private static boolean hasObject(Repository repository, CommitId id) throws CoreException {
    final ObjectReader reader = repository.newObjectReader();
    try {
      return reader.has(id.toObjectId(), 1);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      ResourceUtil.close(reader);
    }
  }
}
