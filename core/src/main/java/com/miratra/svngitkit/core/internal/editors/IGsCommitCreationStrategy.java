/*
 * Decides, for each fetched log entry, whether a separate commit is created; the three built-in
 * strategies look only at the tag and copiedOnly flags and ignore the other arguments.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.List;

public interface IGsCommitCreationStrategy {
	IGsCommitCreationStrategy SEPARATE = new IGsCommitCreationStrategy() {
		@Override
		public boolean shouldCreateSeparateCommit(GsRepository repository, GsSvnRemote remote, GsBranchBinding currentBranchBinding, GsLogEntry logEntry, List<GsObjectId> parents, boolean tag, boolean copiedOnly) {
			return true;
		}
	};

	/**
	 * Returns false only for copy-only changes, whether or not they are on a tag; for example,
	 * copiedOnly=true with tag=false gives false.
	 */
	IGsCommitCreationStrategy NO_SEPARATE_COPIED_ONLY = new IGsCommitCreationStrategy() {
		@Override
		public boolean shouldCreateSeparateCommit(GsRepository repository, GsSvnRemote remote, GsBranchBinding currentBranchBinding, GsLogEntry logEntry, List<GsObjectId> parents, boolean tag, boolean copiedOnly) {
			return !copiedOnly;
		}
	};


	/**
	 * Returns false only when a change is both copy-only and on a tag; copiedOnly=true with
	 * tag=false still gives true.
	 */
	IGsCommitCreationStrategy NO_SEPARATE_TAGS_COPIED_ONLY = new IGsCommitCreationStrategy() {
		@Override
		public boolean shouldCreateSeparateCommit(GsRepository repository, GsSvnRemote remote, GsBranchBinding currentBranchBinding, GsLogEntry logEntry, List<GsObjectId> parents, boolean tag, boolean copiedOnly) {
			return !copiedOnly || !tag;
		}
	};

	boolean shouldCreateSeparateCommit(GsRepository repository, GsSvnRemote remote, GsBranchBinding currentBranchBinding, GsLogEntry logEntry, List<GsObjectId> parents, boolean tag, boolean copiedOnly);
}
