/*
 * The constructor copies each given reference's modification out of the diff, in that set's order,
 * into a read-only map. Callers read that map back through getNonFastForwardUpdates.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when references would move to commits that do not descend from their pushed commits.
 */
public class GsNonFastForwardUpdateException extends GsException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> nonFastForwardUpdates;

    public GsNonFastForwardUpdateException(@NotNull Set<GsCommitGraphReference> references, @NotNull GsCommitGraphReferenceDiff referenceDiff) {
        // The message shows the set's string form, e.g. "Non-fast-forward updates rejected:
        // [branch refs/heads/a]".
        super("Non-fast-forward updates rejected: " + references);
        final Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> updates =
                new LinkedHashMap<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification>();
        for (GsCommitGraphReference reference : references) {
            // A reference that has no modification in the diff maps to null, since get returns
            // null for an absent key.
            updates.put(reference, referenceDiff.getReferenceModifications().get(reference));
        }
        this.nonFastForwardUpdates = Collections.unmodifiableMap(updates);
    }

    @NotNull
    public Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> getNonFastForwardUpdates() {
        return nonFastForwardUpdates;
    }
}
