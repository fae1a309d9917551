package org.tmatesoft.subgit.stash.mirror.tasks;

/**
 * Tells the uninstall task what to remove besides the mirror files.
 */
public class SgUninstallTaskParameters {

    /**
     * UI reset and uninstall: the logs and the scope's settings stay.
     */
    public static final SgUninstallTaskParameters DEFAULT = new SgUninstallTaskParameters(false, false);
    /**
     * Repository or project deletion: nothing of the scope stays.
     */
    public static final SgUninstallTaskParameters DELETE_ALL = new SgUninstallTaskParameters(true, true);

    private final boolean deleteSettings;
    private final boolean deleteLogs;

    private SgUninstallTaskParameters(boolean deleteSettings, boolean deleteLogs) {
        this.deleteSettings = deleteSettings;
        this.deleteLogs = deleteLogs;
    }

    public boolean isDeleteSettings() {
        return deleteSettings;
    }

    public boolean isDeleteLogs() {
        return deleteLogs;
    }
}
