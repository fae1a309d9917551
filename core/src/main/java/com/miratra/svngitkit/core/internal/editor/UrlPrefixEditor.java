/*
 * Wraps another DeltaEditor and turns copy-from paths that carry a URL prefix into paths relative
 * to that prefix before forwarding them. addEntry, addDir and addFile are the only methods that
 * change anything; every other call reaches the delegate unchanged. Each rewrite first checks
 * through Assertions that the path lies under the prefix, then relativizes it. A null path is
 * passed on as null.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.exception.CancelException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class UrlPrefixEditor implements DeltaEditor {
    /**
     * Fixed at construction, and used as the parent in every isChild check, always with false as
     * the third argument.
     */
    private final String prefix;
    private final DeltaEditor delegate;

    public UrlPrefixEditor(DeltaEditor delegate, String prefix) {
        this.prefix = prefix;
        this.delegate = delegate;
    }

    @Override
    public void addEntry(Mode mode, String pathInConfig, long baseRevision) throws CoreException {
        // Null means no path was given, so both the check and the rewrite are skipped.
        if (pathInConfig != null) {
            // The message names both the path and the prefix, so a failed check shows which path
            // fell outside the prefix.
            Assertions.check(PathUtils.isChild(pathInConfig, prefix, false), "Copy-from path " + pathInConfig + " is not a child of an url prefix " + prefix);
            // Here the only path argument is rewritten, so the delegate receives this entry's path
            // relative to the prefix. addDir and addFile differ: they rewrite only the copy
            // source.
            pathInConfig = PathUtils.relativize(prefix, pathInConfig);
        }

        delegate.addEntry(mode, pathInConfig, baseRevision);
    }

    @Override
    public void openRootEntry(Mode mode, long baseRevision) throws CoreException, SVNException {
        delegate.openRootEntry(mode, baseRevision);
    }

    @Override
    public void beginEdit() throws CoreException {
        delegate.beginEdit();
    }

    @Override
    public void validateTarget(Mode mode) throws EditException, CancelException {
        delegate.validateTarget(mode);
    }

    @Override
    public void targetRevision(long revision) throws EditException, SVNException {
        delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long revision) throws CoreException, IOException, SVNException {
        delegate.openRoot(revision);
    }

    @Override
    public void deleteEntry(String path, long revision) throws CoreException, IOException, SVNException {
        delegate.deleteEntry(path, revision);
    }

    @Override
    public void absentDir(String path) throws CoreException, IOException, SVNException {
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) throws CoreException, IOException, SVNException {
        delegate.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyFromPathInConfig, long copyFromRevision) throws CoreException, IOException, SVNException {
        // Only the copy-from path is rewritten; the added directory's own path and
        // copyFromRevision are forwarded unchanged.
        if (copyFromPathInConfig != null) {
            Assertions.check(PathUtils.isChild(copyFromPathInConfig, prefix, false), "Copy-from path " + copyFromPathInConfig + " is not a child of an url prefix " + prefix);
            // The relativized result replaces the parameter, so the delegate never sees the
            // prefixed form.
            copyFromPathInConfig = PathUtils.relativize(prefix, copyFromPathInConfig);
        }

        delegate.addDir(path, copyFromPathInConfig, copyFromRevision);
    }

    @Override
    public void openDir(String path, long ancestorRevision) throws CoreException, IOException, SVNException {
        // Opened directories carry no copy source, so nothing is rewritten here.
        delegate.openDir(path, ancestorRevision);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        delegate.changeDirProperty(name, value);
    }

    @Override
    public void closeDir() throws CoreException, IOException, SVNException {
        delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPathInConfig, long copyFromRevision) throws CoreException, IOException, SVNException {
        // The same check and rewrite as in addDir, applied to the copy source of an added file.
        if (copyFromPathInConfig != null) {
            Assertions.check(PathUtils.isChild(copyFromPathInConfig, prefix, false), "Copy-from path " + copyFromPathInConfig + " is not a child of an url prefix " + prefix);
            copyFromPathInConfig = PathUtils.relativize(prefix, copyFromPathInConfig);
        }

        delegate.addFile(path, copyFromPathInConfig, copyFromRevision);
    }

    @Override
    public void openFile(String path, long ancestorRevision) throws CoreException, IOException, SVNException {
        // openFile, the property changes and the text-delta calls all forward their path
        // unchanged.
        delegate.openFile(path, ancestorRevision);
    }

    @Override
    public void changeFileProperty(String path, String namePart, SVNPropertyValue valuePart) throws CoreException, IOException, SVNException {
        delegate.changeFileProperty(path, namePart, valuePart);
    }

    @Override
    public void closeFile(String path, String sourceChecksum) throws CoreException, IOException, SVNException {
        delegate.closeFile(path, sourceChecksum);
    }

    @Override
    public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws CoreException, IOException, SVNException {
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String expectedChecksum) throws CoreException, IOException, SVNException {
        delegate.applyTextDelta(path, expectedChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
        // The delegate's stream is returned directly, so bytes written to it never pass through
        // this wrapper.
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws CoreException, IOException, SVNException {
        delegate.textDeltaEnd(path);
    }

    @Override
    public void endEdit() throws CoreException {
        // Begin and end calls carry no paths and go straight to the delegate.
        delegate.endEdit();
    }
}
