package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * After a successful replace, moves each ref whose commit was replaced to the replacement (through
 * the tool kit, so a checked-out branch gets its work tree updated). Only the given refs are
 * moved; null means all refs of the repository.
 */
public class GsDefaultReplaceCommitHandler implements IGsReplaceCommitHandler {
    private final GsRepository repository;
    private final IGsGitToolKit gitToolKit;
    @Nullable
    private final Collection<GsRef> refsToUpdate;

    public GsDefaultReplaceCommitHandler(@NotNull GsRepository repository, @NotNull IGsGitToolKit gitToolKit, @Nullable Collection<GsRef> refsToUpdate) {
        this.repository = repository;
        this.gitToolKit = gitToolKit;
        this.refsToUpdate = refsToUpdate;
    }

    @Override
    public void beforeReplace(IGsReplaceCommitState state) {
    }

    @Override
    public void onSuccessfulReplace(IGsReplaceCommitState state) throws GsException {
        final Collection<GsRef> refs = refsToUpdate == null ? repository.getAllGitRefs() : refsToUpdate;
        for (GsRef ref : refs) {
            final GsObjectId commitId = repository.resolveRef(ref);
            if (commitId == null) {
                continue;
            }
            final GsObjectId replacement = state.getReplaceCommit(commitId);
            if (replacement != null && !replacement.equals(commitId)) {
                GsUpdateRef.setLeafSafely(repository, ref, new GsRefData(replacement), gitToolKit);
            }
        }
    }

    @Override
    public void onAbortReplace(IGsReplaceCommitState state) {
    }
}
