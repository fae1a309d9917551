/*
 * Builds git mv with source and target appended after the parent class's options; an unset source
 * or target is dropped by the builder rather than passed as null.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitMove extends GsGitSimpleCommand {
	private String source;
	private String target;

	public GsGitMove(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "mv");
	}

	public GsGitMove setSource(String source) {
		this.source = source;

		return this;
	}

	public String getSource() {
		return source;
	}

	public GsGitMove setTarget(String target) {
		this.target = target;

		return this;
	}

	public String getTarget() {
		return target;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		builder = super.addCommandOptions(builder);
		// Source must precede target, matching the argument order of git mv.
		builder.add(getSource());
		builder.add(getTarget());
		return builder;
	}
}
