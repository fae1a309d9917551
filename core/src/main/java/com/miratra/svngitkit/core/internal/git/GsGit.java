/*
 * Abstract entry point for running git: subclasses supply how a command list is executed and how a
 * builder is seeded, while the final factory methods create one command object per git subcommand,
 * each bound to this instance and a working directory. A command object later calls back into
 * createCommandBuilder to start its argument list and into performCommand to execute it, so the
 * factories need no knowledge of how processes are launched. Because the factories are final,
 * subclasses can change execution but not which command classes are produced.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class GsGit {
	/**
	 * Creates a new GsGitSvn on every call, handing it this instance.
	 */
	public final GsGitSvn svn() {
		return new GsGitSvn(this);
	}

	/**
	 * Receives the complete argument list, executable first, and must return a non-null result
	 * holding the exit code and output.
	 */
	@NotNull
	public abstract GsGitCommandResult performCommand(File directory, List<String> command) throws GsException;

	/**
	 * Each call should yield a new builder, since GsGitCommand appends the subcommand name and
	 * options to whatever is returned; a shared builder would accumulate arguments across runs.
	 */
	@NotNull
	public abstract GsGitCommandBuilder createCommandBuilder();

	/**
	 * Uses the generic simple command with the subcommand name "status" instead of a dedicated
	 * class.
	 */
	public final GsGitSimpleCommand createStatus(File workDirectory) {
		return new GsGitSimpleCommand(this, workDirectory, "status");
	}

	public final GsGitRebase createRebase(File workDirectory) {
		return new GsGitRebase(this, workDirectory);
	}

	public final GsGitReset createReset(File workDirectory, GsRefData refData) {
		return new GsGitReset(this, workDirectory, refData);
	}

	public final GsGitReadTree createReadTree(File workDirectory, GsRefData refData) {
		return new GsGitReadTree(this, workDirectory, refData);
	}

	public final GsGitDiffFiles createDiffFiles(File workDirectory) {
		return new GsGitDiffFiles(this, workDirectory);
	}

	public final GsGitDiffIndex createDiffIndex(File workDirectory, GsRefData refData) {
		return new GsGitDiffIndex(this, workDirectory, refData);
	}

	public final GsGitMerge createMerge(File workDirectory) {
		return new GsGitMerge(this, workDirectory);
	}

	public final GsGitConfig createConfig(File workDirectory) {
		return new GsGitConfig(this, workDirectory);
	}

	/**
	 * The two checkout overloads differ only in which target they set; if both a ref and a path
	 * later end up set, GsGitCheckout uses the ref.
	 */
	public final GsGitCheckout createCheckout(File workDirectory, GsRefData target) {
		return new GsGitCheckout(this, workDirectory).setTargetRef(target);
	}

	public final GsGitCheckout createCheckout(File workDirectory, String targetPath) {
		return new GsGitCheckout(this, workDirectory).setTargetPath(targetPath);
	}

	public final GsGitCommit createCommit(File workDirectory) {
		return new GsGitCommit(this, workDirectory);
	}

	public final GsGitMove createMove(File workDirectory) {
		return new GsGitMove(this, workDirectory);
	}

	public final GsGitAdd createAdd(File workDirectory) {
		return new GsGitAdd(this, workDirectory);
	}

	public final GsGitUpdateRef createUpdateRef(File workDirectory) {
		return new GsGitUpdateRef(this, workDirectory);
	}

	public final GsGitFetch createFetch(File workDirectory) {
		return new GsGitFetch(this, workDirectory);
	}

	public final GsGitRepack createRepack(File workDirectory) {
		return new GsGitRepack(this, workDirectory);
	}

	public final GsPackRefs createPackRefs(File workDirectory) {
		return new GsPackRefs(this, workDirectory);
	}

	public final GsGitUpdateIndex createUpdateIndex(File workDirectory) {
		return new GsGitUpdateIndex(this, workDirectory);
	}

	public final GsGitClone createClone(File workDirectory) {
		return new GsGitClone(this, workDirectory);
	}

	public final GsGitPush createPush(File workDirectory) {
		return new GsGitPush(this, workDirectory);
	}

	public final GsGitPull createPull(File workDirectory) {
		return new GsGitPull(this, workDirectory);
	}
}
