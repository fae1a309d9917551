/*
 * Exposes the Subversion origin recorded for a commit: its revision, plus a URL and branch binding
 * resolved against a remote configuration. That configuration is chosen from candidates by
 * findCorrespondingRemoteConfig, which may return null.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsCommitMetadata {

	@Nullable
	GsSvnRemoteConfig findCorrespondingRemoteConfig(@NotNull Collection<GsSvnRemoteConfig> remoteConfigs) throws GsFormatException;

	@NotNull
	GsSvnUrl getSvnUrl(@NotNull GsSvnRemoteConfig remoteConfig);

	@Nullable
	GsBranchBinding getBranchBinding(@NotNull GsSvnRemoteConfig remoteConfig) throws GsFormatException;

	long getRevision();

}
