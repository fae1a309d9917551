/*
 * Warning exception for non-fast-forward ref updates that must be rejected. It turns the map of
 * reference modifications into TsRefDelta entries and builds its message from them. When the
 * layout has bindings whose SVN branch is empty or ".", the message first names those bindings and
 * blames them for the rejection; otherwise it only lists the rejected updates. The layout and the
 * delta list stay available to callers through getters.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.GsCommitGraphReferenceDiff;
import org.tmatesoft.translator.push.GsNonFastForwardUpdateException;
import org.tmatesoft.translator.util.TsVersion;
import org.tmatesoft.translator.util.TsWarningException;

public class TsNonFastForwardUpdateException extends TsWarningException {

    private final TsRepositoryLayout repositoryLayout;
    private final List<TsRefDelta> nonFastForwardUpdates;

    public TsNonFastForwardUpdateException(TsRepositoryLayout repositoryLayout,
        GsNonFastForwardUpdateException e) {
        // The message is built from a freshly collected list because super() must run first; the
        // map is converted twice, giving equal but separate lists for the message and the field.
        super(generateMessage(repositoryLayout, collectNonFastForwardUpdates(e.getNonFastForwardUpdates())));

        this.repositoryLayout = repositoryLayout;
        this.nonFastForwardUpdates = collectNonFastForwardUpdates(e.getNonFastForwardUpdates());
    }

    /**
     * Converts each map entry into a delta of ref name, old id and new id, in the map's iteration
     * order; a missing old or new commit id is replaced by GsObjectId.zeroId(), so a ref with no
     * previous commit still gets both ids.
     */
    private static List<TsRefDelta> collectNonFastForwardUpdates(
        Map<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> nonFastForwardUpdates) {

        final List<TsRefDelta> refDeltas = new ArrayList<TsRefDelta>();
        for (Map.Entry<GsCommitGraphReference, GsCommitGraphReferenceDiff.ReferenceModification> e : nonFastForwardUpdates.entrySet()) {
            GsObjectId oldCommitId = e.getValue().getOldCommitId();
            if (oldCommitId == null) {
                oldCommitId = GsObjectId.zeroId();
            }
            GsObjectId newCommitId = e.getValue().getNewCommitId();
            if (newCommitId == null) {
                newCommitId = GsObjectId.zeroId();
            }
            refDeltas.add(new TsRefDelta(e.getKey().getRef(), oldCommitId, newCommitId));
        }

        return refDeltas;
    }

    public TsRepositoryLayout getRepositoryLayout() {
        return repositoryLayout;
    }

    public List<TsRefDelta> getNonFastForwardUpdates() {
        return nonFastForwardUpdates;
    }

    private static String generateMessage(TsRepositoryLayout repositoryLayout, List<TsRefDelta> nonFastForwardUpdates) {
        final List<GsBranchBinding> initialBindings = findInitialBindings(repositoryLayout);

        final StringBuilder buffer = new StringBuilder();
        // With no such bindings the message is only a header line plus one indented raw line per
        // rejected update.
        if (!initialBindings.isEmpty()) {
            buffer.append("Repository layout has an option with empty SVN part:\n");
            for (GsBranchBinding initialBinding : initialBindings) {
                buffer.append("\n  ");
                buffer.append(initialBinding);
            }
            buffer.append("\n\nAs result ");
            buffer.append(TsVersion.getInstance().getReadableProgramName());
            buffer.append(" has to reject the following non-fast-forward updates:\n");
            for (TsRefDelta refDelta : nonFastForwardUpdates) {
                buffer.append("\n  ");
                buffer.append(refDelta.asRawString());
            }
        } else {
            buffer.append("The following non-fast-forward updates are rejected:\n");
            for (TsRefDelta refDelta : nonFastForwardUpdates) {
                buffer.append("\n  ");
                buffer.append(refDelta.asRawString());
            }
        }

        return buffer.toString();
    }

    @NotNull
    private static List<GsBranchBinding> findInitialBindings(TsRepositoryLayout repositoryLayout) {
        final List<GsBranchBinding> initialBindings = new ArrayList<GsBranchBinding>();
        for (GsBranchBinding binding : repositoryLayout.allBindings()) {
            final String svnBranch = binding.getSvnBranch();
            if ("".equals(svnBranch) || ".".equals(svnBranch)) {
                initialBindings.add(binding);
            }
        }
        return initialBindings;
    }
}
