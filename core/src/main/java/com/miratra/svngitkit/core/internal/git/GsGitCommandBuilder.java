/*
 * Accumulates command-line arguments in insertion order, silently skipping nulls so callers can
 * add optional values without checks.
 */
package com.miratra.svngitkit.core.internal.git;

import java.util.ArrayList;
import java.util.List;

public class GsGitCommandBuilder {
	private final List<String> commandLine = new ArrayList<String>();

	public static GsGitCommandBuilder create(String commandName) {
		final GsGitCommandBuilder commandBuilder = new GsGitCommandBuilder();
		commandBuilder.add(commandName);
		return commandBuilder;
	}

	public static GsGitCommandBuilder createEmpty() {
		return new GsGitCommandBuilder();
	}

	private GsGitCommandBuilder() {
	}

	public GsGitCommandBuilder add(String command) {
		if(command != null) {
			commandLine.add(command);
		}
		return this;
	}

	/**
	 * Returns the internal list itself, so later add calls also show up in a list obtained
	 * earlier.
	 */
	public List<String> getCommandLine() {
		return commandLine;
	}
}
