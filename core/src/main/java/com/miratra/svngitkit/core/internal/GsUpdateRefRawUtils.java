/*
 * Updates and deletes Git references by writing files in the repository area directly. Each write
 * is guarded by a lock file named after its target with ".lock" appended. Locking takes the
 * packed-refs lock first and then one lock per reference, each made by creating its lock file
 * atomically; unlocking deletes those files. Callers hold the locks from
 * tryLockReferencesRollbackIfAlreadyLocked while calling doUpdate or doDelete, and release them
 * with unlockReferences. Deleting a reference removes both its loose file and its entry in
 * packed-refs.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRawRef;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsUpdateRefRawUtils {

	/**
	 * Returns true only when the packed-refs lock and every reference lock were acquired. On a
	 * false result or an exception after packed-refs was locked, the locks taken so far are
	 * released, including the packed-refs one.
	 */
	public static boolean tryLockReferencesRollbackIfAlreadyLocked(@NotNull GsRepository repository, @NotNull Set<GsRef> refs) throws GsException {
		// check packed-refs lock
		boolean packedRefsLocked = GsUpdateRefRawUtils.tryLockPackedRefs(repository);
		// Nothing has been created yet, so there is nothing to roll back.
		if (!packedRefsLocked) {
			return false;
		}

		// check references lock
		Set<GsRef> lockedReferences = new HashSet<>();
		for (GsRef ref : refs) {
			boolean locked;
			try {
				locked = GsUpdateRefRawUtils.tryLock(repository, ref);
			} catch (GsException e) {
				// lockedReferences does not yet contain the failing reference, so its lock file,
				// which may belong to another holder, is not deleted.
				GsUpdateRefRawUtils.unlockReferences(repository, lockedReferences);
				throw e;
			}
			if (!locked) {
				// A false result means another holder owns this lock file; only the locks this
				// call created are released.
				GsUpdateRefRawUtils.unlockReferences(repository, lockedReferences);
				return false;
			}

			// Recorded only after a successful lock, so a rollback never deletes a lock this call
			// did not create.
			lockedReferences.add(ref);
		}

		return true;
	}

	public static void unlockReferences(@NotNull GsRepository repository, @NotNull Set<GsRef> references) throws GsException {
		for (GsRef ref : references) {
			GsUpdateRefRawUtils.unlock(repository, ref);
		}
		GsUpdateRefRawUtils.unlockPackedRefs(repository);
	}

	public static boolean tryLockPackedRefs(@NotNull GsRepository repository) throws GsException {
		File packedRefsFile = GsUpdateRefRawUtils.getPackedRefsLockFile(repository);
		return GsUpdateRefRawUtils.tryLockFile(packedRefsFile);
	}

	public static void unlockPackedRefs(@NotNull GsRepository repository) throws GsException {
		File packedRefsFile = GsUpdateRefRawUtils.getPackedRefsLockFile(repository);
		// The result of delete is ignored, so unlocking when no lock file exists does nothing and
		// raises no error.
		packedRefsFile.delete();
	}

	/**
	 * A null lock file means the repository area has no file location for this reference. That
	 * case throws instead of returning false, so callers can tell it apart from a lock already
	 * held.
	 */
	public static boolean tryLock(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		File refLockFile = GsUpdateRefRawUtils.getRefLockFile(repository, ref);
		if (refLockFile == null) {
			throw new GsException("Unable to lock reference " + ref);
		}

		return GsUpdateRefRawUtils.tryLockFile(refLockFile);
	}

	public static void unlock(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		File refLockFile = GsUpdateRefRawUtils.getRefLockFile(repository, ref);
		if (refLockFile == null) {
			throw new GsException("Unable to unlock reference " + ref);
		}

		refLockFile.delete();
	}

	/**
	 * Writes the text form of the commit id as the whole loose reference file and creates any
	 * missing parent directories, such as those of a nested branch name. Reports FORCED because
	 * the previous value is never compared.
	 */
	public static RefUpdate.Result doUpdate(@NotNull GsRepository repository, @NotNull GsRef ref, @NotNull GsObjectId commitId) throws GsException {
		File refFile = GsUpdateRefRawUtils.getRefFile(repository, ref);
		if (refFile == null) {
			throw new GsException("Unable to update reference " + ref);
		}

		GsFileUtil.mkdirs(refFile.getParentFile());
		GsFileUtil.writeFileContents(refFile, commitId.toString().getBytes());
		return RefUpdate.Result.FORCED;
	}

	/**
	 * The loose file is removed first and then the packed entry, since a remaining packed-refs
	 * line would still resolve the reference.
	 */
	public static RefUpdate.Result doDelete(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		File refFile = GsUpdateRefRawUtils.getRefFile(repository, ref);
		if (refFile == null) {
			throw new GsException("Unable to delete reference " + ref);
		}

		GsFileUtil.deleteFile(refFile);
		GsUpdateRefRawUtils.excludeFromPackedRefs(repository, ref);

		return RefUpdate.Result.FORCED;
	}

	@Nullable
	private static File getRefFile(@NotNull GsRepository repository, @NotNull GsRef ref) {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		return repositoryArea.getRefFile(ref);
	}

	@NotNull
	private static File getPackedRefsFile(@NotNull GsRepository repository) {
		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		return repositoryArea.getPackedRefsFile();
	}

	@NotNull
	private static File getLockFile(@NotNull File file) {
		// Example: ".../packed-refs" gives ".../packed-refs.lock".
		return new File(file.getAbsolutePath() + ".lock");
	}

	@Nullable
	private static File getRefLockFile(@NotNull GsRepository repository, @NotNull GsRef ref) {
		File refFile = GsUpdateRefRawUtils.getRefFile(repository, ref);
		if (refFile == null) {
			return null;
		}

		return GsUpdateRefRawUtils.getLockFile(refFile);
	}

	@NotNull
	private static File getPackedRefsLockFile(@NotNull GsRepository repository) {
		File packedRefsFile = GsUpdateRefRawUtils.getPackedRefsFile(repository);
		return GsUpdateRefRawUtils.getLockFile(packedRefsFile);
	}

	/**
	 * createNewFile creates the file only when it is absent and does so atomically, so it returns
	 * false when the lock is already held. Parent directories are made first so locks for
	 * references in directories that do not exist yet can be created.
	 */
	private static boolean tryLockFile(@NotNull File refLockFile) throws GsException {
		GsFileUtil.mkdirs(refLockFile.getParentFile());

		try {
			return refLockFile.createNewFile();
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	private static void excludeFromPackedRefs(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		GsRawRef rawRef = ref.toRawRef();

		File packedRefsFile = GsUpdateRefRawUtils.getPackedRefsFile(repository);
		String packedRefsContentsString = new String(GsFileUtil.readFully(packedRefsFile));
		String packedRefsContentsStringRefExcluded = GsUpdateRefRawUtils.excludeRefFromPackedRefContents(rawRef, packedRefsContentsString);
		// Null means packed-refs has no line for this reference, so the file is left untouched.
		if (packedRefsContentsStringRefExcluded == null) {
			return;
		}

		GsFileUtil.writeFileContents(packedRefsFile, packedRefsContentsStringRefExcluded.getBytes());
	}

	@Nullable
	private static String excludeRefFromPackedRefContents(@NotNull GsRawRef rawRef, @NotNull String packedRefsContentsString) {
		// Every line is copied except the one naming the reference and the "^" peeled lines right
		// after it, and each kept line gets a trailing newline. Example: "# pack-refs", "<id>
		// refs/tags/v1", "^<id2>", "<id3> refs/heads/x", with refs/tags/v1 excluded, gives "#
		// pack-refs\n<id3> refs/heads/x\n".
		String[] lines = packedRefsContentsString.split("\n");
		boolean found = false;
		boolean peeledOfExcluded = false;

		StringBuilder stringBuilder = new StringBuilder();
		for (String line : lines) {
			if (GsUpdateRefRawUtils.corresponds(line, rawRef)) {
				found = true;
				peeledOfExcluded = true;
			} else if (!(peeledOfExcluded && line.startsWith("^"))) {
				peeledOfExcluded = false;
				stringBuilder.append(line).append('\n');
			}
		}

		if (!found) {
			return null;
		}

		return stringBuilder.toString();
	}

	private static boolean corresponds(@NotNull String line, @NotNull GsRawRef rawRef) {
		// Header lines such as the "# pack-refs with:" line never match.
		if (line.startsWith("#")) {
			return false;
		}

		// a packed-refs line starts with a 40 character hash followed by a blank
		int packedRefsLinesPrefix = Constants.OBJECT_ID_STRING_LENGTH + " ".length();
		// The prefix is 41 characters, so "<id> refs/heads/master" yields "refs/heads/master". A
		// "^" peeled line is also 41 characters long and therefore never matches.
		if (line.length() <= packedRefsLinesPrefix) {
			return false;
		}

		String rawRefName = line.substring(packedRefsLinesPrefix).trim();
		return rawRefName.equals(rawRef.getRawName());
	}

}
