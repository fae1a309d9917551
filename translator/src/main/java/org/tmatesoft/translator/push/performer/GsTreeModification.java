/*
 * Describes a tree change as a pair of commit ids: an optional source and a required target. Value
 * equality lets instances be compared or used as keys. A null source marks a branch created
 * without copying from an existing commit, while NO_CHANGES pairs two zero ids.
 */
package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.operations.GsObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsTreeModification {
    /**
     * Both ends are the zero id, so any instance built from two zero ids equals this one.
     */
    public static final GsTreeModification NO_CHANGES = new GsTreeModification(GsObjectId.zeroId(), GsObjectId.zeroId());

    /**
     * The source is left null, which equals and hashCode treat as its own value, distinct from the
     * zero id used by NO_CHANGES.
     */
    public static GsTreeModification newBranchCreationWithoutCopying(@NotNull GsObjectId commitId) {
        return new GsTreeModification(null, commitId);
    }

    @Nullable
    private final GsObjectId fromCommitId;
    @NotNull
    private final GsObjectId toCommitId;

    public GsTreeModification(@Nullable GsObjectId fromCommitId, @NotNull GsObjectId toCommitId) {
        this.fromCommitId = fromCommitId;
        this.toCommitId = toCommitId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final GsTreeModification that = (GsTreeModification)o;

        if (fromCommitId != null ? !fromCommitId.equals(that.fromCommitId) : that.fromCommitId != null) {
            return false;
        }
        if (toCommitId != null ? !toCommitId.equals(that.toCommitId) : that.toCommitId != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = fromCommitId != null ? fromCommitId.hashCode() : 0;
        result = 31 * result + (toCommitId != null ? toCommitId.hashCode() : 0);
        return result;
    }

    /**
     * Renders, for example, as <from null to X> for a branch created without copying.
     */
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<");
        buffer.append("from ").append(fromCommitId);
        buffer.append(" to ").append(toCommitId);
        buffer.append('>');
        return buffer.toString();
    }


    @Nullable
    public GsObjectId getFromCommitId() {
        return fromCommitId;
    }

    @NotNull
    public GsObjectId getToCommitId() {
        return toCommitId;
    }
}
