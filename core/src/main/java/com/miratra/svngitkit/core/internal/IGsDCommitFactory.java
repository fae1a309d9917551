/*
 * Builds a GsDCommit operation from a commit reference.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.operations.GsDCommit;
import com.miratra.svngitkit.core.operations.GsRef;

@SuppressWarnings("UnusedDeclaration")
public interface IGsDCommitFactory {

	GsDCommit createDCommit(GsRef commitRef);

}
