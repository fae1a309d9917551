/*
 * Forwards edit calls to another editor and closes directories for the caller, based on the paths
 * of the directories it adds or opens. currentDir holds the last directory added or opened. Before
 * each new one, the levels of currentDir that the new path does not share are closed, and
 * closeEdit closes whatever remains before forwarding. openRoot must come first because it sets
 * currentDir to the empty root. closeDir is forwarded without moving currentDir, and skipEntry is
 * not supported.
 */
package com.miratra.svngitkit.core.internal.editor;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.Mode;

public class PathTrackingEditor implements DeltaEditor {
    private final DeltaEditor delegate;
    /**
     * Full path of the most recently added or opened directory; null until openRoot.
     */
    private String currentDir;

    public PathTrackingEditor(DeltaEditor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void targetRevision(long revNo) throws EditException, SVNException {
        delegate.targetRevision(revNo);
    }

    @Override
    public void openRoot(long revNo) throws CoreException, IOException, SVNException {
        delegate.openRoot(revNo);
        currentDir = "";
    }

    @Override
    public void deleteEntry(String path, long revNo) throws CoreException, IOException, SVNException {
        delegate.deleteEntry(path, revNo);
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
    public void addDir(String path, String copyFrom, long copyRevNo) throws CoreException, IOException, SVNException {
        // Closing first leaves the delegate's open directories as ancestors of the one added next.
        closeDirsOutside(path);

        delegate.addDir(path, copyFrom, copyRevNo);
        currentDir = path;
    }

    @Override
    public void openDir(String path, long revNo) throws CoreException, IOException, SVNException {
        closeDirsOutside(path);

        delegate.openDir(path, revNo);
        currentDir = path;
    }

    @Override
    public void changeDirProperty(String propName, SVNPropertyValue propValue) throws CoreException, IOException, SVNException {
        delegate.changeDirProperty(propName, propValue);
    }

    @Override
    public void closeDir() throws CoreException, IOException, SVNException {
        delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFrom, long copyRevNo) throws CoreException, IOException, SVNException {
        delegate.addFile(path, copyFrom, copyRevNo);
    }

    @Override
    public void openFile(String path, long revNo) throws CoreException, IOException, SVNException {
        delegate.openFile(path, revNo);
    }

    @Override
    public void changeFileProperty(String path, String propName, SVNPropertyValue propValue) throws CoreException, IOException, SVNException {
        delegate.changeFileProperty(path, propName, propValue);
    }

    @Override
    public void closeFile(String path, String checksum) throws CoreException, IOException, SVNException {
        delegate.closeFile(path, checksum);
    }

    @Override
    public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
        // Comparing against the empty root closes every level still counted in currentDir; for
        // currentDir a/b that is two closeDir calls.
        closeDirsOutside("");
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws CoreException, IOException, SVNException {
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws CoreException, IOException, SVNException {
        delegate.applyTextDelta(path, baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws CoreException, IOException, SVNException {
        delegate.textDeltaEnd(path);
    }

    @Override
    public void finishEdits() throws CoreException {
        delegate.finishEdits();
    }

    @Override
    public void beginRevision(final Mode revision, final long revNo) throws CoreException, SVNException {
        delegate.beginRevision(revision, revNo);
    }

    @Override
    public void beginRevisionAtPath(final Mode revision, final String pathAndRest, final long revNo) throws CoreException {
        delegate.beginRevisionAtPath(revision, pathAndRest, revNo);
    }

    /**
     * Does nothing and is not forwarded; currentDir is reset only by openRoot.
     */
    @Override
    public void resetEdit() {
    }

    @Override
    public void skipEntry(Mode revision) {
        // Throws on every call and never reaches the delegate.
        throw new UnsupportedOperationException();
    }

    /**
     * The number of closes comes from segment counts, not from how many directories were opened.
     * For currentDir a/b/c and new path a/d, one shared segment out of three gives two closeDir
     * calls and leaves a open. A path equal to currentDir closes nothing. a/bc after a/b is not
     * taken as a child, because the character after the prefix must be a slash, so it closes one
     * level.
     */
    protected void closeDirsOutside(String path) throws CoreException, IOException, SVNException {
        int len = path.length();
        int lastLen = currentDir.length();
        // new path is obviously within the current directory
        if (len > lastLen && path.charAt(lastLen) == '/' && path.substring(0, lastLen).equals(currentDir)) {
            return;
        }
        int common = PathUtils.getCommonSegmentCount(currentDir, path);
        int allDirs = PathUtils.getSegmentCount(currentDir);
        int toClose = allDirs - common;
        for (int i = 0; i < toClose; i++) {
            delegate.closeDir();
        }
    }
}
