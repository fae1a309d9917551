/*
 * Works out a conversion layout for a Subversion location and collects the authors and excluded
 * paths met along the way. build runs a fixed pipeline: find the origin branch, fetch history,
 * discover the branch from that history, build the layout store, detect and analyze conflicting
 * paths, then assemble the layout. The setters are meant to be called before build, and the
 * results are read afterwards through the getters. main wires this pipeline from command-line
 * arguments and prints the layout.
 */
package org.tmatesoft.translator.history.layout;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.convert.AuthorMapper;
import org.tmatesoft.translator.convert.ConversionLayout;
import org.tmatesoft.translator.history.ConversionOptions;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutStore;
import org.tmatesoft.translator.history.OriginBranch;
import org.tmatesoft.translator.history.OriginBranchFinder;
import org.tmatesoft.translator.history.RepositoryFactory;
import org.tmatesoft.translator.history.RepositoryLocation;
import org.tmatesoft.translator.history.conflict.ConflictDetector;
import org.tmatesoft.translator.history.conflict.ConflictTree;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.repository.TranslatorDirectories;
import org.tmatesoft.translator.util.ExceptionFactory;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.model.Mode;

public class LayoutGenerator {

    private RepositoryFactory repositoryFactory;
    private SVNURL url;
    private long startRevision;
    private String svnPath;
    private File gitDir;
    private long batchSize;
    private ConversionOptions options;
    private AuthorMapper authorMapper;

    /**
     * Takes the URL, the repository directory and an optional path that defaults to the root;
     * fewer than two arguments fails. Logs go to subgit/logs under the directory derived from the
     * repository path, which is created if absent.
     */
    public static void main(String[] args) throws SVNException, TranslatorException {
        if (args.length < 2) {
            throw ExceptionFactory.create("Usage: layoutGenerator URL GIT_REPOS PATH");
        }

        File reposFile = new File(args[1]);
        SVNURL url = SVNURL.parseURIEncoded(args[0]);
        File subgitDirectory = TranslatorDirectories.getSubgitDirectory(reposFile);
        File logsDirectory = new File(subgitDirectory, "subgit/logs");
        if (!(logsDirectory.isDirectory() || logsDirectory.mkdirs())) {
            throw ExceptionFactory.create("failed to created directory at '%s'", logsDirectory);
        }
        TranslatorLog.initialize("configure", logsDirectory, Level.ALL, true, false);
        String path = args.length > 2 ? args[2] : "";

        RepositoryFactory factory = new DefaultRepositoryFactory();
        LayoutGenerator layoutGenerator = new LayoutGenerator();
        layoutGenerator.setRepositoryFactory(factory);
        layoutGenerator.setGitDir(subgitDirectory);
        layoutGenerator.setUrl(url);
        layoutGenerator.setBatchSize(1L);
        layoutGenerator.setSvnPath(path, -1L);
        layoutGenerator.setOptions(new DefaultConversionOptions());
        layoutGenerator.build();

        ConversionLayout layout = layoutGenerator.getLayout();
        System.out.println();
        System.out.printf("trunk = %s\n", layout.getTrunk());

        Mode mode;
        if (!layout.getBranches().isEmpty()) {
            System.out.println();
            for (Iterator it = layout.getBranches().iterator(); it.hasNext(); ) {
                mode = (Mode) it.next();
                System.out.printf("branches = %s\n", mode);
            }
        }

        if (!layout.getTags().isEmpty()) {
            System.out.println();
            for (Iterator it = layout.getTags().iterator(); it.hasNext(); ) {
                mode = (Mode) it.next();
                System.out.printf("tags = %s\n", mode);
            }
        }

        // Shelves are printed only when the layout has a shelf root.
        if (layout.getShelfRoot() != null) {
            System.out.println();
            System.out.printf("shelves = %s\n", layout.getShelves());
        }

        if (!layoutGenerator.getLayout().getExcludedBranches().isEmpty()) {
            System.out.println();
            for (Iterator it = layoutGenerator.getLayout().getExcludedBranches().iterator(); it.hasNext(); ) {
                String excluded = (String) it.next();
                System.out.printf("excludeBranch = %s\n", excluded);
            }
        }

        if (!layoutGenerator.getExcludedPaths().isEmpty()) {
            System.out.println();
            for (Iterator it = layoutGenerator.getExcludedPaths().iterator(); it.hasNext(); ) {
                String excluded = (String) it.next();
                System.out.printf("excludePath = %s\n", excluded);
            }
        }

        System.out.println();
        System.out.printf("Authors Count: %s\n", layoutGenerator.getAuthors().size());
    }

    /**
     * Natural ordering drops duplicate authors and sorts the printout; each build clears this set
     * first.
     */
    private final Set authors = new TreeSet();
    private ConversionLayout layout;
    /**
     * SVNPathUtil.PATH_COMPARATOR keeps excluded paths in path order and drops duplicates.
     */
    private final Collection excludedPaths = new TreeSet(SVNPathUtil.PATH_COMPARATOR);

    public void setUrl(SVNURL url) {
        this.url = url;
    }

    public void setSvnPath(String svnPath, long startRevision) {
        this.svnPath = svnPath;
        this.startRevision = startRevision;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public void setRepositoryFactory(RepositoryFactory repositoryFactory) {
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * build raises values below 1 to 1 before handing this to ConflictAnalyzer, e.g. 0 becomes
     * Math.max(1, 0) = 1.
     */
    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public void setOptions(ConversionOptions options) {
        this.options = options;
    }

    public void setAuthorMapper(AuthorMapper authorMapper) {
        this.authorMapper = authorMapper;
    }

    /**
     * Earlier results are cleared first, so a failed build leaves getLayout returning null and
     * both collections empty. The finder, fetcher, store, detector and assembler all receive the
     * same options and author mapper, and the fetcher and store both work against gitDir.
     */
    public void build() throws TranslatorException {
        authors.clear();
        excludedPaths.clear();
        layout = null;

        OriginBranchFinder originBranchFinder = new OriginBranchFinder(url, svnPath, startRevision);
        originBranchFinder.setAuthorMapper(authorMapper);
        originBranchFinder.setOptions(options);

        HistoryFetcher historyFetcher = new HistoryFetcher(repositoryFactory, gitDir);
        historyFetcher.setAuthorMapper(authorMapper);
        historyFetcher.setOptions(options);
        LayoutStore layoutStore = new LayoutStore(historyFetcher, gitDir);
        layoutStore.setAuthorMapper(authorMapper);
        layoutStore.setOptions(options);

        try {
            OriginBranch originBranch = originBranchFinder.find(repositoryFactory);

            RepositoryLocation location = RepositoryLocation.of(url, repositoryFactory);
            boolean locationChanged = false;
            // If the location differs from the one the fetcher holds, its history is reset before
            // fetching. The flag then forces the layout store to be cleared below.
            if (!location.equals(historyFetcher.getLocation())) {
                historyFetcher.reset();
                historyFetcher.setLocation(location);
                locationChanged = true;
            }

            TranslatorLog.logger().info("History fetch started for location '%s'", location.getPath());
            historyFetcher.fetch();

            TranslatorLog.logger().info("History fetch completed: r%s:r%s", historyFetcher.getHeadRevision(), historyFetcher.getStartRevision());
            OriginBranch discoveredBranch = originBranchFinder.discover(historyFetcher, originBranch);

            TranslatorLog.logger().info("Origin branch discovered: '%s'", discoveredBranch);
            // The layout store is cleared and given the new branch when the location changed or
            // the discovered branch differs from its stored one; otherwise it keeps its contents.
            if (locationChanged || !discoveredBranch.equals(layoutStore.getBranch())) {
                layoutStore.clear(false);
                layoutStore.setBranch(discoveredBranch);
            }

            TranslatorLog.logger().mark("Layout building started");
            layoutStore.build(false);
            TranslatorLog.logger().info("Layout building completed: r%s:r%s", layoutStore.getStartRevision(), layoutStore.getEndRevision());

            ConflictDetector conflictDetector = new ConflictDetector(layoutStore, repositoryFactory);
            conflictDetector.setOptions(options);
            conflictDetector.setAuthorMapper(authorMapper);
            TranslatorLog.logger().mark("Discovering conflicting paths (non-branches intersecting with branches)");
            // The conflicting paths are collected here only to count them for the log; the tree
            // itself goes to ConflictAnalyzer.
            ConflictTree conflictTree = conflictDetector.detect();
            if (!conflictTree.isEmpty()) {
                Set conflicts = new HashSet();
                conflictTree.collectPaths(conflicts);
                TranslatorLog.logger().info("Potentially conflicting paths tree collected (%s leaf paths)", conflicts.size());
            }
            TranslatorLog.logger().mark("Discovering potentially conflicting paths completed");

            ConflictAnalyzer conflictAnalyzer = new ConflictAnalyzer(layoutStore, conflictTree, Math.max(1L, batchSize));

            PathTree pathTree = conflictAnalyzer.getPaths();
            // The branch tree is rooted at the path of the origin branch found at the start, not
            // the discovered one.
            PathTree branchTree = new PathTree(originBranch.getLocation().getPath());
            LayoutAssembler layoutAssembler = new LayoutAssembler(pathTree, branchTree, conflictAnalyzer);
            layoutAssembler.setAuthorMapper(authorMapper);
            layoutAssembler.setOptions(options);
            layoutAssembler.assemble();

            // Results are filled only after assembly succeeds, so an earlier exception leaves them
            // in the cleared state.
            layout = layoutAssembler.result();
            excludedPaths.addAll(layoutAssembler.getExcludedPaths());
            authors.addAll(conflictAnalyzer.getAuthors());
        } finally {
            // Runs whether or not the steps above throw, so the layout store is flushed even after
            // a failed build.
            layoutStore.flush(true);
        }
    }

    public ConversionLayout getLayout() {
        return layout;
    }

    /**
     * Returns the live collection, which the next build clears and refills; getAuthors behaves the
     * same way.
     */
    public Collection getExcludedPaths() {
        return excludedPaths;
    }

    public Collection getAuthors() {
        return authors;
    }
}
