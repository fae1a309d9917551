/*
 * Wraps a JGit repository with the settings and helpers used to mirror Subversion remotes. The
 * factory methods locate a work-tree or bare layout and open the JGit repository. The constructor
 * then calls maybeLoad, which builds the git config wrapper, the path encoder, the additional
 * config and the remote configuration. Most accessors call maybeLoad again, so values that doClose
 * discarded are rebuilt lazily. Around this state the class resolves and peels refs, writes blobs,
 * commits and tags through short-lived inserters, delegates branch tracking, and chooses SVN URL
 * formats from an ordered list. create() writes the initial configuration for a new or existing
 * repository.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.encoding.GsPathPercentEncoder;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRawRef;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ConfigConstants;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GsRepository {
  /**
   * Taken in the static block from sun.jnu.encoding, falling back to file.encoding; create() uses
   * it as the default SVN path name encoding when the options provider does not report a Unicode
   * git.
   */
  public static final String SYSTEM_PATHNAME_ENCODING;
  /**
   * Canceller whose check never throws, for callers that must pass an ISVNCanceller but never
   * cancel.
   */
  public static final ISVNCanceller NO_CANCEL = new ISVNCanceller() {
    @Override
    public void checkCancelled() throws SVNCancelException {
    }
  };

  /**
   * True when os.name contains "windows" in any letter case. It selects the EOL style, case
   * sensitivity, the autocrlf default and the default executable-bit flag.
   */
  private static final boolean WINDOWS_OS;
  private static final String DEFAULT_GIT_COMMAND = "git";

  /**
   * Process-wide value set through setVersion; create() stores it in the additional config as the
   * creating program's version.
   */
  public static String VERSION = "?";
  public static void setVersion(@NotNull String version) {
    VERSION = version;
  }

  /**
   * Process-wide values written by setSmartGitFormat and setSubGitFormat.
   */
  public static int SMARTGIT_FORMAT = 0;
  public static int SUBGIT_FORMAT = 0;

  static {
    // sun.jnu.encoding is the JVM's encoding for file names; if neither property is set, the
    // constant stays null.
    String property = System.getProperty("sun.jnu.encoding");
    if (property == null) {
      property = System.getProperty("file.encoding");
    }
    SYSTEM_PATHNAME_ENCODING = property;

    String osDotName = System.getProperty("os.name");
    // For example "Windows 10" lowercases to "windows 10", which contains "windows"; a missing
    // os.name gives false.
    WINDOWS_OS = osDotName != null && StringUtils.toLowerCase(osDotName).indexOf("windows") != -1;
  }

  public static void setSmartGitFormat(int smartGitFormat) {
    SMARTGIT_FORMAT = smartGitFormat;
  }

  public static void setSubGitFormat(int subgitFormat) {
    SUBGIT_FORMAT = subgitFormat;
  }

  @NotNull
  public static GsRepository createInstance(@NotNull File workTree, @Nullable IGsAuthenticationManager authenticationManager, @NotNull IGsRepositoryOptionsProvider optionsProvider) throws GsException {
    // Without an explicit flag, executable bits count as supportable on every OS except Windows.
    return createInstance(workTree, authenticationManager, optionsProvider, !WINDOWS_OS);
  }

  @NotNull
  public static GsRepository createInstance(@NotNull File workTree, @Nullable IGsAuthenticationManager authenticationManager, @NotNull IGsRepositoryOptionsProvider optionsProvider, boolean executableBitSupportable) throws GsException {
    // The work-tree layout is tried first. If it does not exist but the same directory holds a
    // bare repository, the bare layout is used instead. If neither exists, the work-tree area is
    // kept so that create() can build the repository later.
    GsRepositoryArea repositoryArea = GsRepositoryArea.createFromWorkTree(workTree);
    boolean bare = false;
    if (!repositoryArea.exists()) {
      GsRepositoryArea bareRepositoryArea = GsRepositoryArea.createFromBareRepository(workTree);
      bare = bareRepositoryArea.exists();
      if (bare) {
        repositoryArea = bareRepositoryArea;
      }
    }

    Repository gitRepository;
    try {
      // JGit I/O failures while opening are wrapped in GsException so callers handle one exception
      // type.
      gitRepository = createFileRepository(repositoryArea.getGitDir(), optionsProvider.getFS(), bare);
    } catch (IOException ioe) {
      throw GsException.wrap(ioe);
    }

    return new GsRepository(repositoryArea, authenticationManager, optionsProvider, executableBitSupportable, gitRepository);
  }

  @NotNull
  public static GsRepository createInstance(@NotNull Repository gitRepository, @Nullable IGsAuthenticationManager authenticationManager, @NotNull IGsRepositoryOptionsProvider optionsProvider) throws GsException {
    // A bare repository is located by its git directory and a non-bare one by its work tree,
    // matching the two GsRepositoryArea factories.
    File repositoryLocation = gitRepository.isBare() ? gitRepository.getDirectory() : gitRepository.getWorkTree();
    GsRepositoryArea repositoryArea = gitRepository.isBare() ? GsRepositoryArea.createFromBareRepository(repositoryLocation) : GsRepositoryArea.createFromWorkTree(repositoryLocation);
    return new GsRepository(repositoryArea, authenticationManager, optionsProvider, !WINDOWS_OS, gitRepository);
  }

  @NotNull
  public static FileRepository createFileRepository(File dir, FS fs, boolean bare) throws IOException {
    FileRepositoryBuilder builder = new FileRepositoryBuilder();
    builder.setGitDir(dir);
    builder.setFS(fs);
    if (bare) {
      builder.setBare();
    }
    return new FileRepository(builder.setup());
  }

  /**
   * Case sensitivity is inferred from the OS alone: Windows is treated as case-insensitive,
   * everything else as case-sensitive.
   */
  public static boolean isCaseSensitive() {
    return !isWindows();
  }

  public static boolean isWindows() {
    return WINDOWS_OS;
  }

  // Instance members
  private GsRepositoryArea repositoryArea;

  @NotNull
  private final IGsRepositoryOptionsProvider optionsProvider;
  /**
   * Constructor flag that is passed on to sub-repositories. It is separate from
   * executableBitSupported, which maybeLoad reads from core.filemode.
   */
  private final boolean executableBitSupportable;
  @NotNull
  private final GsSvnRepositoryPool svnRepositoryPool;
  private final IGsAuthenticationManager authenticationManager;

  /**
   * Built by maybeLoad from config and additionalConfig. doClose does not clear it, so it keeps
   * its last loaded value until maybeLoad runs again.
   */
  private GsRepositoryConfiguration configuration;
  private Repository gitRepository;
  /**
   * Tells doClose whether gitRepository still has to be closed; reload sets it again after marking
   * the repository open.
   */
  private boolean gitRepositoryOpen;
  private boolean executableBitSupported;
  /**
   * config, additionalConfig and pathEncoder are loaded together in maybeLoad and cleared together
   * in doClose; maybeLoad's fast path requires all three to be non-null.
   */
  private GsRepositoryConfig config;
  private GsAdditionalConfig additionalConfig;
  @NotNull
  private IGsPathEncoder pathEncoder;

  /**
   * These three are created on first use by their getters; the setters can replace two of them
   * beforehand.
   */
  private IGsMetadataStorage metadataStorage;
  private IGsCherryPickStorage cherryPickStorage;
  private IGsTrackingConfiguration trackingConfiguration;

  /**
   * Ordered list: the default URL format comes first, then the file-system format, then any added
   * formats. The first match wins both when loading and when saving, so the order decides which
   * format is used.
   */
  private final List<IGsSvnUrlProvider.Format> svnUrlSpecificationFormats = new ArrayList<IGsSvnUrlProvider.Format>(2);

  /**
   * gitCommand caches getGitCommand's result, which may be null; gitCommandLoaded makes sure the
   * check runs only once.
   */
  private String gitCommand;
  private boolean gitCommandLoaded;

  private GsRepository(@NotNull GsRepositoryArea repositoryArea,
                       @Nullable IGsAuthenticationManager authenticationManager,
                       @NotNull IGsRepositoryOptionsProvider optionsProvider,
                       boolean executableBitSupportable,
                       @NotNull Repository gitRepository) throws GsException {
    // The default formats are registered before maybeLoad, so they are in place when the
    // configuration is loaded with this instance. The SVN pool is created last, so a failed load
    // leaves no pool behind.
    setupDefaultSvnUrlFormats();
    this.repositoryArea = repositoryArea;
    this.authenticationManager = authenticationManager;
    this.optionsProvider = optionsProvider;
    this.executableBitSupportable = executableBitSupportable;
    this.gitRepository = gitRepository;
    this.gitRepositoryOpen = true;
    maybeLoad();
    svnRepositoryPool = GsSvnRepositoryPool.createSvnRepositoryPool(authenticationManager);
  }

  @NotNull
  public IGsMetadataStorage getMetadataStorage() {
    if (metadataStorage == null) {
      metadataStorage = new GsGitSvnMetadataStorage(this);
    }
    return metadataStorage;
  }

  public void setMetadataStorage(@NotNull IGsMetadataStorage mapping) {
    metadataStorage = mapping;
  }

  /**
   * Created on first access and bound to this repository.
   */
  public IGsCherryPickStorage getCherryPickStorage() {
    if (cherryPickStorage == null) {
      cherryPickStorage = new GsCherryPickStorage(this);
    }
    return cherryPickStorage;
  }

  /**
   * Defaults to git-svn style tracking configuration, created on first access;
   * setTrackingConfiguration replaces it.
   */
  public IGsTrackingConfiguration getTrackingConfiguration() {
    if (trackingConfiguration == null) {
      trackingConfiguration = new GsGitSvnTrackingConfiguration(this);
    }
    return trackingConfiguration;
  }

  public void setTrackingConfiguration(@NotNull IGsTrackingConfiguration trackingConfiguration) {
    this.trackingConfiguration = trackingConfiguration;
  }

  public void addSvnUrlSpecificationFormat(@NotNull IGsSvnUrlProvider.Format format) {
    svnUrlSpecificationFormats.add(format);
  }

  @NotNull
  public GsSvnRepositoryPool getSvnRepositoryPool() {
    return svnRepositoryPool;
  }

  /**
   * Fails the assertion after close(), which sets gitRepository to null.
   */
  @NotNull
  public Repository getGitRepository() {
    GsAssert.assertNotNull(gitRepository);
    return gitRepository;
  }

  @NotNull
  public GsRepositoryConfiguration getRepositoryConfiguration() {
    return configuration;
  }

  @NotNull
  public GsRepositoryConfig getRepositoryConfig() {
    return config;
  }

  @NotNull
  public GsRepositoryArea getRepositoryArea() {
    return repositoryArea;
  }

  // TODO review calls
  public boolean isExecutableBitSupported() {
    return executableBitSupported;
  }

  /**
   * A repository with no index file counts as empty.
   */
  public boolean isEmpty() throws GsException {
    maybeLoad();
    return !gitRepository.getIndexFile().exists();
  }

  @NotNull
  public Collection<GsRef> getAllGitRefs() throws GsException {
    maybeLoad();

    final Set<String> gitRefs = gitRepository.getAllRefs().keySet();
    final Collection<GsRef> refs = new ArrayList<GsRef>(gitRefs.size());
    for (String ref : gitRefs) {
      refs.add(GsRawRef.forRawName(ref).toRef());
    }
    return refs;
  }

  @NotNull
  public Collection<GsRef> getTranslatableGitRefs() throws GsException {
    final Set<GsRef> refs = new HashSet<GsRef>();
    for (GsRef ref : getAllGitRefs()) {
      final String name = ref.getName();
      if (name.equals(Constants.HEAD) ||
          name.startsWith(Constants.R_HEADS) ||
          name.startsWith(Constants.R_REMOTES) ||
          name.startsWith("refs/remote-tags/") ||
          name.startsWith(Constants.R_TAGS)) {
        refs.add(ref);
      }
    }
    return refs;
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public Collection<GsRef> getAllGitSvnRefs() throws GsException {  // TODO export
    maybeLoad();

    final Collection<GsRef> gsRefs = new LinkedList<GsRef>();
    final File svnRefsDir = getRepositoryArea().getSvnAreaDir();
    final Stack<File> dirs = new Stack<File>();
    dirs.push(svnRefsDir);

    while (!dirs.isEmpty()) {
      final File dir = dirs.pop();
      File[] children = GsFileUtil.listFiles(dir);
      for (File child : children) {
        if (child.isDirectory()) {
          dirs.push(child);
        }

        if (child.isFile() && repositoryArea.isDirCorrespondsRef(child)) {
          final GsRef ref = repositoryArea.getRefForRevMapDir(dir);
          gsRefs.add(ref);
        }
      }
    }

    return gsRefs;
  }

  @NotNull
  public GsAdditionalConfig getAdditionalConfig() throws GsException {
    maybeLoad();
    return additionalConfig;
  }

  @NotNull
  public String getWorkTreeEol() throws GsException {
    // Work-tree files use CRLF on Windows and LF elsewhere, while getRepositoryEol is LF
    // everywhere.
    return !isWindows() ? "\n" : "\r\n";
  }

  @NotNull
  public String getRepositoryEol() throws GsException {
    return "\n";
  }

  @NotNull
  public IGsRepositoryOptionsProvider getOptionsProvider() {
    return optionsProvider;
  }

  @NotNull
  public IGsPathEncoder getPathEncoder() throws GsException {
    maybeLoad();
    return pathEncoder;
  }

  /**
   * Reads the loaded configuration directly and does not call maybeLoad.
   */
  public boolean isCompatibilityMode() {
    return configuration.isCompatibilityMode();
  }

  /**
   * The fetch state counts as detached whenever the additional config records a detached state.
   */
  public boolean isDetachedFetchState() throws GsException {
    return getAdditionalConfig().getDetachedState() != null;
  }

  /**
   * The repository counts as an SVN mirror once at least one svn-remote is configured.
   */
  public boolean isSvnRepository() {
    return getRepositoryConfiguration().getAllRemoteConfigs().size() > 0;
  }

  public boolean isBare() {
    return gitRepository.isBare();
  }

  @NotNull
  public InputStream loadBlobAsStream(@NotNull GsObjectId blobId) throws GsException {
    // Passes the git command found by getGitCommand, which is null when no usable git executable
    // was found, so the helper can choose how to read the blob.
    return GsRepositoryUtils.loadBlobAsStream(gitRepository, blobId, getGitCommand());
  }

  @NotNull
  public byte[] loadBlob(@NotNull GsObjectId blobId) throws GsException {
    return GsRepositoryUtils.loadBlob(gitRepository, blobId);
  }

  @NotNull
  public GsObjectId writeBlob(@NotNull byte[] contents) throws GsException {
    // Writes the whole array: offset 0 and the full length.
    return writeBlob(contents, 0, contents.length);
  }

  @NotNull
  public GsObjectId writeBlob(@NotNull byte[] contents, int off, int len) throws GsException {
    // The inserter is obtained in its own try block so that a failure to create it is wrapped with
    // its message. An inserter that was created is always released in the finally block, even when
    // the insert fails.
    ObjectInserter objectInserter;
    try {
      objectInserter = gitRepository.getObjectDatabase().newInserter();
    } catch (Exception e) {
      throw new GsException(e.getMessage(), e);
    }
    ObjectId id;
    try {
      id = objectInserter.insert(Constants.OBJ_BLOB, contents, off, len);
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsJGitUtil.release(objectInserter);
    }
    final GsObjectId writtenId = GsObjectId.fromObjectId(id);
    // A null conversion result is reported as a write failure naming the work tree.
    if (writtenId == null) {
      throw new GsException("Couldn't write a blob to the repository at " + repositoryArea.getWorkTree());
    }
    return writtenId;
  }

  @NotNull
  public GsObjectId writeBlob(@NotNull InputStream stream, long length) throws GsException {
    ObjectInserter objectInserter;
    try {
      objectInserter = gitRepository.getObjectDatabase().newInserter();
    } catch (Exception e) {
      throw new GsException(e.getMessage(), e);
    }
    ObjectId id;
    try {
      id = objectInserter.insert(Constants.OBJ_BLOB, length, stream);
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsJGitUtil.release(objectInserter);
    }
    final GsObjectId writtenId = GsObjectId.fromObjectId(id);
    if (writtenId == null) {
      throw new GsException("Couldn't write a blob to the repository at " + repositoryArea.getWorkTree());
    }
    return writtenId;
  }

  /**
   * Streams the blob content into the binary check instead of loading it into memory.
   */
  public boolean binaryCheck(@NotNull GsObjectId blobId) throws GsException {
    final InputStream inputStream = loadBlobAsStream(blobId);
    return GsRepositoryUtils.binaryCheck(inputStream, true);
  }

  /**
   * Steps: load the configuration, choose the encoding, check or set compatibility mode, create
   * the repository on disk if it is missing, write the core and svn settings and save them, add
   * the remote, save the remote configuration, then record the creating version and create the
   * default ref files. The git config is saved before the duplicate-remote check, so that error
   * leaves those settings written.
   */
  public void create(@NotNull GsSvnRemoteConfig remoteConfig, boolean bare, boolean compatibilityMode, @Nullable String pathNameEncoding, @NotNull GsInitParameters initParameters) throws GsException {
    maybeLoad();

    if (pathNameEncoding == null) {
      // An explicit encoding always wins. Otherwise UTF-8 is used for Unicode-capable git, and the
      // JVM file name encoding for any other git.
      pathNameEncoding = optionsProvider.isUnicodeGitVersion() ? "UTF-8" : SYSTEM_PATHNAME_ENCODING;
    }

    if (configuration.getAllRemoteConfigs().size() > 0) {
      // Once any remote exists, the mode cannot change. For example, requesting incompatibility
      // mode on a repository in compatibility mode throws; with no remotes, the requested mode is
      // simply adopted.
      if (configuration.isCompatibilityMode() != compatibilityMode) {
        throw new GsException("The repository at " + repositoryArea.getGitDir() + " already is in " + (configuration.isCompatibilityMode() ? "compatibility" : "incompatibility") + " mode");
      }
    } else {
      configuration.setCompatibilityMode(compatibilityMode);
    }

    try {
      boolean repositoryExisted = repositoryArea.exists();
      if (!repositoryExisted) {
        if (bare) {
          File workTree = repositoryArea.getWorkTree();

          // For a new bare repository, the former work-tree path itself becomes the git directory.
          repositoryArea = GsRepositoryArea.createFromBareRepository(workTree);

          // The old handle is closed before it is replaced. reload() then drops the cached config
          // objects and loads them again from the new bare repository.
          gitRepository.close();
          gitRepository = createFileRepository(workTree, optionsProvider.getFS(), true);

          reload();
        }

        // Writes the repository skeleton only when none existed; an existing repository just gets
        // its settings updated below.
        gitRepository.create(bare);
      }

      StoredConfig repositoryConfig = gitRepository.getConfig();
      // autocrlf is true only on Windows when EOL processing is off; core.eol follows the
      // platform.
      repositoryConfig.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_AUTOCRLF, getAutocrlfValue(initParameters));
      repositoryConfig.setString(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_EOL, isWindows() ? "crlf" : "lf");

      // Executable-bit and symlink support are probed on the file system that holds the git
      // directory.
      final boolean filemode = optionsProvider.detectExecutableBitSupported(gitRepository.getDirectory());
      repositoryConfig.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_FILEMODE, filemode);

      final boolean symlinks = optionsProvider.detectSymlinksSupported(gitRepository.getDirectory());
      repositoryConfig.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_SYMLINKS, symlinks);

      repositoryConfig.setString("svn", null, "pathnameencoding", pathNameEncoding);

      if (!repositoryExisted) {
        // Pack limits are written only for newly created repositories, so an existing repository
        // keeps its own pack settings.
        repositoryConfig.setString("pack", null, "windowmemory", "10m");
        repositoryConfig.setString("pack", null, "packsizelimit", "20m");
      }

      if (bare) {
        repositoryConfig.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, "bare", true);
      }

      repositoryConfig.save();
    } catch (IOException e) {
      throw GsException.wrap(e);
    }

    // A remote ID that is already configured is rejected instead of being overwritten.
    GsSvnRemoteConfig loadedRemoteConfig = configuration.getRemoteConfig(remoteConfig.getRemoteId());
    if (loadedRemoteConfig != null) {
      throw new GsException("Failed to add svn-remote \"" + remoteConfig.getRemoteId() + "\" : remote with such name already exists");
    }
    configuration.putRemoteConfig(remoteConfig);

    getRepositoryConfiguration().save(this, getRepositoryConfig(), additionalConfig);

    additionalConfig.setProgramCreationVersion(VERSION);
    repositoryArea.createDefaultRefFiles();
  }

  @SuppressWarnings("WeakerAccess")
  public static boolean getAutocrlfValue(@NotNull GsInitParameters initParameters) { // TODO export git-svn
    // For example, Windows with processEols false gives true; Windows with processEols true, or
    // any other OS, gives false.
    return isWindows() && !initParameters.isProcessEols();
  }

  @NotNull
  public GsRepository createSubRepositoryInstance(@NotNull File dir) throws GsException {
    // The nested repository shares this instance's authentication manager, options and
    // executable-bit flag, but gets its own configuration and SVN pool.
    return createInstance(dir, authenticationManager, optionsProvider, executableBitSupportable);
  }

  @NotNull
  public GsSvnRemote createSvnRemote(@NotNull GsSvnRemoteConfig remoteConfig) {
    // Every remote created here shares this repository's SVN connection pool.
    return new GsSvnRemote(remoteConfig, this, svnRepositoryPool);
  }

  @Nullable
  public GsBranchBindingRemoteConfig findByUrl(@NotNull GsSvnUrl url, @NotNull GsSvnRemoteConfig remoteConfig) throws GsException {
    GsBranchBinding branchBinding = extractBranchBinding(url, remoteConfig);
    if (branchBinding == null) {
      return null;
    }
    return new GsBranchBindingRemoteConfig(remoteConfig, branchBinding);
  }

  @Nullable
  public GsBranchBindingRemoteConfig findByUrl(@NotNull GsSvnUrl url) throws GsException {
    // Checks remotes in configuration order and returns the first one whose layout binds the URL.
    maybeLoad();

    for (GsSvnRemoteConfig remoteConfig : configuration.getAllRemoteConfigs()) {
      GsBranchBinding branchBinding = extractBranchBinding(url, remoteConfig);
      if (branchBinding == null) {
        continue;
      }
      return new GsBranchBindingRemoteConfig(remoteConfig, branchBinding);
    }
    return null;
  }

  @Nullable
  public GsBranchBindingRemoteConfig findByMetadata(@NotNull IGsCommitMetadata commitMetadata) throws GsFormatException {
    GsSvnRemoteConfig remoteConfig = commitMetadata.findCorrespondingRemoteConfig(getRepositoryConfiguration().getPublicRemoteConfigs());
    if (remoteConfig == null) {
      return null;
    }
    GsBranchBinding branchBinding = commitMetadata.getBranchBinding(remoteConfig);
    if (branchBinding == null) {
      return null;
    }
    return new GsBranchBindingRemoteConfig(remoteConfig, branchBinding);
  }

  @NotNull
  public GsRefData resolveRefDataNotNull(@NotNull GsRef ref) throws GsException {
    GsRefData refData = resolveRefData(ref);
    if (refData == null) {
      // throwCannotResolve always throws; the extra throw only lets the compiler accept that a
      // value is returned on every path.
      throwCannotResolve(ref);
      throw new UnsupportedOperationException();
    }
    return refData;
  }

  @Nullable
  public GsRefData resolveRefData(@NotNull GsRef ref) throws GsException {
    return resolveRefData(ref.toRawRef());
  }

  @Nullable
  public GsRefData resolveRefData(@NotNull GsRawRef ref) throws GsException {
    maybeLoad();
    // TODO remove
    Ref gitRef;
    try {
      gitRef = gitRepository.getRef(ref.getRawName());
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
    if (gitRef == null) {
      return null;
    }
    final Ref target = gitRef.getTarget();
    if (gitRef.isSymbolic()) {
      return new GsRefData(GsRawRef.forRawName(target.getName()).toRef());
    } else if (target.getObjectId() != null) {
      return new GsRefData(GsObjectId.fromObjectIdNotNull(target.getObjectId()));
    }
    throw new UnsupportedOperationException();
  }

  @NotNull
  public GsObjectId resolveRefNotNull(@NotNull GsRef ref) throws GsException {
    GsObjectId objectId = resolveRef(ref);
    if (objectId == null) {
      throwCannotResolve(ref);
      throw new UnsupportedOperationException();
    }
    return objectId;
  }

  @Nullable
  public GsObjectId resolveRef(@NotNull GsRef ref) throws GsException {
    // Resolution through a GsRef peels annotated tags by default, while the raw-ref overload below
    // returns the stored ID unpeeled.
    maybeLoad();
    return resolveRef(ref, true);
  }

  @Nullable
  public GsObjectId resolveRef(@NotNull GsRawRef ref) throws GsException {
    return resolveRefAny(ref);
  }

  @Nullable
  public GsObjectId resolveRef(@NotNull GsRef ref, boolean processTags) throws GsException {
    GsObjectId objectId = resolveRefAny(ref);
    if (objectId != null) {
      if (processTags) {
        ObjectId rawObjectId = objectId.toObjectId();
        RevWalk revWalk = new RevWalk(gitRepository);
        GsObjectId id;
        try {
          // Peel tags until a non-tag object is reached
          for (;;) {
            final RevTag tag = revWalk.parseTag(rawObjectId);
            rawObjectId = tag.getObject().getId();
          }
        } catch (IncorrectObjectTypeException e) {
          id = GsObjectId.fromObjectId(rawObjectId);
        } catch (IOException e) {
          throw GsException.wrap(e);
        } finally {
          revWalk.dispose();
        }
        return id;
      }
    }
    return objectId;
  }

  @Nullable
  public GsObjectId resolveRefAny(@NotNull GsRef ref) throws GsException {
    maybeLoad();
    return resolveRefAny(ref.toRawRef());
  }

  // end review

  @Nullable
  public GsObjectId resolveRefAny(@NotNull GsRawRef ref) throws GsException {  // TODO maybe create resolve-next method
    // TODO is exist check
    maybeLoad();
    Ref gitRef;
    try {
      gitRef = gitRepository.getRef(ref.getRawName());
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
    if (gitRef == null) {
      return null;
    }
    final ObjectId objectId = gitRef.getObjectId();
    if (objectId == null) {
      return null;
    }

    return GsObjectId.fromObjectId(objectId);
  }

  public void reload() throws GsException {
    // doClose closes the handle and drops the cached config objects. incrementOpen marks the JGit
    // repository as in use again, and maybeLoad then rebuilds the caches and the configuration
    // from disk.
    doClose();
    gitRepository.incrementOpen();
    gitRepositoryOpen = true;
    maybeLoad();
  }

  @NotNull
  public GsUncommittedWalk getUncommittedWalk(@NotNull GsObjectId objectId) throws GsException {
    maybeLoad();
    return new GsUncommittedWalk(this, objectId);
  }

  @NotNull
  public GsUncommittedWalk getUncommittedWalk(@NotNull GsRef ref) throws GsException {
    maybeLoad();
    GsObjectId objectId = resolveRefNotNull(ref);
    return getUncommittedWalk(objectId);
  }

  @NotNull
  public Collection<GsRef> getTrackingBranches() throws GsException {
    maybeLoad();

    Collection<GsRef> trackingBranches = new HashSet<GsRef>();

    for (GsRef ref : getAllGitRefs()) {
      if (isBranchConfigured(ref)) {
        trackingBranches.add(ref);
      }
    }

    return trackingBranches;
  }

  public boolean isBranchConfigured(@NotNull GsRef branch) throws GsException {
    maybeLoad();

    return getTrackingConfiguration().getTrackedBranch(branch) != null;
  }

  /**
   * The tracking methods below each load the configuration first and then delegate to the tracking
   * configuration.
   */
  public void resetAllTrackingBranches(@NotNull GsRef remoteBranch) throws GsException {
    maybeLoad();

    getTrackingConfiguration().resetAllTrackingBranches(remoteBranch);
  }

  public void resetTrackedBranch(@NotNull GsRef local) throws GsException {
    maybeLoad();

    getTrackingConfiguration().resetTrackedBranch(local);
  }

  @Nullable
  public GsRef getTrackedBranch(@NotNull GsRef local) throws GsException {
    maybeLoad();

    return getTrackingConfiguration().getTrackedBranch(local);
  }

  @Nullable
  public GsSvnRemoteId getTrackedRemote(@NotNull GsRef local) throws GsException {
    maybeLoad();

    return getTrackingConfiguration().getTrackedRemote(local);
  }

  public void deriveBestTrackedBranch(@NotNull GsRef local) throws GsException {
    maybeLoad();

    getTrackingConfiguration().deriveBestTrackingBranch(local);
  }

  public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsRef remoteRef) throws GsException {
    maybeLoad();

    getTrackingConfiguration().setTrackedBranch(local, remoteId, remoteRef);
  }

  public void setTrackedBranch(@NotNull GsRef local, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding branchBinding) throws GsException {
    maybeLoad();

    getTrackingConfiguration().setTrackedBranch(local, remoteId, branchBinding);
  }

  public void close() {
    // A second call returns at once because the handle is already null. After close,
    // getGitRepository fails its assertion.
    if (gitRepository == null) {
      return;
    }

    doClose();
    svnRepositoryPool.dispose();

    gitRepository.incrementOpen();
    gitRepository = null;
  }

  public void closeTemporarily() {
    // Unlike close(), this keeps the SVN pool and the gitRepository reference, so reload() can
    // reopen the same repository.
    doClose();
  }

  @NotNull
  public GsObjectId treeIdByCommitId(@NotNull GsObjectId commmitId) throws GsException {
    // The walk is disposed before the tree is read; the parsed commit still carries its tree ID.
    RevWalk revWalk = new RevWalk(gitRepository);
    RevCommit revCommit;
    try {
      revCommit = GsRepositoryUtils.parseCommitSafe(revWalk, commmitId.toObjectId());
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      revWalk.dispose();
    }
    final GsObjectId treeId = GsObjectId.fromObjectId(revCommit.getTree().toObjectId());
    if (treeId == null) {
      throw new GsException("An error occurred while parsing commit " + commmitId);
    }
    return treeId;
  }

  public boolean exists() {
    return getRepositoryArea().exists();
  }

  @NotNull
  public RevCommit mapCommit(@NotNull GsObjectId commitId) throws GsException {
    maybeLoad();
    // Each call uses a fresh RevWalk that is disposed in the finally block; the returned object
    // stays usable afterwards.
    RevWalk revWalk = new RevWalk(gitRepository);
    try {
      return GsRepositoryUtils.parseCommitSafe(revWalk, commitId.toObjectId());
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      revWalk.dispose();
    }
  }

  @NotNull
  public RevTag mapTag(@NotNull GsObjectId commitId) throws GsException {
    maybeLoad();
    RevWalk revWalk = new RevWalk(gitRepository);
    try {
      return revWalk.parseTag(GsObjectId.toObjectId(commitId));
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      revWalk.dispose();
    }
  }

  @NotNull
  public GsObjectId commit(@NotNull CommitBuilder commit) throws GsException {
    ObjectInserter objectInserter;
    try {
      objectInserter = gitRepository.newObjectInserter();
    } catch (Exception e) {
      throw new GsException(e.getMessage(), e);
    }
    ObjectId committedId;
    try {
      committedId = objectInserter.insert(commit);
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsJGitUtil.release(objectInserter);
    }
    return GsObjectId.fromObjectIdNotNull(committedId);
  }

  @NotNull
  public GsObjectId tag(@NotNull TagBuilder tag) throws GsException {
    ObjectInserter objectInserter;
    try {
      objectInserter = gitRepository.newObjectInserter();
    } catch (Exception e) {
      throw new GsException(e.getMessage(), e);
    }
    ObjectId taggedId;
    try {
      taggedId = objectInserter.insert(tag);
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsJGitUtil.release(objectInserter);
    }
    return GsObjectId.fromObjectIdNotNull(taggedId);
  }

  public void addReflogEntry(@NotNull GsRef ref, @NotNull GsReflogEntry entry) throws GsException {
    // The reflog file is created if missing and then opened in append mode, so earlier entries are
    // kept.
    File reflogFile = repositoryArea.getReflogFile(ref);
    try {
      if (reflogFile != null && !reflogFile.exists()) {
        reflogFile.createNewFile();
      }
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
    FileWriter writer = null;
    try {
      writer = new FileWriter(reflogFile, true);
      writer.write(entry.toString());
      // Each entry ends with the repository line ending, LF on every platform.
      writer.write(getRepositoryEol());
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsFileUtil.close(writer);
    }
  }

  public void removeEmptyGitSvnDirs() throws GsException {  // TODO export
    // Depth-first walk of the SVN area directory. Each empty directory found is deleted, followed
    // by each ancestor that becomes empty, stopping at the SVN area directory itself or at any
    // path outside it. For example, if svn/a contains only the empty directory b, then b and a are
    // both removed.
    final File svnRefsDir = getRepositoryArea().getSvnAreaDir();
    final Stack<File> dirs = new Stack<File>();
    dirs.push(svnRefsDir);

    while (!dirs.isEmpty()) {
      final File dir = dirs.pop();
      // A directory popped from the stack may already have been deleted by an earlier upward
      // cleanup.
      if (!dir.exists()) {
        continue;
      }
      final File[] children = GsFileUtil.listFiles(dir);

      if (children.length > 0) {
        for (File child : children) {
          if (child.isDirectory()) {
            dirs.push(child);
          }
        }
      } else {
        // Delete the empty directory and its emptied ancestors up to the svn area dir
        File parent = dir.getParentFile();
        File child = dir;
        while (true) {
          if (child.equals(svnRefsDir) || GsFileUtil.listFiles(child).length != 0) {
            break;
          }
          final File next = parent;
          parent = parent.getParentFile();
          if (SVNPathUtil.isAncestor(svnRefsDir.getAbsolutePath(), child.getAbsolutePath())) {
            GsFileUtil.deleteAll(child);
          } else {
            break;
          }
          child = next;
        }
      }
    }
  }

  @NotNull
  public GsCherryPickData createCherryPickData(@NotNull Collection<GsObjectId> commitIds) throws GsException {   // TODO implement temporary
    GsMergeInfo mergeInfo = null;
    for (GsObjectId commitId : commitIds) {
      final GsMergeInfo mergeInfoForCommit = getMergeInfoForCommit(commitId);
      mergeInfo = GsMergeInfo.combine(mergeInfo, mergeInfoForCommit);
    }
    return GsCherryPickData.create(mergeInfo);
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isSnapshot(@NotNull GsSvnRemoteId remoteId) throws GsException {
    return getAdditionalConfig().isSnapshot(remoteId);
  }

  @NotNull
  public GsInitParameters getInitParameters() throws GsException {
    return getAdditionalConfig().getInitParameters();
  }

  @Nullable
  public String getProgramCreationVersion() throws GsException {
    return getAdditionalConfig().getProgramCreationVersion();
  }

  @SuppressWarnings("WeakerAccess")
  public int getSmartGitFormat() throws GsException {
    return getAdditionalConfig().getSmartGitFormat();
  }

  @SuppressWarnings("WeakerAccess")
  public int getSubGitFormat() throws GsException {
    return getAdditionalConfig().getSubGitFormat();
  }

  /**
   * The configured git path, or "git" if none is set, is checked once. An unusable command is
   * cached as null and not checked again.
   */
  @Nullable
  protected String getGitCommand() throws GsException {
    // Postpone invocation to the moment we really need it.
    if (!gitCommandLoaded) {
      gitCommandLoaded = true;
      String gitPath = getAdditionalConfig().getGitPath();
      if (gitPath == null) {
        gitPath = DEFAULT_GIT_COMMAND;
      }
      gitCommand = GsRepositoryUtils.isUsableGitCommand(gitPath) ? gitPath : null;
    }
    return gitCommand;
  }

  // SVN specification formats
  @NotNull
  IGsSvnUrlProvider createSvnUrlProvider(@NotNull IGsConfig config, @NotNull String section, @Nullable String subsection) throws GsException {
    for (IGsSvnUrlProvider.Format format : svnUrlSpecificationFormats) {
      final IGsSvnUrlProvider svnUrlProvider = format.loadFromConfig(this, config, section, subsection);
      if (svnUrlProvider != null) {
        return svnUrlProvider;
      }
    }
    throw new GsException("SVN URL is not specified");
  }

  @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
  void saveSvnUrlProvider(@NotNull IGsConfig config, @NotNull String section, @Nullable String subsection, @NotNull IGsSvnUrlProvider svnUrlProvider) throws GsException {
    IGsSvnUrlProvider.Format format = findFormat(svnUrlProvider);
    if (format == null) {
      throw new GsException("Cannot find corresponding format for saving SVN URL provider " + svnUrlProvider);
    }
    format.saveToConfig(this, config, section, subsection, svnUrlProvider);
  }

  @Nullable
  private IGsSvnUrlProvider.Format findFormat(@NotNull IGsSvnUrlProvider svnUrlProvider) {
    for (IGsSvnUrlProvider.Format format : svnUrlSpecificationFormats) {
      if (format.supports(svnUrlProvider)) {
        return format;
      }
    }
    return null;
  }

  private void setupDefaultSvnUrlFormats() {
    svnUrlSpecificationFormats.add(new GsDefaultSvnUrlProvider.Format());
    svnUrlSpecificationFormats.add(new GsFsUrlProvider.Format());
  }

  /**
   * Walks every commit reachable from the source, with no filter, and removes each one from the
   * list. The walk stops early once the list is empty, so only unreachable commits remain.
   */
  private void removeAllReachableCommits(@NotNull List<RevCommit> lossyCommits, @NotNull GsObjectId sourceCommitId) throws GsException {
    final RevWalk revWalk = new RevWalk(getGitRepository());
    try {
      revWalk.reset();
      revWalk.markStart(revWalk.lookupCommit(sourceCommitId.toObjectId()));
      revWalk.setRevFilter(RevFilter.ALL);

      for (RevCommit revCommit : revWalk) {
        lossyCommits.remove(revCommit);
        if (lossyCommits.size() == 0) {
          break;
        }
      }
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      revWalk.dispose();
    }
  }

  @NotNull
  private GsHistoryUntilMergeBase getHistoryUntilMergeBase(@NotNull GsObjectId mainCommitId, @NotNull GsObjectId mergeCommitId) throws GsException { // TODO implement in temporary class
    final GsHistoryUntilMergeBaseDetection historyUntilMergeBaseDetection = new GsHistoryUntilMergeBaseDetection(this, mapCommit(mainCommitId));
    return historyUntilMergeBaseDetection.detectHistoryUntilMergeBase(mapCommit(mergeCommitId));
  }


  @Nullable
  private GsMergeInfo getMergeInfoForCommit(@NotNull GsObjectId commitId) throws GsException {
    final GsMetadataMessage metadata = getMetadataStorage().getMetadataFor(commitId);
    if (metadata == null) {
      return null;
    }
    GsBranchBindingRemoteConfig branchBindingRemoteConfig = findByMetadata(metadata);
    if (branchBindingRemoteConfig == null) {
      return null;
    }
    GsSvnRemote remote = createSvnRemote(branchBindingRemoteConfig.getConfig());

    GsBranchBinding branchBinding = branchBindingRemoteConfig.getBranch();
    GsMergeInfoBuilder mergeInfoBuilder = new GsMergeInfoBuilder(remote.getUrlPrefix());
    mergeInfoBuilder.addRange(branchBinding.getSvnBranch(), metadata.getRevision(), metadata.getRevision());
    return mergeInfoBuilder.buildMergeInfo();
  }

  @Nullable
  private GsBranchBinding extractBranchBinding(@NotNull GsSvnUrl url, @NotNull GsSvnRemoteConfig remoteConfig) throws GsFormatException {
    final GsSvnUrl currentUrl = remoteConfig.getFormalUrl();
    if (!GsPathUtil.isWithinBaseUrl(currentUrl, url)) {
      return null;
    }
    String currentUrlPath = currentUrl.getPath();
    String urlPath = url.getPath();
    if (currentUrlPath.startsWith("/")) {
      currentUrlPath = GsPathUtil.removeLeadingSlash(currentUrlPath);
    }
    if (urlPath.startsWith("/")) {
      urlPath = GsPathUtil.removeLeadingSlash(urlPath);
    }

    if (!SVNPathUtil.isAncestor(currentUrlPath, urlPath)) {
      return null;
    }
    String branchPath = GsPathUtil.diffPath(currentUrlPath, urlPath);

    return remoteConfig.getRepositoryLayout().bindingBySvnBranch(branchPath);
  }

  private void throwCannotResolve(@NotNull GsRef ref) throws GsException {
    // Always throws, naming the ref and the work tree.
    throw new GsException("Cannot resolve " + ref + " for repository at " + repositoryArea.getWorkTree());
  }

  private void maybeLoad() throws GsException {
    // The fast path applies only when all three values that doClose clears are present. Otherwise
    // everything is rebuilt in order: git config wrapper, file-mode flag, path encoder, additional
    // config, and finally the remote configuration built from both configs.
    if (config != null && additionalConfig != null && pathEncoder != null) {
      return;
    }
    try {
      config = new GsRepositoryConfig(gitRepository.getConfig());
    } catch (GsException ex) {
      throw new GsException(ex.getMessage(), ex);
    }
    // core.filemode is read through the options provider and treated as true when absent.
    executableBitSupported = optionsProvider.getBooleanValue(this, ConfigConstants.CONFIG_CORE_SECTION, ConfigConstants.CONFIG_KEY_FILEMODE, true);

    String svnPathNameEncoding = config.getSvnPathNameEncoding();

    pathEncoder = createPathEncoder(svnPathNameEncoding);

    File additionalConfigFile = repositoryArea.getAdditionalConfigFile();
    additionalConfig = new GsAdditionalConfig(additionalConfigFile, this);
    additionalConfig.load();

    configuration = new GsRepositoryConfiguration();
    configuration.load(this, config, additionalConfig);
  }

  @NotNull
  private IGsPathEncoder createPathEncoder(@Nullable String svnPathNameEncoding) {
    // The value "none", in any letter case, turns path encoding off. Any other value, including
    // null, gives a percent encoder for that encoding.
    if ("none".equalsIgnoreCase(svnPathNameEncoding)) {
      return IGsPathEncoder.DEFAULT;
    }
    return new GsPathPercentEncoder(svnPathNameEncoding);
  }

  private void doClose() {
    // Closes the handle only once per open, then clears the three cached values so the next
    // maybeLoad rereads them; configuration and the SVN pool are left untouched.
    if (gitRepositoryOpen) {
      gitRepository.close();
      gitRepositoryOpen = false;
    }
    if (config != null || additionalConfig != null || pathEncoder != null) {
      config = null;
      additionalConfig = null;
      pathEncoder = null;
    }
    if (config != null || additionalConfig != null || pathEncoder != null) {
      config = null;
      additionalConfig = null;
      pathEncoder = null;
    }
  }
}
