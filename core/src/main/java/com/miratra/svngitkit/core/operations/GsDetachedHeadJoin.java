/*
 * Joins a repository fetched in the background (the "detached" repository) back into the main
 * repository. doRun reads the detached branch and revision from the main repository's additional
 * config. It copies all objects and refs from the detached repository into the main one, then
 * checks that both joining commits have the same trees. It rewrites main-repository commits onto
 * their detached counterparts, paired by svn revision, and merges unhandled logs, revision-commit
 * bindings and refs. Finally it rewrites the remote configuration, clears the detached state and
 * deletes the detached repository, which getDetachedRepository opens lazily and the finally block
 * closes.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.exceptions.GsConsistencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsMetadata;
import com.miratra.svngitkit.core.internal.GsRefData;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.GsRepositoryConfiguration;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.walk.GsFullIterator;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.IGsPropertiesManagerFactory;
import com.miratra.svngitkit.core.internal.walk.properties.GsExecutableProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsGitlinkRemovingProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsOtherPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnEolStyleProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnExternalsProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnIgnoreProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnSpecialProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsDetachedHeadJoin extends GsOperation {

  /**
   * Process-wide switch shared by every instance. When true, the join check also compares svn
   * properties computed by the property providers, and it keeps .gitignore, .gitattributes and
   * .gitsvnextmodules in the tree comparison instead of dropping them.
   */
  private static boolean checkGeneratedFiles = false;

  /**
   * One-way setter that only turns the check on; the boolean overload below is the only way to
   * turn it off again.
   */
  public static void setCheckGeneratedFiles() {
    checkGeneratedFiles = true;
  }

  public static boolean isCheckGeneratedFiles() {
    return checkGeneratedFiles;
  }

  public static void setCheckGeneratedFiles(boolean checkGeneratedFiles) {
    GsDetachedHeadJoin.checkGeneratedFiles = checkGeneratedFiles;
  }

  /**
   * Used for both repositories: the detached repository's remote config and metadata are looked up
   * under this same id.
   */
  private final GsSvnRemoteId remoteId;
  private final IGsGitToolKit gitToolKit;

  /**
   * Opened on first use by getDetachedRepository and shared by all helper methods; reset to null
   * after deletion so the finally block in doRun does not close it a second time.
   */
  private GsRepository detachedRepository;

  public GsDetachedHeadJoin(GsRepository repository, GsSvnRemoteId remoteId, IGsGitToolKit gitToolKit) {
    super(repository);

    this.remoteId = remoteId;
    this.gitToolKit = gitToolKit;
  }

  @Override
  protected void doRun(IGsProgress progress) throws GsException {
    // The try/finally makes sure the detached repository is closed when any step below throws,
    // leaving its directory on disk.
    try {
    GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    GsBranchBinding branchBinding = additionalConfig.getDetachedBranch(remoteId);
    // Svn revision at which the detached head was recorded; it is used to find the matching commit
    // in the detached repository and the replace pairs.
    long revision = additionalConfig.getDetachedRevision();
    if (branchBinding == null) {
      throw new GsException("Cannot read branch name from the detached fetch state");
    }

    GsSvnRemoteId anotherRemoteId = remoteId;
    GsSvnRemoteConfig remoteConfig = getDetachedRepository().getRepositoryConfiguration().getRemoteConfigNotNull(anotherRemoteId);
    GsSvnRemote remote = getDetachedRepository().createSvnRemote(remoteConfig);

    // Maps the main branch's svn branch into the detached repository's layout, so the same branch
    // can be addressed by the detached repository's own binding.
    GsBranchBinding detachedBinding = remoteConfig.getRepositoryLayout().bindingBySvnBranch(branchBinding.getSvnBranch());
    if (detachedBinding == null) {
      throw new GsException("Cannot find commit for  " + detachedBinding + " revision " + revision);
    }

    GsAssert.getLogger().info("Collecting all git objects in the main repository " + repository.getRepositoryArea().getWorkTree());
    // Progress is reported in twentieths: the object copy ends at 10/20 and the copy and check
    // together end at 17/20.
    copyObjectsDbAndRefs(getDetachedRepository(), repository, progress);
    progress.setProgress(17, 20);

    GsAssert.getLogger().info("Joining detached and main histories");
    // The state pairs each main-repository commit with the detached commit for the same svn
    // revision; joinRevMaps reuses this state later to remap old commit ids.
    GsReplaceCommitState replaceCommitState = createRepaceCommitState(revision, remoteId, anotherRemoteId, detachedBinding);
    replaceCommits(progress, replaceCommitState);

    // Both repositories are reloaded because replaceCommits has rewritten refs in the main
    // repository, and the later steps must see the rewritten state.
    repository.reload();
    getDetachedRepository().reload();

    // Re-read after the reload so later steps use the binding as it stands after the rewrite.
    branchBinding = additionalConfig.getDetachedBranch(remoteId);

    GsAssert.getLogger().info("Joining unhandled log");
    // Unhandled logs and revision maps are joined before joinRefs, which deletes the bound refs
    // from the detached repository.
    joinUnhandledLogs(remoteId, anotherRemoteId, branchBinding);

    GsAssert.getLogger().info("Joining revision-commit mappings");
    joinRevMaps(remoteId, anotherRemoteId, replaceCommitState);

    GsAssert.getLogger().info("Joining references");
    joinRefs(remoteId, branchBinding, anotherRemoteId);

    GsAssert.getLogger().info("Preparing main repository");
    repository.removeEmptyGitSvnDirs();
    getDetachedRepository().removeEmptyGitSvnDirs();

    // Built from the main repository's "backup-remote" section before that section is deleted a
    // few lines below, so this order must be kept.
    remoteConfig = new GsSvnRemoteConfig(repository, remoteId, repository.getAdditionalConfig(), "backup-remote");

    GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    repositoryConfiguration.deleteRemoteConfig(repository.getAdditionalConfig(), "svn-remote-settings", anotherRemoteId);
    repositoryConfiguration.deleteRemoteConfig(repository.getAdditionalConfig(), "hidden-remote", anotherRemoteId);
    repositoryConfiguration.deleteRemoteConfig(repository.getAdditionalConfig(), "backup-remote", remoteId);
    repositoryConfiguration.putRemoteConfig(remoteConfig);

    // Only a positive minimal revision from the detached repository replaces the main one; zero or
    // a negative value leaves the main setting unchanged.
    long anotherMinimalRevision = getDetachedRepository().getAdditionalConfig().getMinimalRevision(anotherRemoteId);
    if (anotherMinimalRevision > 0) {
      repository.getAdditionalConfig().setMinimalRevision(remoteId, anotherMinimalRevision);
    }

    repositoryConfiguration.save(repository, repository.getRepositoryConfig(), repository.getAdditionalConfig());

    // The detached state is cleared only after the configuration is saved, so an exception in any
    // earlier step leaves the detached state recorded in the main repository.
    unsetDetachedState();

    // remote was created from the detached repository's configuration, so these sections are
    // removed from that repository's metadata.
    removeMetadataForRemote(remote, anotherRemoteId);

    GsAssert.getLogger().info("Deleting temporary repository");
    // Deletes the directory from disk; the field is then cleared so the finally block has nothing
    // left to close.
    deleteDetachedRepository(getDetachedRepository());
    detachedRepository = null;

    progress.setProgress(20, 20);
    GsAssert.getLogger().info("Joining is complete");
    } finally {
      if (detachedRepository != null) {
        detachedRepository.close();
        detachedRepository = null;
      }
    }
  }

  private void unsetDetachedState() throws GsException {
    GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
    additionalConfig.unsetDetached();
    additionalConfig.save();
  }

  /**
   * Objects must be copied before the check, because the check loads both joining trees from the
   * target repository. Refs are copied only after the check passes, so a mismatch leaves the
   * target's refs untouched.
   */
  private void copyObjectsDbAndRefs(@NotNull GsRepository sourceRepository, @NotNull GsRepository targetRepository, IGsProgress progress) throws GsException {
    gitToolKit.copyObjectDb(sourceRepository, targetRepository);
    progress.setProgress(10, 20);

    checkThatJoiningCommitsContentsAreSame(sourceRepository, targetRepository);

    copyAllRefs(sourceRepository, targetRepository);
  }

  /**
   * Every ref of the source, with its resolved data, is written into the target under the same
   * name.
   */
  private void copyAllRefs(GsRepository sourceRepository, GsRepository targetRepository) throws GsException {
    Collection<GsRef> allGitRefs = sourceRepository.getAllGitRefs();
    for (GsRef gitRef : allGitRefs) {
      GsUpdateRef.setRef(targetRepository, gitRef, sourceRepository.resolveRefData(gitRef));
    }
  }

  /**
   * Opens a RevWalk on the target, tries to load every object reachable in the source, and
   * releases the walk in the finally block. IOException is rethrown wrapped in GsException.
   */
  private void checkThatAllObjectsAreCopied(@NotNull GsRepository sourceRepository, @NotNull GsRepository targetRepository, IGsProgress progress) throws GsException {
    RevWalk targetRevWalk = new RevWalk(targetRepository.getGitRepository());
    try {
      checkThatAllObjectsAreCopied(targetRevWalk, sourceRepository, progress);
    } catch (IOException e) {
      throw GsException.wrap(e);
    } finally {
      GsJGitUtil.release(targetRevWalk);
    }
  }

  /**
   * Reports progress from 10/20 up to 17/20 as a fraction over 20 times the object count. For
   * example, with 100 objects, after 50 checks it reports (1000 + 350) / 2000, which is 13.5/20.
   */
  private void checkThatAllObjectsAreCopied(@NotNull RevWalk targetRevWalk, @NotNull GsRepository sourceRepository,
                                            @NotNull IGsProgress progress) throws GsException, IOException {
    Collection<GsObjectId> reachableObjectIds = GsRepositoryUtils.getReachableObjectIds(sourceRepository);
    int reachableObjectsCount = reachableObjectIds.size();
    int checkedObjectsCount = 0;
    int progressFrom = 10;
    int progressTo = 17;
    int progressMax = 20;
    for (GsObjectId reachableObjectId : reachableObjectIds) {
      checkThatObjectCanBeLoaded(targetRevWalk, reachableObjectId);
      checkedObjectsCount++;
      progress.setProgress(10 * reachableObjectsCount + checkedObjectsCount * 7, reachableObjectsCount * 20);
    }
  }

  /**
   * parseAny is asked to resolve the id in the target; a null result is turned into a join failure
   * naming the object.
   */
  private void checkThatObjectCanBeLoaded(@NotNull RevWalk revWalk, @NotNull GsObjectId objectId) throws GsException, IOException {
    RevObject revObject = revWalk.parseAny(objectId.toObjectId());
    if (revObject == null) {
      throw new GsException("Unable to join repositories: " + objectId + " was not properly copied");
    }
  }

  /**
   * The parameters shadow the field: detachedRepository is the source and repository is the main
   * repository. detachedCommitId is the main commit recorded when detaching. The second commit is
   * the one the detached repository bound to the same revision. Both trees are read from the main
   * repository, which by now holds the copied objects.
   */
  private void checkThatJoiningCommitsContentsAreSame(@NotNull GsRepository detachedRepository, @NotNull GsRepository repository) throws GsException {
    GsObjectId detachedCommitId = repository.getAdditionalConfig().getDetachedCommitId();
    GsSvnRemoteId detachedRemoteId = repository.getAdditionalConfig().getDetachedRemoteId();
    GsBranchBinding detachedBranch = repository.getAdditionalConfig().getDetachedBranch(detachedRemoteId);
    // All three values of the detached state must be present; otherwise the check cannot be run.
    GsAssert.assertTrue(detachedCommitId != null && detachedRemoteId != null && detachedBranch != null);

    long detachedRevision = repository.getAdditionalConfig().getDetachedRevision();

    GsObjectId joiningCommitInDetachedRepository = getCommitId(detachedRepository, detachedRemoteId, detachedBranch, detachedRevision);

    GsAssert.getLogger().info("Checking that joining commits " + detachedCommitId + " and " + joiningCommitInDetachedRepository + " have the same contents");

    String difference = null;

    GsTree tree1 = loadSignificantTreeContents(repository, detachedCommitId);
    GsTree tree2 = loadSignificantTreeContents(repository, joiningCommitInDetachedRepository);

    // The property comparison runs first. If it reports a difference, the plain tree comparison is
    // skipped and that message is used.
    if (checkGeneratedFiles) {
      difference = checkForPropertiesDifferences(repository, remoteId, detachedBranch, detachedRevision, detachedCommitId, joiningCommitInDetachedRepository);
    }

    if (difference == null) {
      difference = checkForSignificantDifferences(repository, tree1, tree2);
    }

    // On a mismatch, both trees are written recursively to the log before the failure is thrown,
    // so the differing entries can be inspected.
    if (difference != null) {
      debugOutput("HEAD", tree1, repository);
      debugOutput("Background", tree2, repository);

      throw new GsAssertException("An error occurred while cloning. Trees of detached head " + detachedCommitId + " and background clone " + joiningCommitInDetachedRepository + " are not equal. Details: " + difference);
    }
  }

  /**
   * Walks the two commits' trees side by side, with the svn properties that the providers compute
   * for each entry. The handler throws a GsConsistencyException at the first type or property
   * mismatch, and the walk converts it into the returned message. Null means no difference was
   * found.
   */
  @Nullable
  private String checkForPropertiesDifferences(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding detachedBranch, long detachedRevision,
                                               @NotNull GsObjectId commitId1, @NotNull GsObjectId commitId2) throws GsException {
    GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId);
    GsSvnRemote remote = repository.createSvnRemote(remoteConfig);

    GsTreeWalk treeWalk = new GsTreeWalk();
    treeWalk.reset();
    // Both iterators read from the main repository's object database and use identically built
    // property managers, so only tree content can make the properties differ.
    treeWalk.addTree(new GsFullIterator(new GsObjectDbIterator(repository, repository.treeIdByCommitId(commitId1)),
        createPropertiesManager(repository, remote, detachedBranch, detachedRevision, repository.getInitParameters()), "", false));
    treeWalk.addTree(new GsFullIterator(new GsObjectDbIterator(repository, repository.treeIdByCommitId(commitId2)),
        createPropertiesManager(repository, remote, detachedBranch, detachedRevision, repository.getInitParameters()), "", false));
    // The root is visited as well, so properties attached to the top directory take part in the
    // comparison.
    treeWalk.setFilter(IGsTreeWalkFilter.ALL);
    treeWalk.setVisitRoot(true);
    treeWalk.setHandler(new IGsTreeWalkHandler() {
      @Override
      public void enter(@NotNull IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
        String path = treeWalk.getPath();
        IGsTreeWalkElement element1 = treeWalk.get(0);
        IGsTreeWalkElement element2 = treeWalk.get(1);
        if (element1.getType() != element2.getType()) {
          throw new GsConsistencyException(GsConsistencyException.InconsistencyKind.DETACHED_JOIN_CONSISTENCY_CHECK, "(" + path + "): " + getElementName(element1) + " (" + element1.getId() + ", " + element1.getType() + ") is not equal to " + getElementName(element2) + " (" + element2.getId() + ", " + element2.getType() + ")");
        }
        // Null-valued entries are dropped first, so a property that is null on one side and absent
        // on the other does not count as a difference.
        Map<String, SVNPropertyValue> properties1 = removeNullValues(element1.getProperties());
        Map<String, SVNPropertyValue> properties2 = removeNullValues(element2.getProperties());
        String divergentPropertyName = findDivergentPropertyName(properties1, properties2);
        if (divergentPropertyName != null) {
          SVNPropertyValue propertyValue1 = properties1.get(divergentPropertyName);
          SVNPropertyValue propertyValue2 = properties2.get(divergentPropertyName);
          throw new GsConsistencyException(
              GsConsistencyException.InconsistencyKind.DETACHED_JOIN_CONSISTENCY_CHECK,
              "(" + path + "): "
                  + getElementName(element1) + " (" + element1.getId() + ", " + element1.getType() + ", " + divergentPropertyName + "=" + SVNPropertyValue.getPropertyAsString(propertyValue1) + ")"
                  + " is not equal to "
                  + getElementName(element2) + " (" + element2.getId() + ", " + element2.getType() + ", " + divergentPropertyName + "=" + SVNPropertyValue.getPropertyAsString(propertyValue2) + ")");
        }
      }

      @Override
      public void leave(@NotNull IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
      }

      // The first loop compares each key of properties1 with whatever properties2 holds for it,
      // which is null when the key is absent there. The second loop catches keys present only in
      // properties2. For {a=1, b=2} against {a=1, c=3}, the first loop reports b. HashMap
      // iteration order decides which name is reported when several differ.
      @Nullable
      private String findDivergentPropertyName(@NotNull Map<String, SVNPropertyValue> properties1, @NotNull Map<String, SVNPropertyValue> properties2) throws GsException {
        for (String propertyName : properties1.keySet()) {
          SVNPropertyValue value1 = properties1.get(propertyName);
          SVNPropertyValue value2 = properties2.get(propertyName);
          if (!CompareUtils.areEqual(value1, value2)) return propertyName;
        }
        for (String propertyName : properties2.keySet()) {
          if (!properties1.containsKey(propertyName)) {
            return propertyName;
          }
        }
        return null;
      }

      @NotNull
      private Map<String, SVNPropertyValue> removeNullValues(@NotNull Map<String, SVNPropertyValue> properties) {
        // Works on a copy, so the maps returned by the elements are not modified.
        Map<String, SVNPropertyValue> newProperties = new HashMap<String, SVNPropertyValue>(properties);
        for (Iterator<Map.Entry<String, SVNPropertyValue>> iterator = newProperties.entrySet().iterator(); iterator.hasNext(); ) {
          Map.Entry<String, SVNPropertyValue> entry = iterator.next();
          if (entry.getValue() == null) {
            iterator.remove();
          }
        }
        return newProperties;
      }
    });

    try {
      treeWalk.walk();
    } catch (GsConsistencyException e) {
      // Only the join-check kind becomes a returned message; any other consistency failure from
      // the walk is rethrown unchanged.
      if (e.getInconsistencyKind() == GsConsistencyException.InconsistencyKind.DETACHED_JOIN_CONSISTENCY_CHECK) {
        return e.getMessage();
      }

      throw e;
    } catch (IOException e) {
      throw GsException.wrap(e);
    } catch (SVNException e) {
      throw GsException.wrap(e);
    }

    return null;
  }

  /**
   * Providers are added in a fixed order. The gitlink remover and svn:special are always added,
   * and the executable provider only where the repository supports it. Ignores, externals, eol
   * style and other properties are added according to the init parameters. The other-properties
   * provider receives the providers added so far, so it must stay last.
   */
  private static GsPropertiesManager createPropertiesManager(@NotNull final GsRepository repository, @NotNull final GsSvnRemote remote, @NotNull final GsBranchBinding branchBinding,
                                                             final long revision, @NotNull final GsInitParameters initParameters) throws GsException {

    GsPropertiesManager propertiesManager = new GsPropertiesManager(repository, remote, Collections.emptyList(), branchBinding, revision);
    propertiesManager.addProvider(new GsGitlinkRemovingProvider());
    if (GsRepositoryUtils.isExecutableSupported(repository)) {
      GsExecutableProvider executableProvider = new GsExecutableProvider();
      propertiesManager.addProvider(executableProvider);
    }
    propertiesManager.addProvider(new GsSvnSpecialProvider(repository, remote, branchBinding, -1));
    if (initParameters.isProcessIgnores()) {
      GsSvnIgnoreProvider svnIgnoreProvider = new GsSvnIgnoreProvider(repository);
      propertiesManager.addProvider(svnIgnoreProvider);
    }
    if (initParameters.isProcessExternals()) {
      GsSvnExternalsProvider svnExternalsProvider = new GsSvnExternalsProvider(repository, remote, branchBinding);
      propertiesManager.addProvider(svnExternalsProvider);
    }
    if (initParameters.isProcessEols()) {
      propertiesManager.addProvider(new GsSvnEolStyleProvider(repository, propertiesManager.getGitSvnAttributesTree()));
    }
    if (initParameters.isProcessOtherProperties()) {
      GsOtherPropertiesProvider otherPropertiesProvider = new GsOtherPropertiesProvider(repository, propertiesManager.getGitSvnAttributesTree(), propertiesManager.getProviders());
      propertiesManager.addProvider(otherPropertiesProvider);
    }

    // The self-recreation factory rebuilds an identical manager from the same captured final
    // arguments, which is why the method is static and its parameters are final.
    propertiesManager.setSelfRecreationFactory(new IGsPropertiesManagerFactory() {

      @Override
      public GsPropertiesManager createPropertiesManager() throws GsException {
        return GsDetachedHeadJoin.createPropertiesManager(repository, remote, branchBinding, revision, initParameters);
      }
    });

    return propertiesManager;
  }

  /**
   * .gitsvnattributes is always removed before comparison, and the three generated files only when
   * the generated-file check is off. That way, with the check off, differences in those files
   * cannot fail the join.
   */
  @NotNull
  private GsTree loadSignificantTreeContents(@NotNull GsRepository repository, @NotNull GsObjectId commitId) throws GsException {
    GsTree tree = new GsTree();
    tree.load(repository, repository.treeIdByCommitId(commitId), false);
    if (!checkGeneratedFiles) {
      tree.delete(".gitignore");
      tree.delete(".gitattributes");
      tree.delete(".gitsvnextmodules");
    }
    tree.delete(".gitsvnattributes");
    return tree;
  }

  /**
   * Sizes are compared first, then entries in lockstep, and the first unequal pair is described.
   * Subtrees are compared by their git tree id, a content hash, so any change inside a subtree
   * shows up as a differing id of the entry that holds it.
   */
  private String checkForSignificantDifferences(@NotNull GsRepository repository, @NotNull GsTree tree1, @NotNull GsTree tree2) throws GsException {
    if (tree1.size() != tree2.size()) {
      return "Tree sizes are different.";
    }

    Iterator<IGsTreeWalkElement> iterator1 = tree1.iterator();
    Iterator<IGsTreeWalkElement> iterator2 = tree2.iterator();
    while (true) {
      boolean hasNext1 = iterator1.hasNext();
      boolean hasNext2 = iterator2.hasNext();
      if (hasNext1 != hasNext2) {
        return "Tree sizes are different.";
      }
      if (!hasNext1 || !hasNext2) {
        break;
      }

      IGsTreeWalkElement next1 = iterator1.next();
      IGsTreeWalkElement next2 = iterator2.next();
      if (!areEqual(next1, next2)) {
        // Contents are logged only for the generated files, whose text is printed using loadBlob
        // on each side.
        if (contentsShouldBeLoggedOnError(next1) || contentsShouldBeLoggedOnError(next2)) {
          logContents(repository, next1, next2);
        }
        return getElementName(next1) + " (" + next1.getId() + ") is not equal to " + getElementName(next2) + " (" + next2.getId() + ")";
      }
    }

    return null;
  }

  /**
   * Missing elements have no usable name, so a placeholder is used in messages.
   */
  private static String getElementName(IGsTreeWalkElement element) {
    return element.isMissing() ? "<missing>" : element.getName();
  }

  /**
   * element1 comes from tree1 (the main repository's detached commit) and element2 from tree2 (the
   * background clone), which the labels reflect.
   */
  private void logContents(@NotNull GsRepository repository, @NotNull IGsTreeWalkElement element1, @NotNull IGsTreeWalkElement element2) throws GsException {
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("====").append(getElementName(element1)).append("(main repository version) ====").append('\n');
    messageBuilder.append(getContentsString(repository, element1)).append('\n');
    messageBuilder.append("====").append(getElementName(element2)).append("(detached repository version) ====").append('\n');
    messageBuilder.append(getContentsString(repository, element2)).append('\n');
    messageBuilder.append("====").append('\n');
    GsAssert.getLogger().info(messageBuilder.toString());
  }

  private boolean contentsShouldBeLoggedOnError(@NotNull IGsTreeWalkElement element) {
    String name = element.getName();
    return ".gitignore".equals(name) || ".gitattributes".equals(name) || ".gitsvnextmodules".equals(name);
  }

  @NotNull
  private String getContentsString(@NotNull GsRepository repository, @NotNull IGsTreeWalkElement element) throws GsException {
    if (element.isMissing()) {
      return "<MISSING>";
    } else {
      // Decodes the blob with the platform default charset, for log output only.
      return new String(repository.loadBlob(element.getId()));
    }
  }

  /**
   * Entries match only when type, name and object id are all equal; the checks run in that order
   * and stop at the first difference.
   */
  private boolean areEqual(@NotNull IGsTreeWalkElement element1, @NotNull IGsTreeWalkElement element2) throws GsException {
    if (element1.getType() != element2.getType()) {
      return false;
    }

    if (!element1.getName().equals(element2.getName())) {
      return false;
    }

    if (!CompareUtils.areEqual(element1.getId(), element2.getId())) {
      return false;
    }

    return true;
  }

  /**
   * Resolves the remote in the given repository and asks the branch's revision matcher for a
   * commit for the revision. A missing remote or a null result is fatal, and the message asks for
   * a fresh clone.
   */
  @NotNull
  private GsObjectId getCommitId(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId, @NotNull GsBranchBinding branch, long revision) throws GsException {
    GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(remoteId);
    if (remoteConfig == null) {
      throw new GsException("Cannot find remote " + remoteId + " in the repostiory at " + repository.getRepositoryArea().getWorkTree() + "." + "\n" +
          "Re-clone the repository from scratch.");
    }

    GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
    IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branch.getGitRef());
    GsObjectId commitId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revision);
    if (commitId == null) {
      throw new GsException("Cannot find revision " + revision + ", branch " + branch.getSvnBranch() + " in repository at " + repository.getRepositoryArea().getWorkTree() + "." + "\n" +
          "Re-clone the repository from scratch.");
    }

    return commitId;
  }

  /**
   * Removes both sections for the remote id and saves the metadata, so nothing of the detached
   * remote stays recorded there.
   */
  private void removeMetadataForRemote(GsSvnRemote remote, GsSvnRemoteId anotherRemoteId) throws GsException {
    GsMetadata metadata = remote.getMetadata();

    metadata.unsetSection("svn-remote", anotherRemoteId.toString());
    metadata.unsetSection("svn-git-remote", anotherRemoteId.toString());

    metadata.save();
  }

  /**
   * Rewrites main-repository history using the prepared replace pairs. Merges are disabled and a
   * conflict aborts the run instead of being resolved.
   */
  private void replaceCommits(IGsProgress progress, GsReplaceCommitState replaceCommitState) throws GsException {
    GsReplaceCommit replaceCommit = new GsReplaceCommit(repository, replaceCommitState, gitToolKit);
    replaceCommit.setHandler(new GsDefaultReplaceCommitHandler(repository, gitToolKit, null));
    replaceCommit.setNoMerge(true);
    replaceCommit.setAbortOnConflict(true);
    replaceCommit.checkAndRun(progress);
  }

  /**
   * No parameters need checking; missing state is detected inside doRun.
   */
  @Override
  protected void checkParams() throws GsException {
  }

  /**
   * The tip of every main-repository ref is pushed as a starting commit for the rewrite; the
   * replace pairs are then added from the two metadata stores.
   */
  private GsReplaceCommitState createRepaceCommitState(long revision, GsSvnRemoteId remoteId, GsSvnRemoteId anotherRemoteId, GsBranchBinding detachedBinding) throws GsException {
    GsReplaceCommitState replaceCommitState = new GsReplaceCommitState();
    Collection<GsRef> allGitRefs = repository.getAllGitRefs();
    for (GsRef ref : allGitRefs) {
      replaceCommitState.pushCommit(repository.resolveRefNotNull(ref));
    }
    putReplacePairsFromMetadataStorages(replaceCommitState, remoteId, anotherRemoteId, detachedBinding, revision);
    return replaceCommitState;
  }

  /**
   * Reads all commit bindings of the detached branch's ref from both metadata stores, using the
   * same ref name and the same range in each, and pairs them by revision.
   */
  private void putReplacePairsFromMetadataStorages(GsReplaceCommitState replaceCommitState, GsSvnRemoteId remoteId,
                                                   GsSvnRemoteId anotherRemoteId, GsBranchBinding branchBinding, long detachedRevision) throws GsException {
    GsRepositoryConfiguration repositoryConfiguration = repository.getRepositoryConfiguration();
    GsSvnRemoteConfig remoteConfig = repositoryConfiguration.getRemoteConfigNotNull(remoteId);
    GsRepositoryConfiguration anotherRepositoryConfiguration = getDetachedRepository().getRepositoryConfiguration();
    GsSvnRemoteConfig anotherRemoteConfig = anotherRepositoryConfiguration.getRemoteConfigNotNull(anotherRemoteId);
    GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
    GsSvnRemote anotherRemote = getDetachedRepository().createSvnRemote(anotherRemoteConfig);

    GsRef anotherRef = branchBinding.getGitRef();
    GsRef ref = anotherRef;

    IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
    IGsMetadataStorage anotherMetadataStorage = getDetachedRepository().getMetadataStorage();

    IGsMetadataStorage.RevisionRange revisionRange = new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
    List<GsCommitBinding> commitBindings = metadataStorage.getCommitBindings(remote.getRewrittenUuid(), ref.getName(), revisionRange);
    IGsMetadataStorage.RevisionRange anotherRevisionRange = new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE);
    List<GsCommitBinding> anotherCommitBindings = anotherMetadataStorage.getCommitBindings(anotherRemote.getRewrittenUuid(), anotherRef.getName(), anotherRevisionRange);

    fillReplaceCommitState(replaceCommitState, commitBindings, anotherCommitBindings);
  }

  /**
   * Pairs bindings by equal revision with a nested scan. For example, main r5->A and r7->B against
   * detached r5->X, r7->Y and r9->Z give A->X and B->Y. A and B are marked visited, and Z is left
   * unused. All pairs are put before any commit is marked visited.
   */
  private void fillReplaceCommitState(GsReplaceCommitState replaceCommitState, List<GsCommitBinding> commitBindings, List<GsCommitBinding> anotherCommitBindings) {
    List<GsObjectId> visited = new ArrayList<GsObjectId>();
    for (GsCommitBinding commitBinding : commitBindings) {
      long revision = commitBinding.getRevision();
      for (GsCommitBinding anotherCommitBinding : anotherCommitBindings) {
        // If the detached list holds two bindings for one revision, both are put for the same old
        // commit and that commit is added to visited twice.
        if (anotherCommitBinding.getRevision() == revision) {
          GsObjectId oldCommitId = commitBinding.getCommitId();
          GsObjectId newCommitId = anotherCommitBinding.getCommitId();
          replaceCommitState.putReplaceCommit(oldCommitId, newCommitId);
          visited.add(oldCommitId);
        }
      }
    }

    for (GsObjectId visitedCommitId : visited) {
      replaceCommitState.markVisited(visitedCommitId);
    }
  }

  /**
   * For each git-svn ref of the detached repository that has a layout binding: if the detached
   * store has bindings in the first range, the main store's bindings for that ref are rebuilt.
   * Otherwise any main bindings for the ref are deleted. Both stores are queried with the main
   * remote's rewritten uuid.
   */
  private void joinRevMaps(GsSvnRemoteId remoteId, GsSvnRemoteId anotherRemoteId, GsReplaceCommitState replaceCommitState) throws GsException {
    GsRepositoryConfiguration configuration = repository.getRepositoryConfiguration();
    GsSvnRemoteConfig remoteConfig = configuration.getRemoteConfigNotNull(remoteId);
    GsRepositoryConfiguration anotherConfiguration = getDetachedRepository().getRepositoryConfiguration();
    GsSvnRemoteConfig anotherRemoteConfig = anotherConfiguration.getRemoteConfigNotNull(anotherRemoteId);
    GsRepositoryLayout anotherLayout = anotherRemoteConfig.getRepositoryLayout();

    GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
    Collection<GsRef> allRefs = getDetachedRepository().getAllGitSvnRefs();
    for (GsRef ref : allRefs) {
      GsBranchBinding branchBinding = anotherLayout.bindingByGitBranch(ref);
      if (branchBinding != null) {
        GsRef newRef = ref;
        String svnUuid = remote.getRewrittenUuid();
        IGsMetadataStorage.RevisionRange firstRevisionRange = new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.EXCLUDING, 1);
        IGsMetadataStorage metadataStorage = repository.getMetadataStorage();
        IGsMetadataStorage anotherMetadataStorage = getDetachedRepository().getMetadataStorage();
        boolean hasNewRefBidnings = metadataStorage.getCommitBindings(svnUuid, newRef.getName(), firstRevisionRange).size() > 0;
        boolean hasRefBidnings = anotherMetadataStorage.getCommitBindings(svnUuid, ref.getName(), firstRevisionRange).size() > 0;
        if (hasRefBidnings) {
          IGsMetadataStorage.RevisionRange allRevisionsRange = new IGsMetadataStorage.RevisionRange(0, IGsMetadataStorage.BoundKind.INCLUDING, Long.MAX_VALUE, IGsMetadataStorage.BoundKind.EXCLUDING, -1);
          List<GsCommitBinding> allNewRefBindings = metadataStorage.getCommitBindings(svnUuid, newRef.getName(), allRevisionsRange);
          List<GsCommitBinding> allRefBindings = anotherMetadataStorage.getCommitBindings(svnUuid, ref.getName(), allRevisionsRange);

          // The rebuild deletes the main bindings, writes the detached bindings, then writes the
          // old main bindings with their commits mapped through the replace state. For a revision
          // present in both lists, the mapped main binding is written last.
          metadataStorage.deleteAllBindings(svnUuid, newRef.getName());
          for (GsCommitBinding binding : allRefBindings) {
            metadataStorage.bindCommit(svnUuid, newRef.getName(), binding.getRevision(), binding.getCommitId());
          }
          for (GsCommitBinding binding : allNewRefBindings) {
            GsObjectId replacedCommitId = replaceCommitState.getReplaceCommit(binding.getCommitId());
            GsObjectId commitId = replacedCommitId != null ? replacedCommitId : binding.getCommitId();
            metadataStorage.bindCommit(svnUuid, newRef.getName(), binding.getRevision(), commitId);
          }

          // The detached store's bindings for the ref are removed once they have been moved into
          // the main store.
          anotherMetadataStorage.deleteAllBindings(svnUuid, ref.getName());
        } else {
          if (hasNewRefBidnings) {
            metadataStorage.deleteAllBindings(svnUuid, newRef.getName());
          }
        }
      }
    }
  }

  /**
   * For each detached ref with a layout binding: the detached branch's own ref is only deleted,
   * since the main repository already holds the rewritten branch. Every other ref is copied into
   * the main repository under the same name and then deleted from the detached one.
   */
  private void joinRefs(GsSvnRemoteId remoteId, GsBranchBinding detachedBranchBinding, GsSvnRemoteId anotherRemoteId) throws GsException {
    GsSvnRemoteConfig anotherRemoteConfig = getDetachedRepository().getRepositoryConfiguration().getRemoteConfigNotNull(anotherRemoteId);
    GsRepositoryLayout anotherLayout = anotherRemoteConfig.getRepositoryLayout();
    Collection<GsRef> allRefs = getDetachedRepository().getAllGitRefs();
    for (GsRef ref : allRefs) {
      GsBranchBinding branchBinding = anotherLayout.bindingByGitBranch(ref);
      if (branchBinding != null) {
        GsRef newRef = ref;
        if (newRef.equals(detachedBranchBinding.getGitRef())) {
          GsUpdateRef.deleteRef(getDetachedRepository(), ref);
        } else {
          GsRefData refData = getDetachedRepository().resolveRefData(ref);
          GsUpdateRef.setRef(repository, newRef, refData);
          GsUpdateRef.deleteRef(getDetachedRepository(), ref);
        }
      }
    }

    // Reloaded so later steps see the refs that were written and deleted.
    repository.reload();
    getDetachedRepository().reload();
  }

  /**
   * For each bound git-svn ref, an existing detached unhandled log is copied over the main one,
   * creating parent directories, and the detached copy is deleted. When the detached repository
   * has no such log, the main repository's log for that ref is deleted instead.
   */
  private void joinUnhandledLogs(GsSvnRemoteId remoteId, GsSvnRemoteId anotherRemoteId, GsBranchBinding detachedBranch) throws GsException {
    GsSvnRemoteConfig anotherRemoteConfig = getDetachedRepository().getRepositoryConfiguration().getRemoteConfigNotNull(anotherRemoteId);
    GsRepositoryLayout anotherLayout = anotherRemoteConfig.getRepositoryLayout();
    Collection<GsRef> allRefs = getDetachedRepository().getAllGitSvnRefs();
    GsRepositoryArea repositoryArea = repository.getRepositoryArea();
    GsRepositoryArea anotherRepositoryArea = getDetachedRepository().getRepositoryArea();
    for (GsRef ref : allRefs) {
      GsBranchBinding branchBinding = anotherLayout.bindingByGitBranch(ref);
      if (branchBinding != null) {
        GsRef newRef = ref;

        File anotherUnhandledLogFile = anotherRepositoryArea.getUnhandledLogFile(ref);
        File unhandledLogFile = repositoryArea.getUnhandledLogFile(newRef);
        if (anotherUnhandledLogFile != null && anotherUnhandledLogFile.exists() && unhandledLogFile != null) {
          GsFileUtil.mkdirs(unhandledLogFile.getParentFile());
          GsFileUtil.copy(anotherUnhandledLogFile, unhandledLogFile);
          anotherUnhandledLogFile.delete();
        } else {
          if (unhandledLogFile != null && unhandledLogFile.exists()) {
            unhandledLogFile.delete();
          }
        }
      }
    }
  }

  /**
   * Created on first call from the main repository's detached repository directory, then cached in
   * the field until it is closed or deleted.
   */
  private GsRepository getDetachedRepository() throws GsException {
    if (detachedRepository == null) {
      File detachedRepositoryDirectory = repository.getRepositoryArea().getDetachedRepositoryDirectory();
      detachedRepository = repository.createSubRepositoryInstance(detachedRepositoryDirectory);
    }
    return detachedRepository;
  }

  /**
   * The work tree path is read before closing, and the repository is closed before its directory
   * is deleted.
   */
  private void deleteDetachedRepository(GsRepository detachedRepository) {
    File detachedRepositoryDirectory = detachedRepository.getRepositoryArea().getWorkTree();
    detachedRepository.close();
    GsFileUtil.deleteAll(detachedRepositoryDirectory);
  }

  private void debugOutput(String title, GsTree tree, GsRepository repository) {
    GsAssert.getLogger().info(title);
    debugOutput(tree, "", repository);
  }

  /**
   * Logs the tree recursively, adding two spaces of indent per level and loading each subtree from
   * the repository before descending. Because the method declares no checked exceptions,
   * GsException is turned into a GsAssertException.
   */
  private void debugOutput(GsTree tree, String level, GsRepository repository) {
    GsAssert.getLogger().info(level + tree.getName() + "  " + tree.getId());
    IGsTreeWalkElement element = null;

    Iterator<IGsTreeWalkElement> it = tree.iterator();
    while (it.hasNext()) {
      element = it.next();
      if (element.getType() == GsTreeWalkElementType.TREE) {
        GsTree subtree = (GsTree) element;
        try {
          subtree.load(repository, subtree.getId(), false);
        } catch (GsException ex) {
          throw new GsAssertException();
        }
        debugOutput(subtree, level + "  ", repository);
      } else {
        try {
          GsAssert.getLogger().info(level + "  " + element.getName() + " " + element.getId() + " " + element.getType() + " ");
        } catch (GsException ex) {
          throw new GsAssertException();
        }
      }
    }
  }
}
