/*
 * Represents a submodule URL that is either absolute, held as a parsed GsSvnUrl, or relative in
 * one of the svn:externals forms. The relative forms are "^/" for the repository root, "//" for
 * the scheme, "/" for the server, and no prefix for a path relative to the owner. Each constructor
 * fills one field and sets the other to null. apply resolves a relative form through SVNKit's
 * SVNExternal.resolveURL, using the repository root and working URL from a
 * GsRepositoryStateResolver and the owner path given by the caller. Equality and hashing use only
 * the string form.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class GsSvnSubModuleUrl {

    private final String relativeUrl;
    private final GsSvnUrl absoluteUrl;

    /**
     * Produces "^/" plus the path of full below base when full lies within base. A null base, a
     * full URL outside base, or a null relative path all give full unchanged as an absolute URL.
     */
    public static GsSvnSubModuleUrl suggestRelativeUrl(GsSvnUrl full, GsSvnUrl base) throws GsException {
        if (base == null) {
            return new GsSvnSubModuleUrl(full);
        }
        if (!GsPathUtil.isWithinBaseUrl(base, full)) {
            return new GsSvnSubModuleUrl(full);
        } else {
            final String relativePath = GsPathUtil.getRelativePath(base, full);
            if (relativePath == null) {
                return new GsSvnSubModuleUrl(full);
            }
            return new GsSvnSubModuleUrl("^/" + relativePath);
        }
    }

    public GsSvnSubModuleUrl(GsSvnUrl svnUrl) throws GsFormatException {
        relativeUrl = null;
        absoluteUrl = svnUrl;
    }

    public GsSvnSubModuleUrl(String url) throws GsFormatException {

        // Text that GsSvnUrl.isUrl accepts is parsed as an already URI-encoded absolute URL;
        // anything else is kept verbatim as a relative form.
        if (isAbsolute(url)) {
            absoluteUrl = GsSvnUrl.parseURIEncoded(url);
            relativeUrl = null;
        } else {
            relativeUrl = url;
            absoluteUrl = null;
        }
    }

    @Override
    public String toString() {
        return relativeUrl == null ? absoluteUrl.toString() : relativeUrl;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal objects always share a hash code.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final GsSvnSubModuleUrl otherUrl = (GsSvnSubModuleUrl) o;

        return toString().equals(otherUrl.toString());

    }

    public boolean isAbsolute() {
        return absoluteUrl != null;
    }

    /**
     * Any relative text that has none of the "^/", "//" or "/" prefixes, for example "../lib",
     * counts as relative to the owner.
     */
    private boolean isRelativeToOwner() {
        return isRelative()
                && !isRelativeToServerRoot()
                && !isRelativeToScheme()
                && !isRelativeToUrl();
    }

    public GsSvnSubModuleUrl appendPath(String path) throws GsFormatException {
        if (isAbsolute()) {
            return new GsSvnSubModuleUrl(absoluteUrl.appendPath(path, false));
        }

        // The prefix is split off before concat and put back afterwards, so concat only sees the
        // path part. Example: "^/lib" with path "trunk" gives prefix "^/" and remainder "lib",
        // which concat joins with "trunk" before "^/" is prepended again.
        final String prefix = getPrefix(relativeUrl);
        String resultingPath = relativeUrl.substring(prefix.length());
        resultingPath = GsPathUtil.concat(resultingPath, path);
        return new GsSvnSubModuleUrl(prefix + resultingPath);
    }

    public GsSvnSubModuleUrl append(GsBranchBinding branchBinding) throws GsFormatException {
        return appendPath(branchBinding.getSvnBranch());
    }

    @NotNull
    public GsSvnUrl apply(@NotNull GsRepositoryStateResolver repositoryStateResolver,
                          @Nullable String owner) throws GsException {

        if (isAbsolute()) {
            // Absolute URLs ignore both the resolver and the owner.
            return absoluteUrl;
        }

        if (isRelative()) {
            return resolveRelativeUrl(repositoryStateResolver, owner);
        }

        // Cannot be reached while isRelative is the negation of isAbsolute.
        throw new IllegalStateException("submodule url can be either absolute or relative");
    }

    @Nullable
    public String relativePathToChild(@NotNull GsSvnSubModuleUrl childUrl) throws GsFormatException {

        // Mixed absolute and relative forms never relate, so the answer is null. Two relative URLs
        // are compared as plain paths by SVNPathUtil, so "^/a" is an ancestor of "^/a/b", with
        // child path "b".
        if (isAbsolute() != childUrl.isAbsolute()) {
            return null;
        }
        if (isAbsolute()) {
            if (GsPathUtil.isWithinBaseUrl(absoluteUrl, childUrl.absoluteUrl)) {
                return GsPathUtil.getRelativePath(absoluteUrl, childUrl.absoluteUrl);
            }
            return null;
        }
        if (SVNPathUtil.isAncestor(relativeUrl, childUrl.relativeUrl)) {
            return SVNPathUtil.getPathAsChild(relativeUrl, childUrl.relativeUrl);
        }

        return null;
    }

    @NotNull
    private GsSvnUrl resolveRelativeUrl(GsRepositoryStateResolver repositoryStateResolver, String owner) throws GsException {
        GsAssert.assertTrue(isRelative());
        // Forms "/", "^/" and owner-relative need the working URL and owner, because the owner URL
        // is built from them. Forms "//" and "^/" need the repository root, so "^/" needs all
        // three.
        if (isRelativeToUrl() || isRelativeToOwner() || isRelativeToServerRoot()) {
            requireNotNullUrl(repositoryStateResolver);
            requireNotNullOwner(owner);
        }

        if (isRelativeToScheme() || isRelativeToServerRoot()) {
            requireNotNullRepositoryRoot(repositoryStateResolver);
        }

        // The root and URL are read even for forms that did not require them and may be null; both
        // are passed to resolveURL as they are.
        final GsSvnUrl repositoryRoot = repositoryStateResolver.getRepositoryRoot();
        final GsSvnUrl svnUrl = repositoryStateResolver.getUrl();
        GsSvnUrl ownerUrl = getOwnerUrl(owner, svnUrl);


        return resolveRelativeUrl(repositoryRoot, ownerUrl);
    }

    @NotNull
    private GsSvnUrl resolveRelativeUrl(@Nullable GsSvnUrl repositoryRoot, @Nullable GsSvnUrl ownerUrl) throws GsFormatException {
        // Here the external serves just as a carrier for resolveURL: its target path is empty and
        // its revisions are HEAD, and only the relative URL matters.
        final SVNExternal svnExternal = new SVNExternal("", relativeUrl, SVNRevision.HEAD, SVNRevision.HEAD, false, false, true);
        try {
            SVNURL repositoryRootUrl = repositoryRoot == null ? null : repositoryRoot.url();
            SVNURL owner = ownerUrl == null ? null : ownerUrl.url();
            final SVNURL resolvedUrl = svnExternal.resolveURL(repositoryRootUrl, owner);
            return GsSvnUrl.createInstance(resolvedUrl);
        } catch (SVNException e) {
            // The helper always throws; its GsSvnUrl return type lets the call be written as a
            // return.
            return throwFormatException(e);
        }
    }

    @Nullable
    private GsSvnUrl getOwnerUrl(@Nullable String owner, @Nullable GsSvnUrl svnUrl) throws GsFormatException {
        // The owner URL is the working URL with the owner path appended, or null when either one
        // is missing.
        if (svnUrl != null && owner != null) {
            return svnUrl.appendPath(owner);
        }
        return null;
    }

    private void requireNotNullOwner(@Nullable String owner) throws GsFormatException {
        if (owner == null) throwOwnerIsNull();
    }

    private void requireNotNullRepositoryRoot(@NotNull GsRepositoryStateResolver repositoryStateResolver) throws GsException {
        if (repositoryStateResolver.getRepositoryRoot() == null) throwCantResolveRepositoryRoot(repositoryStateResolver);
    }

    private void requireNotNullUrl(@NotNull GsRepositoryStateResolver repositoryStateResolver) throws GsException {
        if (repositoryStateResolver.getUrl() == null) throwCantResolveUrl();
    }


    private GsSvnUrl throwFormatException(Exception e) throws GsFormatException {
        throw new GsFormatException("Unable to translate relative url \"" + relativeUrl + "\": " + e.getMessage());
    }

    private GsSvnUrl throwOwnerIsNull() throws GsFormatException {
        throw new GsFormatException("You should specify \"owner\" to use relative url " + relativeUrl);
    }

    private GsSvnUrl throwCantResolveUrl() throws GsException {
        throw new GsFormatException("Unable to resolve " + relativeUrl + " : can't suggest the repository url, check the configuration");
    }

    private GsSvnUrl throwCantResolveRepositoryRoot(GsRepositoryStateResolver repositoryStateResolver) throws GsException {
        // Unlike the other helpers, this one throws a plain GsException rather than a
        // GsFormatException, and it names the working URL in the message when the resolver has
        // one.
        throw new GsException("Unable to resolve " + relativeUrl + " : can't obtain the repository's root url, check the network connection"
                + (repositoryStateResolver.getUrl() != null ? " to " + repositoryStateResolver.getUrl() : ""));
    }

    private boolean isRelativeToUrl() {
        // Excludes "//" so that scheme-relative text, which also starts with "/", is not counted
        // here.
        return isRelative()
                && relativeUrl.startsWith("/") && !relativeUrl.startsWith("//");
    }
    
    private boolean isRelativeToScheme() {
        return isRelative() && relativeUrl.startsWith("//");
    }

    private boolean isRelativeToServerRoot() {
        return isRelative() && relativeUrl.startsWith("^/");
    }

    private boolean isRelative() {
        return !isAbsolute();
    }

    @NotNull
    private static String getPrefix(String relativeUrl) {
        // Order matters: "//" must be tested before "/", since both start with "/". Owner-relative
        // text gets an empty prefix.
        if (relativeUrl.startsWith("^/")) {
            return "^/";
        } else if (relativeUrl.startsWith("//")) {
            return "//";
        } else if (relativeUrl.startsWith("/")) {
            return "/";
        }
        return "";
    }

    private static boolean isAbsolute(String url) {
        return GsSvnUrl.isUrl(url);
    }
}
