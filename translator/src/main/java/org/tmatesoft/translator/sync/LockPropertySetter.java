/*
 * Reacts to branch events while writing to Subversion. On every tag added or modified, it sets one
 * directory property whose name is the application name with a ":lock" suffix. Every other event
 * does nothing. RemoteSync.createSyncOptions passes the single shared instance, LOCK_PROPERTY,
 * into every SyncOptions it builds.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.svn.SvnEditor;
import com.miratra.svngitkit.core.model.BranchEventHandler;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.AppInfo;

class LockPropertySetter implements BranchEventHandler {

    public static final LockPropertySetter LOCK_PROPERTY =
            new LockPropertySetter(AppInfo.getInstance().getName() + ":lock", null);

    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    private LockPropertySetter(String propertyName, SVNPropertyValue propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public void branchAdded(SvnEditor editor, String branch) {}

    /**
     * Uses the stored value, which is null for LOCK_PROPERTY, as the property value on the tag's
     * directory.
     */
    public void tagAdded(SvnEditor editor, String tag) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void branchModified(SvnEditor editor, String branch) {}

    public void tagModified(SvnEditor editor, String tag) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void branchDeleted(SvnEditor editor, String branch) {}

    public void branchReplaced(SvnEditor editor, String branch) {}

    public void tagDeleted(SvnEditor editor, String tag) {}

    public void branchCopied(SvnEditor editor, String branch) {}
}
