/*
 * Holds the remote URL and optional rewrite root of a git-svn style remote. The nested Format
 * loads them from, and saves them to, a config section under the keys "url" and "rewriteRoot".
 * loadFromConfig builds a provider only when "url" is present. saveToConfig casts without
 * checking, so it expects a provider for which supports() returned true.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider for a remote given by its URL, as git-svn keeps it: "url" and optional "rewriteRoot"
 * in the remote's config section. The repository root is not known in advance and may be cached.
 */
public class GsDefaultSvnUrlProvider implements IGsSvnUrlProvider {
	@NotNull
	private final GsSvnUrl svnUrl;
	@Nullable
	private final GsSvnUrl rewriteRoot;

	public GsDefaultSvnUrlProvider(@NotNull GsSvnUrl svnUrl, @Nullable GsSvnUrl rewriteRoot) {
		this.svnUrl = svnUrl;
		this.rewriteRoot = rewriteRoot;
	}

	@NotNull
	@Override
	public GsSvnUrl getSvnUrl() {
		return svnUrl;
	}

	@Nullable
	@Override
	public GsSvnUrl getRewriteRoot() {
		return rewriteRoot;
	}

	@Nullable
	@Override
	public GsSvnUrl getFixedRepositoryRoot() {
		// Null means the repository root is not fixed here and has to be found out; shouldBeCached
		// lets that found root be stored.
		return null;
	}

	@Override
	public boolean shouldBeCached() {
		return true;
	}

	@Override
	public String toString() {
		return svnUrl + (rewriteRoot == null ? "" : " (rewriteRoot " + rewriteRoot + ")");
	}

	static class Format implements IGsSvnUrlProvider.Format {
		private static final String URL = "url";
		private static final String REWRITE_ROOT = "rewriteRoot";

		@Override
		public boolean supports(@NotNull IGsSvnUrlProvider svnUrlProvider) {
			return svnUrlProvider instanceof GsDefaultSvnUrlProvider;
		}

		/**
		 * Null when the section has no "url", so that other formats get their turn.
		 */
		@Nullable
		@Override
		public IGsSvnUrlProvider loadFromConfig(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String section, @Nullable String subsection) throws GsException {
			final String url = config.getString(section, subsection, URL);
			if (url == null) {
				return null;
			}
			final String rewriteRoot = config.getString(section, subsection, REWRITE_ROOT);
			// Both values are parsed as URI-encoded URLs; a missing rewriteRoot key leaves the
			// provider's rewrite root null.
			return new GsDefaultSvnUrlProvider(GsSvnUrl.parseURIEncoded(url), rewriteRoot == null ? null : GsSvnUrl.parseURIEncoded(rewriteRoot));
		}

		@Override
		public void saveToConfig(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String section, @Nullable String subsection, @NotNull IGsSvnUrlProvider svnUrlProvider) {
			final GsDefaultSvnUrlProvider provider = (GsDefaultSvnUrlProvider) svnUrlProvider;
			config.setString(section, subsection, URL, provider.getSvnUrl().toString());
			if (provider.getRewriteRoot() != null) {
				config.setString(section, subsection, REWRITE_ROOT, provider.getRewriteRoot().toString());
			} else {
				// Removing the key keeps a rewrite root left over from an earlier save from being
				// loaded back with a provider that has none.
				config.unset(section, subsection, REWRITE_ROOT);
			}
		}
	}
}
