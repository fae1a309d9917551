/*
 * Formats each record as "[yyyy-MM-dd HH:mm:ss.SSS][command][threadId] message" plus a newline,
 * followed by any exception's stack trace. One Date and one SimpleDateFormat are reused across
 * calls, which is why format is synchronized: both objects are mutable and SimpleDateFormat is not
 * thread-safe.
 */
package org.tmatesoft.translator.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

class TsFormatter extends SimpleFormatter {

    private static final FieldPosition FIELD_POSITION = new FieldPosition(0);
    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String commandName;

    private final Date date;
    private DateFormat dateFormat;

    TsFormatter(String commandName) {
        this.commandName = commandName;
        date = new Date();

        dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
    }

    private String getCommandName() {
        return commandName;
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuffer message = new StringBuffer();

        date.setTime(record.getMillis());
        message.append('[');
        dateFormat.format(date, message, FIELD_POSITION);
        message.append(']');

        // The command tag is omitted when the formatter was built with a null name.
        if (getCommandName() != null) {
            message.append('[').append(getCommandName()).append(']');
        }

        message.append('[');
        message.append(record.getThreadID());
        message.append(']');

        message.append(' ');
        // getMessage returns the raw message, so unlike formatMessage it does not substitute
        // parameters or localize.
        message.append(record.getMessage());
        message.append('\n');

        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            message.append(sw.getBuffer());
        }

        return message.toString();
    }
}
