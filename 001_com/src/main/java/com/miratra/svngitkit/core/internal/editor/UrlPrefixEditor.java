/*
 * Wraps another DeltaEditor and forwards every call unchanged, except the three add operations
 * that carry a copy source: addEntry, addDir and addFile. For those, a non-null copy source is
 * first checked to lie under the configured URL prefix, then replaced by its path relative to that
 * prefix before the delegate sees it. A null copy source, as in a plain add without history,
 * passes through untouched. The prefix is fixed at construction and the editor keeps no other
 * state.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exceptions.KitException;
import com.miratra.svngitkit.core.exceptions.RevisionException;
import com.miratra.svngitkit.core.model.RepositoryPath;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class UrlPrefixEditor implements DeltaEditor {

  /**
   * Base against which copy sources are validated and made relative; all three add operations use
   * the same value.
   */
  private final String urlPrefix;
  private final DeltaEditor delegate;

  public UrlPrefixEditor(DeltaEditor delegate, String urlPrefix) {
    this.urlPrefix = urlPrefix;
    this.delegate = delegate;
  }

  @Override
  public void addEntry(@NotNull RepositoryPath path, @Nullable String eventUrl, long revision) throws KitException {
    // Only the copy source is rewritten; path and revision are passed on as given.
    if (eventUrl != null) {
      // The check runs before getRelativePath, so a source outside the prefix is reported with a
      // message naming both values instead of being made relative to an unrelated base.
      Preconditions.check(
          PathUtil.isChild(eventUrl, urlPrefix, false),
          "Copy-from path " + eventUrl + " is not a child of an url prefix " + urlPrefix);
      // The delegate receives only the part of the location below the prefix, so it works with a
      // path relative to the prefix rather than the full URL.
      eventUrl = PathUtil.getRelativePath(urlPrefix, eventUrl);
    }
    delegate.addEntry(path, eventUrl, revision);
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
  public void setTarget(@NotNull RepositoryPath path) throws KitException {
    delegate.setTarget(path);
  }

  @Override
  public void targetRevision(long revision) throws RevisionException, SVNException {
    delegate.targetRevision(revision);
  }

  @Override
  public void openRoot(long revision) throws KitException, IOException, SVNException {
    delegate.openRoot(revision);
  }

  @Override
  public void deleteEntry(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    // A deletion names only a path and a revision, so nothing here is made relative.
    delegate.deleteEntry(path, revision);
  }

  @Override
  public void absentDir(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.absentDir(path);
  }

  @Override
  public void absentFile(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.absentFile(path);
  }

  @Override
  public void addDir(@NotNull String path, @Nullable String eventUrl, long revision) throws KitException, IOException, SVNException {
    // Same check and rewrite as addEntry, applied to a copied directory; the revision is forwarded
    // unchanged.
    if (eventUrl != null) {
      Preconditions.check(
          PathUtil.isChild(eventUrl, urlPrefix, false),
          "Copy-from path " + eventUrl + " is not a child of an url prefix " + urlPrefix);
      eventUrl = PathUtil.getRelativePath(urlPrefix, eventUrl);
    }

    delegate.addDir(path, eventUrl, revision);
  }

  @Override
  public void openDir(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    // Opening an existing directory carries no copy source, so it is forwarded without any prefix
    // handling.
    delegate.openDir(path, revision);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws KitException, IOException, SVNException {
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void closeDir() throws KitException, IOException, SVNException {
    delegate.closeDir();
  }

  @Override
  public void addFile(@NotNull String path, @Nullable String eventUrl, long revision) throws KitException, IOException, SVNException {
    // Same check and rewrite as addEntry and addDir, applied to a copied file.
    if (eventUrl != null) {
      Preconditions.check(
          PathUtil.isChild(eventUrl, urlPrefix, false),
          "Copy-from path " + eventUrl + " is not a child of an url prefix " + urlPrefix);
      eventUrl = PathUtil.getRelativePath(urlPrefix, eventUrl);
    }

    delegate.addFile(path, eventUrl, revision);
  }

  @Override
  public void openFile(@NotNull String path, long revision) throws KitException, IOException, SVNException {
    delegate.openFile(path, revision);
  }

  @Override
  public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) throws KitException, IOException, SVNException {
    delegate.changeFileProperty(path, name, value);
  }

  @Override
  public void closeFile(@NotNull String path, @Nullable String textChecksum) throws KitException, IOException, SVNException {
    delegate.closeFile(path, textChecksum);
  }

  @Override
  public SVNCommitInfo closeEdit() throws KitException, IOException, SVNException {
    return delegate.closeEdit();
  }

  @Override
  public void abortEdit() throws KitException, IOException, SVNException {
    delegate.abortEdit();
  }

  @Override
  public void applyTextDelta(@NotNull String path, String baseChecksum) throws KitException, IOException, SVNException {
    delegate.applyTextDelta(path, baseChecksum);
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws KitException, IOException, SVNException {
    return delegate.textDeltaChunk(path, diffWindow);
  }

  @Override
  public void textDeltaEnd(@NotNull String path) throws KitException, IOException, SVNException {
    delegate.textDeltaEnd(path);
  }

  @Override
  public void finishTargets() throws KitException {
    delegate.finishTargets();
  }
}
