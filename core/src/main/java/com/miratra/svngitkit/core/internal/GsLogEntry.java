/*
 * Holds one converted SVN revision: its change set, author and message, plus the SVN URL, revision
 * number and repository UUID. The last three are kept together in a GsMetadataMessage.
 * getFormattedMessage lets a formatter combine the plain message with that metadata, and toString
 * uses the DEFAULT formatter. The hasCopyFromOutside flag is the only field that can change after
 * construction.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsLogEntry {
	private final GsChangeSet changeSet;
	private final PersonIdent author;
	private final String message;
	private final GsMetadataMessage metadataMessage;
	/**
	 * Starts as false until setHasCopyFromOutside is called.
	 */
	private boolean hasCopyFromOutside;

	public GsLogEntry(long revision, @NotNull GsChangeSet changeSet, @NotNull PersonIdent author, @Nullable String message, @NotNull GsSvnUrl svnUrl, @NotNull String uuid) throws GsFormatException {
		this.changeSet = changeSet;
		// A null message is stored as an empty string, so getMessage never returns null.
		this.message = getNotNullMessage(message);
		this.metadataMessage = new GsMetadataMessage(svnUrl, revision, uuid);
		this.author = author;
	}

	public long getRevision() {
		return metadataMessage.getRevision();
	}

	@NotNull
	public GsChangeSet getChanges() {
		return changeSet;
	}

	@NotNull
	public PersonIdent getAuthor() {
		return author;
	}

	@NotNull
	public String getMessage() {
		return message;
	}

	@NotNull
	public GsSvnUrl getSvnUrl() {
		return metadataMessage.getSvnUrl();
	}

	@NotNull
	public String getUuid() {
		return metadataMessage.getUuid();
	}

	@NotNull
	public String getFormattedMessage(@NotNull IGsMetadataFormatter metadataFormatter) {
		return metadataFormatter.composeMessage(message, metadataMessage);
	}

	@Override
	public String toString() {
		return getFormattedMessage(IGsMetadataFormatter.DEFAULT);
	}

	public boolean isHasCopyFromOutside() {
		return hasCopyFromOutside;
	}

	public void setHasCopyFromOutside(boolean hasCopyFromOutside) {
		this.hasCopyFromOutside = hasCopyFromOutside;
	}

	private String getNotNullMessage(String message) {
		return message == null ? "" : message;
	}
}
