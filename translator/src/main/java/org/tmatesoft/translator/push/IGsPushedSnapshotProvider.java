/*
 * Builds the snapshot of what has already been pushed for a repository; it may fail with
 * GsException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;

public interface IGsPushedSnapshotProvider {
  GsCommitGraphSnapshot createPushedSnapshot(GsRepository repository) throws GsException;
}
