/*
 * Entry point that opens or wraps a repository as one GitSvnRepository context paired with an
 * ApplyStrategy. It then creates editors, lookups, transactions, reporters and other operation
 * objects on that shared pair. The factory methods pick the strategy: with no callback, a
 * CommitRewriter using the default ignore rules; otherwise, a CallbackStrategy around the
 * callback. Opening from a directory detects a bare or work-tree layout, builds a JGit
 * FileRepository with the strategy's file system and the alternate object directories, and wraps
 * it. The context stays open until closeContext is called.
 */
package com.miratra.svngitkit.core.model;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.GitBridgeUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ObjectSource;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefName;
import com.miratra.svngitkit.core.internal.RepositoryLayout;
import com.miratra.svngitkit.core.internal.RepositorySource;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;

public class RepositoryFacade implements RepositorySource {
    /**
     * Shared by every object this facade creates, so they all work on the same repository context.
     */
    private final GitSvnRepository context;
    /**
     * Also given to the context when it is built, so the context and the objects made here use the
     * same strategy.
     */
    private final ApplyStrategy strategy;
    private final Workspace options;
    /**
     * Alternate object directories; they are reused unchanged when a submodule facade is opened.
     */
    private List alternates;

    public static RepositoryFacade open(File directory, Workspace options, RepoCallback callback) throws CoreException {
        // No extra alternate object directories are passed in from here.
        return openWithAlternates(directory, options, callback, Collections.<File>emptyList());
    }

    public static RepositoryFacade openWithAlternates(File directory, Workspace options, RepoCallback callback, List alternates) throws CoreException {
        final ApplyStrategy strategy;
        // A null callback selects CommitRewriter with the default ignore rules; any other value is
        // wrapped in CallbackStrategy.
        if (callback == null) {
            strategy = new CommitRewriter(IgnoreRules.DEFAULT);
        } else {
            strategy = new CallbackStrategy(callback);
        }
        return new RepositoryFacade(directory, options, strategy, alternates);
    }

    /**
     * Wraps an already open JGit repository instead of opening one from disk; the strategy choice
     * matches openWithAlternates.
     */
    public static RepositoryFacade fromRepository(Repository repository, Workspace options, RepoCallback callback, List alternates) {
        final ApplyStrategy strategy;
        if (callback == null) {
            strategy = new CommitRewriter(IgnoreRules.DEFAULT);
        } else {
            strategy = new CallbackStrategy(callback);
        }
        final GitSvnRepository context = GitSvnRepository.fromRepository(repository, options, strategy);
        return new RepositoryFacade(context, options, strategy, alternates);
    }

    private RepositoryFacade(GitSvnRepository context, Workspace options, ApplyStrategy strategy, List alternates) {
        this.options = options;
        this.strategy = strategy;
        this.alternates = alternates;
        this.context = context;
    }

    private RepositoryFacade(File directory, Workspace options, ApplyStrategy strategy, List alternates) throws CoreException {
        // The repository is opened before any field is stored, so a failure to open throws
        // CoreException and no facade is created.
        this(openRepository(directory, options, strategy, alternates), options, strategy, alternates);
    }

    @Override
    public Editor begin(SvnNode snref) {
        // The editor is bound to snref before it is returned, so callers start editing that ref
        // directly.
        final Editor editor = createEditor();
        editor.setRef(snref);
        return editor;
    }

    public ApplyStrategy getStrategy() {
        return strategy;
    }

    public GitSvnRepository getContext() {
        return context;
    }

    public RepositoryFacade withSubmodule(File submoduleDirectory) throws CoreException {
        final File rootDirectory = context.getLayout().getRootDirectory();
        // A null relative path means the directory is not under the root, for example a sibling
        // directory outside the work tree.
        final String subDirectory = PathUtils.getRelativePath(rootDirectory, submoduleDirectory);
        if (subDirectory == null) {
            throw new CoreException("Submodule path " + submoduleDirectory.getAbsolutePath() + " is not a child of " + rootDirectory.getAbsolutePath());
        }
        // The submodule gets its own repository and context, opened from its own directory with
        // this facade's options, strategy and alternates.
        return new RepositoryFacade(submoduleDirectory, options, strategy, alternates);
    }

    public WorkingCopy openWorkingCopy(CheckoutPath path) throws CoreException {
        return WorkingCopy.open(path, options);
    }

    public Editor createEditor() {
        return new Editor(context, strategy);
    }

    public Lookup openRef(SvnNode node) {
        return new Lookup(context, node);
    }

    public Lookup open(Location location, Mode mode) {
        return new Lookup(context, location, mode);
    }

    public Transaction transaction(PathNames path, RefName refName, Location location, Settings settings) {
        return new Transaction(context, path, refName, location, settings);
    }

    public Transaction transaction(ObjectSource objectSource, RefName refName, Location location, Settings settings) {
        return new Transaction(context, objectSource, refName, location, settings);
    }

    public Lister lister(Location location) {
        return new Lister(context, location, strategy);
    }

    public Walker walker(PathNames path, RefName refName, Location location, Settings settings) {
        return new Walker(context, path, refName, location, strategy, settings);
    }

    public Diffs diffs() {
        return new Diffs(context);
    }

    public Checkout checkout() {
        return new Checkout(context);
    }

    public Merger2 merger() {
        return new Merger2(context, strategy);
    }

    public Exporter exporter(Settings optionsOrNull, Listener listenerOrNull) {
        final Settings realOptions;
        // Settings fall back in order: the argument, the context's SVN settings, then
        // Settings.DEFAULT, so the exporter never receives null settings.
        if (optionsOrNull != null) {
            realOptions = optionsOrNull;
        } else {
            realOptions = context.getSvnSettings().getSettings();
        }
        return new Exporter(context, realOptions != null ? realOptions : Settings.DEFAULT, listenerOrNull);
    }

    public Cleaner cleaner() {
        return new Cleaner(context);
    }

    public void closeContext() {
        // Closes the shared context that every object handed out by this facade also uses.
        context.close();
    }

    public Stager stager() {
        return new Stager(context);
    }

    public Fetcher fetcher() {
        return new Fetcher(context, strategy);
    }

    public Committer committer() {
        return new Committer(context, strategy);
    }

    public Updater updater(Listener listener, boolean keepLocalChanges, boolean keepLocalConflicts) {
        return new Updater(context, strategy, listener, keepLocalChanges, keepLocalConflicts);
    }

    public Tagger tagger() {
        return new Tagger(context);
    }

    public Remover remover() {
        return new Remover(context);
    }

    public Syncer syncer(boolean force) throws CoreException {
        return new Syncer(context, force, strategy);
    }

    public Syncer syncer(CommitId from, CommitId to) throws CoreException {
        return new Syncer(context, from, to, strategy);
    }

    public Reporter reporter(Mode mode, long revision, Location location, boolean across, boolean descend, boolean ancestry) {
        return new Reporter(context, location, mode, revision, across, descend, ancestry, strategy);
    }

    public Reporter reporter(boolean across, boolean descend, boolean ancestry) {
        return new Reporter(context, across, descend, ancestry, strategy);
    }

    /**
     * Flags map to across, descend and ancestry: false, false and true here.
     */
    public Reporter createReporter() {
        return reporter(false, false, true);
    }

    /**
     * Builds a reporter with across and descend on and ancestry off; it returns a Reporter, not a
     * Cleaner.
     */
    public Reporter createCleaner() {
        return reporter(true, true, false);
    }

    public Reporter createReporterFull() {
        return new Reporter(context, true, strategy);
    }

    public Differ differ(PathNames path, RefName refName, Location location, Settings settings, Mode mode, long revision) {
        return new Differ(context, path, refName, location, strategy, settings, mode, revision);
    }

    public Resolver resolver(Location location) {
        return new Resolver(context, location);
    }

    private static GitSvnRepository openRepository(File directory, Workspace options, ApplyStrategy strategy, List alternates) throws CoreException {
        // The layout decides whether the directory is itself the git directory or a work tree
        // whose git directory setup derives.
        final boolean bare = isBareDir(directory);
        try {
            final BaseRepositoryBuilder b = new BaseRepositoryBuilder();
            if (bare) {
                b.setBare().setGitDir(directory);
            } else {
                b.setWorkTree(directory);
            }

            // The strategy's file system is used for repository file access, and the alternates
            // add object directories searched besides the repository's own.
            b.setFS(strategy.getFileSystem())
                    .addAlternateObjectDirectories(alternates);

            GitBridgeUtils.configureAlternates(b);
            // setup fills in locations not given explicitly, such as the git directory for a work
            // tree.
            b.setup();

            final FileRepository repository = new FileRepository(b);

            return GitSvnRepository.fromRepository(repository, options, strategy, true, false);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    private static boolean isBareDir(File directory) {
        // A valid work-tree layout wins; the directory counts as bare only when it is not a work
        // tree but is a valid bare repository. If it is neither, false is returned and it is
        // opened as a work tree.
        final RepositoryLayout workTreeLayout = RepositoryLayout.forWorkTree(directory);
        boolean bare = false;
        if (!workTreeLayout.isValid()) {
            final RepositoryLayout bareLayout = RepositoryLayout.forBareRepository(directory);
            if (bareLayout.isValid()) {
                bare = true;
            }
        }
        return bare;
    }
}
