/*
 * Walks the tree of the commit on HEAD for an SVN remote and passes each element, with its SVN
 * properties, to a handler the caller supplies. doRun hands branch discovery to
 * GsBranchesByRemote. For each branch it reports, describeRepositoryState resolves the commit's
 * tree and builds a properties manager for that remote, branch binding and revision. It then feeds
 * the tree and the manager into a GsTreeWalk. The three flags, the handler and the comparator are
 * read only when the walk is built, so their setters take effect only if called before the
 * operation runs.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.walk.GsFullIterator;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.GsTreeWalk;
import com.miratra.svngitkit.core.internal.walk.properties.GsExecutableProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsGitlinkRemovingProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsOtherPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnEolStyleProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnExternalsProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnIgnoreProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnSpecialProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import org.tmatesoft.svn.core.SVNException;

public class GsInfo extends GsOperation {
  private boolean processExternals;
  private boolean processIgnores;
  private boolean processEols;
  private IGsTreeWalkHandler handler;
  private Comparator<IGsTreeWalkElement> comparator;

  public GsInfo(GsRepository repository) {
    super(repository);
  }

  @Override
  protected void doRun(IGsProgress progress) throws GsException {
    // The branch lookup is set to process HEAD and to skip other branches, so the handler only
    // sees trees reached through HEAD.
    final GsBranchesByRemote branchesByRemote = new GsBranchesByRemote(repository);
    branchesByRemote.setProcessHead(true);
    branchesByRemote.setProcessOther(false);
    branchesByRemote.setBranchRemoteHandler(new IGsBranchRemoteHandler() {
      // Only the remote id, commit id, branch binding and revision reach the walk; the branch ref,
      // commit count and the local and configured flags are ignored.
      public void handle(GsSvnRemoteId remoteId, GsRef branch, GsObjectId objectId, long localCommitsNumber, boolean local, GsBranchBinding remoteBranch, long revision, boolean configured, boolean canBeConfigured) throws GsException {
        describeRepositoryState(remoteId, objectId, remoteBranch, revision);
      }
    });
    branchesByRemote.checkAndRun(progress);

  }

  @Override
  protected void checkParams() throws GsException {
  }

  public void setProcessExternals(boolean processExternals) {
    this.processExternals = processExternals;
  }

  public void setProcessIgnores(boolean processIgnores) {
    this.processIgnores = processIgnores;
  }

  public void setProcessEols(boolean processEols) {
    this.processEols = processEols;
  }

  public void setHandler(IGsTreeWalkHandler handler) {
    this.handler = handler;
  }

  public void setComparator(Comparator<IGsTreeWalkElement> comparator) {
    this.comparator = comparator;
  }

  @Override
  protected void setupDefaultValues() {
    setHandler(IGsTreeWalkHandler.DUMMY);
    setComparator(GsTreeWalk.DEFAULT_COMPARATOR);
    setProcessExternals(false);
    setProcessIgnores(false);
    setProcessEols(false);
  }

  /**
   * Builds a single-tree walk for one commit. Each call creates its own remote, properties manager
   * and iterator, so nothing is shared between callbacks except the handler and comparator fields.
   */
  private void describeRepositoryState(GsSvnRemoteId remoteId, GsObjectId commmitId, GsBranchBinding branchBinding, long revision) throws GsException {
    final GsObjectId treeId = repository.treeIdByCommitId(commmitId);

    final GsTreeWalk treeWalk = new GsTreeWalk();
    final GsObjectDbIterator objectDbIterator = new GsObjectDbIterator(repository, treeId);

    final GsSvnRemote remote = repository.createSvnRemote(repository.getRepositoryConfiguration().getRemoteConfigNotNull(remoteId));
    // Providers are added in a fixed order: gitlink removal first, then the optional ignore and
    // externals providers, then special and executable, then optional EOL, and
    // GsOtherPropertiesProvider last.
    final GsPropertiesManager propertiesManager = new GsPropertiesManager(repository, remote, Collections.emptyList(), branchBinding, revision);
    propertiesManager.addProvider(new GsGitlinkRemovingProvider());
    if (processIgnores) {
      propertiesManager.addProvider(new GsSvnIgnoreProvider(repository));
    }
    if (processExternals) {
      propertiesManager.addProvider(new GsSvnExternalsProvider(repository, remote, branchBinding));
    }
    propertiesManager.addProvider(new GsSvnSpecialProvider(repository, remote, branchBinding, revision));
    propertiesManager.addProvider(new GsExecutableProvider());
    if (processEols) {
      // The EOL provider and the last provider read the same git-svn attributes tree from the
      // manager.
      propertiesManager.addProvider(new GsSvnEolStyleProvider(repository, propertiesManager.getGitSvnAttributesTree()));
    }
    // This provider is handed getProviders() as it stands at this point, so any provider that must
    // appear in that list has to be added above this line.
    propertiesManager.addProvider(new GsOtherPropertiesProvider(repository, propertiesManager.getGitSvnAttributesTree(), propertiesManager.getProviders()));
    // The empty string starts the iteration at the root of the commit's tree.
    final GsFullIterator iterator = new GsFullIterator(objectDbIterator, propertiesManager, "", true);
    treeWalk.addTree(iterator);
    treeWalk.setComparator(comparator);
    treeWalk.setHandler(handler);
    // With the root visited, the handler also receives an element for the tree root itself, not
    // only for its children.
    treeWalk.setVisitRoot(true);

    // Both IOException and SVNException from the walk are wrapped, so callers of run only have to
    // deal with GsException.
    try {
      treeWalk.walk();
    } catch (IOException e) {
      throw GsException.wrap(e);
    } catch (SVNException e) {
      throw GsException.wrap(e);
    }
  }
}
