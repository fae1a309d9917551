/*
 * Bridges progress cancellation into SVNKit: each checkCancelled poll delegates to IGsProgress and
 * turns its GsCancelException into an SVNCancelException with code CANCELLED. The original
 * exception is kept inside the error message, so SVNKit aborts the running operation.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.operations.IGsProgress;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;

public class GsSvnCanceller implements ISVNCanceller {

    private final IGsProgress progress;

    public GsSvnCanceller(IGsProgress progress) {
        this.progress = progress;
    }

    @Override
    public void checkCancelled() throws SVNCancelException {
        try {
            progress.checkCancelled();
        }
        catch (GsCancelException cancelException) {
            SVNErrorMessage errorMessage = SVNErrorMessage.create(SVNErrorCode.CANCELLED, cancelException);
            throw new SVNCancelException(errorMessage);
        }
    }

}
