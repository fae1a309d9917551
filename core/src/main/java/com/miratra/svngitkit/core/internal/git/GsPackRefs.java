package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git pack-refs --all": moves all loose refs into packed-refs.
 */
public class GsPackRefs extends GsGitSimpleCommand {
	public GsPackRefs(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "pack-refs");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		return builder.add("--all");
	}
}
