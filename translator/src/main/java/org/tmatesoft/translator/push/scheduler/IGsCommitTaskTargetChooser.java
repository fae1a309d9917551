package org.tmatesoft.translator.push.scheduler;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;

/**
 * Selects the target SVN branch for a generated task tail. handleGeneratedTailNode returning false
 * means no target needs to be chosen.
 */
public interface IGsCommitTaskTargetChooser {

	/**
	 * Called when the task is generated and ready to be balanced. Should do some preliminary calculations
	 * if needed.
	 *
     * @param tail task tail node
	 *
	 * @return {@code true}, if chooser needs to select target SVN branch, {@code false} if not
	 */
	boolean handleGeneratedTailNode(GsCommitGraphTailNode tail);

	/**
	 * Choose target branch for task.
	 *
	 * @param tails non-null set of generated tail nodes
	 *
	 * @return non-null ranked branch candidate
	 */
	@NotNull
	GsCommitGraphTailNode chooseTarget(Set<GsCommitGraphTailNode> tails);
}
