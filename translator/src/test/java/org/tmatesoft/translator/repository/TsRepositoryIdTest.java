/*
 * Checks that repository ids built from the same string are equal, survive conversion to their
 * string form and back, and differ for another string.
 */
package org.tmatesoft.translator.repository;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TsRepositoryIdTest {

    @Test
    public void idOfARepositoryIsStableAndSurvivesItsStoredForm() throws Exception {
        final TsRepositoryId id = TsRepositoryId.forRepository("0f1e2d3c-uuid");

        assertEquals(id, TsRepositoryId.forRepository("0f1e2d3c-uuid"));
        assertEquals(id, TsRepositoryId.fromString(id.toString()));
        assertFalse(id.equals(TsRepositoryId.forRepository("another-uuid")));
    }
}
