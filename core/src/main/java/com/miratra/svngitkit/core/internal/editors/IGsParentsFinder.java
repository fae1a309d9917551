/*
 * An editor that also yields three parent candidates, by name, by copy source and by merge,
 * matching the arguments of IGsParentsReporter.reportParents.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.List;

public interface IGsParentsFinder extends IGsEditor {
	void setLogEntry(GsLogEntry logEntry);

	GsObjectId getParentByName();

	GsObjectId getParentByCopyFrom();

	List<GsObjectId> getParentsByMerge();

}
