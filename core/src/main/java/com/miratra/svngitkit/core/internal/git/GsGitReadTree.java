/*
 * Builds git read-tree with the raw name of a ref fixed at construction, appended after the parent
 * class's options.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;

public class GsGitReadTree extends GsGitSimpleCommand {
	private GsRefData target;

	public GsGitReadTree(GsGit git, File workingDirectory, GsRefData target) {
		super(git, workingDirectory, "read-tree");
		this.target = target;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		// A null target throws here, since getRawName is called on it.
		return super.addCommandOptions(builder).add(getTarget().getRawName());
	}

	public GsRefData getTarget() {
		return target;
	}
}
