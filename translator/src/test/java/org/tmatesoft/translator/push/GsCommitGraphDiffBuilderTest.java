/*
 * Builds tiny Git histories with JGit, describes reference tips before and after a push as two
 * snapshots, and checks what GsCommitGraphDiffBuilder makes of them. A stub detector decides which
 * commits count as already pushed, and the builder gets no path processors. One test checks the
 * tails, heads and paths of an unpushed fork. The other checks that moving a branch to a commit
 * that does not descend from its old tip raises GsNonFastForwardUpdateException.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsProgress;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GsCommitGraphDiffBuilderTest {

    /**
     * Both tests use these as BRANCH references; the builder results are keyed and compared by
     * them.
     */
    private static final GsCommitGraphReference MASTER = GsCommitGraphReference.create(GsRef.MASTER, GsCommitGraphReference.Type.BRANCH);
    private static final GsCommitGraphReference FEATURE = GsCommitGraphReference.create(GsRef.forShortName("feature"), GsCommitGraphReference.Type.BRANCH);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A(pushed) <- B <- C (master), B <- D (feature): B is the one tail, C and D are the heads,
     * and the fork at B yields one path per child.
     */
    @Test
    public void unpushedCommitsStartAfterThePushedOnes() throws Exception {
        // The bare repository starts empty; each test has its own TemporaryFolder, so the same
        // folder name does not clash.
        final Repository git = new FileRepositoryBuilder().setGitDir(folder.newFolder("repo.git")).build();
        git.create(true);
        final ObjectId a = commit(git, "A");
        final ObjectId b = commit(git, "B", a);
        final ObjectId c = commit(git, "C", b);
        final ObjectId d = commit(git, "D", b);
        // A is the only commit the detector reports as pushed.
        final GsObjectId pushed = GsObjectId.fromObjectIdNotNull(a);

        final IGsPushedCommitDetector detector = new IGsPushedCommitDetector() {
            public GsPushedCommitInfo getPushedCommitInfo(GsObjectId objectId) {
                // Any commit other than A gets null, which the test treats as not pushed; A maps
                // to trunk bound to master.
                return pushed.equals(objectId) ? new GsPushedCommitInfo(new GsBranchBinding("trunk", "refs/heads/master"), 1) : null;
            }
        };
        // Old state: master at A. New state: master at C and a new feature branch at D.
        final GsCommitGraphSnapshot oldSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder().addReference(MASTER, pushed).build();
        final GsCommitGraphSnapshot newSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder()
                .addReference(MASTER, GsObjectId.fromObjectIdNotNull(c))
                .addReference(FEATURE, GsObjectId.fromObjectIdNotNull(d)).build();

        final GsRepository repository = GsRepository.createInstance(git, IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
        final GsCommitGraphDiff diff = new GsCommitGraphDiffBuilder(repository, detector,
                Collections.<IGsCommitGraphPathProcessor>emptyList(), newSnapshot, oldSnapshot).build(IGsProgress.DUMMY, true);

        assertTrue(diff.hasPushableCommits());
        // Walking back from C and D stops at the pushed commit A, so B is the oldest unpushed
        // commit and the only tail, and both heads lead back to it.
        assertEquals(1, diff.getTails().size());
        final IGsCommitGraphNode tail = diff.getTails().iterator().next();
        assertEquals(GsObjectId.fromObjectIdNotNull(b), tail.getCommitId());
        assertEquals(ids(c, d), commitIds(tail.getChildren()));
        // A stays in the graph as B's only parent and carries the pushed mark, which tells where
        // the unpushed part joins known history.
        assertEquals(1, tail.getParents().size());
        assertTrue(tail.getParents().get(0).isPushed());
        assertEquals(ids(c, d), commitIds(diff.getHeads()));
        // Each incoming path runs from a head to B; the path that starts at C must reach MASTER,
        // and any other, here the one from D, must reach FEATURE.
        for (IGsCommitGraphPath path : tail.getIncomingPaths()) {
            assertEquals(tail, path.getEndNode());
            assertTrue(path.getReachableReferences().contains(path.getStartNode().getCommitId().equals(GsObjectId.fromObjectIdNotNull(c)) ? MASTER : FEATURE));
        }
    }

    @Test
    public void movingABranchToAnUnrelatedCommitIsRejected() throws Exception {
        final Repository git = new FileRepositoryBuilder().setGitDir(folder.newFolder("repo.git")).build();
        git.create(true);
        final ObjectId a = commit(git, "A");
        final ObjectId b = commit(git, "B", a);
        // No parents are given, so this commit shares no history with A or B.
        final ObjectId other = commit(git, "other root");

        final GsCommitGraphSnapshot oldSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder().addReference(MASTER, GsObjectId.fromObjectIdNotNull(b)).build();
        final GsCommitGraphSnapshot newSnapshot = new GsCommitGraphSnapshot.ByReferenceBuilder().addReference(MASTER, GsObjectId.fromObjectIdNotNull(other)).build();
        // Both A and B count as pushed here, so master's old tip B is known history.
        final IGsPushedCommitDetector detector = new IGsPushedCommitDetector() {
            public GsPushedCommitInfo getPushedCommitInfo(GsObjectId objectId) {
                return objectId.toObjectId().equals(a) || objectId.toObjectId().equals(b) ? new GsPushedCommitInfo(new GsBranchBinding("trunk", "refs/heads/master"), 1) : null;
            }
        };
        final GsRepository repository = GsRepository.createInstance(git, IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
        try {
            new GsCommitGraphDiffBuilder(repository, detector, Collections.<IGsCommitGraphPathProcessor>emptyList(), newSnapshot, oldSnapshot)
                    .build(IGsProgress.DUMMY, true);
            fail("non-fast-forward update accepted");
        } catch (GsNonFastForwardUpdateException e) {
            // The exception maps each rejected reference; only master moved, so it must be the
            // only key.
            assertEquals(Collections.singleton(MASTER), e.getNonFastForwardUpdates().keySet());
        }
    }

    /**
     * Each commit has an empty tree and the same author and committer, so commits differ only in
     * message, parents and timestamp; flushing makes the objects readable from the repository
     * before the id is returned.
     */
    private static ObjectId commit(Repository git, String message, ObjectId... parents) throws Exception {
        final ObjectInserter inserter = git.newObjectInserter();
        try {
            final PersonIdent ident = new PersonIdent("author", "author@example.com");
            final CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(inserter.insert(new TreeFormatter()));
            builder.setParentIds(parents);
            builder.setAuthor(ident);
            builder.setCommitter(ident);
            builder.setMessage(message);
            final ObjectId id = inserter.insert(builder);
            inserter.flush();
            return id;
        } finally {
            inserter.close();
        }
    }

    /**
     * Wraps JGit ids as a set so results can be compared without regard to order.
     */
    private static Set<GsObjectId> ids(ObjectId... ids) {
        final Set<GsObjectId> result = new HashSet<GsObjectId>();
        for (ObjectId id : ids) {
            result.add(GsObjectId.fromObjectIdNotNull(id));
        }
        return result;
    }

    /**
     * Collects node commit ids into a set for order-free comparison with ids(...).
     */
    private static Set<GsObjectId> commitIds(Set<IGsCommitGraphNode> nodes) {
        final Set<GsObjectId> result = new HashSet<GsObjectId>();
        for (IGsCommitGraphNode node : nodes) {
            result.add(node.getCommitId());
        }
        return result;
    }
}
