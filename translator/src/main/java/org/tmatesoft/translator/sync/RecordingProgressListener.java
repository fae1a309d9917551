/*
 * Wraps a SyncObserver during a fetch: status, revision range and progress calls are forwarded
 * unchanged, and ref updates are recorded as well. RemoteSync reads the collected list after the
 * fetch to feed the post-receive hook. A null delegate becomes SyncObserver.NONE. Ref updates
 * reach the delegate only when it also implements RefUpdateObserver.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.refs.RefOverride;
import org.tmatesoft.translator.repository.ProgressEvent;
import org.tmatesoft.translator.repository.RefUpdateObserver;
import org.tmatesoft.translator.repository.SyncObserver;
import org.tmatesoft.translator.repository.SyncStatus;

class RecordingProgressListener implements RefUpdateObserver, SyncObserver {

    private final SyncObserver delegate;

    // ref updates that changed something, in the order they were reported
    final List<RefOverride> collected;

    public RecordingProgressListener(SyncObserver delegate) {
        this.delegate = delegate == null ? SyncObserver.NONE : delegate;
        this.collected = new ArrayList<>();
    }

    @Override
    public void refUpdated(RefOverride pair) {
        // Null and unchanged pairs are not recorded, but they are still forwarded to the delegate.
        if (pair != null && !pair.isUnchanged()) {
            collected.add(pair);
        }
        if (delegate instanceof RefUpdateObserver) {
            ((RefUpdateObserver) delegate).refUpdated(pair);
        }
    }

    @Override
    public void statusChanged(SyncStatus syncStatus) {
        delegate.statusChanged(syncStatus);
    }

    @Override
    public void revisionRangeChanged(long fromRevision, long toRevision) {
        delegate.revisionRangeChanged(fromRevision, toRevision);
    }

    @Override
    public void progressChanged(ProgressEvent progress) {
        delegate.progressChanged(progress);
    }
}
