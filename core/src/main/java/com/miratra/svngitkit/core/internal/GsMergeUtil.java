/*
 * Replays several commit ranges as one merge and reports the resulting tree. It builds one
 * synthetic commit whose parents are all the range starts, then copies each range end onto its own
 * start. The whole list goes to the merge toolkit, and the tree of whatever HEAD points to
 * afterwards is read back. The toolkit is therefore relied on to leave its result at HEAD.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsMergeToolKit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/*
 * Merges the given commit ranges and returns the tree id of the resulting HEAD commit.
 */
public class GsMergeUtil {
    /**
     * starts and ends are paired by index and must have the same size. Example: starts [A,B] and
     * ends [A2,B2] yield three commits: one with parents A and B, a copy of A2 with parent A, and
     * a copy of B2 with parent B.
     */
    public static GsObjectId mergeRanges(GsRepository repository, RevCommit commit, List<GsObjectId> starts, List<GsObjectId> ends, IGsMergeToolKit mergeToolKit) throws GsException, IOException {
        GsAssert.assertEquals(starts.size(), ends.size());
        int size = starts.size();

        ObjectId[] startObjectIds = new ObjectId[size];
        List<GsObjectId> commitsToMerge = new ArrayList<GsObjectId>();

        {
            for (int i = 0; i < size; i++) {
                GsObjectId startId = starts.get(i);
                startObjectIds[i] = startId.toObjectId();
            }

            {
                // Built from commit with an empty message; it goes first in the list, ahead of the
                // per-range copies.
                CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(commit);
                commitBuilder.setParentIds(startObjectIds);
                commitBuilder.setMessage("");

                commitsToMerge.add(repository.commit(commitBuilder));
            }

            for (int i = 0; i < size; i++) {
                CommitBuilder commitBuilder = GsRepositoryUtils.createCommitBuilder(repository.mapCommit(ends.get(i)));
                // Each copy gets exactly one parent, its range start, replacing the parents of the
                // end commit.
                commitBuilder.setParentId(startObjectIds[i]);

                commitsToMerge.add(repository.commit(commitBuilder));
            }
        }

        if (commitsToMerge.size() == 0) {
            throw new GsException("Empty commits list");
        }

        mergeToolKit.mergeTree(repository, commitsToMerge);

        // HEAD is read only after mergeTree returns; if it cannot be resolved, an exception is
        // thrown instead of returning a tree id.
        GsObjectId headId = repository.resolveRef(GsRef.HEAD);
        if (headId == null) {
            throw new GsException("Cannot resolve merge: cannot resolve HEAD commit");
        }

        RevCommit headCommit = repository.mapCommit(headId);
        return GsObjectId.fromObjectId(headCommit.getTree().getId());
    }
}
