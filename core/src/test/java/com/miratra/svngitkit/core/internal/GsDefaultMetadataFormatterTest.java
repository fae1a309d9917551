package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A translated commit carries its origin as a git-svn-id line; the line is read back from the
 * message and is not part of the message sent back to Subversion.
 */
public class GsDefaultMetadataFormatterTest {

    @Test
    public void metadataLineIsComposedParsedAndStripped() throws Exception {
        final GsMetadataMessage metadata = new GsMetadataMessage(GsSvnUrl.parseURIEncoded("svn://host/repo/trunk"), 42, "0c2e5e6a-1f4f-4b1d-9f06-3d1d5f0f0a11");
        final String message = IGsMetadataFormatter.DEFAULT.composeMessage("Fix the build\n", metadata);
        assertEquals("Fix the build\n\ngit-svn-id: svn://host/repo/trunk@42 0c2e5e6a-1f4f-4b1d-9f06-3d1d5f0f0a11\n", message);

        final GsMetadataMessage parsed = IGsMetadataFormatter.DEFAULT.parseMetadata(message);
        assertEquals("svn://host/repo/trunk", parsed.getSvnUrl().toString());
        assertEquals(42, parsed.getRevision());
        assertEquals("0c2e5e6a-1f4f-4b1d-9f06-3d1d5f0f0a11", parsed.getUuid());

        final String cherryPicked = GsCherryPickStorage.createCommitSignatureProcessor().setLineWithSignature("Fix the build", "/branches/b:7");
        assertEquals("Fix the build\n\ngit-svn-cherry-pick: /branches/b:7\n", cherryPicked);
        assertEquals("Fix the build", GsRepositoryUtils.getPureMessage(IGsMetadataFormatter.DEFAULT.composeMessage(cherryPicked, metadata)));
    }
}
