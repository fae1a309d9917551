/*
 * Wraps a JGit ObjectId so that commit and object ids pass through one type, with equality and
 * hashing taken from the wrapped id. fromString and fromObjectId turn both null and the all-zero
 * id into null, so a null GsObjectId means "no object", while zeroId() still returns a wrapped
 * zero id. toObjectId converts back and passes null through.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsObjectId {
	private final ObjectId objectId;

	@NotNull
	public static GsObjectId zeroId() {
		return new GsObjectId(ObjectId.zeroId());
	}

	public static boolean isId(String id) {
		return ObjectId.isId(id);
	}

	public static String toString(@Nullable ObjectId id) {
		return ObjectId.toString(id);
	}

	public static GsObjectId fromRaw(byte[] raw) {
		return new GsObjectId(ObjectId.fromRaw(raw));
	}

	@Nullable
	public static GsObjectId fromString(@Nullable String idString) throws GsFormatException {
		if (idString == null) {
			return null;
		} else {
			// JGit reports a malformed id string with an IllegalArgumentException, which is
			// rethrown here as the checked GsFormatException that callers must handle.
			try {
				final ObjectId objectId = ObjectId.fromString(idString);
				return fromObjectId(objectId);
			} catch (IllegalArgumentException ex) {
				throw new GsFormatException(ex);
			}
		}
	}

	@Nullable
	public static GsObjectId fromObjectId(@Nullable ObjectId objectId) {
		// The zero id becomes null here, so passing ObjectId.zeroId() through this method gives
		// null rather than zeroId().
		if (objectId == null || objectId.equals(ObjectId.zeroId())) {
			return null;
		} else {
			return fromObjectIdNotNull(objectId);
		}
	}

	@NotNull
	public static GsObjectId fromObjectIdNotNull(@NotNull ObjectId objectId) {
		return new GsObjectId(objectId);
	}

	@Nullable
	public static ObjectId toObjectId(GsObjectId id) {
		return id == null ? null : id.objectId;
	}

	/**
	 * Unlike fromString, nothing catches a parse failure here, so a bad string escapes as an
	 * unchecked exception, and a zero id stays wrapped instead of becoming null.
	 */
	public GsObjectId(@NotNull String idString) {
		objectId = ObjectId.fromString(idString);
	}

	private GsObjectId(@NotNull ObjectId objectId) {
		this.objectId = objectId;
	}

	@Override
	public String toString() {
		return objectId.getName();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final GsObjectId otherObjectId = (GsObjectId)o;

		if (!objectId.equals(otherObjectId.objectId)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return objectId.hashCode();
	}

	/**
	 * Compares two raw ids held in the given buffers, starting at offsets fi and si; the result
	 * does not depend on this instance.
	 */
	public boolean equals(byte[] firstBuffer, int fi, byte[] secondBuffer, int si) {
		return ObjectId.equals(firstBuffer, fi, secondBuffer, si);
	}

	public void copyRawTo(@NotNull OutputStream out) throws IOException {
		objectId.copyRawTo(out);
	}

	public void copyRawTo(byte[] buffer, int offset) {
		objectId.copyRawTo(buffer, offset);
	}

	@NotNull public ObjectId toObjectId() {
		return objectId;
	}

}
