/*
 * Base DeltaEditor whose callbacks all do nothing, so a subclass overrides only the events it
 * needs and inherits no-ops for the rest. closeEdit and textDeltaChunk return null, meaning no
 * commit info and no stream to write delta data into. Callers of a subclass that keeps these
 * defaults must accept null.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.io.OutputStream;

import com.miratra.svngitkit.core.remote.BranchBinding;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class EmptyEditor implements DeltaEditor {

  @Override
  public void openRoot(long revision) {
    // noop
  }

  @Override
  public void absentDir(String path) {
    // noop
  }

  @Override
  public void absentFile(String path) {
    // noop
  }

  @Override
  public void abortEdit() {
    // noop
  }

  @Override
  public void visitFile(BranchBinding remote, String path, long rev) {
    // noop
  }

  @Override
  public void visitDir(BranchBinding remote, long rev) {
    // noop
  }

  @Override
  public void finishEdit() {
    // noop
  }

  @Override
  public void visitRoot(BranchBinding remote) {
    // noop
  }

  @Override
  public void targetRevision(long revision) {
    // noop
  }

  @Override
  public void deleteEntry(String path, long revision) {
    // noop
  }

  @Override
  public void addDir(String path, String copyFromPath, long copyFromRevision) {
    // noop
  }

  @Override
  public void openDir(String path, long revision) {
    // noop
  }

  @Override
  public void changeDirProperty(String path, SVNPropertyValue value) {
    // noop
  }

  @Override
  public void closeDir() {
    // noop
  }

  @Override
  public void addFile(String path, String copyFromPath, long copyFromRevision) {
    // noop
  }

  @Override
  public void openFile(String path, long revision) {
    // noop
  }

  @Override
  public void changeFileProperty(String path, String propertyName, SVNPropertyValue value) {
    // noop
  }

  @Override
  public void closeFile(String path, String textChecksum) {
    // noop
  }

  @Override
  public SVNCommitInfo closeEdit() {
    // A subclass that needs to report a commit result has to override this; the default yields
    // null.
    return null;
  }

  @Override
  public void applyTextDelta(String path, String baseChecksum) {
    // noop
  }

  @Override
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    // Null means no output stream is offered for the diff window, so this editor does not consume
    // the chunk's data.
    return null;
  }

  @Override
  public void textDeltaEnd(String path) {
    // noop
  }

  @Override
  public void flush() {
    // noop
  }

}
