/*
 * Runs git command lines as external processes through GsExecUtil, passing the environment map and
 * gobbler suffix held by this instance, and packs the exit code with trimmed stdout and stderr
 * text into a GsGitCommandResult. createCommandBuilder seeds each new builder with the configured
 * git executable, so command objects that run on this class start their argument list with it.
 * performCommand then receives that full list and the working directory from the command object.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.GsExecUtil;
import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GsDefaultGit extends GsGit {
	private final String gitCommand;
	private Map<String, String> environmentVariables;
	private String gobblerSuffix;

	public GsDefaultGit(String gitCommand) {
		// Defaults: no extra environment variables and the suffix "svngitkit" handed to
		// GsExecUtil.
		this(gitCommand, Collections.<String, String>emptyMap(), "svngitkit");
	}

	public GsDefaultGit(String gitCommand, Map<String, String> environmentVariables, String gobblerSuffix) {
		this.gitCommand = gitCommand;
		this.environmentVariables = environmentVariables;
		this.gobblerSuffix = gobblerSuffix;
	}

	@NotNull
	@Override
	public GsGitCommandResult performCommand(File directory, List<String> command) throws GsException {
		final ByteArrayOutputStream stderrStream = new ByteArrayOutputStream();
		final ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream();

		// Read through the getters rather than the fields, so a subclass overriding them changes
		// what every command runs with.
		Map<String, String> environmentVariables = getEnvironmentVariables();
		String suffix = getGobblerSuffix();
		final int result = GsExecUtil.execute(command, environmentVariables, suffix, directory, stdoutStream, stderrStream);

		// Bytes are decoded with the platform default charset and trimmed, so a trailing newline
		// from git does not reach callers.
		final String out = new String(stdoutStream.toByteArray()).trim();
		final String err = new String(stderrStream.toByteArray()).trim();

		return new GsGitCommandResult(result, out, err);
	}

	@NotNull
	@Override
	public GsGitCommandBuilder createCommandBuilder() {
		return GsGitCommandBuilder.create(gitCommand);
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public String getGobblerSuffix() {
		return gobblerSuffix;
	}
}
