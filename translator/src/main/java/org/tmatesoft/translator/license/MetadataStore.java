/*
 * Keeps a record of which Git commit corresponds to which Subversion revision, stored as Git notes
 * under a dedicated ref. The tip commit's tree is a note map from commit id to a text blob of the
 * form "r<revision> <path>". storeMapping adds one note on top of the current tip, writes a new
 * metadata commit parented on the old tip and tagged with the translation direction, moves the
 * ref, and then records the same mapping in a MappingStore. Readers either look up one note in the
 * tip tree or walk the metadata commit chain, pairing each commit with the next one the iterator
 * yields to find the note it added; rollback, enumeration, counting and reordering all build on
 * that walk. Path formatting and parsing depend on exactly one public remote, whose root path,
 * location and UUID are fetched lazily and cached on the instance.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.model.CommitMapping;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.RepositoryPath;
import com.miratra.svngitkit.core.model.RevisionNote;
import com.miratra.svngitkit.core.model.TreeId;
import com.miratra.svngitkit.core.internal.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

import com.miratra.svngitkit.core.internal.AbstractTranslator;
import com.miratra.svngitkit.core.internal.Closer;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.RevisionMapping;
import com.miratra.svngitkit.core.internal.SubGitContext;
import com.miratra.svngitkit.core.internal.CommitWalker;
import com.miratra.svngitkit.core.internal.walk.CommitIterator;
import com.miratra.svngitkit.core.model.MappingRefUpdater;
import com.miratra.svngitkit.core.errors.TranslationException;
import com.miratra.svngitkit.core.errors.MetadataFormatException;

/**
 * Each metadata commit is expected to add one note to its parent's tree, and the history walks
 * below rely on that to attribute a revision to a commit.
 */
public class MetadataStore extends AbstractTranslator {

	/**
	 * Ref whose tip holds the note tree; the public constructor always uses it.
	 */
	public static final RefName MAPPING_REF = RefName.of("refs/svn/map");

	/**
	 * Identity written as both author and committer of every metadata commit built here.
	 */
	private static final String AUTHOR_NAME = "svn-mirror";
	private static final String AUTHOR_EMAIL = "mirror@vendor.example";
	/**
	 * Shared by formatDirectionTag and parseDirection, so a written commit message is what parsing
	 * expects; the prefix match is case-sensitive and includes the trailing space.
	 */
	private static final String TRANSLATED_FROM_PREFIX = "Translated-from: ";

	/**
	 * Any direction other than GIT_TO_SVN, including null, is written as SVN.
	 */
	public static String formatDirectionTag(final TranslationDirection direction) {
		return TRANSLATED_FROM_PREFIX + (direction == TranslationDirection.GIT_TO_SVN ? "GIT" : "SVN");
	}

	/**
	 * Scans the lines of the trimmed message and returns the direction from the first line that
	 * starts with the prefix and whose value is git or svn, ignoring case. Example: "Add
	 * file\nTranslated-from: Git" gives GIT_TO_SVN, while a line "Translated-from: hg" is skipped
	 * and scanning continues. A null or blank message, or one with no matching line, gives null.
	 */
	public static TranslationDirection parseDirection(final String fullCommitMessage) {
		if (fullCommitMessage == null) {
			return null;
		} else {
			final String trimmed = fullCommitMessage.trim();
			if ("".equals(trimmed)) {
				return null;
			} else {
				final BufferedReader reader = new BufferedReader(new StringReader(trimmed));
				while (true) {
					String line;
					try {
						line = reader.readLine();
					} catch (IOException e) {
						line = null;
					}
					if (line == null) {
						return null;
					} else {
						line = line.trim();
						if (line.length() != 0) {
							if (line.startsWith(TRANSLATED_FROM_PREFIX)) {
								line = line.substring(TRANSLATED_FROM_PREFIX.length()).trim();
								if ("git".equalsIgnoreCase(line)) {
									return TranslationDirection.GIT_TO_SVN;
								} else if ("svn".equalsIgnoreCase(line)) {
									return TranslationDirection.SVN_TO_GIT;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set once in the constructor; every read and write in this class targets this ref.
	 */
	private final RefName mappingRef;
	/**
	 * May be null, in which case getStore uses MappingStore.DEFAULT.
	 */
	private final MappingStore fallbackStore;
	/**
	 * These three are lazily cached from the single remote and are computed at most once per
	 * instance, so later changes to the remote configuration are not seen by this object.
	 */
	private String repoRootPath;
	private RepositoryPath repoLocation;
	private String repoUuid;

	public MetadataStore(final SubGitContext context, final MappingStore fallbackStore) {
		this(context, fallbackStore, MAPPING_REF);
	}

	private MetadataStore(final SubGitContext context, final MappingStore store, final RefName ref) {
		super(context);
		mappingRef = ref;
		fallbackStore = store;
	}

	private RefName getMappingRef() {
		return mappingRef;
	}

	private MappingStore getStore() {
		return fallbackStore != null ? fallbackStore : MappingStore.DEFAULT;
	}

	/**
	 * Path formatting needs a single layout and root, so zero or several public remotes are
	 * rejected with a TranslationException that reports the count.
	 */
	private RemoteRepo getSingleRemote() {
		final Collection<RemoteRepo> remotes = getContext().getRemoteConfig().getPublicRemotes();
		if (remotes.size() != 1) {
			throw new TranslationException("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
		}
		return getFirstRemote(remotes);
	}

	private RemoteRepo getFirstRemote(final Collection<RemoteRepo> remotes) {
		final Iterator<RemoteRepo> iterator = remotes.iterator();
		Preconditions.checkState(iterator.hasNext());
		return iterator.next();
	}

	/**
	 * Wraps the mapping with the local repository identifier before adding it to the store.
	 */
	private void recordMapping(final TranslationDirection direction, final CommitMapping commitMapping, final long revision, final TreeId tree) {
		getStore().add(new MappingRecord(getContext().getRepositoryInfo().getIdentifier(), direction, commitMapping, revision, tree));
	}

	/**
	 * Returns null when the mapping ref does not exist or the commit has no note; otherwise the
	 * note text is parsed back into a path, revision and repository UUID.
	 */
	@Override
	public RevisionMapping getTranslation(final TreeId commit) {
		final TreeId metaCommit = getMappingTree();
		if (metaCommit == null) {
			return null;
		}

		return findMappingFor(commit, metaCommit);
	}

	/**
	 * Resolves the ref to the metadata commit and returns that commit's tree, which is the root of
	 * the note map, or null when the ref is absent.
	 */
	private TreeId getMappingTree() {
		TreeId metaCommit = getContext().resolveRef(getMappingRef());
		if (metaCommit != null) {
			metaCommit = TreeId.fromNullable(getContext().parseCommit(metaCommit).getTree());
		}
		if (metaCommit == null) {
			return null;
		}
		return metaCommit;
	}

	/**
	 * The message is replaced wholesale by linePrefix, and the commit is inserted first so that
	 * its new id can serve as the note key.
	 */
	public TreeId commitSvnToGit(final CommitBuilder commit, final String linePrefix, final RevisionMapping mapping) {
		commit.setMessage(linePrefix);

		final TreeId treeId = getContext().insertCommit(commit);
		storeMapping(treeId, mapping, TranslationDirection.SVN_TO_GIT);
		return treeId;
	}

	/**
	 * The Git commit already exists, so only the note and the store record are written.
	 */
	@Override
	public void mapGitToSvn(final TreeId commit, final RevisionMapping mapping) {
		storeMapping(commit, mapping, TranslationDirection.GIT_TO_SVN);
	}

	/**
	 * Steps run in order: read the current tip, add this commit's note to its tree (replacing any
	 * older note for the same commit), commit that tree with the old tip as parent and move the
	 * ref, then record the mapping in the store. formatMetadata inside writeNoteTree has already
	 * required one remote and a note for it, so the checks at the end repeat ones that passed.
	 */
	public void storeMapping(final TreeId commit, final RevisionMapping mapping, final TranslationDirection direction) {
		final TreeId metaCommit = getContext().resolveRef(getMappingRef());
		final RevCommit existingCommit;
		final TreeId existing;
		if (metaCommit == null) {
			existingCommit = null;
			existing = null;
		} else {
			existingCommit = getContext().parseCommit(metaCommit);
			existing = TreeId.fromNullable(existingCommit.getTree());
		}

		final TreeId updated = writeNoteTree(getContext(), commit, existing, mapping);
		storeNotesFor(getContext(), existingCommit, updated, direction);

		final long svnRevision = mapping.getRevision();
		final RemoteRepo remote = getSingleRemote();
		final RevisionNote revision = Preconditions.checkNotNull(mapping.getNote(remote), "Unknown mapping");
		final CommitMapping commitMapping = new CommitMapping(revision.getBranch(), svnRevision, commit);
		recordMapping(direction, commitMapping, svnRevision, commit);
	}

	@Override
	public CommitMapping translateRecord(final String repository, final String branch, final long commit, final TreeId tree) {
		return super.translateRecord(repository, branch, commit, tree);
	}

	/**
	 * Starts from the existing note tree, or from an empty map when the ref has no tip yet, stores
	 * the formatted text as a blob through the inserter, and returns the id of the written tree;
	 * the reader and inserter are closed in every case.
	 */
	private TreeId writeNoteTree(final SubGitContext context, final TreeId commit, final TreeId existingTreeId, final RevisionMapping mapping) {
		final ObjectReader reader = context.getRepository().newObjectReader();
		final ObjectInserter inserter;
		try {
			inserter = context.getRepository().newObjectInserter();
		} catch (ConfigIllegalValueException e) {
			throw TranslationException.wrap(e);
		}

		try {
			final NoteMap noteMap;
			if (existingTreeId != null) {
				noteMap = NoteMap.readTree(reader, existingTreeId.getObjectId());
			} else {
				noteMap = NoteMap.newEmptyMap();
			}
			noteMap.set(commit.getObjectId(), formatMetadata(mapping), inserter);

			return TreeId.of(noteMap.writeTree(inserter));
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			Closer.close(reader);
			Closer.close(inserter);
		}
	}

	/**
	 * Read-only: a missing note, or a note whose blob is not in the object database, gives null
	 * rather than an error, while malformed text raises MetadataFormatException from
	 * parseMetadata.
	 */
	private RevisionMapping findMappingFor(final TreeId commit, final TreeId metaCommit) {
		final ObjectReader reader = getContext().getRepository().newObjectReader();
		final ObjectInserter inserter;
		try {
			inserter = getContext().getRepository().newObjectInserter();
		} catch (ConfigIllegalValueException e) {
			throw TranslationException.wrap(e);
		}

		try {
			if (metaCommit == null) {
				return null;
			}

			final NoteMap noteMap = NoteMap.readTree(reader, metaCommit.getObjectId());
			if (noteMap == null) {
				return null;
			}

			final ObjectId metaBlob = noteMap.get(commit.getObjectId());
			if (metaBlob == null || !reader.has(metaBlob)) {
				return null;
			}

			final ObjectLoader blobLoader = reader.open(metaBlob);
			final byte[] buf = blobLoader.getBytes();
			return parseMetadata(new String(buf, "UTF-8"));
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			Closer.close(reader);
			Closer.close(inserter);
		}
	}

	/**
	 * Produces the mapped branch's path relative to the repository root. Example: branch path
	 * "/svn/proj/trunk" loses its slash to become "svn/proj/trunk", the root "svn/proj" (eight
	 * characters) is cut from the front leaving "/trunk", the next slash goes, and revision 42
	 * yields "r42 trunk". The cut is by length only, so the branch path is assumed to begin with
	 * the root.
	 */
	private String formatMetadata(final RevisionMapping mapping) {
		final RemoteRepo remote = getSingleRemote();
		final RevisionNote revision = Preconditions.checkNotNull(mapping.getNote(remote));
		final RepositoryPath repoPath = remote.getLayout().getBranchPath(revision.getBranch(), false);
		final String repoRootPath = getRepositoryRootPath();
		String path = repoPath.getPath();
		if (path.startsWith("/")) {
			path = path.substring("/".length());
		}
		path = path.substring(repoRootPath.length());
		if (path.startsWith("/")) {
			path = path.substring("/".length());
		}
		final long svnRevision = mapping.getRevision();

		return "r" + svnRevision + " " + path;
	}

	/**
	 * Opens an SVN session only on first use and closes it in finally even when the lookup fails;
	 * the leading slash is stripped so the root lines up with the stripped branch path in
	 * formatMetadata.
	 */
	private String getRepositoryRootPath() {
		if (repoRootPath == null) {
			final RemoteRepo remote = getSingleRemote();
			final SVNRepository remoteRepo = getContext().getRemoteContext(remote).openSvnRepository();
			try {
				repoRootPath = remoteRepo.getRepositoryRoot(true).getPath();
				if (repoRootPath.startsWith("/")) {
					repoRootPath = repoRootPath.substring("/".length());
				}
			} catch (SVNException e) {
				throw TranslationException.wrap(e);
			} finally {
				remoteRepo.closeSession();
			}
		}
		return repoRootPath;
	}

	private RepositoryPath getRepositoryLocation() {
		if (repoLocation == null) {
			final RemoteRepo remote = getSingleRemote();
			repoLocation = getContext().getRemoteContext(remote).getRootLocation();
		}
		return repoLocation;
	}

	private String getRepositoryUuid() {
		if (repoUuid == null) {
			final RemoteRepo remote = getSingleRemote();
			repoUuid = getContext().getRemoteContext(remote).getUuid();
		}
		return repoUuid;
	}

	/**
	 * Inverse of formatMetadata. Example: "r42 trunk" has its space at index 3, giving path
	 * "trunk" and revision text "42", which is everything between the first character and the
	 * space. A missing space, a leading space, a non-number or a negative number all throw; the
	 * path is resolved against the cached root location and paired with the cached UUID.
	 */
	private RevisionMapping parseMetadata(final String metadata) {
		final int space = metadata.indexOf(' ');
		if (space == -1 || space == 0) {
			throwBadMetadata(metadata);
		}
		final String path = metadata.substring(space + 1);
		final String revisionString = metadata.substring("r".length(), space);
		long revision = -1;
		try {
			revision = Long.parseLong(revisionString);
		} catch (NumberFormatException nfe) {
			throwBadMetadata(metadata);
		}
		if (revision < 0) {
			throwBadMetadata(metadata);
		}

		final RepositoryPath location = getRepositoryLocation();
		return new RevisionMapping(location.resolve(path), revision, getRepositoryUuid());
	}

	/**
	 * Always throws, so callers never continue past it with bad input.
	 */
	private void throwBadMetadata(final String metadata) {
		throw new MetadataFormatException("Bad metadata string " + metadata + "; the format should be \"r<revision> <path>\"");
	}

	/**
	 * The metadata commit must be inserted before the ref can point at it.
	 */
	private void storeNotesFor(final SubGitContext context, final RevCommit existing, final TreeId updated, final TranslationDirection direction) {
		final TreeId metaCommit = context.insertCommit(buildMetadataCommit(existing, updated, direction));

		MappingRefUpdater.update(context, mappingRef, metaCommit, true);
	}

	/**
	 * Parenting on the previous tip keeps the chain that the history walks follow, and with no
	 * previous tip the commit becomes a root. The message carries the direction tag that
	 * parseDirection reads back.
	 */
	private CommitBuilder buildMetadataCommit(final RevCommit existingCommit, final TreeId updatedTree, final TranslationDirection direction) {
		final CommitBuilder builder = new CommitBuilder();

		final PersonIdent ident = createAuthorIdent();
		builder.setAuthor(ident);
		builder.setCommitter(ident);

		builder.setTreeId(updatedTree.getObjectId());
		builder.setMessage(formatDirectionTag(direction));
		builder.setEncoding("UTF-8");

		if (existingCommit != null) {
			builder.setParentId(existingCommit.copy());
		}

		return builder;
	}

	/**
	 * Time and zone come from JGit's SystemReader, and author and committer share this one
	 * identity.
	 */
	public static PersonIdent createAuthorIdent() {
		final long time = SystemReader.getInstance().getCurrentTime();
		final int timeZone = SystemReader.getInstance().getTimezone(time);
		return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, time, timeZone);
	}

	/**
	 * Moves the ref back to the first metadata commit, in iteration order, whose added note maps
	 * to a revision at or below the given one, or deletes the ref if there is none. Example: with
	 * commits adding r5, r4 and r3 yielded in that order and a target of 3, the pairs give 5 and
	 * 4, both too high, so the loop ends and the final check finds r3 on the last commit, which
	 * becomes the tip.
	 */
	public void rollbackToRevision(final long revision) {
		final TreeId metaCommitId = getContext().resolveRef(getMappingRef());
		if (metaCommitId == null) {
			return;
		}

		RevCommit found = null;
		NoteMap prevNoteMap = null;
		RevCommit prevCommit = null;

		final ObjectReader reader = getContext().getRepository().newObjectReader();
		final RevWalk walk = new RevWalk(getContext().getRepository());
		try {
			final RevCommit mappingCommit = walk.lookupCommit(metaCommitId.getObjectId());
			walk.parseCommit(mappingCommit);
			final CommitIterator commitIterator = CommitWalker.iterate(walk, mappingCommit);

			while (commitIterator.hasNext()) {
				final RevCommit currentCommit = commitIterator.next();
				final NoteMap currentNoteMap = NoteMap.readTree(reader, currentCommit.getTree());

				// The first commit has nothing to compare against yet; its note is judged when the
				// next commit arrives.
				if (prevCommit == null) {
					prevCommit = currentCommit;
					prevNoteMap = currentNoteMap;
					continue;
				}

				// The note present in prevCommit but absent in currentCommit is taken to be the
				// one prevCommit added; -1 means no such note was found or readable.
				final long currentRevision = findRevisionOrMinusOne(reader, prevCommit, prevNoteMap, currentCommit, currentNoteMap);
				if (SVNRevision.isValidRevisionNumber(currentRevision) && currentRevision <= revision) {
					found = prevCommit;
					break;
				}

				prevCommit = currentCommit;
				prevNoteMap = currentNoteMap;
			}

			// The last commit has no successor, so passing a null map makes its first note count
			// as the added one.
			if (found == null) {
				final long currentRevision = findRevisionOrMinusOne(reader, prevCommit, prevNoteMap, null, null);
				if (SVNRevision.isValidRevisionNumber(currentRevision) && currentRevision <= revision) {
					found = prevCommit;
				}
			}

			if (found != null) {
				MappingRefUpdater.update(getContext(), getMappingRef(), TreeId.of(found.toObjectId()), true);
			} else {
				MappingRefUpdater.delete(getContext(), getMappingRef());
			}
		} catch (IncorrectObjectTypeException e) {
			throw TranslationException.wrap(e);
		} catch (MissingObjectException e) {
			throw TranslationException.wrap(e);
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			walk.dispose();
			Closer.close(reader);
		}
	}

	/**
	 * Calls back once per metadata commit whose added note yields a revision and whose commit time
	 * falls in the inclusive range, passing the direction parsed from that commit's message. A
	 * null callback or a missing ref does nothing.
	 */
	public void forEachMapping(final Date from, final Date to, final MappingCallback callback) {
		if (callback == null) {
			return;
		}

		final TreeId metaCommitId = getContext().resolveRef(getMappingRef());
		if (metaCommitId == null) {
			return;
		}

		NoteMap prevNoteMap = null;
		RevCommit prevCommit = null;

		final ObjectReader reader = getContext().getRepository().newObjectReader();
		final RevWalk walk = new RevWalk(getContext().getRepository());
		try {
			final RevCommit mappingCommit = walk.lookupCommit(metaCommitId.getObjectId());
			walk.parseCommit(mappingCommit);
			final CommitIterator commitIterator = CommitWalker.iterate(walk, mappingCommit);

			while (commitIterator.hasNext()) {
				final RevCommit currentCommit = commitIterator.next();
				final NoteMap currentNoteMap = NoteMap.readTree(reader, currentCommit.getTree());

				if (prevCommit == null) {
					prevCommit = currentCommit;
					prevNoteMap = currentNoteMap;
					continue;
				}

				// The tree diff is tried first; when it cannot isolate a single removed note file,
				// the slower comparison of note maps is used.
				long revision = findRevisionFromDiff(reader, prevCommit, currentCommit);
				if (revision == -1) {
					revision = findRevisionOrMinusOne(reader, prevCommit, prevNoteMap, currentCommit, currentNoteMap);
				}

				if (SVNRevision.isValidRevisionNumber(revision) && isInDateRange(prevCommit, from, to)) {
					callback.handle(revision, parseDirection(prevCommit.getFullMessage()));
				}
				prevCommit = currentCommit;
				prevNoteMap = currentNoteMap;
			}

			if (prevCommit != null && prevNoteMap != null) {
				final long revision = findRevisionOrMinusOne(reader, prevCommit, prevNoteMap, null, null);
				if (SVNRevision.isValidRevisionNumber(revision) && isInDateRange(prevCommit, from, to)) {
					callback.handle(revision, parseDirection(prevCommit.getFullMessage()));
				}
			}
		} catch (IncorrectObjectTypeException e) {
			throw TranslationException.wrap(e);
		} catch (MissingObjectException e) {
			throw TranslationException.wrap(e);
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			walk.dispose();
			Closer.close(reader);
		}
	}

	/**
	 * Counts metadata commits in the range, not notes, so commits whose note cannot be read are
	 * still counted; a missing ref gives 0.
	 */
	public long countMappings(final Date from, final Date to) {
		final TreeId metaCommitId = getContext().resolveRef(getMappingRef());
		if (metaCommitId == null) {
			return 0;
		}

		long count = 0;
		final RevWalk walk = new RevWalk(getContext().getRepository());
		try {
			final RevCommit mappingCommit = walk.lookupCommit(metaCommitId.getObjectId());
			walk.parseCommit(mappingCommit);
			final CommitIterator commitIterator = CommitWalker.iterate(walk, mappingCommit);

			while (commitIterator.hasNext()) {
				final RevCommit currentCommit = commitIterator.next();
				if (isInDateRange(currentCommit, from, to)) {
					count++;
				}
			}
		} catch (IncorrectObjectTypeException e) {
			throw TranslationException.wrap(e);
		} catch (MissingObjectException e) {
			throw TranslationException.wrap(e);
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			Closer.close(walk);
		}

		return count;
	}

	/**
	 * Both bounds are inclusive and null means unbounded; commit time is in seconds and is scaled
	 * to milliseconds before comparing. Example: from and to both set to 12:00:00 still include a
	 * commit made at 12:00:00.
	 */
	private boolean isInDateRange(final RevCommit commit, final Date from, final Date to) {
		final Date commitDate = new Date(((long) commit.getCommitTime()) * 1000L);
		final boolean afterFrom = from == null || commitDate.after(from) || commitDate.equals(from);
		final boolean beforeTo = to == null || commitDate.before(to) || commitDate.equals(to);
		return afterFrom && beforeTo;
	}

	private RevisionMapping findRevision(final ObjectReader reader, final RevCommit prevCommit, final NoteMap prevNoteMap, final RevCommit currentCommit, final NoteMap currentNoteMap) throws IOException {
		final Note note = findUnmatchedNote(reader, prevCommit, prevNoteMap, currentCommit, currentNoteMap);
		return readRevisionFromNote(reader, note);
	}

	/**
	 * A null note, or a blob absent from the object database, yields null. Any failure, checked or
	 * not, is rethrown unchanged through rethrowUnchecked rather than wrapped.
	 */
	private RevisionMapping readRevisionFromNote(final ObjectReader reader, final Note note) {
		try {
			if (note != null) {
				final ObjectId noteId = note.getData();
				if (noteId != null && reader.has(noteId)) {
					final ObjectLoader loader = reader.open(noteId);
					final byte[] buf = loader.getBytes();
					return parseMetadata(new String(buf, "UTF-8"));
				}
			}

			return null;
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Returns the first note of prevNoteMap whose commit id has no entry in currentNoteMap, and a
	 * null currentNoteMap makes the very first note the answer. The check is on the key only, so a
	 * note whose text changed between the two commits is not reported.
	 */
	private Note findUnmatchedNote(final ObjectReader reader, final RevCommit prevCommit, final NoteMap prevNoteMap, final RevCommit currentCommit, final NoteMap currentNoteMap) throws IOException {
		for (Iterator iterator = prevNoteMap.iterator(); iterator.hasNext();) {
			final Note note = (Note) iterator.next();
			if (currentNoteMap == null || !currentNoteMap.contains(note)) {
				return note;
			}
		}

		return null;
	}

	/**
	 * Diffs the two note trees recursively and accepts only the case where the first difference is
	 * a regular file present in prevCommit and missing in currentCommit. The file path may be
	 * split into fan-out directories, so slashes are removed to rebuild the commit id, for example
	 * "ab/cdef…" becomes "abcdef…". Any other shape returns -1.
	 */
	private long findRevisionFromDiff(final ObjectReader reader, final RevCommit prevCommit, final RevCommit currentCommit) throws IOException {
		final TreeWalk walk = new TreeWalk(reader);
		try {
			walk.reset();
			walk.addTree(currentCommit.getTree());
			walk.addTree(prevCommit.getTree());
			walk.setFilter(TreeFilter.ANY_DIFF);
			walk.setRecursive(true);

			walk.next();

			final FileMode currentMode = walk.getFileMode(0);
			final FileMode prevMode = walk.getFileMode(1);
			if (currentMode != FileMode.MISSING || prevMode != FileMode.REGULAR_FILE) {
				return -1;
			}

			final ObjectId objectId = walk.getObjectId(1);
			final String path = walk.getPathString().replace("/", "");
			final Note fakeNote = new Note(ObjectId.parse(path), objectId);
			final RevisionMapping revisionMapping = readRevisionFromNote(reader, fakeNote);
			if (revisionMapping == null) {
				return -1;
			}

			// A second difference means more than one note changed, so the diff cannot name a
			// single revision and the caller falls back.
			if (walk.next()) {
				return -1;
			}

			return revisionMapping.getRevision();
		} finally {
			Closer.close(walk);
		}
	}

	/**
	 * Collapses a missing mapping to -1 so that callers can test the result with
	 * isValidRevisionNumber.
	 */
	private long findRevisionOrMinusOne(final ObjectReader reader, final RevCommit prevCommit, final NoteMap prevNoteMap, final RevCommit currentCommit, final NoteMap currentNoteMap) throws IOException {
		final RevisionMapping mapping = findRevision(reader, prevCommit, prevNoteMap, currentCommit, currentNoteMap);
		return mapping == null ? -1 : mapping.getRevision();
	}

	/**
	 * A revision of -1 gives every note; otherwise notes at or above the revision are returned,
	 * keyed by commit id. Unlike findMappingFor, a missing note blob raises an error here.
	 */
	public Map getMappingsFrom(final long revision) {
		final Map mapping = new HashMap();
		final TreeId mappingTreeId = getMappingTree();
		if (mappingTreeId != null) {
			final ObjectReader reader = getContext().getRepository().newObjectReader();
			try {
				final NoteMap noteMap = NoteMap.readTree(reader, mappingTreeId.getObjectId());
				for (Iterator iterator = noteMap.iterator(); iterator.hasNext();) {
					final Note note = (Note) iterator.next();
					// A note's own id is the annotated commit id, and it becomes the map key.
					final TreeId commitId = TreeId.fromNullable(note.copy());
					final ObjectLoader noteData = reader.open(note.getData());
					final byte buf[] = noteData.getBytes();
					final RevisionMapping mappingRevision = parseMetadata(new String(buf, "UTF-8"));
					// Example: a revision of 10 keeps notes for r10 and r11 and drops r9.
					if (revision == -1 || mappingRevision.getRevision() >= revision) {
						mapping.put(commitId, mappingRevision);
					}
				}
			} catch (IncorrectObjectTypeException e) {
				throw TranslationException.wrap(e);
			} catch (CorruptObjectException e) {
				throw TranslationException.wrap(e);
			} catch (MissingObjectException e) {
				throw TranslationException.wrap(e);
			} catch (IOException e) {
				throw TranslationException.wrap(e);
			} finally {
				Closer.close(reader);
			}
		}
		return mapping;
	}

	/**
	 * Collects, for every metadata commit, the note it added and its parsed mapping; commits whose
	 * note is missing or unparsable are left out of the rebuild. If revisions never increase along
	 * the iteration, nothing is written.
	 */
	public void rebuildMappings() {
		// rewrites the mapping history in revision order when its commits are out of order
		final TreeId metaCommitId = getContext().resolveRef(getMappingRef());
		if (metaCommitId == null) {
			return;
		}

		final Map newNotesMap = new HashMap();
		final Map metaMap = new HashMap();
		// missingLines holds the metadata commits to replay, in iteration order until sorted, and
		// newNotesMap and metaMap give each one's note and mapping.
		final List missingLines = new ArrayList();
		boolean orderOfMetaCommitsIsOK = true;
		long metaPrevRevision = -1;

		NoteMap prevNoteMap = null;
		RevCommit prevCommit = null;

		final ObjectReader reader = getContext().getRepository().newObjectReader();
		final RevWalk walk = new RevWalk(getContext().getRepository());
		try {
			final RevCommit mappingCommit = walk.lookupCommit(metaCommitId.getObjectId());
			walk.parseCommit(mappingCommit);
			final CommitIterator commitIterator = CommitWalker.iterate(walk, mappingCommit);

			while (commitIterator.hasNext()) {
				final RevCommit currentCommit = commitIterator.next();
				final NoteMap currentNoteMap = NoteMap.readTree(reader, currentCommit.getTree());

				if (prevCommit == null) {
					prevCommit = currentCommit;
					prevNoteMap = currentNoteMap;
					continue;
				}

				final Note note = findUnmatchedNote(reader, prevCommit, prevNoteMap, currentCommit, currentNoteMap);
				final RevisionMapping revisionMapping = readRevisionFromNote(reader, note);
				if (revisionMapping != null && SVNRevision.isValidRevisionNumber(revisionMapping.getRevision())) {
					missingLines.add(prevCommit);
					newNotesMap.put(prevCommit, note);
					metaMap.put(prevCommit, revisionMapping);

					if (metaPrevRevision == -1) {
						metaPrevRevision = revisionMapping.getRevision();
					} else {
						// A revision larger than the one for the previously collected commit
						// breaks the expected order; for example, r7 followed by r9 sets the flag.
						if (revisionMapping.getRevision() > metaPrevRevision) {
							orderOfMetaCommitsIsOK = false;
						}

						metaPrevRevision = revisionMapping.getRevision();
					}
				}
				prevCommit = currentCommit;
				prevNoteMap = currentNoteMap;
			}

			// The last commit is compared with nothing, so its first note counts as added, as in
			// rollbackToRevision.
			if (prevCommit != null && prevNoteMap != null) {
				final Note note = findUnmatchedNote(reader, prevCommit, prevNoteMap, null, null);
				final RevisionMapping revisionMapping = readRevisionFromNote(reader, note);
				if (revisionMapping != null && SVNRevision.isValidRevisionNumber(revisionMapping.getRevision())) {
					missingLines.add(prevCommit);
					newNotesMap.put(prevCommit, note);
					metaMap.put(prevCommit, revisionMapping);

					if (metaPrevRevision == -1) {
						revisionMapping.getRevision();
					} else {
						if (revisionMapping.getRevision() > metaPrevRevision) {
							orderOfMetaCommitsIsOK = false;
						}

						revisionMapping.getRevision();
					}
				}
			}
		} catch (IncorrectObjectTypeException e) {
			throw TranslationException.wrap(e);
		} catch (MissingObjectException e) {
			throw TranslationException.wrap(e);
		} catch (IOException e) {
			throw TranslationException.wrap(e);
		} finally {
			walk.dispose();
			Closer.close(reader);
		}

		// The flag can only be set once at least two commits have been collected, so the loop
		// below runs and last is non-null at the ref update.
		if (!orderOfMetaCommitsIsOK) {
			Collections.sort(missingLines, new RevisionComparator(this, metaMap));
			TreeId prev = null;
			TreeId last = null;
			for (Iterator iterator = missingLines.iterator(); iterator.hasNext(); ) {
				final RevCommit commit = (RevCommit) iterator.next();
				final RevisionMapping revisionMapping = (RevisionMapping) metaMap.get(commit);
				final Note note = (Note) newNotesMap.get(commit);
				// Each step adds one note to the previous rebuilt tree, so the n-th rebuilt
				// commit's tree holds the first n notes. The note text is regenerated by
				// formatMetadata from the parsed mapping rather than copied from the old blob, so
				// remote access is needed here.
				prev = writeNoteTree(getContext(), TreeId.of(note), prev, revisionMapping);
				// Author, committer and message come from the original metadata commit; only the
				// tree and parents are replaced, and the first rebuilt commit becomes a root.
				final CommitBuilder builder = CommitWalker.toCommitBuilder(commit);
				builder.setTreeId(prev.getObjectId());
				if (last == null) {
					builder.setParentIds(new ObjectId[0]);
				} else {
					builder.setParentId(last.getObjectId());
				}
				last = getContext().insertCommit(builder);
			}

			MappingRefUpdater.update(getContext(), mappingRef, last, true);
		}
	}

	/**
	 * The generic cast is erased, so the original throwable, checked or not, is thrown as is; the
	 * RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

}
