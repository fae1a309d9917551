/*
 * Collects changes from successive log entries, keyed by changed path, together with every
 * copy-source path those changes name and the highest revision merged in.
 * addNonIntersectingChanges first runs intersects against both sets, and only then does addChanges
 * copy each change in through addChange and raise latestRevision. A batch therefore only grows
 * with entries that touch no path related to what it already holds.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GsChangeSet {
	private final Map<String, GsChange> changes;
	private final Set<String> copyFromPaths;
	/**
	 * Starts at -1 and is reset to -1 by clear. It only rises through addChanges, so addChange
	 * alone leaves it unchanged; entries with revisions 5 then 3 leave it at 5.
	 */
	private long latestRevision;

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Lines follow HashMap iteration order, not the order in which changes were added.
		for( Map.Entry<String, GsChange> entry : changes.entrySet() ) {
			GsChange change = entry.getValue();

			stringBuilder.append( change.getType() );
			stringBuilder.append( ' ' );
			stringBuilder.append( change.getPath() );

			if( change.hasCopyFrom() ) {
				stringBuilder.append( " (from " );
				stringBuilder.append( change.getCopyFromPath() );
				stringBuilder.append( ':' );
				stringBuilder.append( change.getCopyFromRevision() );
				stringBuilder.append( ')' );
			}

			stringBuilder.append( '\n' );
		}

		return stringBuilder.toString();
	}

	public GsChangeSet() {
		changes = new HashMap<String, GsChange>();
		copyFromPaths = new HashSet<String>();

		latestRevision = -1;
	}

	public long getLatestRevision() {
		return latestRevision;
	}

	public Set<String> getChangedPaths() {
		// Returns the map's live key view, so later adds and clear show through it.
		return changes.keySet();
	}

	public boolean isEmpty() {
		return changes.size() == 0;
	}

	public void clear() {
		changes.clear();
		copyFromPaths.clear();

		latestRevision = -1;
	}

	public GsChange getChange( String path ) {
		return changes.get( path );
	}

	public boolean addNonIntersectingChanges( GsLogEntry logEntry ) {
		if( !intersects( logEntry ) ) {
			addChanges( logEntry );
			return true;
		}
		return false;
	}

	/**
	 * A second change for the same path replaces the first, but the first one's copy source stays
	 * in copyFromPaths.
	 */
	public void addChange( GsChange change ) {
		changes.put( change.getPath(), change );

		if( change.hasCopyFromEvenDisabled() )
			copyFromPaths.add( change.getCopyFromPathEvenDisabled() );
	}

	/**
	 * An entry conflicts when any of its paths, or the copy source of any of its changes, is
	 * reported by GsPathUtil.related as related to a path already changed here or to a recorded
	 * copy source.
	 */
	private boolean intersects( GsLogEntry logEntry ) {
		GsChangeSet changedPathsMap = logEntry.getChanges();
		Set<String> changedPaths = changes.keySet();

		for( String path : changedPathsMap.getChangedPaths() ) {
			GsChange change = changedPathsMap.getChange( path );

			for( String changedPath : changedPaths ) {
				if( GsPathUtil.related( path, changedPath ) ) {
					return true;
				}
			}

			for( String copyFromPath : copyFromPaths ) {
				if( GsPathUtil.related( path, copyFromPath ) ) {
					return true;
				}
			}

			String logEntryCopyPath = change.getCopyFromPathEvenDisabled();
			if( logEntryCopyPath == null ) {
				continue;
			}

			for( String changedPath : changedPaths ) {
				if( GsPathUtil.related( logEntryCopyPath, changedPath ) ) {
					return true;
				}
			}

			for( String copyFromPath : copyFromPaths ) {
				if( GsPathUtil.related( logEntryCopyPath, copyFromPath ) ) {
					return true;
				}
			}
		}

		return false;
	}

	private void addChanges( GsLogEntry logEntry ) {
		GsChangeSet changedPaths = logEntry.getChanges();

		for( String path : changedPaths.getChangedPaths() ) {
			GsChange change = changedPaths.getChange( path );
			addChange( change );
		}

		updateStatistics( logEntry.getRevision() );
	}

	private void updateStatistics( long revision ) {
		if( revision > latestRevision ) {
			latestRevision = revision;
		}
	}
}
