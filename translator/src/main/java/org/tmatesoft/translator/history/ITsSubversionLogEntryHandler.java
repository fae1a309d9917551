/*
 * Receives stored log entries one by one; throwing TsCancelException ends the walk quietly.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.util.TsException;

public interface ITsSubversionLogEntryHandler {

	public void handleLogEntry(TsSubversionLogEntry logEntry) throws TsException;
}
