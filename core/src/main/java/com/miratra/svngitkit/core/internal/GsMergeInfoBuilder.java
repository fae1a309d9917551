/*
 * Collects merged revisions per path under a URL prefix and turns them into a GsMergeInfo.
 * addRevision and addRange return the builder so calls can be chained. buildMergeInfo then
 * reverses each path's range list and passes it through GsMergeInfoDetector.optimizeMergeRangeList
 * before wrapping the map. The builder's map field is replaced by those reversed and optimized
 * results during a build.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNMergeRangeList;

public class GsMergeInfoBuilder {

	private final String urlPrefix;
	private Map<String, SVNMergeRangeList> mergeInfoMap;

	public GsMergeInfoBuilder(@NotNull final String urlPrefix) {
		this.urlPrefix = urlPrefix;
		mergeInfoMap = new HashMap<String, SVNMergeRangeList>();
	}

	public GsMergeInfoBuilder addRevision(final String path, final long revision) {
		return addRange(path, revision, revision);
	}

	@NotNull
	public GsMergeInfoBuilder addRange(final String path, final long startRevision, final long endRevision) {
		// Keys are absolute paths: the prefix and the path are joined by GsPathUtil.concat, with a
		// leading slash added.
		final String mergePath = "/" + GsPathUtil.concat(urlPrefix, path);
		SVNMergeRangeList rangeList = mergeInfoMap.get(mergePath);
		if (rangeList == null) {
			// SVN ranges exclude their start, so start minus one makes the range cover
			// startRevision itself; e.g. revision 5 alone becomes the range 4 to 5, marked
			// inheritable.
			final SVNMergeRangeList mergeRangeList = new SVNMergeRangeList(startRevision - 1, endRevision, true);
			mergeInfoMap.put(mergePath, mergeRangeList);
		} else {
			rangeList.pushRange(startRevision - 1, endRevision, true);
		}
		return this;
	}

	@Nullable
	public GsMergeInfo buildMergeInfo() throws GsException {
		// With nothing added, no merge info is produced and null is returned.
		if (mergeInfoMap.size() == 0)
			return null;
		mergeInfoMap = reverseMergeInfo(mergeInfoMap);
		mergeInfoMap = optimizeMergeInfo(mergeInfoMap);

		return new GsMergeInfo(mergeInfoMap);
	}

	@SuppressWarnings("unchecked")
	@NotNull
	private static Map<String, SVNMergeRangeList> reverseMergeInfo(@NotNull final Map<String, SVNMergeRangeList> mergeInfoMap) {

		for (final Map.Entry<String, SVNMergeRangeList> entry : mergeInfoMap.entrySet()) {
			final SVNMergeRangeList mergeRangeList = entry.getValue();
			final List rangesAsList = mergeRangeList.getRangesAsList();
			// Reverses the order of each path's ranges and rebuilds the range list from the
			// reversed copy.
			Collections.reverse(rangesAsList);
			entry.setValue(SVNMergeRangeList.fromCollection(rangesAsList));
		}
		return mergeInfoMap;
	}

	@NotNull
	private Map<String, SVNMergeRangeList> optimizeMergeInfo(@NotNull final Map<String, SVNMergeRangeList> mergeInfoMap) {
		for (final Map.Entry<String, SVNMergeRangeList> entry : mergeInfoMap.entrySet()) {
			final SVNMergeRangeList mergeRangeList = entry.getValue();
			SVNMergeRangeList optimizedMergeRangeList = GsMergeInfoDetector.optimizeMergeRangeList(mergeRangeList, null);
			entry.setValue(optimizedMergeRangeList);
		}

		return mergeInfoMap;
	}

}
