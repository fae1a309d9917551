/*
 * Puts metadata after a prefix to compose a commit message, and parses such messages back into
 * metadata and plain message text; DEFAULT is one shared GsDefaultMetadataFormatter.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import org.jetbrains.annotations.NotNull;

public interface IGsMetadataFormatter {

	String composeMessage(String prefix, GsMetadataMessage metadata);

	@NotNull
	GsMetadataMessage parseMetadata(String commitMessage) throws GsFormatException;

	String parseMessage(String commitMessage) throws GsFormatException;

	IGsMetadataFormatter DEFAULT = new GsDefaultMetadataFormatter();

}
