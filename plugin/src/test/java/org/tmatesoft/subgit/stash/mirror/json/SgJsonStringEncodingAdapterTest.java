package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgMirrorJsonAdapterFactory;

import static org.junit.Assert.assertEquals;

public class SgJsonStringEncodingAdapterTest {

    /**
     * Stored settings are read back by adapters that take the string value and parse it again as
     * JSON: the encoded form must survive that for URLs and paths.
     */
    @Test
    public void urlAndPathSurviveTheSettingsGson() throws Exception {
        Gson gson = new SgJsonService(null, new SgMirrorJsonAdapterFactory()).getEncryptedGson();

        GsSvnUrl url = GsSvnUrl.parseURIEncoded("svn://127.0.0.1:3690/repo/trunk");
        assertEquals(url, gson.fromJson(gson.toJson(url, GsSvnUrl.class), GsSvnUrl.class));

        File path = new File("/tmp/mirror dir/a;b#c");
        assertEquals(path, gson.fromJson(gson.toJson(path, File.class), File.class));
    }
}
