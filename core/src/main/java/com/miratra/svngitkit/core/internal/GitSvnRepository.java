package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.PatternException;
import com.miratra.svngitkit.core.internal.eol.OperationSettings;
import com.miratra.svngitkit.core.internal.eol.ParsedLineEndings;
import com.miratra.svngitkit.core.internal.tree.mapping.TreeMapping;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.IgnoreRules;
import com.miratra.svngitkit.core.model.Location;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.PathNames;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.Settings;
import com.miratra.svngitkit.core.model.SvnNode;
import com.miratra.svngitkit.core.model.UrlProvider;
import com.miratra.svngitkit.core.model.Workspace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

@SuppressWarnings("unchecked")
public class GitSvnRepository {
    public static final String jnuEncoding;

    public static final ISVNCanceller canceller = new NeverCanceller();

    private static final boolean windows;

    private static final String defaultGitName = "git";

    public static void setUnknownValue(final String unknownValue) {
        GitSvnRepository.unknownValue = unknownValue;
    }

    public static String unknownValue = "?";

    public static void setMode(int mode) {
        GitSvnRepository.mode = mode;
    }

    public static void setLevel(int level) {
        GitSvnRepository.level = level;
    }

    public static int mode = 0;
    public static int level = 0;

    private RepositoryLayout layout;

    private final IgnoreRules options;

    private final boolean bare;

    private final ObjectCache cache;

    private final Workspace context;

    private RemoteRegistry remotes;

    // Git repository API
    private Repository repository;
    private boolean repositoryOpened;
    private boolean ownsRepository;

    private boolean fileMode;

    // Git repository config
    private RepositoryConfig config;

    private SvnSettings svnSettings;

    private OperationSettings lineEndings;

    private UrlProvider urlProvider;

    private TreeMapping treeMap;


    private Mapper mapper;

    private Bridge bridge;

    // Formats for storing SVN URL
    private final List urlFormats = new ArrayList(2);




    // Cached result of getSvnUrl()
    private String svnUrl;
    private boolean svnUrlResolved;

    static {
        // sun.jnu.encoding is the JVM's file name encoding; file.encoding is the fallback, and
        // jnuEncoding stays null if neither is set.
        String encoding = System.getProperty("sun.jnu.encoding");// NON-NLS
        if (encoding == null) {
            encoding = System.getProperty("file.encoding");// NON-NLS
        }
        jnuEncoding = encoding;

        final String os = System.getProperty("os.name");// NON-NLS
        // Evaluated once at class load; every Windows check in this class reads this flag.
        windows = os != null && StringUtils.toLowerCase(os).indexOf("windows") != -1;
    }

    /**
     * Opens a Git repository associated with the SVN context in the specified
     * location.
     *
     * @param localRoot  the local repository root
     * @param context    the SVN context
     * @param options    the ignore options
     */
    public static GitSvnRepository open(final File localRoot,
                                        final Workspace context,
                                        final IgnoreRules options) {
        // File mode defaults to on everywhere but Windows.
        return open(localRoot, context, options, !windows);
    }

    /**
     * Opens a Git repository associated with the SVN context in the specified
     * location. Falls back to a bare layout if no work tree layout exists.
     *
     * @param localRoot   the local repository root
     * @param context     the SVN context
     * @param options     the ignore options
     * @param fileMode    the file mode
     * @throws CoreException
     */
    @SneakyThrows
    public static GitSvnRepository open(final File localRoot,
                                        final Workspace context,
                                        final IgnoreRules options,
                                        final boolean fileMode) {
        RepositoryLayout layout = RepositoryLayout.forWorkTree(localRoot);

        boolean reps = false;
        // The bare layout is used only when no work tree layout exists and a bare one does; if
        // neither exists the work tree layout is kept and opened as non-bare.
        if (!layout.exists()) {
            final RepositoryLayout bareLayout = RepositoryLayout.forBare(localRoot);
            reps = bareLayout.exists();
            if (reps) {
                layout = bareLayout;
            }
        }

        final FileRepository git;
        try {
            git = createRepository(layout.getGitDir(), options.getFs(), reps);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        // A repository opened here is marked as opened so releaseResources closes it, and
        // ownsRepository is false so reopenRepository opens it anew.
        return new GitSvnRepository(layout,
                context,
                options,
                fileMode,
                git,
                true,
                false);
    }

    /**
     * Creates an instance that uses already opened repository.
     *
     * @param repository  the repository
     * @param context     the context
     * @param options     the options
     */
    public static GitSvnRepository fromRepository(final Repository repository,
                                                  final Workspace context,
                                                  final IgnoreRules options) {
        // hasAdmin false means releaseResources never closes the supplied repository, and
        // ownsRepository true keeps reopenRepository from replacing it.
        return fromRepository(repository, context, options, false, true);
    }

    /**
     * Creates an instance that uses already opened repository.
     *
     * @param repository         the repository
     * @param context            the context
     * @param options            the options
     */
    public static GitSvnRepository fromRepository(final Repository repository,
                                                  final Workspace context,
                                                  final IgnoreRules options,
                                                  final boolean hasAdmin,
                                                  final boolean ownsRepository) {

        // A bare repository has no work tree, so its git directory serves as the local root.
        final File localRoot = repository.isBare() ? repository.getDirectory() : repository.getWorkTree();
        final RepositoryLayout layout = repository.isBare() ? RepositoryLayout.forBare(localRoot) : RepositoryLayout.forWorkTree(localRoot);
        return new GitSvnRepository(layout,
                context,
                options,
                !windows,
                repository,
                hasAdmin,
                ownsRepository);
    }

    public static FileRepository createRepository(final File gitDir,
                                                  final FS fs,
                                                  final boolean bare) throws IOException {
        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(gitDir);
        builder.setFS(fs);
        if (bare) {
            builder.setBare();
        }
        GitBridgeUtils.configureAlternates(builder);
        return new FileRepository(builder.setup());
    }

    /**
     * Checks if not running on Windows.
     */
    public static boolean isUnix() {
        return !isWindows();
    }

    /**
     * A shortcut to the <code>os.name</code> system property.
     */
    public static boolean isWindows() {
        return windows;
    }

    private GitSvnRepository(final RepositoryLayout layout,
                             final Workspace context,
                             final IgnoreRules options,
                             final boolean fileMode,
                             final Repository git,
                             final boolean hasAdmin,
                             final boolean ownsRepository) {

        // Add supported formats by default
        registerDefaultFormats();


        this.layout = layout;

        this.context = context;

        this.options = options;
        this.bare = fileMode;
        this.repository = git;
        this.repositoryOpened = hasAdmin;
        this.ownsRepository = ownsRepository;

        // Try to read repository configuration
        ensureLoaded();

        // Create the object cache
        cache = ObjectCache.of(context);
    }

    public UrlProvider getUrlProvider() {
        if (urlProvider == null) {
            urlProvider = new DefaultUrlProvider(this);
        }

        return urlProvider;
    }

    public void setUrlProvider(final UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public TreeMapping getTreeMap() {
        return treeMap;
    }

    public void setTreeMap(final TreeMapping treeMap) {
        this.treeMap = treeMap;
    }

    public Mapper getMapper() {
        if (mapper == null) {
            mapper = new CommitMessageCleaner(this);
        }

        return mapper;
    }

    public Bridge getBridge() {
        if (bridge == null) {
            bridge = new DefaultBridge(this);
        }

        return bridge;
    }

    public void setBridge(final Bridge bridge) {
        this.bridge = bridge;
    }

    public void addUrlFormat(final UrlFormat format) {
        urlFormats.add(format);
    }

    /**
     * Returns the object cache.
     */
    public ObjectCache getCache() {
        return cache;
    }

    /**
     * Returns the Git repository API.
     *
     * @return the repository
     */
    public Repository getRepository() {
        Assertions.claim(repository);

        return repository;
    }

    /**
     * Returns the registry of SVN remotes.
     *
     * @return the remotes
     */
    public RemoteRegistry getRemotes() {
        return remotes;
    }

    /**
     * Returns the Git repository configuration.
     *
     * @return the config
     */
    public RepositoryConfig getConfig() {
        return config;
    }

    /**
     * Returns the associated repository layout.
     */
    public RepositoryLayout getLayout() {
        return layout;
    }

    /**
     * Returns the "core.filemode" value for this repository.
     *
     * @return the flag
     */
    public boolean isFileMode() {
        return fileMode;
    }

    /**
     * Returns <code>true</code> if there's no corresponding index.
     *
     * @return the hasNoIndex
     */
    public boolean hasNoIndex() {
        ensureLoaded();

        return !repository.getIndexFile().exists();
    }

    /**
     * Lists all locally known refs as is.
     *
     * @return the ref names
     */
    public Collection listRefNames() {
        ensureLoaded();

        final Map map = repository.getAllRefs();

        final Collection names = new ArrayList(map.size());

        // Names RefName.parse rejects are logged and skipped, so the result can be shorter than
        // the ref map.
        for (final Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            final String line = (String) iterator.next();
            try {
                // RefName.parse may throw PatternException without declaring it
                if (false) {
                    // Java rejects a catch of a checked exception that its try body cannot throw;
                    // this unreachable throw keeps the catch below legal while RefName.parse can
                    // still throw PatternException, so removing it breaks the build.
                    throw (PatternException) null;
                }
                names.add(RefName.parse(line).toSvnNode());
            } catch (final PatternException e) {
                Assertions.log().warn("Unsupported reference name '" + line + "', skip it");// NON-NLS
            }
        }

        return names;
    }

    /**
     * Lists all SVN refs that are presumably tracked by this repository.
     */
    public Collection listTrackedRefs() {
        final Set result = new HashSet();

        for (final Iterator iterator = listRefNames().iterator(); iterator.hasNext();) {
            final SvnNode node = (SvnNode) iterator.next();

            final String refName = node.getRefName();
            // Only HEAD and refs under heads, remotes, remote-tags and tags count as tracked; the
            // HashSet drops duplicate nodes.
            if (refName.equals("HEAD") ||
                    refName.startsWith("refs/heads/") ||
                    refName.startsWith("refs/remotes/") ||
                    refName
                            .startsWith("refs/remote-tags/") ||
                    refName
                            .startsWith("refs/tags/")) {

                result.add(node);
            }
        }

        return result;
    }

    /**
     * Lists all locally known refs as they are actually written on the disk.
     *
     * @return the list of refs
     */
    public Collection listMatchingFiles() {
        // Reload if needed
        ensureLoaded();

        final Collection result = new LinkedList();

        // Iterate over files in the refs/ directory
        final File refsRoot = getLayout().getRefsRoot();

        // Iterative depth-first walk with an explicit stack, so deep ref trees don't grow the call
        // stack; result order follows listFiles and is not sorted.
        final Stack stack = new Stack();
        stack.push(refsRoot);
        while (!stack.isEmpty()) {
            final File dir = (File) stack.pop();

            final File[] files = IoUtil.listFiles(dir);
            for (int i = 0; i < files.length; i++) {
                final File file = files[i];

                if (file.isDirectory()) {
                    stack.push(file);
                }

                if (file.isFile() && layout.isRefFile(file)) {
                    result.add(layout.toRef(dir));
                }
            }
        }

        return result;
    }

    /**
     * Returns the {@link SvnSettings} instance.
     *
     * @return the svn settings
     */
    public SvnSettings getSvnSettings() {
        ensureLoaded();

        return svnSettings;
    }

    /**
     * Returns the line separator for this repository.
     *
     * @return the line separator
     */
    public String getLineSeparator() {
        // Separator for files written to disk, CRLF on Windows; getNewline always gives LF for Git
        // content.
        return isWindows() ? "\r\n" : "\n";
    }

    /**
     * Returns the newline used in Git content.
     *
     * @return the newline
     */
    public String getNewline() {
        return "\n";
    }

    public IgnoreRules getOptions() {
        return options;
    }

    /**
     * Returns the EOL policy for this repository.
     *
     * @return the EOL policy
     */
    public OperationSettings getEolPolicy() {
        ensureLoaded();

        return lineEndings;
    }

    public boolean isCompatibilityMode() {
        return remotes.isCompatibilityMode();
    }

    public boolean hasTrunk() {
        return getSvnSettings().getTrunk() != null;
    }

    public boolean hasSvnRemotes() {
        return getRemotes().getRemotes().size() > 0;
    }

    public boolean isBare() {
        return repository.isBare();
    }

    public void writeFileToRepo(final File source) throws CoreException {
        GitBridgeUtils.copyDirectory(source, getLayout().getWorkDir());
    }

    /**
     * Returns a {@link InputStream} from the blob with the given identifier.
     *
     * @param blobRef      the blob to get the input stream from
     * @return the input stream
     */
    public InputStream openBlobStream(final CommitId blobRef) throws CoreException {
        return GitBridgeUtils.openBlobStream(repository, blobRef, getSvnUrl());
    }

    /**
     * Reads the BLOB and returns it's contents as byte array.
     *
     * @return the byte array with BLOB's contents
     */
    public byte[] readBlob(final CommitId blob) {
        return GitBridgeUtils.readBlob(repository, blob);
    }

    /**
     * Returns the BLOB-ref of newly created object for the given text.
     *
     * @param text  the content to write
     */
    public CommitId writeBlob(final byte[] text) throws CoreException {
        // text must not be null; the whole array is written.
        return writeBlob(text, 0, text.length);
    }

    public CommitId writeBlob(final byte[] text, final int pos, final int length) throws CoreException {
        ObjectInserter inserter = null;

        try {
            inserter = repository.getObjectDatabase().newInserter();
        } catch (final Exception e) {
            throw new CoreException(e.getMessage(), e);
        }

        ObjectId objectId = null;
        try {
            objectId = inserter.insert(Constants.OBJ_BLOB, text, pos, length);
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        } finally {
            // The inserter is released whether or not the insert succeeds.
            ResourceUtil.release(inserter);
        }

        final CommitId blobRef = CommitId.ofNullable(objectId);
        // A null id from the inserter fails the write instead of being returned.
        if (blobRef == null) {
            throw new CoreException("Couldn't write a blob to the repository at " + layout.getRoot());
        }

        return blobRef;
    }

    /**
     * Writes the given input stream to the ODB.
     *
     * @param fileIn  the content to write
     * @param size    the content length
     * @throws CoreException
     */
    public CommitId writeBlob(final InputStream fileIn, final long size) throws CoreException {
        ObjectInserter inserter = null;

        try {
            inserter = repository.getObjectDatabase().newInserter();
        } catch (final Exception e) {
            throw new CoreException(e.getMessage(), e);
        }

        ObjectId objectId;
        try {
            objectId = inserter.insert(Constants.OBJ_BLOB, size, fileIn);
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        } finally {
            ResourceUtil.release(inserter);
        }

        final CommitId blobRef = CommitId.ofNullable(objectId);
        if (blobRef == null) {
            throw new CoreException("Couldn't write a blob to the repository at " + layout.getRoot());
        }

        return blobRef;
    }

    /**
     * Verifies if a blob with the given blobRef is a binary file or not.
     *
     * @throws CoreException
     */
    public boolean verifyBlob(final CommitId blobRef) throws CoreException {
        final InputStream input = openBlobStream(blobRef);
        return GitBridgeUtils.isBinary(input, true);
    }

    /**
     * Initializes the receiver.
     */
    public void initialize(final SvnRemote remote,
                           final boolean bare,
                           final boolean compatibilityMode,
                           final String pathNameEncoding,
                           final Settings settings) throws CoreException {
        // Make sure repository is available
        ensureLoaded();

        // Use a default encoding if not specified
        String encoding = pathNameEncoding;
        if (encoding == null) {
            // Without an explicit encoding, UTF-8 is used when the options ask for UTF-8 paths,
            // otherwise the JVM file name encoding.
            encoding = options.isUtf8Paths() ? "UTF-8" : jnuEncoding;
        }

        // With remotes already present, the stored compatibility mode is fixed and a mismatch
        // fails before any repository or config change; otherwise the requested mode is recorded.
        if (remotes.getRemotes().size() > 0) {
            // Repository already initialized, only check that mode is the same
            if (remotes.isCompatibilityMode() != compatibilityMode) {
                throw new CoreException("The repository at " +
                        layout.getGitDir() + " already is in " +
                        (remotes.isCompatibilityMode() ? "compatibility" : "incompatibility") +
                        " mode");
            }
        } else {
            // Save the layout mode
            remotes.setCompatibilityMode(compatibilityMode);
        }

        try {
            // Create the Git repository at the specified location
            final boolean hasAdmin = layout.exists();
            // Only a repository without an admin area is created; for a bare request the layout
            // first switches to the bare form under the same root.
            if (!hasAdmin) {
                if (bare) {
                    final File gitRoot = layout.getRoot();

                    layout = RepositoryLayout.forBare(gitRoot);

                    // Reopen the repository as bare
                    repository.close();

                    repository = createRepository(gitRoot, options.getFs(), true);
                    // reopenRepository drops the cached config, SVN settings and line endings, so
                    // ensureLoaded rebuilds them from the bare layout set above.
                    reopenRepository();
                }
                repository.create(bare);
            }

            // This local StoredConfig shadows the config field only inside the try; after it,
            // config again means the RepositoryConfig field passed to remotes.update.
            final StoredConfig config = repository.getConfig();

            // Configure autocrlf and eol options
            config.setBoolean("core", null,
                    "autocrlf", GitSvnRepository.isCrlfEnabled(settings));
            // core.eol follows the running platform: crlf on Windows, lf elsewhere.
            config.setString("core", null,
                    "eol", isWindows() ? "crlf" : "lf");

            // Set the filemode option according to file system support
            config.setBoolean("core", null,
                    "filemode", options
                            .isFileModeSupported(repository.getDirectory()));

            // Set the symlinks option according to file system support
            config
                    .setBoolean("core", null,
                            "symlinks", options.isSymlinkSupported(repository.getDirectory()));

            // Store the default path name encoding
            config.setString("svn", null,
                    "pathnameencoding", encoding);

            // Disable auto gc for repository
            config
                    .setBoolean("gc", null, "autodetach", false);
            // gc.auto 0 turns automatic garbage collection off, and autodetach false keeps any gc
            // run in the foreground.
            config.setLong("gc", null, "auto", 0);

            // Pack limits are written only for a newly created repository, so values already set
            // in an existing one are kept.
            if (!hasAdmin) {
                // Use some known default values for pack size
                config.setString("pack", null, "windowmemory", "10m");
                config.setString("pack", null, "packsizelimit", "20m");
            }

            // Bare repository
            if (bare) {
                config.setBoolean("core", null,
                        "bare", true);
            }

            // Persist config
            config.save();
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        }

        // The Git config above is already saved when a duplicate remote name fails here.
        if (remotes.findByName(remote.getName()) != null) {
            throw new CoreException("Failed to add svn-remote \"" +
                    remote.getName() +
                    "\" : remote with such name already exists");
        }

        // Save the new remote
        remotes.add(remote);

        // Update the registry
        remotes.update(this, config, svnSettings);

        svnSettings.setUnknownValue(unknownValue);

        layout.finish();
    }

    public static boolean isCrlfEnabled(final Settings settings) {
        // autocrlf is on only on Windows and only when the settings don't ask for native EOL.
        return isWindows() && !settings.isEolNative();
    }

    /**
     * Creates a copy of this instance for the specified location.
     *
     * @param localRoot  the local repository root
     */
    public GitSvnRepository openAt(final File localRoot) {
        // The bare field holds the fileMode value given at construction, and that is what the copy
        // receives.
        return open(localRoot, context, options, bare);
    }

    /**
     * Creates an instance of {@link RepositoryAccess} for this local
     * repository and the specified remote.
     *
     * @param remote  the remote
     */
    public RepositoryAccess createRemote(final SvnRemote remote) {
        return new RepositoryAccess(remote, this, cache);
    }

    public ChangeRecord findBinding(final PathNames nodeNames,
                                    final SvnRemote remote) {
        final Mode binding = findRemoteBinding(nodeNames, remote);
        if (binding == null) {
            return null;
        }

        return new ChangeRecord(remote, binding);
    }

    public ChangeRecord findBinding(final PathNames nodeNames) {
        // Reload if needed
        ensureLoaded();

        // Remotes are tried in registry order and the first one with a binding wins.
        for (final Iterator iterator = remotes.getRemotes().iterator(); iterator.hasNext();) {
            final SvnRemote remote = (SvnRemote) iterator.next();

            final Mode binding = findRemoteBinding(nodeNames, remote);
            if (binding == null) {
                continue;
            }

            return new ChangeRecord(remote, binding);
        }

        return null;
    }

    public ChangeRecord findBindingForProvider(final BindingProvider provider) {
        final SvnRemote remote = provider.findRemote(getRemotes().getRemoteMap());
        if (remote == null) {
            return null;
        }

        final Mode binding = provider.getBinding(remote);
        if (binding == null) {
            return null;
        }

        return new ChangeRecord(remote, binding);
    }

    /**
     * Resolves the {@link DeltaConsumer} matching the specified node.
     *
     * @param node the SVN node to resolve the ref for
     * @return the resolved delta consumer
     */
    public DeltaConsumer resolveRef(final SvnNode node) {
        final DeltaConsumer result = resolveRefName(node);
        if (result == null) {
            throwUnresolved(node);
            // Never reached, since throwUnresolved always throws; it only lets the method end
            // without a return value.
            throw new UnsupportedOperationException();
        }

        return result;
    }

    public DeltaConsumer resolveRefName(final SvnNode node) {
        return resolveRefLocation(node.toRefName());
    }

    /**
     * Reads the blob associated with a ref, peeling local tags.
     *
     * @param node the SVN node to read the blob for
     * @return the resolved blob
     */
    public CommitId requireBlob(final SvnNode node) {
        final CommitId result = findBlob(node);
        if (result == null) {
            throwUnresolved(node);
            // Never reached, since throwUnresolved always throws; it only lets the method end
            // without a return value.
            throw new UnsupportedOperationException();
        }

        return result;
    }

    /**
     * Resolves the {@link DeltaConsumer} matching the specified ref.
     *
     * @param ref the reference name to resolve
     * @return the resolved delta consumer
     */
    @SneakyThrows
    public DeltaConsumer resolveRefLocation(final RefName ref) {
        // Reload if needed
        ensureLoaded();

        // Do we have this commit?
        final Ref gitRef;
        try {
            gitRef = repository.getRef(ref.getName());
        } catch (final IOException e) {
            throw CoreException.wrap(e);
        }

        if (gitRef == null) {
            return null;
        }

        // For a non-symbolic ref getTarget returns the ref itself, so target carries its object
        // id; a symbolic ref yields a node for the ref it points to.
        final Ref target = gitRef.getTarget();
        if (gitRef.isSymbolic()) {
            return new DeltaConsumer(RefName.parse(target.getName()).toSvnNode());
        }
        if (target.getObjectId() != null) {
            return new DeltaConsumer(CommitId.of(target.getObjectId()));
        }

        // Reached for a non-symbolic ref that has no object id.
        throw new UnsupportedOperationException();
    }

    /**
     * Finds the BLOB directly associated with the specified ref, without
     * peeling local tags.
     *
     * @param name the reference name to find
     * @return the BLOB or <code>null</code> if not found
     */
    public CommitId findBlobAt(final RefName name) {
        return readBlobAt(name);
    }

    /**
     * Finds a reference by name, without performing of local tags peeling.
     *
     * @param name the ref name
     * @return the stored commit id or <code>null</code> for non-existing ref
     */
    @SneakyThrows
    public CommitId readBlobAt(final RefName name) {
        // Do not proceed until repository is loaded
        ensureLoaded();

        // Do we have this commit?
        Ref ref;
        try {
            ref = repository.getRef(name.getName());
        } catch (final IOException e) {
            throw CoreException.wrap(e);
        }

        if (ref == null) {
            return null;
        }

        final ObjectId blobId = ref.getObjectId();
        // The stored id is returned as is; an annotated tag is not peeled here, unlike findBlob.
        return blobId == null ? null : CommitId.ofNullable(blobId);
    }

    /**
     * Finds the BLOB associated with the specified SVN node.
     * Unlike {@link #findBlobAt(RefName)}, this method always peels local tags.
     *
     * @param node the SVN node to find
     * @return the BLOB or <code>null</code> if not found
     */
    public CommitId findBlob(final SvnNode node) {
        // Reload if needed
        ensureLoaded();

        return findBlobForRef(node, true);
    }

    @SneakyThrows
    public CommitId findBlobForRef(final SvnNode node, final boolean peel) {

        final CommitId result = findBlobForRef(node);
        if (result != null && peel) {
            ObjectId objectId = result.toObjectId();

            final RevWalk walk = new RevWalk(repository);
            CommitId commitId = null;

            // Peel tags until a non-tag object is reached
            try {
                // parseTag throws IncorrectObjectTypeException once objectId names a non-tag
                // object, and that exception is the only normal way out of this loop; a tag
                // pointing at another tag is followed to the end of the chain.
                for (; ;) {
                    final RevTag tag = walk.parseTag(objectId);
                    objectId = tag.getObject().getId();
                }
            } catch (final IncorrectObjectTypeException e) {
                // The first non-tag object reached, commit or otherwise, becomes the peeled
                // result.
                commitId = CommitId.ofNullable(objectId);
            } catch (final IOException e) {
                throw CoreException.wrap(e);
            } finally {
                walk.dispose();
            }

            return commitId;
        }

        return result;
    }

    /**
     * Finds the BLOB associated with the specified SVN node, without peeling.
     *
     * @param node the SVN node to find
     * @return the BLOB or <code>null</code> if not found
     */
    public CommitId findBlobForRef(final SvnNode node) {
        // Reload if needed
        ensureLoaded();

        return findBlobAt(node.toRefName());
    }

    /**
     * Reopens the repository to free internal caches.
     */
    @SneakyThrows
    public void reopenRepository() {
        // Release all resources that may reference repository
        releaseResources();

        // Open a new repository api
        if (!ownsRepository) {
            try {
                repository = openFileRepository();
            } catch (final IOException e) {
                throw CoreException.wrap(e);
            }
            repositoryOpened = true;
        }

        // Initialize as needed
        ensureLoaded();
    }

    public FileRepository openFileRepository() throws IOException {
        return createRepository(getLayout().getGitDir(), options.getFs(), isBare());
    }

    /**
     * Opens a {@link TreeView} for the specified tree identifier.
     *
     * @param commitRef the tree to read
     * @return the created view
     */
    public TreeView openTree(final CommitId commitRef) {
        // Reload if needed
        ensureLoaded();

        return new TreeView(this, commitRef);
    }

    /**
     * Opens a {@link TreeView} for the specified ref.
     *
     * @param ref the ref to resolve and read
     * @return the created view
     */
    public TreeView openTreeForRef(final SvnNode ref) {
        // Reload if needed
        ensureLoaded();

        return openTree(requireBlob(ref));
    }

    public Collection listSvnRefs() {
        // Reload if needed
        ensureLoaded();

        final Collection result = new HashSet();

        for (final Iterator iterator = listRefNames().iterator(); iterator.hasNext();) {
            final SvnNode node = (SvnNode) iterator.next();
            if (isSvnRef(node)) {
                result.add(node);
            }
        }

        return result;
    }

    public boolean isSvnRef(final SvnNode node) {
        // Reload if needed
        ensureLoaded();

        return getBridge().find(node) != null;
    }

    public void removeRef(final SvnNode originalRef) {
        // Reload if needed
        ensureLoaded();

        getBridge().remove(originalRef);
    }

    /**
     * @param originalRef  the ref to unlock
     * @throws CoreException
     */
    public void unlockRef(final SvnNode originalRef) throws CoreException {
        // Reload if needed
        ensureLoaded();

        getBridge().unlock(originalRef);
    }

    public SvnNode findSvnRef(final SvnNode node) {
        // Reload if needed
        ensureLoaded();

        return getBridge().find(node);
    }

    public Location getRefEntry(final SvnNode tempRef) {
        // Reload if needed
        ensureLoaded();

        return getBridge().getLocation(tempRef);
    }

    public void clearRef(final SvnNode originalRef) throws CoreException {
        // Reload if needed
        ensureLoaded();

        getBridge().clear(originalRef);
    }

    public void putRef(final SvnNode tempRef,
                       final Location location,
                       final SvnNode originalRef) throws CoreException {
        // Reload if needed
        ensureLoaded();

        getBridge().put(tempRef, location, originalRef);
    }

    public void putRef(final SvnNode originalRef, final Location location, final Mode mode) throws CoreException {
        // Reload if needed
        ensureLoaded();

        getBridge().put(originalRef, location, mode);
    }

    /**
     * Closes the Git repository.
     */
    public void close() {
        final Repository git = repository;
        // A second close does nothing, since repository is null after the first.
        if (git == null) {
            return;
        }

        // Release all resources
        releaseResources();

        // Clear the cache
        cache.clear();

        repository = null;
    }

    public void flush() {
        // Release all resources
        releaseResources();
    }

    @SneakyThrows
    public CommitId getTreeOfCommit(final CommitId refId) {
        RevCommit commit;
        final RevWalk walk = new RevWalk(repository);
        try {
            commit = GitBridgeUtils.parseCommit(walk, refId.toObjectId());
        } catch (final IOException ex) {
            // Not a valid commit?
            throw CoreException.wrap(ex);
        } finally {
            walk.dispose();
        }

        final CommitId result = CommitId.ofNullable(commit.getTree().toObjectId());
        if (result == null) {
            throw new CoreException("An error occurred while parsing commit " + refId);
        }

        return result;
    }

    public boolean hasLayout() {
        return getLayout().exists();
    }

    @SneakyThrows
    public RevCommit getCommit(final CommitId commitId) {
        // Reload if needed
        ensureLoaded();

        final RevWalk walk = new RevWalk(repository);
        try {
            return GitBridgeUtils.parseCommit(walk, commitId.toObjectId());
        } catch (final IOException e) {
            throw CoreException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    public RevTag getTag(final CommitId commitId) throws CoreException {
        // Reload if needed
        ensureLoaded();

        final RevWalk walk = new RevWalk(repository);
        try {
            return walk.parseTag(CommitId.asObjectId(commitId));
        } catch (final IOException e) {
            throw CoreException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    /**
     * Write commit to git repository
     *
     * @param builder  the commit to write
     * @return the id of the written commit
     */
    @SneakyThrows
    public CommitId writeCommit(final CommitBuilder builder) {

        ObjectInserter inserter = null;

        try {
            inserter = repository.newObjectInserter();
        } catch (final Exception e) {
            throw new CoreException(e.getMessage(), e);
        }

        ObjectId objectId = null;
        try {
            objectId = inserter.insert(builder);
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        } finally {
            ResourceUtil.release(inserter);
        }

        return CommitId.of(objectId);
    }

    /**
     * Write tag to git repository
     *
     * @param builder  the tag to write
     * @return the id of the written tag
     */
    @SneakyThrows
    public CommitId writeTag(final TagBuilder builder) {

        ObjectInserter inserter = null;
        try {
            inserter = repository.newObjectInserter();
        } catch (final Exception e) {
            throw new CoreException(e.getMessage(), e);
        }

        ObjectId objectId;
        try {
            objectId = inserter.insert(builder);
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        } finally {
            ResourceUtil.release(inserter);
        }

        return CommitId.of(objectId);
    }

    @SneakyThrows
    public void appendToFile(final SvnNode node, final TextLine line) {
        final File file = layout.resolveRefFile(node);
        try {
            if (file != null) {
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (final IOException ex2) {
            throw CoreException.wrap(ex2);
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(line.toString());
            // Each appended entry ends with the Git newline, LF on every platform.
            writer.write(getNewline());
        } catch (final IOException ex) {
            throw CoreException.wrap(ex);
        } finally {
            IoUtil.closeQuietly(writer);
        }
    }

    public void pruneEmptyDirs() {
        File dir;

        final File refsRoot = getLayout().getRefsRoot();

        final Stack stack = new Stack();
        stack.push(refsRoot);

        while (!stack.isEmpty()) {
            dir = (File) stack.pop();
            // Skips paths that no longer exist, including a missing refs root.
            if (!dir.exists()) {
                continue;
            }

            final File[] files = IoUtil.listFiles(dir);
            // A non-empty directory is only descended into; deletion starts only from a directory
            // that is empty when popped.
            if (files.length > 0) {
                // Push the child directories on the stack
                for (int i = 0; i < files.length; i++) {
                    final File file = files[i];
                    if (file.isDirectory()) {
                        stack.push(file);
                    }
                }
                continue;
            }

            // The directory is empty, walk up the tree and remove empty parents
            File parent = dir.getParentFile();

            File last = dir;
            // Walks upward from the empty directory, deleting each empty level; refsRoot itself is
            // never deleted because the loop ends when last reaches it. Example: if refs/a/b is
            // empty and refs/a holds nothing else, b and then a are removed and refs stays.
            while (!last.equals(refsRoot)) {
                // Stop at a non-empty directory
                if (IoUtil.listFiles(last).length > 0) {
                    break;
                }

                File current = parent;
                parent = parent.getParentFile();

                // Verify if this is not beyond the refs root
                if (!SVNPathUtil.isAncestor(refsRoot.getAbsolutePath(), last.getAbsolutePath())) {
                    break;
                }

                // Remove empty folder, then continue with its parent
                IoUtil.deleteFile(last);
                last = current;
            }
        }
    }

    /**
     * Collects all SVN revisions from the specified commits.
     *
     * @param commits  the commits
     * @return a computed and merged set of {@link ChangeSet} instances
     * @throws PatternException
     */
    public ChangeSetResult collectRevisions(final Collection commits) throws PatternException {
        ChangeSet result = null;
        for (final Iterator iterator = commits.iterator(); iterator.hasNext();) {
            final CommitId commit = (CommitId) iterator.next();
            final ChangeSet next = buildRevisionUpdate(commit);

            // Merge the update
            result = ChangeSet.merge(result, next);
        }
        return ChangeSetResult.of(result);
    }

    public boolean isRefAvailable(final Location location) {
        final SvnSettings settings = getSvnSettings();
        return settings.contains(location);
    }

    public Settings getSettings() {
        final SvnSettings settings = getSvnSettings();
        return settings.getSettings();
    }

    /**
     * Returns the configured SVN host name to connect to.
     *
     * @return the name
     */
    public String getSvnHost() {
        return getSvnSettings().getHost();
    }

    /**
     * Returns the SVN port to connect to.
     *
     * @return the port number
     */
    public int getSvnPort() {
        return getSvnSettings().getPort();
    }

    /**
     * Returns the SVN timeout to use for remote operations.
     *
     * @return the timeout
     */
    public int getSvnTimeout() {
        return getSvnSettings().getTimeout();
    }

    /**
     * Resolves the configured value once, falling back to "git", and
     * returns it only if it is usable.
     *
     * @return the resolved value or <code>null</code> if not usable
     */
    public String getSvnUrl() {
        if (!svnUrlResolved) {
            // The flag is set before resolving, so an unusable value is cached as null and not
            // retried; releaseResources leaves both fields untouched, so a reopen keeps the first
            // result.
            svnUrlResolved = true;

            final SvnSettings settings = getSvnSettings();
            final String configuredUrl = settings.getUrl();

            // Without a configured URL the value "git" is checked instead.
            final String url = configuredUrl == null ? defaultGitName : configuredUrl;
            final boolean isUsable = GitBridgeUtils.isGitUsable(url);

            svnUrl = isUsable ? url : null;
        }

        return svnUrl;
    }

    /**
     * Loads the SVN URL to use in this repository.
     *
     * @param store        the store to lookup existing URL
     * @param currentUrl   current URL reported by the user
     * @param trunk        the trunk of SVN repository
      * @throws CoreException
      */
    @SneakyThrows
    ObjectSource loadSvnUrl(final SvnUrlStore store,
                            final String currentUrl,
                            final String trunk) {

        Assertions.log().debug("The repository supports " +
                urlFormats.size() + " SVN URL formats");

        // Formats are tried in registration order, PlainUrlFormat and BindingUrlFormat first, then
        // those from addUrlFormat; the first non-null source wins, and an empty list goes straight
        // to the exception.
        for (int i = 0, formatsSize = urlFormats.size(); i < formatsSize; i++) {
            final UrlFormat format = (UrlFormat) urlFormats.get(i);

            final String name = format.getClass().getName();
                        // Class name without its package, used only in log messages.
                        final String simpleName = name.substring(name.lastIndexOf('.') + 1);

            Assertions.log().debug("Trying " +
                            simpleName + " SVN URL format");

            final ObjectSource source = format.load(this, store, currentUrl, trunk);
            if (source != null) {
                Assertions.log().debug("SVN URL loaded using " +
                        simpleName + " format");
                return source;
            }

            Assertions.log().debug(simpleName + " format loading failed");
        }

        throw new CoreException("SVN URL is not specified");
    }

    /**
     * Saves an URL provider for the given SVN URL.
     *
     * @param store        the store to save URL provider to
     * @param currentUrl   current URL reported by the user
     * @param trunk        the trunk
     * @param source     the URL provider to save
     */
    @SneakyThrows
    void saveSvnUrl(final SvnUrlStore store,
                    final String currentUrl,
                    final String trunk,
                    final ObjectSource source) {

        // Get the proper format for saving
        final UrlFormat format = findFormatFor(source);
        if (format == null) {
            throw new CoreException("Cannot find corresponding format " +
                    "for saving SVN URL provider " + source);
        }

        format.save(this, store, currentUrl, trunk, source);
    }

    /**
     * Finds the corresponding URL format for <code>source</code>.
     *
     * @param source  the source to match with
     * @return the matching format or <code>null</code> if nothing matched
     */
    private UrlFormat findFormatFor(final ObjectSource source) {
        // Find the first supported format
        for (int i = 0, formatsSize = urlFormats.size(); i < formatsSize; i++) {
            // Saving uses the first format whose supports accepts the source, in the same order as
            // loading.
            final UrlFormat format = (UrlFormat) urlFormats.get(i);
            if (format.supports(source)) {
                return format;
            }
        }

        return null;
    }

    /**
     * Add default supported formats for SVN URL mapping.
     */
    private void registerDefaultFormats() {
        urlFormats.add(new PlainUrlFormat());
        urlFormats.add(new BindingUrlFormat());
    }




    /**
     * Walks the commits reachable from the specified commit and removes them
     * from the list until it is empty.
     *
     * @param list   the list to remove objects from
     * @param start  the commit to start from
     * @throws CoreException
     */
    private void removeReachable(final List list, final CommitId start) throws CoreException {
        final RevWalk walk = new RevWalk(getRepository());
        try {
            walk.reset();
            walk.markStart(walk.lookupCommit(start.toObjectId()));
            // RevFilter.ALL lets every reachable commit through, merges included.
            walk.setRevFilter(RevFilter.ALL);

            for (final Iterator iterator = walk.iterator(); iterator.hasNext();) {
                final RevCommit commit = (RevCommit) iterator.next();

                // remove matches by AnyObjectId equality, so entries must be object ids to be
                // found; the walk stops once the list is empty, otherwise it visits every
                // reachable commit.
                list.remove(commit);
                if (list.size() == 0) {
                    break;
                }
            }
        } catch (final IOException e) {
            throw CoreException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    /**
     * Calculates the difference between two commits.
     *
     * @param curr  current commit
     * @param next  next commit to diff
     * @throws CoreException
     */
    private TreeDiff diffCommits(final CommitId curr, final CommitId next) throws CoreException {
        final TreeDiffer left = new TreeDiffer(this, getCommit(curr));
        final RevCommit right = getCommit(next);

        return left.diff(right);
    }

    /**
     * Calculates the revisions touched by the specified commit.
     *
     * @param since  the commit
     */
    private ChangeSet buildRevisionUpdate(final CommitId since) {
        final NodeRecord record = getUrlProvider().lookup(since);
        if (record == null) {
            return null;
        }

        final ChangeRecord change = findBinding(record);
        if (change == null) {
            return null;
        }

        final SvnRemote remote = change.getRemote();
        final RepositoryAccess repository = createRemote(remote);

        final Mode binding = change.getBinding();

        // Add the updated revision to the list
        final RevisionUpdateBuilder builder = new RevisionUpdateBuilder(repository.getLayout());
        // The same revision is both start and end, so each commit contributes a one-revision
        // range.
        builder.add(binding.getPath(), record.getRevision(), record.getRevision());

        final ChangeSet changeSet = builder.build();
        return changeSet;
    }

    private Mode findRemoteBinding(final PathNames nodeNames,
                                   final SvnRemote remote) {
        final Mode binding;

        final PathNames remoteNames = remote.getPathNames();
        // Null when the remote's path names don't match; the early return below also gives null
        // for nodes outside the remote path.
        if (!PathUtils.matches(remoteNames, nodeNames)) {
            binding = null;
        } else {
            final String remotePath = remoteNames.getPath();
            final String nodePath = nodeNames.getPath();

            String refPath = remotePath;
            String nodePath2 = nodePath;

            // Both paths lose a leading slash so isAncestor compares them in the same form, e.g.
            // "/trunk" against "trunk/src".
            if (refPath.startsWith("/")) {
                refPath = PathUtils.stripLeadingSlash(refPath);
            }
            if (nodePath2.startsWith("/")) {
                nodePath2 = PathUtils.stripLeadingSlash(nodePath2);
            }

            // Skip paths outside of the remote
            if (!SVNPathUtil.isAncestor(refPath, nodePath2)) {
                return null;
            }

            final String relativePath = PathUtils.relativePath(refPath, nodePath2);
            binding = remote.getBindings().find(relativePath);
        }

        return binding;
    }

    /**
     * Throws a "cannot resolve ..." exception.
     *
     * @param node the unresolved node
     * @throws CoreException
     */
    @SneakyThrows
    private void throwUnresolved(final SvnNode node) {
        throw new CoreException("Cannot resolve " + node + " for repository at " +
                layout.getRoot());
    }

    /**
     * Makes sure this instance is fully initialized for future use.
     *
     * @throws CoreException
     */
    @SneakyThrows
    private void ensureLoaded() {
        // Make sure config is always available
        if (config == null || svnSettings == null || lineEndings == null) {
            try {
                final StoredConfig native1 = repository.getConfig();
                config = new RepositoryConfig(native1);
            } catch (final IOException e) {
                throw new CoreException(e.getMessage(), e);
            }

            // Read again on every reload, with true passed as the fallback when the key is unset.
            fileMode = options.getBoolean(this,
                    "core",
                    "filemode",
                    true);

            // Initialize autocrlf and line endings support
            lineEndings = parseLineEndings(config.getLineEndings());

            // SVN settings
            final File settingsRoot = layout.getSettingsDir();
            svnSettings = new SvnSettings(settingsRoot, this);
            svnSettings.init();

            // Initialize internal remote structures
            remotes = new RemoteRegistry();
            remotes.init(this, config, svnSettings);
        }
    }

    /**
     * Parses the given line endings policy.
     *
     * @param value  the value from the configuration
     */
    private OperationSettings parseLineEndings(final String value) {
        final String policy = value;
        // Compared case-insensitively; any other value, null included, goes to ParsedLineEndings.
        if ("none".equalsIgnoreCase(policy)) {
            return OperationSettings.NONE;
        }

        return new ParsedLineEndings(policy);
    }

    private void releaseResources() {
        // Only a repository this instance opened is closed; one passed to fromRepository with
        // hasAdmin false stays open for its caller.
        if (repositoryOpened) {
            repository.close();
            repositoryOpened = false;
        }

        if (config != null || svnSettings != null || lineEndings != null) {
            // Drop cached values
            config = null;
            svnSettings = null;
            lineEndings = null;
        }

        if (config != null || svnSettings != null || lineEndings != null) {
            // Drop cached values
            config = null;
            svnSettings = null;
            lineEndings = null;
        }
    }
}
