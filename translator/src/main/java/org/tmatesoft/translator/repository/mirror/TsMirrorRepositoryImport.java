/*
 * Runs a full mirror install and then, as an extra best-effort step, rebuilds the
 * commit-notes-to-revision mapping and cleans up import leftovers. Failures in that extra step are
 * logged and swallowed, while failures from the install itself propagate.
 */
package org.tmatesoft.translator.repository.mirror;

import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsMirrorRepositoryImport extends TsMirrorRepositoryInstall {

    public TsMirrorRepositoryImport(TsMirrorRepository repository) {
        super(repository);
    }

    @Override
    public void run() throws TsException {
        super.run();
        try {
            final TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();
            try {
                updateCommitNotesToRevisionMapping(repositoryOptions);
            } finally {
                // Cleanup runs even if the mapping update fails.
                getRepository().cleanupAfterImport();
            }
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
        }
    }
}
