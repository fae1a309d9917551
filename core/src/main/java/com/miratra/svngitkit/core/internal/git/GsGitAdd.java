/*
 * Builds a git add command for a single path appended after the options supplied by the parent
 * class; a null path adds nothing, as the builder skips null arguments.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitAdd extends GsGitSimpleCommand {
	private String path;

	public GsGitAdd(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "add");
	}

	public GsGitAdd setPath(String path) {
		this.path = path;
		return this;
	}

	public String getPath() {
		return path;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		return super.addCommandOptions(builder).add(getPath());
	}
}
