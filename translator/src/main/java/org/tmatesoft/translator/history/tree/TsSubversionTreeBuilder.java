/*
 * Builds a tree of every repository path touched in the revision range the layout manager covers,
 * so branch patterns can be tested against it. collectKnownPaths runs one history log walk and
 * feeds each entry, with the layout for that entry, to addPaths, reporting start, per-entry
 * progress and completion around the walk. addPaths first gathers the branch paths of that layout,
 * then files each changed path either under the branch that holds it (as a leaf) or as a plain
 * path.
 */
package org.tmatesoft.translator.history.tree;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.history.ITsSubversionConnectionFactory;
import org.tmatesoft.translator.history.ITsSubversionLogEntryHandler;
import org.tmatesoft.translator.history.TsSubversionBranch;
import org.tmatesoft.translator.history.TsSubversionEventProducer;
import org.tmatesoft.translator.history.TsSubversionLayout;
import org.tmatesoft.translator.history.TsSubversionLayoutManager;
import org.tmatesoft.translator.history.TsSubversionLogEntry;
import org.tmatesoft.translator.history.TsSubversionLogPath;
import org.tmatesoft.translator.history.generator.TsLayoutPath;
import org.tmatesoft.translator.util.TsException;

/**
 * Collects every path the fetched layout history ever touched, as a tree. A path inside a branch
 * of the layout at that revision is recorded as the branch itself (a leaf), so the tree holds the
 * branches plus the non-branch paths beside and above them, which branch patterns may hit.
 */
public class TsSubversionTreeBuilder extends TsSubversionEventProducer {

    private final TsSubversionLayoutManager layoutManager;

    public TsSubversionTreeBuilder(TsSubversionLayoutManager layoutManager, ITsSubversionConnectionFactory connectionFactory) {
        this.layoutManager = layoutManager;
    }

    public TsPathTree collectKnownPaths() throws TsException {
        final TsPathTree tree = new TsPathTree();
        // When either bound is negative no log is read, and the caller gets an empty tree, though
        // start and completion are still reported.
        final long latest = layoutManager.getLatestLayoutRevision();
        final long first = layoutManager.getFirstLayoutRevision();

        pathsDiscoveryStarted();
        if (latest >= 0 && first >= 0) {
            // Count of revisions in the range, used only as the progress total; for example latest
            // 10 and first 3 give 8.
            final long total = latest - first + 1;
            layoutManager.getHistory().log(latest, first, -1, new ITsSubversionLogEntryHandler() {
                // Counts handled entries for progress reporting.
                private long current = 0;

                public void handleLogEntry(TsSubversionLogEntry logEntry) throws TsException {
                    checkCancelled();
                    addPaths(tree, logEntry, layoutManager.getLayout(logEntry));
                    pathsDiscovered(++current, total);
                }
            });
            // A cancel inside the log walk only stops the walk; report it here.
            checkCancelled();
        }
        pathsDiscoveryCompleted();
        return tree;
    }

    private static void addPaths(TsPathTree tree, TsSubversionLogEntry logEntry, TsSubversionLayout layout) {
        // Added, unmodified and deleted branches are all matched, in that order, and the first
        // match wins.
        final List<TsLayoutPath> branches = new ArrayList<TsLayoutPath>();
        // With no layout for the revision, every changed path is stored as itself.
        if (layout != null) {
            addBranches(branches, layout.getAddedBranches());
            addBranches(branches, layout.getUnmodifiedBranches());
            addBranches(branches, layout.getDeletedBranches());
        }
        for (TsSubversionLogPath logPath : logEntry.getPaths()) {
            // Log paths and branch paths both go through toLayoutPath, so they compare on the same
            // leading-slash form.
            final TsLayoutPath path = toLayoutPath(logPath.getPath());
            TsLayoutPath branch = null;
            for (TsLayoutPath candidate : branches) {
                // A branch matches its own path or anything beneath it: branch /branches/a and log
                // path branches/a/src/x become /branches/a and /branches/a/src/x, and the branch
                // is recorded as a leaf.
                if (candidate.equals(path) || candidate.isParentOf(path)) {
                    branch = candidate;
                    break;
                }
            }
            if (branch != null) {
                tree.addAsLeaf(branch);
            } else {
                tree.add(path);
            }
        }
    }

    private static void addBranches(List<TsLayoutPath> paths, List<TsSubversionBranch> branches) {
        for (TsSubversionBranch branch : branches) {
            paths.add(toLayoutPath(branch.getPath()));
        }
    }

    private static TsLayoutPath toLayoutPath(String path) {
        // Adds a leading slash when missing, so "trunk" and "/trunk" give the same layout path.
        return new TsLayoutPath(path.startsWith("/") ? path : "/" + path);
    }
}
