/*
 * Holds one ref change: the old and new ids, the identity that made the change, and a comment.
 * toString joins them with spaces, using PersonIdent's external form, so it needs a non-null
 * identity.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsObjectId;

import org.eclipse.jgit.lib.PersonIdent;

public class GsReflogEntry
{
	private final GsObjectId oldId;
	private final GsObjectId newId;
	private final PersonIdent who;
	private final String comment;

	public GsReflogEntry( GsObjectId oldId, GsObjectId newId, PersonIdent who, String comment )
	{
		this.oldId = oldId;
		this.newId = newId;
		this.who = who;
		this.comment = comment;
	}

	@Override
	public String toString()
	{
		return "" + oldId + " " + newId + ' ' + who.toExternalString() + ' ' + comment;
	}
}
