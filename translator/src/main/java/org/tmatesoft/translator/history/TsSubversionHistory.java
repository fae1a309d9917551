/*
 * Keeps a copy of a Subversion repository's log inside a Git object store, one commit per
 * revision, and reads it back in either direction. fetch asks the server for its latest revision
 * and pulls log entries from there down to the last stored revision into a temporary newest-first
 * chain. It then replays that chain oldest-first onto the stored history. The commit at
 * LATEST_FETCHED_REF therefore leads through first parents to older revisions, while notes under
 * the ascending ref link each commit to the next newer one. The Subversion location must be set
 * before fetching, because every connection URL comes from it.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class TsSubversionHistory extends TsSubversionStorage {

	/**
	 * The ref to the last Subversion revision fetched from the server.
	 */
	public static final String LATEST_FETCHED_REF = "refs/svn/history/last";
	/**
	 * The ref to the last Subversion revision known to exist on the server.
	 */
	public static final String LATEST_KNOWN_REF = "refs/svn/history/last-known";
	/**
	 * The ref to the first fetched Subversion revision. 
	 */
	public static final String FIRST_FETCHED_REF = "refs/svn/history/first";
	/**
	 * A possible ref, which must point to the object hash, which should contain TsSubversionLocation information
	 */
	public static final String LOCATION_REF = "refs/svn/history/location";
	/**
	 * The ref to the notes commit, which is used for the ascending history processing
	 */
	private static final String ASCENDING_NOTES_REF = "refs/svn/history/ascending";
	
	/**
	 * Opens Subversion sessions for both the latest-revision query and the log fetch.
	 */
	private final ITsSubversionConnectionFactory connectionFactory;
	
	/**
	 * Cached copy of the stored location; null until it is read or set, and cleared by close and
	 * delete.
	 */
	private TsSubversionLocation location;
	
	public TsSubversionHistory(ITsSubversionConnectionFactory connectionFactory, File gitDirectory) {
		super(gitDirectory);
		this.connectionFactory = connectionFactory;
	}
	
	public long getLatestFetchedRevision() throws TsException {
		try {
			return getRevisionForRef(LATEST_FETCHED_REF);
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}
	
	public long getFirstFetchedRevision() throws TsException {
		try {
			return getRevisionForRef(FIRST_FETCHED_REF);
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}

	/**
	 * Reads the location lazily from the object behind LOCATION_REF and caches it; returns null
	 * while the ref is missing, and tries again on each later call.
	 */
	public TsSubversionLocation getLocation() throws TsException {
		if (location == null) {
			try {
				ObjectId locationId = getReferencedObjectId(LOCATION_REF);
				if (locationId != null) {
					location = TsSubversionLogMarshaller.readLocation(locationId, getRevWalk().getObjectReader());
				}			
			} catch (IOException e) {
				throw TsException.wrap(e);
			}
		}
		return location;
	}
	
	/**
	 * Accepts a new location only when none is stored, or when the stored one has the same path
	 * and UUID; other fields may change. The location must not be null. The object is always
	 * rewritten and the ref moved, even when nothing changed.
	 */
	public void setLocation(TsSubversionLocation location) throws TsException {
		try {
			ObjectId locationId = getReferencedObjectId(LOCATION_REF);
			final TsSubversionLocation existingLocation;
			if (locationId != null) {
				existingLocation = TsSubversionLogMarshaller.readLocation(locationId, getRevWalk().getObjectReader());
			} else {
				existingLocation = location;
			}
			if (!existingLocation.equals(location)) {
				if (!existingLocation.getPath().equals(location.getPath()) || 
						!existingLocation.getUUID().equals(location.getUUID())) {
					throw TsException.create("Already existing Subversion location does not match the new one");
				}
			}
			
			ObjectId newLocationId = TsSubversionLogMarshaller.writeLocation(location, getObjectInserter());
			updateRef(LOCATION_REF, null, newLocationId);
			this.location = location;
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}
	
	/**
	 * Clears the history refs through rebuild first, then drops the location ref and the cache.
	 */
	public void delete() throws TsException {
		try {
			rebuild();
			updateRef(LOCATION_REF, null, null);
			location = null;
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}
	
	/**
	 * Deleting these refs removes the stored history's entry points, so the next fetch cannot
	 * append and instead starts a fresh chain with a new first commit.
	 */
	public void rebuild() throws TsException {
		try {
			updateRef(LATEST_FETCHED_REF, null, null);
			updateRef(LATEST_KNOWN_REF, null, null);
			updateRef(FIRST_FETCHED_REF, null, null);
			updateRef(ASCENDING_NOTES_REF, null, null);
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}

	@Override
	public void close() {
		super.close();
		location = null;
	}

	public void fetch() throws TsException {
		checkCancelled();
		long latestSvnRevision = getSvnLatestRevision();
		try {
			historyFetchStarted(this);
			
			long lastKnownRevision = getRevisionForRef(LATEST_KNOWN_REF);
			// The newest revision recorded last time equals the server's, so no log request is
			// made; the started and completed events still fire.
			if (lastKnownRevision == latestSvnRevision) {
				// nothing to fetch
				historyFetchCompleted(this);
				return;
			}
			long lastFetchedRevision = getLatestFetchedRevision();
			// The range includes the last stored revision itself, so the oldest received entry
			// overlaps the stored head; a negative revision is treated as 0, which requests the
			// whole log.
			long endRevision = lastFetchedRevision >= 0 ? lastFetchedRevision : 0; 
			
			// Example: with the server at 120 and history stored up to 100, the log is requested
			// from 120 down to 100.
			HistoryBuilder builder = new HistoryBuilder(latestSvnRevision, endRevision);
			runSvnLog(latestSvnRevision, endRevision, builder);
			
			historyFetchCompleted(this);
			historyArrangementStarted(this);
			
			ObjectId lastFetchedCommitId = getReferencedObjectId(LATEST_FETCHED_REF);
			if (builder.getLastReceivedCommitId() != null) {
				RevCommit tailCommit = getRevWalk().parseCommit(builder.getLastReceivedCommitId());
				RevCommit lastFetchedCommit = lastFetchedCommitId != null ? getRevWalk().parseCommit(lastFetchedCommitId) : null;
				
				// Overlap check: the oldest received commit must carry the same tree as the stored
				// head. Otherwise nothing is appended, although LATEST_KNOWN_REF still moves
				// below.
				boolean historyIsContinuous = lastFetchedCommit == null || lastFetchedCommit.getTree().equals(tailCommit.getTree()); 
				if (historyIsContinuous) {
					// appending original log in case the tailCommit was meant to be appended to the lastFetchedCommitId
					ObjectId appendFrom = lastFetchedCommit == null ? tailCommit : tailCommit.getParentCount() > 0 ? tailCommit.getParent(0) : null;
					if (appendFrom != null) {
						appendHistory(lastFetchedCommitId, appendFrom, builder.getCommitsCount());
					}
				}
			}
			// Records the top of this fetch, which may be a synthetic empty entry, so the next
			// fetch can tell that nothing changed.
			if (builder.getFirstReceivedCommitId() != null) {
				updateRef(LATEST_KNOWN_REF, null, builder.getFirstReceivedCommitId());
			}
			
			historyArrangementCompleted(this);
		} catch (IOException e) {
			throw TsException.wrap(e);
		}
	}
	
	/**
	 * Walks the newest-first chain from its oldest end through first parents and writes a fresh
	 * commit per entry, each parented on the previously written one, starting from appendTo. Each
	 * step also writes a note from the previous commit to the new one, giving the links
	 * logAscending follows. historyLength feeds progress only, so when the tail was skipped the
	 * count ends one below it.
	 */
	private void appendHistory(ObjectId appendTo, ObjectId appendFrom, long historyLength) throws IOException, TsException {
		RevCommit tailCommit = getRevWalk().parseCommit(appendFrom);
		ObjectId firstCommit = null;
		ObjectId lastCommit = appendTo;
		long currentCommit = 1;
		CommitBuilder commitBuilder = new CommitBuilder();
		while (tailCommit != null) {
			checkCancelled();
			// Author, committer, message and tree are copied from the received commit; only the
			// parent differs.
			commitBuilder.setAuthor(tailCommit.getAuthorIdent());
			commitBuilder.setCommitter(tailCommit.getCommitterIdent());
			commitBuilder.setMessage(tailCommit.getFullMessage());
			commitBuilder.setTreeId(tailCommit.getTree());
			if (lastCommit != null) {
				commitBuilder.setParentId(lastCommit);
			}
			ObjectId newAppendToId = getObjectInserter().insert(commitBuilder);
			if (lastCommit != null) {
				writeNote(ASCENDING_NOTES_REF, lastCommit, newAppendToId, true);
			} else {
				// appendTo is null only on a first fetch, so the first written commit becomes
				// FIRST_FETCHED_REF.
				firstCommit = newAppendToId;
			}
			lastCommit = newAppendToId;
			if (tailCommit.getParentCount() > 0) {
				tailCommit = getRevWalk().parseCommit(tailCommit.getParent(0));
			} else {
				tailCommit = null;
			}
			historyEntryArranged(this, currentCommit, historyLength);
			currentCommit++;
		}
		if (firstCommit != null) {
			updateRef(FIRST_FETCHED_REF, null, firstCommit);
		}
		// Notes are saved and the latest ref is moved only when at least one commit was written;
		// appendTo is passed as the ref's current value.
		if (lastCommit != appendTo) {
			saveNotes(ASCENDING_NOTES_REF, true);
			updateRef(LATEST_FETCHED_REF, appendTo, lastCommit);
		}
	}
	
	/**
	 * Returns the stored entry for this revision if there is one, otherwise the nearest older
	 * stored entry, because it walks downward to 0 with a limit of 1. Returns null when nothing
	 * qualifies or the revision is negative.
	 */
	public TsSubversionLogEntry getLogEntry(long revision) throws TsException {
		final TsSubversionLogEntry[] fetchedEntry = new TsSubversionLogEntry[1];
		log(revision, 0, 1, new ITsSubversionLogEntryHandler() {
			
			@Override
			public void handleLogEntry(TsSubversionLogEntry entry) {
				fetchedEntry[0] = entry;
			}
		});
		return fetchedEntry[0];
	}
	
	/**
	 * Picks the direction from the order of from and to; equal values walk descending. Negative
	 * bounds or a null handler do nothing. A limit of 0 returns at once, and a negative limit
	 * never counts down to 0, so it means no limit.
	 */
	public void log(long from, long to, long limit, ITsSubversionLogEntryHandler handler) throws TsException {
		if (handler == null) {
			return;
		}
		if (from >= 0 && to >= 0) {
			try {
				if (from >= to) {
					logDescending(from, to, limit, handler);
				} else {
					logAscending(from, to, limit, handler);
				}
			} catch (IOException e) {
				throw TsException.wrap(e);
			}
			
		}
	}
	
	/**
	 * Starts at the first stored commit and follows ascending notes, skipping revisions below
	 * from. Stops when a revision passes to, the limit is used up, the latest stored commit is
	 * reached or a note is missing.
	 */
	private void logAscending(long from, long to, long limit, ITsSubversionLogEntryHandler handler) throws IOException, TsException {
		Ref ref = getGitRepository().getRef(FIRST_FETCHED_REF);
		Ref lastRef = getGitRepository().getRef(LATEST_FETCHED_REF);
		if (ref == null || lastRef == null) {
			return;
		}
		RevCommit commit = getRevWalk().parseCommit(ref.getObjectId());
		while (commit != null) {
			if (limit == 0) {
				break;
			}
			long revision = TsSubversionLogMarshaller.revisionFromCommit(commit);
			if (revision >= from && revision <= to) {
				TsSubversionLogEntry entry = new TsSubversionLogEntry(commit, revision, TsSubversionLogMarshaller.pathsFromCommit(commit, getRevWalk().getObjectReader()));
				try {
					handler.handleLogEntry(entry);
					limit--;
				} catch (TsCancelException cancel) {
					break;
				}
			} else if (revision > to) {
				break;
			}
			if (limit == 0 || commit.getId().equals(lastRef.getObjectId())) {
				break;
			}
			ObjectId nextCommitId = readNote(ASCENDING_NOTES_REF, commit.getId(), true);
			if (nextCommitId != null) {
				commit = getRevWalk().parseCommit(nextCommitId);
			} else {
				commit = null;
			}
		}
		// Every break also reaches this line, so loaded notes are released unless an exception
		// escapes.
		unloadNotes(ASCENDING_NOTES_REF);
	}
	
	/**
	 * Mirrors logAscending from the other end: starts at the latest stored commit and follows
	 * first parents, skipping revisions above from. Stops below to, when the limit is used up, or
	 * at the first stored commit.
	 */
	private void logDescending(long from, long to, long limit, ITsSubversionLogEntryHandler handler) throws IOException, TsException {
		Ref ref = getGitRepository().getRef(LATEST_FETCHED_REF);
		Ref firstRef = getGitRepository().getRef(FIRST_FETCHED_REF);
		
		if (ref == null || firstRef == null) {
			return;
		}
		RevCommit commit = getRevWalk().parseCommit(ref.getObjectId());
		while (commit != null) {
			if (limit == 0) {
				break;
			}
			long revision = TsSubversionLogMarshaller.revisionFromCommit(commit);
			if (revision <= from && revision >= to) {
				TsSubversionLogEntry entry = new TsSubversionLogEntry(commit, revision, TsSubversionLogMarshaller.pathsFromCommit(commit, getRevWalk().getObjectReader()));
				try {
					handler.handleLogEntry(entry);
					limit--;
				} catch (TsCancelException cancel) {
					break;
				}
			} else if (revision < to) {
				break;
			}
			if (limit == 0 || commit.getId().equals(firstRef.getObjectId())) {
				break;
			}
			commit = commit.getParentCount() > 0 ?  getRevWalk().parseCommit(commit.getParent(0).getId()) : null;
		}
	}
	
	/**
	 * Receives log entries newest first and links them so that each commit's parent is the
	 * previously received, newer one. The newest entry therefore has no parent, and the last one
	 * received is the oldest. firstCommitId marks the top of the range and lastCommitId its oldest
	 * end.
	 */
	private class HistoryBuilder implements ISVNLogEntryHandler {
		private final long startRevision;
		private final long endRevision;
		
		private ObjectId firstCommitId;
		private ObjectId lastCommitId;
		
		private long commitsCount;

		public HistoryBuilder(long startRevision, long endRevision) {
			this.startRevision = startRevision;
			this.endRevision = endRevision;
		}

		public ObjectId getFirstReceivedCommitId() {
			return firstCommitId;
		}
		
		public ObjectId getLastReceivedCommitId() {
			return lastCommitId;
		}

		public long getCommitsCount() {
			return commitsCount;
		}

		@Override
		public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
			try {
				checkCancelled();
			} catch (TsCancelException e) {
				// Wrapped because this handler may throw only SVNException.
				throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
			}
			// Progress counts from the top of the range: with start 120 and end 100, revision 115
			// reports 6 of 20.
			historyEntryFetched(TsSubversionHistory.this, logEntry.getRevision(), startRevision - logEntry.getRevision() + 1, startRevision - endRevision);
			try {
				if (firstCommitId == null) {
					// When the first returned revision is below the requested start, an empty
					// entry for the start revision is written, so firstCommitId still records the
					// start; that entry is not linked into the chain.
					if (logEntry.getRevision() < startRevision) {
						SVNLogEntry startLogEntry = createEmptyLogEntry(startRevision);
						CommitBuilder builder = TsSubversionLogMarshaller.logEntryToCommit(startLogEntry, getObjectInserter());
						firstCommitId = getObjectInserter().insert(builder);
					}
				}
				CommitBuilder builder = TsSubversionLogMarshaller.logEntryToCommit(logEntry, getObjectInserter());
				if (lastCommitId != null) {
					builder.setParentId(lastCommitId);
				}
				lastCommitId = getObjectInserter().insert(builder);
				commitsCount++;
				if (firstCommitId == null) {
					firstCommitId = lastCommitId;
				}
			} catch (IOException e) {
				throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), e);
			}
		}
	}
	
	private void runSvnLog(long from, long to, ISVNLogEntryHandler handler) throws TsException {
		TsSubversionHistoryFetcher fetcher = new TsSubversionHistoryFetcher(getLocation(), handler, connectionFactory);
		fetcher.fetchAll(from, to);		
	}
	
	/**
	 * Opens a session only for this query and always closes it, even when the query fails.
	 */
	private long getSvnLatestRevision() throws TsException {
		SVNRepository svnRepository = null;
		try {
			svnRepository = connectionFactory.createConnection(getLocation().asURL());
			return svnRepository.getLatestRevision();			
		} catch (SVNException e) {
			throw TsException.wrap(e);
		} finally {
			if (svnRepository != null) {
				svnRepository.closeSession();
			}
		}
	}
	
	/**
	 * Empty changed-path map, author and message, dated now.
	 */
	private static SVNLogEntry createEmptyLogEntry(long revision) {
		return new SVNLogEntry(new HashMap<String, SVNLogEntryPath>(), revision, "", new Date(), "");
	}
}
