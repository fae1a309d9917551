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
 * Reports push progress to the listener: each pushed commit as a translation event, and each
 * skipped commit as a skip event once a pushed commit that merges it is known.
 */
public class GsPushCommitsHandler {

    @NotNull
    private final TsResolveConflictsListener listener;
    private final Set<GsObjectId> pendingSkippedCommits = new LinkedHashSet<GsObjectId>();

    public GsPushCommitsHandler(@NotNull TsResolveConflictsListener listener) {
        this.listener = listener;
    }

    public void commitPushed(@NotNull GsCommitGraphNode node, @NotNull TsRepositoryEvent event) {
        listener.onTranslation(event);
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
