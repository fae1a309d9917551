/*
 * Value wrapper around SVNKit's SVNURL. It offers parsing, construction from parts, equality and
 * hashing by the wrapped URL, and derived URLs with a changed path, parent, root, user info or
 * base. Every SVNException is converted into SvnKitException, which @SneakyThrows lets leave
 * methods that declare no throws clause. Empty host and path strings are turned into null before
 * SVNURL.create is called.
 */
package com.miratra.svngitkit.core.remote;

import java.io.File;

import com.miratra.svngitkit.core.exceptions.SvnKitException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class SvnUrl {
    private final SVNURL svnUrl;

    /**
     * Treats the text as unencoded. parseEncoded expects percent-encoded input.
     */
    @SneakyThrows
    public static SvnUrl parseDecoded(String url) {
        try {
            return new SvnUrl(SVNURL.parseURIDecoded(url));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    @SneakyThrows
    public static SvnUrl parseEncoded(String url) {
        try {
            return new SvnUrl(SVNURL.parseURIEncoded(url));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    @SneakyThrows
    public static SvnUrl fromFile(File dir) {
        try {
            return new SvnUrl(SVNURL.fromFile(dir));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    public static SvnUrl wrap(SVNURL svnUrl) {
        return new SvnUrl(svnUrl);
    }

    @SneakyThrows
    public static SvnUrl create(String scheme, String userInfo, String host, int port, String path, boolean uriEncoded) {
        // An empty path or host becomes null, so getRoot's "" produces a URL with no path part.
        if (path != null) {
            if (path.length() == 0) {
                path = null;
            }
        }
        if (host != null) {
            if (host.length() == 0) {
                host = null;
            }
        }
        try {
            return wrap(SVNURL.create(scheme, userInfo, host, port, path, uriEncoded));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    /**
     * Compares only port, host and scheme, ignoring user info and path. Two null hosts count as
     * equal.
     */
    static boolean sameRoot(SvnUrl a, SvnUrl b) {
        return a.getPort() == b.getPort()
                && (a.getHost() == null
                ? b.getHost() == null
                : org.eclipse.jgit.util.CompareUtils.areEqual(a.getHost(), b.getHost()))
                && a.getScheme().equals(b.getScheme());
    }

    /**
     * Example: oldBase /repo/trunk, from /repo/trunk/src, newBase /newrepo/trunk. The common
     * prefix is /repo/trunk, the old suffix is empty and the suffix to add is /src. The result is
     * /newrepo/trunk/src with scheme, user info, host and port taken from newBase. The method
     * returns null when from and oldBase differ in root, or when newBase does not end with
     * oldBase's leftover suffix.
     */
    @SneakyThrows
    public static SvnUrl rebase(SvnUrl oldBase, SvnUrl from, SvnUrl newBase) {
        if (!sameRoot(from, oldBase)) {
            // We cannot convert URLs that have different scheme/host/port
            return null;
        }

        String fromPath = from.getPath();
        String oldBasePath = oldBase.getPath();
        String commonPrefix = SVNPathUtil.getCommonPathAncestor(fromPath, oldBasePath);
        String oldBaseSuffixToRebase = oldBasePath.substring(commonPrefix.length());
        String fromSuffixToAdd = fromPath.substring(commonPrefix.length());

        String newBasePath = newBase.getPath();
        if (!newBasePath.endsWith(oldBaseSuffixToRebase)) {
            // newBase does not end with the part of oldBase to replace => do not rebase
            return null;
        }
        newBasePath = newBasePath.substring(0, newBasePath.length() - oldBaseSuffixToRebase.length());
        StringBuilder path = new StringBuilder();
        path.append(newBasePath);
        // Adds a separator only when neither side already supplies one, so no double slash
        // appears.
        if (!newBasePath.endsWith("/") && !fromSuffixToAdd.startsWith("/")) {
            path.append("/");
        }
        path.append(fromSuffixToAdd);

        SVNURL baseSvnUrl = newBase.svnUrl;
        try {
            return new SvnUrl(
                    SVNURL.create(
                            baseSvnUrl.getProtocol(),
                            baseSvnUrl.getUserInfo(),
                            baseSvnUrl.getHost(),
                            baseSvnUrl.hasPort() ? baseSvnUrl.getPort() : -1,
                            path.toString(),
                            false));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    private SvnUrl(SVNURL value) {
        this.svnUrl = value;
    }

    @Override
    public String toString() {
        return this.svnUrl.toString();
    }

    @Override
    public int hashCode() {
        return this.svnUrl.hashCode();
    }

    /**
     * Requires the exact same class, then compares the wrapped SVNURLs. This agrees with hashCode,
     * which also delegates.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null
                && obj.getClass() == this.getClass()
                && this.svnUrl.equals(((SvnUrl) obj).svnUrl);
    }

    public String getHost() {
        return this.svnUrl.getHost();
    }

    /**
     * Returns the part of the user info before the first colon, for example "user" from "user:pw".
     * Without a colon, the whole user info is returned.
     */
    public String getUserName() {
        String userInfo = this.svnUrl.getUserInfo();
        if (userInfo == null) {
            return null;
        }
        int ix = userInfo.indexOf(':');
        if (ix == -1) {
            return userInfo;
        }
        return userInfo.substring(0, ix);
    }

    public String getPath() {
        return this.svnUrl.getPath();
    }

    public String getScheme() {
        return this.svnUrl.getProtocol();
    }

    public int getPort() {
        return this.svnUrl.getPort();
    }

    public String getUserInfo() {
        return this.svnUrl.getUserInfo();
    }

    public boolean hasPort() {
        return this.svnUrl.hasPort();
    }

    public SVNURL getSvnUrl() {
        return svnUrl;
    }

    public SvnUrl appendPath(String path) {
        return appendPathChecked(path, false);
    }

    @SneakyThrows
    public SvnUrl appendPathChecked(String path, boolean canBeUriEncoded) {
        try {
            return new SvnUrl(this.svnUrl.appendPath(path, canBeUriEncoded));
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    @SneakyThrows
    public SvnUrl getParent() {
        String p = this.getPath();
        // Example: path /repo/trunk gives /repo and a URL for the parent. An empty path, or a file
        // URL whose parent path would be empty, yields null instead.
        String newPath = p.length() == 0 ? null : SVNPathUtil.removeTail(p);
        if (newPath == null || "file".equals(this.getScheme()) && newPath.length() == 0) {
            return null;
        }
        try {
            return new SvnUrl(this.svnUrl.removePathTail());
        } catch (SVNException exception) {
            throw new SvnKitException(exception);
        }
    }

    /**
     * Keeps scheme, user info, host and port and drops the path. Port -1 is passed when the URL
     * has no explicit one.
     */
    public SvnUrl getRoot() {
        return create(
                getScheme(),
                getUserInfo(),
                getHost(),
                hasPort() ? getPort() : -1,
                "",
                true);
    }

    /**
     * Same URL with the user info removed. The path is passed as not URI-encoded.
     */
    public SvnUrl withoutUser() {
        return create(
                getScheme(),
                null,
                getHost(),
                hasPort() ? getPort() : -1,
                getPath(),
                false);
    }

    /**
     * Fails for URLs without a host, such as local file URLs. A password is added only together
     * with a user name, as "name:password". A null name clears the user info.
     */
    public SvnUrl withCredentials(String userName, String password) throws SvnKitException {
        String host = getHost();
        if (host == null || host.length() == 0) {
            throw new SvnKitException("Impossible to set username and password without setting host. Do you use local repository?");
        }

        StringBuilder userInfo = null;
        if (userName != null) {
            userInfo = new StringBuilder();
            userInfo.append(userName);
            if (password != null) {
                userInfo = userInfo.append(":").append(password);
            }
        }
        return create(
                getScheme(),
                userInfo == null ? null : userInfo.toString(),
                host,
                hasPort() ? getPort() : -1,
                getPath(),
                false);
    }

    /**
     * The path is passed as already URI-encoded. An empty path removes it.
     */
    public SvnUrl withPath(String path) {
        return create(getScheme(), getUserInfo(), getHost(), hasPort() ? getPort() : -1, path, true);
    }

    public static boolean isUrl(String text) {
        return SVNPathUtil.isURL(text);
    }

    public String toDecodedString() {
        return svnUrl.toDecodedString();
    }
}
