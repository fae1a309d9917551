/*
 * Computes a GsCommitGraphDiff between the old and new snapshots by walking commits with
 * GsCommitGraphWalker and turning each walker step into a GsCommitGraphNode through the path
 * processors. build collects head and tail nodes and can first reject non-fast-forward reference
 * updates; the public walk instead passes each commit to a handler, up to a limit. Each call
 * creates its own reference diff and walker. The walker is disposed in a finally block, also when
 * an IOException is wrapped into GsException or a cancel exception escapes.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.push.processor.IGsCommitGraphPathProcessor;

public class GsCommitGraphDiffBuilder {

    private final GsRepository repository;
    private final IGsPushedCommitDetector pushedCommitDetector;
    private final List<IGsCommitGraphPathProcessor> pathProcessors;
    private final GsCommitGraphSnapshot newSnapshot;
    private final GsCommitGraphSnapshot oldSnapshot;

    public GsCommitGraphDiffBuilder(
            GsRepository repository,
            IGsPushedCommitDetector pushedCommitDetector,
            List<IGsCommitGraphPathProcessor> pathProcessors,
            GsCommitGraphSnapshot newSnapshot,
            GsCommitGraphSnapshot oldSnapshot) {

        this.repository = repository;
        this.pushedCommitDetector = pushedCommitDetector;
        this.pathProcessors = pathProcessors;
        this.newSnapshot = newSnapshot;
        this.oldSnapshot = oldSnapshot;
    }

    public GsCommitGraphDiff build(IGsProgress progress, boolean rejectNonFastForwardUpdate) throws GsException {
        if (progress == null) {
            // A null progress is replaced with the no-op instance, so the later cancellation
            // checks and progress text need no null tests.
            progress = IGsProgress.DUMMY;
        }
        final GsCommitGraphReferenceDiff referenceDiff = GsCommitGraphReferenceDiff.create(oldSnapshot, newSnapshot);

        GsCommitGraphWalker walker = null;
        try {
            walker = new GsCommitGraphWalker(repository, pushedCommitDetector, pathProcessors, newSnapshot, oldSnapshot, referenceDiff, true);
            // The non-fast-forward check runs before any node is built, so a rejected push fails
            // without walking commits. The exception carries the offending references and the full
            // reference diff.
            if (rejectNonFastForwardUpdate) {
                progress.checkCancelled();
                final Set<GsCommitGraphReference> nonFastForwardUpdates = walker.detectNonFastForwardUpdates();
                if (!nonFastForwardUpdates.isEmpty()) {
                    throw new GsNonFastForwardUpdateException(nonFastForwardUpdates, referenceDiff);
                }
            }
            // Insertion-ordered sets keep nodes in walk order; the head set is sized for the new
            // snapshot's head ids.
            final Set<IGsCommitGraphNode> heads = new LinkedHashSet<IGsCommitGraphNode>(newSnapshot.getHeadIds().size());
            final Set<IGsCommitGraphNode> tails = new LinkedHashSet<IGsCommitGraphNode>();
            walk(walker, newSnapshot, heads, tails, progress);
            return new GsCommitGraphDiff(oldSnapshot, newSnapshot, referenceDiff, heads, tails);
        } catch (IOException e) {
            throw GsException.wrap(e);
        } finally {
            if (walker != null) {
                walker.dispose();
            }
        }
    }

    public void walk(int limit, IGsCommitGraphDiffHandler handler) throws GsException {
        final GsCommitGraphReferenceDiff referenceDiff = GsCommitGraphReferenceDiff.create(oldSnapshot, newSnapshot);

        GsCommitGraphWalker walker = null;
        int walkedCommitsCount = 0;
        try {
            walker = new GsCommitGraphWalker(repository, pushedCommitDetector, pathProcessors, newSnapshot, oldSnapshot, referenceDiff, false);
            do {
                final GsCommitGraphNodeBuilder nodeBuilder = walker.next();
                if (nodeBuilder == null) {
                    break;
                }
                final GsCommitGraphNode node = nodeBuilder.buildNode(newSnapshot, pathProcessors);
                if (handler != null) {
                    handler.handleCommit(node.getCommitId(), node.getPushedCommitInfo());
                }
            } while (++walkedCommitsCount <= limit);
        } catch (IOException e) {
            throw GsException.wrap(e);
        } finally {
            if (walker != null) {
                walker.dispose();
            }
        }
    }

    private void walk(GsCommitGraphWalker walker, GsCommitGraphSnapshot newSnapshot, Set<IGsCommitGraphNode> heads, Set<IGsCommitGraphNode> tails, IGsProgress progress) throws IOException, GsCancelException {
        long count = 0;
        for (;;) {
            // Cancellation is checked before every step, so a long walk stops between commits with
            // GsCancelException.
            progress.checkCancelled();
            final GsCommitGraphNodeBuilder nodeBuilder = walker.next();
            if (nodeBuilder == null) {
                break;
            }
            final GsCommitGraphNode node = nodeBuilder.buildNode(newSnapshot, pathProcessors);
            // A node is a head when its commit id is one of the new snapshot's head ids, and a
            // tail when the walker marks its builder as one. The same node can be both.
            if (newSnapshot.getHeadIds().contains(node.getCommitId())) {
                heads.add(node);
            }
            if (nodeBuilder.isTail()) {
                tails.add(node);
            }
            // Only commits not already pushed are counted, and the count is reported once, as
            // progress text, after the walk ends.
            if (!nodeBuilder.isPushed()) {
                count++;
            }
        }
        progress.setProgressText(-1, "", false, GsTranslatorPush.BUILT_COMMIT_DIFF, count);
    }
}
