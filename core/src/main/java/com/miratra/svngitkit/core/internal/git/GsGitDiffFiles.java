/*
 * Builds git diff-files with optional --quiet and --ignore-submodules flags; the getters are
 * private, so only the chained setters configure it.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitDiffFiles extends GsGitSimpleCommand {
	private boolean quiet;
	private boolean ignoreSubmodules;

	public GsGitDiffFiles(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "diff-files");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		// Flags appear in a fixed order, quiet before ignore-submodules, regardless of which
		// setter ran first.
		if(isQuiet()) {
			commandBuilder.add("--quiet");
		}

		if(isIgnoreSubmodules()) {
			commandBuilder.add("--ignore-submodules");
		}

		return commandBuilder;
	}

	public GsGitDiffFiles setQuiet(boolean quiet) {
		this.quiet = quiet;
		return this;
	}

	public GsGitDiffFiles setIgnoreSubmodules(boolean ignoreSubmodules) {
		this.ignoreSubmodules = ignoreSubmodules;
		return this;
	}

	private boolean isQuiet() {
		return quiet;
	}

	private boolean isIgnoreSubmodules() {
		return ignoreSubmodules;
	}
}
