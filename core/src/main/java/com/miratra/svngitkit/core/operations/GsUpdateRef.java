package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public class for doing Ref manipulations
 */
public class GsUpdateRef extends GsOperation {
	@Nullable
	public static GsObjectId deleteRef(GsRepository repository, GsRef ref) throws GsException {
		return setRefToCommit(repository, ref, null, true);
	}

	/**
	 * Will update 'ref' to 'commit', if 'commit' == null - will delete 'ref'
	 *
	 * @return Old objectId or null if there was no such object before
	 * @throws com.miratra.svngitkit.core.exceptions.GsException
	 */
	@Nullable
	public static GsObjectId setRefToCommit(GsRepository repository, GsRef ref, GsObjectId commit, boolean detach) throws GsException {
		return setRefToCommit(repository, ref, commit, detach, null, null);
	}

	@Nullable
	public static GsObjectId setRefToCommit(GsRepository repository, GsRef ref, GsObjectId commit, boolean detach, PersonIdent reflogPersonIdent, String reflogMessage) throws GsException {
		try {
			// With detach true, a symbolic ref such as HEAD is overwritten itself instead of
			// updating its target. This is how HEAD gets detached.
			RefUpdate refUpdate = repository.getGitRepository().updateRef(ref.toRawRef().getRawName(), detach);

			ObjectId newObjectId = commit != null ? commit.toObjectId() : null;

			// The reflog message is set only when an ident is given. JGit appends the update
			// result to it.
			if (reflogPersonIdent != null) {
				refUpdate.setRefLogIdent(reflogPersonIdent);
				refUpdate.setRefLogMessage(reflogMessage, true);
			}

			RefUpdate.Result result;
			if (newObjectId == null) {
				// A null commit means deletion. It is forced so it also succeeds when the ref is
				// checked out or not merged.
				refUpdate.setForceUpdate(true);
				result = refUpdate.delete();
			}
			else {
				refUpdate.setNewObjectId(newObjectId);
				// Forced, so non-fast-forward moves are accepted and reported as FORCED.
				result = refUpdate.forceUpdate();
			}
			switch (result) {
				case FAST_FORWARD:
				case FORCED:
				case NEW:
				case NO_CHANGE:
					break;

				// Any other result, such as a lock failure or rejection, is raised as IOException
				// and wrapped in GsException.
				default:
					throw new IOException(
							"Could not update '" + ref + "' to " + commit);
			}

			return GsObjectId.fromObjectId(refUpdate.getOldObjectId());
		}
		catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	public static void setHeadToRef(GsRepository repository, GsRef ref) throws GsException {
		setRefToRef(repository, GsRef.HEAD, ref);
	}

	public static void setRef(GsRepository repository, GsRef ref, GsRefData refData) throws GsException {
		if (refData.isObjectId()) {
			setRefToCommit(repository, ref, refData.getObjectId(), false);
		}
		else if (refData.isRef()) {
			setRefToRef(repository, ref, refData.getRef());
		}
		else {
			// Ref data that is neither an object id nor a ref cannot be applied.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Tries to set 'refData' to 'ref.getLeaf()', trying to update branches which are checked out
	 * by equality of  contents in 'refData' and git HEAD
	 *
	 * @param repository Repository where the update takes place
	 * @param ref Ref which leads to object which should be updated, will be converted to leaf.
	 * @param refData Data which should be applied to leaf.
	 * @param gitToolKit GitToolKit instance which provides work tree update.
	 */
	public static void setLeafSafely(@NotNull GsRepository repository, @NotNull GsRef ref, @NotNull GsRefData refData, @NotNull IGsGitToolKit gitToolKit) throws GsException {
		// Resolving to the leaf first makes a symbolic ref update the branch it points to, not the
		// symbolic ref.
		ref = getLeaf(repository, ref);
		setRefSafely(repository, ref, refData, gitToolKit);
	}

	public GsUpdateRef(GsRepository repository, GsRef ref, GsObjectId newObjectId) {
		super(repository);

		this.ref = ref;
		this.newObjectId = newObjectId;
	}

	@Override
	public void doRun(IGsProgress progress) throws GsException {
		setRefToCommit(repository, ref, newObjectId, false);
	}

	@Override
	protected void checkParams() throws GsException {
		// A null newObjectId is allowed. doRun then deletes the ref.
		GsAssert.assertTrue(ref != null);
	}

	private static void setRefSafely(@NotNull GsRepository repository, @NotNull GsRef ref, @NotNull GsRefData refData, @NotNull IGsGitToolKit gitToolKit) throws GsException {
		// The work tree is updated before the ref moves. Otherwise the checked-out branch would
		// point to the new commit while files still match the old one.
		updateRefIfRequired(repository, ref, refData, gitToolKit);
		setRef(repository, ref, refData);
	}

	private static GsRef getLeaf(GsRepository repository, GsRef ref) throws GsException {
		Ref leaf = getLeaf(repository.getGitRepository(), ref);
		if (leaf == null) {
			return ref;
		}
		String leafName = leaf.getName();
		return GsRawRef.forRawName(leafName).toRef();
	}

	/**
	 * Checks if 'ref' leads to the same leaf as HEAD.
	 * If it does and the tree of HEAD differs from the tree of 'refData',
	 * HEAD is detached, the work tree is checked out to 'refData' and HEAD is restored.
	 *
	 * @param repository Repository
	 * @param ref Ref which should get 'refData'
	 * @param refData Data which should be applied to HEAD
	 * @param gitToolKit GitToolKit instance which provides work tree update.
	 * @throws GsException On any error
	 */
	private static void updateRefIfRequired(@NotNull GsRepository repository, @NotNull GsRef ref, @NotNull GsRefData refData, @NotNull IGsGitToolKit gitToolKit) throws GsException {
		if (!isHead(repository, ref)) {
			return;
		}

		GsObjectId headId = repository.resolveRefNotNull(GsRef.HEAD);

		// Identical trees leave the work tree content unchanged, so no checkout is needed.
		if (objectsHaveSameTrees(repository, new GsRefData(headId), refData)) {
			return;
		}

		gitToolKit.checkForRebasePossibility(repository);
		// The backup is taken before detaching, so HEAD gets back its symbolic target rather than
		// the bare commit id.
		GsRefData backupHeadData = repository.resolveRefDataNotNull(GsRef.HEAD);

		// HEAD is detached first so the checkout moves only the work tree and not the branch. HEAD
		// is then relinked, and setRef moves the branch afterwards.
		makeHeadDetached(repository, headId);
		try {
			changeWorkTree(repository, refData, gitToolKit);
		} finally {
			restoreHead(repository, backupHeadData);
		}
	}

	private static boolean objectsHaveSameTrees(@NotNull GsRepository repository, @NotNull GsRefData refData1, @NotNull GsRefData refData2) throws GsException {
		GsObjectId treeId1 = GsRepositoryUtils.getTreeId(repository, refData1);
		GsObjectId treeId2 = GsRepositoryUtils.getTreeId(repository, refData2);

		return treeId1.equals(treeId2);
	}

	private static void makeHeadDetached(@NotNull GsRepository repository, @NotNull GsObjectId headId) throws GsException {
		setRefToCommit(repository, GsRef.HEAD, headId, true);
	}

	private static void restoreHead(@NotNull GsRepository repository, @NotNull GsRefData backupHeadData) throws GsException {
		setRef(repository, GsRef.HEAD, backupHeadData);
	}

	private static void changeWorkTree(@NotNull GsRepository repository, @NotNull GsRefData refData, @NotNull IGsGitToolKit gitToolKit) throws GsException {
		try {
			gitToolKit.checkout(repository, refData, true);
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	private static boolean isHead(@NotNull GsRepository repository, @NotNull GsRef ref) throws GsException {
		Repository gitRepository = repository.getGitRepository();

		Ref leafToUpdate = getLeaf(gitRepository, ref);
		Ref headLeaf = getLeaf(gitRepository, GsRef.HEAD);

		// Equal leaves mean the ref is the checked-out branch or HEAD itself.
		return headLeaf.equals(leafToUpdate);
	}

	private static Ref getLeaf(Repository gitRepository, GsRef ref) throws GsException {
		Ref refToUpdate;
		try {
			refToUpdate = gitRepository.getRef(ref.toRawRef().getRawName());
		} catch (IOException e) {
			throw GsException.wrap(e);
		}

		return refToUpdate != null ? refToUpdate.getLeaf() : null;
	}

	private static void setRefToRef(GsRepository repository, GsRef ref, GsRef anotherRef) throws GsException {
		try {
			if (anotherRef == ref) {
				return;
			}
			RefUpdate head = repository.getGitRepository().updateRef(ref.toRawRef().getRawName());

			RefUpdate.Result result = head.link(anotherRef.toRawRef().getRawName());
			switch (result) {
				case FAST_FORWARD:
				case FORCED:
				case NEW:
				case NO_CHANGE:
					break;

				default:
					throw new IOException("Could not update HEAD to " + anotherRef);
			}
		}
		catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	private final GsRef ref;
	private final GsObjectId newObjectId;
}
