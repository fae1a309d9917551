/*
 * Maps the GsLogger, SVNKit and SSH logging interfaces onto the current thread's TsLogger through
 * one shared, stateless instance. Each call looks up TsLogger.getLogger() at that moment, and
 * every accepted message is written at INFO whatever its original severity. Fine-grained SVNKit
 * levels, SSH messages above level 10, trace calls and raw data are dropped. The stream hooks
 * return their arguments or SVNFileUtil.DUMMY_OUT without wrapping them.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.internal.GsLogger;
import com.trilead.ssh2.DebugLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class TsLoggerAdapter implements GsLogger, ISVNDebugLog, DebugLogger {

  private static final TsLoggerAdapter INSTANCE = new TsLoggerAdapter();

  @NotNull
  public static TsLoggerAdapter getInstance() {
    return INSTANCE;
  }

  public void debug(@Nullable final String msg) {
    // Debug output is not kept apart from info; it goes through the same INFO call.
    TsLogger.getLogger().info(msg);
  }

  public void info(@Nullable String msg) {
    TsLogger.getLogger().info(msg);
  }

  public void error(@Nullable String msg) {
    TsLogger.getLogger().info(msg);
  }

  public void error(@Nullable String msg, @NotNull Throwable th) {
    TsLogger.getLogger().info(th, msg);
  }

  /**
   * Trace messages are discarded.
   */
  public void trace(String s) {}

  // ISVNDebugLog implementation

  public void logError(SVNLogType logType, String message) {
    TsLogger.getLogger().info(message);
  }

  public void logError(SVNLogType logType, Throwable th) {
    TsLogger.getLogger().info(th);
  }

  public void logSevere(SVNLogType logType, String message) {
    TsLogger.getLogger().info(message);
  }

  public void logSevere(SVNLogType logType, Throwable th) {
    TsLogger.getLogger().info(th);
  }

  public void logFine(SVNLogType logType, Throwable th) {
  }

  public void logFine(SVNLogType logType, String message) {
  }

  public void logFiner(SVNLogType logType, Throwable th) {
  }

  public void logFiner(SVNLogType logType, String message) {
  }

  public void logFinest(SVNLogType logType, Throwable th) {
  }

  public void logFinest(SVNLogType logType, String message) {
  }

  public void log(SVNLogType logType, Throwable th, Level logLevel) {
    // FINE, FINER and FINEST are dropped; any other level, including null, is written at INFO.
    if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
      //skip debug logs
    } else {
      TsLogger.getLogger().info(th);
    }
  }

  public void log(SVNLogType logType, String message, Level logLevel) {
    if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
      //skip debug logs
    } else {
      TsLogger.getLogger().info(message);
    }
  }

  /**
   * Raw data is never logged.
   */
  public void log(SVNLogType logType, String message, byte[] data) {
  }

  public InputStream createLogStream(SVNLogType logType, InputStream is) {
    // Streams are returned as given, so no traffic is recorded.
    return is;
  }

  public OutputStream createLogStream(SVNLogType logType, OutputStream os) {
    return os;
  }

  public OutputStream createOutputLogStream() {
    return SVNFileUtil.DUMMY_OUT;
  }

  public OutputStream createInputLogStream() {
    return SVNFileUtil.DUMMY_OUT;
  }

  public void flushStream(Object stream) {
  }

  public void log(int level, String className, String s) {
    // Only messages of level 10 and below are passed on
    if (level <= 10) {
      // The message is prefixed with the class name, e.g. "Foo : text".
      debug(className + " : " + s);
    }
  }

}
