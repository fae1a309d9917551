/*
 * Starts the shared daemon for one scheduler area, found by TsSchedulerArea.detect from the path
 * given in the SHARED_DAEMON option. The area supplies the base, log and temp directories and the
 * configuration file. Loggers are configured first, with the file logger at Level.ALL in the
 * area's log directory and the console logger only in debug mode. Temp and JNA directories are
 * then set from the area and the daemon options before runDaemon receives the launch time limit.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.scheduler.TsSchedulerConfig;
import org.tmatesoft.translator.util.TsException;

public class SubGitSharedDaemon extends SubGitDaemon {

    public static void main(String[] args) {
        new SubGitSharedDaemon().run(args);
    }

    protected int run(Arguments arguments) throws TsException {
        getPlatform().setShowConsoleWindow(arguments.showConsole());

        File schedulerPath = new File(arguments.getOptionValue(SHARED_DAEMON));
        TsSchedulerArea area = TsSchedulerArea.detect(schedulerPath);

        File baseDirectory = area.getBaseDirectory();
        File logsDirectory = area.getLogDirectory();
        File tmpDirectory = area.getTmpDirectory();

        String loggerName = "shared-daemon";
        Level fileLogLevel = Level.ALL;
        Level consoleLogLevel = arguments.isDebugMode() ? fileLogLevel : null;

        TsLogger.configureConsoleLogger(loggerName, consoleLogLevel);
        TsLogger.configureFileLogger(loggerName, logsDirectory, fileLogLevel, true, true);

        // Comes after configureFileLogger so these properties go through the file logger just set
        // up for the log directory.
        TsLogger.getLogger().logSystemProperties();

        TsSchedulerConfig config = new TsSchedulerConfig(area.getConfigurationFile());

        getPlatform().configureTempAndJNADirectory(tmpDirectory, config.getDaemonOptions().getLibsDirectory(baseDirectory));

        runDaemon(config.getDaemonOptions(), arguments.getLaunchTimeLimit());

        return 0;
    }

}
