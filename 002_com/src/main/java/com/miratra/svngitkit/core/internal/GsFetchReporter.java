package com.miratra.svngitkit.core.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDepth;

/**
 * The state of the working copy a fetch reports to the server before an update or switch: for
 * each path, the revision it is at (and whether it starts empty, and its depth) or that it is
 * missing. Paths are kept in the order they were reported; a later report of a path replaces the
 * earlier one.
 */
public class GsFetchReporter {
	private final Map<String, String> pathToState = new LinkedHashMap<String, String>();

	/**
	 * The path is at the revision, with its whole contents (depth infinity).
	 */
	public void setPath(@NotNull String path, long revision) {
		setPath(path, revision, false, SVNDepth.INFINITY);
	}

	public void setPath(@NotNull String path, long revision, boolean startEmpty, @NotNull SVNDepth depth) {
		pathToState.remove(path);
		pathToState.put(path, "r" + revision + (startEmpty ? " start-empty" : "") + " depth=" + depth);
	}

	/**
	 * The path is missing: the server sends it in full.
	 */
	public void deletePath(@NotNull String path) {
		pathToState.remove(path);
		pathToState.put(path, "deleted");
	}

	public void clear() {
		pathToState.clear();
	}

	public void printReport(@NotNull GsLogger logger) {
		final StringBuilder report = new StringBuilder("Fetch report:");
		for (Map.Entry<String, String> entry : pathToState.entrySet()) {
			report.append("\n  '").append(entry.getKey()).append("': ").append(entry.getValue());
		}
		logger.debug(report.toString());
	}
}
