/*
 * Implements the git toolkit directly on JGit. Option, file-system, executable-bit and symlink
 * queries are forwarded to the options provider. rebase and an index-only checkout are implemented
 * here, mergeTree is handed to IGsMergeToolKit.FAIL, and the other repository operations throw
 * UnsupportedOperationException. rebase collects the commits reachable from HEAD but not from
 * upstream and replays them oldest first onto the target through rebaseOneCommit. It then moves
 * HEAD to the last replayed commit and calls checkout to rebuild the index from that commit's
 * tree.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GsNaiveToolKit implements IGsGitToolKit {
  private final IGsRepositoryOptionsProvider repositoryOptionsProvider;

  public GsNaiveToolKit(@NotNull IGsRepositoryOptionsProvider repositoryOptionsProvider) {
    this.repositoryOptionsProvider = repositoryOptionsProvider;
  }

  public boolean isUnicodeGitVersion() {
    return true;
  }

  public boolean getBooleanValue(final GsRepository repository, final String section, final String name, boolean defaultValue) throws GsException {
    return repositoryOptionsProvider.getBooleanValue(repository, section, name, defaultValue);
  }

  public FS getFS() {
    return repositoryOptionsProvider.getFS();
  }

  public boolean detectExecutableBitSupported(File gitRoot) {
    return repositoryOptionsProvider.detectExecutableBitSupported(gitRoot);
  }

  public boolean detectSymlinksSupported(File gitRoot) {
    return repositoryOptionsProvider.detectSymlinksSupported(gitRoot);
  }


  public void checkForRebasePossibility(GsRepository repository) throws GsException {
    throw new UnsupportedOperationException();
  }

  public void commit(GsRepository repository, String message) throws IOException, GsException {
    throw new UnsupportedOperationException();
  }

  public void copyObjectDb(final GsRepository sourceRepository, final GsRepository targetRepository) {
    throw new UnsupportedOperationException();
  }

  public void repack(final GsRepository repository, final boolean removeRedundantPacks, final boolean createSinglePack) throws GsException {
    throw new UnsupportedOperationException();
  }

  public void abortRebase(GsRepository repository) throws IOException, GsException {
    throw new UnsupportedOperationException();
  }

  public void rebase(GsRepository repository, @Nullable GsRefData branch, GsObjectId upstream, final GsObjectId targetId) throws IOException, GsException {
    // The repository is reloaded first, so HEAD is resolved from its current on-disk state.
    repository.reload();
    final Repository gitRepository = repository.getGitRepository();

    final GsObjectId headId = repository.resolveRefNotNull(GsRef.HEAD);
    final RevWalk revWalk = new RevWalk(gitRepository);
    try {
      final RevCommit headRevCommit = revWalk.lookupCommit(GsObjectId.toObjectId(headId));
      final RevCommit targetCommit = repository.mapCommit(targetId);
      final ObjectId targetTreeId = targetCommit.getTree();

      final boolean mergeNeeded;
      revWalk.reset();
      revWalk.markStart(headRevCommit);

      // If upstream is null and the assertion lets execution continue, every ancestor of HEAD is
      // replayed and no merge is attempted.
      GsAssert.assertNotNull(upstream);
      if (upstream != null) {
        final RevCommit upstreamRevCommit = revWalk.lookupCommit(GsObjectId.toObjectId(upstream));
        // Marking upstream as uninteresting limits the walk to commits reachable from HEAD but not
        // from upstream.
        revWalk.markUninteresting(revWalk.parseCommit(upstreamRevCommit));

        // A merge is only needed when the target's tree differs from upstream's tree. If they are
        // equal, each replayed commit can keep its own tree.
        mergeNeeded = checkIfMergeNeeded(targetTreeId, upstreamRevCommit.getTree().getId());
      }
      else {
        mergeNeeded = false;
      }
      revWalk.setRevFilter(RevFilter.ALL);
      final List<RevCommit> commits = new ArrayList<RevCommit>();
      // Commits are stored in the order the walk yields them, and the replay loop below reads the
      // list from its end.
      for (RevCommit revCommit : revWalk) {
        final RevCommit commit = repository.mapCommit(GsObjectId.fromObjectId(revCommit.getId()));
        commits.add(commit);
      }

      // With no commits to replay, HEAD simply moves to the target.
      ObjectId resultingHeadId = GsObjectId.toObjectId(targetId);
      if (commits.size() > 0) {
        RevCommit parentCommit = targetCommit;
        // replay commits oldest first on top of the target
        for (int i = commits.size() - 1; i >= 0; i--) {
          final RevCommit commit = commits.get(i);
          // Each new commit becomes the parent of the next. For walk output [C3, C2, C1], C1' is
          // built on the target, C2' on C1', and C3' on C2'.
          parentCommit = rebaseOneCommit(repository, commit, parentCommit, mergeNeeded);
        }
        resultingHeadId = parentCommit;
      }

      // HEAD is updated before the index is rebuilt. A merge failure earlier throws before this
      // line, so HEAD is left unchanged.
      new GsUpdateRef(repository, GsRef.HEAD, GsObjectId.fromObjectId(resultingHeadId)).run(IGsProgress.DUMMY);
      checkout(repository, new GsRefData(GsObjectId.fromObjectId(resultingHeadId)), false);
    } finally {
      revWalk.dispose();
    }
  }

  /**
   * Only a head given as an object id is handled; any other kind of head throws. force is not
   * read. The index is replaced with the commit's tree, and working tree files are not touched in
   * this method.
   */
  public void checkout(final GsRepository repository, @NotNull final GsRefData head, final boolean force) throws GsException {
    if (head.isObjectId()) {
      try {
        final GsObjectId treeId = repository.treeIdByCommitId(head.getObjectId());

        final Repository gitRepository = repository.getGitRepository();

        final DirCache dirCache = new DirCache(gitRepository.getIndexFile(), gitRepository.getFS());
        // The index is locked for the whole rebuild, and the finally block releases the lock even
        // if building or writing fails.
        dirCache.lock();
        try {
          final DirCacheBuilder dirCacheBuilder = dirCache.builder();
          final ObjectReader reader = gitRepository.getObjectDatabase().newReader();
          try {
            // The empty path prefix places the tree's entries at the top level of the index.
            dirCacheBuilder.addTree("".getBytes(), 0, reader, GsObjectId.toObjectId(treeId));
            dirCacheBuilder.finish();
          } finally {
            GsJGitUtil.release(reader);
          }
          dirCache.write();
          // write only produces the new index content; commit is what makes it replace the
          // existing index file.
          dirCache.commit();
        } finally {
          dirCache.unlock();
        }
      } catch (IOException ex) {
        throw GsException.wrap(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  private boolean checkIfMergeNeeded(final ObjectId tree1, final ObjectId tree2) {
    return !tree1.equals(tree2);
  }

  private RevCommit rebaseOneCommit(final GsRepository repository, final RevCommit commit, final RevCommit parentCommit, final boolean mergeNeeded) throws IOException, GsException {
    // The parent array is cloned so that replacing the first parent does not change the original
    // commit's array. A root commit gets the new parent as its only parent, and a merge commit
    // keeps its other parents.
    ObjectId[] parentIds = commit.getParents().clone();
    if (parentIds.length == 0) {
      parentIds = new ObjectId[]{parentCommit};
    } else {
      parentIds[0] = parentCommit;
    }
    final CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(commit);
    if (mergeNeeded) {
      // A two-way merge of the new parent and the original commit produces the tree. If it does
      // not succeed, an exception is thrown, but commits already replayed stay in the object
      // database.
      final Merger merger = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE.newMerger(repository.getGitRepository());
      final boolean mergeResult = merger.merge(new ObjectId[]{parentCommit, commit});
      if (!mergeResult) {
        throw new GsException("Couldn't merge commits: " + parentCommit + " and " + commit);
      }
      final ObjectId objectId = merger.getResultTreeId();
      // Without a merge, the commit keeps whatever tree createCommitBuilder set from the original
      // commit.
      commitBuilder.setTreeId(objectId);
    }
    commitBuilder.setParentIds(parentIds);
    final GsObjectId committedId = repository.commit(commitBuilder);
    return repository.mapCommit(committedId);
  }

  public void mergeTree(final GsRepository dir, final List<GsObjectId> commits) throws GsException, IOException {
    // Tree merging is not implemented here; the call goes to the FAIL merge toolkit.
    IGsMergeToolKit.FAIL.mergeTree(dir, commits);
  }
}
