/*
 * Sends log records to files named "<name>.<n>.log" in a logs directory, through a
 * java.util.logging FileHandler created in the constructor. If the directory is not writable or
 * the FileHandler cannot be opened, the delegate stays null and publish, flush and close do
 * nothing. After opening, the handler records which files the delegate uses, either by reading
 * FileHandler's private "files" field through reflection or, failing that, by comparing directory
 * listings taken before and after opening. getLogFiles, deleteLogs and archiveLogs then work on
 * those files, or on every matching file in the directory when none were recorded.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Outputs all log information into separate files.
 */
public class TsFileHandler extends Handler {
    public static final String NAME = "file";

    /**
     * Format String for {@link java.util.logging.FileHandler} filename mask (including trailing ".log" extension).
     *
     * Parameters are:
     * %1$s - full logs directory
     * %2$s - log name (usually, command name)
     */
    private static final String FILE_HANDLER_PATTERN = "%s/%s.%%g.log";
    /**
     * Log file size limit (20 Mb), when log file reaches this size, new one will be created.
     */
    private static final int LOG_FILE_SIZE_LIMIT = 20 * 1024 * 1024; // All in bytes
    /**
     * Number of log files limit, when log files of this number is reached, older files are deleted.
     */
    private static final int LOG_FILE_COUNT_LIMIT = 3;

    @NotNull
    private final String name;
    @NotNull
    private final File logsDirectory;

    @Nullable
    private final FileHandler delegate;

    /**
     * Log files created by current logger
     */
    @Nullable
    private Collection<File> logFiles;

    /**
     * Creates TsFileHandler instance with the given parameters.
     *
     * @param name a log name
     * @param logsDirectory a directory with log files
     * @param level a log level
     * @param formatter a formatter
     * @param rotateLogs is log rotation enabled
     */
    public TsFileHandler(@NotNull String name, @Nullable File logsDirectory, @Nullable Level level, @Nullable Formatter formatter, boolean rotateLogs) {
        // name serves both as the file pattern and as the prefix isLogFile matches, so it must be
        // set before createFileHandler runs.
        this.name = name;

        if (logsDirectory == null) {
            this.logsDirectory = getDefaultLogsDirectory();
        } else {
            this.logsDirectory = logsDirectory;
        }

        // A null level defaults to INFO, and a null formatter to a TsFormatter that tags each line
        // with name.
        if (level == null) {
            setLevel(Level.INFO);
        } else {
            setLevel(level);
        }

        if (formatter == null) {
            setFormatter(new TsFormatter(name));
        } else {
            setFormatter(formatter);
        }

        // Encoding, level and formatter are set on this handler before the delegate exists,
        // because createFileHandler copies all three onto it.
        try {
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        } catch (SecurityException ex) {
            // ignore, should not happen
        }

        // The result of mkdirs is ignored; the writability check below alone decides whether file
        // logging happens.
        this.logsDirectory.mkdirs();

        if (TsFileUtil.isWritableDirectory(this.logsDirectory)) {
            delegate = createFileHandler(rotateLogs);
        } else {
            delegate = null;
        }
    }

    public File getLogsDirectory() {
        return logsDirectory;
    }

    /**
     * For program name P this resolves to the ".P/logs" directory under the user's home directory.
     */
    @NotNull
    private File getDefaultLogsDirectory() {
        final String directoryName = TsVersion.getInstance().getProgramName();

        final File userDirectory = new File(System.getProperty("user.home"), "." + directoryName);

        return new File(userDirectory, "logs");
    }

    @Nullable
    private FileHandler createFileHandler(boolean rotateLogs) {
        // This snapshot is taken before opening so the finally block can tell which files the
        // FileHandler created.
        final Set<File> filesBeforeLogOpened = collectFiles(logsDirectory);

        try {
            // Example: directory "/tmp/logs" and name "sync" give "/tmp/logs/sync.%g.log", and
            // FileHandler replaces %g with the generation number to produce sync.0.log, sync.1.log
            // and so on.
            final String filePattern = String.format(FILE_HANDLER_PATTERN, logsDirectory.getAbsolutePath(), name);
            // With rotation, at most LOG_FILE_COUNT_LIMIT files of up to LOG_FILE_SIZE_LIMIT bytes
            // each are kept; without it, one file is used with limit 0, meaning no size limit.
            // Both modes append to existing content.
            final FileHandler delegate = rotateLogs ?
                    new FileHandler(filePattern, LOG_FILE_SIZE_LIMIT, LOG_FILE_COUNT_LIMIT, true) :
                    new FileHandler(filePattern, 0, 1, true);
            // The delegate does the actual writing, so it must carry the same encoding, formatter
            // and level as this handler.
            delegate.setEncoding(getEncoding());
            delegate.setFormatter(getFormatter());
            delegate.setLevel(getLevel());

            // This can return null, in which case the finally block falls back to the directory
            // comparison.
            logFiles = computeLogFiles(delegate);

            return delegate;
        } catch (SecurityException e) {
            printCannotCreateLogHandler(e);

            return null;
        } catch (IOException e) {
            printCannotCreateLogHandler(e);

            return null;
        } finally {
            // Runs on both success and failure. If FileHandler only appended to files that already
            // existed, no new files appear, logFiles stays null, and getLogFiles later falls back
            // to every matching file.
            if (logFiles == null) {
                final Set<File> filesAfterLogOpened = collectFiles(logsDirectory);
                final Collection<File> newLogFiles = new HashSet<File>();

                for (File file : filesAfterLogOpened) {
                    if (isLogFile(file) && !filesBeforeLogOpened.contains(file)) {
                        newLogFiles.add(file);
                    }
                }

                if (!newLogFiles.isEmpty()) {
                    logFiles = newLogFiles;
                }
            }
        }
    }

    private void printCannotCreateLogHandler(@NotNull Throwable th) {
        final String errorMessage = TsConsole.buildErrorMessage(th);
        System.err.println(String.format("Cannot create log handler: %s", errorMessage));
    }

    /**
     * Reads FileHandler's private "files" array, a JDK implementation detail. Every failure path
     * returns null so that the caller falls back to the directory comparison.
     */
    private Collection<File> computeLogFiles(@NotNull FileHandler fileHandler) {
        Field filesField = null;

        for (Field field : FileHandler.class.getDeclaredFields()) {
            if ("files".equals(field.getName())) {
                filesField = field;
            }
        }

        if (filesField == null) {
            System.err.println("Failed to detect log file.\nPlease ensure you run the program under Sun/Oracle JRE");
            return null;
        }

        try {
            filesField.setAccessible(true);
        } catch (RuntimeException e) {
            // closed module (Java 9+): the caller then finds the new files in the logs directory
            return null;
        }

        try {
            final Object filesArray = filesField.get(fileHandler);

            if (filesArray == null || !filesArray.getClass().isArray()) {
                System.err.println("Failed to detect log file: invalid logger instance");
                return null;
            }

            try {
                // An empty array is treated as unknown rather than as "no files".
                if (Array.getLength(filesArray) <= 0) {
                    return null;
                }


                final Collection<File> result = new HashSet<File>();

                for (int i = 0; i < Array.getLength(filesArray); i++) {
                    result.add((File) Array.get(filesArray, i));
                }

                // The HashSet also drops duplicate entries.
                return result.isEmpty() ? null : result;
            } catch (IllegalArgumentException e) {
                System.err.println("Failed to detect log file: " + e.getMessage());
                return null;
            } catch (ArrayIndexOutOfBoundsException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "log files are not initialized";
                }
                System.err.println("Failed to detect log file: " + message);
                return null;
            }
        } catch (IllegalAccessException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "illegal access to log file field";
            }
            System.err.println("Failed to detect log file: " + message);
            return null;
        }
    }

    /**
     * Collects only regular files directly inside the directory. A missing or unreadable directory
     * yields an empty set, because listFiles then returns null.
     */
    @NotNull
    private Set<File> collectFiles(@NotNull File directory) {
        final Set<File> result = new HashSet<File>();

        final File[] children = directory.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isFile()) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    /**
     * Matching is by prefix and suffix only, so name "sync" matches "sync.0.log" and also
     * "syncer.log".
     */
    private boolean isLogFile(@Nullable File file) {
        if (file == null || !file.isFile()) {
            return false;
        }

        final String fileName = file.getName();

        return fileName.startsWith(name) && fileName.endsWith(".log");
    }

    /**
     * Returns log files created by current logger if they are known,
     * otherwise all log files in the logs directory.
     *
     * @return a collection of log files
     */
    @NotNull
    Collection<File> getLogFiles() {
        // When files were recorded, the stored collection itself is returned, not a copy.
        if (logFiles != null) {
            return logFiles;
        }

        final Collection<File> logFiles = new HashSet<File>();

        final File[] files = logsDirectory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (isLogFile(files[i])) {
                logFiles.add(files[i]);
            }
        }

        return logFiles;
    }

    /**
     * Closes the handler and deletes the log files returned by {@link #getLogFiles()}.
     */
    public void deleteLogs() {
        // Closing first makes the delegate release its open files before they are deleted; any
        // file that fails to delete is skipped silently.
        close();

        for (File logFile : getLogFiles()) {
            try {
                GsFileUtil.deleteFile(logFile);
            } catch (GsException e) {
                // Do nothing
            }
        }
    }

    /**
     * Archives the log files returned by {@link #getLogFiles()} into provided archive file.
     *
     * @param archiveFile a target zip file for archive
     */
    void archiveLogs(@NotNull File archiveFile) {
        // The delegate is not closed here, so the current log file is read while it is still open
        // for writing.
        final Collection<File> filesToArchive = getLogFiles();

        OutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = GsFileUtil.openFileForWriting(archiveFile, false);
            zos = new ZipOutputStream(fos);

            // Each file is copied through a 10 KB buffer into one entry named by its base name. An
            // IOException or GsException stops archiving silently and can leave a partial archive.
            final byte[] buffer = new byte[10 * 1024];

            for (File file : filesToArchive) {
                final ZipEntry entry = new ZipEntry(file.getName());
                zos.putNextEntry(entry);

                InputStream input = null;
                try {
                    input = GsFileUtil.openFileForReading(file);

                    while (true) {
                        int r = input.read(buffer);
                        if (r < 0) {
                            break;
                        }
                        zos.write(buffer, 0, r);
                    }

                } finally {
                    // Closing here releases the input even when a read fails; the zip stream
                    // itself is closed by the outer finally.
                    GsFileUtil.close(input);
                }

                zos.closeEntry();
            }
        } catch (GsException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        } finally {
            // zos is closed before fos so the zip's central directory is written while the file
            // stream is still open.
            GsFileUtil.close(zos);
            GsFileUtil.close(fos);
        }
    }

    /**
     * Records are dropped when no delegate could be created.
     */
    @Override
    public void publish(@NotNull LogRecord record) {
        if (delegate != null) {
            delegate.publish(record);
        }
    }

    @Override
    public void flush() {
        if (delegate != null) {
            delegate.flush();
        }
    }

    @Override
    public void close() throws SecurityException {
        if (delegate != null) {
            delegate.close();
        }
    }
}
