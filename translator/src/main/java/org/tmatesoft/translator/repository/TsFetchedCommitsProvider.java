/*
 * Builds a map from a (branch binding, revision) pair to the Git commit that commit metadata binds
 * to that branch and revision, but that the storage's commit bindings do not yet record for that
 * revision. Two factories fill the map in different ways. One scans all commit metadata held by
 * the storage. The other walks history back from the Git refs the layout binds and stops behind
 * commits already recorded. Both use the same test: a commit counts as recorded only when the
 * latest fetched revision is positive, the commit's revision is at most that, and the binding
 * lookup for its branch and exact revision names that commit id. The built provider only reads the
 * map, looking up single pairs or converting every entry into a commit binding.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TsException;

/**
 * Serves lookups from a map that is filled once by a factory; no method here adds to it
 * afterwards.
 */
public class TsFetchedCommitsProvider implements IGsFetchedCommitsProvider {

    @NotNull
    public static TsFetchedCommitsProvider createForRepositoryFromAllMappings(@NotNull GsRepository repository) throws TsException {

        // This factory needs a TsMetadataStorage, since getAllGitCommitsMetadata is called on that
        // type; any other storage implementation fails here with ClassCastException.
        final TsMetadataStorage metadataStorage = (TsMetadataStorage) repository.getMetadataStorage();
        final GsSvnRemoteConfig remoteConfig = GsAssert.assertNotNull(repository.getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT));
        final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        final Map<BranchRevision, GsObjectId> fetchedCommits = new HashMap<BranchRevision, GsObjectId>();

        try {

            final String uuid = remote.getRewrittenUuid();
            final long latestFetchedRevision = remote.getLatestFetchedRevision();
            final Map<GsObjectId, GsMetadataMessage> allGitCommitsMetadata = metadataStorage.getAllGitCommitsMetadata(latestFetchedRevision + 1);

            for (Map.Entry<GsObjectId, GsMetadataMessage> entry : allGitCommitsMetadata.entrySet()) {
                final GsObjectId commitId = entry.getKey();
                final GsMetadataMessage metadata = entry.getValue();
                final GsBranchBinding branchBinding = metadata.getBranchBinding(remoteConfig);
                if (branchBinding != null) {
                    final List<GsCommitBinding> commitBindings;
                    // A lookup is only worth doing for revisions already fetched: with latest
                    // fetched revision 10, metadata at revision 7 is checked, while revision 12,
                    // or any revision when nothing is fetched yet (latest 0), gets an empty list
                    // and so always counts as not recorded.
                    if (metadata.getRevision() <= latestFetchedRevision && latestFetchedRevision > 0) {
                        // Asks for bindings under the remote's uuid and the branch's ref name
                        // within the single revision range [r, r], both bounds inclusive, passing
                        // 1 as the final argument.
                        commitBindings = metadataStorage.getCommitBindings(uuid, branchBinding.getGitRef().getName(), new IGsMetadataStorage.RevisionRange(metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, 1));
                    } else {
                        commitBindings = Collections.emptyList();
                    }

                    // Entries that share a branch binding and revision overwrite each other, and
                    // HashMap iteration order decides which commit id is kept.
                    if(!containCommit(commitBindings, commitId)) {
                        fetchedCommits.put(new BranchRevision(metadata.getBranchBinding(remoteConfig), metadata.getRevision()), commitId);
                    }
                }
            }

        } catch (GsException e) {
            throw TsException.wrap(e);
        }

        return new TsFetchedCommitsProvider(fetchedCommits);
    }

    @NotNull
    public static TsFetchedCommitsProvider createForRepository(@NotNull GsRepository repository) throws TsException {

        final IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
        final GsSvnRemoteConfig remoteConfig = GsAssert.assertNotNull(repository.getRepositoryConfiguration().getRemoteConfig(GsSvnRemoteId.DEFAULT));
        final GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
        GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        String uuid;
        try {
            uuid = remote.getRewrittenUuid(false);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
        final Map<BranchRevision, GsObjectId> fetchedCommits = new HashMap<BranchRevision, GsObjectId>();
        // The walk is created outside the try so that the finally block can always dispose it,
        // whichever exception ends the method.
        final RevWalk revWalk = new RevWalk(repository.getGitRepository());
        revWalk.reset();
        try {
            long latestFetchedRevision = remote.getLatestFetchedRevision();

            Collection<GsRef> allGitRefs = repository.getAllGitRefs();
            for (GsRef ref : allGitRefs) {
                // Refs that the layout does not bind to a branch are neither used as start points
                // nor looked up in metadata.
                if (layout.bindingByGitBranch(ref) == null) {
                    continue;
                }

                final GsObjectId commitId = repository.resolveRefNotNull(ref);
                try {
                    // By default every bound ref tip starts the walk; a tip is skipped only when
                    // the storage already records that exact commit for its branch and revision.
                    boolean shouldMarkStart = true;
                    GsMetadataMessage metadata = metadataStorage.getMetadataFor(commitId);
                    if (metadata != null) {
                        GsBranchBinding branchBinding = metadata.getBranchBinding(remoteConfig);
                        if (branchBinding != null) {
                            final List<GsCommitBinding> commitBindings;
                            if (metadata.getRevision() <= latestFetchedRevision && latestFetchedRevision > 0) {
                                commitBindings = metadataStorage.getCommitBindings(uuid, branchBinding.getGitRef().getName(), new IGsMetadataStorage.RevisionRange(metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, 1));
                            } else {
                                commitBindings = Collections.emptyList();
                            }

                            if (containCommit(commitBindings, commitId)) {
                                shouldMarkStart = false;
                            }
                        }
                    }

                    if (shouldMarkStart) {
                        // parseCommit throws IncorrectObjectTypeException when the ref names
                        // something other than a commit; that case is ignored below, so such a ref
                        // simply adds no start point.
                        final RevCommit revCommit = revWalk.parseCommit(commitId.toObjectId());
                        revWalk.markStart(revCommit);
                    }
                } catch (IncorrectObjectTypeException e) {
                    /*noop*/
                } catch (IOException e) {
                    throw TsException.wrap(e);
                }
            }

            RevCommit revCommit;
            // Commits come out reachable from the start points; those without metadata or without
            // a binding for this remote are passed over, but the walk still continues through
            // their parents.
            while ((revCommit = revWalk.next()) != null) {
                final GsObjectId commitId = GsObjectId.fromObjectIdNotNull(revCommit);
                final GsMetadataMessage metadata = metadataStorage.getMetadataFor(commitId);
                if(metadata != null) {
                    final GsBranchBinding branchBinding = metadata.getBranchBinding(remoteConfig);
                    if (branchBinding != null) {
                        final List<GsCommitBinding> commitBindings;
                        if (metadata.getRevision() <= latestFetchedRevision && latestFetchedRevision > 0) {
                            commitBindings = metadataStorage.getCommitBindings(uuid, branchBinding.getGitRef().getName(), new IGsMetadataStorage.RevisionRange(metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, metadata.getRevision(), IGsMetadataStorage.BoundKind.INCLUDING, 1));
                        } else {
                            commitBindings = Collections.emptyList();
                        }

                        if (containCommit(commitBindings, commitId)) {
                            // In JGit the uninteresting flag carries to ancestors, so history
                            // reached later behind an already recorded commit is not yielded.
                            revWalk.markUninteresting(revCommit);
                        } else {
                            // The key uses the binding from the commit's own metadata, not from
                            // the ref the walk started at, so a commit reached through one ref can
                            // be stored under a different branch.
                            fetchedCommits.put(new BranchRevision(branchBinding, metadata.getRevision()), commitId);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        } catch (GsException e) {
            throw TsException.wrap(e);
        } finally {
            revWalk.dispose();
        }

        return new TsFetchedCommitsProvider(fetchedCommits);
    }

    @NotNull
    private final Map<BranchRevision, GsObjectId> fetchedCommits;

    /**
     * Keeps the caller's map itself, so later changes to that map are seen by lookups here.
     */
    public TsFetchedCommitsProvider(@NotNull Map<BranchRevision, GsObjectId> fetchedCommits) {
        this.fetchedCommits = fetchedCommits;
    }

    @Override
    public GsObjectId getFetchedCommit(@NotNull GsBranchBinding branchBinding, long revision) throws GsException {
        // Yields null when no commit was collected for that pair.
        return fetchedCommits.get(new BranchRevision(branchBinding, revision));
    }

    @Override
    public void markFetchedCommitNotNecessary(@NotNull GsObjectId commitId, @NotNull GsBranchBinding currentBranchBinding, long revision) throws GsException {
    }

    public List<GsCommitBinding> getCommitBindings() {
        // One binding per map entry, named by the branch's Git ref name; the list order follows
        // HashMap iteration and is not defined.
        final List<GsCommitBinding> commitBindings = new ArrayList<GsCommitBinding>(fetchedCommits.size());
        for (Map.Entry<BranchRevision, GsObjectId> entry : fetchedCommits.entrySet()) {
            final BranchRevision branchRevision = entry.getKey();
            final GsObjectId commitId = entry.getValue();
            commitBindings.add(new GsCommitBinding(
                                branchRevision.branchBinding.getGitRef().getName(),
                                branchRevision.revision,
                                commitId
                ));
        }
        return commitBindings;
    }

    /**
     * Linear scan comparing commit ids with equals; an empty list always gives false, which is how
     * unfetched revisions end up counted as not recorded.
     */
    private static boolean containCommit(@NotNull List<GsCommitBinding> commitBindings, @NotNull GsObjectId commitId) {
        for (GsCommitBinding commitBinding : commitBindings) {
            if(commitId.equals(commitBinding.getCommitId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Map key pairing a branch binding with a revision; two keys match only when both parts are
     * equal.
     */
    private static class BranchRevision {
        private final GsBranchBinding branchBinding;
        private final long revision;

        public BranchRevision(GsBranchBinding branchBinding, long revision) {
            this.branchBinding = branchBinding;
            this.revision = revision;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BranchRevision that = (BranchRevision) o;

            if (revision != that.revision) return false;
            // A null branch binding is allowed and matches only another null.
            if (branchBinding != null ? !branchBinding.equals(that.branchBinding) : that.branchBinding != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = branchBinding != null ? branchBinding.hashCode() : 0;
            // Folds the 64-bit revision into 32 bits: for revision 5 the high half is 0, so the
            // hash is 31 * bindingHash + 5.
            result = 31 * result + (int) (revision ^ (revision >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "BranchRevision{" +
                    "branchBinding=" + branchBinding +
                    ", revision=" + revision +
                    '}';
        }
    }

}
