/*
 * Event reporting that a Git commit is skipped because another repository event merged it and was
 * translated to an SVN revision.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public class TsSkipCommitEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final GsObjectId commitId;

    private final TsRepositoryEvent mergedBy;

    /**
     * The source is copied from mergedBy, so both events report the same source to listeners.
     */
    public TsSkipCommitEvent(@NotNull GsObjectId commitId, @NotNull TsRepositoryEvent mergedBy) {
        super(mergedBy.getSource());
        this.commitId = commitId;
        this.mergedBy = mergedBy;
    }

    public GsObjectId getCommitId() {
        return commitId;
    }

    public TsRepositoryEvent getMergedEvent() {
        return mergedBy;
    }

    @Override
    public String toString() {
        return "skip " + commitId + " merged by " + mergedBy.getCommitId() + " translated to r" + mergedBy.getRevision();
    }
}
