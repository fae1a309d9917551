/*
 * Undo step that removes blocking Git hooks: it keeps the repository roots, platform and options
 * given at construction and, when performed, builds a Git hook generator from them and calls
 * uninstallBlockingGitHooks.
 */
package org.tmatesoft.translator.client.undo;

import java.io.File;

import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.repository.TsHookGenerator;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsUninstallBlockingGitHooksAction implements ITsAction {
    private final File gitRepositoryRoot;
    private final TsPlatform platform;
    private final File svnRepositoryRoot;
    private final TsRepositoryOptions repositoryOptions;
    private final TsLocationOptions locationOptions;

    public TsUninstallBlockingGitHooksAction(File svnRepositoryRoot, File gitRepositoryRoot, TsPlatform platform, TsRepositoryOptions repositoryOptions, TsLocationOptions locationOptions) {
        this.gitRepositoryRoot = gitRepositoryRoot;
        this.platform = platform;
        this.svnRepositoryRoot = svnRepositoryRoot;
        this.repositoryOptions = repositoryOptions;
        this.locationOptions = locationOptions;
    }

    /**
     * The generator is built anew on each call, so only its inputs are stored, and only the
     * platform's type is passed on. A TsException from building or uninstalling reaches the
     * caller; TsUndoer collects it with the other undo errors.
     */
    public void perform() throws TsException {
        final TsHookGenerator hookGenerator = TsHookGenerator.createGitHookGenerator(svnRepositoryRoot, gitRepositoryRoot, platform.getType(), repositoryOptions, locationOptions);
        hookGenerator.uninstallBlockingGitHooks();
    }
}
