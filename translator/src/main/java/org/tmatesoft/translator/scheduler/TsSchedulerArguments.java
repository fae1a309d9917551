/*
 * Parses the daemon command line: a subcommand must be chosen and exactly one positional path
 * given, which is exposed as an absolute File.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsSchedulerArguments extends TsCommandLineArguments
{

	public TsSchedulerArguments(@NotNull ITsCommandLine commandLine) throws TsException
	{
		super(commandLine);
	}

	/**
	 * Indexing at 0 is safe only after validate has rejected empty or multiple values; a relative
	 * path resolves against the process working directory.
	 */
	public File getSchedulerPath()
	{
		List<String> values = getValues();
		return new File(values.get(0)).getAbsoluteFile();
	}

	@Override
	protected void validate() throws TsException
	{
		// Accepted subcommands come from TsSchedulerCommand.DESCRIPTION through
		// getSupportedSubCommands.
		if (getSubCommand() == null)
		{
			throw TsCommandLineException.create("Either start or stop command should be specified.");
		}

		List<String> values = getValues();
		if (values == null || values.size() == 0)
		{
			throw TsCommandLineException.create("Shared daemon path is not specified.");
		}
		if (values.size() > 1)
		{
			throw TsCommandLineException.create("Multiple paths found, only one path have to be specified.");
		}
	}

	@Override
	protected List<TsCommandLineOption> getSupportedSubCommands()
	{
		return TsSchedulerCommand.DESCRIPTION.getSubCommands();
	}

	/**
	 * Option lookup searches only the default command-line options.
	 */
	@Override
	protected TsCommandLineOption findOption(String name, boolean fullName)
	{
		return findOption(name, fullName, getDefaultCommandLineOptions());
	}
}
