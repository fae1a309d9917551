/*
 * Builds the arguments of a git rebase run: the setters store optional refs and flags, each
 * returning this for chaining, and addCommandOptions turns them into arguments in a fixed order
 * when the command is assembled.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;

/**
 * "git rebase [--preserve-merges] [--onto <onto>] [--root | <upstream>] [<branch>]", or
 * "git rebase --abort" when abort is set.
 */
public class GsGitRebase extends GsGitSimpleCommand {
	private GsRefData upstream;
	private GsRefData onto;
	private GsRefData branch;
	private boolean root;
	private boolean abort;
	private boolean preserveMerges;

	public GsGitRebase(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "rebase");
	}

	public GsGitRebase setUpstream(GsRefData upstream) {
		this.upstream = upstream;
		return this;
	}

	public GsGitRebase setOnto(GsRefData onto) {
		this.onto = onto;
		return this;
	}

	public GsGitRebase setBranch(GsRefData branch) {
		this.branch = branch;
		return this;
	}

	public GsGitRebase setRoot(boolean root) {
		this.root = root;
		return this;
	}

	public GsGitRebase setAbort(boolean abort) {
		this.abort = abort;
		return this;
	}

	public GsGitRebase setPreserveMerges(boolean preserveMerges) {
		this.preserveMerges = preserveMerges;
		return this;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		// Abort returns at once, so every other setting is ignored while it is set.
		if (abort) {
			return builder.add("--abort");
		}
		if (preserveMerges) {
			builder.add("--preserve-merges");
		}
		if (onto != null) {
			// All refs are passed by their raw names.
			builder.add("--onto").add(onto.getRawName());
		}
		// Root wins over upstream: when root is set, an upstream given through setUpstream is not
		// added.
		if (root) {
			builder.add("--root");
		} else if (upstream != null) {
			builder.add(upstream.getRawName());
		}
		if (branch != null) {
			builder.add(branch.getRawName());
		}
		return builder;
	}
}
