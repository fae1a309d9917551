/*
 * Pre-receive hook that takes its ref deltas from the constructor, not from its own parsing, and
 * sends its logging to a file under the repository's logs directory. parseRefDeltas returns the
 * stored copy, and configureHookProcess sets up the file logger.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsGitHook;
import org.tmatesoft.translator.hook.TsPreReceiveHook;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsException;

public class SgExtendedPreReceiveHook extends TsPreReceiveHook {

    @NotNull
    private final List<TsRefDelta> refDeltas;

    public SgExtendedPreReceiveHook(@NotNull TsProcessEnvironment environment,
                                    @NotNull TsGitHook.Arguments arguments,
                                    @NotNull Collection<TsRefDelta> refDeltas) {
        super(environment, arguments);
        // A snapshot copy, so later edits to the passed collection are not seen by the hook.
        this.refDeltas = new ArrayList<TsRefDelta>(refDeltas);
    }

    @NotNull
    protected List<TsRefDelta> parseRefDeltas() throws TsException {
        return this.refDeltas;
    }

    protected void configureHookProcess(File translatorDirectory, TsRepositoryOptions repositoryOptions) throws TsException {
        // translatorDirectory is not used here; only the repository options decide where the log
        // file goes.
        File logsDirectory = repositoryOptions.getLogsDirectory();
        TsLogger.configureFileLogger("pre-receive-hook", logsDirectory, Level.ALL, true, true);
    }
}
