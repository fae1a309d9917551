/*
 * Runs the "configure" client command, which sets up either a proxy of a Subversion URL or a
 * mirror repository at a local path. The entry method checks the URL option and then picks one of
 * two modes. Each mode starts a listener, detects a repository area, creates a configure object
 * from its repository, and wires it with the arguments, the command's undoer, the listener and the
 * environment as canceller before running it. On any throwable the listener is told of the abort,
 * recorded undo actions are replayed, and the original throwable is rethrown wrapped in
 * TsException.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryConfigure;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsConfigure extends TsClientCommand<TsConfigureArguments> {

    /**
     * Names the command and the options it accepts; the factory below builds commands from this
     * description.
     */
    public static final TsCommandDescription DESCRIPTION =
            new TsCommandDescription.Builder()
                    .setCommandName("configure")
                    .addOption(TsConfigureArguments.MINIMAL_REVISION)
                    .addOption(TsConfigureArguments.SVN_URL)
                    .addOption(TsConfigureArguments.SHARED_DAEMON_PATH)
                    .addOption(TsConfigureArguments.LAYOUT)
                    .addOption(TsConfigureArguments.TRUNK)
                    .addOption(TsConfigureArguments.BRANCHES)
                    .addOption(TsConfigureArguments.TAGS)
                    .addOption(TsConfigureArguments.SHELVES)
                    .addOption(TsConfigureArguments.DEFAULT_DOMAIN)
                    .addOption(TsConfigureArguments.AUTHORS_FILE)
                    .build();

    @NotNull
    public static ITsCommandFactory<TsConfigureArguments, TsClientEnvironment, TsConfigure> factory() {
        // The factory pairs the description with the arguments class and this command class, so it
        // can produce TsConfigure instances for parsed arguments.
        return TsDefaultCommandFactory.create(DESCRIPTION, TsConfigureArguments.class, TsConfigure.class);
    }

    public TsConfigure(@NotNull TsClientEnvironment environment, @NotNull TsConfigureArguments arguments) {
        super(environment, arguments);
    }

    protected void doExecute() throws TsException {

        // An SVN_URL option that was given but did not parse into a URL is rejected before any
        // work. Without this check it would fall through to repository mode.
        if (getArguments().getSvnUrl() == null && getArguments().getOptionValue(TsConfigureArguments.SVN_URL) != null) {
            throw TsUserException.create("'%s' is not a valid Subversion repository URL.", getArguments().getOptionValue(TsConfigureArguments.SVN_URL));
        }

        // A URL selects proxy mode; otherwise the path is configured as a mirror repository.
        if (getArguments().getSvnUrl() != null) {
            doExecuteProxyMode();
        } else {
            doExecuteRepositoryMode();
        }

    }

    private void doExecuteProxyMode() throws TsException {

        // The third argument is true here and false in mirror mode; it is the only difference in
        // how the two modes construct their listener.
        TsConfigureListener listener = new TsConfigureListener(getConsole(), getArguments(), true);
        listener.startConfigure();

        try {
            // The target directory is derived from the argument path and may differ from it; the
            // later steps use the derived path.
            File path = TsProxyRepositoryConfigure.detectConfigureTargetDirectory(getArguments().getPath());
            // The directory is created through the undoer so that a later failure can remove it
            // again.
            getUndoer().createDirectoryIfMissing(path);

            // Detection runs only after the directory is ensured to exist.
            ITsRepositoryArea repositoryArea = TsProxyRepositoryArea.detect(path);
            TsRepository repository = repositoryArea.createRepository(getPlatform());
            TsRepositoryConfigure configure = repository.createConfigure();

            // Setup from the arguments comes before the undoer, listeners and canceller are
            // attached, and run is called only after all of them are set.
            configure.setup(getArguments());
            // Configure shares the command's undoer, so its actions are rolled back together with
            // the directory creation.
            configure.setUndoer(getUndoer());
            configure.setListener(listener);
            configure.setSubversionListener(new TsSubversionListener(getConsole()));
            configure.setCanceller(getEnvironment());
            configure.run();

            // Success is reported with the detected target directory.
            listener.finishConfigure(path);
        } catch (Throwable th) {
            // Reports the path from the arguments, not the detected target directory.
            listener.abortConfigure(getArguments().getPath());
            // Failures while undoing are logged at info level and swallowed, so the caller always
            // receives the original throwable rather than an undo error.
            try {
                if (getUndoer().hasUndoActions()) {
                    getUndoer().undoAll();
                }
            } catch (Throwable ignored) {
                TsLogger.getLogger().info(ignored, "An exception occurred while undoing of '%s' command.", getArguments().getCommandName());
            }
            // The first failure is rethrown after cleanup, so callers see it only once rollback
            // has been attempted.
            throw TsException.wrap(th);
        }

    }

    private void doExecuteRepositoryMode() throws TsException {

        // The path is used as given; this mode creates no directory of its own, so the undoer
        // holds only actions recorded by the configure run.
        File path = getArguments().getPath();

        TsConfigureListener listener = new TsConfigureListener(getConsole(), getArguments(), false);
        listener.startConfigure();

        try {
            TsMirrorRepositoryArea repositoryArea = TsMirrorRepositoryArea.detect(path);
            // The repository is obtained through TsMirrorRepository.newInstance rather than from
            // the area, which gives the mirror-specific type.
            TsMirrorRepository repository = TsMirrorRepository.newInstance(repositoryArea, getPlatform());
            TsRepositoryConfigure configure = repository.createConfigure();

            configure.setup(getArguments());
            configure.setUndoer(getUndoer());
            configure.setListener(listener);
            // Unlike proxy mode, no Subversion listener is attached here.
            configure.setCanceller(getEnvironment());
            configure.run();

            listener.finishConfigure(path);
        } catch (Throwable th) {
            listener.abortConfigure(path);
            try {
                // With no recorded actions, neither the rollback notice nor the undo is issued.
                if (getUndoer().hasUndoActions()) {
                    // Only mirror mode announces the rollback to the listener before undoing.
                    listener.rollback();
                    getUndoer().undoAll();
                }
            } catch (Throwable ignored) {
                TsLogger.getLogger().info(ignored, "An exception occurred while undoing of '%s' command.", getArguments().getCommandName());
            }
            throw TsException.wrap(th);
        }
    }

}
