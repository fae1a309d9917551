/*
 * Both paths are fixed at construction and exposed only through getters; neither can be
 * reassigned.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Holds info about binding between original and backup files.
 */

public class TsBackupInfo
{
    // members
    @NotNull
    private final File sourcePath;
    @NotNull
    private final File backupPath;

    /**
     * Paths are stored as passed, with no existence check or normalization.
     */
    public TsBackupInfo(@NotNull File sourcePath, @NotNull File backupPath) {
        this.sourcePath = sourcePath;
        this.backupPath = backupPath;
    }

    @NotNull
    public File getBackupPath() {
        return backupPath;
    }

    @NotNull
    public File getSourcePath() {
        return sourcePath;
    }
}
