/*
 * Checks SgJsonService.writeDiff, which writes JSON for a value and returns a tree to pass back on
 * the next call. Given null, it writes every value; given the previous tree, it writes only the
 * keys whose values changed.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.JsonElement;

import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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
        // interval stays 120, so only enabled is written, changed from true to false.
        assertEquals("{\"enabled\":false}", second.toString());
    }

    /**
     * An array is sent whole when one of its elements changed, each element with all its values.
     */
    @Test
    public void pollDiffSendsChangedArrayWhole() throws Exception {
        SgJsonService service = new SgJsonService(null, new SgMirrorJsonAdapterFactory());

        JsonElement last = service.writeDiff(null, Collections.singletonMap("pending", new Object[]{task(1, 1), task(2, 1)}), "G", new StringWriter());

        StringWriter diff = new StringWriter();
        // Only task 2's state changed, from 1 to 2, yet the expected output holds the whole array,
        // including task 1 and task 2's unchanged id.
        service.writeDiff(last, Collections.singletonMap("pending", new Object[]{task(1, 1), task(2, 2)}), "G", diff);
        assertEquals("{\"pending\":[{\"id\":1,\"state\":1},{\"id\":2,\"state\":2}]}", diff.toString());
    }

    /**
     * LinkedHashMap keeps id before state, and the exact string comparisons rely on that order.
     */
    private static Map<String, Integer> task(int id, int state) {
        Map<String, Integer> task = new LinkedHashMap<String, Integer>();
        task.put("id", id);
        task.put("state", state);
        return task;
    }
}
