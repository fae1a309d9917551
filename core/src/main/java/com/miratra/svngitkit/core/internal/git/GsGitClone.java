/*
 * Builds git clone with the source followed by the absolute working directory as the destination
 * argument.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitClone extends GsGitSimpleCommand {
	private String gitSource;

	public GsGitClone(GsGit git, File workDirectory) {
		super(git, workDirectory, "clone");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		// A null source is dropped by the builder, leaving only the destination path after clone.
		commandBuilder.add(getGitSource());
		commandBuilder.add(getWorkingDirectory().getAbsolutePath());

		return commandBuilder;
	}

	public GsGitClone setGitSource(String gitSource) {
		this.gitSource = gitSource;
		return this;
	}

	private String getGitSource() {
		return gitSource;
	}
}
