/*
 * Handles refs that the mirror keeps out of synchronization. A task named "unsynced-remove"
 * deletes each requested ref from the Git repository, and one named "unsynced-restore" moves each
 * requested ref back to its target name. runSecurely builds the restore set from the user's choice
 * plus every other unsynced ref whose commit is reachable from it, and records a creation delta
 * per restored target in refDeltas. postRunSecurely must run afterwards on the same instance: it
 * hands those deltas to a scheduled "push" task when INSTALLED, or to a direct repository refresh
 * when PAUSED.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.SgUnsyncedRef;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;

public class SgHandleUnsyncedRefTask extends SgRepositoryTask {

	/**
	 * Filled by runSecurely and consumed by postRunSecurely; being a HashSet, equal deltas for the
	 * same target and commit are kept once.
	 */
	private final Set<TsRefDelta> refDeltas = new HashSet<TsRefDelta>();
	
	protected SgHandleUnsyncedRefTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope,
            long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
		super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
	}

	@Override
	public boolean shouldCancel(SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
		return false;
	}

	@Override
	protected EnumSet<SgMirrorStage> getApplicableStages() {
		// The stage also decides below whether refs are renamed here (PAUSED) or only reported for
		// synchronization (INSTALLED).
		return EnumSet.of(
				SgMirrorStage.INSTALLED,
				SgMirrorStage.PAUSED
		);
	}

	@Override
	protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
		super.runSecurely(data);
		
		// Commands are read from user settings, which super.runSecurely merges from the task
		// parameters, so the super call must come first; a null or empty array ends the task with
		// no effect.
		SgUnsyncedRef[] refs = getUserSettings().get(SgMirrorOption.UNSYNCED_REFS_COMMANDS);
		if (refs == null || refs.length == 0) return;
		
		// Closed in the finally block even when an SgException aborts the loop.
		Repository gitRepository = getMirrorService().createGitRepository(getRepositoryDirectory());
		try {
			final Set<SgUnsyncedRef> refsToRestore = new HashSet<SgUnsyncedRef>();
			for (SgUnsyncedRef ref : refs) {
				// The task name picks the action, and any other name makes the loop do nothing.
				// Removals happen one by one, so a failure on a later ref leaves earlier deletions
				// in place.
				if ("unsynced-remove".equals(getName())) {
					removeReference(gitRepository, ref.getRef());
				} else if ("unsynced-restore".equals(getName())) {
					// An existing target aborts the whole restore before any rename is done, since
					// renaming only starts after this loop.
					if (gitRepository.getRef(ref.getTargetRef()) != null) {
						throw new SgException("Reference '" + ref.getTargetRef() + "' already exists");
					}
					// Duplicates are detected through SgUnsyncedRef equality, so a ref listed
					// twice is logged once.
					if (!refsToRestore.contains(ref)) {
						refsToRestore.add(ref);
						TsLogger.getLogger().info("ref '" + ref.getRef() + "' explicitly included into restore set.");
					}
				}
			}
			
			if (!refsToRestore.isEmpty()) {
				setProgressMessage("Collecting references to restore...", 100);
				
				// keep adding unsynced refs reachable from the restore set until nothing changes
				final SgUnsyncedRef[] allUnsyncedRefs = data.get(SgMirrorOption.UNSYNCED_REFS);
				boolean updated;
				do {
					updated = false;
					for (SgUnsyncedRef unsyncedRef : allUnsyncedRefs) {
						// A candidate qualifies only if it is not yet in the set and its target
						// exists neither by its own flag nor in the repository.
						if (!refsToRestore.contains(unsyncedRef) && !unsyncedRef.targetExists() && gitRepository.getRef(unsyncedRef.getTargetRef()) == null) {
							// Reachability is tested against the set as it grows within this pass.
							// The outer loop stops after the first pass that adds nothing, which
							// must come because each extra pass adds at least one ref from a
							// finite array.
							if (isReachableFromAny(gitRepository, refsToRestore, unsyncedRef)) {
								refsToRestore.add(unsyncedRef);
								TsLogger.getLogger().info("ref '" + unsyncedRef.getRef() + "' implicitly included into restore set.");
								updated = true;
							}
						}
					}
					if (!updated) {
						TsLogger.getLogger().info("no more referenced to consider");
					}
				} while (updated);
				
				setProgressMessage("Restoring references...", 100);
				for (SgUnsyncedRef refToRestore : refsToRestore) {
					// restore only when paused. When installed, synchronization refresh will take care about it.
					if (getStage() == SgMirrorStage.PAUSED) {
						RefRename rename = gitRepository.renameRef(refToRestore.getRef(), refToRestore.getTargetRef());
						RefUpdate.Result renameResult = rename.rename();
						// A failed rename is logged and skipped, so no delta is recorded for that
						// ref.
						if (renameResult != RefUpdate.Result.RENAMED) {
							TsLogger.getLogger().info("failed to restore reference '" + refToRestore.getRef() + "', result: " + renameResult);
							continue;
						}
					}
					// When INSTALLED, this point is reached without any rename, and only the delta
					// reports the target.
					final TsRefDelta refDelta = createRenameRefDelta(refToRestore);
					if (refDelta != null) {
						refDeltas.add(refDelta);
					}
				}
			}
			
		} finally {
			gitRepository.close();
		}
		
		setMessage(null);
	}
	
	/**
	 * Walks the history from the commits of all refs in the set and returns true as soon as the
	 * target's commit is met. A target sharing a commit with a set member counts as reachable.
	 * When the commit is never found, the whole history is walked; an IOException is logged and
	 * treated as unreachable.
	 */
	private boolean isReachableFromAny(Repository gitRepository, Set<SgUnsyncedRef> from, SgUnsyncedRef target) {
		final ObjectId targetCommitId = ObjectId.fromString(target.getCommitId());
		
		final RevWalk rw = new RevWalk(gitRepository);
		Set<RevCommit> startCommits = new HashSet<RevCommit>();
		
		for (SgUnsyncedRef ref : from) {
			final RevCommit rc = rw.lookupCommit(ObjectId.fromString(ref.getCommitId()));
			if (rc != null) {
				startCommits.add(rc);
			}
		}
		
		try {
			rw.markStart(startCommits);
			// Only commit ids are compared, so commit bodies need not be kept.
			rw.setRetainBody(false);
			
			for (RevCommit rc : rw) {
				if (rc.getId().equals(targetCommitId)) {
					return true;
				}
			}
			
			return false;
		} catch (IOException e) {
			TsLogger.getLogger().info(e);
			return false;
		} finally {
			rw.dispose();	
		}
		
	}
	
	@Override
	protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
		super.postRunSecurely(data);
		
		if (!refDeltas.isEmpty()) {
			for (TsRefDelta refDelta : refDeltas) {
				TsLogger.getLogger().info("will send ref delta: " + refDelta);
			}
		}
		
		// When INSTALLED, deltas go to a new "push" task that first syncs with the deltas and then
		// runs a plain sync. When PAUSED, the refs were already renamed, so the service only
		// refreshes with the deltas.
		if (getStage() == SgMirrorStage.INSTALLED && !refDeltas.isEmpty()) {
			SgPushTaskParameters parameters =  SgPushTaskParameters.builder()
						.setRefDeltas(refDeltas)
						.setConsole(getMirrorService().getDummyConsole())
						.addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC_WITH_DELTAS)
						.addCommandFor(SgMirrorStage.INSTALLED, SgPushTaskParameters.Command.SYNC)
						.build();
			getScheduler().schedule(getScope(), "push", -1l, parameters);
		} else if (getStage() == SgMirrorStage.PAUSED && !refDeltas.isEmpty()) {
			getMirrorService().forceRepositoryRefresh(getRepository(), refDeltas);
		}
		
	}

	/**
	 * Builds a delta from the zero id to the ref's commit on the target name, describing the
	 * target as newly created. Returns null when the commit id fails to parse (the error is
	 * logged) or parses to null.
	 */
	private TsRefDelta createRenameRefDelta(SgUnsyncedRef ref) {
		try {
			final GsObjectId objectId = GsObjectId.fromString(ref.getCommitId());
			final GsRef targetRef = GsRef.forName(ref.getTargetRef());
			if (objectId == null) return null;
			return new TsRefDelta(targetRef, GsObjectId.zeroId(), objectId);
		} catch (GsFormatException e) {
			TsLogger.getLogger().info(e);
		}
		return null;
	}
	
	/**
	 * Throws SgException when the ref is missing, then force-deletes it and accepts only FORCED or
	 * FAST_FORWARD; any other result throws. An IOException is logged and rethrown, and a null
	 * RefUpdate leaves the ref untouched.
	 */
	private void removeReference(Repository gitRepository, String ref) throws IOException, SgException {
		try {
			if (gitRepository.getRef(ref) == null) {
				throw new SgException("'" + ref + "' does not exist");
			}
			
			RefUpdate refUpdate = gitRepository.updateRef(ref);
			if (refUpdate != null) {
				refUpdate.setForceUpdate(true);
				RefUpdate.Result result = refUpdate.delete();
				
				if (result != RefUpdate.Result.FORCED && result != RefUpdate.Result.FAST_FORWARD) {
					throw new SgException("Failed to delete reference: " + result);
				}
				TsLogger.getLogger().info("reference '" + ref + "' deleted, result: " + result);
			} 
		} catch (IOException e) {
			TsLogger.getLogger().info("failed to delete reference '" + ref + "'");
			TsLogger.getLogger().info(e);
			throw e;
		}
	}
}
