/*
 * Answers questions about a Subversion history for a layout generator by walking its log through a
 * layout manager. Most queries build a private ITsSubversionLogEntryHandler and pass it to
 * history.log. The walk covers the revisions between the latest layout revision and the larger of
 * the first layout revision and minimalRevision; the query then reads what the handler gathered,
 * and every handler calls checkCancelled on each entry. isPresentAtLatestRevision reads one layout
 * directly, getMatchedPaths asks the knownPaths tree, and getLocationPath reads the manager's
 * location. Each call builds a fresh handler, so no state carries over between queries.
 */
package org.tmatesoft.translator.history.generator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history.ITsSubversionLogEntryHandler;
import org.tmatesoft.translator.history.TsSubversionBranch;
import org.tmatesoft.translator.history.TsSubversionEventProducer;
import org.tmatesoft.translator.history.TsSubversionHistory;
import org.tmatesoft.translator.history.TsSubversionLayout;
import org.tmatesoft.translator.history.TsSubversionLayoutManager;
import org.tmatesoft.translator.history.TsSubversionLogEntry;
import org.tmatesoft.translator.history.TsSubversionLogPath;
import org.tmatesoft.translator.history.tree.TsPathTree;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class TsSubversionHistoryProvider extends TsSubversionEventProducer {

    private final TsSubversionLayoutManager layoutManager;
    /**
     * Lower bound on every log walk; Math.max with the first layout revision keeps the walk from
     * going below either one.
     */
    private final long minimalRevision;
    /**
     * Only getMatchedPaths reads this tree; the log-based queries ignore it.
     */
    private final TsPathTree knownPaths;
    
    public TsSubversionHistoryProvider(TsSubversionLayoutManager layoutManager, 
            TsPathTree knownPaths, long minimalRevision) {
        this.layoutManager = layoutManager;
        this.minimalRevision = minimalRevision;
        this.knownPaths = knownPaths;
    }
     
    /**
     * Collects every branch path that equals path or lies under it, taken from the added and
     * unmodified branches of each distinct layout met during the walk. A branch that existed
     * anywhere in the range is therefore included.
     */
    public TsLayoutPathSet getAllBranchesWithin(TsLayoutPath path) throws TsException {
        TsSubversionHistory history = layoutManager.getHistory();
        
        UniqueBranchesCollector collector = new UniqueBranchesCollector(layoutManager, path);
        history.log(layoutManager.getLatestLayoutRevision(), Math.max(layoutManager.getFirstLayoutRevision(), minimalRevision), -1, collector);
                
        return collector.getUnqiueBranchesPaths();
    }
    
    private class UniqueBranchesCollector implements ITsSubversionLogEntryHandler {

        private final TsSubversionLayoutManager layoutManager;
        private final Set<TsLayoutPath> uniqueBranchesPaths;
        private final TsLayoutPath prefix;
        /**
         * Layout of the previously handled entry; null before the first one, so under the usual
         * equals contract the first entry's layout is always collected.
         */
        private TsSubversionLayout previousLayout;
        
        public UniqueBranchesCollector(TsSubversionLayoutManager layoutManager, TsLayoutPath prefix) {
            this.layoutManager = layoutManager;
            this.prefix = prefix;
            
            // The TreeSet drops repeats of a branch seen in many layouts and keeps the paths in
            // TsLayoutPath's natural order.
            uniqueBranchesPaths = new TreeSet<TsLayoutPath>();
        }
        
        public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
            checkCancelled();

            TsSubversionLayout layout = layoutManager.getLayout(entry);
            // Consecutive entries sharing a layout would only add the same branches again, so
            // collection is skipped until the layout changes.
            if (!layout.equals(previousLayout)) {
                collectBranches(layout);
            }

            previousLayout = layout;
        }
        
        private void collectBranches(TsSubversionLayout layout) {
            for (TsSubversionBranch branch : layout.getAddedBranches()) {
                TsLayoutPath branchPath = new TsLayoutPath(branch.getPath());
                if (prefix.equals(branchPath) || prefix.isParentOf(branchPath)) {
                    uniqueBranchesPaths.add(branchPath);
                }
            }
            
            for (TsSubversionBranch branch : layout.getUnmodifiedBranches()) {
                TsLayoutPath branchPath = new TsLayoutPath(branch.getPath());
                if (prefix.equals(branchPath) || prefix.isParentOf(branchPath)) {
                    uniqueBranchesPaths.add(branchPath);
                }
            }
        }
        
        public TsLayoutPathSet getUnqiueBranchesPaths() {
            return new TsLayoutPathSet(uniqueBranchesPaths);
        }
        
    }
    
    /**
     * Counts log entries in the walk that touch branchPath. Each entry adds at most one, and an
     * entry whose deciding path falls under one of excludedPaths adds none.
     */
    public long getHistoryRevisionsCount(TsLayoutPath branchPath, 
            Collection<TsLayoutPath> excludedPaths) throws TsException {

        TsSubversionHistory history = layoutManager.getHistory();
        
        BranchRevisionsCounter counter = new BranchRevisionsCounter(branchPath, excludedPaths);
        history.log(layoutManager.getLatestLayoutRevision(), Math.max(layoutManager.getFirstLayoutRevision(), minimalRevision), -1, counter);
        
        return counter.getRevisionsCount();
    }
    
    private class BranchRevisionsCounter implements ITsSubversionLogEntryHandler {

        private final TsLayoutPath branchPath;
        private final Collection<TsLayoutPath> excludedPaths;
        private long counter;
        
        public BranchRevisionsCounter(TsLayoutPath branchPath, Collection<TsLayoutPath> excludedPaths) {
            this.branchPath = branchPath;
            this.excludedPaths = excludedPaths;
        }
        
        public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
            checkCancelled();
            
            // Paths are tried in the order the entry lists them, and the first one that equals
            // branchPath (not as a deletion) or lies under it settles the whole entry.
            for (TsSubversionLogPath logPath : entry.getPaths()) {
                TsLayoutPath layoutPath = new TsLayoutPath(logPath.getPath());
                // A change to the branch path itself counts unless it is a deletion; a deletion
                // falls through to the check below and, failing that, to the next path.
                if (branchPath.equals(layoutPath) && !logPath.isDeletion()) {
                    counter++;
                    break;
                } else if (branchPath.isParentOf(layoutPath)) {
                    counter++;
                    for (TsLayoutPath excludedPath : excludedPaths) {
                        if (excludedPath.isParentOf(layoutPath)) {
                            counter--;
                            return;
                        }
                    }
                    return;
                }
            }
        }
        
        public long getRevisionsCount() {
            return counter;
        }
    }
    
    /**
     * Returns the revision of the first log entry whose layout adds a branch matching
     * branchPattern, where a "*" segment matches any name. If nothing matches, the handler's
     * initial 0 is logged and returned.
     */
    public long getLatestRevisionOf(TsLayoutPath branchPattern) throws TsException {
        TsSubversionHistory history = layoutManager.getHistory(); 
        
        YoungestBranchRevision handler = new YoungestBranchRevision(branchPattern);
        history.log(layoutManager.getLatestLayoutRevision(), Math.max(layoutManager.getFirstLayoutRevision(), minimalRevision), -1, handler);
        
        TsLogger.getLogger().info("latest modification for '%s' : %s", branchPattern, handler.getYoungestRevision());
        return handler.getYoungestRevision();
    }
    
    /**
     * Reads only the layout at the latest layout revision, with no log walk; the path must equal
     * one of its added or unmodified branches.
     */
    public boolean isPresentAtLatestRevision(TsLayoutPath branchPath) throws TsException {
        long latestRevision = layoutManager.getLatestLayoutRevision();
        TsSubversionLayout layout = layoutManager.getLayout(latestRevision);
        
        for (TsSubversionBranch branch : layout.getAddedBranches()) {
            if (branchPath.equals(new TsLayoutPath(branch.getPath()))) {
                return true;
            }
        }
        for (TsSubversionBranch branch : layout.getUnmodifiedBranches()) {
            if (branchPath.equals(new TsLayoutPath(branch.getPath()))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Fills a HashSet from the knownPaths tree, so duplicate matches collapse before being
     * wrapped.
     */
    public TsLayoutPathSet getMatchedPaths(TsLayoutPath pattern) throws TsException {
        Set<TsLayoutPath> matchedPaths = new HashSet<TsLayoutPath>();
        knownPaths.matching(pattern, matchedPaths);
        
        return new TsLayoutPathSet(matchedPaths);
    }
    
    /**
     * Gathers author names from the Git commit identity attached to each log entry in the walk;
     * null and empty names are skipped, and repeats collapse in a HashSet.
     */
    public Collection<String> getAllAuthors() throws TsException {
        TsSubversionHistory history = layoutManager.getHistory();
        
        AuthorsCollector handler = new AuthorsCollector();
        history.log(layoutManager.getLatestLayoutRevision(), Math.max(layoutManager.getFirstLayoutRevision(), minimalRevision), -1, handler);
        
        return handler.getAuthors();
    }
    
    public TsLayoutPath getLocationPath() throws TsException {
        return new TsLayoutPath(layoutManager.getLocation().getPath());
    }
 
    private class YoungestBranchRevision implements ITsSubversionLogEntryHandler {

        private long youngest;
        private final TsLayoutPath branchPattern;
        
        public YoungestBranchRevision(TsLayoutPath branchPath) {
            this.branchPattern = branchPath;
        }
        
        public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
            checkCancelled();

            // Only branches listed as added are matched here, unlike getAllBranchesWithin, which
            // also takes unmodified ones.
            TsSubversionLayout layout = layoutManager.getLayout(entry);
            for (TsSubversionBranch branch : layout.getAddedBranches()) {
                TsLayoutPath branchPath = new TsLayoutPath(branch.getPath());
                if (branchPath.segmentsCount() == branchPattern.segmentsCount()) {
                    for (int i = 0; i < branchPath.segmentsCount(); i++) {
                        if ("*".equals(branchPattern.segment(i))) {
                            if (i == branchPath.segmentsCount() - 1) {
                                youngest = entry.getRevision();
                                // Throwing TsCancelException ends the handling at the first match,
                                // so youngest keeps the first matching revision the log delivers.
                                throw new TsCancelException("");
                            }
                        } else if (!branchPattern.segment(i).equals(branchPath.segment(i))) {
                            // A differing literal segment rejects this branch, and the next added
                            // branch is tried.
                            break;
                        } else if (i == branchPath.segmentsCount() - 1) {
                            youngest = entry.getRevision();
                            throw new TsCancelException("");
                        }
                    }
                }
            }
        }
        
        public long getYoungestRevision() {
            return youngest;
        }
    }

    private class AuthorsCollector implements ITsSubversionLogEntryHandler {

        private final Collection<String> authors;
        
        public AuthorsCollector() {
            authors = new HashSet<String>();
        }
        
        public void handleLogEntry(TsSubversionLogEntry entry) throws TsException {
            checkCancelled();

            String author = entry.getGitCommit().getAuthorIdent().getName();
            if (author != null && !"".equals(author)) {
                authors.add(author);
            }
        }
        
        /**
         * Returns the handler's own set, not a copy.
         */
        public Collection<String> getAuthors() {
            return authors;
        }
    }
}
