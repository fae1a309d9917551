/*
 * Base for commands whose options are plain RepositoryOptions; the repository layout is built by
 * RepositoryLayoutFactory from the repository path those options carry.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RepositoryLayoutFactory;

public abstract class AbstractCommand extends BaseCommand {

    protected AbstractCommand(CommandContext parent, RepositoryOptions options) {
        super(parent, options);
    }

    @Override
    protected RepositoryLayout createLayout() {
        return RepositoryLayoutFactory.create(((RepositoryOptions) this.getOptions()).getRepositoryPath());
    }

}
