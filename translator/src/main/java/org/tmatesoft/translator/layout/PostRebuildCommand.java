/*
 * Runs the full rebuild, then publishes the session's settings. The session is released whether or
 * not publishing succeeds. An ErrorUtil from publishing or releasing is logged and not thrown,
 * while failures of the rebuild itself still propagate.
 */
package org.tmatesoft.translator.layout;

import org.tmatesoft.translator.logging.Logs;
import org.tmatesoft.translator.util.ErrorUtil;

public class PostRebuildCommand extends RebuildCommand {

    public PostRebuildCommand(SvnRepositorySession ctx) {
        super(ctx);
    }

    @Override
    protected boolean isRebuildAllowed() {
        return true;
    }

    @Override
    public void rebuild() throws ErrorUtil {
        super.rebuild();

        try {
            try {
                publishSettings(getSession().getSettings());
            } finally {
                getSession().release();
            }
        } catch (ErrorUtil e) {
            Logs.getLogger().error(e);
        }
    }

}
