/*
 * Writes and reads the git-svn-id signature through GsCommitSignatureProcessor. Composing replaces
 * any existing signature line with one built from the metadata, parsing splits the signature value
 * into its parts, and parseMessage returns the text with the signature removed.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.jetbrains.annotations.NotNull;

/**
 * The git-svn metadata format: a last paragraph "git-svn-id: <url>@<revision> <uuid>".
 */
public class GsDefaultMetadataFormatter implements IGsMetadataFormatter {
	private static final String GIT_SVN_ID = "git-svn-id";

	@NotNull
	public static GsCommitSignatureProcessor createCommitSignatureProcessor() {
		return new GsCommitSignatureProcessor(GIT_SVN_ID);
	}

	public String composeMessage(String prefix, GsMetadataMessage metadata) {
		final String line = metadata.getSvnUrl() + "@" + metadata.getRevision() + " " + metadata.getUuid();
		return createCommitSignatureProcessor().setLineWithSignature(prefix, line);
	}

	@NotNull
	public GsMetadataMessage parseMetadata(String commitMessage) throws GsFormatException {
		final String line = createCommitSignatureProcessor().getLineWithSignature(commitMessage);
		if (line == null) {
			throw new GsFormatException("Commit message has no " + GIT_SVN_ID + " line");
		}
		final int space = line.lastIndexOf(' ');
		final int at = space < 0 ? -1 : line.lastIndexOf('@', space);
		if (at < 0) {
			throw new GsFormatException("Malformed " + GIT_SVN_ID + " line: " + line);
		}
		final long revision;
		try {
			revision = Long.parseLong(line.substring(at + 1, space));
		} catch (NumberFormatException e) {
			throw new GsFormatException("Malformed revision in " + GIT_SVN_ID + " line: " + line);
		}
		return new GsMetadataMessage(GsSvnUrl.parseURIEncoded(line.substring(0, at)), revision, line.substring(space + 1).trim());
	}

	public String parseMessage(String commitMessage) {
		return createCommitSignatureProcessor().removeLineWithSignature(commitMessage);
	}
}
