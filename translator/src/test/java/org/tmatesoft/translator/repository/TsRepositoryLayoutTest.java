/*
 * Checks that layouts whose excluded branch and tag lists differ only in order are equal and have
 * equal hash codes.
 */
package org.tmatesoft.translator.repository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TsRepositoryLayoutTest {

    @Test
    public void layoutsDifferingOnlyInExcludeOrderHaveEqualHashCodes() {
        final TsRepositoryLayout a = layout(Arrays.asList("old", "tmp"), Arrays.asList("v1", "v2"));
        final TsRepositoryLayout b = layout(Arrays.asList("tmp", "old"), Arrays.asList("v2", "v1"));

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    /**
     * Builds a layout with root "/" and the default fetch, branches and tags bindings, where only
     * the two exclude lists vary.
     */
    private static TsRepositoryLayout layout(List<String> excludeBranches, List<String> excludeTags) {
        return new TsRepositoryLayout("/", TsRepositoryLayout.DEFAULT_FETCH_BINDING,
                Collections.singletonList(TsRepositoryLayout.DEFAULT_BRANCHES_BINDING), null,
                Collections.singletonList(TsRepositoryLayout.DEFAULT_TAGS_BINDING),
                excludeBranches, excludeTags);
    }
}
