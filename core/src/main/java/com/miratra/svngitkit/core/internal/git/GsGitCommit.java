/*
 * Builds a quiet git commit with optional -a, an explicit message and --allow-empty, added in that
 * fixed order.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitCommit extends GsGitSimpleCommand {
	private String message;
	private boolean isAllowEmpty;
	private boolean isAll;

	public GsGitCommit(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "commit");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		commandBuilder.add("-q");

		if (isAll()) {
			commandBuilder.add("-a");
		}
		// A null message leaves out both --message and its value, so git is given no message
		// argument.
		if (getCommitMessage() != null) {
			commandBuilder.add("--message");
			commandBuilder.add(getCommitMessage());
		}
		if (isAllowEmpty) {
			commandBuilder.add("--allow-empty");
		}

		return commandBuilder;
	}

	public String getCommitMessage() {
		return message;
	}

	public boolean isAllowEmpty() {
		return isAllowEmpty;
	}

	public GsGitCommit setCommitMessage(String message) {
		this.message = message;
		return this;
	}

	public GsGitCommand setAllowEmpty(boolean allowEmpty) {
		isAllowEmpty = allowEmpty;
		return this;
	}

	public GsGitCommit setAll(boolean isAll) {
		this.isAll = isAll;
		return this;
	}

	public boolean isAll() {
		return isAll;
	}
}
