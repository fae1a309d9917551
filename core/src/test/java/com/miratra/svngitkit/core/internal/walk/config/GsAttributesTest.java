/*
 * Stacks parsed attribute files with GsAttributesQueryBuilder, the root file first and deeper ones
 * after, and collects the values in effect for sample paths. A second test checks that turning off
 * the init parameters that can produce large attributes leaves none that can.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.operations.GsInitParameters;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The line endings of a checked-out file come from .gitattributes: a deeper file overrides its
 * ancestors, a later line overrides an earlier one, and a pattern without '/' matches the name at
 * any depth while a pattern with '/' is anchored to its directory.
 */
public class GsAttributesTest {

    @Test
    public void nestedAttributesDecideTextAndEol() throws Exception {
        final GsAttributesQueryBuilder builder = new GsAttributesQueryBuilder();
        // Root rules: text=auto for every file, crlf for .bat, lf only for .sh directly under
        // tools; the comment line adds nothing.
        builder.addAttributes("", parse("* text=auto\n*.bat eol=crlf\n/tools/*.sh eol=lf\n# comment\n"));
        final GsAttributesQuery docs = builder.addAttributes("docs", parse("*.txt -text\n*.bat text\n"));

        // The docs rule -text overrides the root's text=auto, and no eol rule matches a .txt file.
        final Map<String, GsAttributeValue> txt = collect(docs, "docs/guide/a.txt");
        assertSame(GsAttributeValue.UNSET, txt.get("text"));
        assertNull(txt.get("eol"));

        // text comes from the docs file while eol=crlf still comes from the root, so both levels
        // add to one result.
        final Map<String, GsAttributeValue> bat = collect(docs, "docs/run.bat");
        assertSame(GsAttributeValue.SET, bat.get("text"));
        assertEquals(GsAttributeValue.createValue("crlf"), bat.get("eol"));

        // An empty attributes file for src still gives a query that sees all the root rules.
        final GsAttributesQuery root = builder.addAttributes("src", new GsAttributes());
        assertEquals(GsAttributeValue.createValue("auto"), collect(root, "src/x/b.c").get("text"));
        assertEquals(GsAttributeValue.createValue("lf"), collect(root, "tools/build.sh").get("eol"));
        assertNull(collect(root, "src/tools/build.sh").get("eol"));
    }

    @Test
    public void turningOffLargeAttributeSourcesLeavesNoneOn() {
        // All five flags are on, so every source of large attributes starts enabled.
        final GsInitParameters all = new GsInitParameters(true, true, true, true, true);
        assertFalse(GsPropertiesManager.canProduceLargeGitAttributes(GsPropertiesManager.turnOffParametersThatCanProduceLargeAttributes(all)));
    }

    private static GsAttributes parse(String text) throws Exception {
        final GsAttributes attributes = new GsAttributes();
        attributes.parse(new StringReader(text));
        return attributes;
    }

    private static Map<String, GsAttributeValue> collect(GsAttributesQuery query, String path) {
        final Map<String, GsAttributeValue> values = new HashMap<>();
        query.collect(path, new GsAttributesCollector() {
            public boolean collect(GsAttribute attribute) {
                // put overwrites, so the map holds the last value the query offers for each key.
                values.put(attribute.getKey(), attribute.getValue());
                return true;
            }
        });
        return values;
    }
}
