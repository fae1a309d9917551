/*
 * Wraps a progress handler so that push notifications reported during a fetch are gathered into a
 * list, while every progress event still reaches the wrapped handler. Notifications are also
 * forwarded when the wrapped handler listens for them. The fetch code reads the list directly to
 * decide whether post-receive hooks run and with what input.
 */
package org.tmatesoft.translator.mirror;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.mirror.NotificationListener;
import org.tmatesoft.translator.mirror.ProgressHandler;
import org.tmatesoft.translator.mirror.TranslationNotice;
import org.tmatesoft.translator.mirror.TranslationStatus;
import org.tmatesoft.translator.notification.PushNotification;

class SyncCollector implements NotificationListener, ProgressHandler {

    private final ProgressHandler delegate;
    /**
     * Package-visible so the fetch code can read it; holds only non-null, non-skipped
     * notifications in arrival order.
     */
    final List<PushNotification> collected;

    public SyncCollector(ProgressHandler delegate) {
        // A null handler becomes ProgressHandler.NONE, so the forwarding methods need no null
        // check.
        this.delegate = delegate == null ? ProgressHandler.NONE : delegate;

        collected = new ArrayList<>();
    }

    @Override
    public void collect(PushNotification notification) {
        // Null and skipped notifications stay out of the list but are still forwarded below.
        if (notification != null && !notification.isSkipped()) {
            collected.add(notification);
        }
        if (delegate instanceof NotificationListener) {
            ((NotificationListener) delegate).collect(notification);
        }
    }

    @Override
    public void handleStatus(@NotNull TranslationStatus status) {
        delegate.handleStatus(status);
    }

    @Override
    public void handleRange(long firstRevision, long lastRevision) {
        delegate.handleRange(firstRevision, lastRevision);
    }

    @Override
    public void handleNotice(@NotNull TranslationNotice notice) {
        delegate.handleNotice(notice);
    }
}
