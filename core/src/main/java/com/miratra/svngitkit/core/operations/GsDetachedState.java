/*
 * Ordered stages of a detached fetch, each paired with the string form that toString returns and
 * fromString maps back, giving null for any unknown string.
 */
package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.Nullable;

public enum GsDetachedState
{
	NOT_STARTED("notStarted"),
	DETACHED_CHECKOUT("checkout"),
	DETACHED_FETCH("fetch"),
	DETACHED_JOIN("join"),
	FINISHED("finished");

	private final String name;

	@Nullable
	public static GsDetachedState fromString(String name)
	{
		for (GsDetachedState state: values())
		{
			if (state.name.equals(name))
			{
				return state;
			}
		}

		return null;
	}


	GsDetachedState(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
