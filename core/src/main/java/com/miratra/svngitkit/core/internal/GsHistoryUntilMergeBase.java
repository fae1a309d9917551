/*
 * Holds the commits of a history up to a merge base together with that merge base, which may be
 * null. The list is stored as given, not copied, so changes the caller makes show through
 * getHistoryUntilMergeBase.
 */
package com.miratra.svngitkit.core.internal;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsHistoryUntilMergeBase {
    private final List<RevCommit> historyUntilMergeBase;
    private RevCommit mergeBase;

    public GsHistoryUntilMergeBase(@NotNull List<RevCommit> historyUntilMergeBase, @Nullable RevCommit mergeBase) {
        this.historyUntilMergeBase = historyUntilMergeBase;
        this.mergeBase = mergeBase;
    }

    @NotNull
    public List<RevCommit> getHistoryUntilMergeBase() {
        return this.historyUntilMergeBase;
    }
    @Nullable
    public RevCommit getMergeBase() {
        return this.mergeBase;
    }
}
