/*
 * Turns a commit's three kinds of parent candidates into an ordered parent list; both built-in
 * strategies append every merge parent last, so parentsByMerge must not be null.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.operations.GsObjectId;

import java.util.ArrayList;
import java.util.List;

public interface IGsParentsReporter {
	IGsParentsReporter DEFAULT_REPORTER = new IGsParentsReporter() {
		@Override
		public List<GsObjectId> reportParents(GsObjectId parentByName, GsObjectId parentByCopyFrom, List<GsObjectId> parentsByMerge) {
			final List<GsObjectId> parents = new ArrayList<>();

			// The copy-source parent wins over the name-based one, so at most one of them is kept;
			// for example, name=A, copy=B, merges=[C] gives [B, C].
			if (parentByCopyFrom != null) {
				parents.add(parentByCopyFrom);
			} else if (parentByName != null) {
				parents.add(parentByName);
			}

			parents.addAll(parentsByMerge);

			return parents;
		}
	};

	IGsParentsReporter GIT_SVN_REPORTER = new IGsParentsReporter() {
		@Override
		public List<GsObjectId> reportParents(GsObjectId parentByName, GsObjectId parentByCopyFrom, List<GsObjectId> parentsByMerge) {
			final List<GsObjectId> parents = new ArrayList<>();

			// Keeps both candidates, name first: name=A, copy=B, merges=[C] gives [A, B, C], and
			// duplicates are not removed.
			if (parentByName != null) {
				parents.add(parentByName);
			}

			if (parentByCopyFrom != null) {
				parents.add(parentByCopyFrom);
			}

			parents.addAll(parentsByMerge);

			return parents;
		}
	};

	List<GsObjectId> reportParents(GsObjectId parentByName, GsObjectId parentByCopyFrom, List<GsObjectId> parentsByMerge);
}
