/*
 * Writes log records to standard output in UTF-8 with the given level and formatter, flushing
 * after each record so console output appears immediately.
 */
package org.tmatesoft.translator.log;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.NotNull;

public class TsConsoleHandler extends StreamHandler {

    public static final String NAME = "console";

    public TsConsoleHandler(Level level, @NotNull TsFormatter formatter) {
        setLevel(level);
        setFormatter(formatter);

        try {
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore, should not happen.
        } catch (SecurityException ex) {
            // Ignore, should not happen.
        }

        // Set after the encoding so the writer around System.out is created as UTF-8.
        setOutputStream(System.out);
    }

    @Override
    public synchronized void publish(@NotNull LogRecord record) {
        super.publish(record);
        flush();
    }
}
