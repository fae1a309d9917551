/*
 * Editor hook that marks a lock through directory properties on the root opened by an edit. begin
 * looks up lockPath at HEAD and records the result through SyncContext.recordLock, closing the
 * session afterwards. When the root is opened, writeLockProperties either clears the single lock
 * property, or removes every existing lock property read at lockRevision and adds one named after
 * this token, holding a timestamp. The repository is opened lazily from the parent's provider and
 * then reused.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.error.CoreException;
import com.miratra.svngitkit.core.error.OperationException;
import com.miratra.svngitkit.core.internal.editor.DeltaEditor;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.EditorHook;
import com.miratra.svngitkit.core.model.Mode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.ProductInfo;

class LockMarker implements EditorHook {

  final SyncContext parent;

  private final String lockName;
  private final CommitId lockToken;
  private final Mode lockPath;
  private final long lockRevision;

  private SVNRepository repository;

  LockMarker(SyncContext parent, CommitId lockToken, Mode lockPath, long lockRevision) {
    this.parent = parent;
    // Per-token properties extend this name with ":" and the token, for example
    // "<prefix>:lock:<token>".
    this.lockName = ProductInfo.get().getPropertyPrefix() + ":lock";
    this.lockToken = lockToken;
    this.lockPath = lockPath;
    this.lockRevision = lockRevision;
  }

  private SVNRepository getRepository() {
    if (repository == null) {
      repository = parent.provider.openRepository();
    }
    return repository;
  }

  private void writeLockProperties(DeltaEditor feed, String path, SVNRepository repo, boolean isCommit) throws CoreException, IOException, SVNException {
    // The protocol check runs first, so the capability query is only made for non-file
    // repositories.
    if (isFileProtocol(repo) || !supportsInheritedProps(repo)) {
      // file repository or no inherited properties: clear the lock property
      feed.changeDirProperty(lockName, null);
    } else {
      if (isCommit) {
        // clean up lock records
        final SVNProperties props = new SVNProperties();
        // With a null entry handler, getDir is used only to fill props with the directory's
        // properties at lockRevision.
        repo.getDir(path, lockRevision, props, (ISVNDirEntryHandler) null);
        for (Map.Entry<String, SVNPropertyValue> prop : props.asMap().entrySet()) {
          final String key = prop.getKey();
          // Matches the bare lock property and any token-specific one, so records from other
          // tokens are removed as well.
          final boolean lockProp = key.startsWith(lockName + ":") || key.equals(lockName);
          if (lockProp) {
            feed.changeDirProperty(key, null);
          }
        }
      }

      // Local time, millisecond precision, no zone. A new formatter is made on each call.
      final String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
      feed.changeDirProperty(lockName + ":" + lockToken, SVNPropertyValue.create(date));
    }
  }

  private boolean isFileProtocol(SVNRepository repository) {
    return "file".equals(repository.getLocation().getProtocol());
  }

  private boolean supportsInheritedProps(SVNRepository repository) throws SVNException {
    return repository.hasCapability(SVNCapability.INHERITED_PROPS);
  }

  @Override
  public boolean begin(DeltaEditor feed) throws OperationException, SVNException {
    final SVNRepository repository = getRepository();
    try {
      final SVNDirEntry conflict = repository.info(lockPath.getPath(), SVNRevision.HEAD.getNumber());
      SyncContext.recordLock(parent, conflict, lockPath, lockRevision);
      return true;
    } finally {
      // The session is closed even when the lookup or recordLock throws; the cached repository
      // object is kept for later callbacks.
      repository.closeSession();
    }
  }

  @Override
  public void onAddDirectory(DeltaEditor feed, String path) {
  }

  @Override
  public void onOpenDirectory(DeltaEditor feed, String path) {
  }

  @Override
  public void onDeleteEntry(DeltaEditor feed, String path) {
  }

  @Override
  public void onOpenRoot(DeltaEditor feed, String path) throws CoreException, IOException, SVNException {
    // Always takes the cleanup branch, so old lock records at lockRevision are cleared before the
    // new one is added.
    writeLockProperties(feed, path, getRepository(), true);
  }

  @Override
  public void onAddFile(DeltaEditor feed, String path) {
  }

  @Override
  public void onOpenFile(DeltaEditor feed, String path) {
  }

  @Override
  public void onCloseFile(DeltaEditor feed, String path) {
  }

  @Override
  public void onCloseDirectory(DeltaEditor feed, String path) {
  }

}
