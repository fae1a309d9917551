/*
 * Decides, for each position of a tree walk, whether the entry is included and whether the walk
 * descends into it. ALL keeps everything. ANY_DIFF keeps entries whose two sides differ, and
 * ANY_DIFF_OR_EMPTY also keeps entries where either side has no id. The NOT_ENTER_DELETED variants
 * refuse to descend where the first tree has an entry and the second has none. The diff filters
 * read exactly two trees, by index 0 and 1.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;

import org.eclipse.jgit.util.CompareUtils;

public interface IGsTreeWalkFilter
{
	IGsTreeWalkFilter ALL = new IGsTreeWalkFilter() {
		@Override
		public boolean include(IGsTreeWalk treeWalk) {
			return true;
		}

		@Override
		public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
			return true;
		}
	};

	/**
	 * Two null ids count as equal through CompareUtils.areEqual, so a pair with both ids null is
	 * kept only if their kind, executable or missing flags differ. A file replaced by a tree
	 * differs on isFileLike and is kept whatever the ids are.
	 */
	IGsTreeWalkFilter ANY_DIFF = new IGsTreeWalkFilter() {
		@Override
		public boolean include(IGsTreeWalk treeWalk) throws GsException {
			GsAssert.assertEquals(2, treeWalk.getTreesCount());

			final IGsTreeWalkElement treeWalkElement1 = treeWalk.get(0);
			final IGsTreeWalkElement treeWalkElement2 = treeWalk.get(1);

			return
					treeWalkElement1.getType().isFileLike() != treeWalkElement2.getType().isFileLike()
							|| treeWalkElement1.getType().isTreeLike() != treeWalkElement2.getType().isTreeLike()
							|| treeWalkElement1.isExecutable() != treeWalkElement2.isExecutable()
							|| treeWalkElement1.isMissing() != treeWalkElement2.isMissing()
							|| !CompareUtils.areEqual(treeWalkElement1.getId(), treeWalkElement2.getId());
		}

		@Override
		public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
			return true;
		}
	};

	//if both treeWalkElements have ids and these ids are equal - we can skip this entry
	IGsTreeWalkFilter ANY_DIFF_OR_EMPTY = new IGsTreeWalkFilter() {
		@Override
		public boolean include(IGsTreeWalk treeWalk) throws GsException {
			GsAssert.assertEquals(2, treeWalk.getTreesCount());

			final IGsTreeWalkElement treeWalkElement1 = treeWalk.get(0);
			final IGsTreeWalkElement treeWalkElement2 = treeWalk.get(1);

			// If either side lacks an id, the entry is kept without comparing anything else.
			if (treeWalkElement1.getId() == null)
				return true;
			if (treeWalkElement2.getId() == null)
				return true;

			return
					treeWalkElement1.getType().isFileLike() != treeWalkElement2.getType().isFileLike()
							|| treeWalkElement1.getType().isTreeLike() != treeWalkElement2.getType().isTreeLike()
							|| treeWalkElement1.isExecutable() != treeWalkElement2.isExecutable()
							|| treeWalkElement1.isMissing() != treeWalkElement2.isMissing()
							|| !CompareUtils.areEqual(treeWalkElement1.getId(), treeWalkElement2.getId());
		}

		@Override
		public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
			return true;
		}
	};

	//if both treeWalkElements have ids and these ids are equal - we can skip this entry
	IGsTreeWalkFilter ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED = new IGsTreeWalkFilter() {
		@Override
		public boolean include(IGsTreeWalk treeWalk) throws GsException {
			final IGsTreeWalkElement oldElement = treeWalk.get(0);
			final IGsTreeWalkElement newElement = treeWalk.get(1);

			if (oldElement.getId() == null || newElement.getId() == null)
				return true;

			// Reached only when both ids are present, so ANY_DIFF's two-tree assertion and full
			// comparison decide.
			return ANY_DIFF.include(treeWalk);
		}

		@Override
		public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
			// Descends unless the first tree has an entry and the second has none. Missing on both
			// sides, or present on both sides, still descends.
			return treeWalk.get(0).isMissing() || !treeWalk.get(1).isMissing();
		}
	};

	IGsTreeWalkFilter ALL_NOT_ENTER_DELETED = new IGsTreeWalkFilter() {
		@Override
		public boolean include(IGsTreeWalk treeWalk) throws GsException {
			return ALL.include(treeWalk);
		}

		@Override
		public boolean enterIntoSubTree(IGsTreeWalk treeWalk) {
			return treeWalk.get(0).isMissing() || !treeWalk.get(1).isMissing();
		}
	};

	boolean include(IGsTreeWalk treeWalk) throws GsException;

	boolean enterIntoSubTree(IGsTreeWalk treeWalk);

}
