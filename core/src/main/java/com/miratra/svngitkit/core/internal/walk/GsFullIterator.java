/*
 * Wraps another tree-walk iterator and routes each change through a GsPropertiesManager. Per-path
 * properties are attached to elements as they are read, kept in step as elements are created,
 * altered or deleted, and persisted when the level is written. Paths are built by joining this
 * level's directory path with the selected child name. On construction the manager can start the
 * level. When empty directories are supported, missing child entries are created for the empty
 * paths the manager reports, and the given iterator is then re-sorted and rewound. Sub-iterators
 * are wrapped again, and empty-directory support is dropped below files, gitlinks and symlinks.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsFullIterator implements IGsTreeWalkIterator {
  private final IGsTreeWalkIterator iterator;
  private final String path;
  private final boolean supportsEmptyDirectories;
  /**
   * Set once get has merged the manager's properties into the current element. Every move,
   * selection, root or create resets it, so the next get loads them again.
   */
  private boolean currentElementHasActualProperties;
  private final GsPropertiesManager propertiesManager;

  /**
   * With callStart false, the given iterator is kept as is instead of being passed through the
   * manager's start.
   */
  public GsFullIterator(IGsTreeWalkIterator iterator, @NotNull GsPropertiesManager propertiesManager, String path, boolean callStart, boolean supportsEmptyDirectories) throws GsException {
    this.propertiesManager = propertiesManager;
    this.path = path;
    this.supportsEmptyDirectories = supportsEmptyDirectories;
    if (callStart) {
      this.iterator = propertiesManager.start(iterator, path, supportsEmptyDirectories);
    } else {
      this.iterator = iterator;
    }
    if (supportsEmptyDirectories) {
      Set<String> emptyNames = new HashSet<>();
      // Only empty paths under this level count, each mapped through instantChild to a child name;
      // the set merges several empty paths that share one child.
      for (String emptyPath : propertiesManager.getEmptyPaths(iterator, path)) {
        if (GsPathUtil.isAncestor(emptyPath, path, true)) {
          String name = GsPathUtil.instantChild(emptyPath, path);
          emptyNames.add(name);
        }
      }
      for (String name : emptyNames) {
        iterator.select(name);
        // A child entry is created only where none exists, so existing entries keep their
        // contents.
        if (iterator.get().isMissing()) {
          iterator.create();
        } 
      }
    }
    // Selection is cleared and entries are sorted so that newly created ones take their place,
    // then the walk is rewound.
    iterator.select(null);
    iterator.sort();
    iterator.restart();
    currentElementHasActualProperties = false;
  }

  public GsFullIterator(IGsTreeWalkIterator iterator, GsPropertiesManager propertiesManager, String path, boolean supportsEmptyDirectories) throws GsException {
    this(iterator, propertiesManager, path, true, supportsEmptyDirectories);
  }

  @Override
  public void root() throws GsException {
    iterator.root();
    currentElementHasActualProperties = false;
  }

  @Override
  public void fireContentsChanged() throws GsException {
    iterator.fireContentsChanged();
    // The wrapped iterator is told first, then the manager with the selected child's full path.
    propertiesManager.fireContentsChanged(iterator, GsPathUtil.concat(path, getSelectedName()));
  }

  @Override
  public void restart() {
    iterator.restart();
    currentElementHasActualProperties = false;
  }

  @Override
  public void next() throws GsException {
    currentElementHasActualProperties = false;
    iterator.next();
    // Running past the last entry ends the level, and the manager's finish is called for this
    // directory's path.
    if (iterator.get().isMissing()) {
      propertiesManager.finish(iterator, path);
    }
  }

  @Override
  @NotNull
  public IGsTreeWalkIterator createSubIterator() throws GsException {
    // Empty-directory support carries into the child only if this level has it and the current
    // entry is not a file, gitlink or symlink.
    boolean supportsEmptyDirectories = this.supportsEmptyDirectories &&
            iterator.get().getType() != GsTreeWalkElementType.FILE &&
            iterator.get().getType() != GsTreeWalkElementType.GITLINK && 
            iterator.get().getType() != GsTreeWalkElementType.SYMLINK;
    return new GsFullIterator(iterator.createSubIterator(), propertiesManager, getSubPath(), supportsEmptyDirectories);
  }

  @Override
  @NotNull
  public IGsTreeWalkIterator createEmptySubIterator() throws GsException {
    boolean supportsEmptyDirectories = this.supportsEmptyDirectories &&
            iterator.get().getType() != GsTreeWalkElementType.FILE &&
            iterator.get().getType() != GsTreeWalkElementType.GITLINK &&
            iterator.get().getType() != GsTreeWalkElementType.SYMLINK;
    // Unlike createSubIterator, this keeps this level's path rather than a child path.
    return new GsFullIterator(iterator.createEmptySubIterator(), propertiesManager, path, supportsEmptyDirectories);
  }

  @Override
  public void select(String name) throws GsException {
    currentElementHasActualProperties = false;
    iterator.select(name);
  }

  @Override
  public String getSelectedName() {
    return iterator.getSelectedName();
  }

  @Override
  public void alter(IGsTreeWalkElement newElement) throws GsException {
    String name = iterator.getSelectedName();
    GsAssert.assertNotNull(name);
    IGsTreeWalkElement oldElement = iterator.get();
    final String fullPath = GsPathUtil.concat(path, name);
    // Deletion is logged before the identity check, so a missing element that is the same instance
    // as the current one is still recorded as deleted.
    if (newElement.isMissing()) {
      propertiesManager.logDeleted(iterator, fullPath);
    }
    if (oldElement == newElement) { // same instance, nothing to change
      return;
    }
    // Replacing a missing entry registers it with the manager before its properties are compared.
    if (oldElement.isMissing()) {
      propertiesManager.createElement(iterator, fullPath);
    }
    // Properties are reconciled while the wrapped iterator still holds the old element, and only
    // then is it switched to the new one.
    propertiesManager.changeProperties(iterator, fullPath, oldElement, newElement);
    iterator.alter(newElement);
  }

  @Override
  public void create() throws GsException {
    String name = iterator.getSelectedName();
    GsAssert.assertNotNull(name);
    final String fullPath = GsPathUtil.concat(path, name);
    iterator.create();
    currentElementHasActualProperties = false;
    propertiesManager.createElement(iterator, fullPath);
  }

  @Override
  public void changePropertyValue(String propertyName, SVNPropertyValue propertyValue) throws GsException {
    String name = iterator.getSelectedName();
    GsAssert.assertNotNull(name);
    propertiesManager.changePropertyValue(iterator, GsPathUtil.concat(path, name), propertyName, propertyValue);
  }

  @NotNull
  @Override
  public IGsTreeWalkElement get() throws GsException {
    IGsTreeWalkElement element = iterator.get();
    // Properties are merged into the element's own quick map, so repeated get calls at one
    // position reuse the first merge.
    if (!element.isMissing() && !currentElementHasActualProperties) {
      String elementPath = GsPathUtil.concat(path, element.getName());
      element.getQuickProperties().putAll(propertiesManager.getQuickProperties(iterator, elementPath));
      element.setLazyProperties(propertiesManager.getLazyProperties(iterator, elementPath));
      currentElementHasActualProperties = true;
      return element;
    }
    return element;
  }

  @Override
  public GsObjectId finishAndWrite() throws GsException {
    propertiesManager.persist(iterator, path);
    // A non-root level whose entries all lack ids is not written and yields null. The root, with
    // its empty path, always goes on to finishAndWrite, and persist runs in both cases.
    if (hasEmptyTreesOnly() && path.length() > 0) {
      return null;
    }
    return iterator.finishAndWrite();
  }

  @Override
  public Comparator<IGsTreeWalkElement> getComparator() {
    return iterator.getComparator();
  }

  @Override
  public boolean hasEmptyTreesOnly() throws GsException {
    // Rewinds and moves the wrapped iterator directly, so the caller's position is lost and
    // reaching the end here does not call the manager's finish. Example: ids null, null, then end
    // give true; null and then a real id give false.
    iterator.restart();
    do {
      iterator.next();
      if (iterator.get().isMissing()) {
        return true;
      }
    } while (iterator.get().getId() == null);

    return false;
  }

  public void sort() {
    iterator.sort();
  }

  @Override
  @NotNull
  public IGsTreeWalkIterator createClone() throws GsException {
    // A clone gets a fresh manager from recreate and goes through start again by way of the
    // four-argument constructor.
    return new GsFullIterator(iterator.createClone(), propertiesManager.recreate(), path, supportsEmptyDirectories);
  }

  @Override
  public GsInputStreamInfo openInputStream() throws GsException {
    // The manager receives the wrapped stream together with this level's path, not the child's.
    return propertiesManager.openInputStream(iterator, path, iterator.openInputStream());
  }

  @NotNull
  public GsPropertiesManager getPropertiesManager() {
    return propertiesManager;
  }

  private String getSubPath() throws GsException {
    // For a missing entry, the selected name stands in for the element's name.
    String name = iterator.get().isMissing() ? iterator.getSelectedName() : iterator.get().getName();
    GsAssert.assertNotNull(name);
    return GsPathUtil.concat(path, name);
  }

}
