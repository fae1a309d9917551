/*
 * Prints the console output of unregistering. It shows the header at start and, on success, a
 * registration information block with the license's user name and purchase ID followed by
 * "REPOSITORY UNREGISTERED". On abort it prints a highlighted failure banner instead.
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.process.TsConsole;

public class TsUnregisterListener implements ITsUnregisterListener {

    private final TsConsole console;

    public TsUnregisterListener(TsConsole console) {
        this.console = console;
    }

    public void startUnregister() {
        console.printHeaderLines();
    }

    /**
     * Each detail line is printed only when its value is non-null, so a license with neither value
     * still prints the heading and the final line.
     */
    public void unregisterLicense(@NotNull TsLicense license, int committersLimit, int repositoriesLimit) {
        console.println();
        console.println("Registration information:");
        console.println();

        String userName = license.getUserName();
        if (userName != null) {
            console.println("    Registered by: %s", userName);
        }
        String purchaseId = license.getPurchaseID();
        if (purchaseId != null) {
            console.println("    Purchase ID:   %s", purchaseId);
        }

        console.println();
        console.println("REPOSITORY UNREGISTERED");
    }

    /**
     * Intentionally empty: nothing is printed after success beyond what unregisterLicense has
     * already output.
     */
    public void finishUnregister() {
    }

    public void abortUnregister() {
        console.println();
        console.printlnHighlighted("FAILED TO UNREGISTER REPOSITORY");
        console.println();
    }
}
