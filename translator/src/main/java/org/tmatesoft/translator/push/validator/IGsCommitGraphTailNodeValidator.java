/*
 * Contract for checks that accept or reject a tail node against a commit-graph diff; true means
 * the tail is valid.
 */
package org.tmatesoft.translator.push.validator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.GsCommitGraphDiff;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

public interface IGsCommitGraphTailNodeValidator {

    boolean isValidTailNode(@NotNull GsCommitGraphTailNode tailNode, GsCommitGraphDiff diff);
}
