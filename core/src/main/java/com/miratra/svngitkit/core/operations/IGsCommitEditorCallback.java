/*
 * Hooks called around the add, open and delete steps for a branch, and around deleting additional
 * paths, while an IGsEditor is in use. Each hook receives the editor and a URL or path string. The
 * hooks come in before and after pairs, and each may throw SVNException, GsException or
 * IOException. DUMMY implements all eight as no-ops.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface IGsCommitEditorCallback {

    /**
     * The overrides declare no throws clauses, which Java allows because an override may throw
     * fewer exceptions. Their parameter names differ from the interface's, but arguments bind by
     * position, so the string passed is the same one.
     */
    IGsCommitEditorCallback DUMMY = new IGsCommitEditorCallback() {
        @Override
        public void beforeAddBranch(IGsEditor editor, String toUrl) {
        }

        @Override
        public void afterAddBranch(IGsEditor editor, String toUrl) {
        }

        @Override
        public void beforeOpenBranch(IGsEditor editor, String beforeDeleteUrl) {
        }

        @Override
        public void afterOpenBranch(IGsEditor editor, String deleteUrl) {
        }

        @Override
        public void beforeDeleteBranch(IGsEditor editor, String deleteUrl) {
        }

        @Override
        public void afterDeleteBranch(IGsEditor editor, String deleteUrl) {
        }

        @Override
        public void afterDeleteAdditionalPath(IGsEditor editor, String path) {
        }

        @Override
        public void beforeDeleteAdditionalPath(IGsEditor editor, String path) {
        }
    };

    void beforeAddBranch(IGsEditor editor, String toUrl)
        throws SVNException, GsException, IOException;

    void afterAddBranch(IGsEditor editor, String toUrl)
        throws SVNException, GsException, IOException;

    void beforeOpenBranch(IGsEditor editor, String openUrl)
        throws SVNException, GsException, IOException;

    void afterOpenBranch(IGsEditor editor, String openUrl)
        throws SVNException, GsException, IOException;

    void beforeDeleteBranch(IGsEditor editor, String deleteUrl)
        throws SVNException, GsException, IOException;

    void afterDeleteBranch(IGsEditor editor, String deleteUrl)
        throws SVNException, GsException, IOException;

    void beforeDeleteAdditionalPath(IGsEditor editor, String urlToDelete)
        throws SVNException, GsException, IOException;

    void afterDeleteAdditionalPath(IGsEditor editor, String urlToDelete)
        throws SVNException, GsException, IOException;

}
