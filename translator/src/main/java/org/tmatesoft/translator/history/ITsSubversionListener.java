/*
 * Receives progress notifications for the phases of turning Subversion history into stored data:
 * fetching log entries, arranging them, discovering paths, looking up peg and origin, and building
 * layouts. Each phase has a started and a completed callback, and several also have a progress
 * callback giving a current count out of a total.
 */
package org.tmatesoft.translator.history;

public interface ITsSubversionListener {
	
	public void historyFetchStarted(TsSubversionHistory history);
	/**
	 * In TsSubversionHistory, current counts from 1 at the top of the requested revision range,
	 * and total is the width of that range.
	 */
	public void historyEntryFetched(TsSubversionHistory history, long revision, long current, long total);
	public void historyFetchCompleted(TsSubversionHistory history);
	public void historyArrangementStarted(TsSubversionHistory history);
	public void historyEntryArranged(TsSubversionHistory history, long current, long total);
	public void historyArrangementCompleted(TsSubversionHistory history);
	public void pathsDiscoveryStarted();
	public void pathsDiscovered(long current, long total);
	public void pathsDiscoveryCompleted();
	public void pegLookupStarted();
	public void pegLookupCompleted(TsSubversionBranchOrigin peg);
	public void originLookupStarted();
	public void originLookupCompleted(TsSubversionBranchOrigin origin);
	public void layoutBuildingStarted(TsSubversionLayoutManager layoutManager);
	public void layoutBuilt(TsSubversionLayoutManager layoutManager, long current, long total);
	public void layoutBuildingCompleted(TsSubversionLayoutManager layoutManager);
	public void configurationLayoutGenerationStarted();
	public void configurationLayoutGenerationCompleted();
	
}
