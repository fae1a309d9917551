/*
 * Adapts a DeltaEditor to SVNKit's ISVNEditor so that an SVN edit drive can feed it. Each callback
 * passes its arguments to the delegate, except that copy-from paths are normalized first. A
 * GitKitException or IOException is turned into an SVNException through handleError, while other
 * runtime exceptions pass through unchanged. Cancellation keeps its own SVN error code, so the
 * caller can tell it apart from other failures.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.io.IOException;
import java.io.OutputStream;

import com.miratra.svngitkit.core.exceptions.CancelledException;
import com.miratra.svngitkit.core.exceptions.GitKitException;
import com.miratra.svngitkit.core.internal.PathUtil;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

public class ErrorWrappingEditor implements ISVNEditor {

  /**
   * Receives every callback; the wrapper holds no other state.
   */
  private final DeltaEditor delegate;

  public ErrorWrappingEditor(DeltaEditor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void targetRevision(long revision) throws SVNException {
    try {
      delegate.targetRevision(revision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void openRoot(long revision) throws SVNException {
    try {
      delegate.openRoot(revision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void deleteEntry(String path, long revision) throws SVNException {
    try {
      delegate.deleteEntry(path, revision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void absentDir(String path) throws SVNException {
    try {
      delegate.absentDir(path);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void absentFile(String path) throws SVNException {
    try {
      delegate.absentFile(path);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    // A null copy-from path means the directory has no copy source and is passed on as null;
    // otherwise PathUtil normalizes it before the delegate sees it.
    if (copyFromPath != null) {
      copyFromPath = PathUtil.normalize(copyFromPath);
    }
    try {
      delegate.addDir(path, copyFromPath, copyFromRevision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void openDir(String path, long revision) throws SVNException {
    try {
      delegate.openDir(path, revision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void changeDirProperty(String path, SVNPropertyValue value) throws SVNException {
    try {
      delegate.changeDirProperty(path, value);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void closeDir() throws SVNException {
    try {
      delegate.closeDir();
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    // Same normalization as in addDir, applied to added files.
    if (copyFromPath != null) {
      copyFromPath = PathUtil.normalize(copyFromPath);
    }
    try {
      delegate.addFile(path, copyFromPath, copyFromRevision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void openFile(String path, long revision) throws SVNException {
    try {
      delegate.openFile(path, revision);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void changeFileProperty(String path, String propertyName, SVNPropertyValue value) throws SVNException {
    try {
      delegate.changeFileProperty(path, propertyName, value);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void closeFile(String path, String textChecksum) throws SVNException {
    try {
      delegate.closeFile(path, textChecksum);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public SVNCommitInfo closeEdit() throws SVNException {
    try {
      return delegate.closeEdit();
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
    // Reached only when handleError returns without throwing, for example in an override; the edit
    // then yields no commit info.
    return null;
  }

  @Override
  public void abortEdit() throws SVNException {
    try {
      delegate.abortEdit();
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public void applyTextDelta(String path, String baseChecksum) throws SVNException {
    try {
      delegate.applyTextDelta(path, baseChecksum);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  @Override
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
    try {
      return delegate.textDeltaChunk(path, diffWindow);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
    // Same fallback: a null stream when handleError does not throw.
    return null;
  }

  @Override
  public void textDeltaEnd(String path) throws SVNException {
    try {
      delegate.textDeltaEnd(path);
    } catch (GitKitException | IOException e) {
      handleError(e);
    }
  }

  /**
   * Protected so that a subclass can change how errors are mapped. A CancelledException becomes an
   * SVNCancelException with the CANCELLED code; any other exception is wrapped with the UNKNOWN
   * code, keeps the original as its cause, and is handed to SVNErrorManager.error, which raises it
   * as an SVNException.
   */
  protected void handleError(Exception e) throws SVNException {
    if (e instanceof CancelledException) {
      throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
    }
    SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.DEFAULT);
  }

}
