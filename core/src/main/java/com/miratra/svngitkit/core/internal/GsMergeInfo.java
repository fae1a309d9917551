/*
 * Wraps an SVN merge-info map from path to revision range list, and parses and merges it through
 * SVNKit's SVNMergeInfoUtil. The map is copied into a TreeMap, so paths stay sorted and
 * toPropertyValueString emits one path:ranges line per path in that order. Equality compares those
 * rendered strings, while hashCode uses the map. combine and remove return new instances built
 * from the library results.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class GsMergeInfo {
	private final Map<String, SVNMergeRangeList> mergeInfoMap;

	/**
	 * Returns null both for a null value and for a value SVNKit cannot parse, so callers cannot
	 * tell the two apart.
	 */
	public static GsMergeInfo fromPropertyValue(final String propertyValue) {
		if (propertyValue == null)
			return null;

		try {
			final Map<String, SVNMergeRangeList> mergeInfoMap = new HashMap<String, SVNMergeRangeList>();
			SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(propertyValue), mergeInfoMap);
			return new GsMergeInfo(mergeInfoMap);
		} catch (SVNException e) {
			return null;
		}
	}

	@Nullable
	public static GsMergeInfo combine(@Nullable GsMergeInfo mergeInfo1, @Nullable GsMergeInfo mergeInfo2) throws GsFormatException {
		// If either side is null the other is returned, so the result is null only when both are.
		if (mergeInfo1 == null)
			return mergeInfo2;
		return mergeInfo1.combine(mergeInfo2);
	}

	public GsMergeInfo(Map<String, SVNMergeRangeList> mergeInfoMap) {
		this.mergeInfoMap = new TreeMap<String, SVNMergeRangeList>(mergeInfoMap);
	}

	@Override
	public String toString() {
		return toPropertyValueString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		GsMergeInfo mergeInfo = (GsMergeInfo)o;

		if (!toPropertyValueString().equals(mergeInfo.toPropertyValueString()))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mergeInfoMap.hashCode();
	}

	public Map<String, SVNMergeRangeList> getMergeInfoMap() {
		return Collections.unmodifiableMap(mergeInfoMap);
	}

	@NotNull
	public String toPropertyValueString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (String mergePath : mergeInfoMap.keySet()) {
			stringBuilder.append(mergePath);
			stringBuilder.append(":");
			stringBuilder.append(mergeInfoMap.get(mergePath).toString());
			stringBuilder.append('\n');
		}
		// trim drops the trailing newline, and an empty map gives an empty string.
		return stringBuilder.toString().trim();
	}

	@NotNull
	public GsMergeInfo combine(@Nullable GsMergeInfo mergeInfo) throws GsFormatException {
		if (mergeInfo == null)
			return this;

		try {
			// Merges into a fresh TreeMap copy of this map, so this instance is not altered by the
			// merge; SVN errors become GsFormatException.
			final Map mergeInfoMap = SVNMergeInfoUtil.mergeMergeInfos(new TreeMap<String, SVNMergeRangeList>(this.mergeInfoMap), mergeInfo.mergeInfoMap);
			return new GsMergeInfo(mergeInfoMap);
		} catch (SVNException e) {
			throw new GsFormatException(e);
		}
	}

	/**
	 * Return new mergeInfo object with elements subtracted by second mergeInfo.
	 * @param mergeInfo list of objects to subtract from this
	 * @return mergeInfo with those elements removed, or null if nothing remains
	 */
	@Nullable
	public GsMergeInfo remove(@Nullable GsMergeInfo mergeInfo) {
		if (mergeInfo == null)
			return this;

		final Map mergeInfoMap = SVNMergeInfoUtil.removeMergeInfo(mergeInfo.mergeInfoMap, this.mergeInfoMap);
		// An empty result is reported as null rather than as an empty instance.
		if (mergeInfoMap.size() == 0)
			return null;
		return new GsMergeInfo(mergeInfoMap);
	}
}
