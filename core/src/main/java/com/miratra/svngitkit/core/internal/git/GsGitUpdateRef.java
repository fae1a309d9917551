/*
 * Runs git update-ref with no options or operands of its own added.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * "git update-ref".
 */
public class GsGitUpdateRef extends GsGitSimpleCommand {
	public GsGitUpdateRef(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "update-ref");
	}
}
