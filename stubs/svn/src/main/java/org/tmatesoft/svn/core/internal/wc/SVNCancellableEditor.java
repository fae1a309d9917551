// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.ISVNDebugLog;

/** Wraps an editor so that the canceller is asked before each call is forwarded. */
public class SVNCancellableEditor  {
    /**
     * The log argument is ignored in this stub, whereas SVNKit's wrapper also records each
     * forwarded call in that debug log.
     */
    public static ISVNEditor newInstance(final ISVNEditor editor, final ISVNCanceller canceller, ISVNDebugLog log) {
        if (canceller == null) return editor;
        return new ISVNEditor() {
            public void targetRevision(long revision) throws SVNException { canceller.checkCancelled(); editor.targetRevision(revision); }
            public void openRoot(long revision) throws SVNException { canceller.checkCancelled(); editor.openRoot(revision); }
            public void deleteEntry(String path, long revision) throws SVNException { canceller.checkCancelled(); editor.deleteEntry(path, revision); }
            public void absentDir(String path) throws SVNException { canceller.checkCancelled(); editor.absentDir(path); }
            public void absentFile(String path) throws SVNException { canceller.checkCancelled(); editor.absentFile(path); }
            public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException { canceller.checkCancelled(); editor.addDir(path, copyFromPath, copyFromRevision); }
            public void openDir(String path, long revision) throws SVNException { canceller.checkCancelled(); editor.openDir(path, revision); }
            public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException { canceller.checkCancelled(); editor.changeDirProperty(name, value); }
            public void closeDir() throws SVNException { canceller.checkCancelled(); editor.closeDir(); }
            public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException { canceller.checkCancelled(); editor.addFile(path, copyFromPath, copyFromRevision); }
            public void openFile(String path, long revision) throws SVNException { canceller.checkCancelled(); editor.openFile(path, revision); }
            public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException { canceller.checkCancelled(); editor.changeFileProperty(path, name, value); }
            public void closeFile(String path, String textChecksum) throws SVNException { canceller.checkCancelled(); editor.closeFile(path, textChecksum); }
            public SVNCommitInfo closeEdit() throws SVNException { canceller.checkCancelled(); return editor.closeEdit(); }
            public void abortEdit() throws SVNException { editor.abortEdit(); }
            public void applyTextDelta(String path, String baseChecksum) throws SVNException { canceller.checkCancelled(); editor.applyTextDelta(path, baseChecksum); }
            public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws SVNException { canceller.checkCancelled(); return editor.textDeltaChunk(path, window); }
            public void textDeltaEnd(String path) throws SVNException { canceller.checkCancelled(); editor.textDeltaEnd(path); }
        };
    }
}
