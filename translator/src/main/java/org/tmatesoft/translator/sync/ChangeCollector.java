/*
 * Wraps a sync listener so that ref changes which are not deletions are recorded, while status,
 * progress and messages pass through unchanged. Change events are also forwarded when the wrapped
 * listener is itself a change listener.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.license.ChangeListener;
import org.tmatesoft.translator.license.SyncListener;
import org.tmatesoft.translator.license.SyncMessage;
import org.tmatesoft.translator.license.SyncStatus;
import org.tmatesoft.translator.refs.RefMapping;

class ChangeCollector implements ChangeListener, SyncListener {

	private final SyncListener listener;
	/**
	 * Filled by onChange and read directly by same-package code after a fetch; null and deleted
	 * changes never enter it.
	 */
	final List changes;

	public ChangeCollector(SyncListener listener) {
		// A null listener becomes SyncListener.NONE, so the forwarding methods need no null check.
		this.listener = listener == null ? SyncListener.NONE : listener;
		changes = new ArrayList();
	}

	@Override
	public void onChange(RefMapping change) {
		if (change != null && !change.isDeleted()) {
			changes.add(change);
		}

		// pass the change on to a wrapped change listener
		if (listener instanceof ChangeListener) {
			((ChangeListener) listener).onChange(change);
		}
	}

	@Override
	public void onStatus(SyncStatus status) {
		listener.onStatus(status);
	}

	@Override
	public void onProgress(long step, long total) {
		listener.onProgress(step, total);
	}

	@Override
	public void onMessage(SyncMessage message) {
		listener.onMessage(message);
	}

}	// class ChangeCollector
