/*
 * Checks how GsCommitGraphReferenceDiff sorts reference changes between two snapshots into added,
 * moved and deleted, and which references it reports as unchanged. Snapshots map references to
 * commit ids built from small numbers.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GsCommitGraphReferenceDiffTest {

    private static final GsCommitGraphReference MASTER = GsCommitGraphReference.create(GsRef.MASTER, GsCommitGraphReference.Type.BRANCH);
    private static final GsCommitGraphReference FEATURE = GsCommitGraphReference.create(GsRef.forShortName("feature"), GsCommitGraphReference.Type.BRANCH);
    private static final GsCommitGraphReference RELEASE = GsCommitGraphReference.create(GsRef.forShortName("release"), GsCommitGraphReference.Type.BRANCH);
    /**
     * The only TAG-typed reference; its removal checks that deletion is detected for tags too.
     */
    private static final GsCommitGraphReference TAG = GsCommitGraphReference.create(GsRef.forTagName("v1"), GsCommitGraphReference.Type.TAG);

    /**
     * Pads n to 40 hex digits to form a valid id, so id(3) is 39 zeros followed by "3".
     */
    private static GsObjectId id(int n) {
        return GsObjectId.fromObjectIdNotNull(ObjectId.fromString(String.format("%040x", n)));
    }

    @Test
    public void classifiesEveryReferenceChange() {
        // MASTER goes from 1 to 3 (moved), RELEASE stays at 2 (unchanged), TAG exists only in the
        // old snapshot (deleted) and FEATURE only in the new one (added), which gives three
        // modifications.
        final GsCommitGraphSnapshot oldSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder()
                .addReference(MASTER, id(1)).addReference(RELEASE, id(2)).addReference(TAG, id(2)).build();
        final GsCommitGraphSnapshot newSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder()
                .addReference(MASTER, id(3)).addReference(RELEASE, id(2)).addReference(FEATURE, id(3)).build();

        final GsCommitGraphReferenceDiff diff = GsCommitGraphReferenceDiff.create(oldSnapshot, newSnapshot);
        final Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> modifications = diff.getReferenceModifications();

        assertEquals(3, modifications.size());
        assertTrue(modifications.get(MASTER).isMoved());
        assertEquals(id(1), modifications.get(MASTER).getOldCommitId());
        assertEquals(id(3), modifications.get(MASTER).getNewCommitId());
        assertTrue(modifications.get(FEATURE).isAdded());
        assertNull(modifications.get(FEATURE).getOldCommitId());
        assertTrue(modifications.get(TAG).isDeleted());
        assertEquals(Collections.singleton(RELEASE), diff.getNotModifiedReferences());
        assertTrue(diff.isNotModifiedReference(RELEASE));
        assertFalse(diff.isNotModifiedReference(MASTER));
        // A null reference is never reported as unchanged.
        assertFalse(diff.isNotModifiedReference(null));

        // references of the same ref but another kind are different references
        assertFalse(diff.isNotModifiedReference(GsCommitGraphReference.create(GsRef.forShortName("release"), GsCommitGraphReference.Type.SHELF)));
    }
}
