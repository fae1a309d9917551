/*
 * Immutable wrapper around an SVNKit SVNURL that turns every SVNException from parsing or
 * rebuilding into a GsFormatException. Static factories build instances from encoded or decoded
 * strings, local files, an existing SVNURL, or separate components. Derived URLs (path removed or
 * replaced, user info changed) are rebuilt through create, which passes -1 as the port when none
 * is explicit. transformToActualRootNewTarget carries a move between two canonical URLs over to an
 * actual URL whose path prefix may differ.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.io.File;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * An absolute URL (possibly without a path component)
 */
public class GsSvnUrl {
	@NotNull
	public static GsSvnUrl parseURIDecoded(@NotNull String urlString) throws GsFormatException {
		try {
			return new GsSvnUrl(SVNURL.parseURIDecoded(urlString));
		} catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	@NotNull
	public static GsSvnUrl parseURIEncoded(@NotNull String urlString) throws GsFormatException {
		try {
			return new GsSvnUrl(SVNURL.parseURIEncoded(urlString));
		} catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	@NotNull
	public static GsSvnUrl fromFile(@NotNull File path) throws GsFormatException {
		try {
			return new GsSvnUrl(SVNURL.fromFile(path));
		} catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	@NotNull
	public static GsSvnUrl createInstance(@NotNull SVNURL svnurl) {
		return new GsSvnUrl(svnurl);
	}

	/**
	 * Empty host and path strings become null before reaching SVNURL.create, so removePath's ""
	 * gives a URL with no path component.
	 */
	@NotNull
	public static GsSvnUrl create(@NotNull String protocol, @Nullable String userInfo, @Nullable String host, int port, @Nullable String path, boolean uriEncoded) throws GsFormatException {
		//IMPL: empty path and host components are passed on as null
		if (path != null && path.length() == 0) {
			path = null;
		}
		if (host != null && host.length() == 0) {
			host = null;
		}

		try {
			return createInstance(SVNURL.create(protocol, userInfo, host, port, path, uriEncoded));
		}
		catch (SVNException e) {
			throw new GsFormatException(e);
		}
	}

	/**
	 * Checks whether two urls have same protocol, host and port
	 */
	static boolean areBasicallyEqual(GsSvnUrl parentUrl, GsSvnUrl childUrl) {
		if (parentUrl.getPort() != childUrl.getPort()) {
			return false;
		}

		//IMPL: host may be null for file: "urls"
		if (parentUrl.getHost() == null) {
			// A null parent host matches only a null child host; file URLs can have no host.
			if (childUrl.getHost() != null) {
				return false;
			}
		}
		else {
			if (!CompareUtils.areEqual(parentUrl.getHost(), childUrl.getHost())) {
				return false;
			}
		}

		if (!parentUrl.getProtocol().equals(childUrl.getProtocol())) {
			return false;
		}

		return true;
	}

	/**
	 * Tries to assume layout of a repository.
	 * Assumption is basically an equation.
	 *
	 * @param canonicalRootOldTarget Old canonical target
	 * @param canonicalRootNewTarget New canonical target
	 * @param actualRootOldTarget Old possibly transformed target
	 * @return Possibly transformed target or null if unable to figure out.
	 * @throws GsFormatException On url format errors
	 */
	public static GsSvnUrl transformToActualRootNewTarget(GsSvnUrl canonicalRootOldTarget, GsSvnUrl canonicalRootNewTarget, GsSvnUrl actualRootOldTarget) throws GsFormatException {
		//IMPL: Suppose paths are 'a/b/c/d/e' <-> 'a/x/y/d/e/z'

		//IMPL: start with basic checks
		if (!areBasicallyEqual(canonicalRootNewTarget, canonicalRootOldTarget)) {
			// URLs with a different protocol, host or port cannot be related by the transform, so
			// null signals that no result could be worked out.
			return null;
		}

		String canonicalNewPath = canonicalRootNewTarget.getPath();
		String canonicalOldPath = canonicalRootOldTarget.getPath();

		// Example: canonical old "/a/b/c" and new "/a/x". If the common ancestor is "/a", the
		// changed tails are "/b/c" and "/x".
		String canonicalCommonPath = SVNPathUtil.getCommonPathAncestor(canonicalNewPath, canonicalOldPath); // <- a

		String changedTargetOldPath = canonicalOldPath.substring(canonicalCommonPath.length()); // /b/c/d/e <- b/c/d/e
		String changedTargetNewPath = canonicalNewPath.substring(canonicalCommonPath.length());

		String actualOldPath = actualRootOldTarget.getPath();
		// The actual old URL must end with the same changed tail; otherwise it is not laid out
		// like the canonical one.
		if (!actualOldPath.endsWith(changedTargetOldPath)) {
			return null;
		}

		// Whatever comes before the changed tail is the actual base. For example, "/repo/a/b/c"
		// minus "/b/c" gives "/repo/a", and appending "/x" gives "/repo/a/x".
		String actualBasePath = actualOldPath.substring(
				0,
				actualOldPath.length() - changedTargetOldPath.length());

		StringBuilder actualNewPath = new StringBuilder();
		actualNewPath.append(actualBasePath);
		// A slash is added only when neither side supplies one, so the result never holds "//" at
		// the join and never lacks a separator.
		if (!actualBasePath.endsWith("/") && !changedTargetNewPath.startsWith("/")) {
			actualNewPath.append("/");
		}
		actualNewPath.append(changedTargetNewPath);

		// Protocol, user info and host come from the actual URL, not the canonical ones.
		SVNURL actualUrl = actualRootOldTarget.url;
		try {
			int port = actualUrl.hasPort() ? actualUrl.getPort() : -1;

			return new GsSvnUrl(SVNURL.create(
					actualUrl.getProtocol(),
					actualUrl.getUserInfo(),
					actualUrl.getHost(),
					port,
					actualNewPath.toString(), false));
		} catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	private final SVNURL url;

	private GsSvnUrl(@NotNull SVNURL url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return url.toString();
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The classes must match exactly, so a subclass instance is never equal to a GsSvnUrl.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}

		return url.equals(((GsSvnUrl)obj).url);
	}

	@Nullable
	public String getHost() {
		return url.getHost();
	}


	@Nullable
	public String getUserName() {
		String userInfo = url.getUserInfo();
		if (userInfo == null) {
			return null;
		}
		// According to RFC 3986, username can't contain an unencoded colon so this code is safe
		int pos = userInfo.indexOf(':');
		// Only the text before the first colon is returned; the password part, if any, is dropped.
		if (pos == -1) {
			return userInfo;
		} else {
			return userInfo.substring(0, pos);
		}
	}

	@NotNull
	public String getPath() {
		return url.getPath();
	}

	@NotNull
	public String getProtocol() {
		return url.getProtocol();
	}

	public int getPort() {
		return url.getPort();
	}

	@Nullable
	public String getUserInfo() {
		return url.getUserInfo();
	}

	public boolean hasPort() {
		return url.hasPort();
	}

	@NotNull
	public SVNURL url() {
		return url;
	}

	@NotNull
	public GsSvnUrl appendPath(String name) throws GsFormatException {
		return appendPath(name, false);
	}

	@NotNull
	public GsSvnUrl appendPath(@Nullable String name, boolean uriEncoded) throws GsFormatException {
		try {
			return new GsSvnUrl(url.appendPath(name, uriEncoded));
		}
		catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	@Nullable
	public GsSvnUrl getParent() throws GsFormatException {
		String path = getPath();
		// An empty path has no parent. For a file URL whose parent path would be empty, null is
		// returned as well, so the walk stops at the file root.
		String parentPath = path.length() == 0 ? null : SVNPathUtil.removeTail(path);
		if (parentPath == null || "file".equals(getProtocol()) && parentPath.length() == 0) {
			return null;
		}

		try {
			return new GsSvnUrl(url.removePathTail());
		}
		catch (SVNException ex) {
			throw new GsFormatException(ex);
		}
	}

	@NotNull
	public GsSvnUrl removePath() throws GsFormatException {
		// The path is passed as "", which create turns into null, keeping protocol, user info,
		// host and any explicit port.
		return create(
				getProtocol(),
				getUserInfo(),
				getHost(),
				hasPort() ? getPort() : -1,
				"",
				true);
	}

	@NotNull
	public GsSvnUrl removeUserInfo() throws GsFormatException {
		return create(
				getProtocol(),
				null,
				getHost(),
				hasPort() ? getPort() : -1,
				getPath(),
				false);
	}

	@NotNull
	public GsSvnUrl setUserInfo(@Nullable String username, @Nullable String password) throws GsFormatException {
		String host = getHost();
		// File URLs have no host, so user info cannot be attached and a GsFormatException is
		// thrown.
		if (host == null || host.length() == 0) {
			throw new GsFormatException("Impossible to set username and password without setting host. Do you use local repository?");
		}

		StringBuilder userInfo = null;
		// A null username drops the user info entirely, even when a password is given. The
		// password is added after a colon only when there is a username.
		if (username != null) {
			userInfo = new StringBuilder();
			userInfo.append(username);

			if (password != null) {
				userInfo = userInfo.append(":").append(password);
			}
		}

		return create(
				getProtocol(),
				userInfo == null ? null : userInfo.toString(),
				host,
				hasPort() ? getPort() : -1,
				getPath(),
				false);
	}

	public GsSvnUrl setPath(String path) throws GsFormatException {
		// The given path is treated as URI-encoded here, while appendPath(String) passes false.
		return create(
				getProtocol(),
				getUserInfo(),
				getHost(),
				hasPort() ? getPort() : -1,
				path,
				true);
	}

	public static boolean isUrl(String url) {
		return SVNPathUtil.isURL(url);
	}

	public String toDecodedString() {
		return url.toDecodedString();
	}

}
