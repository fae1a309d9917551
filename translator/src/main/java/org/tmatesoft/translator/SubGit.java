/*
 * Command-line client entry point: main registers a cancel hook, runs the inherited process with
 * the raw arguments, and exits with the returned code. init fills one command provider with every
 * client command plus a help command built from that provider, and wraps the process environment
 * for those commands. For each run, parseArguments rejects unknown command names, run configures
 * console and logging, creates and executes the command, and may archive the logs into the
 * repository. Failures from parsing or running go through one dispatcher that picks the logging
 * and console handling by exception type.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.client.ITsRepositoryArguments;
import org.tmatesoft.translator.client.TsClientCommand;
import org.tmatesoft.translator.client.TsClientEnvironment;
import org.tmatesoft.translator.client.TsConfigure;
import org.tmatesoft.translator.client.TsEmptyCommand;
import org.tmatesoft.translator.client.TsFetch;
import org.tmatesoft.translator.client.TsHelp;
import org.tmatesoft.translator.client.TsImport;
import org.tmatesoft.translator.client.TsImportArguments;
import org.tmatesoft.translator.client.TsInstall;
import org.tmatesoft.translator.client.TsPush;
import org.tmatesoft.translator.client.TsRegister;
import org.tmatesoft.translator.client.TsShutdown;
import org.tmatesoft.translator.client.TsUninstall;
import org.tmatesoft.translator.client.TsUnregister;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.ITsCommandEnvironment;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsAbstractProcess;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandProvider;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.scheduler.TsSchedulerCommand;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class SubGit extends TsAbstractProcess<TsCommandLineArguments> {

  /**
   * Filled by init; parseArguments, createCommand and handleCommandLineException all read it, so
   * they rely on init having run before them.
   */
  private TsCommandProvider<TsClientEnvironment> commandProvider;
  /**
   * Environment given to every command the provider creates; it carries the process environment
   * and the help factory built in init.
   */
  private TsClientEnvironment clientEnvironment;

  /*
	 * The method always calls exit with the command's result code to terminate the JVM process.
	 */
	public static void main(String[] args) {
		SubGit process = new SubGit();
		// The cancel hook is registered before the run and unblocked in the finally block, so it
		// is released even when run throws.
		process.getEnvironment().registerCancelHook();
		int rc;
		try {
			rc = runCancellable(process, args);
		} finally {
			process.getEnvironment().unblockCancelHook();
		}
		// exit is reached only after the console flush, logger close and hook unblock have all
		// happened.
		exit(rc);
	}

	/**
	 * Whether run returns or throws, the console is flushed and the logger closed before control
	 * goes back to main.
	 */
	private static int runCancellable(SubGit process, String[] args) {
		try {
			return process.run(args);
		} finally {
			process.getEnvironment().getConsole().flush();
      TsLogger.getLogger().close();
		}
	}

  @Override
  protected void init() {
    commandProvider = new TsCommandProvider<>();
    commandProvider.registerCommand(TsEmptyCommand.factory());
    commandProvider.registerCommand(TsConfigure.factory());
    commandProvider.registerCommand(TsInstall.factory());
    commandProvider.registerCommand(TsImport.factory());
    commandProvider.registerCommand(TsUninstall.factory());
    commandProvider.registerCommand(TsRegister.factory());
    commandProvider.registerCommand(TsUnregister.factory());
    commandProvider.registerCommand(TsShutdown.factory());
    commandProvider.registerCommand(TsFetch.factory());
    commandProvider.registerCommand(TsPush.factory());
    commandProvider.registerCommand(TsSchedulerCommand.factory());
    // Help is built last from the provider that already holds every other command, and the same
    // factory is passed to the client environment.
    TsHelp.Factory commandHelpFactory = TsHelp.factory(commandProvider);
    commandProvider.registerCommand(commandHelpFactory);
    clientEnvironment = new TsClientEnvironment(getEnvironment(), commandHelpFactory);
  }

  @Override
  protected boolean isLoggableArgument(String argument) {
    if (argument != null) {
      List<String> hiddenArgumentsNames = new ArrayList<>();
      if (TsImportArguments.PASSWORD.getFullName() != null) {
        hiddenArgumentsNames.add("--" + TsImportArguments.PASSWORD.getFullName());
      }
      if (TsImportArguments.PASSWORD.getShortName() != null) {
        hiddenArgumentsNames.add("-" + TsImportArguments.PASSWORD.getShortName());
      }
      if (hiddenArgumentsNames.contains(argument.trim())) {
        return false;
      }
    }
    return super.isLoggableArgument(argument);
  }

  @Nullable
  @Override
  protected TsCommandLineArguments parseArguments(@NotNull TsCommandLine commandLine) throws TsException {
    if (commandProvider.hasRegisteredCommand(commandLine.getCommandName())) {
      return (TsCommandLineArguments) commandProvider.parseArguments(commandLine);
    } else {
      throw createCommandNotFoundError(commandLine);
    }
  }

  @Override
  protected int run(@NotNull TsCommandLineArguments arguments) throws TsException {
    setup(arguments);
    TsAbstractCommand<? extends ITsCommandEnvironment, ? extends ITsArguments> command = createCommand(arguments);
    int rc;
    rc = executeCommand(command, arguments);
    TsLogger logger = TsLogger.getLogger();
    if (command instanceof TsClientCommand) {
      TsClientCommand<?> clientCommand = (TsClientCommand<?>) command;
      if (clientCommand.shouldCopyArchivedLogsToRepositories()) {
        copyArchivedLogsToRepositories(arguments, logger);
        logger.deleteLogs();
      }
    }
    return rc;
  }

  private void setup(@NotNull TsCommandLineArguments arguments) {
    // The console window setting comes from the arguments, while ANSI output is always switched
    // on.
    getPlatform().setShowConsoleWindow(arguments.showConsole());
    getConsole().setAnsi(true);
    configureLogger(arguments);
  }

  /**
   * The logger name is "client-" plus the command name, or "client-null" when there is none. The
   * file logger always gets Level.ALL; the console gets the same level in debug mode and a null
   * level otherwise.
   */
  private void configureLogger(TsCommandLineArguments arguments) {
    String commandName = arguments.getCommandName();
    if (commandName == null) {
      commandName = "null";
    }
    String loggerName = "client-" + commandName;
    Level fileLogLevel = Level.ALL;
    Level consoleLogLevel = arguments.isDebugMode() ? fileLogLevel : null;
    TsLogger.configureConsoleLogger(loggerName, consoleLogLevel);
    TsLogger.configureFileLogger(loggerName, null, fileLogLevel, true, false);
  }

  private TsAbstractCommand<? extends ITsCommandEnvironment, ? extends ITsArguments> createCommand(TsCommandLineArguments arguments) throws TsException {
    return commandProvider.createCommand(clientEnvironment, arguments);
  }

  @SuppressWarnings("unchecked")
  private int executeCommand(TsAbstractCommand<? extends ITsCommandEnvironment, ? extends ITsArguments> command, TsCommandLineArguments arguments) throws TsException {
    if (command != null) {
      command.execute();
      return 0;
    } else {
      throw createCommandNotFoundError(arguments.getCommandName());
    }
  }

  @Override
  protected void handleParseArgumentsThrowable(@NotNull Throwable th, @NotNull TsCommandLine commandLine) {
    TsLogger logger = TsLogger.getLogger();
    String commandName = commandLine.getCommandName();
    handleThrowable(th, logger, commandName);
  }

  @Override
  protected void handleRunThrowable(@NotNull Throwable th, @NotNull TsCommandLineArguments arguments) {
    TsLogger logger = TsLogger.getLogger();
    String commandName = arguments.getCommandName();
    handleThrowable(th, logger, commandName);
  }

  /**
   * Types are checked in this order, so the first matching type decides the handling; anything
   * else is treated as an unexpected error.
   */
  private void handleThrowable(Throwable th, TsLogger logger, String commandName) {
    if (th instanceof TsCancelException) {
      handleCancelException((TsCancelException) th, logger);
    } else if (th instanceof TsCommandLineException) {
      handleCommandLineException((TsCommandLineException) th, commandName, logger);
    } else if (th instanceof TsUserException) {
      handleUserException((TsUserException) th, logger);
    } else {
      handleThrowable(th, commandName, logger);
    }
  }

  /**
   * Logs are copied only for arguments implementing ITsRepositoryArguments with a non-null path;
   * all other cases return without copying.
   */
  private void copyArchivedLogsToRepositories(@NotNull TsCommandLineArguments arguments, @NotNull TsLogger logger) {
    if(!(arguments instanceof ITsRepositoryArguments)) {
      return;
    }
    ITsRepositoryArguments repositoriesArguments = (ITsRepositoryArguments) arguments;
    File repositoryPath = repositoriesArguments.getPath();
    if(repositoryPath != null) {
      copyArchivedLogsToRepository(repositoryPath, arguments, logger);
    }
  }

  /**
   * When detecting the repository area throws, a mirror area is built from the same path, so
   * archiving still gets a logs directory.
   */
  private void copyArchivedLogsToRepository(@NotNull File svnRepositoryPath,
                                            @NotNull TsCommandLineArguments arguments, @NotNull TsLogger logger) {
    ITsRepositoryArea repositoryArea;
    try {
      repositoryArea = TsRepositoryAreaFactory.detect(svnRepositoryPath);
    } catch (TsException e) {
      repositoryArea = TsMirrorRepositoryArea.createFromResolvedSvnRepositoryPath(svnRepositoryPath);
    }
    File logsDirectory = repositoryArea.getDefaultLogsDirectory();
    logger.archiveLogs(logsDirectory, arguments.getCommandName());
  }

  /**
   * Cancellation is only logged: nothing is printed and the logs are kept.
   */
  private void handleCancelException(TsCancelException e, TsLogger logger) {
    logger.info(e);
  }

  /**
   * The logs are deleted before the error is printed. The hint names the command only when it is
   * registered, and %1$s reuses the script name in both places.
   */
  private void handleCommandLineException(TsCommandLineException e, @Nullable String commandName, TsLogger logger) {
    logger.info(e);
    logger.deleteLogs();
    getConsole().printUserError(e);
    final String scriptName = TsVersion.getInstance().getScriptName();
    if (commandName != null && commandProvider.hasRegisteredCommand(commandName)) {
      getConsole().error("Type '%1$s help' or '%1$s help %2$s' for more information.", scriptName, commandName);
    } else {
      getConsole().error("Type '%s help' for more information.", scriptName);
    }
  }

  /**
   * User errors are logged, the logs deleted, and the message printed without a log archive.
   */
  private void handleUserException(TsUserException e, TsLogger logger) {
    logger.info(e);
    logger.deleteLogs();
    getConsole().printUserError(e);
  }

  /**
   * Unexpected errors keep their logs: they are archived into a writable directory, and the
   * archive is passed to the console along with the error.
   */
  private void handleThrowable(Throwable e, @Nullable String commandName, TsLogger logger) {
    logger.info(e);
    File archivedLogs = logger.archiveLogs(findWritableLocationForLog(), commandName);
    getConsole().printClientError(e, archivedLogs);
  }

  private File findWritableLocationForLog() {
    return TsFileUtil.findWritableDirectory(null);
  }
}
