package com.miratra.svngitkit.core.internal.git;

/**
 * The "git svn" subcommands of a git backend.
 */
public class GsGitSvn {
	private final GsGit git;

	public GsGitSvn(GsGit git) {
		this.git = git;
	}
}
