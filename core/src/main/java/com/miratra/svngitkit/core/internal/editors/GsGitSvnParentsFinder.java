/*
 * Turns the root svn:mergeinfo property of an incoming revision into extra Git parents in the way
 * git-svn does. Each merged source path is mapped to a bound branch, each merged revision range to
 * a bottom and top commit, and the commit of the highest merged revision becomes a candidate
 * parent. Candidates already in the history of the single existing parent are dropped, then those
 * whose other non-merge, content-changing history is not fully covered by the merged ranges, then
 * pairs whose merge base is one of the two. Survivors are added to the inherited parentsByMerge
 * list.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsBranchBindingRemoteConfig;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRevWalkOnce;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class GsGitSvnParentsFinder extends GsAbstractParentsFinder {
	/**
	 * Repository-relative prefix that mergeinfo paths must start with and that is stripped before
	 * they are resolved against the remote URL; empty means no stripping.
	 */
	private final String urlPrefix;

	public GsGitSvnParentsFinder(IGsTreeState tree, GsRepository repository, GsSvnRemote remote, String urlPrefix) {
		super(tree, repository, remote);
		this.urlPrefix = urlPrefix;
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
		// Only string svn:mergeinfo values on the root directory are used; other properties are
		// ignored.
		if (tree.isRoot()) {
			if (value != null && value.isString()) {
				if ("svn:mergeinfo".equals(name)) {
					List<RevCommit> revParentsByMerge = parentsByMergeGitSvnCompatible(value.getString());
					for (RevCommit revParent : revParentsByMerge) {
						parentsByMerge.add(GsObjectId.fromObjectId(revParent.toObjectId()));
					}
					return;
				}
			}

		}
	}

	private List<RevCommit> parentsByMergeGitSvnCompatible(String propertyValue) throws GsException, IOException, SVNException {
		Map<?, ?> mergeInfo;

		try {
			// Unparseable mergeinfo adds no merge parents.
			mergeInfo = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(propertyValue), null);
		} catch (SVNException e) {
			return Collections.emptyList();
		}

		List<RevCommit> parentsCandidates = new ArrayList<RevCommit>();

		// Merge parents are only computed when the revision has exactly one regular parent to
		// compare against.
		GsObjectId parentCommitId = getSingleParent();
		if (parentCommitId == null) {
			return new ArrayList<RevCommit>();
		}

		final RevWalk revWalk = new RevWalk(repository.getGitRepository());
		try {
			final GsRevWalkOnce walkOnce = new GsRevWalkOnce(revWalk);

			final RevCommit parentRevCommit = revWalk.lookupCommit(parentCommitId.toObjectId());

			Map<GsObjectId, List<GsObjectId>> bottomCommitIds = new HashMap<GsObjectId, List<GsObjectId>>();
			Map<GsObjectId, List<GsObjectId>> topCommitIds = new HashMap<GsObjectId, List<GsObjectId>>();

			boolean findOtherParents = true;

			for (Map.Entry<?, ?> entry : mergeInfo.entrySet()) {
				if (!findOtherParents)
					break;

				String path = (String) entry.getKey();
				SVNMergeRangeList mergeRangeList = (SVNMergeRangeList) entry.getValue();

				List<GsObjectId> topCommitIdsForCandidate = new ArrayList<GsObjectId>();
				List<GsObjectId> bottomCommitIdsForCandidate = new ArrayList<GsObjectId>();

				if (urlPrefix.length() > 0) {
					// For example, with prefix "repo" the path "/repo/branches/x" passes and
					// substring(5) leaves "/branches/x".
					if (!path.startsWith("/" + urlPrefix)) {
						continue;
					}

					path = path.substring(urlPrefix.length() + 1);
				}

				// Merge sources that do not resolve to a bound branch are skipped.
				GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByUrl(GsSvnUrl.parseURIEncoded(remote.getRemoteConfig().getFormalUrl().toString() + path), remote.getRemoteConfig());
				if (branchBindingRemoteConfig == null) {
					continue;
				}

				final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBindingRemoteConfig.getBranch().getGitRef());

				long tipRevision = -1;
				GsObjectId tipCommitId = null;

				for (SVNMergeRange mergeRange : mergeRangeList.getRanges()) {
					if (!findOtherParents)
						break;

					long topRevision = mergeRange.getEndRevision();
					// Mergeinfo ranges exclude their start revision, so a range written 10-20
					// covers revisions 11 through 20 and gives bottom 11, top 20.
					long bottomRevision = mergeRange.getStartRevision() + 1;

					GsObjectId topCommitId = revisionCommitMatcher.getObjectIdBeforeRevision(topRevision, bottomRevision);
					GsObjectId bottomCommitId = revisionCommitMatcher.getObjectIdAfterRevision(bottomRevision, topRevision);

					if (topCommitId != null && bottomCommitId != null) {
						bottomCommitIdsForCandidate.add(bottomCommitId);
						topCommitIdsForCandidate.add(topCommitId);

						// The candidate for this path is the commit matched for the highest top
						// revision among its ranges.
						if (tipRevision < topRevision) {
							tipRevision = topRevision;
							tipCommitId = topCommitId;
						}
					}
				}

				if (tipRevision == -1)
					continue;

				RevCommit parentCandidate = revWalk.lookupCommit(tipCommitId.toObjectId());

				// Both maps are keyed by the candidate, and their two lists stay aligned by index
				// so each bottom pairs with its top later.
				topCommitIds.put(GsObjectId.fromObjectId(parentCandidate), topCommitIdsForCandidate);
				bottomCommitIds.put(GsObjectId.fromObjectId(parentCandidate), bottomCommitIdsForCandidate);

				parentsCandidates.add(parentCandidate);
			}

			List<RevCommit> parentsCandidatesFiltered = new ArrayList<RevCommit>();
			parentsCandidatesFiltered.addAll(parentsCandidates);

			{
				List<RevCommit> newParentsLeft = new ArrayList<>();

				Set<RevCommit> parentsExcluded = new HashSet<>();

				// Each round walks from the remaining candidates while hiding the parent's history
				// and moves the commit returned first into parentsExcluded; candidates reachable
				// from the parent are hidden, so only new ones get collected.
				do {
					walkOnce.reset();
					walkOnce.setRevFilter(RevFilter.ALL);
					walkOnce.sort(RevSort.TOPO);
					walkOnce.markUninteresting(parentRevCommit);

					for (RevCommit parentCandidate : parentsCandidatesFiltered) {
						walkOnce.markStart(parentCandidate);
					}

					final RevCommit excluded = walkOnce.findFirstCommit();

					if (excluded == null)
						break;

					newParentsLeft.clear();

					for (RevCommit revCommit : parentsCandidatesFiltered) {
						if (excluded.equals(revCommit)) {
							parentsExcluded.add(excluded);
							continue;
						}
						newParentsLeft.add(revCommit);
					}

					parentsCandidatesFiltered = newParentsLeft;
					newParentsLeft = new ArrayList<>();
				} while (parentsCandidatesFiltered.size() > 0);

				parentsCandidatesFiltered = new ArrayList<>();

				// Only candidates collected above go on to the history check.
				for (RevCommit parentCandidate : parentsCandidates) {
					if (!parentsExcluded.contains(parentCandidate))
						continue;

					walkOnce.reset();

					walkOnce.markStart(parentCandidate);
					walkOnce.markStart(parentRevCommit);
					walkOnce.setRevFilter(RevFilter.MERGE_BASE);

					// Without a common ancestor with the parent the candidate cannot be checked
					// and is skipped.
					RevCommit mergeBase = walkOnce.findFirstCommit();

					if (mergeBase == null) {
						continue;
					}

					// history becomes every commit reachable from the candidate but not from the
					// merge base.
					revWalk.reset();
					revWalk.setRevFilter(RevFilter.ALL);
					revWalk.markStart(parentCandidate);
					revWalk.markUninteresting(revWalk.parseCommit(mergeBase));

					Set<GsObjectId> history = new HashSet<GsObjectId>();
					for (RevCommit revCommit : revWalk) {
						history.add(GsObjectId.fromObjectId(revCommit));
					}

					GsObjectId parentCandidateId = GsObjectId.fromObjectId(parentCandidate);

					// Removes commits that lie in each merged range, from just after bottom up to
					// top.
					for (int i = 0; i < bottomCommitIds.get(parentCandidateId).size(); i++) {
						GsObjectId mergeBottom = bottomCommitIds.get(parentCandidateId).get(i);
						GsObjectId mergeTop = topCommitIds.get(parentCandidateId).get(i);

						revWalk.reset();
						revWalk.markStart(revWalk.lookupCommit(mergeTop.toObjectId()));
						revWalk.markUninteresting(revWalk.parseCommit(mergeBottom.toObjectId()));

						for (RevCommit revCommit : revWalk) {
							history.remove(GsObjectId.fromObjectId(revCommit));
						}

						// The bottom commit is inside the range, but marking it uninteresting kept
						// it out of the walk, so it is removed by hand.
						history.remove(mergeBottom);
					}

					boolean badParent = false;
					for (Iterator<GsObjectId> it = history.iterator(); it.hasNext(); ) {
						GsObjectId commitId = it.next();

						RevCommit commit = repository.mapCommit(commitId);
						// A missing commit or a root commit in the remaining history rejects the
						// candidate.
						if (commit == null || commit.getParents().length == 0) {
							badParent = true;
							break;
						}

						// Merge commits and commits whose tree equals their parent's carry no
						// change of their own and do not count against the candidate.
						if (commit.getParents().length >= 2) {
							it.remove();
							continue;
						}

						RevCommit singleParent = repository.mapCommit(GsObjectId.fromObjectId(commit.getParents()[0]));
						if (singleParent == null) {
							badParent = true;
							break;
						}

						if (singleParent.getTree().equals(commit.getTree())) {
							it.remove();
						}
					}

					if (!badParent) {
						// The candidate is kept only when every remaining change was covered by
						// the merged ranges.
						if (history.size() <= 0) {
							parentsCandidatesFiltered.add(parentCandidate);
						}
					}
				}
			}

			parentsCandidates = parentsCandidatesFiltered;
			parentsCandidatesFiltered = new ArrayList<RevCommit>();

			// A candidate is dropped when its merge base with any other candidate is one of the
			// two commits.
			for (RevCommit parentCandidate1 : parentsCandidates) {
				boolean badParent = false;
				for (RevCommit parentCandidate2 : parentsCandidates) {
					if (parentCandidate1.equals(parentCandidate2)) {
						continue;
					}

					revWalk.reset();
					revWalk.markStart(parentCandidate1);
					revWalk.markStart(parentCandidate2);
					revWalk.setRevFilter(RevFilter.MERGE_BASE);

					for (RevCommit mergeBase : revWalk) {
						if (parentCandidate1.toObjectId().equals(mergeBase) || parentCandidate2.toObjectId().equals(mergeBase)) {
							badParent = true;
							break;
						}

						// Hiding each found base lets the walk report further merge bases.
						revWalk.markUninteresting(revWalk.parseCommit(mergeBase));
					}
				}

				if (badParent) {
					continue;
				}

				parentsCandidatesFiltered.add(parentCandidate1);
			}

			return parentsCandidatesFiltered;
		} finally {
			// The walk is released even when a lookup throws.
			revWalk.dispose();
		}
	}
}
