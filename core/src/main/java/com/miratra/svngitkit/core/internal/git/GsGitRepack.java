package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git repack -q [-a] [-d]": -a packs everything into a single pack, -d removes the packs and
 * loose objects made redundant by it.
 */
public class GsGitRepack extends GsGitSimpleCommand {
	private boolean removeRedundantObjects;
	private boolean createSinglePack;

	public GsGitRepack(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "repack");
	}

	public GsGitRepack setRemoveRedundantObjects(boolean removeRedundantObjects) {
		this.removeRedundantObjects = removeRedundantObjects;
		return this;
	}

	public GsGitRepack setCreateSinglePack(boolean createSinglePack) {
		this.createSinglePack = createSinglePack;
		return this;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		builder.add("-q");
		if (createSinglePack) {
			builder.add("-a");
		}
		if (removeRedundantObjects) {
			builder.add("-d");
		}
		return builder;
	}
}
