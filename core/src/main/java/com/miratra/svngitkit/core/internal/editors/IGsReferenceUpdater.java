/*
 * Hook for deleting a Git reference, or for pointing it at an object id, in a given repository;
 * updates also carry a first flag.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

public interface IGsReferenceUpdater {
	void deleteReference(GsRepository repository, GsRef ref) throws GsException;
	void updateReference(GsRepository repository, GsRef ref, GsObjectId id, boolean first) throws GsException;
}
