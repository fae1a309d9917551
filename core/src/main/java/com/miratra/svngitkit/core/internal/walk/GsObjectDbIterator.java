/*
 * Walks one tree object loaded from the repository's object database, giving a tree walk its
 * entries one at a time and letting the walk edit that tree in memory before it is stored again.
 * The constructor loads and sorts the tree. next() steps through the entries, select() names an
 * entry that get() then looks up, and root() makes the tree itself the current element. alter()
 * and create() edit the in-memory tree, and finishAndWrite() stores it unless it has no entries.
 * Sub-iterators and clones are new instances that load their tree by id again.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsObjectDbIterator implements IGsTreeWalkIterator {

  private final GsRepository repository;
  private final GsObjectId treeId;

  private final GsTree tree;

  private Iterator<IGsTreeWalkElement> iterator;
  private IGsTreeWalkElement currentElement;
  private String selectedName;
  private boolean atRoot;

  public static IGsTreeWalkIterator empty(GsRepository repository) throws GsException {
    // A null id skips loading, so this iterator walks a tree with no entries and finishAndWrite
    // returns null.
    return new GsObjectDbIterator(repository, (GsObjectId)null);
  }

  public GsObjectDbIterator(GsRepository repository, GsObjectId treeId) throws GsException {
    this.repository = repository;
    this.treeId = treeId;

    tree = new GsTree();
    tree.setId(treeId);
    if (treeId != null) {
      tree.load(repository, treeId, false);
      sort();
    }

    // The root gets an empty name, which matches what getSelectedName reports at the root.
    tree.setName("");
    currentElement = tree;
    iterator = tree.iterator();
    // Until the first next(), the current element is the tree itself, not one of its entries.
    atRoot = false;
  }

  public void root() throws GsException {
    atRoot = true;
    currentElement = tree;
  }

  public void fireContentsChanged() {
    // No-op
  }

  public void restart() {
    // Re-sorting here puts entries added or deleted by alter back in comparator order before
    // iteration starts again.
    tree.sort(GsTreeWalk.DEFAULT_COMPARATOR);
    iterator = tree.iterator();
    if (atRoot) {
      currentElement = tree;
    }
    selectedName = null;
  }

  public void next() throws GsException {
    atRoot = false;

    // Past the last entry, the current element becomes MISSING instead of an exception being
    // thrown.
    currentElement = iterator.hasNext() ? iterator.next() : IGsTreeWalkElement.MISSING;
    selectedName = null;
  }

  @NotNull
  public IGsTreeWalkIterator createSubIterator() throws GsException {
    final IGsTreeWalkElement currentElement = get();
    if (currentElement.getType() != GsTreeWalkElementType.TREE) {
      return createEmptySubIterator();
    }

    // A tree entry gets a fresh iterator that loads the child tree by its id; any other entry type
    // gets an empty one.
    return new GsObjectDbIterator(repository, currentElement.getId());
  }

  @NotNull
  public IGsTreeWalkIterator createEmptySubIterator() throws GsException {
    return new GsObjectDbIterator(repository, (GsObjectId)null);
  }

  public void select(String name) throws GsException {
    selectedName = name;
    atRoot = false;
  }

  public String getSelectedName() {
    if (atRoot) {
      return "";
    }
    return selectedName;
  }

  /**
   * At the root with a selected name, the named entry is replaced. At the root without one, the
   * tree's own properties and name are overwritten, and restart then re-sorts. Below the root, the
   * selected entry is replaced without re-sorting.
   */
  public void alter(IGsTreeWalkElement element) throws GsException {
    if (atRoot) {
      if (selectedName != null) {
        tree.delete(selectedName);
        if (element != IGsTreeWalkElement.MISSING) {
          // Deleting the new element's name as well keeps one entry per name: altering selected
          // "a" with an element named "b" removes both "a" and any old "b", then adds "b".
          tree.delete(element.getName());
          tree.add(element);
        }

        currentElement = element;
      } else {
        final Map<String, SVNPropertyValue> treeProperties = tree.getProperties();
        treeProperties.clear();
        treeProperties.putAll(element.getProperties());

        tree.setName(element.getName());
      }

      restart();
    } else {
      tree.delete(selectedName);
      if (element != IGsTreeWalkElement.MISSING) {
        tree.delete(element.getName());
        tree.add(element);
      }

      currentElement = element;
    }
  }

  public void create() {
    // create() requires that select() was called first.
    GsAssert.assertNotNull(selectedName);

    tree.add(new GsTreeEntry(selectedName, false));
  }

  public void changePropertyValue(String propertyName, SVNPropertyValue propertyValue) throws GsException {
    // Not supported.
  }


  @NotNull
  public IGsTreeWalkElement get() {
    if (atRoot) {
      return tree;
    }

    if (selectedName == null) {
      return currentElement;
    }

    // The selected entry is looked up again on each call and cached as the current element.
    currentElement = tree.findEntry(selectedName);
    if (currentElement == null) {
      // There is no such element.
      currentElement = IGsTreeWalkElement.MISSING;
    }
    return currentElement;
  }

  public GsObjectId finishAndWrite() throws GsException {
    // A tree with no entries is not written, and null is returned in place of an id.
    if (tree.isEmpty()) {
      return null;
    }

    return tree.write(repository, true, false);
  }

  public Comparator<IGsTreeWalkElement> getComparator() {
    return IGsTreeWalkElement.DEFAULT_COMPARATOR;
  }

  public boolean hasEmptyTreesOnly() {
    return tree.isEmpty();
  }

  public void sort() {
    tree.sort(IGsTreeWalkElement.DEFAULT_COMPARATOR);
  }

  @NotNull
  public IGsTreeWalkIterator createClone() throws GsException {
    return new GsObjectDbIterator(repository, treeId);
  }

  public GsInputStreamInfo openInputStream() throws GsException {
    final GsObjectId blobId = get().getId();
    // This requires the current element to have an id.
    return GsInputStreamInfo.createBlobInputStream(repository, GsAssert.assertNotNull(blobId));
  }
}
