/*
 * Holds the SVN origin of one commit (URL with user info stripped, revision and repository UUID)
 * and maps it onto configured remotes. findCorrespondingRemoteConfig picks the remote whose formal
 * URL contains this URL, and getBranchBinding then turns the part of the path below that remote's
 * URL into a branch binding through the remote's repository layout.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GsMetadataMessage implements IGsCommitMetadata {

	private GsSvnUrl svnUrl;
	private long revision;
	private String uuid;

	public GsMetadataMessage(@NotNull GsSvnUrl svnUrl, long revision, @NotNull String uuid) throws GsFormatException {
		// User info is stripped so credentials never reach the stored URL and do not affect
		// matching against remote URLs.
		this.svnUrl = svnUrl.removeUserInfo();
		this.revision = revision;
		this.uuid = uuid;
	}

	@Nullable
	public GsSvnRemoteConfig findCorrespondingRemoteConfig(@NotNull Collection<GsSvnRemoteConfig> remoteConfigs) throws GsFormatException {
		// The first remote in iteration order whose base URL contains this URL wins, so with
		// overlapping remotes the result depends on the collection's order.
		for (GsSvnRemoteConfig remoteConfig : remoteConfigs) {
			GsSvnUrl currentUrl = remoteConfig.getFormalUrl();

			if (GsPathUtil.isWithinBaseUrl(currentUrl, svnUrl)) {
				return remoteConfig;
			}
		}

		return null;
	}

	@NotNull
	public GsSvnUrl getSvnUrl(@NotNull GsSvnRemoteConfig remoteConfig) {
		return getSvnUrl();
	}

	@Nullable
	public GsBranchBinding getBranchBinding(@NotNull GsSvnRemoteConfig remoteConfig) throws GsFormatException {
		String currentUrlPath = remoteConfig.getFormalUrl().getPath();
		String urlPath = getSvnUrl().getPath();

		// Both paths are made relative so SVNPathUtil.isAncestor compares like with like, e.g.
		// "/repo" and "/repo/branches/foo" become "repo" and "repo/branches/foo".
		if (currentUrlPath.startsWith("/")) {
			currentUrlPath = GsPathUtil.removeLeadingSlash(currentUrlPath);
		}

		if (urlPath.startsWith("/")) {
			urlPath = GsPathUtil.removeLeadingSlash(urlPath);
		}

		// A URL outside the remote's path has no branch under it, so null is returned instead of
		// computing a meaningless relative path.
		if (!SVNPathUtil.isAncestor(currentUrlPath, urlPath)) {
			return null;
		}

		String branchPath = GsPathUtil.diffPath(currentUrlPath, urlPath);
		return remoteConfig.getRepositoryLayout().bindingBySvnBranch(branchPath);
	}

	@NotNull
	public GsSvnUrl getSvnUrl() {
		return svnUrl;
	}

	public long getRevision() {
		return revision;
	}

	/**
	 * The revision is the only mutable field; the URL and UUID stay as given at construction.
	 */
	public void setRevision(long revision) {
		this.revision = revision;
	}

	@NotNull
	public String getUuid() {
		return uuid;
	}
}
