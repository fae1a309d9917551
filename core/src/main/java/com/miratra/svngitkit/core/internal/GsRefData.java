/*
 * Holds either a ref or an object id: each constructor sets one and leaves the other null. Callers
 * test isRef or isObjectId before calling getRef or getObjectId, which assert that the matching
 * field is set. getName and getRawName fall back to the object id's string form when there is no
 * ref.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import org.jetbrains.annotations.NotNull;

public class GsRefData
{
	public static final GsRefData HEAD = new GsRefData( GsRef.HEAD );

	private final GsRef ref;
	private final GsObjectId objectId;

	public GsRefData( @NotNull GsRef ref )
	{
		this.ref = ref;
		this.objectId = null;
	}

	public GsRefData( @NotNull GsObjectId objectId )
	{
		this.ref = null;
		this.objectId = objectId;
	}

	public boolean isObjectId()
	{
		return objectId != null;
	}

	public boolean isRef()
	{
		return ref != null;
	}

	@NotNull
	public GsRef getRef()
	{
		GsAssert.assertNotNull( ref );
		return ref;
	}

	@NotNull
	public GsObjectId getObjectId()
	{
		GsAssert.assertNotNull( objectId );
		return objectId;
	}

	@NotNull
	public String getName()
	{
		return ref != null ? ref.getName() : objectId.toString();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@NotNull
	public String getRawName()
	{
		return ref != null ? ref.toRawRef().getRawName() : objectId.toString();
	}
}
