/*
 * Builds git pull with no remote or branch arguments, adding --rebase only when setRebase(true)
 * was called.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitPull extends GsGitSimpleCommand {
	private boolean rebase;

	public GsGitPull(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "pull");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		if(isRebase()) {
			commandBuilder.add("--rebase");
		}

		return commandBuilder;
	}

	public GsGitPull setRebase(boolean rebase) {
		this.rebase = rebase;

		return this;
	}

	private boolean isRebase() {
		return rebase;
	}
}
