/*
 * Assembles a quiet git reset to one target ref, fixed at construction, with an optional hard flag
 * set through a chaining setter.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;

/**
 * "git reset -q [--hard] <target>".
 */
public class GsGitReset extends GsGitSimpleCommand {
	private final GsRefData target;
	private boolean hard;

	public GsGitReset(GsGit git, File workingDirectory, GsRefData target) {
		super(git, workingDirectory, "reset");
		this.target = target;
	}

	public GsGitReset setHard(boolean hard) {
		this.hard = hard;
		return this;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		builder.add("-q");
		if (hard) {
			builder.add("--hard");
		}
		// The target always goes last, after the options.
		return builder.add(target.getRawName());
	}
}
