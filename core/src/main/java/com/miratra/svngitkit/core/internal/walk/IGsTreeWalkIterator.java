package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Iterates over the entries of one tree level. Before the first next() get() returns the tree
 * itself; past the last entry it returns IGsTreeWalkElement.MISSING. select(name) positions the
 * iterator on a named entry (which may not exist yet) for create, alter and property changes.
 */
public interface IGsTreeWalkIterator {
  /**
   * A tree without entries: get() is always MISSING and changes are ignored.
   */
  IGsTreeWalkIterator EMPTY_ITERATOR = new IGsTreeWalkIterator() {
    public void root() {
    }

    public void fireContentsChanged() {
    }

    public void restart() {
    }

    public void next() {
    }

    @NotNull
    public IGsTreeWalkIterator createSubIterator() {
      return this;
    }

    @NotNull
    public IGsTreeWalkIterator createEmptySubIterator() {
      return this;
    }

    public void select(String name) {
    }

    public String getSelectedName() {
      return null;
    }

    public void alter(IGsTreeWalkElement element) {
    }

    public void create() {
    }

    public void changePropertyValue(String propertyName, SVNPropertyValue propertyValue) {
    }

    @NotNull
    public IGsTreeWalkElement get() {
      return IGsTreeWalkElement.MISSING;
    }

    public GsObjectId finishAndWrite() {
      return null;
    }

    public Comparator<IGsTreeWalkElement> getComparator() {
      return IGsTreeWalkElement.DEFAULT_COMPARATOR;
    }

    public boolean hasEmptyTreesOnly() {
      return true;
    }

    public void sort() {
    }

    @NotNull
    public IGsTreeWalkIterator createClone() {
      return this;
    }

    public GsInputStreamInfo openInputStream() {
      return GsInputStreamInfo.DUMMY_IN;
    }
  };

  void root() throws GsException;

  void fireContentsChanged() throws GsException;

  void restart();

  void next() throws GsException;

  @NotNull
  IGsTreeWalkIterator createSubIterator() throws GsException;

  @NotNull
  IGsTreeWalkIterator createEmptySubIterator() throws GsException;

  void select(String name) throws GsException;

  String getSelectedName();

  void alter(IGsTreeWalkElement element) throws GsException;

  void create() throws GsException;

  void changePropertyValue(String propertyName, SVNPropertyValue propertyValue) throws GsException;

  @NotNull
  IGsTreeWalkElement get() throws GsException;

  /**
   * Writes the tree of this level and returns its id (null when nothing was written).
   */
  GsObjectId finishAndWrite() throws GsException;

  Comparator<IGsTreeWalkElement> getComparator();

  boolean hasEmptyTreesOnly() throws GsException;

  void sort();

  @NotNull
  IGsTreeWalkIterator createClone() throws GsException;

  GsInputStreamInfo openInputStream() throws GsException;
}
