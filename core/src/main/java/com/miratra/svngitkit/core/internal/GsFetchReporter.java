package com.miratra.svngitkit.core.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReport;

/**
 * The state of the working copy a fetch reports to the server before an update or switch: for
 * each path, the revision it is at (and whether it starts empty, and its depth) or that it is
 * missing. Paths are kept in the order they were reported; a later report of a path replaces the
 * earlier one.
 */
public class GsFetchReporter implements ISVNReport {
	private final Map<String, Object[]> pathToState = new LinkedHashMap<String, Object[]>();

	/**
	 * The path is at the revision, with its whole contents (depth infinity).
	 */
	public void setPath(@NotNull String path, long revision) {
		setPath(path, revision, false, SVNDepth.INFINITY);
	}

	public void setPath(@NotNull String path, long revision, boolean startEmpty, @NotNull SVNDepth depth) {
		pathToState.remove(path);
		pathToState.put(path, new Object[] {revision, startEmpty, depth});
	}

	/**
	 * The path is missing: the server sends it in full.
	 */
	public void deletePath(@NotNull String path) {
		pathToState.remove(path);
		pathToState.put(path, null);
	}

	public void clear() {
		pathToState.clear();
	}

	public void report(ISVNReport.Receiver receiver) throws SVNException {
		for (Map.Entry<String, Object[]> entry : pathToState.entrySet()) {
			final Object[] state = entry.getValue();
			if (state == null) {
				receiver.deletePath(entry.getKey());
			} else {
				receiver.setPath(entry.getKey(), (Long) state[0], (Boolean) state[1], (SVNDepth) state[2]);
			}
		}
	}

	public void printReport(@NotNull GsLogger logger) {
		final StringBuilder report = new StringBuilder("Fetch report:");
		for (Map.Entry<String, Object[]> entry : pathToState.entrySet()) {
			final Object[] state = entry.getValue();
			report.append("\n  '").append(entry.getKey()).append("': ").append(state == null ? "deleted"
					: "r" + state[0] + (Boolean.TRUE.equals(state[1]) ? " start-empty" : "") + " depth=" + state[2]);
		}
		logger.debug(report.toString());
	}
}
