/*
 * Holds the settings of one push as a fixed set of values. The constructor copies each argument
 * into a final field, and the getters hand the fields back unchanged, with no validation or
 * defaulting in between. The settings cover which ref deltas to push, which mappings and
 * references to update, and how author and date are set on target commits. They also hold the
 * commit editor callback, where the current revision comes from, a retry count and whether hooks
 * run. Nothing here changes after construction, so one instance can be built once and then read
 * through its getters.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.operations.GsCommitDiff;
import com.miratra.svngitkit.core.operations.IGsCommitEditorCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;

public class TsPushOptions {

    public enum CurrentRevisionSource {
        LATEST_REVISION, METADATA_OF_PARENTS
    }

    /**
     * May be null. The list is stored by reference, not copied, so later changes the caller makes
     * to it are visible through getRefDeltas.
     */
    @Nullable
    private final List<TsRefDelta> refDeltas;
    private final boolean shouldUpdateCommitToRevisionMapping;
    private final boolean shouldUpdateRevisionToCommitMapping;
    private final boolean shouldUpdateRemoteReferences;
    private final boolean shouldUpdateLatestFetchedRevision;
    private final boolean shouldUpdateSvnRepositoryCreationDateIfEmpty;
    private final boolean shouldSetFsCommitAuthor;
    private final boolean shouldSetFsCommitDate;
    private final boolean shouldRejectNonFastForwardUpdates;

    /**
     * The two strategy fields carry no nullness annotation and are not checked, so a null argument
     * passes straight through to their getters.
     */
    private final GsCommitDiff.TargetCommitAuthorSettingStrategy targetCommitAuthorSettingStrategy;
    private final GsCommitDiff.TargetCommitDateSettingStrategy targetCommitDateSettingStrategy;

    /**
     * Annotated as non-null, but the constructor does not check it, so the annotation is the only
     * guard.
     */
    @NotNull
    private final IGsCommitEditorCallback commitEditorCallback;
    private final CurrentRevisionSource currentRevisionSource;
    /**
     * Stored as given: zero and negative counts are accepted here, and their meaning is left to
     * the code that reads them.
     */
    private final int retriesCount;

    private final boolean shouldInvokePreRevPropChangeHookForFSFS;
    private final boolean shouldInvokeOtherHooksForFSFS;

    /**
     * Takes sixteen positional arguments, ten of them booleans, so two swapped boolean arguments
     * still compile. The blank lines group them the same way as the field assignments below. The
     * last two are the pre-revprop-change hook flag followed by the other-hooks flag, which is the
     * reverse of the getter order at the end of the class.
     */
    public TsPushOptions(
            @Nullable List<TsRefDelta> refDeltas,
            boolean shouldUpdateCommitToRevisionMapping,
            boolean shouldUpdateRevisionToCommitMapping,
            boolean shouldUpdateRemoteReferences,

            boolean shouldUpdateLatestFetchedRevision,
            boolean shouldUpdateSvnRepositoryCreationDateIfEmpty,

            boolean shouldSetFsCommitAuthor,
            boolean shouldSetFsCommitDate,
            boolean shouldRejectNonFastForwardUpdates,

            GsCommitDiff.TargetCommitAuthorSettingStrategy targetCommitAuthorSettingStrategy,
            GsCommitDiff.TargetCommitDateSettingStrategy targetCommitDateSettingStrategy,

            @NotNull IGsCommitEditorCallback commitEditorCallback,
            @NotNull CurrentRevisionSource currentRevisionSource,
            int retriesCount,

            boolean shouldInvokePreRevPropChangeHookForFSFS,
            boolean shouldInvokeOtherHooksForFSFS) {
        this.refDeltas = refDeltas;
        this.shouldUpdateCommitToRevisionMapping = shouldUpdateCommitToRevisionMapping;
        this.shouldUpdateRevisionToCommitMapping = shouldUpdateRevisionToCommitMapping;
        this.shouldUpdateRemoteReferences = shouldUpdateRemoteReferences;

        this.shouldUpdateLatestFetchedRevision = shouldUpdateLatestFetchedRevision;
        this.shouldUpdateSvnRepositoryCreationDateIfEmpty = shouldUpdateSvnRepositoryCreationDateIfEmpty;
        this.shouldSetFsCommitAuthor = shouldSetFsCommitAuthor;
        this.shouldSetFsCommitDate = shouldSetFsCommitDate;
        this.shouldRejectNonFastForwardUpdates = shouldRejectNonFastForwardUpdates;

        this.targetCommitAuthorSettingStrategy = targetCommitAuthorSettingStrategy;
        this.targetCommitDateSettingStrategy = targetCommitDateSettingStrategy;

        this.commitEditorCallback = commitEditorCallback;
        this.currentRevisionSource = currentRevisionSource;
        this.retriesCount = retriesCount;

        this.shouldInvokePreRevPropChangeHookForFSFS = shouldInvokePreRevPropChangeHookForFSFS;
        this.shouldInvokeOtherHooksForFSFS = shouldInvokeOtherHooksForFSFS;
    }

    @Nullable
    public List<TsRefDelta> getRefDeltas() {
        return refDeltas;
    }

    public boolean shouldUpdateCommitToRevisionMapping() {
        return shouldUpdateCommitToRevisionMapping;
    }

    public boolean shouldUpdateRevisionToCommitMapping() {
        return shouldUpdateRevisionToCommitMapping;
    }

    public boolean shouldUpdateRemoteReferences() {
        return shouldUpdateRemoteReferences;
    }

    public boolean shouldUpdateLatestFetchedRevision() {
        return shouldUpdateLatestFetchedRevision;
    }

    public boolean shouldRejectNonFastForwardUpdates() {
        return shouldRejectNonFastForwardUpdates;
    }

    public boolean shouldUpdateSvnRepositoryCreationDateIfEmpty() {
        return shouldUpdateSvnRepositoryCreationDateIfEmpty;
    }

    public boolean shouldSetFsCommitAuthor() {
        return shouldSetFsCommitAuthor;
    }

    public boolean shouldSetFsCommitDate() {
        return shouldSetFsCommitDate;
    }

    public GsCommitDiff.TargetCommitAuthorSettingStrategy getTargetCommitAuthorSettingStrategy() {
        return targetCommitAuthorSettingStrategy;
    }

    public GsCommitDiff.TargetCommitDateSettingStrategy getTargetCommitDateSettingStrategy() {
        return targetCommitDateSettingStrategy;
    }

    @NotNull
    public IGsCommitEditorCallback getCommitEditorCallback() {
        return commitEditorCallback;
    }

    @NotNull
    public CurrentRevisionSource getCurrentRevisionSource() {
        return currentRevisionSource;
    }

    public int getRetriesCount() {
        return retriesCount;
    }

    public boolean shouldInvokeOtherHooksForFSFS() {
        return shouldInvokeOtherHooksForFSFS;
    }

    public boolean shouldInvokePreRevPropChangeHookForFSFS() {
        return shouldInvokePreRevPropChangeHookForFSFS;
    }

}
