/*
 * Checks that the default converter turns version tag 1.2.3 into series branch name 1.2.x.
 */
package org.tmatesoft.translator.push;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IGsTagNameToBranchNameConverterTest {

    @Test
    public void versionTagBecomesItsSeriesBranch() {
        assertEquals("1.2.x", IGsTagNameToBranchNameConverter.DEFAULT.convertToBranchName("1.2.3"));
    }
}
