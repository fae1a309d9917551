/*
 * Holds a process-wide logger and a set of assertion helpers that throw GsAssertException when a
 * condition fails. setUp builds a GsDebugLog on the given stream and installs it as SVNKit's
 * default debug log. It then replaces the logger with a wrapper that sends each message both to
 * the logger passed in and to that debug log. Other code reaches the current logger through
 * getLogger().
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsAssertException;

import java.io.PrintStream;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public final class GsAssert {
  /**
   * Static and shared by every caller; it starts as a console logger and is replaced by setLogger
   * or setUp.
   */
  private static GsLogger logger = new GsLogger.CONSOLE();

  public static GsLogger getLogger() {
    return logger;
  }

  public static void setLogger(final GsLogger logger) {
    GsAssert.logger = logger;
  }

  public static void setUp(final GsLogger logger, final PrintStream connectionLogStream) {
    final GsDebugLog debugLog = new GsDebugLog(connectionLogStream, System.currentTimeMillis());
    SVNDebugLog.setDefaultLog(debugLog);
    GsAssert.logger = new GsLogger() {
      @Override
      public void debug(final String msg) {
        // Here logger is the setUp parameter, which shadows the static field, so messages go to
        // the passed logger and not back into this wrapper.
        logger.debug(msg);
        // Levels map as debug to FINE, info to INFO, error to SEVERE and trace to FINEST.
        debugLog.log(SVNLogType.DEFAULT, msg, Level.FINE);
      }

      @Override
      public void info(final String msg) {
        logger.info(msg);
        debugLog.log(SVNLogType.DEFAULT, msg, Level.INFO);
      }

      @Override
      public void error(final String msg) {
        logger.error(msg);
        debugLog.log(SVNLogType.DEFAULT, msg, Level.SEVERE);
      }

      @Override
      public void error(final String msg, final Throwable th) {
        logger.error(msg, th);
        debugLog.log(SVNLogType.DEFAULT, msg, Level.SEVERE);
        // The throwable is written to the debug log as a separate entry after the message.
        debugLog.log(SVNLogType.DEFAULT, th, Level.SEVERE);
      }

      @Override
      public void trace(final String msg) {
        logger.trace(msg);
        debugLog.log(SVNLogType.DEFAULT, msg, Level.FINEST);
      }
    };
  }

  // CHECKSTYLE:OFF
  @NotNull
  public static <O> O assertNotNull(final O obj) {
    assertTrue(obj != null, "Object must not be null!");
    // Returns obj so a call can check and assign in one expression.
    return obj;
  }

  @NotNull
  public static <O> O assertNotNull(final O obj, final String text) {
    assertTrue(obj != null, "Object must not be null: " + text);
    return obj;
  }

  public static void assertNull(final Object obj) {
    assertTrue(obj == null);
  }

  public static void assertEquals(final int i1, final int i2) {
    assertTrue(i1 == i2, i1 + " != " + i2);
  }

  public static void assertEquals(final Object obj1, final Object obj2) {
    // Passes if either side's equals accepts the other; two nulls fail, because each half needs a
    // non-null object.
    assertTrue((obj1 != null && obj1.equals(obj2)) || (obj2 != null && obj2.equals(obj1)));
  }

  public static void assertTrue(final boolean forceTrueCondition) {
    assertTrue(forceTrueCondition, "");
  }

  public static void assertTrue(final boolean forceTrueCondition, final String text) {
    if (!forceTrueCondition) {
      fail(text);
    }
  }

  public static void fail(final String text) {
    throw new GsAssertException(text);
  }
  // CHECKSTYLE:ON

  private GsAssert() {
  }
}
