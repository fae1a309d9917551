/*
 * Provides the Subversion URL of a remote, an optional rewrite root and fixed repository root, and
 * whether the value may be cached. The nested Format loads and saves a provider under a
 * configuration section and optional subsection. Its supports method reports whether it handles a
 * given provider.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsSvnUrlProvider {

	@NotNull
	GsSvnUrl getSvnUrl();

	@Nullable
	GsSvnUrl getRewriteRoot();

	@Nullable
	GsSvnUrl getFixedRepositoryRoot();

	boolean shouldBeCached();

	interface Format {

		boolean supports(@NotNull IGsSvnUrlProvider svnUrlProvider);

		@Nullable
		IGsSvnUrlProvider loadFromConfig(@NotNull GsRepository sourceRepository, @NotNull IGsConfig config, @NotNull String sectionName, @Nullable String subsectionName) throws GsException;

		void saveToConfig(@NotNull GsRepository targetRepository, @NotNull IGsConfig config, @NotNull String sectionName, @Nullable String subsectionName, @NotNull IGsSvnUrlProvider svnUrlProvider) throws GsException;

	}

}
