/*
 * Copies one process stream, line by line, into an output stream on a worker thread, and signals
 * the end by releasing one semaphore permit. A read or write failure is logged and kept, so the
 * owner can rethrow it with throwException after waiting on the semaphore. close closes the reader
 * from another thread.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public final class GsStreamGobbler implements Runnable {
  private final String name;
  private final OutputStream os;
  private final Semaphore threadWaiter;
  private final BufferedReader reader;
  private IOException exception;

  public GsStreamGobbler(final String name, final InputStream is, final OutputStream os, final Semaphore threadWaiter) {
    this.name = name;
    this.os = os;
    this.threadWaiter = threadWaiter;
    // Bytes are decoded with the platform charset here and encoded with it again at the write
    // below.
    this.reader = new BufferedReader(new InputStreamReader(is));
  }

  public void run() {
    try {
      String line;
      // readLine strips "\r\n", "\r" or "\n", and each line is written back with "\n", so a final
      // line without a terminator gains one.
      while ((line = reader.readLine()) != null) {
        os.write(line.getBytes());
        os.write('\n');
      }
    } catch (IOException ex) {
      final GsLogger logger = GsAssert.getLogger();
      logger.error(ex.getMessage(), ex);
      exception = ex;
    } finally {
      // The permit is released even after a failure, so a waiter is never left blocked.
      if (threadWaiter != null) {
        threadWaiter.release();
      }
      if (os != null) {
        try {
          os.flush();
        } catch (IOException e) {
          //ignore
        }
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }

  public void throwException() throws GsException {
    if (exception != null) {
      throw GsException.wrap(exception);
    }
  }

  public void close() {
    try {
      reader.close();
    } catch (IOException e) {
      //ignore
    }
  }
}
