package org.tmatesoft.translator.push.performer;

import com.miratra.svngitkit.core.operations.GsObjectId;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records a reference moving from an old commit id to a new one: a null old id means the reference
 * is created and a null new id means it is deleted. The attic policy is chosen by the caller only
 * for deletions; the created and updated factories always set NOT_CREATE. combinedWith chains two
 * consecutive moves into one, and equality and hashing look only at the two ids.
 */
public class GsReferenceModification {

    private final GsObjectId oldCommitId;
    private final GsObjectId newCommitId;
    private final AtticPolicy atticPolicy;

    public static GsReferenceModification referenceCreated(@NotNull GsObjectId newCommitId) {
        return new GsReferenceModification(null, newCommitId, AtticPolicy.NOT_CREATE);
    }

    public static GsReferenceModification referenceUpdated(@NotNull GsObjectId oldCommitId, @NotNull GsObjectId newCommitId) {
        return new GsReferenceModification(oldCommitId, newCommitId, AtticPolicy.NOT_CREATE);
    }

    public static GsReferenceModification referenceDeleted(@NotNull GsObjectId oldCommitId,
                                                           @NotNull AtticPolicy atticPolicy) {
        return new GsReferenceModification(oldCommitId, null, atticPolicy);
    }

    /**
     * Nothing stops both ids from being null; the factories never produce that combination.
     */
    public GsReferenceModification(@Nullable GsObjectId oldCommitId, @Nullable GsObjectId newCommitId,
                                   @NotNull AtticPolicy atticPolicy) {
        this.oldCommitId = oldCommitId;
        this.newCommitId = newCommitId;
        this.atticPolicy = atticPolicy;
    }

    @Nullable
    public GsObjectId getOldCommitId() {
        return oldCommitId;
    }

    @Nullable
    public GsObjectId getNewCommitId() {
        return newCommitId;
    }

    @NotNull
    public AtticPolicy getAtticPolicy() {
        return atticPolicy;
    }

    /**
     * Chaining requires this new id to equal the other's old id, compared null-safely. Examples: A
     * to B then B to C gives A to C; A to B then C to D gives null; deletion of A (A to null) then
     * creation of B (null to B) gives A to B.
     */
    @Nullable
    public GsReferenceModification combinedWith(@NotNull GsReferenceModification anotherReferenceModification) {
        if (!CompareUtils.areEqual(getNewCommitId(), anotherReferenceModification.getOldCommitId())) {
            return null;
        }

        return new GsReferenceModification(getOldCommitId(), anotherReferenceModification.getNewCommitId(),
                combineAtticPolicies(getAtticPolicy(), anotherReferenceModification.getAtticPolicy()));
    }

    /**
     * CREATE wins if either side asks for it, so a deletion requesting the attic keeps that
     * request through any chain it joins.
     */
    @NotNull
    private static AtticPolicy combineAtticPolicies(@NotNull AtticPolicy atticPolicy1, @NotNull AtticPolicy atticPolicy2) {
        if (atticPolicy1 == AtticPolicy.CREATE || atticPolicy2 == AtticPolicy.CREATE) {
            return AtticPolicy.CREATE;
        } else {
            return AtticPolicy.NOT_CREATE;
        }
    }

    /**
     * The attic policy is ignored here and in hashCode, so two deletions of the same commit with
     * different policies are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GsReferenceModification that = (GsReferenceModification) o;

        if (newCommitId != null ? !newCommitId.equals(that.newCommitId) : that.newCommitId != null) return false;
        if (oldCommitId != null ? !oldCommitId.equals(that.oldCommitId) : that.oldCommitId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = oldCommitId != null ? oldCommitId.hashCode() : 0;
        result = 31 * result + (newCommitId != null ? newCommitId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append("from ").append(oldCommitId);
        sb.append(" to ").append(newCommitId);
        sb.append('>');
        return sb.toString();
    }

    /**
     * Tells whether a deleted reference gets an attic entry; only a deletion chooses it freely,
     * and combining keeps CREATE if either side has it.
     */
    public enum AtticPolicy {
        CREATE, NOT_CREATE;
    }
}
