/*
 * Records reverse actions on a stack while creating directories and empty files or moving a
 * directory's contents aside, then replays them newest first in undoAll. Each method registers an
 * undo only for what it actually changed, so paths that already existed survive a rollback.
 * undoAll runs every action despite failures and reports them together.
 */
package org.tmatesoft.translator.client.undo;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsUndoer implements ITsUndoer {
    /**
     * Last in, first out: if directory A and then file A/b are registered, undoAll deletes A/b
     * before A.
     */
    private final Stack<ITsAction> actionsToUndo = new Stack<ITsAction>();

    public void addUndoAction(@NotNull ITsAction undoAction) {
        actionsToUndo.push(undoAction);
    }

    public void undoAll() throws TsException {
        final List<Throwable> errors = new ArrayList<Throwable>();

        // Popping until empty clears the stack even when actions fail, so a second undoAll does
        // nothing.
        while (hasUndoActions()) {
            final ITsAction undoAction = actionsToUndo.pop();

            try {
                undoAction.perform();
            } catch (Throwable th) {
                errors.add(th);
            }
        }

        if (!errors.isEmpty()) {
            throw createCompositeException(errors);
        }
    }

    public boolean hasUndoActions() {
        return !actionsToUndo.isEmpty();
    }

    public void createDirectoryIfMissing(@NotNull File path) throws TsException {
        if (path.isFile()) {
            throw TsUserException.create("Directory '%s' is obstructed by a file with the same name", path);
        } else if (!path.isDirectory()) {
            GsFileUtil.mkdirs(path);

            addUndoAction(new TsDeleteAction(path));
        }
    }

    public File createEmptyFile(File path) throws TsException {
        try {
            // An existing path is returned unregistered, so undo cannot delete a file it did not
            // create.
            if (!path.exists()) {
                GsFileUtil.createEmptyFile(path);
                addUndoAction(new TsDeleteAction(path));
            }

            return path;
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    public void deleteAllChildrenUsingTempSubdirectory(@NotNull File directory, @NotNull File tempDirectory) throws TsException {
        if (!directory.isDirectory()) {
            // Cannot delete children of a non-directory
            return;
        }

        // Children are moved into tempDirectory, so it must already exist as a directory.
        GsAssert.assertTrue(tempDirectory.isDirectory());

        final String tempDirectoryName = tempDirectory.getName();

        final File[] children = GsFileUtil.listFiles(directory);

        for (File child : children) {
            final String name = child.getName();
            // Never move the temporary directory into itself.
            if (!tempDirectoryName.equals(name)) {
                final File childBackup = new File(tempDirectory, name);
                try {
                    // Rename precedes registration: a failed move is not registered, while earlier
                    // moves stay registered and undoAll can move them back.
                    SVNFileUtil.rename(child, childBackup);
                } catch (SVNException e) {
                    throw TsException.wrap(e);
                }
                addUndoAction(new TsRenameAction(childBackup, child));
            }
        }
    }

    private static TsException createCompositeException(List<Throwable> errors) {
        // A single failure is wrapped directly to keep its own message; two or more become a
        // CompositeException.
        if (errors.size() == 1) {
            return TsException.wrap(errors.get(0));
        }
        return new CompositeException(errors);
    }

    public static class CompositeException extends TsException {
        private final List<Throwable> errors;

        public CompositeException(List<Throwable> errors) {
            // The message is a header line followed by each error's message on its own line.
            super((Throwable)null, generateMessage(errors));
            this.errors = errors;
        }

        private static String generateMessage(List<Throwable> errors) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("Multiple errors occurred:\n");
            for (Throwable error : errors) {
                buffer.append(error.getMessage());
                buffer.append("\n");
            }
            return buffer.toString();
        }

        public List<Throwable> getErrors() {
            return errors;
        }
    }
}
