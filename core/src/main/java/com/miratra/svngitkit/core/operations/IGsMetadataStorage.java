/*
 * Stores a metadata message per commit, and bindings that link an SVN path and revision, keyed
 * also by an optional repository UUID, to a git commit. RevisionRange gives the revision window
 * for getCommitBindings: two revisions, each bound inclusive or exclusive, plus a limit. Bindings
 * can be added one at a time, listed over a range, deleted for a path, or replaced from an old
 * branch path to a new one.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsMetadataMessage;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsMetadataStorage {

    enum BoundKind {
        INCLUDING,
        EXCLUDING
    }

    class RevisionRange {

        private BoundKind leftKind;
        private BoundKind rightKind;
        private long      leftRevision;
        private long      rightRevision;
        private long      limit;

        /**
         * A negative revision or limit becomes Long.MAX_VALUE. For example, (-1, INCLUDING, 5,
         * INCLUDING, -1) stores left 9223372036854775807 and right 5, which makes the range
         * reverse.
         */
        public RevisionRange(long leftRevision, BoundKind leftKind, long rightRevision, BoundKind rightKind, long limit) {
            this.leftRevision = leftRevision < 0 ? Long.MAX_VALUE : leftRevision;
            this.rightRevision = rightRevision < 0 ? Long.MAX_VALUE : rightRevision;
            this.leftKind = leftKind;
            this.rightKind = rightKind;
            this.limit = limit < 0 ? Long.MAX_VALUE : limit;
        }

        public long getLimit() {
            return limit;
        }

        public long getRightRevision() {
            return rightRevision;
        }

        public BoundKind getRightKind() {
            return rightKind;
        }

        public long getLeftRevision() {
            return leftRevision;
        }

        public BoundKind getLeftKind() {
            return leftKind;
        }

        /**
         * True when the right end is below the left, as in [10:3]. Equal ends do not count as
         * reverse.
         */
        public boolean isReverse() {
            return getRightRevision() < getLeftRevision();
        }

        /**
         * Orders the two ends first, and each bound kind moves with its revision, so [10:3) and
         * (3:10] give the same results. For example, with left 3 EXCLUDING and right 10 INCLUDING,
         * 3 is out, 4 and 10 are in, and 11 is out. When the ends are equal, the revision is in
         * range only if both kinds are INCLUDING.
         */
        public boolean isInRange(long rev) {
            boolean normal = getRightRevision() > getLeftRevision();
            long larger = normal ? getRightRevision() : getLeftRevision();
            long smaller = normal ? getLeftRevision() : getRightRevision();
            BoundKind rightKind = normal ? getRightKind() : getLeftKind();
            BoundKind leftKind = normal ? getLeftKind() : getRightKind();
            if (rev > larger || rev == larger && rightKind == BoundKind.EXCLUDING) {
                return false;
            }
            if (rev < smaller || rev == smaller && leftKind == BoundKind.EXCLUDING) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return (getLeftKind() == BoundKind.EXCLUDING ? "(" : "[")
                    +
                    getLeftRevision()
                    +
                    ":"
                    +
                    getRightRevision()
                    +
                    (getRightKind() == BoundKind.EXCLUDING ? ")" : "]");
        }

        /**
         * Tests each range's ends against the other range, so containment also counts as
         * intersecting. For example, [1:10] and [4:6] intersect because 4 lies in [1:10]. A null
         * argument gives false.
         */
        public boolean intersects(RevisionRange revisionRange) {
            return revisionRange != null && (isInRange(revisionRange.getLeftRevision()) || isInRange(revisionRange.getRightRevision()) ||
                    revisionRange.isInRange(getLeftRevision()) || revisionRange.isInRange(getRightRevision()));
        }
    }

    @Nullable
    GsMetadataMessage getMetadataFor(@NotNull GsObjectId commitId)
        throws GsException;

    @NotNull
    GsObjectId setMetadataAndCommit(
            @NotNull CommitBuilder builder, String committer,
            @NotNull GsMetadataMessage metadataMessage)
        throws GsException;

    void setMetadata(@NotNull GsObjectId commitId, @NotNull GsMetadataMessage metadataMessage)
        throws GsException;

    @Nullable
    GsCommitBinding bindCommit(
            @Nullable String repositoryUuid,
            @NotNull String svnPath,
            long revision,
            @NotNull GsObjectId commitId)
        throws GsException;

    @NotNull
    List<GsCommitBinding> getCommitBindings(
            @Nullable String repositoryUuid,
            @NotNull String svnPath,
            @NotNull RevisionRange range)
        throws GsException;

    void deleteAllBindings(@Nullable String repositoryUuid, @NotNull String svnPath)
        throws GsException;

    void replaceBindings(
            @Nullable String repositoryUuid,
            @NotNull String oldBranchPath,
            @NotNull String newBranchPath)
        throws GsException;

}
