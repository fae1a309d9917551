/*
 * Turns an svn:mergeinfo directory property into the Git commits that count as merged into the
 * current revision. changeDirProperty acts only when merge info is enabled and the property is a
 * string named svn:mergeinfo, and it adds each commit from findMergedCommits to the inherited
 * pendingNodes. findMergedCommits maps each mergeinfo path's revision ranges to commit ids through
 * the node index and keeps the newest end commit per path as a candidate tip. It then narrows the
 * candidates in three passes: the tip is not already in the latest commit's history, every commit
 * it brings in is covered by the listed ranges or changes no tree, and it is not ancestor-related
 * to another candidate. One RevWalk, also wrapped by a CommitWalker, is reset between passes and
 * disposed at the end.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.CommitWalker;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.NodeIndex;
import com.miratra.svngitkit.core.internal.ChangeRecord;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.PathNames;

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
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class GitSvnMergeInfoEditor extends AbstractRevisionEditor {
	/**
	 * Prefix stripped from mergeinfo paths; when it is empty, paths are used unchanged.
	 */
	private final String rootPath;

	public GitSvnMergeInfoEditor(final EditContext editContext, final GitSvnRepository repository, final RepositoryAccess nodeStore, final String rootPath) {
		super(editContext, repository, nodeStore);
		this.rootPath = rootPath;
	}

	@Override
	public void changeDirProperty(final String name, final SVNPropertyValue value) throws IOException {
		if (delegate.isMergeInfoEnabled() && value != null && value.isString() && "svn:mergeinfo".equals(name)) {
			// The raw list from findMergedCommits holds only RevCommit objects, so the cast holds.
			for (final RevCommit mergedCommit : (List<RevCommit>)findMergedCommits(value.getString())) {
				pendingNodes.add(CommitId.of(mergedCommit.toObjectId()));
			}
		}
	}

	/**
	 * Returns a raw list of RevCommit tips. It is empty when the value cannot be parsed or there
	 * is no latest node.
	 */
	private List findMergedCommits(final String value) throws IOException {
		final Map mergedMap;
		try {
			mergedMap = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(value), null);
		} catch (SVNException e) {
			/* ignore unparsable mergeinfo */
			return Collections.emptyList();
		}

		final List result = new ArrayList();

		final CommitId latestNode = getLatestNode();
		if (latestNode == null) {
			return new ArrayList();
		}

		final RevWalk rw = new RevWalk(nodeStore.getRepository());
		try {
			final CommitWalker walker = new CommitWalker(rw);
			final RevCommit latestCommit = rw.lookupCommit(latestNode.getObjectId());

			final Map endNodeIds = new HashMap();
			final Map startNodeIds = new HashMap();

			boolean proceed = true;
			for (final Iterator i = mergedMap.entrySet().iterator(); proceed && i.hasNext();) {
				final Map.Entry mergeInfo = (Map.Entry)i.next();
				String path = (String)mergeInfo.getKey();
				final SVNMergeRangeList mergeRangeList = (SVNMergeRangeList)mergeInfo.getValue();

				final List endNodes = new ArrayList();
				final List startNodes = new ArrayList();

				// Example: with rootPath "trunk", "/trunk/lib" becomes substring(6) = "/lib". A
				// path not starting with "/trunk" is skipped entirely.
				if (rootPath.length() > 0) {
					if (path.startsWith("/" + rootPath)) {
						path = path.substring(rootPath.length() + 1);
					} else {
						continue;
					}
				}

				// The stripped path is appended to the repository root URL. A path with no node
				// record contributes nothing.
				final String svnPath = PathNames.toSvnPath(repository.getRoot().getUrl().toString() + path);
				final ChangeRecord node = nodeStore.findRecord(svnPath, repository.getRoot());
				if (node == null)
					continue;

				CommitId lastEndNode = null;
				long lastRevision = -1;

				final NodeIndex nodeIndex = repository.indexOf(node.getNode().getId());

				for (final SVNMergeRange mergeRange : mergeRangeList.getRanges()) {
					if (!proceed) {
						break;
					}

					long endRevision = mergeRange.getEndRevision();
					// SVN merge ranges exclude their start revision, so range 10-15 covers
					// revisions 11 through 15 and startRevision becomes 11.
					long startRevision = mergeRange.getStartRevision() + 1;

					final CommitId endNode = nodeIndex.findEndNode(endRevision, startRevision);
					final CommitId startNode = nodeIndex.findStartNode(startRevision, endRevision);

					// A range whose ends don't both map to commits is left out of both lists, so
					// the lists stay index-aligned.
					if (endNode == null || startNode == null) {
						continue;
					}

					startNodes.add(startNode);
					endNodes.add(endNode);

					// The path's tip is the end node of the range with the highest end revision.
					// For example, ranges 3-5 and 8-12 give the end node of r12.
					if (lastRevision < endRevision) {
						lastRevision = endRevision;
						lastEndNode = endNode;
					}
				}

				if (lastRevision == -1) {
					continue;
				}

				final RevCommit commit = rw.lookupCommit(lastEndNode.getObjectId());
				// Both lists are keyed by the tip's id and aligned by index, so start j pairs with
				// end j when ranges are later subtracted.
				endNodeIds.put(CommitId.of(commit), endNodes);
				startNodeIds.put(CommitId.of(commit), startNodes);

				result.add(commit);
			}

			List current = new ArrayList();
			current.addAll(result);
			List next = new ArrayList();

			// Collect merged tips that are not part of the latest commit's history.
			final Set okCommits = new HashSet();
			// Each round walks the remaining tips in topological order while excluding the latest
			// commit's history. The first commit produced has no descendant among the walked
			// commits, so it is one of the tips; it is recorded as ok and dropped from the next
			// round. Tips reachable from latestCommit are never produced, so the walk ends with
			// null and they stay out of okCommits.
			do {
				walker.reset();
				walker.setRevFilter(RevFilter.ALL);
				walker.setSort(RevSort.TOPO);

				walker.markUninteresting(latestCommit);

				for (final Iterator i = current.iterator(); i.hasNext();) {
					final RevCommit s = (RevCommit)i.next();
					walker.markStart(s);
				}

				final RevCommit newOkCommit = walker.nextCommit();
				if (newOkCommit == null) {
					break;
				}

				next.clear();
				for (final Iterator i = current.iterator(); i.hasNext();) {
					final RevCommit s = (RevCommit)i.next();
					if (newOkCommit.equals(s)) {
						okCommits.add(newOkCommit);
						continue;
					} else {
						next.add(s);
					}
				}
				current = next;
				next = new ArrayList();
			} while (current.size() > 0);

			final List filteredResult = new ArrayList();

			// For each commit find merge base.
			// For each merged commit check that all nodes are either processed by mergeinfo walking or by walking from tip from merge base.
			for (final Iterator i = result.iterator(); i.hasNext();) {
				final RevCommit s = (RevCommit)i.next();

				if (!okCommits.contains(s)) {
					continue;
				}

				walker.reset();
				walker.markStart(s);
				walker.markStart(latestCommit);
				walker.setRevFilter(RevFilter.MERGE_BASE);

				RevCommit mergeBase = walker.nextCommit();
				if (mergeBase == null) {
					// Tip has no merge base with latest commit (completely unrelated history)
					continue;
				}

				// Walk from s, without digging to mergeBase, into allFound
				rw.reset();
				// allFound becomes every commit reachable from s but not from the merge base,
				// which is what merging s would bring in.
				rw.setRevFilter(RevFilter.ALL);
				rw.markStart(s);
				rw.markUninteresting(rw.parseCommit(mergeBase));

				final Set allFound = new HashSet();
				for (final Iterator j = rw.iterator(); j.hasNext();) {
					final RevCommit nxt = (RevCommit)j.next();
					allFound.add(CommitId.of(nxt));
				}

				final CommitId sId = CommitId.of(s);

				// For each known mergeinfo walk backwards from endNode to startNode
				for (int j = 0; j < ((List)startNodeIds.get(sId)).size(); j++) {
					final CommitId startNode = (CommitId)((List)startNodeIds.get(sId)).get(j);
					final CommitId endNode = (CommitId)((List)endNodeIds.get(sId)).get(j);

					rw.reset();
					rw.markStart(rw.lookupCommit(endNode.getObjectId()));
					rw.markUninteresting(rw.parseCommit(startNode.getObjectId()));

					for (final Iterator k = rw.iterator(); k.hasNext();) {
						final RevCommit bn = (RevCommit)k.next();
						allFound.remove(CommitId.of(bn));
					}

					// startNode is marked uninteresting and is never produced by the walk, so it
					// is removed explicitly.
					allFound.remove(startNode);
				}

				boolean foundBad = false;

				/* Emptied when the commit is verified. */
				final Set toVerify = allFound;

				// For each remaining node:
				// - if it is unknown or has no parent, the commit is "bad" (will not be accepted)
				// - if it has more than one parent, remove from set
				// - if it has the same tree as its only parent, remove from set
				bad:
				for (final Iterator j = toVerify.iterator(); j.hasNext();) {
					final CommitId wptSvn = (CommitId)j.next();
					final RevCommit wpt = nodeStore.getCommit(wptSvn);

					if (wpt == null || wpt.getParents().length == 0) {
						// Unknown commit or commit without parent
						foundBad = true;
						break bad;
					}

					switch (wpt.getParents().length) {
					case 1:
						{
							final RevCommit merged = nodeStore.getCommit(CommitId.of(wpt.getParents()[0]));
							if (merged == null) {
								foundBad = true;
								break bad;
							}
							// A single-parent commit whose tree equals its parent's changes no
							// content, so it needs no covering range. Any other such commit stays
							// and blocks the tip.
							if (merged.getTree().equals(wpt.getTree())) {
								j.remove();
							}
						}
						break;
					default:
						// Merge commits are not checked further and are dropped from the set.
						j.remove();
						break;
					}
				}

				// A tip is accepted only if no unknown or parentless commit was met and every
				// remaining commit was explained.
				if (!foundBad && toVerify.size() <= 0) {
					filteredResult.add(s);
				}
			}

			final List moreFiltered = new ArrayList();

			// Filter out commits which have a merge base in the result
			for (final Iterator i = filteredResult.iterator(); i.hasNext();) {
				final RevCommit a = (RevCommit)i.next();
				boolean mergeBaseInResult = false;

				// Every pair of accepted tips is compared, each with its own merge-base walk.
				for (final Iterator j = filteredResult.iterator(); j.hasNext();) {
					final RevCommit b = (RevCommit)j.next();

					if (a.equals(b)) {
						continue;
					}

					rw.reset();
					rw.markStart(a);
					rw.markStart(b);
					rw.setRevFilter(RevFilter.MERGE_BASE);
					for (final Iterator k = rw.iterator(); k.hasNext();) {
						final RevCommit mb = (RevCommit)k.next();

						// A merge base equal to a or b means one of the pair is an ancestor of the
						// other, and a is then dropped. Each other base is marked uninteresting
						// before the next one is read.
						if (a.toObjectId().equals(mb) || b.toObjectId().equals(mb)) {
							mergeBaseInResult = true;
							break;
						}

						rw.markUninteresting(rw.parseCommit(mb));
					}
				}

				if (mergeBaseInResult) {
					continue;
				}

				moreFiltered.add(a);
			}

			return moreFiltered;
		} finally {
			rw.dispose();
		}
	}
}
