/*
 * Base for command-line processes, which turns raw arguments into a typed argument object and then
 * an exit code. execute builds a TsCommandLine, calls init, copies -D values into JVM system
 * properties, parses through parseArguments, and then calls the abstract run. A failure at any
 * guarded stage goes to its handle*Throwable hook, which writes to the environment's console, and
 * the method returns 1. Each instance owns one TsProcessEnvironment, which supplies the console
 * and platform.
 */
package org.tmatesoft.translator.process;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.license.TsDefaultLicenseHost;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsSecurityProvider;

public abstract class TsAbstractProcess<A extends ITsArguments> {

	static {
	    // This runs once, when the class first loads and before any constructor, so every subclass
	    // starts with the security provider and license host initialized, in that order.
	    TsSecurityProvider.init();
		TsDefaultLicenseHost.init();
	}

	@NotNull
	private final TsProcessEnvironment environment;

    protected TsAbstractProcess() {
    	// getPlatform and getConsole delegate here, so the error handlers print through this
    	// environment's console.
    	this.environment = new TsProcessEnvironment();
    }

	@NotNull
    public TsProcessEnvironment getEnvironment() {
    	return this.environment;
    }

	@NotNull
	public TsPlatform getPlatform() {
    	return environment.getPlatform();
    }

	@NotNull
	public TsConsole getConsole() {
		return environment.getConsole();
	}

	protected static void exit(int exitCode) {
		System.exit(exitCode);
	}

	protected void logCommandLine(@NotNull TsCommandLine commandLine) {
		// The command name and each argument go to the log on separate info lines.
		TsLogger.getLogger().info("Command name: %s", commandLine.getCommandName());

		Iterator<String> args = commandLine.getArguments().iterator();
		while (args.hasNext()) {
			String argument = args.next();
			TsLogger.getLogger().info("Command argument: %s", argument);
			// An argument for which isLoggableArgument returns false hides the next one. For
			// ["--password", "x"] the log shows "--password" then "<value hidden>". Such an
			// argument in last position hides nothing.
			if (!isLoggableArgument(argument) && args.hasNext()) {
				args.next();
				TsLogger.getLogger().info("Command argument: <value hidden>");
			}
		}

		for (Map.Entry<Object, Object> entry : commandLine.getSystemProperties().entrySet()) {
			String systemPropertyName = (String)entry.getKey();
			Object systemPropertyValue = entry.getValue();
			// The "-D" prefix is put back, so an entry logs as "-Dname=value", matching how it was
			// given.
			TsLogger.getLogger().info("Command system property: %s%s=%s", "-D", systemPropertyName, systemPropertyValue);
		}
	}

	/**
	 * The default hides nothing. Override it to mark options whose values must not reach the log.
	 */
	protected boolean isLoggableArgument(String argument) {
		return true;
	}

	@NotNull
	protected final TsCommandLineException createCommandNotFoundError(@NotNull TsCommandLine commandLine) {
		String commandName = commandLine.getCommandName();
		// With no command name there is nothing to call unknown, so the whole command line is
		// reported as invalid arguments instead.
		if (commandName == null) {
			return createInvalidArgumentsError(commandLine);
		} else {
			return createCommandNotFoundError(commandLine.getCommandName());
		}
	}

	@NotNull
	protected final TsCommandLineException createCommandNotFoundError(String commandName) {
		// For commandName "foo" the message reads "Unknown command 'foo'".
		return TsCommandLineException.create("Unknown command '%s'", commandName);
	}

    @NotNull
    protected final TsCommandLineException createInvalidArgumentsError(@NotNull TsCommandLine commandLine) {
		return TsCommandLineException.create("Invalid arguments: '%s'", commandLine);
	}

	/**
	 * Never throws: anything escaping execute is logged and mapped to exit code 1.
	 */
	protected int run(@NotNull String[] args) {
    	try {
    		return execute(args);
    	} catch (Throwable e) {
    		// The throwable goes to the log only, not the console, and the exit code is 1.
    		TsLogger.getLogger().info(e);
            return 1;
    	}
    }

    /**
     * Each stage reports failure through its handle*Throwable hook and returns 1. System
     * properties are applied before parsing, so parseArguments already sees the -D values.
     */
    public int execute(String... args) throws TsException {
        TsCommandLine commandLine;
        try {
            // Construction shares init's try, so a command line that fails to build is reported as
            // "Initialization failed."
            commandLine = new TsCommandLine(args);
            init();
        } catch (Throwable th) {
            handleInitThrowable(th);
            return 1;
        }

        // No handler guards this step, so anything thrown leaves execute; run(String[]) then maps
        // it to 1.
        updateSystemProperties(commandLine);

        A arguments;
        try {
            arguments = parse(args);
        } catch (Throwable th) {
            handleParseArgumentsThrowable(th, commandLine);
            return 1;
        }

        try {
            // The subclass's return value becomes the process exit code unchanged.
            return run(arguments);
        } catch (Throwable th) {
            handleRunThrowable(th, arguments);
            return 1;
        }
    }

    @NotNull
    protected A parse(@NotNull String[] args) throws TsException {
		// This parses the raw args again and logs them before parseArguments sees them.
		TsCommandLine commandLine = new TsCommandLine(args);
		logCommandLine(commandLine);

		A arguments = parseArguments(commandLine);
		// parseArguments reports an unrecognized command by returning null, which becomes a
		// TsCommandLineException here.
		if (arguments == null) {
			throw createCommandNotFoundError(commandLine);
		}

		// The null check above means this assertion always holds.
		return GsAssert.assertNotNull(arguments);
	}

	protected abstract int run(@NotNull A arguments) throws TsException;

    /**
     * This runs after the command line is built but before system properties are applied.
     */
    protected abstract void init();

    protected void handleInitThrowable(@NotNull Throwable th) {
        // Each default handler writes a stage line and then buildErrorMessage's text; the
        // commandLine and arguments parameters of the other two handlers are available to
        // overrides.
        getConsole().error("Initialization failed.");
        String errorMessage = TsConsole.buildErrorMessage(th);
        getConsole().error(errorMessage);
    }

    @Nullable
    protected abstract A parseArguments(@NotNull TsCommandLine commandLine) throws TsException;

    protected void handleParseArgumentsThrowable(@NotNull Throwable th, @NotNull TsCommandLine commandLine) {
        getConsole().error("Failed to parse command line.");
        String errorMessage = TsConsole.buildErrorMessage(th);
        getConsole().error(errorMessage);
    }

    protected void handleRunThrowable(@NotNull Throwable th, @NotNull A arguments) {
        getConsole().error("Command failed.");
        String errorMessage = TsConsole.buildErrorMessage(th);
        getConsole().error(errorMessage);
    }

    private static void updateSystemProperties(@NotNull TsCommandLine commandLine) {
        for (Map.Entry<Object, Object> entry : commandLine.getSystemProperties().entrySet()) {
            String systemPropertyName = (String)entry.getKey();
            String systemPropertyValue = (String)entry.getValue();
            // setProperty replaces any existing value, and the change holds JVM-wide for the rest
            // of the process.
            System.setProperty(systemPropertyName, systemPropertyValue);
        }
    }

}
