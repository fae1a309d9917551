/*
 * Maps SVN's svn:ignore directory property onto .gitignore files during a tree walk, keeping
 * parsed .gitignore contents in one shared GsGitIgnoreConfiguration. prepareTree loads a
 * directory's .gitignore into that configuration and hides the file from the walk.
 * getQuickProperties reads svn:ignore back out of the configuration. changePropertyValue and
 * createElement only queue new values per path; persist later diffs them against the configuration
 * and writes the resulting .gitignore blob. persist and finish both drop the config held for the
 * directory's path.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.GsTreeEntry;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsCollectDirectChildrenQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigurationFactory;
import com.miratra.svngitkit.core.internal.walk.config.GsGitIgnore;
import com.miratra.svngitkit.core.internal.walk.config.GsGitIgnoreConfiguration;
import com.miratra.svngitkit.core.internal.walk.config.GsSvnIgnoreDeleteQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsSvnIgnoreQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsSvnIgnoreUpdateQuery;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsSvnIgnoreProvider extends GsConfigPropertiesProvider {

  private final GsRepository                           repository;
  /**
   * Pending svn:ignore values keyed by directory path, filled by changePropertyValue and
   * createElement and drained by persist; a null value means no property, which persist treats as
   * an empty ignore list.
   */
  private final Map<String, SVNPropertyValue>          svnIgnores;
  /**
   * Stack of .gitignore configs for the directories open in the walk; every svn:ignore read and
   * update goes through its queries.
   */
  private final GsGitIgnoreConfiguration               configuration;

  public GsSvnIgnoreProvider(final GsRepository repository) {
    this.repository = repository;
    svnIgnores = new HashMap<String, SVNPropertyValue>();
    configuration = new GsGitIgnoreConfiguration();
  }

  @Override
  public boolean handles(final String name) {
    return "svn:ignore".equals(name);
  }

  @Override
  public void persist(IGsTreeWalkIterator iterator, final String path) throws GsException {
    for (final Iterator<String> ignoresIterator = svnIgnores.keySet().iterator(); ignoresIterator.hasNext(); ) {

      final String pathWithProperty = ignoresIterator.next();
      // Entries that isAncestor does not relate to the persisted path stay in the map for a later
      // persist call.
      if (!GsPathUtil.isAncestor(pathWithProperty, path, false)) {
        continue;
      }

      // name is pathWithProperty relative to path: it is empty for the directory itself and a
      // single segment for a direct child.
      final String name = GsPathUtil.diffPath(path, pathWithProperty);
      if (name == null) {
        continue;
      }

      // A direct child that is not a directory cannot carry svn:ignore, so its queued value is
      // discarded without touching the configuration.
      if (name.length() > 0 && !name.contains("/")) {

        iterator.select(name);

        if (!iterator.get().getType().isTreeLike()) {
          ignoresIterator.remove();
          continue;
        }
      }

      final SVNPropertyValue value = svnIgnores.get(pathWithProperty);

      // The ignore lines the configuration currently reports for this directory form the baseline
      // of the diff below.
      final GsSvnIgnoreQuery svnIgnoreQuery = GsSvnIgnoreQuery.createForSvnPath(pathWithProperty);
      configuration.executeQuery(svnIgnoreQuery);
      final String oldValue = svnIgnoreQuery.getResultString();
      final String newValue = value != null && value.isString() ? value.getString() : "";

      final List<String> added = new ArrayList<String>();
      final List<String> deleted = new ArrayList<String>();

      // Splitting on single CR or LF characters leaves empty strings for CRLF endings, and
      // isIncorrectSvnIgnoreLine drops them. Example: old "*.o\n*.tmp" and new "*.o\nbuild" give
      // preserved {*.o}, added [build] and deleted [*.tmp].
      final String[] oldLines = oldValue.split("[\r\n]");
      final String[] newLines = newValue.split("[\r\n]");

      final Set<String> preserved = new HashSet<String>();

      for (String newLine : newLines) {
        boolean found = false;
        newLine = newLine.trim();
        if (isIncorrectSvnIgnoreLine(newLine)) {
          continue;
        }

        for (String oldLine : oldLines) {
          oldLine = oldLine.trim();
          if (oldLine.equals(newLine)) {
            found = true;
            preserved.add(oldLine);
            break;
          }
        }

        if (!found) {
          added.add(newLine);
        }
      }

      for (String oldLine : oldLines) {
        oldLine = oldLine.trim();
        if (isIncorrectSvnIgnoreLine(oldLine)) {
          continue;
        }

        if (!preserved.contains(oldLine)) {
          deleted.add(oldLine);
        }
      }

      // Deletions run before additions, with one update query per line against the directory's
      // config.
      for (final String line : deleted) {
        final GsSvnIgnoreUpdateQuery svnIgnoreUpdateQuery = GsSvnIgnoreUpdateQuery.createForSvnPath(pathWithProperty, line, true);
        configuration.executeQuery(svnIgnoreUpdateQuery);
      }

      for (final String line : added) {
        final GsSvnIgnoreUpdateQuery svnIgnoreUpdateQuery = GsSvnIgnoreUpdateQuery.createForSvnPath(pathWithProperty, line, false);
        configuration.executeQuery(svnIgnoreUpdateQuery);
      }

      // A processed entry leaves the map, so each queued value is applied once.
      ignoresIterator.remove();
    }

    iterator.select(".gitignore");
    IGsTreeWalkElement ignoreElement = iterator.get();

    // A .gitignore that exists but is not a plain file, such as a directory, is never overwritten;
    // the error is logged and the directory's config is dropped without writing anything.
    if (!ignoreElement.isMissing() && ignoreElement.getType() != GsTreeWalkElementType.FILE) {
      iterator.select(null);
      GsAssert.getLogger().error("Can't overwrite not file at " + GsPathUtil.concat(path, ".gitignore"));
      configuration.deleteConfig(path);
      return;
    }

    final GsConfigAbstract config = configuration.getConfigHighestPriority(path);
    // Only a config owned by this exact directory is written; when the highest-priority config
    // belongs to an ancestor, no .gitignore is produced here.
    if (config != null && config.getPath().equals(path)) {
      // An empty config removes the .gitignore entry instead of storing an empty file.
      if (config.getLines().size() == 0) {
        iterator.alter(IGsTreeWalkElement.MISSING);
      }
      else {

        final GsObjectId blobId = writeConfig(config);

        // When no entry exists yet, a new one is inserted before its id is set to the written
        // blob.
        if (ignoreElement.isMissing()) {
          ignoreElement = new GsTreeEntry(".gitignore", true);
          iterator.alter(ignoreElement);
        }

        ignoreElement.setId(blobId);
      }
    }

    // This directory's config is dropped whether or not a file was written.
    configuration.deleteConfig(path);
  }

  @Override
  public Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, final String path) throws GsException {
    // Files never get svn:ignore; for a directory, the lookup reads that directory's own children
    // through a sub-iterator.
    if (!iterator.get().getType().isTreeLike()) {
      return IGsTreeWalkElement.NO_PROPERTIES;
    }

    final IGsTreeWalkIterator subIterator = iterator.createSubIterator();

    return lookupProperties(subIterator, path);
  }

  @Override
  public IGsLazyProperties getLazyProperties(IGsTreeWalkIterator iterator, String path) {
    // This provider supplies no lazily computed properties.
    return null;
  }

  @Override
  protected void prepareTree(IGsTreeWalkIterator iterator, String path) throws GsException {
    iterator.select(".gitignore");

    final IGsTreeWalkElement gitIgnoreElement = getElement(iterator);
    // A present .gitignore file with a blob id is parsed and pushed as the highest-priority config
    // for path. It is then removed from the walked tree, so it never appears as an ordinary SVN
    // file.
    if (!gitIgnoreElement.isMissing() && gitIgnoreElement.getType() == GsTreeWalkElementType.FILE && gitIgnoreElement.getId() != null) {
      final GsObjectId gitIgnoreId = gitIgnoreElement.getId();

      final byte[] contents = repository.loadBlob(gitIgnoreId);
      final GsGitIgnore gitIgnore = GsConfigurationFactory.loadGitIgnore(path, contents, repository.getPathEncoder());
      configuration.addConfigHighestPriority(gitIgnore);
    }

    deleteForbiddenElements(iterator);
  }

  @Override
  public void changePropertyValue(IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException {
    // svn:ignore is kept only for directories; values set on files are dropped.
    if (!iterator.get().getType().isTreeLike()) {
      return;
    }

    svnIgnores.put(path, value);
  }

  @Override
  public void createElement(IGsTreeWalkIterator iterator, final String path) throws GsException {
    // A new element starts with a null pending value, so persist clears any ignore lines the
    // configuration holds for that path.
    svnIgnores.put(path, null);
  }

  @Override
  public void deleteElement(IGsTreeWalkIterator iterator, final String path) throws GsException {
    // Removes the ignore entries tied to the deleted path from the configuration.
    final GsSvnIgnoreDeleteQuery deleteQuery = GsSvnIgnoreDeleteQuery.createForSvnPath(path);
    configuration.executeQuery(deleteQuery);
  }

  @Override
  public void finish(IGsTreeWalkIterator iterator, String path) throws GsException {
    configuration.deleteConfig(path);
  }

  @Override
  public void fireContentsChanged(IGsTreeWalkIterator iterator, final String path) {
  }

  @Override
  public GsInputStreamInfo filterInputStream(IGsTreeWalkIterator iterator, final String path, final GsInputStreamInfo inputStream) {
    return inputStream;
  }

  @Override
  protected Set<String> getPossiblyEmptyDirectories(String path) throws GsException {
    final GsCollectDirectChildrenQuery collectDirectChildrenQuery = new GsCollectDirectChildrenQuery(path, true, null, false);

    configuration.executeQuery(collectDirectChildrenQuery);

    return collectDirectChildrenQuery.getChildPaths();
  }

  private boolean isIncorrectSvnIgnoreLine(final String newLine) {
    // Blank lines, lines naming .gitignore and lines containing a slash are left out of the diff
    // on both sides, so they are never added to or deleted from a config.
    return newLine.length() == 0 || ".gitignore".equals(newLine) || newLine.contains("/");
  }

  private GsObjectId writeConfig(final GsConfigAbstract config) throws GsException {
    final byte[] configBytes = config.toByteArray(repository.getPathEncoder());
    return repository.writeBlob(configBytes);
  }

  private void deleteForbiddenElements(final IGsTreeWalkIterator iterator) throws GsException {
    iterator.select(".gitignore");
    iterator.alter(IGsTreeWalkElement.MISSING);
  }

  private Map<String, SVNPropertyValue> lookupProperties(final IGsTreeWalkIterator subIterator, final String path) throws GsException {
    boolean addedOneMoreConfig = false;

    // The root path pushes no extra config here; any other directory temporarily pushes its own
    // .gitignore so the query below sees it.
    if (path.length() > 0) {
      subIterator.select(".gitignore");

      final IGsTreeWalkElement element = subIterator.get();

      if (!element.isMissing() && element.getType() == GsTreeWalkElementType.FILE && element.getId() != null) {
        final byte[] contents = repository.loadBlob(element.getId());

        configuration.addConfigHighestPriority(GsConfigurationFactory.loadGitIgnore(path, contents, repository.getPathEncoder()));
        addedOneMoreConfig = true;
      }
    }

    final GsSvnIgnoreQuery svnIgnoreQuery = GsSvnIgnoreQuery.createForSvnPath(path);
    configuration.executeQuery(svnIgnoreQuery);

    final Map<String, SVNPropertyValue> propertiesForPath = new HashMap<String, SVNPropertyValue>();

    final String resultString = svnIgnoreQuery.getResultString();

    // An empty or whitespace-only result yields a null value, meaning the directory has no
    // svn:ignore.
    propertiesForPath.put("svn:ignore", resultString.trim().length() == 0 ? null : SVNPropertyValue.create(resultString));

    if (addedOneMoreConfig) {
      final List<? extends GsConfigAbstract> configs = configuration.getConfigs();

      // Undoes the push above by dropping the last config in the list. This relies on
      // addConfigHighestPriority having appended the config at the end and on getConfigs returning
      // the live list.
      configs.remove(configs.size() - 1);
    }

    return propertiesForPath;
  }

  private IGsTreeWalkElement getElement(final IGsTreeWalkIterator iterator) throws GsException {
    return iterator.get();
  }
}
