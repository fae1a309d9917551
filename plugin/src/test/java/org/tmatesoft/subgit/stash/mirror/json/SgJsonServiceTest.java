package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.JsonElement;

import java.io.StringWriter;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgMirrorJsonAdapterFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;

import static org.junit.Assert.assertEquals;

public class SgJsonServiceTest {

    /**
     * The poll answer: the whole state first, then only what changed against the last tree.
     */
    @Test
    public void pollDiffCarriesOnlyChangedValues() throws Exception {
        SgJsonService service = new SgJsonService(null, new SgMirrorJsonAdapterFactory());

        StringWriter first = new StringWriter();
        JsonElement last = service.writeDiff(null, new SgLongPollOptions(120, true), "G", first);
        assertEquals("{\"interval\":120,\"enabled\":true}", first.toString());

        StringWriter second = new StringWriter();
        service.writeDiff(last, new SgLongPollOptions(120, false), "G", second);
        assertEquals("{\"enabled\":false}", second.toString());
    }
}
