/*
 * Forwards every listener callback and every cancellation check to an optional delegate, so
 * callers can report progress without checking for a listener themselves. Both delegates start as
 * null and may be set or replaced at any time through the setters. While the listener is unset,
 * events are dropped. While the canceller is unset, checkCancelled returns normally, so the work
 * is never cancelled. Progress arguments pass through unchanged.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.util.TsCancelException;

public class TsSubversionEventProducer implements ITsSubversionListener, ITsCanceller {

	/**
	 * Receives forwarded events; null silences them.
	 */
	private ITsSubversionListener listener;
	/**
	 * Decides cancellation; null means nothing is ever cancelled.
	 */
	private ITsCanceller canceller;
	
	public TsSubversionEventProducer() {
	}

	/**
	 * The field is neither volatile nor synchronized, so a listener set from another thread while
	 * work is running may not be seen right away.
	 */
	public void setListener(ITsSubversionListener listener) {
		this.listener = listener;
	}

	public void setCanceller(ITsCanceller canceller) {
		this.canceller = canceller;
	}
	
	@Override
	public void checkCancelled() throws TsCancelException {
		// With no canceller this never throws, so loops that poll it run to completion.
		if (canceller != null) {
			canceller.checkCancelled();
		}
	}

	@Override
	public void historyFetchStarted(TsSubversionHistory history) {
		// Every forwarding method below follows this pattern: drop the event when no listener is
		// set.
		if (listener != null) {
			listener.historyFetchStarted(history);
		}
	}

	@Override
	public void historyEntryFetched(TsSubversionHistory history, long revision, long current, long total) {
		if (listener != null) {
			listener.historyEntryFetched(history, revision, current, total);
		}
	}

	@Override
	public void historyFetchCompleted(TsSubversionHistory history) {
		if (listener != null) {
			listener.historyFetchCompleted(history);
		}
	}

	@Override
	public void pegLookupStarted() {
		if (listener != null) {
			listener.pegLookupStarted();
		}
	}

	@Override
	public void pegLookupCompleted(TsSubversionBranchOrigin peg) {
		if (listener != null) {
			listener.pegLookupCompleted(peg);
		}
	}

	@Override
	public void originLookupStarted() {
		if (listener != null) {
			listener.originLookupStarted();
		}
	}

	@Override
	public void originLookupCompleted(TsSubversionBranchOrigin origin) {
		if (listener != null) {
			listener.originLookupCompleted(origin);
		}
	}

	@Override
	public void layoutBuildingStarted(TsSubversionLayoutManager layoutManager) {
		if (listener != null) {
			listener.layoutBuildingStarted(layoutManager);
		}
	}

	@Override
	public void layoutBuilt(TsSubversionLayoutManager layoutManager, long current, long total) {
		if (listener != null) {
			listener.layoutBuilt(layoutManager, current, total);
		}
	}

	@Override
	public void layoutBuildingCompleted(TsSubversionLayoutManager layoutManager) {
		if (listener != null) {
			listener.layoutBuildingCompleted(layoutManager);
		}
	}

	@Override
	public void configurationLayoutGenerationStarted() {
		if (listener != null) {
			listener.configurationLayoutGenerationStarted();
		}
	}

	@Override
	public void configurationLayoutGenerationCompleted() {
		if (listener != null) {
			listener.configurationLayoutGenerationCompleted();
		}
	}

	@Override
	public void historyArrangementStarted(TsSubversionHistory history) {
		if (listener != null) {
			listener.historyArrangementStarted(history);
		}
	}

	@Override
	public void historyEntryArranged(TsSubversionHistory history, long current, long total) {
		if (listener != null) {
			listener.historyEntryArranged(history, current, total);
		}
	}

	@Override
	public void historyArrangementCompleted(TsSubversionHistory history) {
		if (listener != null) {
			listener.historyArrangementCompleted(history);
		}
	}

	@Override
	public void pathsDiscoveryStarted() {
		if (listener != null) {
			listener.pathsDiscoveryStarted();
		}
	}

	@Override
	public void pathsDiscovered(long current, long total) {
		if (listener != null) {
			listener.pathsDiscovered(current, total);
		}
	}

	@Override
	public void pathsDiscoveryCompleted() {
		if (listener != null) {
			listener.pathsDiscoveryCompleted();
		}
	}
}
