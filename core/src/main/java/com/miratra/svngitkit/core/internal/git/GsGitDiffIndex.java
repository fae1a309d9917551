/*
 * Builds git diff-index comparing against a ref fixed at construction, with optional --cached,
 * --quiet and --ignore-submodules flags placed before it.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;

public class GsGitDiffIndex extends GsGitSimpleCommand {
	/**
	 * Set only through the constructor; no setter replaces it.
	 */
	private GsRefData target;
	private boolean isCached;
	private boolean quiet;
	private boolean ignoreSubmodules;

	public GsGitDiffIndex(GsGit git, File workingDirectory, GsRefData target) {
		super(git, workingDirectory, "diff-index");
		this.target = target;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		if(isCached()) {
			commandBuilder.add("--cached");
		}

		if(isQuiet()) {
			commandBuilder.add("--quiet");
		}

		if(isIgnoreSubmodules()) {
			commandBuilder.add("--ignore-submodules");
		}

		// The target's raw name follows all flags, then "--" ends the revision arguments and no
		// paths are added after it. A null target throws here because getRawName is called on it.
		commandBuilder.add(getTarget().getRawName());
		commandBuilder.add("--");
		return commandBuilder;
	}

	public GsGitDiffIndex setCached(boolean cached) {
		isCached = cached;
		return this;
	}

	public GsRefData getTarget() {
		return target;
	}

	private boolean isCached() {
		return isCached;
	}

	private boolean isQuiet() {
		return quiet;
	}

	private boolean isIgnoreSubmodules() {
		return ignoreSubmodules;
	}

	public GsGitDiffIndex setQuiet(boolean quiet) {
		this.quiet = quiet;
		return this;
	}

	public GsGitDiffIndex setIgnoreSubmodules(boolean ignoreSubmodules) {
		this.ignoreSubmodules = ignoreSubmodules;
		return this;
	}
}
