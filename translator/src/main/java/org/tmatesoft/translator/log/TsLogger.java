/*
 * Keeps one logging front end per thread in an inheritable thread-local and sends its messages to
 * a java.util.logging logger whose handlers are tracked by name. A new instance starts with only a
 * memory cache handler that stores every record. configureConsoleLogger and configureFileLogger
 * later add output handlers and replay the cached records into them, and the file variant also
 * stops further caching. Every public info overload ends in log, which formats with String.format.
 * The logs can also be zipped or deleted, and the logging of other libraries is redirected here
 * through the adapter.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TsVersion;

public class TsLogger {

  private static final byte[] EMPTY_ARRAY = new byte[]{};

  private static final String LOGFILE_NAME_SUFFIX = "yyyyMMdd-HHmmss";

  private static final String DEFAULT_LOGGER_NAME = "subgit";

  /**
   * Inheritable, so a thread started after its parent obtained a logger shares that same instance,
   * while a thread without one gets its own from getLogger.
   */
  private static final InheritableThreadLocal<TsLogger> threadLocalLogger = new InheritableThreadLocal<TsLogger>();

  static {
    // Runs once when the class loads and points GsAssert, SVNDebugLog and the SSH Logger at the
    // shared adapter, which forwards to whichever thread's logger is current at each call.
    GsAssert.setLogger(TsLoggerAdapter.getInstance());

    SVNDebugLog.setDefaultLog(TsLoggerAdapter.getInstance());
    Logger.logger = TsLoggerAdapter.getInstance();
    Logger.enabled = true;
  }

  public static synchronized void resetThreadLogger() {
    // Clears only the calling thread's reference and does not close the logger; the next getLogger
    // call creates a fresh instance with an empty cache.
    threadLocalLogger.set(null);
  }

  public static synchronized void configureConsoleLogger(@Nullable String loggerName, @Nullable Level level) {
    // A null level means OFF, so the console handler is installed but prints nothing.
    if (level == null) {
      level = Level.OFF;
    }
    if (loggerName == null) {
      loggerName = DEFAULT_LOGGER_NAME;
    }

    TsLogger logger = getLogger();

    TsFormatter formatter = new TsFormatter(loggerName);

    TsConsoleHandler consoleHandler = new TsConsoleHandler(level, formatter);
    // setHandler detaches any console handler installed earlier from the delegate.
    logger.setConsoleHandler(consoleHandler);

    // Print all previously collected logs to console
    TsMemoryCacheHandler cacheHandler = logger.getMemoryCacheHandler();
    if (cacheHandler != null) {
      // The cache keeps collecting afterwards, so a file logger configured later still receives
      // these records.
      cacheHandler.publishTo(consoleHandler);
    }

    logger.info("Initialized console logger.");
    logger.info(TsVersion.getInstance().getReadableSummary());
  }

  public static synchronized void configureFileLogger(@NotNull String loggerName, @Nullable File logsDirectory,
                                                      @Nullable Level level, boolean disposeCache, boolean rotateLogs) {
    if (level == null) {
      level = Level.OFF;
    }
    if (loggerName == null) {
      loggerName = DEFAULT_LOGGER_NAME;
    }

    TsLogger logger = getLogger();

    TsFormatter formatter = new TsFormatter(loggerName);

    TsFileHandler fileHandler = new TsFileHandler(loggerName, logsDirectory, level, formatter, rotateLogs);
    // setFileHandler closes any file handler installed earlier before replacing it.
    logger.setFileHandler(fileHandler);

    // Print all previously collected logs to file
    TsMemoryCacheHandler cacheHandler = logger.getMemoryCacheHandler();
    if (cacheHandler != null) {
      cacheHandler.publishTo(fileHandler);

      // And turn cache OFF
      cacheHandler.setLevel(Level.OFF);

      // Cache is no longer needed, as we already have a file handler
      if (disposeCache) {
        cacheHandler.close();
        logger.removeMemoryCacheHandler();
      }
    }

    logger.info("Initialized file logger, logs directory is: '%s'.", logsDirectory);
    logger.info(TsVersion.getInstance().getReadableSummary());
  }

  public static synchronized void closeFileLogger() {
    TsLogger logger = getLogger();
    logger.closeFileHandler();
  }

  public static synchronized void disposeLogger() {
    // Unlike resetThreadLogger, this closes the file and cache handlers before dropping the
    // thread's reference.
    TsLogger logger = threadLocalLogger.get();
    if (logger != null) {
      logger.close();

      threadLocalLogger.remove();
    }
  }

  @NotNull
  public static synchronized TsLogger getLogger() {
    TsLogger logger = threadLocalLogger.get();
    // Lazily creates a logger for a thread that neither inherited one nor was given one; the
    // class-level lock keeps this from interleaving with the configure methods.
    if (logger == null) {
      logger = new TsLogger(null);
      threadLocalLogger.set(logger);
    }
    return logger;
  }

  public static synchronized void setLogger(@NotNull TsLogger logger) {
    threadLocalLogger.set(logger);
  }

  // Instance members and methods

  protected TsLogger(@Nullable String loggerName) {
    if (loggerName == null) {
      loggerName = DEFAULT_LOGGER_NAME;
    }

    handlers = new HashMap<String, Handler>();

    init(loggerName);
  }

  // Note: intentionally not synchronized as invoked only during initialization
  protected void init(String loggerName) {
    // The random suffix gives each instance its own JUL logger, so two instances with the same
    // name never share handlers.
    delegate = java.util.logging.Logger.getLogger(loggerName + ":" + UUID.randomUUID());

    // Disabling parent handlers keeps records away from the root logger's handlers, and level ALL
    // leaves all filtering to the individual handlers.
    delegate.setUseParentHandlers(false);
    delegate.setLevel(Level.ALL);

    TsFormatter formatter = new TsFormatter(loggerName);

    // The cache accepts every level, so everything logged before configuration can be replayed
    // later.
    TsMemoryCacheHandler cacheHandler = new TsMemoryCacheHandler(Level.ALL, formatter);
    setMemoryCacheHandler(cacheHandler);

    info("Initialized memory cache logger.");
    info(TsVersion.getInstance().getReadableSummary());
  }

  private java.util.logging.Logger getDelegate() {
    return delegate;
  }

  @Nullable
  private TsMemoryCacheHandler getMemoryCacheHandler() {
    return (TsMemoryCacheHandler)handlers.get(TsMemoryCacheHandler.NAME);
  }

  private void setMemoryCacheHandler(@Nullable TsMemoryCacheHandler memoryCacheHandler) {
    setHandler(TsMemoryCacheHandler.NAME, memoryCacheHandler);
  }

  private void removeMemoryCacheHandler() {
    setMemoryCacheHandler(null);
  }

  private void setConsoleHandler(@Nullable TsConsoleHandler consoleHandler) {
    setHandler(TsConsoleHandler.NAME, consoleHandler);
  }

  @Nullable
  private TsFileHandler getFileHandler() {
    return (TsFileHandler)handlers.get(TsFileHandler.NAME);
  }

  private void setFileHandler(@Nullable TsFileHandler fileHandler) {
    TsFileHandler previousFileHandler = getFileHandler();
    if (previousFileHandler != null) {
      previousFileHandler.close();
    }

    setHandler(TsFileHandler.NAME, fileHandler);
  }

  private Handler setHandler(@NotNull String name, @Nullable Handler handler) {
    // Registering null first stores a null entry, which the else branch removes so the map holds
    // only live handlers; the displaced handler is detached here but not closed.
    final Handler oldHandler = handlers.put(name, handler);
    getDelegate().removeHandler(oldHandler);
    if (handler != null) {
      getDelegate().addHandler(handler);
    } else {
      handlers.remove(name);
    }

    return handler;
  }

  @Nullable
  public File getLogsDirectory() {
    TsFileHandler fileHandler = getFileHandler();
    if (fileHandler == null) {
      return null;
    }

    return fileHandler.getLogsDirectory();
  }

  public void info(@NotNull final Throwable th) {
    // Uses the throwable's own message as the text; a null message takes the empty-message path
    // below.
    info(th, th.getMessage());
  }

  public void info(@NotNull final Throwable th, @Nullable final String message) {
    if (message == null) {
      // With no message, log writes an empty string and only the throwable carries information.
      info(th, null, new Object[] {EMPTY_ARRAY});
    } else {
      // Passing the message as an argument to "%s" keeps any percent signs in it from being read
      // as format specifiers.
      info(th, "%s", message);
    }
  }

  public void info(@Nullable final String message) {
    // Same guard as above for plain messages.
    info("%s", message);
  }

  public void info(@Nullable final String message, final Object... params) {
    info(null, message, params);
  }

  public void info(@Nullable final Throwable th, @Nullable final String message, final Object... params) {
    log(Level.INFO, th, message, params);
  }

  protected void log(@NotNull final Level level, @Nullable final Throwable th, @Nullable final String message, final Object... params) {
    // With the delegate at ALL this check passes, so formatting is done even when every handler is
    // OFF.
    if (getDelegate().isLoggable(level)) {
      String finalMessage;
      if (message == null) {
        finalMessage = "";
      } else {
        try {
          finalMessage = String.format(message, params);
        } catch (Throwable t) {
          // The formatting error is logged with a null message, which skips formatting, so this
          // recursion stops after one level; the text is then logged with its raw arguments
          // appended, e.g. "%d items" with ["x"] becomes "%d items [x]".
          log(Level.INFO, t, null);
          finalMessage = message + " " + Arrays.toString(params);
        }
      }

      getDelegate().log(level, finalMessage, th);
    }
  }

  public void logSystemProperties() {
    // Two passes: the first finds the longest key so the second can pad every key to that width,
    // e.g. with keys "os.arch" (7) and "java.home" (9), "os.arch" gets two spaces before " : ".
    int maxKeyLength = 0;
    for (Object keyObject : System.getProperties().keySet()) {
      final String key = String.valueOf(keyObject);
      maxKeyLength = Math.max(maxKeyLength, key.length());
    }

    final StringBuilder buffer = new StringBuilder();
    buffer.append("System properties:").append("\n");
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      final Object keyObject = entry.getKey();
      final String key = String.valueOf(keyObject);
      final Object value = entry.getValue();

      buffer.append(key);
      for (int i = 0; i < maxKeyLength - key.length(); i++) {
        buffer.append(' ');
      }
      buffer.append(" : ").append(value).append('\n');
    }

    info(buffer.toString());
  }

  private File getArchiveFile(@NotNull File archiveDirectory, @Nullable String operationName) {
    // Builds a name of the form <program>-<operation>-yyyyMMdd-HHmmss.zip from the local clock.
    SimpleDateFormat dateFormat = new SimpleDateFormat(LOGFILE_NAME_SUFFIX);
    String logFileNameSuffix = dateFormat.format(new Date());

    if (operationName == null) {
      // A null operation name is written as "bug".
      operationName = "bug";
    }

    String archiveFileName = String.format("%s-%s-%s.zip", TsVersion.getInstance().getProgramName(), operationName, logFileNameSuffix);
    return new File(archiveDirectory, archiveFileName);
  }

  @Nullable
  public File archiveLogs(@NotNull File archiveDirectory, @Nullable String operationName) {
    File archiveFile = getArchiveFile(archiveDirectory, operationName);

    // Ensure that parent directory exists
    File archiveFileParent = archiveFile.getParentFile();
    if (archiveFileParent != null) {
      //noinspection ResultOfMethodCallIgnored
      archiveFileParent.mkdirs();
      // The result of mkdirs is ignored and existence is checked instead, so an existing directory
      // counts as success; null is returned only when the directory is still missing.
      if (!archiveFileParent.exists()) {
        return null;
      }
    }

    TsFileHandler fileHandler = getFileHandler();
    // The file takes priority because, once it is configured, the cache has either stopped
    // collecting or been removed.
    if (fileHandler != null) {
      // File logger is active; archive logs from the corresponding file
      fileHandler.archiveLogs(archiveFile);
    } else {
      // File logger is not enabled; archive logs from memory
      TsMemoryCacheHandler cacheHandler = getMemoryCacheHandler();
      if (cacheHandler != null) {
        cacheHandler.archiveLogs(archiveFile);
      }
    }

    // The path is returned even when neither handler exists and nothing was written.
    return archiveFile;
  }

  /**
   * Deletes all existing log files of the file logger, if any.
   */
  public void deleteLogs() {
    TsFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.deleteLogs();
    }
  }

  private void closeFileHandler() {
    TsFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.close();
    }

    // This also removes the handler from the map and detaches it from the delegate, so
    // getLogsDirectory returns null afterwards.
    setFileHandler(null);
  }

  private void closeMemoryCacheHandler() {
    TsMemoryCacheHandler handler = getMemoryCacheHandler();
    if (handler != null) {
      handler.close();
    }
  }

  public void close() {
    closeFileHandler();
    // The cache handler is emptied but stays attached to the delegate.
    closeMemoryCacheHandler();
  }

  /**
   * Assigned only in init; every handler in the map is attached to it.
   */
  private java.util.logging.Logger delegate;
  /**
   * Handlers keyed by their NAME constants, matching what is attached to the delegate.
   */
  private final Map<String, Handler> handlers;
}
