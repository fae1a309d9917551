/*
 * Property hook that passes one fixed property, named by the sync environment prefix plus ":lock"
 * with a null value, to the editor's changeDirProperty when a directory is opened or a file is
 * added; every other callback does nothing. The shared lockProperty instance is the one
 * RepositorySynchronizer.createOptions hands to its sync options.
 */
package org.tmatesoft.translator.sync3;

import engine.translation.core.repo.api.PropertyHook;
import engine.translation.core.repo.base.editor.PropertyEditor;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.SyncEnvironment;

class LockPropertyHook implements PropertyHook {

    /**
     * Built once when the class loads, so the prefix is read from SyncEnvironment at that moment;
     * a later change to the prefix does not change this name.
     */
    public static final LockPropertyHook lockProperty = new LockPropertyHook(
        SyncEnvironment.getInstance().getPrefix() + ":lock", null);

    private final String name;
    private final SVNPropertyValue value;

    /**
     * Private, so lockProperty is the only instance; its name and value stay fixed for its
     * lifetime.
     */
    private LockPropertyHook(String name, SVNPropertyValue value) {
        this.name = name;
        this.value = value;
    }

    public void onAddDirectory(PropertyEditor editor, String entryPath) {
    }

    public void onOpenDirectory(PropertyEditor editor, String entryPath) {
        editor.changeDirProperty(name, value);
    }

    public void onCloseDirectory(PropertyEditor editor, String entryPath) {
    }

    public void onAddFile(PropertyEditor editor, String entryPath) {
        editor.changeDirProperty(name, value);
    }

    public void onOpenFile(PropertyEditor editor, String entryPath) {
    }

    public void onCloseFile(PropertyEditor editor, String entryPath) {
    }

    public void onChangeFileProperty(PropertyEditor editor, String entryPath) {
    }

    public void onApplyTextDelta(PropertyEditor editor, String entryPath) {
    }
}
