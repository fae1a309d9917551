/*
 * Static helpers over the JGit repository held by a GsRepository. They copy commit and tag fields
 * into builders, stage or unstage one work-tree file in the index, and load blobs into memory or
 * streams, falling back to an external git executable. They also peel refs down to trees, collect
 * every object id reachable from the refs, back up and restore reflog files, and walk first-parent
 * history. Methods that create their own RevWalk or lock the index release it in a finally block.
 * The first-parent iterator instead borrows the caller's RevWalk, which must stay undisposed while
 * iterating; getHistory shows that pairing.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.GsExecUtil;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigAbstract;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;
import com.miratra.svngitkit.core.operations.IGsTreeWalkHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;

public class GsRepositoryUtils {
	/**
	 * Copies tree, author, committer, encoding, full message and parents of an existing commit
	 * into a fresh builder, so a caller can change selected fields and write a new commit; nothing
	 * is inserted into the object database here.
	 */
	public static CommitBuilder createCommitBuilder(RevCommit source) {
		final CommitBuilder rc = new CommitBuilder();
		rc.setTreeId(source.getTree());
		rc.setAuthor(source.getAuthorIdent());
		rc.setCommitter(source.getCommitterIdent());
		rc.setEncoding(source.getEncoding());
		rc.setMessage(source.getFullMessage());
		rc.setParentIds(source.getParents());

		return rc;
	}

	/**
	 * Copies message, target object, tag name and tagger of an existing annotated tag into a fresh
	 * builder, without writing anything.
	 */
	public static TagBuilder createTagBuilder(RevTag tag) {
		final TagBuilder rc = new TagBuilder();
		rc.setMessage(tag.getFullMessage());
		rc.setObjectId(tag.getObject());
		rc.setTag(tag.getTagName());
		rc.setTagger(tag.getTaggerIdent());
		return rc;
	}

	/**
	 * Stages the file's current content with CRLF turned into LF. The file is read twice: the
	 * first pass only counts the canonical bytes because writeBlob needs the size before the data,
	 * and the second pass streams the content into the blob. The index entry is then replaced
	 * under the index lock, and listeners are notified afterwards.
	 */
	public static void addToIndex(final GsRepository repository, final File file) throws IOException, GsException {
		final Repository gitRepository = repository.getGitRepository();
		final File workTree = gitRepository.getWorkTree();

		EolCanonicalizingInputStream inputStream = createEolCanonicalizingInputStream(file);
		final long streamSize;
		try {
			// The size must be the canonical length, not the file length: a 10-byte file holding
			// two CRLF pairs yields 8.
			streamSize = GsFileUtil.skipFully(inputStream);
		} finally {
			GsFileUtil.close(inputStream);
		}

		inputStream = createEolCanonicalizingInputStream(file);
		final GsObjectId blobId;
		try {
			blobId = repository.writeBlob(inputStream, streamSize);
		} finally {
			GsFileUtil.close(inputStream);
		}

		// The index key is the path relative to the work tree; the assertion rejects a null
		// result.
		final String absolutePath = GsPathUtil.diffPath(workTree, file);
		GsAssert.assertNotNull(absolutePath);

		// The index stays locked until the finally block, so editor.commit writes the edited index
		// while no other writer can change it.
		final DirCache dirCache = gitRepository.lockDirCache();
		try {
			final DirCacheEditor editor = dirCache.editor();

			ObjectInserter objectInserter = gitRepository.newObjectInserter();
			try {
				// PathEdit creates the entry or overwrites an existing one at that path. The mode
				// is always a regular file, the length is the canonical size and the timestamp is
				// the file's current modification time.
				editor.add(new DirCacheEditor.PathEdit(absolutePath) {
					@Override
					public void apply(DirCacheEntry ent) {
						ent.setLength(streamSize);
						ent.setLastModified(file.lastModified());
						ent.setFileMode(FileMode.REGULAR_FILE);
						ent.setObjectId(blobId.toObjectId());
					}
				});
				editor.commit();
			} finally {
				GsJGitUtil.release(objectInserter);
			}
		} finally {
			dirCache.unlock();
		}

		// Fired after unlock so listeners read the already committed index.
		repository.getGitRepository().fireEvent(new IndexChangedEvent());
	}
	
	/**
	 * Deletes the index entry at the file's work-tree-relative path under the index lock; the file
	 * on disk is left alone.
	 */
	public static void removeFromIndex(final GsRepository repository, final File file) throws IOException {
		final Repository gitRepository = repository.getGitRepository();
		final File workTree = gitRepository.getWorkTree();

		final String absolutePath = GsPathUtil.diffPath(workTree, file);
		GsAssert.assertNotNull(absolutePath);
		
		final DirCache dirCache = gitRepository.lockDirCache();
		try {
			final DirCacheEditor editor = dirCache.editor();
			editor.add(new DirCacheEditor.DeletePath(absolutePath));
			editor.commit();
		} finally {
			dirCache.unlock();
		}

		repository.getGitRepository().fireEvent(new IndexChangedEvent());
	}

	/**
	 * Returns null when no message is given or when no remote config matches the metadata;
	 * otherwise returns the branch binding of the matching config.
	 */
	@Nullable
	public static GsBranchBinding bindingByMetadata(GsRepository repository, GsMetadataMessage metadataMessage)
			throws GsException {
		if (metadataMessage == null) {
			return null;
		}

		final GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByMetadata(metadataMessage);
		if (branchBindingRemoteConfig == null) {
			return null;
		}

		return branchBindingRemoteConfig.getBranch();
	}
	
	/**
	 * Builds the first-parent chain from source back to a root commit, newest first. Each commit's
	 * body is parsed while the walk is alive, so the returned commits remain readable after
	 * dispose.
	 */
	public static List<RevCommit> getHistory(final GsRepository repository, final RevCommit source) throws GsException {
		final List<RevCommit> history = new ArrayList<RevCommit>();

		final RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			final IGsIterator<RevCommit> iterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, source);
			while (iterator.hasNext()) {
				history.add(iterator.next());
			}
		} finally {
			revWalk.dispose();
		}

		return history;
	}

	public static GsObjectId writeConfig(GsRepository repository, GsConfigAbstract config) throws GsException {
		return writeConfig(repository, config, repository.getPathEncoder());
	}

	/**
	 * Serializes the config with the given path encoder and stores the bytes as a blob, returning
	 * its id.
	 */
	public static GsObjectId writeConfig(GsRepository repository, GsConfigAbstract config, IGsPathEncoder pathEncoder) throws GsException {
		byte[] configBytes = config.toByteArray(pathEncoder);
		return repository.writeBlob(configBytes);
	}

	/**
	 * True only when both the repository setting allows the executable bit and the file system can
	 * represent it.
	 */
	public static boolean isExecutableSupported(GsRepository repository) {
		return repository.isExecutableBitSupported() && repository.getGitRepository().getFS().supportsExecute();
	}

	/**
	 * Copies the ref's reflog into the admin area under backupName. It returns true only when a
	 * reflog existed and was copied; that result is the reflogExisted argument restoreReflog
	 * expects.
	 */
	public static boolean backupReflog(GsRepository repository, GsRef ref, String backupName) throws GsException {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		File toBackup = repositoryArea.getReflogFile(ref);
		File backup = new File(repositoryArea.getAdminArea(), backupName);
		if (toBackup != null && toBackup.exists()) {
			GsFileUtil.copy(toBackup, backup);
			return true;
		}
		return false;
	}

	/**
	 * Undoes changes to a reflog made after backupReflog. If no reflog existed before, whatever
	 * reflog exists now is deleted. Otherwise the backup is copied back and then removed. A
	 * missing backup leaves everything unchanged.
	 */
	public static void restoreReflog(GsRepository repository, GsRef ref, String backupName, boolean reflogExisted) throws GsException {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		File toBackup = repositoryArea.getReflogFile(ref);
		File backup = new File(repositoryArea.getAdminArea(), backupName);

		if (!reflogExisted) {
			if (toBackup != null) {
				GsFileUtil.deleteFile(toBackup);
			}
			return;
		}

		if (!backup.exists()) {
			return;
		}

		if (toBackup != null) {
			GsFileUtil.copy(backup, toBackup);
		}
		GsFileUtil.deleteFile(backup);
	}

	/**
	 * Reads the object through its stream in 1024-byte chunks; this serves objects whose getBytes
	 * was refused as too large. The whole content still ends up in one array.
	 */
	@NotNull
	public static byte[] loadLargeBlob(@NotNull Repository repository, @NotNull ObjectLoader objectLoader) throws GsException {
		try {
			ObjectStream objectStream = objectLoader.openStream();

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			for (; ; ) {
				int bytesRead = objectStream.read(buf);
				if (bytesRead == -1) {
					break;
				}
				byteArrayOutputStream.write(buf, 0, bytesRead);
			}
			objectStream.close();

			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	@NotNull
	public static byte[] loadBlob(@NotNull Repository repository, @NotNull GsObjectId blobId) throws GsException {
		// getBytes throws LargeObjectException for objects above JGit's in-memory limit, and the
		// streaming copy is the fallback for them.
		final ObjectLoader objectLoader = loadSmallBlob(repository, blobId);
		try {
			return objectLoader.getBytes();
		} catch (LargeObjectException loe) {
			return loadLargeBlob(repository, objectLoader);
		}
	}

	@NotNull
	public static InputStream loadBlobAsStream(@NotNull Repository repository, @NotNull GsObjectId blobId, @Nullable String gitPath) throws GsException {
		try {
			final ObjectLoader objectLoader = loadSmallBlob(repository, blobId);
			try {
				return new ByteArrayInputStream(objectLoader.getBytes());
			} catch (LargeObjectException loe) {
				try {
					if (gitPath != null) {
						try {
							return loadBlobWithGitCommand(blobId, gitPath, repository.getDirectory());
						} catch (GsException ioe) {
							GsAssert.getLogger().error("Unable to load blob " + blobId + " with Git executable at \"" + gitPath + "\", loading the blob with JGit", ioe);
						}
					}
					return objectLoader.openStream();
				} catch (IOException ioe) {
					throw GsException.wrap(ioe);
				}
			}
		} catch (OutOfMemoryError oom) {
			GsAssert.getLogger().error(oom.getMessage(), oom);
			// The original error is logged first, then replaced by one naming the blob and the
			// repository directory.
			throw new OutOfMemoryError("Out-of-memory when trying to load blob " + blobId + " from " + repository.getDirectory() + ".");
		}
	}

	@NotNull
	public static ObjectLoader loadSmallBlob(@NotNull Repository repository, @NotNull GsObjectId blobId) throws GsException {
		try {
			final ObjectLoader objectLoader = repository.open(GsObjectId.toObjectId(blobId));
			GsAssert.assertTrue(objectLoader.getType() == Constants.OBJ_BLOB, "Objetct " + blobId + " is not a blob");
			return objectLoader;
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	/**
	 * Runs the command with no extra environment and the repository directory as working
	 * directory, returning its standard output as a stream.
	 */
	private static InputStream loadBlobWithGitCommand(@NotNull GsObjectId blobId, @NotNull String gitPath, @NotNull File repositoryDirectory) throws GsException {
		return GsExecUtil.executeReadingCommand(Arrays.asList(gitPath, "cat-file", "blob", blobId.toString()), Collections
				.<String, String>emptyMap(), repositoryDirectory);
	}

	@NotNull
	public static IGsIterator<RevCommit> createFirstParentHistoryIterator(@NotNull RevWalk revWalk, @NotNull RevCommit source) throws GsException {
		return new GsFirstParentHistoryIterator(revWalk, source);
	}

	@NotNull
	public static GsObjectId createEmptyTree(@NotNull GsRepository repository) throws GsException {
		GsTree emptyTree = new GsTree();
		return emptyTree.write(repository);
	}

	@NotNull
	public static RevCommit parseCommitSafe(@NotNull RevWalk revWalk, @NotNull AnyObjectId id) throws IOException {
		try {
			return revWalk.parseCommit(id);
		} catch (LargeObjectException ex) {
			GsAssert.getLogger().error(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	@NotNull
	public static RevCommit resolveRevCommit(@NotNull GsRepository repository, @NotNull GsRef sourceName) throws GsException {
		final GsObjectId objectId = repository.resolveRefNotNull(sourceName);
		return repository.mapCommit(objectId);
	}

	@NotNull
	public static GsObjectId getTreeId(@NotNull GsRepository repository, @NotNull GsRefData refData) throws GsException {
		GsObjectId objectId = resolve(repository, refData);
		RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			try {
				RevObject revObject = mapObject(objectId, revWalk);
				if (revObject.getType() == Constants.OBJ_TAG) {
					GsAssert.assertTrue(revObject instanceof RevTag);
					RevTag revTag = (RevTag) revObject;
					objectId = GsObjectId.fromObjectIdNotNull(revTag.getObject());
				}

				revObject = mapObject(objectId, revWalk);
				if (revObject.getType() == Constants.OBJ_COMMIT) {
					GsAssert.assertTrue(revObject instanceof RevCommit);
					RevCommit revCommit = (RevCommit) revObject;
					objectId = GsObjectId.fromObjectIdNotNull(revCommit.getTree());
				}

				return objectId;
			} catch (MissingObjectException ex) {
				throw GsException.wrap(ex);
			} catch (IOException ex) {
				throw GsException.wrap(ex);
			}
		} finally {
			revWalk.dispose();
		}
	}

	@NotNull
	public static GsObjectId resolve(GsRepository repository, @NotNull GsRefData refData) throws GsException {
		if (refData.isObjectId()) {
			return refData.getObjectId();
		}

		GsObjectId objectId = repository.resolveRef(refData.getRef(), false);
		if (objectId == null) {
			throw new GsException("Cannot resolve " + refData);
		}
		return objectId;
	}

	@NotNull
	public static Collection<GsObjectId> getReachableObjectIds(GsRepository repository) throws GsException {
		Collection<GsObjectId> reachableNames = new LinkedList<GsObjectId>();

		RevWalk revWalk = new RevWalk(repository.getGitRepository());
		revWalk.reset();

		try {
			Collection<GsRef> allGitRefs = repository.getAllGitRefs();
			for (GsRef gsRef : allGitRefs) {
				GsObjectId objectId = repository.resolveRef(gsRef, false);
				// Each listed ref must resolve; an unresolved one fails this assertion.
				objectId = GsAssert.assertNotNull(objectId);
				reachableNames = collectReachableFromTagOrCommitAndMarkAsStartInRevWalk(reachableNames, revWalk, objectId);
			}

			return collectReachableFromRevWalk(reachableNames, revWalk, repository);
		} catch (IOException e) {
			throw GsException.wrap(e);
		} catch (SVNException e) {
			throw GsException.wrap(e);
		} finally {
			GsJGitUtil.release(revWalk);
		}
	}

	/**
	 * Raises GsException naming the remote URL when the remote yields no rewritten uuid; otherwise
	 * does nothing.
	 */
	public static void makeSureReposiotryUuidIsCached(@NotNull GsSvnRemote remote) throws GsException {
		if (remote.getRewrittenUuid() == null) {
			throw new GsException("Unable to fetch uuid of SVN repository " + remote.getUrl());
		}
	}

	@NotNull
	private static Collection<GsObjectId> collectReachableFromRevWalk(@NotNull Collection<GsObjectId> reachableNames, @NotNull RevWalk revWalk, @NotNull GsRepository repository) throws IOException, GsException, SVNException {
		// Iterating the walk returns each commit reachable from the marked starts once.
		for (RevCommit revCommit : revWalk) {
			RevTree tree = revCommit.getTree();

			reachableNames.add(GsObjectId.fromObjectId(revCommit.getId()));
			reachableNames.add(GsObjectId.fromObjectId(tree.getId()));

			reachableNames = collectReachableFromTree(reachableNames, repository, tree);
		}

		return reachableNames;
	}

	/**
	 * parseBody after parseAny fills type-specific fields such as a tag's target or a commit's
	 * tree, which getTreeId reads.
	 */
	private static RevObject mapObject(GsObjectId objectId, RevWalk revWalk) throws GsException, IOException {
		RevObject revObject = revWalk.parseAny(objectId.toObjectId());
		if (revObject == null) {
			throw new GsException("Cannot load object " + objectId);
		}
		revWalk.parseBody(revObject);
		return revObject;
	}

	@NotNull
	private static Collection<GsObjectId> collectReachableFromTree(@NotNull Collection<GsObjectId> reachableNames, @NotNull GsRepository repository, @NotNull RevTree tree) throws IOException, GsException,
			SVNException {
		// The root is not visited because the caller already added the tree's own id. Each element
		// the walk enters is added, unless it is missing from the tree.
		GsTreeWalk treeWalk = new GsTreeWalk();
		treeWalk.addTree(new GsObjectDbIterator(repository, GsObjectId.fromObjectId(tree.getId())));
		treeWalk.setVisitRoot(false);
		treeWalk.setHandler(new IGsTreeWalkHandler() {
			@Override
			public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
				IGsTreeWalkElement element = treeWalk.get(0);
				if (element.isMissing()) {
					return;
				}
				reachableNames.add(element.getId());
			}

			@Override
			public void leave(IGsTreeWalk walk) throws GsException, IOException, SVNException {
			}
		});
		treeWalk.walk();
		return reachableNames;
	}

	@NotNull
	private static Collection<GsObjectId> collectReachableFromTagOrCommitAndMarkAsStartInRevWalk(@NotNull Collection<GsObjectId> reachableNames, @NotNull RevWalk revWalk, @NotNull GsObjectId objectId)
			throws IOException {
		RevObject revObject = revWalk.parseAny(objectId.toObjectId());
		revWalk.parseBody(revObject);
		switch (revObject.getType()) {
			case Constants.OBJ_COMMIT:
				revWalk.markStart((RevCommit) revObject);
				break;
			case Constants.OBJ_TAG:
				reachableNames.add(GsObjectId.fromObjectId(revObject.getId()));
				// If we have a tag object, recurse into the object it points to.
				final ObjectId oid = ((RevTag) revObject).getObject();
				return collectReachableFromTagOrCommitAndMarkAsStartInRevWalk(reachableNames, revWalk, GsObjectId.fromObjectIdNotNull(oid));
			default:
				// Just take the object.
				reachableNames.add(GsObjectId.fromObjectId(revObject.getId()));
				break;
		}
		return reachableNames;
	}

	private static EolCanonicalizingInputStream createEolCanonicalizingInputStream(File file) throws GsException {
		InputStream inputStream = GsFileUtil.openFileForReading(file);
		// The false argument turns off binary detection, so CRLF is converted in every file,
		// binary content included.
		return new EolCanonicalizingInputStream(new BufferedInputStream(inputStream), false);
	}

	/**
	 * Uses JGit's binary heuristic on the start of the stream. The stream is closed only when
	 * close is true, even after a failure, and errors from close are ignored.
	 */
	public static boolean binaryCheck(@NotNull InputStream stream, boolean close) throws GsException {
		try {
			return RawText.isBinary(stream);
		} catch (IOException ex) {
			throw GsException.wrap(ex);
		} finally {
			try {
				if (close) {
					stream.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	@NotNull
	public static String getPureMessage(@NotNull RevCommit commit) {
		String message = commit.getFullMessage();
		return getPureMessage(message);
	}

	@NotNull
	public static String getPureMessage(@Nullable String message) {
		if (message == null) {
			return "";
		}
		GsCommitSignatureProcessor cherryPickSignatureProcessor = GsCherryPickStorage.createCommitSignatureProcessor();
		message = cherryPickSignatureProcessor.removeLineWithSignature(message);
		GsCommitSignatureProcessor commitMetadataSignatureProcessor = GsDefaultMetadataFormatter.createCommitSignatureProcessor();
		message = commitMetadataSignatureProcessor.removeLineWithSignature(message);
		return message;
	}

	/**
	 * A command counts as usable only when it exits with 0 and its output starts with "git version
	 * ". A failure to run it is logged and reported as false.
	 */
	public static boolean isUsableGitCommand(@NotNull String gitCommand) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int rc = GsExecUtil.execute(Arrays.asList(gitCommand, "--version"), null, outputStream, null);
			if (rc != 0) {
				return false;
			}
			String output = outputStream.toString();
			return output.startsWith("git version ");
		} catch (GsException e) {
			GsAssert.getLogger().info("Git command specified is not usable");
			GsAssert.getLogger().error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * nextCommit holds the commit the next call returns, and null once the root has been returned.
	 * Parents obtained from a RevWalk are not parsed, which is why each next() parses the body
	 * first.
	 */
	private static class GsFirstParentHistoryIterator implements IGsIterator<RevCommit> {
		private RevWalk revWalk;
		private RevCommit nextCommit;

		public GsFirstParentHistoryIterator(RevWalk revWalk, RevCommit source) {
			this.revWalk = revWalk;
			this.nextCommit = source;
		}

		@Override
		public boolean hasNext() throws GsException {
			return nextCommit != null;
		}

		@Override
		public RevCommit next() throws GsException {
			// hasNext must be true before calling next, since parsing needs a non-null commit.
			prepareNextCommit();
			final RevCommit revCommitToReturn = nextCommit;

			nextCommit = getNextCommit();

			return revCommitToReturn;
		}

		private void prepareNextCommit() throws GsException {
			try {
				revWalk.parseBody(nextCommit);
			} catch (IOException ex) {
				throw GsException.wrap(ex);
			}
		}

		/**
		 * Only the first parent is followed, so merged side branches are skipped; a root commit
		 * ends the iteration by returning null.
		 */
		private RevCommit getNextCommit() {
			if (nextCommit.getParentCount() == 0) {
				return null;
			}
			return nextCommit.getParent(0);
		}
	}
}
