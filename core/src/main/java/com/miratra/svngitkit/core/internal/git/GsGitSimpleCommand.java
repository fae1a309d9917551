package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * A git command given by its subcommand name. Without options of its own it runs as
 * "<git> <name>"; subclasses append their options and operands in addCommandOptions.
 */
public class GsGitSimpleCommand extends GsGitCommand {
	private final String commandName;

	public GsGitSimpleCommand(GsGit git, File workingDirectory, String commandName) {
		super(git, workingDirectory);
		this.commandName = commandName;
	}

	@Override
	protected String getCommandName() {
		return commandName;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		return commandBuilder;
	}
}
