/*
 * Wraps an ISVNEditor so that every editor call is logged at info level with its arguments and
 * then forwarded unchanged to the delegate. Logging comes before forwarding, so a call that fails
 * in the delegate still appears in the log. With a null delegate the wrapper only logs: void calls
 * do nothing more, while textDeltaChunk and closeEdit return null. Call order, such as openRoot
 * before openDir and closeDir, is whatever the caller drives; the wrapper neither checks nor
 * changes it.
 */
package org.tmatesoft.translator.repository;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.log.TsLogger;

public class TsUpdateEditor implements ISVNEditor {

    /**
     * May be null, in which case each method reduces to logging; only the constructor sets it.
     */
    private ISVNEditor delegate;

    public TsUpdateEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        TsLogger.getLogger().info("applyTextDelta(%s, %s)", path, baseChecksum);
        if (delegate != null) {
            delegate.applyTextDelta(path, baseChecksum);
        }
    }

    /**
     * The returned stream belongs to the delegate, so delta bytes written to it bypass this
     * wrapper. Only the path is logged for each window, not the window contents.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        TsLogger.getLogger().info("textDeltaChunk(%s)", path);
        if (delegate != null) {
            return delegate.textDeltaChunk(path, diffWindow);
        }
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
        TsLogger.getLogger().info("textDeltaEnd(%s)", path);
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }
    }

    public void targetRevision(long revision) throws SVNException {
        TsLogger.getLogger().info("targetRevision(%s)", revision);
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    public void openRoot(long revision) throws SVNException {
        TsLogger.getLogger().info("openRoot(%s)", revision);
        if (delegate != null) {
            delegate.openRoot(revision);
        }
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        TsLogger.getLogger().info("deleteEntry(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    public void absentDir(String path) throws SVNException {
        TsLogger.getLogger().info("absentDir(%s)", path);
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    public void absentFile(String path) throws SVNException {
        TsLogger.getLogger().info("absentFile(%s)", path);
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    /**
     * copyFromPath and copyFromRevision are logged exactly as given, whether or not the add is a
     * copy.
     */
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        TsLogger.getLogger().info("addDir(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    public void openDir(String path, long revision) throws SVNException {
        TsLogger.getLogger().info("openDir(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openDir(path, revision);
        }
    }

    /**
     * The property value is logged in its string form, so whatever that form shows ends up in the
     * log.
     */
    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        TsLogger.getLogger().info("changeDirProperty(%s, %s)", name, value);
        if (delegate != null) {
            delegate.changeDirProperty(name, value);
        }
    }

    public void closeDir() throws SVNException {
        TsLogger.getLogger().info("closeDir()");
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        TsLogger.getLogger().info("addFile(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        TsLogger.getLogger().info("openFile(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openFile(path, revision);
        }
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        TsLogger.getLogger().info("changeFileProperty(%s, %s, %s)", path, propertyName, propertyValue);
        if (delegate != null) {
            delegate.changeFileProperty(path, propertyName, propertyValue);
        }
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        TsLogger.getLogger().info("closeFile(%s, %s)", path, textChecksum);
        if (delegate != null) {
            delegate.closeFile(path, textChecksum);
        }
    }

    /**
     * Returns the delegate's commit info, or null when there is no delegate, so callers must allow
     * a null result.
     */
    public SVNCommitInfo closeEdit() throws SVNException {
        TsLogger.getLogger().info("closeEdit");
        if (delegate != null) {
            return delegate.closeEdit();
        }
        return null;
    }

    /**
     * Forwarded the same way as closeEdit; nothing here tracks whether the edit was already
     * closed.
     */
    public void abortEdit() throws SVNException {
        TsLogger.getLogger().info("abortEdit()");
        if (delegate != null) {
            delegate.abortEdit();
        }
    }
}
