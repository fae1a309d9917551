/*
 * Builds git config with one key argument, joined as section.name, after the options added by the
 * parent class.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class GsGitConfig extends GsGitSimpleCommand {
	private String section;
	private String name;

	public GsGitConfig(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "config");
	}

	public GsGitConfig setSection(String section) {
		this.section = section;
		return this;
	}

	public String getSection() {
		return section;
	}

	public GsGitConfig setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		builder = super.addCommandOptions(builder);
		// Example: section "core" and name "bare" give "core.bare"; an unset part becomes the text
		// "null" through string concatenation.
		builder.add(getSection() + "." + getName());
		return builder;
	}
}
