package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.TsRepositoryEvent;
import org.tmatesoft.translator.repository.TsResolveConflictsListener;
import org.tmatesoft.translator.repository.TsSkipCommitEvent;

/**
 * Reports each skipped commit to the listener as a skip event once a pushed commit that merges it
 * is known. The pushed commit itself is reported by the metadata storage when its note is written.
 */
public class GsPushCommitsHandler {

    @NotNull
    private final TsResolveConflictsListener listener;
    private final Set<GsObjectId> pendingSkippedCommits = new LinkedHashSet<GsObjectId>();

    public GsPushCommitsHandler(@NotNull TsResolveConflictsListener listener) {
        this.listener = listener;
    }

    public void commitPushed(@NotNull GsCommitGraphNode node, @NotNull TsRepositoryEvent event) {
        if (pendingSkippedCommits.isEmpty()) {
            return;
        }
        // Skipped commits reached through the parents of the pushed commit, directly or through
        // other skipped commits, are merged by it.
        final List<IGsCommitGraphNode> queue = new ArrayList<IGsCommitGraphNode>(node.getParents());
        while (!queue.isEmpty()) {
            final IGsCommitGraphNode parent = queue.remove(0);
            if (pendingSkippedCommits.remove(parent.getCommitId())) {
                listener.onSkipCommit(new TsSkipCommitEvent(parent.getCommitId(), event));
                queue.addAll(parent.getParents());
            }
        }
    }

    public void commitSkipped(@NotNull GsCommitGraphNode node) {
        pendingSkippedCommits.add(node.getCommitId());
    }
}
