/*
 * Reports the phases of reading and arranging Subversion history on the console. Each phase prints
 * its announcement line when it starts and may update a status line for each processed entry. On
 * completion, done() rewrites the announcement with " Done." appended. The hadProgress flag is
 * shared state: the per-entry callbacks set it, and done() reads it to decide whether a status
 * line must be cleared, then resets it for the next phase. Peg and origin lookups have no
 * per-entry step and hand their detected value straight to replacePreviousLine.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.history.ITsSubversionListener;
import org.tmatesoft.translator.history.TsSubversionBranchOrigin;
import org.tmatesoft.translator.history.TsSubversionHistory;
import org.tmatesoft.translator.history.TsSubversionLayoutManager;
import org.tmatesoft.translator.process.TsConsole;

public class TsSubversionListener implements ITsSubversionListener {

    public static final String FETCHING_SVN_HISTORY = "Fetching SVN history...";

    public static final String BUILDING_BRANCHES_LAYOUTS = "Building branches layouts...";
    public static final String GENERATING_SVN_TO_GIT_MAPPING = "Generating SVN to Git mapping...";

    public static final String GROWING_TREES = "Growing trees...";
    public static final String COMBING_BEARDS = "Combing beards...";

    public static final String DETECTING_PEG_LOCATION = "Detecting peg location...";
    /**
     * Both detected-value messages take one %s, filled with the string form of the
     * TsSubversionBranchOrigin passed to the completion callback.
     */
    public static final String PEG_LOCATION_DETECTED_S = "Peg location detected: %s";

    public static final String DETECTING_PROJECT_ORIGIN = "Detecting project origin...";
    public static final String PROJECT_ORIGIN_DETECTED = "Project origin detected: %s";

    private final TsConsole console;
    /**
     * True once any per-entry status has been printed in the current phase; read and cleared only
     * by done().
     */
    private boolean hadProgress;

    public TsSubversionListener(TsConsole console) {
        this.console = console;
    }

    public void historyFetchStarted(TsSubversionHistory history) {
        console.println(FETCHING_SVN_HISTORY);
    }

    /**
     * The percentage comes from computePercentsDone(entryIndex, entryCount) and is printed twice:
     * as a number and in the console's pretty form. "%%" yields a literal percent sign, so
     * revision 120 at 50 percent prints "r120 fetched |  50%  " followed by the pretty form.
     */
    public void historyEntryFetched(TsSubversionHistory history, long revision, long entryIndex, long entryCount) {
        int percentage = console.computePercentsDone(entryIndex, entryCount);
        String prettyPercentage = console.getPrettyPercentage(percentage);
        console.status("r%s fetched |  %s%%  %s", revision, percentage, prettyPercentage);

        // Marks that a status line exists, so the matching completion passes null to status.
        hadProgress = true;
    }

    public void historyFetchCompleted(TsSubversionHistory history) {
        done(FETCHING_SVN_HISTORY);
    }

    public void layoutBuildingStarted(TsSubversionLayoutManager layoutManager) {
        console.println(BUILDING_BRANCHES_LAYOUTS);
    }

    public void layoutBuilt(TsSubversionLayoutManager layoutManager, long entryIndex, long entryCount) {
        int percentage = console.computePercentsDone(entryIndex, entryCount);
        String prettyPercentage = console.getPrettyPercentage(percentage);
        console.status("layout %s of %s built |  %s%%  %s", entryIndex, entryCount, percentage, prettyPercentage);

        hadProgress = true;
    }

    public void layoutBuildingCompleted(TsSubversionLayoutManager layoutManager) {
        done(BUILDING_BRANCHES_LAYOUTS);
    }

    public void configurationLayoutGenerationStarted() {
        console.println(GENERATING_SVN_TO_GIT_MAPPING);
    }

    public void configurationLayoutGenerationCompleted() {
        // Unlike the other completions, this adds a blank line after the done message, separating
        // the mapping phase from later output.
        done(GENERATING_SVN_TO_GIT_MAPPING);
        console.println();
    }

    public void pegLookupStarted() {
        console.println(DETECTING_PEG_LOCATION);
    }

    public void pegLookupCompleted(TsSubversionBranchOrigin peg) {
        // No done() call here: lookups never set hadProgress, so there is no status line to clear
        // before the announcement is replaced.
        console.replacePreviousLine(PEG_LOCATION_DETECTED_S, peg);
    }

    public void originLookupStarted() {
        console.println(DETECTING_PROJECT_ORIGIN);
    }

    public void originLookupCompleted(TsSubversionBranchOrigin origin) {
        console.replacePreviousLine(PROJECT_ORIGIN_DETECTED, origin);
    }

    /**
     * Ends a phase. It calls status(null) only if progress was printed, resets the flag, and then
     * hands replacePreviousLine the phase message plus " Done.", e.g. "Growing trees... Done.".
     */
    private void done(String message) {
        if (hadProgress) {
            console.status(null);
        }
        // Reset unconditionally, so a later phase that reports no entries does not clear a status
        // line it never printed.
        hadProgress = false;

        console.replacePreviousLine(message + " Done.");
    }
    public void historyArrangementStarted(TsSubversionHistory history) {
        console.println(GROWING_TREES);
    }

    /**
     * Uses the same progress scheme as layoutBuilt, counting trees; entry 3 of 10 prints "tree 3
     * of 10 grown |" followed by the percentage.
     */
    public void historyEntryArranged(TsSubversionHistory history, long entryIndex, long entryCount) {
        int percentage = console.computePercentsDone(entryIndex, entryCount);
        String prettyPercentage = console.getPrettyPercentage(percentage);
        console.status("tree %s of %s grown |  %s%%  %s", entryIndex, entryCount, percentage, prettyPercentage);

        hadProgress = true;
    }

    public void historyArrangementCompleted(TsSubversionHistory history) {
        done(GROWING_TREES);
    }

    public void pathsDiscoveryStarted() {
        console.println(COMBING_BEARDS);
    }

    /**
     * Like the other progress reporters, this only sets hadProgress; pathsDiscoveryCompleted
     * relies on that flag through done().
     */
    public void pathsDiscovered(long entryIndex, long entryCount) {
        int percentage = console.computePercentsDone(entryIndex, entryCount);
        String prettyPercentage = console.getPrettyPercentage(percentage);
        console.status("beard %s of %s combed |  %s%%  %s", entryIndex, entryCount, percentage, prettyPercentage);

        hadProgress = true;
    }

    public void pathsDiscoveryCompleted() {
        done(COMBING_BEARDS);
    }

}
