/*
 * Turns svn:mergeinfo directory properties into commit ids added to the inherited pendingNodes.
 * processMergeRange maps each merged source path to its binding and node index and resolves its
 * ranges to commits; collectMergedCommits keeps the resulting tips that are not already in the
 * target's history; recordMergeInfo then drops tips whose own history holds a commit outside the
 * merged ranges before it meets the target's history; and collectLatestCommits keeps only tips not
 * reachable from one another. changeDirProperty must set targetBranch before collectMergedCommits
 * runs.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.ChangeRecord;
import com.miratra.svngitkit.core.internal.GitBridgeUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.NodeIndex;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.internal.RevisionTree;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.PathNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoEditor extends AbstractRevisionEditor {

	/**
	 * Latest node at the moment a mergeinfo property arrives; used as the excluded boundary in
	 * collectMergedCommits.
	 */
	private CommitId targetBranch;
	private final String pathPrefix;

	public MergeInfoEditor(EditContext context, GitSvnRepository gitSvnRepository, RepositoryAccess repositoryAccess, String pathPrefix) {
		super(context, gitSvnRepository, repositoryAccess);
		this.pathPrefix = pathPrefix;
	}

	@Override
	public void startEntry(Mode mode, String path, long revision) {
		reset();
		currentNode = null;
		previousNode = findNodeInTree(tree, mode);
	}

	@Override
	public void openEntry(Mode mode, long revision) throws CoreException {
		reset();
		// A node is resolved only when the tree has no entry for the path or its entry is neither
		// deleted nor replaced.
		currentNode = isLiveEntry(tree, mode) ? resolveNode(mode) : null;
		previousNode = findNodeInTree(tree, mode);
	}

	private boolean isLiveEntry(RevisionTree tree, Mode mode) {
		boolean result = true;
		PathEntry pathEntry = tree.getEntries().get(mode.getPath());
		if (pathEntry != null) {
			result = !pathEntry.isDeleted() && !pathEntry.isReplaced();
		}
		return result;
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws IOException {
		// Only string values of svn:mergeinfo are handled, and only when the delegate has
		// mergeinfo enabled; all other properties are ignored here rather than forwarded.
		if (delegate.isMergeInfoEnabled() && value != null && value.isString() && "svn:mergeinfo".equals(name)) {
			targetBranch = getLatestNode();
			if (targetBranch == null) {
				return;
			}
			recordMergeInfo(value.getString(), nodeStore, repository);
		}
	}

	protected void recordMergeInfo(String string, GitSvnRepository gitSvnRepository, RepositoryAccess repositoryAccess) throws IOException {
		Map<String, SVNMergeRangeList> map;
		try {
			// Keys are merge source paths and values their range lists; unparsable mergeinfo is
			// skipped silently, leaving pendingNodes untouched.
			map = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(string), null);
		} catch (SVNException e) {
			return;
		}
		CommitId mergeTo = getLatestNode();
		if (mergeTo == null) {
			return;
		}

		RevWalk walk = new RevWalk(gitSvnRepository.getRepository());
		try {
			RevCommit commit = GitBridgeUtils.parseCommit(walk, mergeTo.getObjectId());
			Map<CommitId, List<CommitId>> startNods = new HashMap<>();
			Map<CommitId, List<CommitId>> endNodes = new HashMap<>();
			Set<CommitId> ranges = new HashSet<>();

			// Yields one commit per usable source path, the end node of its range with the highest
			// end revision; ranges receives every commit id in any listed range.
			List<RevCommit> latestCommitsInMergeRanges = collectRangeCommits(gitSvnRepository, repositoryAccess, map, walk, startNods, endNodes, ranges);
			List<RevCommit> mergedCommits = new ArrayList<>();
			collectMergedCommits(walk, latestCommitsInMergeRanges, mergedCommits);
			List<RevCommit> nodeCommits = mergedCommits;
			List<RevCommit> reallyMergedCommits = new ArrayList<>();
			List<RevCommit> currentCommits = GitBridgeUtils.listCommitEntries(gitSvnRepository, commit);
			// A candidate stays if every entry listCommitEntries gives for it, up to the first one
			// shared with the target's entries, lies in ranges; e.g. entries [c3, c2, c1] with
			// only c1 in the target pass with ranges {c2, c3} but fail with {c3} at c2.
			for (RevCommit mergedCommit : nodeCommits) {
				List<RevCommit> allCommits = GitBridgeUtils.listCommitEntries(gitSvnRepository, mergedCommit);
				boolean everyRevisionPresent = true;
				boolean found = false;
				for (RevCommit revCommit : allCommits) {
					for (RevCommit currentCommit : currentCommits) {
						if (revCommit.getId().equals(currentCommit.getId())) {
							found = true;
							break;
						}
					}
					if (found == true) {
						break;
					}
					if (!ranges.contains(CommitId.of(revCommit))) {
						everyRevisionPresent = false;
						break;
					}
				}
				if (everyRevisionPresent) {
					reallyMergedCommits.add(mergedCommit);
				}
			}
			List<RevCommit> heads = new ArrayList<>();
			collectLatestCommits(walk, reallyMergedCommits, heads);
			for (RevCommit revCommit : heads) {
				pendingNodes.add(CommitId.of(revCommit.toObjectId()));
			}
		} finally {
			walk.dispose();
		}
	}

	private void collectLatestCommits(RevWalk walk, List<RevCommit> list, List<RevCommit> heads) throws IOException {
		for (RevCommit revCommit : list) {
			// Clears flags left on these RevCommit objects by earlier walks so the reachability
			// walks below start fresh.
			revCommit.reset();
		}
		// For each commit, walks from every other listed commit; one found in another's history is
		// not a head, so if B descends from A only B is kept.
		for (RevCommit thisCommit : list) {
			boolean reachable = false;
			for (RevCommit curCommit : list) {
				if(thisCommit.equals(curCommit)) {
					continue;
				}
				walk.reset();
				walk.markStart(curCommit);
				walk.setRevFilter(RevFilter.ALL);
				for (RevCommit revCommit : walk) {
					if (thisCommit.toObjectId().equals(revCommit)) {
						// this is not a head if it is reachable from other commits
						reachable = true;
						break;
					}
					walk.markUninteresting(walk.parseCommit(revCommit));
				}
			}
			if (reachable) {
				continue;
			}
			heads.add(thisCommit);
		}
	}

	private void collectMergedCommits(RevWalk walk, List<RevCommit> latestCommits, List<RevCommit> mergedCommits) throws IOException {
		// Topological walk from all tips with the target branch's history excluded, so only tips
		// not reachable from targetBranch are emitted and kept.
		walk.reset();
		walk.setRevFilter(RevFilter.ALL);
		walk.sort(RevSort.TOPO);
		for (RevCommit revCommit : latestCommits) {
			revCommit.reset();
			walk.markStart(revCommit);
		}
		walk.markUninteresting(walk.parseCommit(targetBranch.getObjectId()));
		for (RevCommit revCommit : walk) {
			walk.markUninteresting(walk.parseCommit(revCommit));
			if (latestCommits.contains(revCommit)) {
				mergedCommits.add(revCommit);
			}
		}
	}

	private List<RevCommit> collectRangeCommits(GitSvnRepository gitSvnRepository, RepositoryAccess repositoryAccess, Map<String, SVNMergeRangeList> map, RevWalk walk, Map<CommitId, List<CommitId>> startNodes, Map<CommitId, List<CommitId>> endNodes, Set<CommitId> ranges) {
		ArrayList<RevCommit> list = new ArrayList<>();
		for (Map.Entry<String, SVNMergeRangeList> entry : map.entrySet()) {
			processMergeRange(gitSvnRepository, repositoryAccess, walk, startNodes, endNodes, list, entry.getKey(), entry.getValue(), ranges);
		}
		return list;
	}

	private void processMergeRange(GitSvnRepository gitSvnRepository, RepositoryAccess repositoryAccess, RevWalk walk, Map<CommitId, List<CommitId>> startNodes, Map<CommitId, List<CommitId>> endNodes, List<RevCommit> list, String mergePath, SVNMergeRangeList ranges, Set<CommitId> reallyMergedRevisions) {
		List<CommitId> currentEndNodes = new ArrayList<>();
		List<CommitId> currentStartNodes = new ArrayList<>();
		// E.g. with prefix proj, /proj/trunk passes because the character after the prefix is a
		// slash and becomes /trunk, while /project/x is dropped.
		if (pathPrefix.length() > 0) {
			// merge paths outside of the prefix are ignored, the prefix is stripped from the others
			if (!mergePath.startsWith(("/") + pathPrefix) || (mergePath.length() > pathPrefix.length() + 1 && !pathPrefix.endsWith("/") && mergePath.charAt(pathPrefix.length() + 1) != '/')) {
				return;
			}
			mergePath = mergePath.substring(pathPrefix.length() + 1);
		}
		// The source URL is the remote URL with the remaining path appended; a source with no
		// binding contributes nothing.
		ChangeRecord binding = gitSvnRepository.findBinding(PathNames.of(repositoryAccess.getRemote().getUrl().toString() + mergePath), repositoryAccess.getRemote());
		if (binding == null) {
			return;
		}
		NodeIndex sourceIndex = repositoryAccess.getNodeIndex(binding.getEntry().getId());
		long maxRange = -1;
		CommitId mergeFrom = null;
		for (SVNMergeRange range : ranges.getRanges()) {
			// Mergeinfo ranges have an exclusive start, so adding 1 gives the first merged
			// revision; /trunk:5-7 parses as start 4, end 7 and becomes 5 to 7.
			long end = range.getEndRevision();
			long start = range.getStartRevision() + 1;
			CommitId from = sourceIndex.findEndNode(end, start);
			CommitId to = sourceIndex.findStartNode(start, end);
			List<CommitId> changed = sourceIndex.getCommitIds(start, end);
			// Every commit id of the range is recorded even when the range yields no start or end
			// node below.
			reallyMergedRevisions.addAll(changed);
			if (from == null || to == null) {
				continue;
			}
			currentStartNodes.add(to);
			currentEndNodes.add(from);
			// Only the range with the greatest end supplies this source's commit; ranges 5-7 and
			// 10-12 pick the end node found for 12.
			if (maxRange < end) {
				maxRange = end;
				mergeFrom = from;
			}
		}
		if (maxRange == -1) {
			return;
		}
		// startNodes and endNodes are keyed by that commit and hold the nodes of every resolved
		// range for this source.
		RevCommit commit = walk.lookupCommit(mergeFrom.getObjectId());
		endNodes.put(CommitId.of(commit), currentEndNodes);
		startNodes.put(CommitId.of(commit), currentStartNodes);
		list.add(commit);
	}
}
