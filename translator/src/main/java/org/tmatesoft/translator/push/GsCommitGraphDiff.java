/*
 * Holds the result of comparing two commit graph snapshots: the old and new snapshots, the
 * reference changes between them, and the head and tail nodes found by walking the new commits.
 * GsCommitGraphDiffBuilder creates it, and GsCommitGraphDiffEditor creates a successor with a
 * reloaded old snapshot and recomputed tails. The reference queries delegate to the stored
 * GsCommitGraphReferenceDiff, and the head and tail sets are returned exactly as they were passed
 * in.
 */
package org.tmatesoft.translator.push;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsCommitGraphDiff {

    private final GsCommitGraphSnapshot oldSnapshot;
    private final GsCommitGraphSnapshot newSnapshot;
    private final GsCommitGraphReferenceDiff referenceDiff;
    private final Set<IGsCommitGraphNode> heads;
    private final Set<IGsCommitGraphNode> tails;

    public GsCommitGraphDiff(GsCommitGraphSnapshot oldSnapshot, GsCommitGraphSnapshot newSnapshot, GsCommitGraphReferenceDiff referenceDiff, Set<IGsCommitGraphNode> heads, Set<IGsCommitGraphNode> tails) {
        this.oldSnapshot = oldSnapshot;
        this.newSnapshot = newSnapshot;
        this.referenceDiff = referenceDiff;
        this.heads = heads;
        this.tails = tails;
    }

    public GsCommitGraphSnapshot getNewSnapshot() {
        return newSnapshot;
    }

    public GsCommitGraphSnapshot getOldSnapshot() {
        return oldSnapshot;
    }

    public boolean isNotModifiedReference(@Nullable GsCommitGraphReference reference) {
        return referenceDiff.isNotModifiedReference(reference);
    }

    @Nullable
    public GsCommitGraphReferenceDiff.ReferenceModification getReferenceModification(GsCommitGraphReference reference) {
        return referenceDiff.getReferenceModifications().get(reference);
    }

    @NotNull
    public Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> getReferenceModifications() {
        return referenceDiff.getReferenceModifications();
    }

    public Set<IGsCommitGraphNode> getHeads() {
        return heads;
    }

    public Set<IGsCommitGraphNode> getTails() {
        return tails;
    }

    /**
     * A non-empty tail set means the walk left commits to push. An empty set means none are left,
     * even when references changed; hasAnyModifications reports that case separately.
     */
    public boolean hasPushableCommits() {
        return !tails.isEmpty();
    }

    public boolean hasAnyModifications() {
        return !referenceDiff.getReferenceModifications().isEmpty();
    }

    public Set<GsCommitGraphReference> getPushedDirectReferences(IGsCommitGraphNode node, GsCommitGraphReference.Type ... types) {
        // Pushed references are read from the old snapshot, the state already translated, not from
        // the new one.
        return getDirectReferencesFromSnapshot(node, getOldSnapshot(), types);
    }

    private Set<GsCommitGraphReference> getDirectReferencesFromSnapshot(IGsCommitGraphNode node, GsCommitGraphSnapshot snapshot, GsCommitGraphReference.Type ... types) {
        final Set<GsCommitGraphReference> refs = snapshot.getDirectReferences(node.getCommitId());
        // With no type filter the snapshot's set is returned directly. Otherwise a new set keeps
        // each reference whose type matches any given type, and a type passed twice adds nothing
        // twice.
        if (types == null || types.length == 0) {
            return refs;
        } else {
            final Set<GsCommitGraphReference> result = new HashSet<GsCommitGraphReference>(refs.size());
            for (GsCommitGraphReference ref : refs) {
                for (GsCommitGraphReference.Type type : types) {
                    if (ref.getType() == type) {
                        result.add(ref);
                    }
                }
            }
            return result;
        }
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // Renders each reference change as its lowercased type, ref name, old commit id, " => "
        // and new commit id, joined by "; " with no trailing separator. With no modifications the
        // result is an empty string.
        for (Iterator<Map.Entry<GsCommitGraphReference,GsCommitGraphReferenceDiff.ReferenceModification>> i = referenceDiff.getReferenceModifications().entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry<GsCommitGraphReference,GsCommitGraphReferenceDiff.ReferenceModification> e = i.next();
            final GsCommitGraphReference reference = e.getKey();
            final GsCommitGraphReferenceDiff.ReferenceModification modification = e.getValue();
            buffer.append(reference.getType().toString().toLowerCase());
            buffer.append(" ");
            buffer.append(reference.getRef());
            buffer.append(" ");
            buffer.append(modification.getOldCommitId());
            buffer.append(" => ");
            buffer.append(modification.getNewCommitId());
            if (i.hasNext()) {
                buffer.append("; ");
            }
        }
        return buffer.toString();
    }
}
