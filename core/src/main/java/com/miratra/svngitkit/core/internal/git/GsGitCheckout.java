/*
 * Builds a quiet git checkout whose target is either a ref, given by its raw name, or a path, with
 * an optional force flag.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;

public class GsGitCheckout extends GsGitSimpleCommand {
	private GsRefData target;
	private boolean isForce;
	private String targetPath;

	public GsGitCheckout(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "checkout");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder commandBuilder) {
		// -q always comes first, before --force and the target.
		commandBuilder.add("-q");

		if(isForce()) {
			commandBuilder.add("--force");
		}

		// A ref wins over a path: if both are set only the ref name is added, and if neither is
		// set checkout runs with only its flags.
		if(getTargetRef() != null) {
			commandBuilder.add(target.getRawName());
		} else if(getTargetPath() != null) {
			commandBuilder.add(targetPath);
		}

		return commandBuilder;
	}

	public boolean isForce() {
		return isForce;
	}

	public GsGitCheckout setForce(boolean force) {
		this.isForce = force;
		return this;
	}

	public GsGitCheckout setTargetPath(String path) {
		this.targetPath = path;
		return this;
	}

	public GsGitCheckout setTargetRef(GsRefData refData) {
		this.target = refData;
		return this;
	}

	public GsRefData getTargetRef() {
		return target;
	}

	public String getTargetPath() {
		return targetPath;
	}
}
