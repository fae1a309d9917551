/*
 * Represents a git reference as an immutable value whose equality and hash come only from its full
 * name string. The factory methods turn branch and tag short names into full `refs/...` names and
 * map "HEAD" to the shared `HEAD` constant. Any other name must start with "refs/". Conversion to
 * and from the raw form goes through `GsPathUtil` path encoding and decoding.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import org.jetbrains.annotations.NotNull;

public class GsRef {
	private final String name;

	private GsRef(@NotNull String name) {
		this.name = name;
	}

	public static @NotNull GsRef forShortName(@NotNull String refName) {
		GsAssert.assertNotNull(refName);

		// "HEAD" stays as the `HEAD` constant; any other short name such as "feature" becomes
		// "refs/heads/feature".
		if (HEAD.getName().equals(refName)) {
			return HEAD;
		} else {
			return forName("refs/heads/" + refName);
		}
	}

	static @NotNull GsRef forRawName(@NotNull String rawName) throws GsFormatException {
		return forName(fromRaw(rawName));
	}

	public static @NotNull GsRef forName(@NotNull String refName) {
		GsAssert.assertNotNull(refName);

		// "HEAD" is the only accepted name without the "refs/" prefix, and it always yields the
		// same instance, so `getShortName` can compare by identity.
		if (HEAD.getName().equals(refName)) {
			return HEAD;
		}

		GsAssert.assertTrue(hasCorrectFormat(refName), "Invalid ref " + refName);
		return new GsRef(refName);
	}

	public static @NotNull GsRef forTagName(@NotNull String tagName) {
		return forName("refs/tags/" + tagName);
	}

	public static boolean hasCorrectFormat(@NotNull String refName) {
		return refName.startsWith("refs/");
	}

	/**
	 * `HEAD` must stay above `MASTER` and `STASH`: static fields initialize in textual order, and
	 * `forShortName` and `forName` read `HEAD.getName()`, which would throw on a null `HEAD`.
	 */
	public static final GsRef HEAD = new GsRef("HEAD");
	public static final GsRef MASTER = forShortName("master");
	public static final GsRef STASH = forName("refs/stash");

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GsRef otherRef = (GsRef) o;
		if (!name.equals(otherRef.name)) return false;

		return true;
	}

	public @NotNull String getName() {
		return name;
	}

	public @NotNull GsRawRef toRawRef() {
		return GsRawRef.forRawName(toRaw(getName()));
	}

	public @NotNull String getShortName() {
		GsAssert.assertTrue(isLocal());

		// For "refs/heads/feature" this returns "feature"; `HEAD` is local but has no prefix to
		// strip, so its name is returned as is.
		if (this == HEAD) {
			return HEAD.getName();
		} else {
			return getName().substring("refs/heads/".length());
		}
	}

	public @NotNull String getTagName() {
		GsAssert.assertTrue(isTag());
		// For "refs/tags/v1" this returns "v1".
		return name.substring("refs/tags/".length());
	}

	public boolean isLocal() {
		return getName().equals("HEAD") || getName().startsWith("refs/heads/");
	}

	public boolean isTag() {
		return getName().startsWith("refs/tags/");
	}

	private static @NotNull String toRaw(String refName) {
		return GsPathUtil.encodePath(refName);
	}

	private static @NotNull String fromRaw(String rawName) throws GsFormatException {
		return GsPathUtil.decodePath(rawName);
	}
}
