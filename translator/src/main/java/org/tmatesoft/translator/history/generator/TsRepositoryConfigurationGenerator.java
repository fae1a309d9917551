/*
 * Finds the Subversion branch layout for one repository location and gathers the excluded paths
 * and commit authors that go with it. The main method is a command-line entry point. It sets up a
 * file logger and a connection factory, runs the generator with a timing listener, then prints the
 * layout bindings, excluded paths and the author count. The generate method runs its stages in a
 * fixed order: peg lookup, history fetch, origin lookup, layout building, known-path collection
 * and configuration generation. The connection factory, listener and canceller are shared by all
 * stages, and the results are kept in fields for the getters.
 */
package org.tmatesoft.translator.history.generator;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.history.ITsSubversionConnectionFactory;
import org.tmatesoft.translator.history.ITsSubversionListener;
import org.tmatesoft.translator.history.TsSubversionBranchOrigin;
import org.tmatesoft.translator.history.TsSubversionHistory;
import org.tmatesoft.translator.history.TsSubversionLayoutManager;
import org.tmatesoft.translator.history.TsSubversionLocation;
import org.tmatesoft.translator.history.TsSubversionOriginProvider;
import org.tmatesoft.translator.history.tree.TsPathTree;
import org.tmatesoft.translator.history.tree.TsSubversionTreeBuilder;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryConfigure;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

/**
 * Runs the full discovery pipeline for one Subversion location and keeps the resulting layout,
 * excluded paths and authors for the getters.
 */
public class TsRepositoryConfigurationGenerator {

    /**
     * Arguments are a URL, a repository path and an optional peg path; fewer than two is a user
     * error.
     */
    public static void main(String[] args) throws SVNException, TsException {
        if (args.length < 2) {
            throw TsUserException.create("Usage: layoutGenerator URL GIT_REPOS PATH");
        }
        
        File argsPath = new File(args[1]);
        // A malformed URL makes parseURIEncoded throw SVNException, which leaves main before any
        // directory or log file is created.
        SVNURL locationURL = SVNURL.parseURIEncoded(args[0]);
        
        // Logs go under the detected target directory, not under the path as given.
        File repositoryPath = TsProxyRepositoryConfigure.detectConfigureTargetDirectory(argsPath);
        
        // The logs directory is resolved against the detected directory. mkdirs also creates any
        // missing parents of subgit/logs.
        File logsDirectory = new File(repositoryPath, "subgit/logs");
        // An existing directory is reused; a failed mkdirs stops the run before any logging is set
        // up.
        if (!logsDirectory.isDirectory() && !logsDirectory.mkdirs()) {
            throw TsUserException.create("failed to created directory at '%s'", logsDirectory);
        }
        
        // This runs before generate(), because generate() reports each stage through
        // TsLogger.getLogger().
        TsLogger.configureFileLogger("configure", logsDirectory, Level.ALL, true, false);
        
        // The peg path is optional; without it the trunk is detected, as configure does.
        String shortPath = args.length > 2 ? args[2] : null;
        
        // Each call opens a new connection to the given location with the default authentication
        // manager. An SVNException is wrapped so that callers only have to handle TsException.
        ITsSubversionConnectionFactory factory = new ITsSubversionConnectionFactory() {
            
            public SVNRepository createConnection(SVNURL location) throws TsException {
                try {
                    SVNRepository repository = SVNRepositoryFactory.create(location);
                    repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager());
                    
                    return repository;
                } catch (SVNException e) {
                    throw TsException.wrap(e);
                }
            }
        };
        
        // Every setter must be called before generate(). No canceller is set here, so null is
        // handed to each stage as its canceller.
        TsRepositoryConfigurationGenerator generator = new TsRepositoryConfigurationGenerator();
        
        generator.setConnectionFactory(factory);
        generator.setGitRepository(repositoryPath);
        generator.setLocationURL(locationURL);
        // A value below 1 would still work, since generate() raises the minimal revision to at
        // least 1.
        generator.setMinimalRevision(1);
        // Revision -1 goes unchanged to the origin provider.
        generator.setPegPath(shortPath, -1);
        generator.setListener(new TimerListener());
        
        generator.generate();
        
        // The layout is non-null here because generate() returned normally and assigns it as its
        // last result.
        TsRepositoryLayout layout = generator.getLayout();
        
        System.out.println();
        System.out.printf("trunk = %s\n", layout.getTrunkBinding());
        
        // Each non-empty section starts with a blank line, then prints one binding per line.
        if (!layout.getBranchesBindings().isEmpty()) {
            System.out.println();
            for (GsBranchBinding binding : layout.getBranchesBindings()) {
                System.out.printf("branches = %s\n", binding);
            }
        }
        
        if (!layout.getTagsBindings().isEmpty()) {
            System.out.println();
            for (GsBranchBinding binding : layout.getTagsBindings()) {
                System.out.printf("tags = %s\n", binding);
            }
        }
        
        if (layout.getSvnShelvesBinding() != null) {
            System.out.println();
            System.out.printf("shelves = %s\n", layout.getShelvesBinding());
        }
        
        // Branch exclusions come from the layout itself. Excluded paths, below, are kept
        // separately by the generator.
        if (!generator.getLayout().getSvnExcludeBranches().isEmpty()) {
            System.out.println();
            for (String path : generator.getLayout().getSvnExcludeBranches()) {
                System.out.printf("excludeBranch = %s\n", path);
            }
        }
        
        // These come out ordered by SVNPathUtil.PATH_COMPARATOR, because that comparator sorts the
        // collection.
        if (!generator.getExcludedPaths().isEmpty()) {
            System.out.println();
            for (String path : generator.getExcludedPaths()) {
                System.out.printf("excludePath = %s\n", path);
            }
        }
        
        System.out.println();
        // Only the count is printed, not the author names.
        System.out.printf("Authors Count: %s\n", generator.getAuthors().size());
    }

    
    /**
     * The same factory is used by the peg lookup, the history, the location, the tree builder and
     * the layout manager's callers.
     */
    private ITsSubversionConnectionFactory connectionFactory;
    private SVNURL url;
    /**
     * It is passed unchanged to the origin provider together with pegPath. A null pegPath is
     * allowed.
     */
    private long pegRevision;
    private String pegPath;
    private File gitPath;
    /**
     * It defaults to 0 when the setter is never called. That value is lifted to 1 before use.
     */
    private long minimalRevision; 
    private ITsSubversionListener listener;
    /**
     * It may stay null. It is forwarded as is to every stage.
     */
    private ITsCanceller canceller;

    public void setLocationURL(SVNURL url) {
        this.url = url;
    }
    
    public void setPegPath(String path, long revision) {
        pegPath = path;
        pegRevision = revision;
    }
    
    public void setGitRepository(File path) {
        gitPath = path;
    }

    public void setConnectionFactory(ITsSubversionConnectionFactory factory) {
        connectionFactory = factory;
    }

    public void setMinimalRevision(long minimalRevision) {
        this.minimalRevision = minimalRevision;
    }

    public void setListener(ITsSubversionListener listener) {
        this.listener = listener;
    }

    public void setCanceller(ITsCanceller canceller) {
        this.canceller = canceller;
    }
    
    /**
     * Results are reset first, so a run that throws leaves the layout null and both collections
     * empty. Step order matters: the origin needs fetched history, the layout manager needs the
     * origin, and the tree builder and history provider need the fetched layout.
     */
    public void generate() throws TsException {
        authors.clear();
        excludedPaths.clear();
        layout = null;
        
        // Building these stages does no I/O yet. The remote work starts inside the try block.
        TsSubversionOriginProvider originProvider = new TsSubversionOriginProvider(url, pegPath, pegRevision);
        originProvider.setCanceller(canceller);
        originProvider.setListener(listener);

        // The history and the layout manager both keep their state under gitPath, which is why a
        // cached history can be compared with the new location.
        TsSubversionHistory history = new TsSubversionHistory(connectionFactory, gitPath);
        history.setCanceller(canceller);
        history.setListener(listener);
        
        TsSubversionLayoutManager layoutManager = new TsSubversionLayoutManager(history, gitPath);
        layoutManager.setCanceller(canceller);
        layoutManager.setListener(listener);
        
        try {
            // The peg is resolved before the history fetch. Its branch path later becomes the
            // trunk path for the configuration generator.
            TsSubversionBranchOrigin peg = originProvider.getPeg(connectionFactory);
            TsSubversionLocation location = TsSubversionLocation.create(url, connectionFactory);
            
            // This flag records whether the cache was rebuilt, so the layout check below also
            // discards a layout built over the old history.
            boolean historyRebuilt;
            // Cached history belongs to one location; a different location discards it before
            // switching, so history from two locations never mixes.
            if (!location.equals(history.getLocation())) {
                history.delete();
                history.setLocation(location);
                historyRebuilt = true;
            } else {
                historyRebuilt = false;
            }

            TsLogger.getLogger().info("History fetch started for location '%s'", location.getPath());
            // The fetch runs even when the location is unchanged, so the log line after it shows
            // the fetched revision range for this run.
            history.fetch();
            TsLogger.getLogger().info("History fetch completed: r%s:r%s", history.getFirstFetchedRevision(), history.getLatestFetchedRevision());
            
            // The origin is worked out from the fetched history, starting at the peg.
            TsSubversionBranchOrigin origin = originProvider.getOrigin(history, peg);
            TsLogger.getLogger().info("Origin branch discovered: '%s'", origin);
            
            // The layout is derived from both history and origin, so it is discarded when either
            // changed, even if the origin compares equal.
            if (historyRebuilt || !origin.equals(layoutManager.getOrigin())) {
                layoutManager.delete(false);
                layoutManager.setOrigin(origin);
            }
                
            TsLogger.getLogger().info("Layout building started");
            layoutManager.fetch(false);
            TsLogger.getLogger().info("Layout building completed: r%s:r%s", layoutManager.getFirstLayoutRevision(), layoutManager.getLatestLayoutRevision());

            TsSubversionTreeBuilder treeBuilder = new TsSubversionTreeBuilder(layoutManager, connectionFactory);
            treeBuilder.setListener(listener);
            treeBuilder.setCanceller(canceller);
            
            TsLogger.getLogger().info("Discovering conflicting paths (non-branches intersecting with branches)");
            // The known-path tree is passed to the history provider, which uses it when it builds
            // the configuration.
            TsPathTree knownPaths = treeBuilder.collectKnownPaths();
         
            // Leaf paths are collected only to report their count in the log.
            if (!knownPaths.isEmpty()) {
                // For example, a tree holding only trunk/a and trunk/b would log 2 leaf paths, if
                // leafs() collects the end nodes.
                Set<TsLayoutPath> leafs = new HashSet<TsLayoutPath>();
                knownPaths.leafs(leafs);
                
                TsLogger.getLogger().info("Potentially conflicting paths tree collected (%s leaf paths)", leafs.size());
            }
            
            TsLogger.getLogger().info("Discovering potentially conflicting paths completed");

            // The minimal revision is clamped to at least 1. For example, 0 becomes 1 and 5 stays
            // 5.
            TsSubversionHistoryProvider historyProvider = new TsSubversionHistoryProvider(layoutManager, 
                    knownPaths, Math.max(1, minimalRevision));
            
            TsLayoutPath locationPath = historyProvider.getLocationPath();
            // The trunk is taken from the peg's branch, not from the discovered origin, so the
            // detected trunk follows the peg location.
            TsLayoutPath trunkPath = new TsLayoutPath(peg.getBranch().getPath());
            
            TsRepositoryLayoutGenerator layoutGenerator = new TsRepositoryLayoutGenerator(locationPath, 
                    trunkPath, historyProvider);
            
            layoutGenerator.setCanceller(canceller);
            layoutGenerator.setListener(listener);
            layoutGenerator.generate();
            
            // These results are stored only after layoutGenerator.generate() returns, so a failure
            // in any stage leaves the reset values in place.
            layout = layoutGenerator.getLayout();
            excludedPaths.addAll(layoutGenerator.getExcludedPaths());
            authors.addAll(historyProvider.getAllAuthors());
        } finally {
            // The layout manager is closed on both success and failure.
            layoutManager.close(true);
        }
    }

    /**
     * Sorted and free of duplicates. The getters return these live collections, which the next
     * generate() clears.
     */
    private final Set<String> authors = new TreeSet<String>();
    /**
     * It is null before the first generate() call and after a generate() call that failed.
     */
    private TsRepositoryLayout layout;
    /**
     * Adding the same path again has no effect, and paths are ordered by
     * SVNPathUtil.PATH_COMPARATOR.
     */
    private final Collection<String> excludedPaths = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);

    public TsRepositoryLayout getLayout() {
        return layout;
    }
    
    public Collection<String> getExcludedPaths() {
        return excludedPaths;
    }
    
    public Collection<String> getAuthors() {
        return authors;
    }

    /**
     * Prints each phase and its duration; per-entry progress callbacks are ignored.
     */
    private static final class TimerListener implements ITsSubversionListener {

        /**
         * A stack pairs each finish with the most recent start, so nested phases time correctly.
         */
        private final Stack<Long> time = new Stack<Long>();
        
        /**
         * It pushes the start time of the phase that has just begun. A matching finish() pops it.
         */
        private void measure() {
            time.push(System.currentTimeMillis());
        }
        
        private long finish() {
            // A finish without a matching start reports 0 instead of throwing EmptyStackException.
            if (!time.isEmpty()) {
                // For example, a phase started at 1000 ms and finished at 1250 ms reports 250.
                return System.currentTimeMillis() - time.pop();
            }
            return 0;
        }
        
        public void historyFetchStarted(TsSubversionHistory history) {
            // No newline is printed, so the matching "ok." lands on the same console line. The
            // empty progress callbacks keep that line unbroken.
            System.out.printf("fetching history...");
            measure();
        }
        
        /**
         * Per-revision progress is ignored, so long fetches print nothing until they complete.
         */
        public void historyEntryFetched(TsSubversionHistory history, long revision, long current, long total) {
        }
        
        public void historyFetchCompleted(TsSubversionHistory history) {
            System.out.printf("ok. (%sms)\n", finish());
        }
        
        public void pegLookupStarted() {
            System.out.printf("checking peg location...");
            measure();
        }
        
        public void pegLookupCompleted(TsSubversionBranchOrigin peg) {
            System.out.printf("ok. (%sms)\n", finish());
        }
        
        public void originLookupStarted() {
            System.out.printf("following origin location...");
            measure();
        }
        
        public void originLookupCompleted(TsSubversionBranchOrigin origin) {
            // Unlike the other completions, this one also prints the origin that was found.
            System.out.printf("ok. (%sms) : %s\n", finish(), origin);
        }
        
        public void layoutBuildingStarted(TsSubversionLayoutManager layoutManager) {
            // The label is printed exactly as written. Only the elapsed time is added when
            // layoutBuildingCompleted fires.
            System.out.printf("buidling branches layout...");
            measure();
        }
        
        public void layoutBuilt(TsSubversionLayoutManager layoutManager, long current, long total) {
        }
        
        public void layoutBuildingCompleted(TsSubversionLayoutManager layoutManager) {
            System.out.printf("ok. (%sms)\n", finish());
        }
        
        public void configurationLayoutGenerationStarted() {
            System.out.printf("generating configuration...");
            measure();
        }
        
        public void configurationLayoutGenerationCompleted() {
            System.out.printf("ok. (%sms)\n", finish());
        }
        
        public void historyArrangementStarted(TsSubversionHistory history) {
            // The history arrangement is timed like the other phases and shares the same stack.
            System.out.printf("rearraning history...");
            measure();
        }
        
        public void historyEntryArranged(TsSubversionHistory history, long current, long total) {
        }
        
        public void historyArrangementCompleted(TsSubversionHistory history) {
            System.out.printf("ok. (%sms)\n", finish());
        }
        
        public void pathsDiscoveryStarted() {
            System.out.printf("discovering known paths...");
            measure();
        }
        
        public void pathsDiscovered(long current, long total) {
        }

        public void pathsDiscoveryCompleted() {
            System.out.printf("ok. (%sms)\n", finish());
        }
    }
}
