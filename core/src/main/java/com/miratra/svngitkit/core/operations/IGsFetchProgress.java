/*
 * Receives fetch progress as a commit index, a commit count and a revision number; DUMMY discards
 * it.
 */
package com.miratra.svngitkit.core.operations;

public interface IGsFetchProgress {

    IGsFetchProgress DUMMY = new IGsFetchProgress() {
        @Override
        public void setFetchProgress(long commitIndex, long commitCount, long revisionNumber) {

        }
    };

    void setFetchProgress(long commitIndex, long commitCount, long revisionNumber);

}
