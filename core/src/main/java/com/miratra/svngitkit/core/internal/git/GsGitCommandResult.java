/*
 * Immutable holder pairing a process exit code with its standard output and error text as produced
 * by GsGit.performCommand.
 */
package com.miratra.svngitkit.core.internal.git;

public class GsGitCommandResult {
	private final int result;
	private final String out;
	private final String err;

	public GsGitCommandResult(int result, String out, String err) {
		this.result = result;
		this.out = out;
		this.err = err;
	}

	public int getResult() {
		return result;
	}

	public String getOut() {
		return out;
	}

	public String getErr() {
		return err;
	}
}
