/*
 * Holds the checked state of one svn submodule: its status type, its config data, the resolved
 * URL, the current and registered commit ids, and file and snapshot flags. All values are set once
 * in the constructor and only read through getters. Reconfiguration uses the type and data to
 * decide how to rewrite an entry.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSubModuleStatus {
	private final GsSvnSubModuleStatusType type;
	private final GsObjectId currentCommitId;
	private final GsObjectId registeredCommitId;
	private final boolean isFile;
	private final boolean isSnapshot;
	private final GsSvnSubModuleData svnSubModuleData;
	private final GsSvnUrl resolvedUrl;

	/**
	 * The URL and both commit ids may be null; the type and data are required.
	 */
	public GsSvnSubModuleStatus(@NotNull GsSvnSubModuleStatusType type,
								@NotNull GsSvnSubModuleData svnSubModuleData,
								@Nullable GsSvnUrl resolvedUrl,
								@Nullable GsObjectId currentCommitId,
								@Nullable GsObjectId registeredCommitId,
								boolean isFile,
								boolean isSnapshot) {
		this.type = type;
		this.svnSubModuleData = svnSubModuleData;
		this.resolvedUrl = resolvedUrl;
		this.currentCommitId = currentCommitId;
		this.registeredCommitId = registeredCommitId;
		this.isFile = isFile;
		this.isSnapshot = isSnapshot;
	}

	@NotNull
	public GsSvnSubModuleStatusType getType() {
		return type;
	}

	public GsSvnSubModuleData getSvnSubModuleData() {
		return svnSubModuleData;
	}

	@Nullable
	public GsSvnUrl getResolvedUrl() {
		return resolvedUrl;
	}

	@Nullable
	public GsObjectId getCurrentCommitId() {
		return currentCommitId;
	}

	@Nullable
	public GsObjectId getRegisteredCommitId() {
		return registeredCommitId;
	}

	public boolean isFile() {
		return isFile;
	}

	public boolean isSnapshot() {
		return isSnapshot;
	}
}
