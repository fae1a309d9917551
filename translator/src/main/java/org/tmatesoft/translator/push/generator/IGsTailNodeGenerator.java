package org.tmatesoft.translator.push.generator;

import java.util.Iterator;

/**
 * Iterator for generating all possible tail nodes for specified starting graph node.
 */
interface IGsTailNodeGenerator extends Iterator<GsCommitGraphTailNode> {

    /**
     * Maximum allowed size of {@link GsCommitGraphTailNode#getTailSet() tailSet}.
     */
    int TAIL_SET_SIZE_LIMIT = 4;

    /**
     * Maximum allowed number of states that can be kept in memory.
     */
    int NODE_STATES_LIMIT = 1 << 16;

    /**
     * Resets iterator to traverse over all possible tail nodes again.
     */
    void reset();

    /**
     * Returns number of states kept in memory for generating next tail nodes.
     *
     * @return number of states kept in memory for generating next tail nodes
     */
    @SuppressWarnings("unused")
    int getStatesCount();
}
