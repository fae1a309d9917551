/*
 * Keeps a per-commit record of the SVN revision and branch path for Git commits, as Git notes held
 * in a notes tree on the commits of one ref. Each write reads the tree of the ref's current tip,
 * adds one note in the form "r<revision> <path>", writes a new tree, commits it on top of the old
 * tip and moves the ref. It then tells the translation listener. Reads turn the note text back
 * into a metadata message, resolving the path against the single public SVN remote.
 * resetToExcludeCommits and rebuildForMonotonocity walk the first-parent chain of map commits,
 * treating the note each commit adds as that commit's revision.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsGitSvnMetadataStorage;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsUpdateRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * TsMetadataStorage would store metadata using notes.
 */
public class TsMetadataStorage extends GsGitSvnMetadataStorage {

	/**
	 * Ref whose commit chain holds the notes trees; the public constructor always uses it.
	 */
	public static final GsRef SVN_MAP_REFERENCE = GsRef.forName("refs/svn/map");

	private static final String COMMIT_AUTHOR_NAME = "subgit";
	private static final String COMMIT_AUTHOR_EMAIL = "support@vendor.example";

	/**
	 * Every read and write of the mapping goes through this ref; only the constructor sets it.
	 */
	private final GsRef ref;
	private final ITsTranslationListener translationListener;

	/**
	 * Lazy cache of the SVN repository root path without a leading slash, filled on first use by
	 * getSvnRepositoryRootPath and kept for the life of this instance.
	 */
	private String svnRepositoryRootPath;

	public TsMetadataStorage(@NotNull GsRepository repository, @NotNull ITsTranslationListener translationListener) throws GsException {
		this(repository, translationListener, SVN_MAP_REFERENCE);
	}

	private TsMetadataStorage(@NotNull GsRepository repository, @NotNull ITsTranslationListener translationListener,
	                          @NotNull GsRef ref) throws GsException {
		super(repository);
		this.ref = ref;
		this.translationListener = translationListener;
	}

	@NotNull
	private GsRef getRef() {
		return ref;
	}

	@NotNull
	private ITsTranslationListener getTranslationListener() {
		// A null listener is replaced by the no-op DUMMY listener, so callers that fire events
		// never need a null check.
		if (translationListener == null) {
			return ITsTranslationListener.DUMMY;
		}
		return translationListener;
	}

	@NotNull
	private GsSvnRemoteConfig getRemoteConfig() throws GsException {
		GsRepository repository = getRepository();
		final Collection<GsSvnRemoteConfig> remoteConfigs = repository.getRepositoryConfiguration().getPublicRemoteConfigs();
		// Metadata paths are stored relative to one remote, so any count other than exactly one,
		// including zero, is rejected here before any note is read or written.
		if (remoteConfigs.size() != 1) {
			throw new GsException("Metadata storage supports single remote, but the number of public remotes is " + remoteConfigs.size());
		}
		return getSingleElement(remoteConfigs);
	}

	@NotNull
	private GsSvnRemoteConfig getSingleElement(@NotNull Collection<GsSvnRemoteConfig> remoteConfigs) {
		Iterator<GsSvnRemoteConfig> iterator = remoteConfigs.iterator();
		// The size check in getRemoteConfig guarantees one element, so this assertion only guards
		// direct misuse.
		GsAssert.assertTrue(iterator.hasNext());
		return iterator.next();
	}

	private void fireTranslationEvent(TsTranslationDirection translationDirection, GsCommitBinding commitBinding, long revision, GsObjectId commitId) {
		getTranslationListener().onTranslation(new TsRepositoryEvent(getRepository().getRepositoryArea().getGitDir(),
				translationDirection, commitBinding, revision, commitId));
	}

	@Nullable
	public GsMetadataMessage getMetadataFor(@NotNull GsObjectId commitId) throws GsException {
		// A missing ref yields null here, which means no commit has metadata yet.
		GsObjectId treeId = getNoteMapTreeId();

		if (treeId == null) {
			return null;
		}

		return readNoteMap(commitId, treeId);
	}

	@Nullable
	private GsObjectId getNoteMapTreeId() throws GsException {
		GsObjectId mappingsCommitId = getRepository().resolveRef(getRef());
		if (mappingsCommitId == null) {
			return null;
		}

		// The notes live in the tree of the map commit, not in the commit itself, so the tree id
		// is what NoteMap reads.
		RevCommit mappingsRevCommit = getRepository().mapCommit(mappingsCommitId);
		GsObjectId treeId = GsObjectId.fromObjectId(mappingsRevCommit.getTree());
		if (treeId == null) {
			return null;
		}
		return treeId;
	}

	/**
	 * Creates and sets commit message with the metadata.
	 *
	 * @param commit   builder of the commit to create
	 * @param message  commit message
	 * @param metadata to set on the given commit
	 * @return id of the created commit
	 */
	@NotNull
	public GsObjectId setMetadataAndCommit(@NotNull CommitBuilder commit, String message,
	                                      @NotNull GsMetadataMessage metadata) throws GsException {
		// The content commit is created first, because the note is keyed by its id; the note is
		// then recorded as an SVN-to-Git translation.
		commit.setMessage(message);
		GsObjectId commitId = getRepository().commit(commit);

		setMetadata(commitId, metadata, TsTranslationDirection.SVN_TO_GIT);

		return commitId;
	}

	public void setMetadata(@NotNull GsObjectId commitId, @NotNull GsMetadataMessage metadata) throws GsException {
		// The two-argument form records the event as a Git-to-SVN translation.
		setMetadata(commitId, metadata, TsTranslationDirection.GIT_TO_SVN);
	}

	public void setMetadata(@NotNull GsObjectId commitId, @NotNull GsMetadataMessage metadata, @NotNull TsTranslationDirection translationDirection) throws GsException {
		GsObjectId mappingsCommitId = getRepository().resolveRef(getRef());

		final RevCommit mappingsRevCommit;
		final GsObjectId treeId;

		// With no map ref yet, the note map starts empty and the new map commit gets no parent.
		if (mappingsCommitId == null) {
			mappingsRevCommit = null;
			treeId = null;
		} else {
			mappingsRevCommit = getRepository().mapCommit(mappingsCommitId);
			treeId = GsObjectId.fromObjectId(mappingsRevCommit.getTree());
		}

		// Order matters: the new notes tree is built first, then committed on top of the old tip
		// and the ref moved, and only then is the listener told. A failure while building the
		// tree, such as a missing single remote in convertToString, leaves the ref untouched.
		GsObjectId newTreeId = updateNoteMap(getRepository(), commitId, treeId, metadata);
		updateTree(getRepository(), mappingsRevCommit, newTreeId);

		long revision = metadata.getRevision();

		GsBranchBinding branchBinding =
				GsAssert.assertNotNull(metadata.getBranchBinding(getRemoteConfig()), "Unknown mapping");
		GsCommitBinding binding = new GsCommitBinding(branchBinding.getSvnBranch(), revision, commitId);
		fireTranslationEvent(translationDirection, binding, revision, commitId);
	}

	@Override
	public GsCommitBinding bindCommit(String uuid, @NotNull String remoteRefName, long revision, @NotNull GsObjectId commitId) throws GsException {
		// Only delegates to the superclass; no behaviour is added here.
		return super.bindCommit(uuid, remoteRefName, revision, commitId);
	}

	@NotNull
	private GsObjectId updateNoteMap(@NotNull GsRepository repository, @NotNull GsObjectId commitId, @Nullable GsObjectId treeId,
	                               @NotNull GsMetadataMessage metadata) throws GsException {

		final ObjectReader objectReader = repository.getGitRepository().newObjectReader();
		final ObjectInserter objectInserter;
		try {
			objectInserter = repository.getGitRepository().newObjectInserter();
		} catch (ConfigIllegalValueException e) {
			throw GsException.wrap(e);
		}

		try {
			final NoteMap noteMap;
			if (treeId != null) {
				// The existing notes tree is loaded so the new note is merged with all earlier
				// ones instead of replacing them.
				noteMap = NoteMap.readTree(objectReader, treeId.toObjectId());
			} else {
				noteMap = NoteMap.newEmptyMap();
			}

			// Setting a note on a commit that already has one overwrites it, so each commit keeps
			// one metadata string.
			noteMap.set(commitId.toObjectId(), convertToString(metadata), objectInserter);
			return GsObjectId.fromObjectIdNotNull(noteMap.writeTree(objectInserter));
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			// Reader and inserter are released on every path, including when an IOException is
			// wrapped.
			GsJGitUtil.release(objectReader);
			GsJGitUtil.release(objectInserter);
		}
	}

	@Nullable
	private GsMetadataMessage readNoteMap(@NotNull GsObjectId commitId, @Nullable GsObjectId treeId) throws GsException {
		final ObjectReader objectReader = getRepository().getGitRepository().newObjectReader();
		final ObjectInserter objectInserter;
		try {
			objectInserter = getRepository().getGitRepository().newObjectInserter();
		} catch (ConfigIllegalValueException e) {
			throw GsException.wrap(e);
		}

		try {
			if (treeId == null) {
				return null;
			}

			final NoteMap noteMap = NoteMap.readTree(objectReader, treeId.toObjectId());

			if (noteMap == null) {
				return null;
			}
			final ObjectId mappingId = noteMap.get(commitId.toObjectId());
			// A note that points to a blob not present in the object database is treated the same
			// as no note.
			if (mappingId == null || !objectReader.has(mappingId)) {
				return null;
			}
			ObjectLoader loader = objectReader.open(mappingId);
			byte[] bytes = loader.getBytes();
			// Note blobs are decoded as UTF-8, matching the string form written by
			// convertToString.
			String metadataAsString = new String(bytes, "UTF-8");
			return convertToMetadata(metadataAsString);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			GsJGitUtil.release(objectReader);
			GsJGitUtil.release(objectInserter);
		}
	}

	@NotNull
	private String convertToString(@NotNull GsMetadataMessage metadata) throws GsException {
		final GsSvnRemoteConfig remoteConfig = getRemoteConfig();
		final GsBranchBinding branchBinding =
				GsAssert.assertNotNull(metadata.getBranchBinding(remoteConfig));
		final GsSvnUrl remoteUrl = remoteConfig.getUrl();
		// The branch URL is built from the remote URL, then made relative to the repository root.
		// Example: remote path "/repos/project", branch "trunk" and cached root "repos" give
		// "repos/project/trunk" after the slash is cut, then "/project/trunk" after the root is
		// cut, then "project/trunk", stored as "r42 project/trunk".
		final GsSvnUrl branchUrl = remoteUrl.appendPath(branchBinding.getSvnBranch(), false);

		String rootUrlPath = getSvnRepositoryRootPath();
		String branchUrlPath = branchUrl.getPath();
		if (branchUrlPath.startsWith("/")) {
			branchUrlPath = branchUrlPath.substring("/".length());
		}

		// This relies on the branch path starting with the root path, since only the root's length
		// is removed, not its text.
		String svnBranch = branchUrlPath.substring(rootUrlPath.length());
		if (svnBranch.startsWith("/")) {
			svnBranch = svnBranch.substring("/".length());
		}

		long revision = metadata.getRevision();
		return "r" + revision + " " + svnBranch;
	}

	private String getSvnRepositoryRootPath() throws GsException {
		if (svnRepositoryRootPath == null) {
			final GsSvnRemoteConfig remoteConfig = getRemoteConfig();
			final GsSvnRemote remote = getRepository().createSvnRemote(remoteConfig);
			final SVNRepository repos = remote.createNewSvnRepository();
			try {
				// The root is asked from the server with a real session, which is why it is
				// cached; the leading slash is cut so it lines up with the stripped branch path in
				// convertToString.
				svnRepositoryRootPath = repos.getRepositoryRoot(true).getPath();
				// if path starts with '/', then cut it
				if (svnRepositoryRootPath.startsWith("/")) {
					svnRepositoryRootPath = svnRepositoryRootPath.substring("/".length());
				}

			} catch (SVNException e) {
				throw GsException.wrap(e);
			} finally {
				// The session is closed in every case, even when the root lookup fails.
				repos.closeSession();
			}
		}
		return svnRepositoryRootPath;
	}

	@NotNull
	private GsMetadataMessage convertToMetadata(@NotNull String metadataAsString) throws GsException {
		// Expects "r<revision> <path>". Example: "r42 project/trunk" gives spacePos 3, branch
		// "project/trunk" and revision text "42". A string with no space, or one that starts with
		// a space, is rejected.
		int spacePos = metadataAsString.indexOf(' ');
		if (spacePos == -1 || spacePos == 0) {
			badMetadataFormatException(metadataAsString);
		}

		String svnBranch = metadataAsString.substring(spacePos + 1);

		// number after 'r'
		String revisionString = metadataAsString.substring("r".length(), spacePos);

		long revision = -1;
		try {
			revision = Long.parseLong(revisionString);
		} catch (NumberFormatException nfe) {
			// badMetadataFormatException always throws, so parsing never goes on after a bad
			// number or a negative revision.
			badMetadataFormatException(metadataAsString);
		}

		if (revision < 0) {
			badMetadataFormatException(metadataAsString);
		}

		GsSvnRemoteConfig remoteConfig = getRemoteConfig();
		final GsSvnRemote remote = getRepository().createSvnRemote(remoteConfig);
		final GsSvnUrl repositoryRootUrl = remote.getRepositoryRoot();

		// The stored relative path is resolved against the current remote's repository root, so
		// the result tracks the present remote settings, not the URL in force when the note was
		// written.
		return new GsMetadataMessage(repositoryRootUrl.appendPath(svnBranch), revision,
				remote.getRewrittenUuid(true));
	}

	private void badMetadataFormatException(@NotNull String metadataAsString) throws GsFormatException {
		// Declared as void but always throws; callers depend on this to stop parsing.
		throw new GsFormatException("Bad metadata string " + metadataAsString +
				"; the format should be \"r<revision> <path>\"");
	}

	private void updateTree(@NotNull GsRepository repository, @Nullable RevCommit mappingsRevCommit, @NotNull GsObjectId treeId) throws GsException {
		final CommitBuilder commitBuilder = createCommitBuilder(mappingsRevCommit, treeId);

		GsObjectId newMappingsCommitId = repository.commit(commitBuilder);
		// The map ref moves to the new commit only after that commit exists, so readers see either
		// the old or the new notes tree.
		GsUpdateRef.setRefToCommit(repository, ref, newMappingsCommitId, true);
	}

	@NotNull
	private CommitBuilder createCommitBuilder(@Nullable RevCommit mappingsRevCommit, @NotNull GsObjectId treeId) {
		final CommitBuilder commitBuilder = new CommitBuilder();
		final PersonIdent author = createCommitAuthor();
		commitBuilder.setAuthor(author);
		commitBuilder.setCommitter(author);

		commitBuilder.setTreeId(treeId.toObjectId());

		// A new map commit keeps the previous tip as its only parent and reuses its encoding and
		// message. The first map commit is a root commit with no message set.
		if (mappingsRevCommit != null) {
			commitBuilder.setParentId(mappingsRevCommit.copy());
			commitBuilder.setEncoding(mappingsRevCommit.getEncoding());
			commitBuilder.setMessage(mappingsRevCommit.getFullMessage());
		}
		return commitBuilder;
	}

	@NotNull
	public static PersonIdent createCommitAuthor() {
		// Time and zone come from JGit's SystemReader, so each map commit is stamped with the
		// current time under a fixed author and committer.
		long when = SystemReader.getInstance().getCurrentTime();
		int tz = SystemReader.getInstance().getTimezone(when);
		return new PersonIdent(COMMIT_AUTHOR_NAME, COMMIT_AUTHOR_EMAIL, when, tz);
	}

	/**
	 * Moves the map ref back to the newest map commit whose added note has a revision at or below
	 * the given one. Example: map commits adding r30, r20, r10 with revision 25 stop at the r20
	 * commit. With revision 5 no commit qualifies and the ref is deleted.
	 */
	public void resetToExcludeCommits(long revision) throws GsException {
		GsObjectId refObjectId = getRepository().resolveRef(getRef());
		if (refObjectId == null) {
			return;
		}

		RevCommit newRevCommit = null;

		NoteMap noteMap = null;
		RevCommit revCommit = null;

		final ObjectReader objectReader = getRepository().getGitRepository().newObjectReader();
		final RevWalk revWalk = new RevWalk(getRepository().getGitRepository());
		try {
			final RevCommit lastCommit = revWalk.lookupCommit(refObjectId.toObjectId());
			revWalk.parseCommit(lastCommit);

			// The walk follows first parents from the tip, so each step compares a map commit with
			// the one just before it in the chain.
			final IGsIterator<RevCommit> iterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, lastCommit);
			while (iterator.hasNext()) {
				RevCommit parentRevCommit = iterator.next();

				NoteMap parentNoteMap = NoteMap.readTree(objectReader, parentRevCommit.getTree());
				// The first commit seen is only remembered; it is judged on the next step, once
				// its parent's map is known.
				if (revCommit == null) {
					revCommit = parentRevCommit;
					noteMap = parentNoteMap;
					continue;
				} else {
					// The change revision is that of the note present in the newer map but not in
					// its parent, which is the note that map commit added.
					long changeRevision = getChangeRevision(objectReader, revCommit, noteMap, parentRevCommit, parentNoteMap);
					// Invalid revisions, such as the -1 returned when no note was added, never
					// match, so such commits are stepped over.
					if (SVNRevision.isValidRevisionNumber(changeRevision) && changeRevision <= revision) {
						newRevCommit = revCommit;
						break;
					}
					revCommit = parentRevCommit;
					noteMap = parentNoteMap;
				}
			}

			if (newRevCommit == null) {
				// The oldest commit has no parent map, so its first note counts as its change.
				long changeRevision = getChangeRevision(objectReader, revCommit, noteMap, null, null);
				if (SVNRevision.isValidRevisionNumber(changeRevision) && changeRevision <= revision) {
					newRevCommit = revCommit;
				}
			}

			if (newRevCommit != null) {
				GsUpdateRef.setRefToCommit(getRepository(), getRef(), GsObjectId.fromObjectIdNotNull(newRevCommit.toObjectId()), true);
			} else {
				// When even the oldest map commit is past the limit, nothing should remain, so the
				// ref is removed instead of pointing at an empty state.
				GsUpdateRef.deleteRef(getRepository(), getRef());
			}
		} catch (IncorrectObjectTypeException e) {
			throw GsException.wrap(e);
		} catch (MissingObjectException e) {
			throw GsException.wrap(e);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			revWalk.dispose();
			GsJGitUtil.release(objectReader);
		}
	}

	@Nullable
	private GsMetadataMessage getChangeMetadata(@NotNull ObjectReader objectReader, @NotNull RevCommit revCommit, @NotNull NoteMap noteMap,
	                                            @Nullable RevCommit parentRevCommit, @Nullable NoteMap parentNoteMap) throws IOException, GsException {
		final Note changeNote = getChangeNote(objectReader, revCommit, noteMap, parentRevCommit, parentNoteMap);
		return parseMedatadata(objectReader, changeNote);
	}

	@Nullable
	private GsMetadataMessage parseMedatadata(@NotNull ObjectReader objectReader,
											  @Nullable Note changeNote) throws IOException, GsException {
		if (changeNote != null) {
			final ObjectId blobId = changeNote.getData();
			if (blobId == null || !objectReader.has(blobId)) {
				return null;
			}

			ObjectLoader loader = objectReader.open(blobId);
			byte[] bytes = loader.getBytes();
			String metadataAsString = new String(bytes, "UTF-8");
			return convertToMetadata(metadataAsString);
		}
		return null;
	}

	@Nullable
	private Note getChangeNote(@NotNull ObjectReader objectReader, @NotNull RevCommit revCommit, @NotNull NoteMap noteMap,
							   @Nullable RevCommit parentRevCommit, @Nullable NoteMap parentNoteMap) throws IOException, GsException {
		final Iterator<Note> noteMapIterator = noteMap.iterator();
		while (noteMapIterator.hasNext()) {
			Note note = noteMapIterator.next();
			// contains compares the annotated commit id, so a commit that already had a note in
			// the parent map is not reported, even if its note text changed. With no parent map,
			// the first note in iteration order is returned.
			if (parentNoteMap == null || !parentNoteMap.contains(note)) {
				return note;
			}
		}
		return null;
	}

	private long getChangeRevision(@NotNull ObjectReader objectReader, @NotNull RevCommit revCommit, @NotNull NoteMap noteMap,
								   @Nullable RevCommit parentRevCommit, @Nullable NoteMap parentNoteMap) throws IOException, GsException {
		GsMetadataMessage metadata = getChangeMetadata(objectReader, revCommit, noteMap, parentRevCommit, parentNoteMap);
		// -1 marks "no change note", which SVNRevision.isValidRevisionNumber rejects.
		return metadata == null ? -1 : metadata.getRevision();
	}

	/**
	 * Returns every commit's metadata from the current tip's notes tree, or an empty map when the
	 * ref is missing.
	 */
	public Map<GsObjectId, GsMetadataMessage> getAllGitCommitsMetadata(long minimalMappingRevision) throws GsException {
		final Map<GsObjectId, GsMetadataMessage> allMetadata = new HashMap<GsObjectId, GsMetadataMessage>();

		GsObjectId treeId = getNoteMapTreeId();
		if (treeId == null) {
			return allMetadata;
		}

		final ObjectReader objectReader = getRepository().getGitRepository().newObjectReader();
		try {
			final NoteMap notes = NoteMap.readTree(objectReader, treeId.toObjectId());
			for (Note note : notes) {
				GsObjectId commitId = GsObjectId.fromObjectId(note.copy());

				// The note blob is opened without an existence check, so a missing blob surfaces
				// as a wrapped MissingObjectException.
				ObjectLoader loader = objectReader.open(note.getData());
				byte[] bytes = loader.getBytes();
				String metadataAsString = new String(bytes, "UTF-8");
				GsMetadataMessage metadata = convertToMetadata(metadataAsString);

				// -1 turns the filter off; otherwise only revisions at or above the minimum are
				// kept. Example: minimum 100 keeps r100 and r150 and drops r99.
				if (minimalMappingRevision == -1 || metadata.getRevision() >= minimalMappingRevision) {
					allMetadata.put(commitId, metadata);
				}
			}
		} catch (IncorrectObjectTypeException e) {
			throw GsException.wrap(e);
		} catch (CorruptObjectException e) {
			throw GsException.wrap(e);
		} catch (MissingObjectException e) {
			throw GsException.wrap(e);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			GsJGitUtil.release(objectReader);
		}
		return allMetadata;
	}

	/**
	 * Checks whether the map commits, from oldest to newest, add notes in rising revision order,
	 * and if not, rewrites the chain in that order. When the order is already right, nothing is
	 * written.
	 */
	public void rebuildForMonotonocity() throws GsException {
		GsObjectId refObjectId = getRepository().resolveRef(getRef());
		if (refObjectId == null) {
			return;
		}

		final Map<RevCommit, Note> commitToChangedNote = new HashMap<RevCommit, Note>();
		final Map<RevCommit, GsMetadataMessage> commitToChangedMetadata = new HashMap<RevCommit, GsMetadataMessage>();
		// Filled newest first, in walk order; the two maps carry each commit's added note and its
		// parsed metadata for the rebuild.
		final List<RevCommit> commits = new ArrayList<RevCommit>();

		NoteMap noteMap = null;
		RevCommit revCommit = null;
		long currentRevision = -1;
		boolean isAlreadyMonotonic = true;

		final ObjectReader objectReader = getRepository().getGitRepository().newObjectReader();
		final RevWalk revWalk = new RevWalk(getRepository().getGitRepository());
		try {
			final RevCommit lastCommit = revWalk.lookupCommit(refObjectId.toObjectId());
			revWalk.parseCommit(lastCommit);

			final IGsIterator<RevCommit> iterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, lastCommit);
			while (iterator.hasNext()) {
				RevCommit parentRevCommit = iterator.next();

				NoteMap parentNoteMap = NoteMap.readTree(objectReader, parentRevCommit.getTree());
				if (revCommit == null) {
					revCommit = parentRevCommit;
					noteMap = parentNoteMap;
					continue;
				} else {
					final Note changeNote = getChangeNote(objectReader, revCommit, noteMap, parentRevCommit, parentNoteMap);
					final GsMetadataMessage changeMetadata = parseMedatadata(objectReader, changeNote);
					// Map commits whose added note is missing or has an invalid revision are left
					// out of the list and so are dropped from a rebuilt chain.
					if (changeMetadata != null && SVNRevision.isValidRevisionNumber(changeMetadata.getRevision())) {
						commits.add(revCommit);
						commitToChangedNote.put(revCommit, changeNote);
						commitToChangedMetadata.put(revCommit, changeMetadata);

						if (currentRevision == -1) {
							currentRevision = changeMetadata.getRevision();
						} else {
							// The walk runs from newest to oldest, so revisions should fall at
							// each step. Seeing r40 after r30 means the older map commit had the
							// higher revision and the order is broken.
							if (changeMetadata.getRevision() > currentRevision) {
								isAlreadyMonotonic = false;
							}
							currentRevision = changeMetadata.getRevision();
						}
					}
					revCommit = parentRevCommit;
					noteMap = parentNoteMap;
				}
			}

			// The oldest commit is handled outside the loop with no parent map, so its first note
			// becomes its change.
			if (revCommit != null && noteMap != null) {
				final Note changeNote = getChangeNote(objectReader, revCommit, noteMap, null, null);
				final GsMetadataMessage changeMetadata = parseMedatadata(objectReader, changeNote);
				if (changeMetadata != null && SVNRevision.isValidRevisionNumber(changeMetadata.getRevision())) {
					commits.add(revCommit);
					commitToChangedNote.put(revCommit, changeNote);
					commitToChangedMetadata.put(revCommit, changeMetadata);

					if (currentRevision == -1) {
						currentRevision = changeMetadata.getRevision();
					} else {
						if (changeMetadata.getRevision() > currentRevision) {
							isAlreadyMonotonic = false;
						}
						currentRevision = changeMetadata.getRevision();
					}
				}
			}
		} catch (IncorrectObjectTypeException e) {
			throw GsException.wrap(e);
		} catch (MissingObjectException e) {
			throw GsException.wrap(e);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} finally {
			revWalk.dispose();
			GsJGitUtil.release(objectReader);
		}

		if (!isAlreadyMonotonic) {
			// Sorted ascending by revision, so the rebuilt chain adds notes oldest revision first.
			Collections.sort(commits, new Comparator<RevCommit>() {
				@Override
				public int compare(RevCommit revCommit1, RevCommit revCommit2) {
					final long revision1 = commitToChangedMetadata.get(revCommit1).getRevision();
					final long revision2 = commitToChangedMetadata.get(revCommit2).getRevision();
					return (int) (revision1 - revision2);
				}
			});

			// The rebuild starts from an empty notes tree and a parentless commit, so the new
			// chain holds only the notes collected during the walk, each added on top of the ones
			// before it.
			GsObjectId currentRebuildMappingsTree = null;
			GsObjectId currentRebuildMappingsCommit = null;
			for (RevCommit commit : commits) {
				final GsMetadataMessage metadata = commitToChangedMetadata.get(commit);
				final Note note = commitToChangedNote.get(commit);

				// The note itself is its annotated commit id, so it is reused as the key for the
				// re-added note.
				currentRebuildMappingsTree = updateNoteMap(getRepository(), GsObjectId.fromObjectIdNotNull(note), currentRebuildMappingsTree, metadata);

				// Each new commit is based on its original map commit but gets the accumulated
				// tree and the previous rebuilt commit as its only parent.
				final CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(commit);
				commitBuilder.setTreeId(currentRebuildMappingsTree.toObjectId());
				if (currentRebuildMappingsCommit == null) {
					commitBuilder.setParentIds(new ObjectId[0]);
				} else {
					commitBuilder.setParentId(currentRebuildMappingsCommit.toObjectId());
				}
				currentRebuildMappingsCommit = getRepository().commit(commitBuilder);
			}
			// The ref moves only once the whole new chain is built, so an error midway leaves the
			// old chain in place.
			GsUpdateRef.setRefToCommit(this.getRepository(), ref, currentRebuildMappingsCommit, true);
		}
	}
}
