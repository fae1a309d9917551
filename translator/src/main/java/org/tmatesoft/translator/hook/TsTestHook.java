/*
 * Runs the hook diagnostics command "test" in one of three modes chosen by options. With noop it
 * does nothing. With start it runs the inherited hook execution against the given repository, then
 * waits for the daemon's pid file to disappear. Otherwise it logs to the working directory,
 * creates a Subversion repository and runs the install command on it when none exists, repeats
 * daemon launch tests, and deletes the repository only if this run created it. The
 * testRepositoryRoot field is shared state that detectRepositoryArea depends on, so each mode
 * assigns it before any repository work.
 */
package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsVersion;

public class TsTestHook extends TsHook<TsTestHook.Arguments> {

    /**
     * Used when the times option is missing or not an integer.
     */
    private static final int DEFAULT_TESTS_COUNT = 8;
    /**
     * Used when the wait option is missing or not an integer; 30 minutes becomes 1,800,000 ms per
     * launch test.
     */
    private static final int DEFAULT_DAEMON_LAUNCH_TIMEOUT_IN_MINUTES = 30;

    public static final String COMMAND = "test";

    private static final TsCommandLineOption REPOSITORY = TsCommandLineOption.create("repository", null, true, false);
    private static final TsCommandLineOption TIMES = TsCommandLineOption.create("times", null, true, false);
    private static final TsCommandLineOption WAIT = TsCommandLineOption.create("wait", null, true, false);
    private static final TsCommandLineOption NOOP = TsCommandLineOption.create("noop", null, false, false);
    private static final TsCommandLineOption START = TsCommandLineOption.create("start", null, false, false);

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder().
            setCommandName(COMMAND).
            addOption(REPOSITORY).
            addOption(TIMES).
            addOption(WAIT).
            addOption(NOOP).
            addOption(START).
            build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsProcessEnvironment, TsTestHook> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsTestHook.class);
    }

    /**
     * Root of the repository under test, taken from the repository option; detectRepositoryArea
     * throws while it is null.
     */
    private File testRepositoryRoot = null;
    /**
     * True only when generateRepository created a new repository, so the cleanup in execute never
     * deletes one that already existed.
     */
    private boolean testRepositoryCreated = false;

    public TsTestHook(@NotNull TsProcessEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TsException {
        if (getArguments().hasOption(NOOP)) {
            // skip diagnostics testing
            return;
        }

        if (getArguments().hasOption(START)) {
            // Must be assigned before the inherited execution, since detectRepositoryArea rejects
            // a null root.
            testRepositoryRoot = getArguments().getTestRepository();

            super.execute();

            // A GsException from the wait is only printed, so execute still returns normally.
            try {
                waitForShutdown(getDaemonOptions().getPidFile());
            } catch (GsException e) {
                e.printStackTrace();
            }

        } else {
            // An empty path made absolute is the process working directory, so the test-hook log
            // is written there.
            final File logsDirectory = new File("").getAbsoluteFile();
            TsLogger.configureFileLogger("test-hook", logsDirectory, Level.ALL, true, false);

            testRepositoryRoot = getArguments().getTestRepository();

            // generateRepository works on the repository area, which detectRepositoryArea derives
            // from testRepositoryRoot, so the root is assigned first.
            generateRepository();

            final TsDaemonOptions daemonOptions = getRepositoryOptions().getDaemonOptions();
            // Points the platform's temp and JNA directories at the prepared repository's temp
            // directory and its daemon libs directory before any daemon is launched.
            getPlatform().configureTempAndJNADirectory(getRepositoryArea().getTempDirectory(), daemonOptions.getLibsDirectory(getRepositoryRoot()));

            try {
                runDaemonLaunchTests();
            } finally {
                // Cleanup runs even when a launch test throws.
                if (testRepositoryCreated) {
                    SVNFileUtil.deleteAll(testRepositoryRoot, true);
                }
            }
        }
    }

    /**
     * Leaves an existing Subversion repository untouched and returns. Otherwise it creates one
     * with the DUMMY undoer, marks it for deletion and runs the install command on it, turning a
     * non-zero exit code into a TsException.
     */
    private void generateRepository() throws TsException {
        final TsMirrorRepository repository = TsMirrorRepository.newInstance(getRepositoryArea(), getPlatform());

        if (repository.hasSvnRepository()) return;
        testRepositoryCreated = true;
        repository.createSvnRepository(ITsUndoer.DUMMY);
        getConsole().println("New Subversion repository created at '%s'", getRepositoryRoot());
        final int rc = new SubGit().execute("install", getRepositoryRoot().getAbsolutePath());
        if (rc != 0) {
            throw TsException.create("Failed to install %s into repository %s", TsVersion.getInstance().getProgramName(), getRepositoryRoot());
        }
    }

    private void runDaemonLaunchTests() throws TsException {
        // A zero or negative count from the times option runs no tests; the printed test numbers
        // start at 0.
        for (int i = 0; i < getArguments().getTestsCount(); i++) {
            getConsole().println("Running daemon launch test #%s with timeout %s minutes", i, getArguments().getDaemonLaunchTimeoutInMinutes());
            // Each launch test gets the whole wait timeout, e.g. wait 5 gives 300000 ms.
            getDaemonClient().runSingleDaemonLaunchTest(getConsole(), getArguments().getDaemonLaunchTimeoutInMillis());
        }
    }

    @Override
    @NotNull
    protected TsPacket buildCommandPacket() throws TsException {
        // Only start mode builds a packet, and it carries just the command name, with no arguments
        // set on the builder.
        if (!getArguments().hasOption(START)) {
            throw TsException.create("Hook diagnostics doesn't send packets to daemon");
        } else {
            final TsCommandLine.Builder builder = new TsCommandLine.Builder();
            builder.setCommandName(COMMAND);
            final TsCommandLine commandLine = builder.build();
            return TsPacket.build(commandLine);
        }
    }

    @Override
    protected void handleErrorReport(@NotNull TsErrorReport report) throws TsException {
        throw TsException.create("Hook diagnostics doesn't check error report");
    }

    @Override
    @NotNull
    protected TsMirrorRepositoryArea detectRepositoryArea() throws TsException {
        if (testRepositoryRoot == null) {
            throw TsException.create("Test repository is not generated");
        }
        return TsMirrorRepositoryArea.detect(testRepositoryRoot);
    }

    public static class Arguments extends TsCommandLineArguments {

        public Arguments(ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @Override
        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        @Override
        protected void validate() throws TsException {
            // The repository option is required unless noop is given, because noop mode returns
            // before any repository is needed.
            if (!hasOption(REPOSITORY) && !hasOption(NOOP)) {
                missingOptionError(REPOSITORY);
            }
        }

        @NotNull
        public File getTestRepository() {
            // Only called outside noop mode, where validate guarantees the option is present; a
            // relative path is resolved against the working directory.
            final String repositoryOptionValue = getOptionValue(REPOSITORY);
            return new File(repositoryOptionValue).getAbsoluteFile();
        }

        /**
         * Parses the times value, e.g. "3" gives 3. A missing value gives 8. A value like "three"
         * also gives 8 and is logged.
         */
        private int getTestsCount() {
            final String timesOptionValue = getOptionValue(TIMES);
            if (timesOptionValue != null) {
                try {
                    return Integer.parseInt(timesOptionValue);
                } catch (NumberFormatException e) {
                    TsLogger.getLogger().info(e);
                    return DEFAULT_TESTS_COUNT;
                }
            } else {
                return DEFAULT_TESTS_COUNT;
            }
        }

        /**
         * Same parsing rule as getTestsCount, with a default of 30 minutes.
         */
        private int getDaemonLaunchTimeoutInMinutes() {
            final String waitOptionValue = getOptionValue(WAIT);
            if (waitOptionValue != null) {
                try {
                    return Integer.parseInt(waitOptionValue);
                } catch (NumberFormatException e) {
                    TsLogger.getLogger().info(e);
                    return DEFAULT_DAEMON_LAUNCH_TIMEOUT_IN_MINUTES;
                }
            } else {
                return DEFAULT_DAEMON_LAUNCH_TIMEOUT_IN_MINUTES;
            }
        }

        private int getDaemonLaunchTimeoutInMillis() {
            return getDaemonLaunchTimeoutInMinutes() * 60 * 1000;
        }
    }

    /**
     * Polls every 10 ms while the pid file exists, for at most 3000 polls. The counter adds the
     * sleep length rather than measuring elapsed time, so the real wait can run past 30 seconds.
     * An interruption is only logged and polling continues.
     */
    private static void waitForShutdown(final File pidFile) throws GsException {
        long waited = 0;
        while (pidFile.exists() && waited < 30000L) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                GsAssert.getLogger().error(e.getMessage(), e);
            }
            waited += 10L;
        }

        if (pidFile.exists()) {
            GsAssert.fail("Daemon failed to shut down in 30 seconds, pid file still exists: " + pidFile);
        }
    }
}
