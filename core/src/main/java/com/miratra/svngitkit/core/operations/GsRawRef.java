/*
 * Holds a ref name as a plain string with no format check and compares by that name; parsing into
 * a GsRef happens only in toRef, which can fail with GsFormatException.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import org.jetbrains.annotations.NotNull;

public class GsRawRef {

	/**
	 * Built from GsRef.HEAD, so its name is whatever raw name GsRef gives HEAD.
	 */
	public static final GsRawRef HEAD = GsRef.HEAD.toRawRef();

	public static boolean hasCorrectFormat(@NotNull String rawName) {
		return GsRef.hasCorrectFormat(rawName);
	}

	public static GsRawRef forRawName(String rawName) {
		// Accepts any string without validation; hasCorrectFormat applies GsRef's format check
		// separately.
		return new GsRawRef(rawName);
	}

	private final String rawName;

	private GsRawRef(String rawName) {
		this.rawName = rawName;
	}

	@Override
	public String toString() {
		return rawName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final GsRawRef gsRawRef = (GsRawRef)o;
		if (!rawName.equals(gsRawRef.rawName)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return rawName.hashCode();
	}

	public String getRawName() {
		return rawName;
	}

	/**
	 * Converts raw ref to a {@link GsRef} by its raw name.
	 * @throws GsFormatException if ref has unknown format
	 */
	public GsRef toRef() throws GsFormatException {
		return GsRef.forRawName(getRawName());
	}
}
