/*
 * Wraps another DeltaEditor and forwards every call to it unchanged, except that openRoot and
 * openDir first pass their revision through resolveRevision. That method builds a lookup key from
 * the path, optionally prefixed with basePath, and keeps the revision only when the key falls
 * under excludePrefix or is a registered path, substituting -1 otherwise. Registration and the
 * three setters only change state that is read later, so they affect the next openRoot or openDir
 * call and do not change revisions already forwarded.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exceptions.KitException;
import com.miratra.svngitkit.core.exceptions.RevisionException;
import com.miratra.svngitkit.core.model.RepositoryPath;
import com.miratra.svngitkit.core.internal.PathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathFilterEditor implements DeltaEditor {

  private final DeltaEditor delegate;
  /**
   * Registered keys, stored in PathUtil.normalize form and matched in resolveRevision by exact
   * string equality; registering the same path twice leaves one entry because this is a set.
   */
  private final Set<String> allowedPaths;
  /**
   * Prefix joined in front of the incoming path when inclusive is false; null is treated as an
   * empty base.
   */
  private String basePath;
  /**
   * When true, the incoming path is used as the key as it is and basePath is ignored; defaults to
   * false.
   */
  private boolean inclusive;
  /**
   * When non-null, any key under this prefix keeps its revision whether or not it is registered;
   * null disables this check.
   */
  private String excludePrefix;

  public PathFilterEditor(DeltaEditor delegate) {
    this.delegate = delegate;
    this.allowedPaths = new HashSet<String>();
  }

  /**
   * addPath and includePath both normalize and add to the same set, so either one registers a key
   * in the same way.
   */
  public void addPath(String path) {
    path = PathUtil.normalize(path);
    allowedPaths.add(path);
  }

  public void includePath(String path) {
    path = PathUtil.normalize(path);
    allowedPaths.add(path);
  }

  @Override
  public void addEntry(@NotNull RepositoryPath path, @Nullable String eventUrl, long revision) throws KitException {
    delegate.addEntry(path, eventUrl, revision);
  }

  @Override
  public void closeDir() throws KitException, IOException, SVNException {
    delegate.closeDir();
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws KitException, IOException, SVNException {
    return delegate.textDeltaChunk(path, diffWindow);
  }

  @Override
  public void closeFile(@NotNull String path, @Nullable String textChecksum) throws KitException, IOException, SVNException {
    delegate.closeFile(path, textChecksum);
  }

  @Override
  public void deleteEntry(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    delegate.deleteEntry(path, revision);
  }

  @Override
  public void absentFile(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.absentFile(path);
  }

  @Override
  public void changeFileProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) throws KitException, IOException, SVNException {
    delegate.changeFileProperty(path, name, value);
  }

  @Override
  public void openDir(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    // Only directory opens are filtered; openFile, addDir and the other calls reach the delegate
    // with their original revision.
    revision = resolveRevision(path, revision);
    delegate.openDir(path, revision);
  }

  @Override
  public SVNCommitInfo closeEdit() throws KitException, IOException, SVNException {
    return delegate.closeEdit();
  }

  @Override
  public void openFile(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    delegate.openFile(path, revision);
  }

  @Override
  public void targetRevision(long revision) throws RevisionException, SVNException {
    delegate.targetRevision(revision);
  }

  @Override
  public void setTarget(@NotNull RepositoryPath path) throws KitException {
    delegate.setTarget(path);
  }

  @Override
  public void textDeltaEnd(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.textDeltaEnd(path);
  }

  @Override
  public void openPath(@NotNull RepositoryPath path, long revision) throws KitException, SVNException {
    delegate.openPath(path, revision);
  }

  @Override
  public void openEdit() throws KitException {
    delegate.openEdit();
  }

  @Override
  public void openRoot(long revision) throws KitException, IOException, SVNException {
    // The root is looked up with an empty path, so the key is the empty string when inclusive, or
    // basePath joined with an empty path otherwise.
    revision = resolveRevision("", revision);
    delegate.openRoot(revision);
  }

  @Override
  public void addFile(@NotNull String path, @Nullable String eventUrl, long revision) throws KitException, IOException, SVNException {
    delegate.addFile(path, eventUrl, revision);
  }

  @Override
  public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) throws KitException, IOException, SVNException {
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void finishTargets() throws KitException {
    delegate.finishTargets();
  }

  @Override
  public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) throws KitException, IOException, SVNException {
    delegate.applyTextDelta(path, baseChecksum);
  }

  @Override
  public void absentDir(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.absentDir(path);
  }

  @Override
  public void abortEdit() throws KitException, IOException, SVNException {
    delegate.abortEdit();
  }

  @Override
  public void addDir(@NotNull String path, @Nullable String eventUrl, long revision) throws KitException, IOException, SVNException {
    delegate.addDir(path, eventUrl, revision);
  }

  // Keeps the revision only for paths under the exclude prefix or for registered paths; otherwise -1.
  private long resolveRevision(String path, long revision) {
    // Example: with inclusive false, basePath null and path docs, the key is built by appending
    // docs to an empty base; with inclusive true the key is just docs.
    String o = inclusive ? path : PathUtil.append(basePath == null ? "" : basePath, path);
    // This check runs before the revision test, so a path under the exclude prefix keeps even a
    // revision of -1.
    if (excludePrefix != null && PathUtil.isChild(o, excludePrefix, false)) {
      return revision;
    }

    // Example: revision 7 stays 7 for a registered key and becomes -1 for an unregistered one; an
    // incoming -1 stays -1 even when the key is registered.
    return revision != -1L && allowedPaths.contains(o) ? revision : -1L;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public void setInclusive(boolean inclusive) {
    this.inclusive = inclusive;
  }

  public void setExcludePrefix(String excludePrefix) {
    this.excludePrefix = excludePrefix;
  }
}
