/*
 * Builds one root attributes file holding a *.txt default line, then runs update, query and delete
 * queries through a configuration where that file has the highest priority, checking both the text
 * written and the values read.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Subversion properties are kept as attributes in .gitattributes: setting one for a path writes a
 * line for exactly that path (or changes it in place), querying the path gives it back with the
 * highest-priority value, and deleting removes it together with a line left empty.
 */
public class GsAttributeUpdateQueryTest {

    @Test
    public void propertiesAreStoredQueriedAndDeletedPerPath() throws Exception {
        final GsGitAttributes root = new GsGitAttributes("");
        // The %2F in the mime type is stored as written, and queries return text%2Fplain without
        // decoding it.
        final GsAttributesLine defaults = new GsAttributesLine("*.txt svn_eol-style=native svn_mime-type=text%2Fplain");
        root.addLine(defaults);
        final GsGitAttributesConfiguration configuration = new GsGitAttributesConfiguration();
        configuration.addConfigHighestPriority(root);

        configuration.executeQuery(GsAttributeUpdateQuery.createForSvnPath("dir/a.txt", new GsAttribute("svn_eol-style", GsAttributeValue.createValue("CRLF")), false));
        configuration.executeQuery(GsAttributeUpdateQuery.createForSvnPath("dir/a.txt", new GsAttribute("svnc_owner", GsAttributeValue.createValue("me")), false));
        // the default already gives this value: nothing is written
        configuration.executeQuery(GsAttributeUpdateQuery.createForSvnPath("b.txt", new GsAttribute("svn_eol-style", GsAttributeValue.createValue("native")), false));
        // Both attributes set for dir/a.txt share one line, with svnc_owner listed before
        // svn_eol-style although eol-style was set first; b.txt gets no line at all.
        assertEquals("*.txt svn_eol-style=native svn_mime-type=text%2Fplain\ndir/a.txt svnc_owner=me svn_eol-style=CRLF\n", text(root));

        Map<String, String> values = query(configuration, "dir/a.txt");
        assertEquals("CRLF", values.get("svn_eol-style"));
        // svn_mime-type is not on the dir/a.txt line; it comes through from the *.txt default.
        assertEquals("text%2Fplain", values.get("svn_mime-type"));
        assertEquals("me", values.get("svnc_owner"));

        configuration.executeQuery(GsAttributeUpdateQuery.createForSvnPath("dir/a.txt", new GsAttribute("svnc_owner", GsAttributeValue.createValue("you")), false));
        // Changing svnc_owner edits the existing dir/a.txt line, so there are still two lines: the
        // default and that one.
        assertEquals(2, root.getLines().size());
        assertEquals("you", query(configuration, "dir/a.txt").get("svnc_owner"));

        final GsAttributesDeleteQuery delete = new GsAttributesDeleteQuery("dir", true) {
            @Override
            public boolean shallDelete(String attributeKey, boolean dirOnly) {
                // Every key starting with "svn" is chosen, which covers both the svn_ and the
                // svnc_ keys.
                return attributeKey.startsWith("svn");
            }
        };
        configuration.executeQuery(delete);
        final Map<String, List<String>> deleted = delete.getPathsToDeletedKeys();
        // The *.txt default line also holds svn keys but is kept, so only the line for the path
        // under dir is removed.
        assertEquals(Collections.singleton("dir/a.txt"), deleted.keySet());
        // Deleted keys are reported in the order they stood on the removed line.
        assertEquals(Arrays.asList("svnc_owner", "svn_eol-style"), deleted.get("dir/a.txt"));
        assertEquals("*.txt svn_eol-style=native svn_mime-type=text%2Fplain\n", text(root));
        // With the dir/a.txt line gone, the default native value applies to that path again.
        assertEquals("native", query(configuration, "dir/a.txt").get("svn_eol-style"));
    }

    private static Map<String, String> query(GsGitAttributesConfiguration configuration, String path) throws GsException {
        final Map<String, String> values = new HashMap<>();
        configuration.executeQuery(GsAttributeQuery.createForSvnPath(path, new GsAttributesProcessor() {
            public boolean shouldProcessDirOnlyRules() {
                return false;
            }

            public void process(GsAttribute attribute) {
                // Only the first value seen for a key is kept; since the query must give CRLF over
                // the default native, the highest-priority value has to be offered first.
                if (!values.containsKey(attribute.getKey())) {
                    values.put(attribute.getKey(), attribute.getValue().getValue());
                }
            }
        }));
        return values;
    }

    private static String text(GsGitAttributes attributes) throws GsException {
        return new String(attributes.toByteArray(IGsPathEncoder.DEFAULT));
    }
}
