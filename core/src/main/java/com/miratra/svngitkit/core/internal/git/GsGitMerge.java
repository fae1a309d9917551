/*
 * Builds a quiet git merge of one or more refs, added in call order, with optional --squash.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.GsRefData;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GsGitMerge extends GsGitSimpleCommand {
	private List<GsRefData> mergeRefs;
	private boolean isSquash;

	public GsGitMerge(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "merge");
	}

	public GsGitMerge setSquash(boolean squash) {
		this.isSquash = squash;
		return this;
	}

	public GsGitMerge addMergeRef(GsRefData ref) {
		getMergeRefs().add(ref);
		return this;
	}

	public boolean isSquash() {
		return isSquash;
	}

	/**
	 * Creates the list on first use, so it never returns null and addMergeRef works before any
	 * other call. The returned list is the live one, so changes to it alter the command.
	 */
	public List<GsRefData> getMergeRefs() {
		if (mergeRefs == null){
			mergeRefs = new LinkedList<GsRefData>();
		}
		return mergeRefs;
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		// Parent options go first, then -q, then --squash and the refs.
		builder = super.addCommandOptions(builder);
		builder.add("-q");
		if (isSquash()) {
			builder.add("--squash");
		}
		for (GsRefData ref : getMergeRefs()) {
			builder.add(ref.getRawName());
		}
		return builder;
	}
}
