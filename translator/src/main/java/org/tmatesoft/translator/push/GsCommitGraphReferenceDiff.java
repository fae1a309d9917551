/*
 * Create makes a diff in one pass over two snapshots, using their package-level lookups
 * getCommitId and getReferences. The result holds two read-only collections: per-reference
 * modifications and unchanged references. Callers read either collection or test a single
 * reference, and each modification classifies itself from its two commit ids.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference changes between an old and a new snapshot: every reference that was added, deleted
 * or moved has a modification; references at the same commit in both are "not modified".
 */
public class GsCommitGraphReferenceDiff {

    /**
     * Modifications keep old-snapshot order for moved and deleted references, then new-snapshot
     * order for added ones. Example: old {branch A→c1, tag T→c2} and new {branch A→c3, tag T→c2,
     * branch B→c4} give modifications {A: c1 => c3, B: null => c4} and notModified {T}.
     */
    @NotNull
    public static GsCommitGraphReferenceDiff create(@NotNull GsCommitGraphSnapshot oldSnapshot, @NotNull GsCommitGraphSnapshot newSnapshot) {
        final Map<GsCommitGraphReference, ReferenceModification> modifications = new LinkedHashMap<GsCommitGraphReference, ReferenceModification>();
        final Set<GsCommitGraphReference> notModified = new LinkedHashSet<GsCommitGraphReference>();

        for (GsCommitGraphReference reference : oldSnapshot.getReferences()) {
            final GsObjectId oldCommitId = oldSnapshot.getCommitId(reference);
            // This is null when the reference is gone from the new snapshot, which makes the entry
            // put below a deletion.
            final GsObjectId newCommitId = newSnapshot.getCommitId(reference);
            if (oldCommitId != null && oldCommitId.equals(newCommitId)) {
                notModified.add(reference);
            } else {
                modifications.put(reference, new ReferenceModification(oldCommitId, newCommitId));
            }
        }
        // Only references missing from the old snapshot are taken here, so no reference handled by
        // the first loop is put twice.
        for (GsCommitGraphReference reference : newSnapshot.getReferences()) {
            if (oldSnapshot.getCommitId(reference) == null) {
                modifications.put(reference, new ReferenceModification(null, newSnapshot.getCommitId(reference)));
            }
        }
        return new GsCommitGraphReferenceDiff(modifications, notModified);
    }

    @NotNull
    private final Map<GsCommitGraphReference, ReferenceModification> referenceModifications;
    @NotNull
    private final Set<GsCommitGraphReference> notModifiedReferences;

    private GsCommitGraphReferenceDiff(@NotNull Map<GsCommitGraphReference, ReferenceModification> referenceModifications,
                                       @NotNull Set<GsCommitGraphReference> notModifiedReferences) {
        // The maps are wrapped read-only, and create hands over maps that nothing else holds, so
        // these views do not change after construction.
        this.referenceModifications = Collections.unmodifiableMap(referenceModifications);
        this.notModifiedReferences = Collections.unmodifiableSet(notModifiedReferences);
    }

    @NotNull
    public Map<GsCommitGraphReference, ReferenceModification> getReferenceModifications() {
        return referenceModifications;
    }

    @NotNull
    public Set<GsCommitGraphReference> getNotModifiedReferences() {
        return notModifiedReferences;
    }

    /**
     * False for a null reference and for any reference absent from the old snapshot.
     */
    public boolean isNotModifiedReference(@Nullable GsCommitGraphReference reference) {
        return reference != null && notModifiedReferences.contains(reference);
    }

    @Override
    public String toString() {
        // Only the modifications are printed, each as reference=old => new, e.g.
        // ReferenceDiff{branch refs/heads/a=c1 => c3}.
        return "ReferenceDiff" + referenceModifications;
    }

    /**
     * Old and new commit of one reference; a null old id means added, a null new id deleted.
     */
    public static class ReferenceModification {

        @Nullable
        private final GsObjectId oldCommitId;
        @Nullable
        private final GsObjectId newCommitId;

        public ReferenceModification(@Nullable GsObjectId oldCommitId, @Nullable GsObjectId newCommitId) {
            this.oldCommitId = oldCommitId;
            this.newCommitId = newCommitId;
        }

        @Nullable
        public GsObjectId getOldCommitId() {
            return oldCommitId;
        }

        @Nullable
        public GsObjectId getNewCommitId() {
            return newCommitId;
        }

        public boolean isAdded() {
            return oldCommitId == null && newCommitId != null;
        }

        public boolean isDeleted() {
            return oldCommitId != null && newCommitId == null;
        }

        public boolean isMoved() {
            // This is true only when both ids are present but unequal; when both are null, none of
            // the three tests is true.
            return oldCommitId != null && newCommitId != null && !oldCommitId.equals(newCommitId);
        }

        @Override
        public String toString() {
            return oldCommitId + " => " + newCommitId;
        }
    }
}
