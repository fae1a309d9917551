/*
 * Stores a revision-to-hash map as a flat file of fixed-size records, each a 4-byte revision
 * followed by a raw object hash, all read and written through one RandomAccessFile. Callers move
 * the shared file pointer with seekRevision or seekHash, then call the matching read or write
 * method. Each read or write advances the pointer, so after seekRevision a readRevision followed
 * by readHash reads one whole record. Opening counts the whole records in the file, then drops
 * trailing records whose hash is all zeros from that count.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class GsRevMapDb {

  /**
   * JGit's object id is 20 bytes, so a record is 24 bytes; record 2 starts at byte 48 and its hash
   * starts at byte 52.
   */
  private static final int RECORD_SIZE = 4 + Constants.OBJECT_ID_LENGTH; // revision + hash
  /**
   * Null only when the map is opened for reading and the file does not exist; the record count is
   * then 0.
   */
  @Nullable
  private final RandomAccessFile revMapDbRandomAccessFile;
  /**
   * Counts whole records only: a 50-byte file holds 2 records, and the 2 leftover bytes are
   * ignored.
   */
  private long recordsCount;

  @NotNull
  public static GsRevMapDb openForReading(File revMapDbFile) throws GsException {
    return new GsRevMapDb(revMapDbFile, true);
  }

  @NotNull
  public static GsRevMapDb openForWriting(File revMapDbFile) throws GsException {
    return new GsRevMapDb(revMapDbFile, false);
  }

  private GsRevMapDb(File revMapDbFile, boolean readOnly) throws GsException {
    revMapDbRandomAccessFile = openRevMapDb(revMapDbFile, readOnly);
    // If counting or trimming fails, the file is closed before the exception is rethrown, so the
    // handle does not outlive the failed constructor.
    try {
      updateRecordsCount();
      trim();
    } catch (GsException e) {
      close();
      throw e;
    }
  }

  public long getRecordsCount() {
    return recordsCount;
  }

  public void close() throws GsException {
    if (revMapDbRandomAccessFile == null) {
      return;
    }
    try {
      revMapDbRandomAccessFile.close();
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public void seekRevision(long record) throws GsException {
    try {
      // RECORD_SIZE is an int, but multiplying it by the long record number gives a long offset,
      // so large record numbers do not wrap.
      revMapDbRandomAccessFile.seek(RECORD_SIZE * record);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public void seekHash(long record) throws GsException {
    try {
      // The +4 skips the revision integer that comes before the hash in each record.
      revMapDbRandomAccessFile.seek(RECORD_SIZE * record + 4);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public void updateRecordsCount() throws GsException {
    if (revMapDbRandomAccessFile == null) {
      recordsCount = 0;
      return;
    }
    try {
      // The count is recomputed from the file length, so it replaces any lower count that trim
      // set.
      recordsCount = revMapDbRandomAccessFile.length() / RECORD_SIZE;
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public GsObjectId readHash() throws GsException {
    byte[] hash = new byte[Constants.OBJECT_ID_LENGTH];
    try {
      revMapDbRandomAccessFile.readFully(hash, 0, Constants.OBJECT_ID_LENGTH);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
    return GsObjectId.fromRaw(hash);
  }

  public long readRevision() throws GsException {
    try {
      // Reads a big-endian 4-byte int and widens it to long.
      return revMapDbRandomAccessFile.readInt();
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public void writeHash(GsObjectId objectId) throws GsException {
    byte[] hash = new byte[Constants.OBJECT_ID_LENGTH];
    // The raw bytes are copied into a buffer so the whole hash is written in a single call.
    objectId.copyRawTo(hash, 0);
    try {
      revMapDbRandomAccessFile.write(hash);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  public void writeRevision(long revision) throws GsException {
    try {
      // The revision is stored as a 4-byte int, so it is cast down before it is written.
      revMapDbRandomAccessFile.writeInt((int) revision);
    } catch (IOException e) {
      throw GsException.wrap(e);
    }
  }

  /**
   * Steps back from the last record while its hash equals the zero id, lowering recordsCount but
   * leaving the file bytes in place, and always keeps at least one record; five records whose last
   * two hashes are zero end with a count of 3.
   */
  private void trim() throws GsException {
    if (revMapDbRandomAccessFile == null) {
      return;
    }
    if (recordsCount == 0) {
      return;
    }
    seekHash(recordsCount - 1);
    GsObjectId objectId = readHash();
    while (objectId.equals(GsObjectId.zeroId()) && recordsCount > 1) {
      recordsCount--;
      seekHash(recordsCount - 1);
      objectId = readHash();
    }
  }

  @Nullable
  private RandomAccessFile openRevMapDb(File revMapDbFile, boolean readOnly) throws GsException {
    try {
      // A missing file is not created in read-only mode; the null handle makes the object behave
      // as an empty map.
      if (readOnly && !revMapDbFile.exists()) {
        return null;
      }
      return readOnly ? SVNFileUtil.openRAFileForReading(revMapDbFile) : SVNFileUtil.openRAFileForWriting(revMapDbFile, false);
    } catch (SVNException e) {
      throw GsException.wrap(e);
    }
  }
}
