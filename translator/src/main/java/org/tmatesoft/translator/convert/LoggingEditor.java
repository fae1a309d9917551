/*
 * Wraps an ISVNEditor so that each editor call is first written to TranslatorLog with its
 * arguments and then forwarded unchanged to the delegate. Logging happens before forwarding, so a
 * call that the delegate rejects with an SVNException still appears in the log. The log also shows
 * the exact order in which the driver issued its calls. A null delegate turns the wrapper into a
 * pure trace: calls are logged and dropped, and the two methods that return results return null.
 */
package org.tmatesoft.translator.convert;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.logging.TranslatorLog;

public class LoggingEditor implements ISVNEditor {
    /**
     * May be null; every method checks it before forwarding.
     */
    private ISVNEditor delegate;

    public LoggingEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    /**
     * Logs only the path and base checksum; the delta data itself arrives through textDeltaChunk.
     */
    @Override
    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        TranslatorLog.get().logf("applyTextDelta(%s, %s)", path, baseChecksum);
        if (delegate != null)
            delegate.applyTextDelta(path, baseChecksum);
    }

    /**
     * Returns the delegate's stream for this window unchanged, so bytes written to it are not
     * logged; without a delegate the caller receives null.
     */
    @Override
    public OutputStream textDeltaChunk(String path,
            SVNDiffWindow diffWindow) throws SVNException {
        TranslatorLog.get().logf("textDeltaChunk(%s)", path);
        if (delegate != null)
            return delegate.textDeltaChunk(path, diffWindow);
        return null;
    }

    @Override
    public void textDeltaEnd(String path) throws SVNException {
        TranslatorLog.get().logf("textDeltaEnd(%s)", path);
        if (delegate != null)
            delegate.textDeltaEnd(path);
    }

    @Override
    public void targetRevision(long revision) throws SVNException {
        TranslatorLog.get().logf("targetRevision(%s)", revision);
        if (delegate != null)
            delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long revision) throws SVNException {
        TranslatorLog.get().logf("openRoot(%s)", revision);
        if (delegate != null)
            delegate.openRoot(revision);
    }

    /**
     * The target revision is logged next to the path, so a deletion in the trace can be matched to
     * the revision it applies to.
     */
    @Override
    public void deleteEntry(String path, long targetRevision) throws SVNException {
        TranslatorLog.get().logf("deleteEntry(%s, %s)", path, targetRevision);
        if (delegate != null)
            delegate.deleteEntry(path, targetRevision);
    }

    @Override
    public void absentDir(String path) throws SVNException {
        TranslatorLog.get().logf("absentDir(%s)", path);
        if (delegate != null)
            delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) throws SVNException {
        TranslatorLog.get().logf("absentFile(%s)", path);
        if (delegate != null)
            delegate.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        TranslatorLog.get().logf("addDir(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null)
            delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openDir(String path, long revision) throws SVNException {
        TranslatorLog.get().logf("openDir(%s, %s)", path, revision);
        if (delegate != null)
            delegate.openDir(path, revision);
    }

    /**
     * Directory property calls carry no path because the editor applies them to the currently open
     * directory, so the log relies on the surrounding openDir and addDir lines for context.
     */
    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        TranslatorLog.get().logf("changeDirProperty(%s, %s)", name, value);
        if (delegate != null)
            delegate.changeDirProperty(name, value);
    }

    /**
     * Logged without a path; matching it to its openDir or addDir depends on the nesting of
     * earlier log lines.
     */
    @Override
    public void closeDir() throws SVNException {
        TranslatorLog.get().log("closeDir()");
        if (delegate != null)
            delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        TranslatorLog.get().logf("addFile(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null)
            delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openFile(String path, long revision) throws SVNException {
        TranslatorLog.get().logf("openFile(%s, %s)", path, revision);
        if (delegate != null)
            delegate.openFile(path, revision);
    }

    /**
     * Property values are formatted with %s, so the log shows the string form of SVNPropertyValue.
     */
    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        TranslatorLog.get().logf("changeFileProperty(%s, %s, %s)", path, name, value);
        if (delegate != null)
            delegate.changeFileProperty(path, name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws SVNException {
        TranslatorLog.get().logf("closeFile(%s, %s)", path, textChecksum);
        if (delegate != null)
            delegate.closeFile(path, textChecksum);
    }

    /**
     * Returns the delegate's commit info unchanged, or null when there is no delegate.
     */
    @Override
    public SVNCommitInfo closeEdit() throws SVNException {
        TranslatorLog.get().log("closeEdit");
        if (delegate != null)
            return delegate.closeEdit();
        return null;
    }

    /**
     * Logged before forwarding, so an aborted edit is marked in the trace even if the delegate's
     * abort throws.
     */
    @Override
    public void abortEdit() throws SVNException {
        TranslatorLog.get().log("abortEdit()");
        if (delegate != null)
            delegate.abortEdit();
    }
}
