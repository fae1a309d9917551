package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsRef;

import org.jetbrains.annotations.NotNull;

/**
 * A Git reference of the commit graph together with its kind. Two references are equal when
 * both the ref and the kind are equal, so instances serve as map and set keys.
 */
public class GsCommitGraphReference {

    /**
     * Declaration order is the sort order used by EnumSet and compareTo.
     */
    public enum Type {
        BRANCH,
        TAG,
        SHELF
    }

    @NotNull
    public static GsCommitGraphReference create(@NotNull GsRef ref, @NotNull Type type) {
        return new GsCommitGraphReference(ref, type);
    }

    @NotNull
    private final GsRef ref;
    @NotNull
    private final Type type;

    private GsCommitGraphReference(@NotNull GsRef ref, @NotNull Type type) {
        this.ref = ref;
        this.type = type;
    }

    @NotNull
    public GsRef getRef() {
        return ref;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public boolean isBranch() {
        return type == Type.BRANCH;
    }

    public boolean isTag() {
        return type == Type.TAG;
    }

    public boolean isShelf() {
        return type == Type.SHELF;
    }

    /**
     * The ref name without its namespace: "refs/heads/feature" and "refs/shelves/feature" both
     * give "feature"; HEAD stays "HEAD".
     */
    @NotNull
    public String getShortName() {
        final String name = ref.getName();
        if (!name.startsWith("refs/")) {
            return name;
        }
        final int slash = name.indexOf('/', "refs/".length());
        return slash < 0 ? name.substring("refs/".length()) : name.substring(slash + 1);
    }

    /**
     * For messages, e.g. "branch 'feature' (refs/heads/feature)".
     */
    @NotNull
    public String toPrettyString() {
        return type.name().toLowerCase() + " '" + getShortName() + "' (" + ref.getName() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final GsCommitGraphReference that = (GsCommitGraphReference) o;
        return type == that.type && ref.equals(that.ref);
    }

    @Override
    public int hashCode() {
        return 31 * ref.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return type.name().toLowerCase() + " " + ref.getName();
    }
}
