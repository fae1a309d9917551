/*
 * Builds GsSvnSubModuleData step by step through chainable setters. Start from
 * createEmptyInstance, which has no owner, path, url or name, revision -1 and the initial layout
 * defaults. Or start from createInitializedInstance, which copies every field of existing data so
 * that only a few need changing. build() asserts that path and url are set, checks how path
 * relates to owner, and only then creates the data object.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import org.jetbrains.annotations.NotNull;

public class GsSvnSubModuleDataBuilder {

    private String owner;
    private String path;
    private GsSvnSubModuleUrl url;
    /**
     * Holds -1 in an empty instance; build() does not check it, so an unset revision passes
     * through to the data.
     */
    private long revision;
    private GsRepositoryLayout layout;
    private String name;
    private GsBranchBinding branchBinding;
    private GsSvnRemoteId remoteId;
    private boolean fileExternal;

    /**
     * Path and url must be set before build(), which asserts that both are non-null.
     */
    public static GsSvnSubModuleDataBuilder createEmptyInstance() {
        return new GsSvnSubModuleDataBuilder(null,
                null,
                -1,
                null,
                GsRepositoryLayout.INITIAL.getFetchBinding(),
                GsSvnRemoteId.DEFAULT,
                GsRepositoryLayout.INITIAL,
                null,
                false);
    }

    /**
     * The name is copied through getName, so data without a name gives a builder whose name is
     * NO_NAME, not null.
     */
    public static GsSvnSubModuleDataBuilder createInitializedInstance(@NotNull GsSvnSubModuleData data) {
        return new GsSvnSubModuleDataBuilder(data.getOwner(),
                data.getPath(),
                data.getRevision(),
                data.getUrl(),
                data.getBranchBinding(),
                data.getRemoteId(),
                data.getLayout(),
                data.getName(),
                data.isFileExternal());
    }

    private GsSvnSubModuleDataBuilder(final String owner,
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
        this.revision = revision;
        this.url = url;
        this.branchBinding = branchBinding;
        this.remoteId = remoteId;
        this.layout = layout;
        this.name = name;
        this.fileExternal = fileExternal;
    }

    /**
     * A null owner skips the ancestor check in build(); GsSvnSubModuleData.suggestNotNullOwner
     * then falls back to the parent of path.
     */
    public GsSvnSubModuleDataBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public GsSvnSubModuleDataBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public GsSvnSubModuleDataBuilder setUrl(GsSvnSubModuleUrl url) {
        this.url = url;
        return this;
    }

    public GsSvnSubModuleDataBuilder setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public GsSvnSubModuleDataBuilder setLayout(GsRepositoryLayout layout) {
        this.layout = layout;
        return this;
    }

    public GsSvnSubModuleDataBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public GsSvnSubModuleDataBuilder setBranchBinding(GsBranchBinding branchBinding) {
        this.branchBinding = branchBinding;
        return this;
    }

    public GsSvnSubModuleDataBuilder setRemoteId(GsSvnRemoteId remoteId) {
        this.remoteId = remoteId;
        return this;
    }

    public GsSvnSubModuleDataBuilder setFileExternal(boolean fileExternal) {
        this.fileExternal = fileExternal;
        return this;
    }

    public GsSvnSubModuleData build() throws GsFormatException {
        // These assertions run before checkValidity, so a missing path or url is caught by
        // GsAssert rather than reported as a GsFormatException.
        GsAssert.assertNotNull(path);
        GsAssert.assertNotNull(url);
        checkValidity();
        return new GsSvnSubModuleData(owner, path, revision, url, branchBinding, remoteId, layout, name, fileExternal);
    }

    private void checkValidity() throws GsFormatException {
        // Applies only when an owner is given: path must lie under owner, as decided by
        // GsPathUtil.isAncestor with its flag set to true.
        if (owner != null && !GsPathUtil.isAncestor(path, owner, true)) {
            throw new GsFormatException(
                    "\"Path\" " + path + " is not subpath of \"owner\"" + owner + " config file format");
        }
        // An empty path stands for the repository root, and it is rejected even when owner is
        // null.
        if (path.length() == 0) {
            throw new GsFormatException("\"Path\" " + path + " cannot be the root path because the repository cannot be its own svn submodule");
        }
    }
}
