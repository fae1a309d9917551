/*
 * Immutable holder of optional merge info for a cherry-pick, where NONE, with null merge info,
 * stands for no data.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsCherryPickData {
	public static GsCherryPickData NONE = new GsCherryPickData();

	/**
	 * A null argument yields the shared NONE instance rather than a new object.
	 */
	public static GsCherryPickData create( @Nullable GsMergeInfo mergeInfo ) {
		if (mergeInfo == null) {
			return NONE;
		} else {
			return new GsCherryPickData(mergeInfo);
		}
	}

	private final GsMergeInfo mergeInfo;

	private GsCherryPickData() {
		this.mergeInfo = null;
	}

	private GsCherryPickData(@NotNull GsMergeInfo mergeInfo) {
		this.mergeInfo = mergeInfo;
	}

	public GsMergeInfo getMergeInfo() {
		return mergeInfo;
	}
}
