/*
 * Index edit that points one path at a blob that is already written. It fills the entry with the
 * given length, the file's modification time read at apply time, the regular-file mode and the
 * blob id; addToIndex in GitBridgeUtils hands it to a DirCacheEditor.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

import com.miratra.svngitkit.core.model.CommitId;

final class DirCacheFileEdit extends DirCacheEditor.PathEdit {
  final long length;
  final File file;
  final CommitId blobId;

  DirCacheFileEdit(String filePath, long fileSize, File file, CommitId blobId) {
    super(filePath);
    this.length = fileSize;
    this.file = file;
    this.blobId = blobId;
  }

  @Override
  public void apply(DirCacheEntry ent) {
    ent.setLength(length);
    ent.setLastModified(file.lastModified());
    ent.setFileMode(FileMode.REGULAR_FILE);
    ent.setObjectId(blobId.toObjectId());
  }

}
