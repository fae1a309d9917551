package org.tmatesoft.translator.push.generator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.IGsCommitGraphNode;

/**
 * Represents context for {@link IGsTailNodeGenerator generation of tail nodes}
 */
@SuppressWarnings("JavadocReference")
public interface IGsTailNodeBuilderContext {

    /**
     * Returns difference between heads that is being processed.
     *
     * @return difference between heads that is being processed
     */
    @NotNull
    GsCommitGraphDiff getDiff();

    /**
     * Returns {@link GsCommitGraphTailNode tail node} for specified {@link IGsCommitGraphNode graph node}
     * if it was already built during processing of current {@link #getDiff() diff},
     * or {@code null} otherwise.
     * <p/>
     * This method can be used to build tail nodes recursively
     *
     * @param node graph node that is to be processed
     * @return tail node for specified graph node,
     * if it was already built during processing of current {@link #getDiff() diff},
     * or {@code null} otherwise
     */
    @Nullable
    GsCommitGraphTailNode getTailNode(@NotNull IGsCommitGraphNode node);
}
