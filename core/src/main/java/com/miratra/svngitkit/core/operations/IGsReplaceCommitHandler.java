/*
 * Hooks for the start, success and abort of a commit replacement. Each hook receives the
 * IGsReplaceCommitState and may throw GsException. DUMMY does nothing in all three.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;

public interface IGsReplaceCommitHandler {

    IGsReplaceCommitHandler DUMMY = new IGsReplaceCommitHandler() {
        @Override
        public void beforeReplace(IGsReplaceCommitState state) throws GsException {

        }

        @Override
        public void onSuccessfulReplace(IGsReplaceCommitState state) throws GsException {

        }

        @Override
        public void onAbortReplace(IGsReplaceCommitState state) throws GsException {

        }
    };

    void beforeReplace(IGsReplaceCommitState state) throws GsException;

    void onSuccessfulReplace(IGsReplaceCommitState state) throws GsException;

    void onAbortReplace(IGsReplaceCommitState state) throws GsException;

}
