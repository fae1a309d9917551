/*
 * Implements the apply strategy used when no callback is supplied. Path, file and file-system
 * questions go to an IgnoreRules delegate, and the main work is rebasing. rebaseCommits collects
 * the commits reachable from HEAD but not from firstRebased. It replays them oldest first onto
 * lastNew through replayCommit, moves HEAD's branch to the final copy, and rebuilds the index from
 * that commit with writeIndex. The merge-reset hook and the other unsupported hooks throw
 * UnsupportedOperationException. applyAll hands items to the shared Dispatcher.
 */
package com.miratra.svngitkit.core.model;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.ValidationException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.DeltaConsumer;
import com.miratra.svngitkit.core.internal.GitBridgeUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ResourceUtil;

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
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;

class CommitRewriter implements ApplyStrategy {

    /**
     * Answers every path, file and file-system query below; each of those methods dereferences it.
     */
    private final IgnoreRules delegate;

    public CommitRewriter(IgnoreRules delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    @Override
    public boolean matchesPath(GitSvnRepository context, String path, String compare, boolean isDirectory) {
        return delegate.matches(context, path, compare, isDirectory);
    }

    @Override
    public FS getFileSystem() {
        return delegate.getFileSystem();
    }

    @Override
    public boolean accepts(File file) {
        return delegate.accepts(file);
    }

    @Override
    public boolean acceptsDirectory(File directory) {
        // Directories go through the same accepts check as files, so the delegate decides for
        // both.
        return delegate.accepts(directory);
    }

    @Override
    public void resetMerge(GitSvnRepository context) {
        // RefWriter.updateIfChanged calls this before rewriting the index for a changed HEAD tree,
        // so with this strategy that step ends in this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsupportedByName(GitSvnRepository context, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsupportedPair(GitSvnRepository context, GitSvnRepository other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsupportedFlags(GitSvnRepository context, boolean committed, boolean pushed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsupported(GitSvnRepository context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rebaseCommits(GitSvnRepository context, DeltaConsumer newBase, CommitId firstRebased, CommitId lastNew) throws CoreException, IOException {
        context.reopenRepository();

        final Repository repository = context.getRepository();

        // HEAD is the old tip: the walk starts there, and the commits on it not reachable from
        // firstRebased are the ones copied.
        final CommitId head = context.getCommitId(SvnNode.HEAD);
        final RevWalk revWalk = new RevWalk(repository);
        try {
            final RevCommit lastOld = revWalk.lookupCommit(CommitId.toObjectId(head));
            final RevCommit lastNewCommit = context.getCommit(lastNew);

            final RevTree lastNewTree = lastNewCommit.getTree();

            // The walk has so far served only for lookups; reset clears that state before the
            // start point is marked.
            revWalk.reset();
            revWalk.markStart(lastOld);

            Assertions.assertNotNull(firstRebased);

            // addFile is true when lastNew's tree differs from firstRebased's tree, and every
            // replayed commit then gets a merged tree. When both trees are equal, the copies keep
            // their copied trees and only their parents change.
            boolean addFile = false;
            if (firstRebased != null) {
                final RevCommit firstRebasedCommit = revWalk.lookupCommit(CommitId.toObjectId(firstRebased));
                // Marking firstRebased uninteresting drops it and all its ancestors, so only
                // commits added on top of it are collected.
                revWalk.markUninteresting(revWalk.parseCommit(firstRebasedCommit));

                final RevTree firstRebasedTree = firstRebasedCommit.getTree();
                addFile = differs(lastNewTree, firstRebasedTree.getId());
            }

            revWalk.setRevFilter(RevFilter.ALL);

            final List<RevCommit> commitIds = new ArrayList<>();
            for (final RevCommit commit : revWalk) {
                commitIds.add(context.getCommit(CommitId.fromObjectId(commit.getId())));
            }

            // With nothing to replay, for example when HEAD equals firstRebased, last stays
            // lastNew and HEAD's branch simply moves there.
            ObjectId last = CommitId.toObjectId(lastNew);
            if (commitIds.size() > 0) {
                RevCommit parent = lastNewCommit;
                // The walk yields newer commits before older ones, so the list is read from its
                // end and each copy becomes the parent of the next. Example: history F-A-B with
                // HEAD at B and firstRebased F gives the list [B, A], replayed as A' on lastNew,
                // then B' on A'.
                for (int i = commitIds.size() - 1; i >= 0; --i) {
                    final RevCommit commitId = commitIds.get(i);
                    parent = replayCommit(context, commitId, parent, addFile);
                }
                last = parent;
            }
            // The false detach flag means that when HEAD is symbolic, the branch it points to
            // moves, not HEAD itself.
            new RefWriter(context, SvnNode.HEAD, CommitId.fromObjectId(last)).run(Visitor.DEFAULT);
            // The index is rebuilt from the new HEAD's commit so it matches the rewritten tip.
            writeIndex(context, new DeltaConsumer(CommitId.fromObjectId(last)), false);
        } finally {
            revWalk.dispose();
        }
    }

    @Override
    public void writeIndex(GitSvnRepository context, DeltaConsumer state, boolean force) throws CoreException {
        // Only a state holding a commit id can be written; a state holding only a ref is rejected.
        if (!state.hasCommitId()) {
            throw new UnsupportedOperationException();
        }
        try {
            // The commit id is turned into its tree id, and that tree becomes the whole content of
            // the new index.
            final CommitId commitId = context.getTreeId(state.getCommitId());
            final Repository repository = context.getRepository();

            // A fresh DirCache is built rather than read, so the old index entries are replaced,
            // not merged.
            final DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
            dirCache.lock();
            try {
                final DirCacheBuilder dirCacheBuilder = dirCache.builder();

                final ObjectReader reader = repository.getObjectDatabase().newReader();
                try {
                    // The empty prefix places the tree's entries at the repository root.
                    dirCacheBuilder.addTree("".getBytes(), 0, reader, CommitId.toObjectId(commitId));
                    dirCacheBuilder.finish();
                } finally {
                    ResourceUtil.closeQuietly(reader);
                }

                // write puts the new index into a lock file and commit makes it the index; unlock
                // in finally drops the lock if either step fails.
                dirCache.write();
                dirCache.commit();
            } finally {
                dirCache.unlock();
            }
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    /**
     * True when the two ids differ, which tells rebaseCommits that replayed commits need merged
     * trees.
     */
    private boolean differs(ObjectId firstRebasedTree, ObjectId objectId2) {
        return !firstRebasedTree.equals(objectId2);
    }

    private RevCommit replayCommit(GitSvnRepository context, RevCommit commitId, RevCommit parent, boolean mergeRequired) throws CoreException, IOException {
        // The first parent is swapped for the new base while further parents, such as a merge's
        // second parent, are kept. A root commit gets the new base as its only parent.
        final ObjectId[] parents = commitId.getParents();
        final ObjectId newParents[];
        if (parents.length == 0) {
            newParents = new ObjectId[]{parent};
        } else {
            newParents = parents.clone();
            newParents[0] = parent;
        }
        // The builder carries the original commit's data; without a merge it keeps whatever tree
        // copyCommit set.
        final CommitBuilder builder = GitBridgeUtils.copyCommit(commitId);
        if (mergeRequired) {
            // The in-core two-way merge combines the new parent with the original commit without
            // touching the work tree; a conflict makes merge return false.
            final Merger merger = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE.newMerger(context.getRepository());

            if (!merger.merge(new ObjectId[]{parent, commitId})) {
                throw new CoreException("Couldn't merge commits: " + parent + " and " + commitId);
            }

            builder.setTreeId(merger.getResultTreeId());
        }
        builder.setParentIds(newParents);

        // The new commit is written through the context and read back, so the next replay step can
        // use it as a RevCommit parent.
        final CommitId commit = context.insertCommit(builder);

        return context.getCommit(commit);
    }

    @Override
    public void applyAll(GitSvnRepository context, List items) throws ValidationException {
        Dispatcher.INSTANCE.apply(context, items);
    }
}
