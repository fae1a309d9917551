package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git update-index [-q --refresh]": the refresh re-reads the stat data of the index entries, so
 * files that only look changed no longer count as modified.
 */
public class GsGitUpdateIndex extends GsGitSimpleCommand {
	private boolean refresh;

	public GsGitUpdateIndex(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "update-index");
	}

	public GsGitUpdateIndex setRefresh(boolean refresh) {
		this.refresh = refresh;
		return this;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		if (refresh) {
			builder.add("-q").add("--refresh");
		}
		return builder;
	}
}
