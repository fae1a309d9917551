/*
 * Runs the daemon command. The parsed subcommand (start, stop or list) selects a
 * TsSchedulerSubCommand, setup attaches a scheduler area for the given path, and then the
 * subcommand executes. Start may create the area and its default config when they are missing;
 * stop and list need an already configured directory and otherwise fail in detect. The static
 * DESCRIPTION both names the command and supplies the subcommand set that TsSchedulerArguments
 * validates against.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.TsClientCommand;
import org.tmatesoft.translator.client.TsClientEnvironment;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsSchedulerCommand extends TsClientCommand<TsSchedulerArguments>
{

	/**
	 * createSubCommand compares the parsed subcommand against these instances with ==, so they are
	 * matched by reference rather than by name.
	 */
	public static final TsCommandLineOption START_SUBCOMMAND = TsCommandLineOption.create("start", null, false, true, true);
	public static final TsCommandLineOption STOP_SUBCOMMAND = TsCommandLineOption.create("stop", null, false, true, true);
	public static final TsCommandLineOption LIST_SUBCOMMAND = TsCommandLineOption.create("list", null, false, true, true);

	public static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
			.setCommandName("daemon")
			.addSubCommand(START_SUBCOMMAND)
			.addSubCommand(STOP_SUBCOMMAND)
			.addSubCommand(LIST_SUBCOMMAND)
			.setUserVisible(true).build();

	@NotNull
	public static TsDefaultCommandFactory<TsSchedulerArguments, TsClientEnvironment, TsSchedulerCommand> factory()
	{
		return TsDefaultCommandFactory.create(DESCRIPTION, TsSchedulerArguments.class, TsSchedulerCommand.class);
	}

	public TsSchedulerCommand(TsClientEnvironment environment, TsSchedulerArguments arguments)
	{
		super(environment, arguments);
	}

	/**
	 * The subcommand decides whether a missing area is created or must already exist; every
	 * subcommand helper reads the area set here.
	 */
	protected void setup(TsSchedulerSubCommand command) throws TsException
	{
		File path = getArguments().getSchedulerPath();

		TsSchedulerArea area;
		if (command.createSchedulerAreaIfMissing())
		{
			area = new TsSchedulerArea(path);
			area.createIfMissing();
		}
		else
		{
			area = TsSchedulerArea.detect(path);
		}
		command.setSchedulerArea(area);
	}

	@Override
	protected void doExecute() throws TsException
	{
		// The order matters: the area must be attached before the subcommand runs, because its
		// helpers dereference it.
		TsSchedulerSubCommand command = createSubCommand();
		setup(command);
		command.doExecute();
	}

	protected TsSchedulerSubCommand createSubCommand() throws TsException
	{
		TsCommandLineOption commandName = getArguments().getSubCommand();
		if (commandName == START_SUBCOMMAND)
		{
			return new TsSchedulerStart(this);
		}
		if (commandName == STOP_SUBCOMMAND)
		{
			return new TsSchedulerStop(this);
		}
		if (commandName == LIST_SUBCOMMAND)
		{
			return new TsSchedulerList(this);
		}
		// Reached only for a subcommand that is none of the three constants.
		throw TsUserException.create("Unknown subcommand '%s'", commandName.getFullName());
	}

}
