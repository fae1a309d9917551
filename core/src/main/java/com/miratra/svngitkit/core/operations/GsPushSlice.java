/*
 * Immutable value that pairs a ref with a skip count; two slices are equal when both the ref and
 * the skip are equal.
 */
package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.NotNull;

public class GsPushSlice {

	private final GsRef ref;
	private final int skip;

	public GsPushSlice(@NotNull GsRef ref, int skip) {
		this.ref = ref;
		this.skip = skip;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final GsPushSlice otherLaunchData = (GsPushSlice)o;

		if (skip != otherLaunchData.skip) {
			return false;
		}

		if (!ref.equals(otherLaunchData.ref)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// XOR with skip, so for example a skip of 0 gives exactly ref.hashCode().
		return ref.hashCode() ^ skip;
	}

	@Override
	public String toString() {
		return "ref=" + ref + ", skip=" + skip;
	}

	@NotNull
	public GsRef getRef() {
		return ref;
	}

	public int getSkip() {
		return skip;
	}
}
