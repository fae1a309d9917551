/*
 * Turns the enter and leave callbacks of a two-sided tree walk, where side 0 holds the old tree
 * and side 1 the new, into typed callbacks: add, delete or open for files and directories, close
 * on leave, and unsupported for anything else. The full path of the current element is tracked
 * across calls by appending the name on enter and dropping the last segment on leave, so enter and
 * leave must arrive in nested pairs. After a directory is reported deleted, deletions beneath it
 * are swallowed, so subclasses see one deleteDir for the subtree. A change between file-like and
 * tree-like type becomes a delete of the old element followed by an add of the new one.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;
import com.miratra.svngitkit.core.operations.IGsTreeWalkHandler;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;

/**
 * Walks through changes. For each change calls according method depending on old and new type of object.
 */
public abstract class GsAbstractDiffHandler implements IGsTreeWalkHandler {

  /**
   * Starts at the constructor's prefix; enter appends one segment and leave removes one.
   */
  private String currentPath;
  /**
   * Path last reported through deleteDir; it is only replaced when another directory is deleted.
   */
  private String currentDeletedDirectory;

  protected abstract void openDir(String path, String name, IGsTreeWalk treeWalk,
                                  IGsTreeWalkElement oldElement,
                                  IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void openFile(String path, String name, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement,
                                  IGsTreeWalkElement newElement) throws GsException, IOException, SVNException;
  protected abstract void addDir(String path, String name, IGsTreeWalk treeWalk,
                                 IGsTreeWalkElement oldElement,
                                 IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void addFile(String path, String name, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement,
                                 IGsTreeWalkElement newElement) throws GsException, SVNException, IOException;
  protected abstract void deleteDir(String path, String name, IGsTreeWalk treeWalk,
                                    IGsTreeWalkElement oldElement,
                                    IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void deleteFile(String path, String name, IGsTreeWalk treeWalk,
                                    IGsTreeWalkElement oldElement,
                                    IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void fileDirMismatch(String path, String name, IGsTreeWalk treeWalk,
                                          IGsTreeWalkElement oldElement,
                                          IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void closeDir(String path, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;
  protected abstract void closeFile(String path, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) throws GsException, SVNException, IOException;
  protected abstract void unsupported(String path, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) throws IOException, SVNException, GsException;

  public GsAbstractDiffHandler(@Nullable String prefix) {
    // A null prefix starts the walk at the root, held as the empty string.
    currentPath = prefix == null ? "" : prefix;
  }

  @Override
  public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
    IGsTreeWalkElement oldElement = treeWalk.get(0);
    IGsTreeWalkElement newElement = treeWalk.get(1);
    // For an added element the old side is missing, so the name comes from the new side.
    String name = oldElement.isMissing() ? newElement.getName() : oldElement.getName();
    currentPath = GsPathUtil.concat(currentPath, name);
    // When both sides are missing, none of the three checks match and the element goes to
    // unsupported.
    if (isDeleted(oldElement, newElement)) {
      deleted(currentPath, name, treeWalk, oldElement, newElement);
    } else if (isAdded(oldElement, newElement)) {
      added(currentPath, name, treeWalk, oldElement, newElement);
    } else if (isModified(oldElement, newElement)) {
      modified(currentPath, name, treeWalk, oldElement, newElement);
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  @Override
  public void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
    // The parent is restored before the checks, so close callbacks receive the enclosing
    // directory's path rather than the element's own path.
    currentPath = GsPathUtil.getParent(currentPath);
    IGsTreeWalkElement oldElement = treeWalk.get(0);
    IGsTreeWalkElement newElement = treeWalk.get(1);
    // Deleted elements get no close callback. Added and modified ones are closed according to the
    // type of their new side.
    if (isDeleted(oldElement, newElement)) {
    } else if (isAdded(oldElement, newElement)) {
      close(currentPath, treeWalk, oldElement, newElement);
    } else if (isModified(oldElement, newElement)) {
      close(currentPath, treeWalk, oldElement, newElement);
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  private void close(String path, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement)
          throws IOException, SVNException, GsException {
    GsTreeWalkElementType newType = newElement.getType();
    if (newType.isFileLike()) {
      closeFile(path, treeWalk, oldElement, newElement);
    } else if (newType.isTreeLike()) {
      closeDir(path, treeWalk, oldElement, newElement);
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  private void deleted(String path, String name, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement,
                       IGsTreeWalkElement newElement) throws IOException, SVNException, GsException {
    // Only the most recently deleted directory is remembered, so this filter covers only elements
    // under that one directory.
    if (currentDeletedDirectory != null && GsPathUtil.isAncestor(path, currentDeletedDirectory, false)) {
      // contents of an already deleted directory are not reported separately
      return;
    }
    GsTreeWalkElementType oldType = oldElement.getType();
    if (oldType.isFileLike()) {
      deleteFile(path, name, treeWalk, oldElement, newElement);
    } else if (oldType.isTreeLike()) {
      deleteDir(path, name, treeWalk, oldElement, newElement);
      // Recorded after deleteDir, so the directory itself is reported while its descendants,
      // entered next, are caught by the check above.
      currentDeletedDirectory = path;
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  private void added(String path, String name, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement,
                     IGsTreeWalkElement newElement) throws IOException, SVNException, GsException {
    GsTreeWalkElementType newType = newElement.getType();
    if (newType.isFileLike()) {
      addFile(path, name, treeWalk, oldElement, newElement);
    } else if (newType.isTreeLike()) {
      addDir(path, name, treeWalk, oldElement, newElement);
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  private void modified(String path, String name, IGsTreeWalk treeWalk, IGsTreeWalkElement oldElement,
                        IGsTreeWalkElement newElement) throws GsException, IOException, SVNException {
    GsTreeWalkElementType oldType = oldElement.getType();
    GsTreeWalkElementType newType = newElement.getType();
    // Example: file "a" becoming directory "a" yields deleteFile then addDir for the same path,
    // each with MISSING on the other side. A directory becoming a file yields deleteDir then
    // addFile, and it also records this path as the deleted directory.
    if (oldType.isFileLike() != newType.isFileLike() || oldType.isTreeLike() != newType.isTreeLike()) {
      deleted(path, name, treeWalk, oldElement, IGsTreeWalkElement.MISSING);
      added(path, name, treeWalk, IGsTreeWalkElement.MISSING, newElement);
      return;
    }
    if (oldType.isFileLike()) {
      openFile(path, name, treeWalk, oldElement, newElement);
    } else if (oldType.isTreeLike()) {
      openDir(path, name, treeWalk, oldElement, newElement);
    } else {
      unsupported(currentPath, treeWalk, oldElement, newElement);
    }
  }

  /**
   * The three predicates are mutually exclusive; both sides missing matches none of them.
   */
  private boolean isAdded(IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) {
    return oldElement.isMissing() && !newElement.isMissing();
  }

  private boolean isDeleted(IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) {
    return !oldElement.isMissing() && newElement.isMissing();
  }

  private boolean isModified(IGsTreeWalkElement oldElement, IGsTreeWalkElement newElement) {
    return !oldElement.isMissing() && !newElement.isMissing();
  }
}
