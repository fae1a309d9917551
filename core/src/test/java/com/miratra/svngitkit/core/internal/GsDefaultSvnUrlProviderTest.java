/*
 * Checks two config round trips: a URL provider written through its Format and read back from the
 * same config, and svn submodule entries turned into text and loaded again.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A remote given by URL is kept in the config as git-svn keeps it ("url", "rewriteRoot") and is
 * read back from there; a section without "url" is left to the other formats.
 */
public class GsDefaultSvnUrlProviderTest {

    @Test
    public void urlProviderIsSavedAndLoaded() throws Exception {
        // The file is never loaded or saved here; only the in-memory text returned by toText is
        // checked.
        final FileBasedConfig storedConfig = new FileBasedConfig(new File("unused-config"), FS.DETECTED);
        final GsRepositoryConfig config = new GsRepositoryConfig(storedConfig);
        final GsDefaultSvnUrlProvider.Format format = new GsDefaultSvnUrlProvider.Format();

        // The first URL holds an encoded space, and the stored url keeps the %20 escape exactly as
        // given.
        format.saveToConfig(null, config, "svn-remote", "svn", new GsDefaultSvnUrlProvider(
                GsSvnUrl.parseURIEncoded("http://host/repo%20x/trunk"), GsSvnUrl.parseURIEncoded("svn://mirror/repo")));
        assertEquals("[svn-remote \"svn\"]\n\turl = http://host/repo%20x/trunk\n\trewriteRoot = svn://mirror/repo\n", storedConfig.toText());

        final IGsSvnUrlProvider loaded = format.loadFromConfig(null, config, "svn-remote", "svn");
        assertEquals("http://host/repo%20x/trunk", loaded.getSvnUrl().toString());
        assertEquals("svn://mirror/repo", loaded.getRewriteRoot().toString());
        // A subsection that was never written gives null, not an error.
        assertNull(format.loadFromConfig(null, config, "svn-remote", "other"));
    }

    @Test
    public void svnSubModulePathsStartingWithSlashAreLoadedAsWritten() throws Exception {
        final GsSvnSubModulesConfig written = new GsSvnSubModulesConfig();
        // Owner and path both start with '/', and loading must keep that slash rather than trim
        // it.
        written.add(GsSvnSubModuleDataBuilder.createEmptyInstance().setOwner("/trunk").setPath("/trunk/lib")
                .setUrl(new GsSvnSubModuleUrl("^/lib")).build());
        final GsSvnSubModulesConfig loaded = new GsSvnSubModulesConfig();
        // The written entries reach the new config only through toString, so load must accept
        // exactly that text.
        loaded.load(written.toString());
        assertEquals("/trunk", loaded.iterator().next().getOwner());
        assertEquals("/trunk/lib", loaded.iterator().next().getPath());
    }
}
