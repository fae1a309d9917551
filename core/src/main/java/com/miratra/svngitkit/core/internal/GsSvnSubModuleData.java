/*
 * Holds the description of one svn:externals entry treated as a submodule: owner directory, full
 * path, revision, base URL, branch binding, remote id, layout, optional name, and the
 * file-external flag. Instances come from fromSvnExternal, which reads an SVNKit external under a
 * given owner, or from GsSvnSubModuleDataBuilder, whose build() validates path and owner first.
 * getResource and toSvnExternalsLine turn the stored fields back into a URL and an externals
 * definition line.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * This class is an immutable DTO class that holds all information necessary to construct a submodule
 */
public class GsSvnSubModuleData {

    /**
     * getName returns this when no name was set; fromSvnExternal always leaves the name null.
     */
    public static final String NO_NAME = "<no name>";
    private final String owner;
    private final long revision;
    private final String path;
    private final String name;

    private final GsBranchBinding branchBinding;
    private final GsRepositoryLayout layout;
    private final GsSvnSubModuleUrl url;
    private final GsSvnRemoteId remoteId;
    private final boolean fileExternal;

    /**
     * The stored path is the owner joined with the external's own path, so getRelativePath gives
     * that path back. The revision comes from SVNRevision.getNumber, so a non-numeric revision
     * such as HEAD becomes -1. Layout, branch binding and remote id start from the initial
     * defaults.
     */
    public static GsSvnSubModuleData fromSvnExternal(@NotNull String owner, @NotNull SVNExternal external, boolean fileExternal) throws GsFormatException {
        return new GsSvnSubModuleData(owner,
                GsPathUtil.concat(owner, external.getPath()),
                external.getRevision().getNumber(),
                new GsSvnSubModuleUrl(external.getUnresolvedUrl()),
                GsRepositoryLayout.INITIAL.getFetchBinding(),
                GsSvnRemoteId.DEFAULT,
                GsRepositoryLayout.INITIAL,
                null,
                fileExternal);
    }

    /**
     * Package-private, so outside code goes through fromSvnExternal or the builder; only the
     * builder checks that path lies under owner.
     */
    GsSvnSubModuleData(final String owner,
                       final String path,
                       final long revision,
                       final GsSvnSubModuleUrl url,
                       final GsBranchBinding branchBinding,
                       final GsSvnRemoteId remoteId,
                       final GsRepositoryLayout layout,
                       final String name,
                       boolean fileExternal) {

        this.owner = owner;
        this.path = path;
        this.url = url;
        this.revision = revision;
        this.branchBinding = branchBinding;
        this.name = name;
        this.remoteId = remoteId;
        this.layout = layout;
        this.fileExternal = fileExternal;
    }

    public String getRelativePath() {
        // Path of the submodule relative to its owner, as written into the externals line; it
        // depends on path lying under owner.
        return GsPathUtil.diffPath(owner, path);
    }

    public GsSvnSubModuleUrl getResource() throws GsFormatException {
        // The resource is the base URL extended by the branch binding's svn branch, so one URL can
        // yield different resources under different bindings.
        return url.appendPath(branchBinding.getSvnBranch());
    }

    public long getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name == null ? NO_NAME : name;
    }

    public GsRepositoryLayout getLayout() {
        return layout;
    }

    public GsBranchBinding getBranchBinding() {
        return branchBinding;
    }

    public GsSvnSubModuleUrl getUrl() {
        return url;
    }

    public GsSvnRemoteId getRemoteId() {
        return remoteId;
    }

    public boolean isFileExternal() {
        return fileExternal;
    }

    public String suggestNotNullOwner() {
        GsAssert.assertNotNull(path);
        // A null owner falls back to the parent directory of path; path must be non-null, which
        // the assertion enforces.
        return owner == null ? GsPathUtil.getParent(path) : owner;
    }

    public String toSvnExternalsLine() throws GsFormatException {
        // The flags mark the revision as explicit and the peg revision as not explicit, and select
        // the newer externals format. As a result, the line carries this object's revision and no
        // peg.
        final SVNExternal svnExternal = new SVNExternal(getRelativePath(),
                getResource().toString(),
                SVNRevision.BASE,
                SVNRevision.create(revision),
                true, false, true);
        return svnExternal.toString();
    }
}
