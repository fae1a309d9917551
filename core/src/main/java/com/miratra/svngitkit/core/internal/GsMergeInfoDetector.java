/*
 * Computes the svn:mergeinfo value to send with a Git commit pushed to Subversion. New merge info
 * comes from two sources. One is the cherry-pick data stored for the commit. The other applies
 * when the commit has several parents and a branch binding is given: it takes the SVN revisions in
 * each later parent's history up to the merge base, plus the svn:mergeinfo those parents already
 * carry in SVN. The result is combined with the property read from SVN at the latest fetched
 * ancestor, and by default the revisions of the first parent's own history are then removed.
 * Revision lists are compacted per branch by joining ranges that are separated only by revisions
 * that branch never had.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.log.IGsIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsMergeInfoDetector {
    private final GsRepository repository;
    private final GsSvnRemote remote;
    private final GsObjectId commitId;
    /**
     * May be null; then merge history adds nothing and only cherry-pick data can produce new merge
     * info.
     */
    private final GsBranchBinding branchBinding;

    /**
     * Set to true in the constructor, so the branch's own history is subtracted unless a caller
     * turns this off.
     */
    private boolean excludeNaturalHistory;

    /**
     * Lazy caches: naturalHistory, commit and urlPrefix are each looked up on first use and reused
     * for the life of this instance, which serves the single commitId.
     */
    private List<RevCommit> naturalHistory;
    private RevCommit commit;
    private String urlPrefix;

    public GsMergeInfoDetector(GsRepository repository, GsSvnRemote remote, GsBranchBinding branchBinding, GsObjectId commitId) {
        this.repository = repository;
        this.remote = remote;
        this.commitId = commitId;

        this.branchBinding = branchBinding;

        this.excludeNaturalHistory = true;
    }

    public void setExcludeNaturalHistory(boolean excludeNaturalHistory) {
        this.excludeNaturalHistory = excludeNaturalHistory;
    }

    private boolean isExcludeNaturalHistory() {
        return excludeNaturalHistory;
    }

    /**
     * Returns null when neither cherry-pick data nor merge history yields anything, so no update
     * is produced. Otherwise the new info is combined with what SVN already holds before the
     * natural-history subtraction, so inherited entries are filtered as well.
     */
    @Nullable
    public GsMergeInfoUpdate getMergeInfoUpdate() throws GsException {
        GsMergeInfo mergeInfo = getNewMergeInfo();

        if (mergeInfo == null) {
            return null;
        }

        GsMergeInfo existingMergeInfo = getExistingMergeInfo();
        // The update sets the whole property value, so entries already stored in SVN must be
        // carried over here or they would be dropped.
        mergeInfo = mergeInfo.combine(existingMergeInfo);

        if (isExcludeNaturalHistory()) {
            mergeInfo = excludeNaturalHistory(mergeInfo);
        }

        return new GsMergeInfoUpdate(mergeInfo);
    }

    /**
     * The history part is null for a commit with at most one parent or when no branch binding was
     * given; the cherry-pick part is looked up for this exact commit.
     */
    @Nullable
    public GsMergeInfo getNewMergeInfo() throws GsException {
        GsMergeInfo cherryPickMergeInfo = getCherryPickMergeInfo();
        GsMergeInfo historyMergeInfo = getNewMergeInfoFromHistory();

        return GsMergeInfo.combine(cherryPickMergeInfo, historyMergeInfo);
    }

    /**
     * Works on a TreeMap copy, so the caller's map is not modified and paths are visited in sorted
     * order. Only paths below the remote's URL prefix that resolve to a configured SVN branch are
     * compacted, using that branch's full revision list. All other entries are kept as they are.
     */
    @Nullable
    public GsMergeInfo optimizeMergeInfo(@Nullable GsMergeInfo mergeInfo) throws GsException {
        if (mergeInfo == null) {
            return null;
        }

        String urlPrefix = remote.getUrlPrefix();

        Map<String, SVNMergeRangeList> mergeInfoMap = new TreeMap<>(mergeInfo.getMergeInfoMap());
        GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();

        for (Map.Entry<String, SVNMergeRangeList> entry : mergeInfoMap.entrySet()) {
            String path = GsPathUtil.removeLeadingSlash(entry.getKey());

            if (!GsPathUtil.isAncestor(path, urlPrefix, false)) {
                continue;
            }

            path = GsPathUtil.removePrefix(urlPrefix, path);

            // The path, now relative to the prefix, is matched against the layout's SVN branches;
            // unmatched paths keep their original ranges.
            GsBranchBinding branchBinding = layout.bindingBySvnBranch(path);
            if (branchBinding == null) {
                continue;
            }

            IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBinding.getGitRef());
            long[] revisions = revisionCommitMatcher.getAllRevisions();

            SVNMergeRangeList mergeRangeList = entry.getValue();

            SVNMergeRangeList optimizedMergeRangeList = optimizeMergeRangeList(mergeRangeList, revisions);

            // setValue on a TreeMap entry writes through to the copy, so no re-put is needed.
            entry.setValue(optimizedMergeRangeList);
        }

        return new GsMergeInfo(mergeInfoMap);
    }

    /**
     * Joins consecutive ranges when no revision of the branch lies in the gap between them. Both
     * the ranges and existingRevisions must be ascending, because revisionsPosition only ever
     * moves forward. With existingRevisions null, ranges are joined only when they overlap or
     * touch. Empty input yields an empty list, and a single range is returned unchanged.
     */
    @NotNull
    public static SVNMergeRangeList optimizeMergeRangeList(@NotNull SVNMergeRangeList mergeRangeList, @Nullable long[] existingRevisions) {
        SVNMergeRange[] mergeRanges = mergeRangeList.getRanges();
        ArrayList<SVNMergeRange> optimizedMergeRanges = new ArrayList<SVNMergeRange>();

        // Cursor into existingRevisions shared by every iteration; after the skip loop it points
        // at the first revision greater than previous's end.
        int revisionsPosition = 0;

        {
            SVNMergeRange previous = null;

            for (SVNMergeRange range : mergeRanges) {
                if (previous == null) {
                    previous = range;
                } else {
                    if (existingRevisions != null) {
                        // Skip the revisions already covered by previous, so the cursor lands on
                        // the first branch revision after it.
                        while (revisionsPosition < existingRevisions.length
                            && existingRevisions[revisionsPosition] <= previous.getEndRevision()) {
                            ++revisionsPosition;
                        }
                    }

                    // Example: previous (10,12], range (15,20], existingRevisions {5,12,18,25}.
                    // The cursor stops at 18, and 18 >= 15, so the result is (10,20]. With
                    // {5,12,14,18} the cursor stops at 14 < 15, and both ranges are kept. If the
                    // cursor has run past the end of the array, nothing is joined.
                    if (
                        (existingRevisions != null && revisionsPosition < existingRevisions.length
                            && existingRevisions[revisionsPosition] >= range.getStartRevision())
                            || (existingRevisions == null && previous.getEndRevision() >= range.getStartRevision())) {
                        long minRevision = Math.min(previous.getStartRevision(), range.getStartRevision());
                        long maxRevision = Math.max(previous.getEndRevision(), range.getEndRevision());

                        // The joined range is always created inheritable, whatever flags the two
                        // inputs carried.
                        previous = new SVNMergeRange(minRevision, maxRevision, true);
                    } else {
                        optimizedMergeRanges.add(previous);

                        previous = range;
                    }
                }
            }

            // Flushes the last pending range; previous is still null only for empty input.
            if (previous != null) {
                optimizedMergeRanges.add(previous);
            }
        }

        return SVNMergeRangeList.fromCollection(optimizedMergeRanges);
    }

    /**
     * Subtracts the revisions found along the first parent's history, so the result does not list
     * revisions that history already holds; a null natural-history result leaves the input
     * unchanged.
     */
    @Nullable
    private GsMergeInfo excludeNaturalHistory(@Nullable GsMergeInfo mergeInfo) throws GsException {
        if (mergeInfo == null) {
            return null;
        }

        GsMergeInfo naturalHistoryMergeInfo = getOptimizedNaturalHistoryMergeInfo();
        if (naturalHistoryMergeInfo == null) {
            return mergeInfo;
        }

        return mergeInfo.remove(naturalHistoryMergeInfo);
    }

    /**
     * Compacted with optimizeMergeInfo, the same step the history-derived merge info goes through,
     * before it is subtracted.
     */
    @Nullable
    private GsMergeInfo getOptimizedNaturalHistoryMergeInfo() throws GsException {
        GsMergeInfo naturalHistoryMergeInfo = getNaturalHistoryMergeInfo();

        return optimizeMergeInfo(naturalHistoryMergeInfo);
    }

    /**
     * One revision is added per commit in the first parent's history; commits without SVN
     * metadata, or whose SVN URL matches no branch of this remote, add nothing.
     */
    @Nullable
    private GsMergeInfo getNaturalHistoryMergeInfo() throws GsException {
        GsMergeInfoBuilder mergeInfoBuilder = new GsMergeInfoBuilder(getUrlPrefix());
        List<RevCommit> naturalHistory = getNaturalHistory();

        for (RevCommit commit : naturalHistory) {
            mergeInfoBuilder = addCommitToMergeInfo(mergeInfoBuilder, commit);
        }

        return mergeInfoBuilder.buildMergeInfo();
    }

    /**
     * Adds the revision recorded in the commit's metadata under the SVN branch whose URL matches
     * in this remote's config. The same builder is returned in every case, so reassigning it in
     * callers is harmless.
     */
    @NotNull
    private GsMergeInfoBuilder addCommitToMergeInfo(@NotNull GsMergeInfoBuilder mergeInfoBuilder, @NotNull RevCommit commit) throws GsException {
        GsObjectId commitId = GsObjectId.fromObjectId(commit.getId());

        commitId = GsAssert.assertNotNull(commitId);

        GsMetadataMessage metadataMessage = repository.getMetadataStorage().getMetadataFor(commitId);
        if (metadataMessage == null) {
            return mergeInfoBuilder;
        }

        GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByUrl(metadataMessage.getSvnUrl(), remote.getRemoteConfig());
        if (branchBindingRemoteConfig == null) {
            return mergeInfoBuilder;
        }

        mergeInfoBuilder.addRevision(branchBindingRemoteConfig.getBranch().getSvnBranch(), metadataMessage.getRevision());

        return mergeInfoBuilder;
    }

    /**
     * The merge info stored with this commit's cherry-pick data is returned as is.
     */
    private GsMergeInfo getCherryPickMergeInfo() throws GsException {
        IGsCherryPickStorage cherryPickStorage = repository.getCherryPickStorage();

        RevCommit commit = getCommit();
        GsObjectId commitId = GsObjectId.fromObjectIdNotNull(commit);

        GsCherryPickData cherryPickData = cherryPickStorage.getCherryPickData(commitId);

        return cherryPickData.getMergeInfo();
    }

    private GsMergeInfo getNewMergeInfoFromHistory() throws GsException {
        /*
         * Merge point is defined as any commit that has more than one parent.
         */
        if (getCommit().getParentCount() <= 1) {
            return null;
        }
        // Without a branch binding, merge history is not consulted even for a merge commit.
        if (branchBinding == null) {
            return null;
        }

        // Parents after the first seed a filtered walk, and the commits it yields are treated as
        // the merged-in parents.
        List<RevCommit> augmentedParents = getAugmentedParents(getCommitParents());

        return getNewMergeInfoFromHistory(augmentedParents);
    }

    /**
     * Parses the svn:mergeinfo currently stored in SVN at the nearest fetched ancestor; the string
     * is null when there is no such ancestor, it lacks metadata, or it matches no branch.
     */
    @Nullable
    private GsMergeInfo getExistingMergeInfo() throws GsException {
        String propertyValue = getExistingMergeInfoString();
        return GsMergeInfo.fromPropertyValue(propertyValue);
    }

    @Nullable
    private String getExistingMergeInfoString() throws GsException {
        GsObjectId latestFetchedCommitId = getLatestFetchedCommitId();

        if (latestFetchedCommitId == null) {
            return null;
        }

        return getExistingMergeInfoString(latestFetchedCommitId);
    }

    /**
     * Maps a commit to the SVN branch path and revision in its metadata and reads the property
     * there; returns null if either lookup fails.
     */
    @Nullable
    private String getExistingMergeInfoString(@NotNull GsObjectId commitId) throws GsException {
        GsMetadataMessage metadataMessage = repository.getMetadataStorage().getMetadataFor(commitId);
        if (metadataMessage == null) {
            return null;
        }

        GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByMetadata(metadataMessage);
        if (branchBindingRemoteConfig == null) {
            return null;
        }

        String svnBranch = branchBindingRemoteConfig.getBranch().getSvnBranch();
        long revision = metadataMessage.getRevision();

        return getExistingMergeInfoStringFromSvn(svnBranch, revision);
    }

    @Nullable
    private GsObjectId getLatestFetchedCommitId() throws GsException {
        GsObjectId commitId = GsObjectId.fromObjectIdNotNull(getCommit());
        GsUncommittedWalk uncommittedWalk = repository.getUncommittedWalk(commitId);

        // Uncommitted commits are skipped before asking the walk for the latest fetched commit.
        uncommittedWalk.skipUncommitted();
        RevCommit latestFetchedCommit = uncommittedWalk.getLatestFetchedCommit();

        return GsObjectId.fromObjectId(latestFetchedCommit);
    }

    /**
     * Opens a fresh SVN session on every call and closes it in finally, even when getDir throws;
     * an SVNException is rethrown wrapped in GsException.
     */
    @Nullable
    private String getExistingMergeInfoStringFromSvn(String svnBranch, long revision) throws GsException {
        SVNProperties properties = new SVNProperties();

        SVNRepository svnRepository = remote.createNewSvnRepository();
        try {
            // getDir is used only to fill properties with the directory's properties at that
            // revision; the entry list is discarded.
            svnRepository.getDir(svnBranch, revision, properties, new ArrayList());
        } catch (SVNException e) {
            throw GsException.wrap(e);
        } finally {
            svnRepository.closeSession();
        }

        return properties.getStringValue("svn:mergeinfo");
    }

    /**
     * Requires the commit to have at least one parent; otherwise the index access throws.
     */
    @NotNull
    private RevCommit getFirstParent() throws GsException {
        RevCommit[] parents = getCommitParents();
        return parents[0];
    }

    @NotNull
    private RevCommit getCommit() throws GsException {
        if (commit == null) {
            this.commit = repository.mapCommit(commitId);
        }
        return commit;
    }

    @NotNull
    private RevCommit[] getCommitParents() throws GsException {
        RevCommit[] parents = getCommit().getParents();
        GsAssert.assertNotNull(parents);
        return parents;
    }

    /**
     * One history detector built for the commit is shared across all parents; the per-parent
     * results are combined in list order.
     */
    @Nullable
    private GsMergeInfo getNewMergeInfoFromHistory(@NotNull List<RevCommit> augmentedParents) throws GsException {
        GsMergeInfo mergeInfo = null;

        GsHistoryUntilMergeBaseDetection historyUntilMergeBaseDetection = new GsHistoryUntilMergeBaseDetection(repository, getCommit());

        for (RevCommit parent : augmentedParents) {
            GsMergeInfo newMergeInfo = getOptimizedMergeInfoForParent(historyUntilMergeBaseDetection, parent);
            mergeInfo = GsMergeInfo.combine(mergeInfo, newMergeInfo);
        }

        return mergeInfo;
    }

    @Nullable
    private GsMergeInfo getOptimizedMergeInfoForParent(GsHistoryUntilMergeBaseDetection historyUntilMergeBaseDetection, @NotNull RevCommit parent) throws GsException {
        GsMergeInfo mergeInfo = getMergeInfoForParent(historyUntilMergeBaseDetection, parent);

        mergeInfo = optimizeMergeInfo(mergeInfo);
        return mergeInfo;
    }

    /**
     * The walk is disposed in finally even if walking throws.
     */
    @NotNull
    private List<RevCommit> getAugmentedParents(@NotNull RevCommit[] parents) throws GsException {
        GsRevWalkUntilInclude walk = new GsRevWalkUntilInclude(repository);

        walk.setVisitIntermediate(false);
        walk.setRevFilter(new GsSingedRevFilter(repository));

        try {
            return getAugmentedParents(parents, walk);
        } finally {
            walk.dispose();
        }
    }

    @NotNull
    private List<RevCommit> getAugmentedParents(@NotNull RevCommit[] parents, @NotNull GsRevWalkUntilInclude walk) throws GsException {
        markWalkStarts(parents, walk);
        return walkAugmentedParents(walk);
    }

    /**
     * Nulls and already collected commits are skipped, so each commit appears once, in the order
     * first yielded. Each one is re-resolved through repository.mapCommit before it is stored.
     */
    @NotNull
    private List<RevCommit> walkAugmentedParents(GsRevWalkUntilInclude walk) throws GsException {
        List<RevCommit> augmentedParents = new ArrayList<>();

        IGsIterator<RevCommit> iterator = walk.iterator();
        while (iterator.hasNext()) {
            RevCommit commit = iterator.next();
            if (commit == null || augmentedParents.contains(commit)) {
                continue;
            }

            GsObjectId commitId = GsObjectId.fromObjectId(commit);
            commitId = GsAssert.assertNotNull(commitId);

            augmentedParents.add(repository.mapCommit(commitId));
        }

        return augmentedParents;
    }

    private void markWalkStarts(@NotNull RevCommit[] parents, @NotNull GsRevWalkUntilInclude walk) {
        // Starts at index 1, so the first parent is never a walk start.
        for (int i = 1; i < parents.length; i++) {
            GsObjectId commitId = GsObjectId.fromObjectId(parents[i]);

            commitId = GsAssert.assertNotNull(commitId);

            walk.markStart(commitId);
        }
    }

    /**
     * The first parent yields null because its line is the natural history. For any other parent,
     * revisions from its history up to the merge base are combined with the svn:mergeinfo stored
     * at that parent's own SVN revision, when it has metadata.
     */
    @Nullable
    private GsMergeInfo getMergeInfoForParent(@NotNull GsHistoryUntilMergeBaseDetection historyUntilMergeBaseDetection, @NotNull RevCommit parent) throws GsException {
        if (getFirstParent().getId().equals(parent.getId())) {
            return null;
        }

        GsMergeInfo mergeInfoForParentHistory = getMergeInfoForParentHistory(historyUntilMergeBaseDetection, parent);

        GsMergeInfo existingMergeInfoForParent = GsMergeInfo.fromPropertyValue(getExistingMergeInfoString(GsObjectId.fromObjectIdNotNull(parent)));

        return GsMergeInfo.combine(mergeInfoForParentHistory, existingMergeInfoForParent);
    }

    /**
     * Adds the SVN revision of each commit between the parent and the merge base found by the
     * shared detector; commits without metadata add nothing.
     */
    @Nullable
    private GsMergeInfo getMergeInfoForParentHistory(@NotNull GsHistoryUntilMergeBaseDetection historyUntilMergeBaseDetection, @NotNull RevCommit parent) throws GsException {
        GsMergeInfoBuilder mergeInfoBuilder = new GsMergeInfoBuilder(getUrlPrefix());

        List<RevCommit> parentHistory = historyUntilMergeBaseDetection.detectHistoryUntilMergeBase(parent).getHistoryUntilMergeBase();

        for (RevCommit parentHistoryCommit : parentHistory) {
            // The builder is changed in place, so the returned reference need not be kept.
            addCommitToMergeInfo(mergeInfoBuilder, parentHistoryCommit);
        }

        return mergeInfoBuilder.buildMergeInfo();
    }

    /**
     * Collects the first-parent chain from commit, stopping after the first commit that also
     * appears in anotherHistory; it returns the whole chain if there is none. The RevWalk is
     * disposed in finally.
     */
    private List<RevCommit> getFirstParentHistoryToMergeBase(RevCommit commit, List<RevCommit> anotherHistory) throws GsException {
        List<RevCommit> history = new ArrayList<RevCommit>();

        RevWalk revWalk = new RevWalk(repository.getGitRepository());
        try {
            IGsIterator<RevCommit> iterator = GsRepositoryUtils.createFirstParentHistoryIterator(revWalk, commit);

            while (iterator.hasNext()) {
                RevCommit revCommit = iterator.next();
                history.add(revCommit);

                if (anotherHistory.contains(revCommit)) {
                    break;
                }
            }
        } finally {
            revWalk.dispose();
        }

        return history;
    }

    /**
     * Built once from the first parent and reused by every later natural-history computation on
     * this instance.
     */
    @NotNull
    private List<RevCommit> getNaturalHistory() throws GsException {
        if (naturalHistory == null) {
            naturalHistory = getFirstParentHistory(getFirstParent());
        }
        return naturalHistory;
    }

    @NotNull
    private List<RevCommit> getFirstParentHistory(@NotNull RevCommit commit) throws GsException {
        return GsRepositoryUtils.getHistory(repository, commit);
    }

    @NotNull
    private String getUrlPrefix() throws GsException {
        if (urlPrefix == null) {
            urlPrefix = remote.getUrlPrefix();
        }
        return urlPrefix;
    }
}
