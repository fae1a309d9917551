/*
 * Snapshots are filled through ByReferenceBuilder, whose build copies the collected pairs into the
 * private constructor, which also derives a reverse index from commit to references. The forward
 * map answers getCommitId and getReferences for the diff, and the reverse index answers
 * getDirectReferences and getHeadIds.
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
 * Which commit each commit graph reference points at. Heads are the commits pointed at by at
 * least one reference. Snapshots are immutable and compare by their reference map.
 */
public class GsCommitGraphSnapshot {

    @NotNull
    private final Map<GsCommitGraphReference, GsObjectId> references;
    @NotNull
    private final Map<GsObjectId, Set<GsCommitGraphReference>> referencesByCommit;

    private GsCommitGraphSnapshot(@NotNull Map<GsCommitGraphReference, GsObjectId> references) {
        this.references = Collections.unmodifiableMap(references);
        // Example: {branch master→c1, tag v1→c1, branch dev→c2} gives {c1: [master, v1], c2:
        // [dev]}, so the head ids are c1 and c2, in first-seen order.
        final Map<GsObjectId, Set<GsCommitGraphReference>> byCommit = new LinkedHashMap<GsObjectId, Set<GsCommitGraphReference>>();
        for (Map.Entry<GsCommitGraphReference, GsObjectId> e : references.entrySet()) {
            Set<GsCommitGraphReference> set = byCommit.get(e.getValue());
            if (set == null) {
                set = new LinkedHashSet<GsCommitGraphReference>();
                byCommit.put(e.getValue(), set);
            }
            set.add(e.getKey());
        }
        for (Map.Entry<GsObjectId, Set<GsCommitGraphReference>> e : byCommit.entrySet()) {
            // Each set is wrapped in place through its entry, so getDirectReferences never hands
            // out a mutable set. The outer map stays private and is exposed only through
            // getHeadIds' read-only key view.
            e.setValue(Collections.unmodifiableSet(e.getValue()));
        }
        this.referencesByCommit = byCommit;
    }

    /**
     * The references pointing directly at the commit; an empty set when none does.
     */
    @NotNull
    public Set<GsCommitGraphReference> getDirectReferences(@Nullable GsObjectId commitId) {
        final Set<GsCommitGraphReference> set = referencesByCommit.get(commitId);
        return set == null ? Collections.<GsCommitGraphReference>emptySet() : set;
    }

    @NotNull
    public Set<GsObjectId> getHeadIds() {
        return Collections.unmodifiableSet(referencesByCommit.keySet());
    }

    @Nullable
    GsObjectId getCommitId(@NotNull GsCommitGraphReference reference) {
        return references.get(reference);
    }

    @NotNull
    Set<GsCommitGraphReference> getReferences() {
        // References iterate in the order they were first added to the builder, which sets the
        // order of the diff's results.
        return references.keySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the forward map is compared, since the reverse index derives from it. Map equality
        // ignores order, so snapshots built in different orders are equal.
        return references.equals(((GsCommitGraphSnapshot) o).references);
    }

    @Override
    public int hashCode() {
        return references.hashCode();
    }

    @Override
    public String toString() {
        return "CommitGraphSnapshot" + references;
    }

    /**
     * Collects reference-to-commit pairs; a reference added twice keeps the last commit.
     */
    public static class ByReferenceBuilder {

        private final Map<GsCommitGraphReference, GsObjectId> references = new LinkedHashMap<GsCommitGraphReference, GsObjectId>();

        public ByReferenceBuilder addReference(@NotNull GsCommitGraphReference reference, @NotNull GsObjectId commitId) {
            // A re-added reference keeps its first position while its commit is replaced.
            references.put(reference, commitId);
            return this;
        }

        @NotNull
        public GsCommitGraphSnapshot build() {
            // Copying lets the builder keep collecting without changing snapshots already built.
            return new GsCommitGraphSnapshot(new LinkedHashMap<GsCommitGraphReference, GsObjectId>(references));
        }
    }
}
