/*
 * Builds git push from a remote name, then refs converted to raw names, then literal refspecs,
 * with --all last when set.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.util.Collection;

public class GsGitPush extends GsGitSimpleCommand {
	private String origin;
	private Collection<GsRef> refsToPush;
	private Collection<String> refsSpecsToPush;
	private boolean all;

	public GsGitPush(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "push");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		// A null origin is skipped by the builder, so the first ref would follow push directly in
		// its place.
		builder.add(getOrigin());

		// Refs and refspecs can both be given; each null collection is skipped, and both are
		// appended in iteration order.
		if(getRefsToPush() != null) {
			for(GsRef refToPush : getRefsToPush()) {
				builder.add(refToPush.toRawRef().getRawName());
			}
		}

		if(getRefsSpecsToPush() != null) {
			for(String refSpec: getRefsSpecsToPush()) {
				builder.add(refSpec);
			}
		}

		// --all follows any refs rather than preceding them; order comes from this method, not
		// from setter order.
		if(isAll()) {
			builder.add("--all");
		}

		return builder;
	}

	public GsGitPush setRefsSpecsToPush(Collection<String> refsSpecsToPush) {
		this.refsSpecsToPush = refsSpecsToPush;
		return this;
	}

	public GsGitPush setRefsToPush(Collection<GsRef> refsToPush) {
		this.refsToPush = refsToPush;

		return this;
	}

	public GsGitPush setOrigin(String origin) {
		this.origin = origin;

		return this;
	}

	public GsGitPush setAll(boolean all) {
		this.all = all;

		return this;
	}

	private Collection<String> getRefsSpecsToPush() {
		return refsSpecsToPush;
	}

	private Collection<GsRef> getRefsToPush() {
		return refsToPush;
	}

	private String getOrigin() {
		return origin;
	}

	private boolean isAll() {
		return all;
	}
}
