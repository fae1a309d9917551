/*
 * Builds git fetch from a URL, then any refs converted to raw names, then any literal refspecs,
 * with --append last when requested.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.util.Collection;

public class GsGitFetch extends GsGitSimpleCommand {
	private String url;
	private Collection<GsRef> refsToFetch;
	private Collection<String> refsSpecsToFetch;
	private boolean append;

	public GsGitFetch(GsGit git, File workingDirectory) {
		super(git, workingDirectory, "fetch");
	}

	@Override
	protected GsGitCommandBuilder addCommandOptions(GsGitCommandBuilder builder) {
		// A null URL is skipped by the builder, so the ref arguments would then follow fetch
		// directly.
		builder.add(getUrl());
		if (getRefsToFetch() != null) {
			// Each GsRef is turned into its raw form via toRawRef before its name is taken; a null
			// or empty collection adds nothing.
			for (GsRef refToFetch : getRefsToFetch()) {
				builder.add(refToFetch.toRawRef().getRawName());
			}
		}
		if (getRefsSpecsToFetch() != null) {
			for (String refSpec : getRefsSpecsToFetch()) {
				builder.add(refSpec);
			}
		}
		// --append comes after the refs, not before them; argument order is fixed by this method,
		// not by the order of setter calls.
		if (isAppend()) {
			builder.add("--append");
		}

		return builder;
	}

	public GsGitFetch setUrl(String url) {
		this.url = url;

		return this;
	}

	public GsGitFetch setRefsToFetch(Collection<GsRef> refsToFetch) {
		this.refsToFetch = refsToFetch;
		return this;
	}

	public GsGitFetch setAppend(boolean append) {
		this.append = append;
		return this;
	}

	public GsGitFetch setRefsSpecsToFetch(Collection<String> refsSpecsToFetch) {
		this.refsSpecsToFetch = refsSpecsToFetch;
		return this;
	}

	private String getUrl() {
		return url;
	}

	private Collection<GsRef> getRefsToFetch() {
		return refsToFetch;
	}

	private boolean isAppend() {
		return append;
	}

	private Collection<String> getRefsSpecsToFetch() {
		return refsSpecsToFetch;
	}
}
