/*
 * Adapts the translator's TsLogger to an SLF4J logger: every log call, whatever its level, is
 * written at info level to the delegate. A throwable goes into a second info entry.
 * Initialization, closing, log deletion and archiving do nothing, and null is returned for the
 * logs directory and the archive file.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.File;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.tmatesoft.translator.log.TsLogger;

public class SgTsLogger extends TsLogger {

    private final Logger delegate;

    public SgTsLogger(String loggerName, Logger delegate) {
        super(loggerName);
        this.delegate = delegate;
    }

    /**
     * String.format is applied only with a non-null format and at least one value, so a message
     * with no values is passed through unformatted. A null format becomes "<null>".
     */
    protected void log(@NotNull Level level, Throwable th, @Nullable String format, Object... values) {
        String message;
        if (format != null && values != null && values.length > 0) {
            message = String.format(format, values);
        } else if (format != null) {
            message = format;
        } else {
            message = "<null>";
        }

        this.delegate.info(message);
        if (th != null) {
            this.delegate.info(th.getMessage() != null ? th.getMessage() : "<null>", th);
        }
    }

    protected void init(String loggerName) {

    }

    public void close() {

    }

    public void deleteLogs() {

    }

    @Nullable
    public File getLogsDirectory() {
        return null;
    }

    @Nullable
    @Override
    public File archiveLogs(@NotNull File archiveDirectory, String operationName) {
        return null;
    }

}
