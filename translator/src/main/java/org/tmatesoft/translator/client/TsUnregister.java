/*
 * Implements the hidden "unregister" command, which takes one repository path and the registration
 * key option shared with TsRegister. doExecute detects the repository area and requires a key
 * file. It then runs a repository unregister object configured with the command line, that file
 * and a TsUnregisterListener. Any throwable from that run prints the failure banner, runs the
 * command's undoer and is rethrown wrapped as a TsException. Errors during undo are only logged,
 * so the original failure is the one that surfaces.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsUnregister extends TsClientCommand<TsUnregister.Arguments> {

    @NotNull
    public static TsDefaultCommandFactory<Arguments, TsClientEnvironment, TsUnregister> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsUnregister.class);
    }

    /**
     * Hidden from users through setUserVisible(false); its option list is what
     * Arguments.findOption resolves names against.
     */
    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
        .setCommandName("unregister")
        .addOption(TsRegister.REGISTRATION_KEY)
        .setUserVisible(false)
    .build();

    public TsUnregister(@NotNull TsClientEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    /**
     * The repository area is detected and the repository created before the key check, so a bad
     * path fails ahead of a missing-key error.
     */
    protected void doExecute() throws TsException {
        ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(getArguments().getPath());
        TsRepository repository = repositoryArea.createRepository(getPlatform());
        File licenseFile = getArguments().getLicenseFile();

        // Reports the missing registration key through the arguments and returns before the header
        // is printed; validate performs the same check.
        if (licenseFile == null) {
            getArguments().missingOptionError(TsRegister.REGISTRATION_KEY);
            return;
        }

        TsUnregisterListener listener = new TsUnregisterListener(getConsole());
        listener.startUnregister();

        // Catches Throwable rather than only TsException, so runtime errors also trigger the abort
        // message and the undo step.
        try {
            TsRepositoryUnregister unregister = repository.createUnregister();
            unregister.setCommandLine(getArguments().getCommandLine());
            unregister.setLicenseFile(licenseFile);
            unregister.setListener(listener);
            unregister.run();

        } catch (Throwable th) {
            handleError(th, listener);
        }
    }

    /**
     * Order: the abort banner prints first, then the undoer's undoAll runs, then the original
     * throwable is rethrown. An exception from undoAll is logged with the command name and
     * dropped, so it cannot replace th.
     */
    private void handleError(Throwable th, TsUnregisterListener listener) throws TsException {
        listener.abortUnregister();

        try {
            getUndoer().undoAll();
        } catch (Throwable ignored) {
            TsLogger.getLogger().info(ignored, "An exception occurred while undoing of '%s' command.", getArguments().getCommandName());
        }

        throw TsException.wrap(th);
    }

    /**
     * Always true, unlike uninstall, which returns false for purge or help.
     */
    public boolean shouldCopyArchivedLogsToRepositories() {
        return true;
    }

    /**
     * Arguments for unregister: exactly one positional path and a registration key option whose
     * value names a file.
     */
    public static class Arguments extends TsCommandLineArguments implements ITsRepositoryArguments {

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @NotNull
        public File getPath() {
            final List<String> values = getValues();

            GsAssert.assertTrue(values.size() == 1);

            String path = values.get(0);
            return new File(path);
        }

        /**
         * Private to this nested class, but readable from TsUnregister as Java allows for nested
         * types. It returns null when the key option is absent; otherwise it returns the value as
         * a File without checking that the file exists.
         */
        @Nullable
        private File getLicenseFile() {
            String keyFileName = getOptionValue(TsRegister.REGISTRATION_KEY);
            if (keyFileName == null) {
                return null;
            }
            return new File(keyFileName);
        }

        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        /**
         * Zero paths give "Subversion repository path is not specified.", two or more give "More
         * than one path specified.", and a missing key goes to missingOptionError.
         */
        protected void validate() throws TsException {
            if (getValues().isEmpty()) {
                throw TsCommandLineException.create("Subversion repository path is not specified.");
            } else if (getValues().size() != 1) {
                throw TsCommandLineException.create("More than one path specified.");
            }
            if (getLicenseFile() == null) {
                missingOptionError(TsRegister.REGISTRATION_KEY);
            }
        }
    }
}
