/*
 * Reports progress as a current and a maximum number, plus text about a target revision and path.
 * It also offers checkCancelled, which may throw GsCancelException. DUMMY ignores progress and
 * never throws.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsCancelException;

public interface IGsProgress {

    IGsProgress DUMMY = new IGsProgress() {
        @Override
        public void setProgress(long currentRevisionNumber, long lastRevisionNumber) {

        }

        @Override
        public void setProgressText(long targetRevision, String targetPath, boolean fileCount, GsProgressMessage gsProgressMessage, long overallSize) {

        }

        @Override
        public void checkCancelled() throws GsCancelException {

        }
    };

    void setProgress(long currentNumber, long maxNumber);

    void setProgressText(long targetRevision, String targetPath, boolean fileCount, GsProgressMessage gsProgressMessage, long overallSize);

    void checkCancelled()
            throws GsCancelException;

}
