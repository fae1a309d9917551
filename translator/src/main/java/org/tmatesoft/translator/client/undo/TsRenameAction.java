/*
 * Undo step that renames one path to another through SVNFileUtil.rename; restoreBackup builds the
 * instance that moves a backup back to where it came from.
 */
package org.tmatesoft.translator.client.undo;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.util.TsException;

public class TsRenameAction implements ITsAction {
    private final File sourceFile;
    private final File destFile;

    /**
     * Paths are swapped relative to the backup: the backup path becomes the rename source and the
     * original source path becomes the target.
     */
    public static TsRenameAction restoreBackup(TsBackupInfo backupInfo) {
        return new TsRenameAction(backupInfo.getBackupPath(), backupInfo.getSourcePath());
    }

    public TsRenameAction(File sourceFile, File destFile) {
        this.sourceFile = sourceFile;
        this.destFile = destFile;
    }

    public void perform() throws TsException {
        try {
            SVNFileUtil.rename(sourceFile, destFile);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        }
    }
}
