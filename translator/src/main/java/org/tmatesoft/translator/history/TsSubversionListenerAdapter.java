/*
 * Implements every ITsSubversionListener callback with an empty body, so a listener can extend it
 * and override only the events it needs. The callbacks pair start and completion events for
 * history fetching, layout building, configuration layout generation, peg and origin lookup,
 * history arrangement and paths discovery, with progress calls in between.
 */
package org.tmatesoft.translator.history;

public class TsSubversionListenerAdapter implements ITsSubversionListener {
    @Override
    public void historyFetchStarted(TsSubversionHistory history) {}
    @Override
    public void historyEntryFetched(TsSubversionHistory history, long revision, long current, long total) {}
    @Override
    public void historyFetchCompleted(TsSubversionHistory history) {}
    @Override
    public void layoutBuildingStarted(TsSubversionLayoutManager layoutManager) {}
    /**
     * During layout building, current is the handled entry's revision minus the starting layout
     * revision, and total is the target revision minus that start, so the two meet at the target
     * revision.
     */
    @Override
    public void layoutBuilt(TsSubversionLayoutManager layoutManager, long current, long total) {}
    @Override
    public void layoutBuildingCompleted(TsSubversionLayoutManager layoutManager) {}
    @Override
    public void configurationLayoutGenerationStarted() {}
    @Override
    public void configurationLayoutGenerationCompleted() {}
    @Override
    public void pegLookupStarted() {}
    @Override
    public void pegLookupCompleted(TsSubversionBranchOrigin peg) {}
    @Override
    public void originLookupStarted() {}
    @Override
    public void originLookupCompleted(TsSubversionBranchOrigin origin) {}
    @Override
    public void historyArrangementStarted(TsSubversionHistory history) {}
    @Override
    public void historyEntryArranged(TsSubversionHistory history, long current, long total) {}
    @Override
    public void historyArrangementCompleted(TsSubversionHistory history) {}
    @Override
    public void pathsDiscoveryStarted() {}
    @Override
    public void pathsDiscovered(long current, long total) {}
    @Override
    public void pathsDiscoveryCompleted() {}
}
