/*
 * Manages a local Subversion repository directory that is translated to and from one or more Git
 * locations. It checks for and creates the Subversion repository, detects candidate locations and
 * their Git paths, picks the translation direction, installs and removes Subversion hooks, lists
 * non-writable files, grants group-write permissions, reads the repository UUID and uninstalls.
 * Most operations first load repository options through the inherited loadRepositoryOptions and
 * then walk the locations from loadLocations. Methods that change the disk register a reversing
 * action on an ITsUndoer right after each change. The static block runs once per class load,
 * before any session is opened.
 */
package org.tmatesoft.translator.repository.mirror;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.client.ITsConfigureListener;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.client.TsClasspath;
import org.tmatesoft.translator.client.TsFileConfigOptionsMove;
import org.tmatesoft.translator.client.TsInstallArguments;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.client.undo.TsDeleteChildrenAction;
import org.tmatesoft.translator.client.undo.TsUninstallSvnHooksAction;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsHookGenerator;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsLocationValidationOptions;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.TsRepositoryLock;
import org.tmatesoft.translator.repository.TsRepositoryUtil;
import org.tmatesoft.translator.repository.TsSvnRepositoryLocationDetector;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsInvalidSvnConfigException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsMirrorRepository extends TsRepository {

  public static final String REFS_SVN_NAMESPACE = "refs/svn/";

  static {
    // Registers the local file protocol with SVNKit's repository factory; without it,
    // SVNRepositoryFactory.create on the file URLs built from the repository directory would fail.
    FSRepositoryFactory.setup();
    // A static SVNKit setting, so it applies to every FSFS commit in this JVM, not only to this
    // repository.
    FSCommitter.setAutoUnlock(true);
  }

  @NotNull
  public static TsMirrorRepository newInstance(@NotNull File repositoryDirectory) throws TsException {
    // Uses the platform created for the running system.
    return newInstance(repositoryDirectory, TsPlatform.createPlatform());
  }

  @NotNull
  public static TsMirrorRepository newInstance(@NotNull File repositoryDirectory, @NotNull TsPlatform platform) throws TsException {
    // The repository area is detected from the directory, and detection may throw before any
    // instance exists.
    return newInstance(TsMirrorRepositoryArea.detect(repositoryDirectory), platform);
  }

  @NotNull
  public static TsMirrorRepository newInstance(ITsRepositoryArea repositoryArea, TsPlatform platform) {
    return new TsMirrorRepository(repositoryArea, platform);
  }

  private TsMirrorRepository(@NotNull ITsRepositoryArea repositoryArea, @NotNull TsPlatform platform) {
    super(platform, repositoryArea);
  }

  /**
   * Returns true only when the directory exists and a session on its file URL passes
   * testConnection. Subversion errors and a malformed URL are logged at info level and give false
   * rather than an exception.
   */
  public boolean hasSvnRepository() {
    final File svnRepositoryDirectory = getRepositoryDirectory();
    if (!svnRepositoryDirectory.isDirectory()) {
      return false;
    }
    try {
      final GsSvnUrl svnUrl = GsSvnUrl.fromFile(svnRepositoryDirectory);
      final SVNRepository repository = SVNRepositoryFactory.create(svnUrl.url());
      try {
        repository.testConnection();
      } finally {
        // Closed in finally so the session is released even when the connection test throws.
        repository.closeSession();
      }
      return true;
    } catch (SVNException e) {
      TsLogger.getLogger().info("SVN repository does not exist: %s", e.getMessage());
    } catch (GsFormatException e) {
      TsLogger.getLogger().info(e);
    }
    return false;
  }

  /**
   * A null undoer becomes ITsUndoer.DUMMY, so callers may pass null to skip undo. The directory is
   * deleted on undo only if this call created it. Example: for an existing empty directory no
   * TsDeleteAction is added, the repository is created and TsDeleteChildrenAction is registered,
   * so undo empties the directory but keeps it.
   */
  public void createSvnRepository(@Nullable ITsUndoer undoer) throws TsException {
    undoer = undoer == null ? ITsUndoer.DUMMY : undoer;
    final File repositoryDirectory = getRepositoryDirectory();
    if (!repositoryDirectory.exists()) {
      GsFileUtil.mkdirs(repositoryDirectory);
      undoer.addUndoAction(new TsDeleteAction(repositoryDirectory));
    }
    // A non-empty directory that is not a Subversion repository is rejected before anything is
    // written into it.
    if (hasNotEmptyRepositoryDirectory() && !hasSvnRepository()) {
      throw TsCommandLineException.create("'%s' directory already exists and it is not a Subversion repository.",
          repositoryDirectory);
    }
    // An existing Subversion repository is kept as is, and no undo action is registered for it.
    if (!hasSvnRepository()) {
      createSvnRepositorySkipChecks();
      undoer.addUndoAction(new TsDeleteChildrenAction(repositoryDirectory));
    }
  }

  /**
   * Builds the repository in a fresh temporary directory and then copies it into the target, so
   * the target may already exist, for example as the empty directory made by createSvnRepository.
   */
  public void createSvnRepositorySkipChecks() throws TsException {
    final File svnRepositoryDirectory = getRepositoryDirectory();
    File tmpDirectory = null;
    try {
      tmpDirectory = SVNFileUtil.createTempDirectory(TsVersion.getInstance().getProgramName());
      SVNRepositoryFactory.createLocalRepository(tmpDirectory, false, true);
      SVNFileUtil.copy(tmpDirectory, svnRepositoryDirectory, false, false);
    } catch (SVNException e) {
      throw TsException.wrap(e);
    } finally {
      // Runs on success and on failure, so the temporary copy never outlives the call.
      SVNFileUtil.deleteAll(tmpDirectory, true);
    }
  }

  /**
   * Any value of 0 or below means no minimum and returns -1 without opening a session. Otherwise
   * it opens a session on the given URL, or on the local directory's URL when none is given, and
   * returns the value unchanged when it does not exceed the latest revision. Example: minimum 5
   * with latest 3 throws TsUserException; minimum 3 with latest 5 returns 3.
   */
  long checkMinimalRevision(long minimalRevision, @Nullable GsSvnUrl svnUrl) throws TsException {
    if (minimalRevision <= 0L) {
      return -1L;
    }
    SVNRepository svnRepository = null;
    try {
      svnRepository = SVNRepositoryFactory.create(TsRepositoryUtil.getSvnUrl(svnUrl, getRepositoryDirectory()).url());
      final TsRepositoryConfig userConfig = getRepositoryArea().createUserConfig();
      // User configuration options are applied to the session only when that file exists;
      // otherwise the session keeps SVNKit defaults.
      if (userConfig.getFile().exists()) {
        final TsRepositoryOptions userOptions = TsRepositoryOptionsLoader.load(userConfig);
        TsRepositoryUtil.configureSvnRepository(svnRepository, this, userOptions);
      }
      final long latestRevision = svnRepository.getLatestRevision();
      if (latestRevision < minimalRevision) {
        throw TsUserException.create("Minimal revision %s exceeds the latest repository revision %s.", minimalRevision, latestRevision);
      } else {
        return minimalRevision;
      }
    } catch (SVNException e) {
      throw TsException.wrap(e);
    } finally {
      // The session may still be null if create threw, hence the check before closing it.
      if (svnRepository != null) {
        svnRepository.closeSession();
      }
    }
  }

  /**
   * The listener's start and finish calls are always paired: finish runs in finally with a
   * read-only view, so after an exception it gets whatever was gathered. A single detected root
   * gets the default location. Any other count, including zero, goes through the naming loop, and
   * zero results give an empty list.
   */
  List<DetectedLocation> detectLocations(GsSvnUrl svnUrl, ITsConfigureListener listener, ITsCanceller canceller) throws TsException {
    listener.startLocationsDetection();

    final List<DetectedLocation> locations = new ArrayList<DetectedLocation>();
    try {
      svnUrl = TsRepositoryUtil.getSvnUrl(svnUrl, getRepositoryDirectory());
      final TsSvnRepositoryLocationDetector detector = TsSvnRepositoryLocationDetector.detectLocations(svnUrl, canceller);
      final List<TsSvnRepositoryLocationDetector.Result> results = detector.getDetectedLocations();
      if (results.size() == 1) {
        final DetectedLocation location = createDefaultDetectedLocation(results.get(0));
        locations.add(location);
      } else {
        // Each suggested short name is added to this set before the next suggestion, so later
        // roots cannot reuse an earlier name; a name X gives the Git path git/X.git.
        final Set<String> occupiedShortNames = new HashSet<String>();
        for (TsSvnRepositoryLocationDetector.Result location : results) {
          final String shortName = TsSvnRepositoryLocationDetector.suggestShortName(occupiedShortNames, location.getTranslationRoot());
          occupiedShortNames.add(shortName);
          final String relativePathToGitRepository = "git/" + shortName + ".git";
          locations.add(new DetectedLocation(shortName, relativePathToGitRepository, location));
        }
      }
    } finally {
      listener.finishLocationsDetection(Collections.unmodifiableList(locations));
    }
    return locations;
  }

  @NotNull
  DetectedLocation createDefaultDetectedLocation(TsSvnRepositoryLocationDetector.Result detectorResult) {
    return new DetectedLocation("default", ".git", detectorResult);
  }

  /**
   * Moves configuration from the legacy directory to the current one first. Each location's layout
   * is migrated only if the legacy directory still exists after the move.
   */
  public void upgradeLegacyFormat() throws TsException {
    final File sourceDirectory = getRepositoryArea().getLegacySubgitDirectory();
    final File targetDirectory = getRepositoryArea().getSubgitDirectory();
    final TsFileConfigOptionsMove move = new TsFileConfigOptionsMove(this);
    move.setSourceDirectory(sourceDirectory);
    move.setTargetDirectory(targetDirectory);
    move.run();
    if (sourceDirectory.isDirectory()) {
      for (TsLocation location : loadLocations()) {
        location.migrateLayout();
      }
    }
  }

  @Override
  @NotNull
  public ITsRepositorySync createSync() throws TsException {
    // Options are loaded again on each call, so a sync reflects the configuration at creation
    // time.
    return TsMirrorRepositorySync.newInstance(this, loadRepositoryOptions());
  }

  @Override
  @NotNull
  public TsRepositoryConfigure createConfigure() {
    return new TsMirrorRepositoryConfigure(this);
  }

  @Override
  @NotNull
  public TsRepositoryInstall createInstall() {
    return new TsMirrorRepositoryInstall(this);
  }

  @Override
  public TsRepositoryInstall createImport() {
    return new TsMirrorRepositoryImport(this);
  }

  /**
   * Hooks are rewritten when the daemon classpath is not a directory, or when the daemon version
   * check in that directory allows it given whether hooks are already installed. Both the regular
   * and the test hooks are generated. The uninstall undo action is added only when hooks were
   * actually written.
   */
  public void installSvnHooks(ITsUndoer undoer) throws TsException {
    final TsRepositoryOptions repositoryOptions = loadRepositoryOptions();
    final boolean shared = repositoryOptions.isShared();
    final String daemonClasspath = repositoryOptions.getDaemonOptions().getClasspath();
    final TsClasspath classpath = TsClasspath.computeEffectiveClasspath(getRepositoryDirectory(), daemonClasspath);
    final TsHookGenerator svnHookGenerator = TsHookGenerator.createSvnHookGenerator(getRepositoryDirectory(), getPlatform().getType(), repositoryOptions);
    final boolean shouldInstallHooks;
    if (TsClasspath.isClasspathDirectory(getRepositoryDirectory(), daemonClasspath)) {
      final File daemonBinariesDirectory = TsClasspath.resolveEffectiveClasspathPath(getRepositoryDirectory(), daemonClasspath);
      shouldInstallHooks = TsRepositoryInstall.checkDaemonVersionForHooksInstallation(daemonBinariesDirectory, svnHookGenerator.areSvnHooksInstalled());
    } else {
      shouldInstallHooks = true;
    }
    if (shouldInstallHooks) {
      final boolean debugHooks = repositoryOptions.isDebugHooks();
      svnHookGenerator.generateSvnHooks(classpath, repositoryOptions.getJavaOptions(), shared, debugHooks);
      svnHookGenerator.generateTestSvnHooks(classpath, repositoryOptions.getJavaOptions(), repositoryOptions.getTestHooksDefinitions(), shared, debugHooks);
      undoer.addUndoAction(new TsUninstallSvnHooksAction(getRepositoryDirectory(), getPlatform(), repositoryOptions));

    }
  }

  /**
   * Precedence: a Git repository to clone means GIT_TO_SVN, then rebuild means SVN_TO_GIT.
   * Otherwise the first location with an existing Git repository and pending work in exactly one
   * direction decides. Locations without a Git repository only have their path checked. If nothing
   * decides, the result is SVN_TO_GIT.
   */
  @NotNull
  public TsTranslationDirection detectDirection(File gitRepositoryToClone, long revisionsCount, boolean rebuild, TsRepositoryOptions repositoryOptions) throws TsException {
    if (gitRepositoryToClone != null) {
      return TsTranslationDirection.GIT_TO_SVN;
    } else if (rebuild) {
      return TsTranslationDirection.SVN_TO_GIT;
    } else {
      for (TsLocation location : loadLocations()) {
        final File gitRepositoryRoot = location.getGitDirectory();
        if (location.gitRepositoryExists()) {
          boolean hasUnfetchedRevisions;
          try {
            // If the unfetched-revision check throws, revisionsCount stands in: any count above
            // zero counts as unfetched revisions.
            hasUnfetchedRevisions = location.getUnfetchedRevisionsInfo(null).hasUnfetchedRevisions();
          } catch (Throwable th) {
            hasUnfetchedRevisions = (revisionsCount > 0L);
          }
          final boolean hasUncommittedModifications = location.getPushableCommitsInfo().hasPushableCommits();
          // Pending work on both sides cannot be merged, so the user is told to reinstall with the
          // rebuild argument.
          if (hasUnfetchedRevisions && hasUncommittedModifications) {
            throw TsUserException.create(
                "Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\n" +
                    "Run the following command to rebuild Git repositories from scratch:\n" +
                    "\t%s install %s %s",
                getRepositoryDirectory(),
                location.getGitDirectory(),
                TsVersion.getInstance().getScriptName(), TsInstallArguments.REBUILD.asArgument(),
                getRepositoryDirectory());
          }
          if (hasUnfetchedRevisions) {
            return TsTranslationDirection.SVN_TO_GIT;
          } else if (hasUncommittedModifications) {
            return TsTranslationDirection.GIT_TO_SVN;
          }
        } else if (gitRepositoryRoot.isFile()) {
          throw TsInvalidSvnConfigException.create("Wrong Git repository path is specified in '%s'.",
              getRepositoryArea().getUserVisibleConfigFile());
        } else if (gitRepositoryRoot.isDirectory() && !TsFileUtil.isEmptyDirectory(gitRepositoryRoot)) {
          throw TsInvalidSvnConfigException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.",
              gitRepositoryRoot);
        }
      }
      return TsTranslationDirection.SVN_TO_GIT;
    }
  }

  /**
   * Collects the FSFS directories first, then each location's files, into one list. The elapsed
   * time is logged, and the result is read-only.
   */
  @NotNull
  public List<File> detectNonWritableSubversionFiles() throws TsException {
    final long start = System.currentTimeMillis();

    final List<File> nonWritableFiles = new ArrayList<File>();

    detectNonWritableFSFSFiles(nonWritableFiles);
    for (TsLocation location : loadLocations()) {
      location.detectNonWritableFiles(nonWritableFiles);
    }

    final long end = System.currentTimeMillis();
    TsLogger.getLogger().info("Non writable svn files lookup took %s milliseconds", end - start);

    return Collections.unmodifiableList(nonWritableFiles);
  }

  @NotNull
  private List<File> detectNonWritableFSFSFiles(List<File> nonWritableFiles) {
    if (nonWritableFiles == null) {
      nonWritableFiles = new ArrayList<File>();
    }

    final File repositoryRoot = getRepositoryArea().getRepositoryDirectory();
    final FSFS fsfs = new FSFS(repositoryRoot);
    long youngestRevision = 0L;
    try {
      youngestRevision = fsfs.getYoungestRevision();
    } catch (SVNException e) {
      TsLogger.getLogger().info(e);
    }

    // The parent directories of the next revision file and its properties file are where a new
    // commit must write, so they are checked along with the revs and revprops roots.
    final File newRevisionDirectory = fsfs.getNewRevisionFile(youngestRevision).getParentFile();
    if (!TsFileUtil.isWritableDirectory(newRevisionDirectory)) {
      nonWritableFiles.add(newRevisionDirectory);
    }

    final File newRevpropDirectory = fsfs.getNewRevisionPropertiesFile(youngestRevision).getParentFile();
    if (!TsFileUtil.isWritableDirectory(newRevpropDirectory)) {
      nonWritableFiles.add(newRevpropDirectory);
    }

    final File revsDirectory = fsfs.getDBRevsDir();
    if (!TsFileUtil.isWritableDirectory(revsDirectory)) {
      nonWritableFiles.add(revsDirectory);
    }

    final File revpropsDirectory = fsfs.getRevisionPropertiesRoot();
    if (!TsFileUtil.isWritableDirectory(revpropsDirectory)) {
      nonWritableFiles.add(revpropsDirectory);
    }

    return nonWritableFiles;
  }

  @NotNull
  public List<File> detectNonWritableGitFiles() {
    final long start = System.currentTimeMillis();

    final List<File> nonWritableFiles = new ArrayList<File>();

    final TsRepositoryOptions repositoryOptions;
    try {
      repositoryOptions = loadRepositoryOptions();
    } catch (TsException ignored) {
      return Collections.emptyList();
    }

    for (TsLocationOptions locationOptions : repositoryOptions.getLocationOptions()) {
      final TsLocation location = new TsLocation(this, repositoryOptions, locationOptions);
      location.detectNonWritableFiles(nonWritableFiles);
    }

    final long end = System.currentTimeMillis();
    TsLogger.getLogger().info("Non writable git files lookup took %s milliseconds", end - start);

    return Collections.unmodifiableList(nonWritableFiles);
  }

  /**
   * The first permission call covers the Subversion db, locks and hooks directories and the subgit
   * directory when present. The second covers the logs directory, the error report's directory,
   * the pid file and its lock file when present, and the pid file's directory. Options are loaded
   * only after the first call, so a load failure leaves the directory permissions already changed.
   */
  public void makeRepositoryFilesGroupWritable() throws TsException {
    final List<File> groupWritableDirectories = new ArrayList<File>();
    groupWritableDirectories.add(getRepositoryArea().getSvnDbDirectory());
    groupWritableDirectories.add(getRepositoryArea().getLocksDirectory());
    groupWritableDirectories.add(getRepositoryArea().getHooksDirectory());
    final File subgitDirectory = getRepositoryArea().getSubgitDirectory();
    if (subgitDirectory.exists()) {
      groupWritableDirectories.add(subgitDirectory);
    }
    getPlatform().setGroupWritablePermission(true, groupWritableDirectories.toArray(new File[groupWritableDirectories.size()]));
    final TsRepositoryOptions repositoryOptions = loadRepositoryOptions();
    final List<File> groupWritableFiles = new ArrayList<File>();
    groupWritableFiles.add(repositoryOptions.getLogsDirectory());
    groupWritableFiles.add(repositoryOptions.getErrorReportFile().getParentFile());
    final File pidFile = repositoryOptions.getDaemonOptions().getPidFile();
    if (pidFile.exists()) {
      groupWritableFiles.add(pidFile);
    }
    final File pidLockFile = TsPidFile.getLockFile(pidFile);
    if (pidLockFile.exists()) {
      groupWritableFiles.add(pidLockFile);
    }
    groupWritableFiles.add(pidFile.getParentFile());
    getPlatform().setGroupWritablePermission(false, groupWritableFiles.toArray(new File[groupWritableFiles.size()]));
  }

  @Override
  public void uninstall(boolean purge, ITsUninstallListener listener, ITsShutdownListener shutdownListener, @Nullable ITsCanceller canceller) throws TsException {
    if (listener == null) {
      listener = ITsUninstallListener.DUMMY;
    }
    if (canceller == null) {
      canceller = ITsCanceller.DUMMY;
    }
    if (!hasSvnRepository()) {
      throw TsCommandLineException.create("'%s' is not a Subversion repository.", getRepositoryDirectory());
    }

    boolean uninstalled = false;
    TsRepositoryOptions repositoryOptions = null;
    TsRepositoryLock lock = null;

    try {
      if (hasActiveConfigFile()) {
        repositoryOptions = loadRepositoryOptions();
      } else if (hasUserVisibleConfigFile()) {
        final TsMirrorRepositoryConfig repositoryConfig = TsMirrorRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());
        repositoryOptions = TsRepositoryOptionsLoader.load(repositoryConfig);
      }
      if (repositoryOptions != null) {
        lock = obtainShutdownLock(repositoryOptions.getDaemonOptions(), shutdownListener, canceller);
        if (lock == null) {
          throw TsUserException.create("Failed to obtain exclusive lock on '%s'.", getRepositoryDirectory());
        }
        final TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(),
            getRepositoryArea().getRepositoryDirectory(), getPlatform(), canceller, "uninstall command");
        if (!daemonClient.sendShutdownCommand(true, 30000L, shutdownListener)) {
          return;
        }
      }

      // Purging selects every purge option; otherwise none are selected and locations are
      // uninstalled without purging.
      final EnumSet<TsRepository.PurgeOption> purgeOptions;
      if (purge) {
        purgeOptions = EnumSet.allOf(TsRepository.PurgeOption.class);
      } else {
        purgeOptions = EnumSet.noneOf(TsRepository.PurgeOption.class);
      }
      uninstallLocations(repositoryOptions, purgeOptions, listener);
      // The non-short-circuit |= always runs each step; uninstalled ends true if any step reports
      // that it removed something.
      uninstalled |= uninstallSvnHooks(repositoryOptions);
      uninstalled |= deleteActiveConfiguration();
    } finally {
      if (lock != null) {
        lock.release();
      }
    }
    // The purge runs after the lock is released and uses whatever options were found, possibly
    // null.
    if (purge) {
      uninstalled |= purgeRepository(repositoryOptions);
    }
    if (uninstalled) {
      listener.uninstallSvnRepository();
    } else {
      listener.skipSvnRepository();
    }
  }

  @Override
  protected void validateUserVisibleConfigFile(@NotNull final TsLocationValidationOptions validationOptions) throws TsException {
    final TsMirrorRepositoryConfig userVisibleConfig = TsMirrorRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());
    final TsRepositoryOptions options = TsRepositoryOptionsLoader.load(userVisibleConfig);
    final long latestRevision = getLatestRevision(options);
    for (TsLocation location : getLocations(options)) {
      if (!location.gitRepositoryExists()) {
        final File gitRepositoryRoot = location.getGitDirectory();
        if (gitRepositoryRoot.isFile()) {
          throw TsInvalidSvnConfigException.create("Wrong Git repository path is specified in '%s'.",
              getRepositoryArea().getUserVisibleConfigFile());
        } else if (gitRepositoryRoot.isDirectory() && !TsFileUtil.isEmptyDirectory(gitRepositoryRoot)) {
          throw TsInvalidSvnConfigException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.",
              gitRepositoryRoot);
        }
      }
      location.checkLocationOptions(latestRevision, false);
      if (validationOptions.shouldCheckLayoutForIntersections()) {
        checkLayoutPatternsIntersections(options, getRepositoryArea(), location.getLocationOptions(), null);
      }
    }
  }

  @Override
  @NotNull
  public TsRepositoryId calculateRepositoryId() throws TsException {
    String uuid = loadRepositoryUUID(getRepositoryArea().getSvnUUIDFile());
    if (uuid == null) {
      throw TsException.create("Failed to fetch repository UUID.");
    }
    return TsRepositoryId.forRepository(uuid);
  }

  /**
   * Returns the file's content decoded as UTF-8 and trimmed. An empty file or a read error is
   * logged and gives null. UTF-8 is a charset every Java platform must support, so the encoding
   * branch is not expected to run.
   */
  private String loadRepositoryUUID(File uuidFile) {
    try {
      byte[] uuidBytes = GsFileUtil.readFully(uuidFile);
      if (uuidBytes != null && uuidBytes.length > 0) {
        return new String(uuidBytes, "UTF-8").trim();
      }
      TsLogger.getLogger().info("Failed to read repository UUID from '%s'", uuidFile);
    } catch (GsException gs) {
      TsLogger.getLogger().info(gs);
    } catch (UnsupportedEncodingException enc) {
      TsLogger.getLogger().info(enc);
    }
    return null;
  }

  /**
   * Returns whether the pre-commit hook belonged to the translator, checked before
   * uninstallSvnHooks runs. The post-commit hook file is deleted separately. repositoryOptions may
   * be null, as when uninstall found no configuration.
   */
  boolean uninstallSvnHooks(@Nullable TsRepositoryOptions repositoryOptions) throws TsException {
    final TsHookGenerator svnHookGenerator = TsHookGenerator.createSvnHookGenerator(getRepositoryDirectory(), getPlatform().getType(), repositoryOptions);
    final File preCommitHookFile = getRepositoryArea().getPreCommitHookFile(getPlatform().getType());
    final boolean hasPreCommitHook = svnHookGenerator.isTranslatorHookFile(preCommitHookFile);
    svnHookGenerator.uninstallSvnHooks();
    deleteFileSilently(getRepositoryArea().getPostCommitHookFile(getPlatform().getType()));
    return hasPreCommitHook;
  }

  /**
   * Non-static inner class, so getGitAbsolutePath resolves against the enclosing repository's
   * directory. The private constructor means only the outer class creates instances.
   */
  public class DetectedLocation {

    private final String locationId;
    private final String gitRelativePath;
    private final TsSvnRepositoryLocationDetector.Result detectorResult;

    private DetectedLocation(@NotNull String locationId, @NotNull String gitRelativePath, TsSvnRepositoryLocationDetector.Result detectorResult) {
      this.locationId = locationId;
      this.gitRelativePath = gitRelativePath;
      this.detectorResult = detectorResult;
    }

    public String getId() {
      return locationId;
    }

    @NotNull
    public String getTranslationRoot() {
      // The detector's root is normalized for configuration: an empty root becomes / and platform
      // separators become forward slashes, so a\b on Windows becomes a/b.
      return encodeTranslationRoot(detectorResult.getTranslationRoot());
    }

    @NotNull
    private String encodeTranslationRoot(@NotNull final String relativePath) {
      return relativePath.length() == 0 ? "/" : relativePath.replace(File.separatorChar, '/');
    }

    public String getGitRelativePath() {
      // An empty relative path is shown as . and separators become forward slashes.
      return encodeRelativePath(gitRelativePath);
    }

    public File getGitAbsolutePath() {
      // Uses the raw stored path, not the encoded form, which java.io.File resolves natively.
      return new File(getRepositoryDirectory(), gitRelativePath);
    }

    @NotNull
    private String encodeRelativePath(@NotNull final String relativePath) {
      return relativePath.length() == 0 ? "." : relativePath.replace(File.separatorChar, '/');
    }

    @NotNull
    public String getTrunk() {
      // Each layout getter delegates to the detector's not-null variant of the same pattern.
      return detectorResult.getTrunkNotNull();
    }

    @NotNull
    public String getBranches() {
      return detectorResult.getBranchesNotNull();
    }

    @NotNull
    public String getShelves() {
      return detectorResult.getShelvesNotNull();
    }

    @NotNull
    public String getTags() {
      return detectorResult.getTagsNotNull();
    }
  }
}
