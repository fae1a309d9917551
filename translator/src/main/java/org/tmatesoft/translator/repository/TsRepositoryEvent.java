/*
 * Event describing one translated commit: its binding, the SVN revision, the Git commit id and the
 * translation direction, with the Git repository root as the event source.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.File;
import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public class TsRepositoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final GsCommitBinding binding;
    private final long revision;
    @NotNull
    private final GsObjectId commitId;
    @NotNull
    private TsTranslationDirection translationDirection;

    /**
     * Constructs a repository event.
     *
     * @param gitRepositoryRoot The repository directory of the underlying Git repository.
     * @throws IllegalArgumentException if source is null.
     */
    public TsRepositoryEvent(File gitRepositoryRoot, @NotNull TsTranslationDirection translationDirection, @NotNull GsCommitBinding binding, long revision, @NotNull GsObjectId commitId) {
        // EventObject rejects a null source, so a null repository root throws
        // IllegalArgumentException here.
        super(gitRepositoryRoot);

        this.translationDirection = translationDirection;
        this.binding = binding;
        this.revision = revision;
        this.commitId = commitId;
    }

    @NotNull
    public TsTranslationDirection getTranslationDirection() {
        return translationDirection;
    }

    public @NotNull GsCommitBinding getBinding() {
        return binding;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public GsObjectId getCommitId() {
        return commitId;
    }

    /**
     * Prints only the binding and the source, as in "binding, location: root". Direction, revision
     * and commit id are left out, and each printed part is skipped when null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(binding != null) {
            sb.append(binding).append(", ");
        }
        Object source = getSource();
        if (source != null) {
            sb.append("location: ").append(source);
        }
        return sb.toString();
    }
}
