/*
 * Declares an undo log that records reverse actions and also creates directories and empty files,
 * so each creation can be rolled back. DUMMY performs the same creations but records nothing, for
 * callers that need no rollback.
 */
package org.tmatesoft.translator.client.undo;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

import org.tmatesoft.translator.util.TsException;

public interface ITsUndoer {
    /**
     * No bookkeeping at all: addUndoAction drops the action, undoAll does nothing and
     * hasUndoActions is always false.
     */
    public static final ITsUndoer DUMMY = new ITsUndoer() {
        public void addUndoAction(ITsAction action) {}

        public void undoAll() {}

        public boolean hasUndoActions() {
            return false;
        }

        // Unlike TsUndoer, no check for a file sitting at the path is made here; GsException is
        // rewrapped as TsException.
        public void createDirectoryIfMissing(File path)
                throws TsException {
            try {
                GsFileUtil.ensureDirectoryExists(path);
            } catch (GsException e) {
                throw TsException.wrap(e);
            }
        }

        public File createEmptyFile(File path)
                throws TsException {
            try {
                GsFileUtil.createEmptyFile(path);
                return path;
            } catch (GsException e) {
                throw TsException.wrap(e);
            }
        }
    };

    void addUndoAction(ITsAction action);
    void undoAll() throws TsException;
    boolean hasUndoActions();

    void createDirectoryIfMissing(File path) throws TsException;
    File createEmptyFile(File path) throws TsException;
}
