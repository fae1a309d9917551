/*
 * Undo step that removes Subversion hooks; unlike the Git variants it needs only the Subversion
 * root, the platform and the repository options, with no Git root or location options.
 */
package org.tmatesoft.translator.client.undo;

import java.io.File;

import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.repository.TsHookGenerator;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsUninstallSvnHooksAction implements ITsAction {
    private final File svnRepositoryRoot;
    private final TsPlatform platform;
    private final TsRepositoryOptions repositoryOptions;

    public TsUninstallSvnHooksAction(File svnRepositoryRoot, TsPlatform platform, TsRepositoryOptions repositoryOptions) {
        this.svnRepositoryRoot = svnRepositoryRoot;
        this.platform = platform;
        this.repositoryOptions = repositoryOptions;
    }

    public void perform() throws TsException {
        // A new Subversion hook generator is made on each call from the stored inputs, using only
        // the platform's type; failures propagate as TsException.
        final TsHookGenerator hookGenerator = TsHookGenerator.createSvnHookGenerator(svnRepositoryRoot, platform.getType(), repositoryOptions);
        hookGenerator.uninstallSvnHooks();
    }
}
