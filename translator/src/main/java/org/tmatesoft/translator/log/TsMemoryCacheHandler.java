/*
 * Holds log records in memory up to a rough byte estimate, so they can be replayed later into
 * other handlers or written into a zip archive. publish adds each record that passes the handler
 * level to an inner list, whose size is tracked by estimating strings, stack traces and cause
 * chains. publishTo and archiveLogs iterate that list in insertion order. All access to the list
 * goes through synchronized methods of the handler, and close empties it.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsMemoryCacheHandler extends Handler {

  public static final String NAME = "cache";
  private static final String ARCHIVE_ENTRY_NAME = "cached.log";

  private static final int BYTE = 1;
  private static final int KB = 1024 * BYTE;
  private static final int CHAR_MEMORY_USAGE = 2 * BYTE;
  private static final int INT_MEMORY_USAGE = 4 * BYTE;
  private static final int LONG_MEMORY_USAGE = 8 * BYTE;
  private static final int OBJECT_MEMORY_USAGE = 8 * BYTE;
  /**
   * Capacity in estimated bytes, 512 * 1024 = 524288; the estimates are approximations, not
   * measured heap use.
   */
  private static final int MAXIMAL_CACHE_CAPACITY = 512 * KB;

  private final Cache cache;

  private static final class Cache {

    private final LinkedList<LogRecord> records;

    private final int capacity;
    /**
     * Running sum of estimateSize for the records that were added and not evicted.
     */
    private int size;

    private Cache(int capacity) {
      records = new LinkedList<LogRecord>();
      this.capacity = capacity;
      size = 0;
    }

    private int getCapacity() {
      return capacity;
    }

    private int getSize() {
      return size;
    }

    private void add(LogRecord r) {
      // Eviction runs before the new record is counted, so the total can exceed capacity by up to
      // one record; records are taken from the end of the list, which holds the most recently
      // added ones.
      while (getSize() > getCapacity() && getSize() >= KB) {
        removeLatestRecord();
      }
      records.add(r);
      size += estimateSize(r);
    }

    private void removeLatestRecord() {
      LogRecord latestRecord = records.removeLast();
      size -= estimateSize(latestRecord);
    }

    // Rough estimates of the memory used by cached records

    private int estimateSize(@NotNull LogRecord record) {
      int serialNumberSize = LONG_MEMORY_USAGE;
      int timeSize = LONG_MEMORY_USAGE;
      int messageSize = estimateStringSize(record.getMessage());
      int throwableSize = estimateThrowableSize(record.getThrown());
      // Counts an object header, one long, and the estimated message and throwable sizes; e.g.
      // message "hello" with no throwable gives 8 + 8 + 0 + 38 = 54.
      return OBJECT_MEMORY_USAGE + LONG_MEMORY_USAGE + throwableSize + messageSize;
    }

    private static final int MAX_CAUSES = 64;

    private int estimateThrowableSize(@Nullable Throwable throwable) {
      if (throwable == null) {
        return 0;
      }

      int size = estimateSingleThrowableSize(throwable);
      Throwable cause = throwable.getCause();
      // Walks at most 64 causes past the first throwable, which bounds the work on long or cyclic
      // cause chains.
      for (int i = 0; i < MAX_CAUSES && cause != null; i++, cause = cause.getCause()) {
        size += estimateSingleThrowableSize(cause);
      }

      return size;
    }

    private int estimateSingleThrowableSize(@NotNull Throwable throwable) {
      int messageSize = estimateStringSize(throwable.getMessage());
      int traceSize = estimateStackTraceSize(throwable.getStackTrace());
      return messageSize + traceSize;
    }

    private int estimateStackTraceSize(@Nullable StackTraceElement[] stackTrace) {
      if (stackTrace == null) {
        return 0;
      }

      // Two ints of overhead plus the class, file and method name strings of each frame; line
      // numbers are not counted.
      int size = INT_MEMORY_USAGE + INT_MEMORY_USAGE;
      for (StackTraceElement stackTraceElement : stackTrace) {
        size += estimateStringSize(stackTraceElement.getClassName());
        size += estimateStringSize(stackTraceElement.getFileName());
        size += estimateStringSize(stackTraceElement.getMethodName());
      }

      return size;
    }

    private int estimateStringSize(@Nullable String message) {
      if (message == null) {
        return 0;
      }

      // Two object headers, two bytes per char and three ints, so "abc" is 16 + 6 + 12 = 34.
      return 2 * OBJECT_MEMORY_USAGE + CHAR_MEMORY_USAGE * message.length() + 3 * INT_MEMORY_USAGE;
    }
  }

  TsMemoryCacheHandler(@NotNull Level level, @NotNull Formatter formatter) {
    cache = new Cache(MAXIMAL_CACHE_CAPACITY);
    setLevel(level);
    setFormatter(formatter);
    try {
      // Encoding failures are ignored, and the handler keeps its default encoding.
      setEncoding("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Do not fail
    } catch (SecurityException e) {
      // Do not fail
    }
  }

  @Override
  public synchronized void publish(@NotNull LogRecord record) {
    // This level check is what stops caching once the file logger sets this handler to OFF.
    if (isLoggable(record)) {
      cache.add(record);
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public synchronized void close() throws SecurityException {
    // Only drops the records; the handler still accepts new ones afterwards.
    cache.records.clear();
  }

  synchronized void publishTo(@NotNull Handler handler) {
    // Replays records in the order they were received, while holding this handler's lock.
    for (LogRecord record : cache.records) {
      handler.publish(record);
    }
  }

  synchronized void archiveLogs(@NotNull File archiveFile) {
    OutputStream fileOutputStream = null;
    ZipOutputStream zipOutputStream = null;
    StreamHandler streamHandler = null;

    try {
      fileOutputStream = GsFileUtil.openFileForWriting(archiveFile, false);
      zipOutputStream = new ZipOutputStream(fileOutputStream);

      // The archive holds a single entry, written through a StreamHandler that uses this handler's
      // formatter and encoding at level ALL.
      ZipEntry entry = new ZipEntry(ARCHIVE_ENTRY_NAME);
      zipOutputStream.putNextEntry(entry);

      streamHandler = new StreamHandler(zipOutputStream, getFormatter());
      streamHandler.setEncoding(getEncoding());
      streamHandler.setLevel(Level.ALL);

      // Calling publishTo here works because Java locks are reentrant and this method already
      // holds the same lock.
      publishTo(streamHandler);
      // Flushing before closeEntry pushes the buffered formatted text into the entry.
      streamHandler.flush();

      zipOutputStream.closeEntry();
    } catch (GsException e) {
      // ignore
    } catch (IOException e) {
      // ignore
    } finally {
      // Closing the StreamHandler writes the formatter tail and closes the zip stream, which
      // finishes the archive; write failures above are swallowed, so the caller still gets the
      // archive path.
      if (streamHandler != null) {
        streamHandler.close();
      }
      GsFileUtil.close(zipOutputStream);
      GsFileUtil.close(fileOutputStream);
    }
  }
}
