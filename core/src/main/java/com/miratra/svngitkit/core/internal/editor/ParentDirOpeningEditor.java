/*
 * Adapts an ISVNEditor so it can be driven as a DeltaEditor. Most calls are forwarded directly,
 * while openPath expands a full repository path into one openDir call per ancestor directory,
 * followed by one for the path itself. openEdit, setTarget, addEntry and finishTargets are
 * accepted and ignored, so only the wrapped editor's own operations reach it. The wrapped editor
 * stays reachable through getDelegate.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.model.RepositoryPath;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class ParentDirOpeningEditor implements DeltaEditor, ISVNEditor {

  private final ISVNEditor delegate;

  public ParentDirOpeningEditor(ISVNEditor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void openPath(@NotNull RepositoryPath path, long revision) throws SVNException {
    // Example: a/b/c opens a, then a/b, then a/b/c, all at the same revision; an empty path skips
    // the loop and opens only the empty path.
    final String p = path.getPath();
    // open every parent directory first, then the path itself
    for (int i = 1; i < p.length(); i++) {
      // Scanning from index 1 means a leading slash never produces an openDir for an empty prefix;
      // /a/b opens /a and then /a/b.
      if (p.charAt(i) == '/') {
        openDir(p.substring(0, i), revision);
      }
    }
    // No closeDir is issued here, so every directory this method opens stays open for the caller
    // to close in turn.
    openDir(p, revision);
  }


  /**
   * Not forwarded; the wrapped editor is first reached through targetRevision or openRoot.
   */
  @Override
  public void openEdit() {
  }

  @Override
  public void setTarget(@NotNull RepositoryPath path) {
  }

  @Override
  public void targetRevision(long revision) throws SVNException {
    delegate.targetRevision(revision);
  }

  @Override
  public void openRoot(long revision) throws SVNException {
    delegate.openRoot(revision);
  }

  /**
   * Not forwarded, so an entry added through this method never reaches the wrapped editor;
   * additions reach it through addDir and addFile.
   */
  @Override
  public void addEntry(@NotNull RepositoryPath path, @Nullable String eventUrl, long revision) {
  }

  @Override
  public void deleteEntry(@NotNull String path, long revision) throws SVNException {
    delegate.deleteEntry(path, revision);
  }

  @Override
  public void absentDir(@NotNull String path) throws SVNException {
    delegate.absentDir(path);
  }

  @Override
  public void absentFile(@NotNull String path) throws SVNException {
    delegate.absentFile(path);
  }

  @Override
  public void addDir(@NotNull String path, @Nullable String eventUrl, long revision) throws SVNException {
    delegate.addDir(path, eventUrl, revision);
  }

  @Override
  public void openDir(@NotNull String path, long revision) throws SVNException {
    delegate.openDir(path, revision);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException {
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void closeDir() throws SVNException {
    delegate.closeDir();
  }

  @Override
  public void addFile(@NotNull String path, @Nullable String eventUrl, long revision) throws SVNException {
    delegate.addFile(path, eventUrl, revision);
  }

  @Override
  public void openFile(@NotNull String path, long revision) throws SVNException {
    delegate.openFile(path, revision);
  }

  @Override
  public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) throws SVNException {
    delegate.changeFileProperty(path, name, value);
  }

  @Override
  public void closeFile(@NotNull String path, @Nullable String textChecksum) throws SVNException {
    delegate.closeFile(path, textChecksum);
  }

  @Override
  public SVNCommitInfo closeEdit() throws SVNException {
    return delegate.closeEdit();
  }

  @Override
  public void abortEdit() throws SVNException {
    delegate.abortEdit();
  }

  @Override
  public void applyTextDelta(@NotNull String path, String baseChecksum) throws SVNException {
    delegate.applyTextDelta(path, baseChecksum);
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) throws SVNException {
    return delegate.textDeltaChunk(path, diffWindow);
  }

  @Override
  public void textDeltaEnd(@NotNull String path) throws SVNException {
    delegate.textDeltaEnd(path);
  }

  @Override
  public void finishTargets() {
  }

  /**
   * Exposes the wrapped editor so callers can reach it directly after wrapping.
   */
  public ISVNEditor getDelegate() {
    return delegate;
  }
}
