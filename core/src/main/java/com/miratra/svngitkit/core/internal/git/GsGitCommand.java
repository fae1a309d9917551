/*
 * Base for one git invocation: run builds the argument list by asking GsGit for a seeded builder,
 * adding the subcommand name and letting the subclass append options, then executes it in the
 * working directory. Output, error text and exit code are logged and stored on the instance so
 * they can be read after run returns. Each run first resets these stored values, so they describe
 * only the latest run, or hold the reset values if execution threw.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsExitCodeException;
import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.List;

public abstract class GsGitCommand {
	private final GsGit git;
	private final File workingDirectory;

	private String out;
	private String err;
	private int exitCode;

	public GsGitCommand(GsGit git, File workingDirectory) {
		this.git = git;
		this.workingDirectory = workingDirectory;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	protected GsGit getGit() {
		return git;
	}

	public String getOut() {
		return out;
	}

	public String getErr() {
		return err;
	}

	public int getExitCode() {
		return exitCode;
	}

	public int run() throws GsException {
		return run(true);
	}

	public int run(boolean failOnError) throws GsException {
		// Clearing first means an exception from GsGit leaves empty output and exit code -1
		// instead of stale values from an earlier run.
		reset();

		final GsGitCommandBuilder commandBuilder = createCommandBuilder();
		final List<String> command = commandBuilder.getCommandLine();

		return performCommand(workingDirectory, command, failOnError);
	}

	/**
	 * Non-empty output is logged at info level; the value is stored even when empty or null.
	 */
	public void handleOut(String out) {
		if (out != null && out.length() > 0) {
			GsAssert.getLogger().info(out);
		}
		this.out = out;
	}

	public void handleErr(String err) {
		if (err != null && err.length() > 0) {
			GsAssert.getLogger().error(err);
		}
		this.err = err;
	}

	public void handleExitCode(int code) {
		this.exitCode = code;
	}

	protected abstract String getCommandName();

	protected abstract GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder);

	/**
	 * Resulting order on the command line: builder seed from GsGit, then subcommand name, then
	 * subclass options.
	 */
	protected GsGitCommandBuilder createCommandBuilder() {
		final GsGitCommandBuilder commandBuilder = git.createCommandBuilder();
		commandBuilder.add(getCommandName());
		return addCommandOptions(commandBuilder);
	}

	private void reset() {
		handleOut("");
		handleErr("");
		handleExitCode(-1);
	}

	private int performCommand(File directory, List<String> command, boolean failOnError) throws GsException {
		final GsGitCommandResult commandResult = git.performCommand(directory, command);
		final int result = commandResult.getResult();
		final String out = commandResult.getOut();
		final String err = commandResult.getErr();

		handleOut(out);
		handleErr(err);
		handleExitCode(result);

		// With failOnError false a non-zero code is only stored and returned, never thrown.
		if(result != 0 && failOnError) {
			// Only the last line of the error output goes into the message
			final int pos = err.lastIndexOf('\n');
			final String message;
			if(pos == -1) {
				message = err;
			} else {
				// Example: err "fatal: a\nfatal: b" puts pos at the second line break, and
				// trimming yields the message "fatal: b".
				message = err.substring(pos).trim();
			}
			throw new GsExitCodeException(result, "Exit code " + result + ": " + message);
		}

		return result;
	}
}
