/*
 * Fixed-size records accessed through one RandomAccessFile, 24 bytes each, so record n starts at
 * byte 24 times n. Callers position with seekRecord or seekValue and then read or write ids and
 * 4-byte values in sequence. The entry count is the file length divided by 24, lowered past
 * trailing records whose id equals CommitId.zero(), and it changes only through updateCount or
 * that trimming at open.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.model.CommitId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class OffsetIndexFile {

  // each record: a 4-byte value followed by a 20-byte object id
  private static final int RECORD_SIZE = Constants.OBJECT_ID_LENGTH + 4;

  private final RandomAccessFile raf;

  /**
   * Count of whole records, kept at least one by the trimming when the file has any; writes do not
   * change it.
   */
  private long entryCount;

  public static OffsetIndexFile forReading(File file) {
    return new OffsetIndexFile(file, true);
  }

  public static OffsetIndexFile forWriting(File file) {
    return new OffsetIndexFile(file, false);
  }

  /**
   * In reading mode, a missing file leaves raf null and the count 0. If counting or trimming
   * fails, the file is closed and the error is passed on.
   */
  @SneakyThrows
  private OffsetIndexFile(File file, boolean logIfFileNotFound) {
    raf = openFile(file, logIfFileNotFound);
    try {
      updateCount();
      trimTrailingEmpty();
    } catch (CoreException e) {
      close();
      throw e;
    }
  }

  public long getEntryCount() {
    return entryCount;
  }

  @SneakyThrows
  public void close() {
    try {
      if (raf == null) {
        return;
      }
      raf.close();
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  @SneakyThrows
  public void seekRecord(long recordNum) {
    try {
      // The multiplication is done in long, so record numbers beyond the int range still give
      // correct offsets; record 3 starts at byte 72.
      raf.seek(((long) RECORD_SIZE) * recordNum);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  public void seekValue(long recordNum) throws CoreException {
    try {
      // Points 4 bytes into the record, past its leading field; record 3 gives offset 76, where
      // trimTrailingEmpty reads an id.
      raf.seek(RECORD_SIZE * recordNum + 4);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  public void updateCount() throws CoreException {
    if (raf == null) {
      entryCount = 0;
      return;
    }
    try {
      // Integer division drops a partial trailing record, so an 80-byte file counts as 3 records.
      entryCount = raf.length() / RECORD_SIZE;
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  @SneakyThrows
  public CommitId readId() {
    final byte[] data = new byte[Constants.OBJECT_ID_LENGTH];
    try {
      raf.readFully(data, 0, data.length);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
    return CommitId.fromBytes(data);
  }

  @SneakyThrows
  public long readValue() {
    try {
      return raf.readInt();
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  public void writeId(CommitId id) throws CoreException {
    byte[] data = new byte[Constants.OBJECT_ID_LENGTH];
    id.writeTo(data, 0);
    try {
      raf.write(data);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  public void writeValue(long value) throws CoreException {
    try {
      // Only the low 32 bits are written, and readValue sign-extends them, so only values within
      // the int range read back unchanged.
      raf.writeInt((int) value);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  /**
   * Lowers the count, never the file length, while the id of the last counted record equals
   * CommitId.zero(), and it always keeps one record counted. With 4 records whose last two ids
   * match, the count ends at 2.
   */
  private void trimTrailingEmpty() throws CoreException {
    if (raf == null) {
      return;
    }
    if (entryCount == 0) {
      return;
    }
    seekValue(entryCount - 1);
    CommitId blobId = readId();
    while (blobId.equals(CommitId.zero()) && entryCount > 1) {
      entryCount--;
      seekValue(entryCount - 1);
      blobId = readId();
    }
  }

  @SneakyThrows
  private RandomAccessFile openFile(File file, boolean logIfFileNotFound) {
    try {
      if (logIfFileNotFound && !file.exists()) {
        return null;
      }
      // The flag selects the mode: true opens for reading, false opens for writing.
      return logIfFileNotFound ? SVNFileUtil.openRAFileForReading(file) : SVNFileUtil.openRAFileForWriting(file, false);
    } catch (SVNException e) {
      throw CoreException.wrap(e);
    }
  }

}
