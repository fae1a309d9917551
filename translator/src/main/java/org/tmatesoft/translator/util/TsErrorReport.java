/*
 * Describes a failure or warning and stores it as a Git-style config file holding a single "error"
 * section, so another run can read it back. The two static factories build a report either for an
 * exception, pointing at a logs file, or for a plain warning text. readFrom parses a marker file
 * into a report, and save writes one. Both use the same key constants and the same getDateFormat,
 * so the two must be changed together.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;

public class TsErrorReport {

    /**
     * Builds a non-warning report. The description comes from TsConsole.buildErrorMessage, which
     * receives th unchanged even when it is null, and the date stays at the time the constructor
     * ran.
     */
    public static TsErrorReport createForException(@Nullable Throwable th, @NotNull File logsBlob, boolean gitEnabled, boolean svnEnabled) {
        TsErrorReport report = new TsErrorReport();
        report.setFile(logsBlob);
        report.setDescription(TsConsole.buildErrorMessage(th));
        report.setGitEnabled(gitEnabled);
        report.setSvnEnabled(svnEnabled);
        report.setWarning(false);
        return report;
    }

    /**
     * A warning report carries no log file, so save writes no file key for it.
     */
    public static TsErrorReport createForWarning(@NotNull String warning, boolean gitEnabled, boolean svnEnabled) {
        TsErrorReport report = new TsErrorReport();
        report.setDescription(warning);
        report.setGitEnabled(gitEnabled);
        report.setSvnEnabled(svnEnabled);
        report.setWarning(true);
        return report;
    }

    @Nullable
    public static TsErrorReport readFrom(@NotNull File reportMarkerFile)  throws TsException {
        // A missing path or a directory gives null instead of an exception, so a caller can treat
        // an absent marker as "no report".
        if (!reportMarkerFile.isFile()) {
            return null;
        }

        FileBasedConfig config = new FileBasedConfig(reportMarkerFile, FS.DETECTED);
        try {
            config.load();
        } catch (IOException e) {
            // Both I/O failures and any other load failure, such as malformed config text, are
            // rethrown through TsException.wrap.
            throw TsException.wrap(e);
        } catch (Exception e) {
            throw TsException.wrap(e);
        }

        TsErrorReport report = new TsErrorReport();

        // getString returns null for an absent key, and the report then keeps its constructor
        // defaults for that value.
        String logPath = config.getString(ERROR_SECTION, null, LOG_PATH);
        String date = config.getString(ERROR_SECTION, null, DATE);
        String description = config.getString(ERROR_SECTION, null, DESCRIPTION);
        boolean isGitEnabled = false;
        try {
            // A missing git value defaults to true, and so does an unparseable one, which matches
            // the constructor default. The svn flag is read the same way, while warning falls back
            // to false.
            isGitEnabled = config.getBoolean(ERROR_SECTION, null, GIT_ENABLED, true);
        } catch (ConfigIllegalValueException e) {
            isGitEnabled = true;
        }

        boolean isSvnEnabled = false;
        try {
            isSvnEnabled = config.getBoolean(ERROR_SECTION, null, SVN_ENABLED, true);
        } catch (ConfigIllegalValueException e) {
            isSvnEnabled = true;
        }

        boolean isWarning = false;
        try {
            isWarning = config.getBoolean(ERROR_SECTION, null, WARNING, false);
        } catch (ConfigIllegalValueException e) {
            isWarning = false;
        }

        if (logPath != null) {
            report.setFile(new File(logPath));
        }

        // An absent description key leaves the description null.
        report.setDescription(description);

        if (date != null) {
            try {
                // This must be the same format that save used. If parsing fails, for example
                // because the file was written under another default locale, the error is
                // swallowed and the constructor's current date is kept.
                Date d = getDateFormat().parse(date);
                report.setDate(d);
            } catch (Throwable th) {
                // an unparseable date keeps the current date
            }
        }

        report.setGitEnabled(isGitEnabled);
        report.setSvnEnabled(isSvnEnabled);
        report.setWarning(isWarning);

        return report;
    }

    /**
     * Key names under the [error] section. Renaming one stops readFrom from finding that value in
     * marker files that were already written.
     */
    private static final String ERROR_SECTION = "error";
    private static final String LOG_PATH = "file";
    private static final String DATE = "date";
    private static final String GIT_ENABLED = "git";
    private static final String SVN_ENABLED = "svn";
    private static final String DESCRIPTION = "description";
    private static final String WARNING = "warning";

    private File file;
    private Date date;
    private String description;
    private boolean warning;
    private boolean isGitEnabled;
    private boolean isSvnEnabled;

    /**
     * Defaults: date is now, both git and svn are enabled, and the report is not a warning.
     */
    public TsErrorReport() {
        setDate(new Date());
        setGitEnabled(true);
        setSvnEnabled(true);
        setWarning(false);
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return date;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(@NotNull String description) {
        this.description = description;
    }

    public boolean isGitEnabled() {
        return isGitEnabled;
    }

    public boolean isSvnEnabled() {
        return isSvnEnabled;
    }

    public void setGitEnabled(boolean isGitEnabled) {
        this.isGitEnabled = isGitEnabled;
    }

    public void setSvnEnabled(boolean isSvnEnabled) {
        this.isSvnEnabled = isSvnEnabled;
    }

    /**
     * Creates the parent directory first. A failure there, or in config.save, is logged at info
     * level and returned as false, never thrown.
     */
    public boolean save(File reportMarkerFile) {
        try {
            GsFileUtil.ensureDirectoryExists(reportMarkerFile.getParentFile());
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
            return false;
        }

        // The config is never loaded, so saving replaces the whole file with only the keys set
        // below.
        FileBasedConfig config = new FileBasedConfig(reportMarkerFile, FS.DETECTED);
        if (getFile() != null) {
            // Separators are normalized to '/', so C:\logs\a.log is written as C:/logs/a.log.
            config.setString(ERROR_SECTION, null, LOG_PATH, getFile().getAbsolutePath().replace(File.separatorChar, '/'));
        }

        if (getDate() != null) {
            String dateStr = getDateFormat().format(getDate());
            config.setString(ERROR_SECTION, null, DATE, dateStr);
        }

        if (getDescription() != null) {
            config.setString(ERROR_SECTION, null, DESCRIPTION, getDescription());
        }

        config.setBoolean(ERROR_SECTION, null, GIT_ENABLED, isGitEnabled());
        config.setBoolean(ERROR_SECTION, null, SVN_ENABLED, isSvnEnabled());

        // The warning key is written only when it is true; readFrom treats an absent key as false.
        if (isWarning()) {
            config.setBoolean(ERROR_SECTION, null, WARNING, true);
        }

        try {
            config.save();
            return true;
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ErrorReport[");
        // The file part is omitted when no log file is set.
        if(file != null) {
            sb.append("file=").append(file).append(", ");
        }
        sb.append("description='").append(description).append('\'');
        sb.append(", warning=").append(warning);
        sb.append(", git enabled=").append(isGitEnabled);
        sb.append(", svn enabled=").append(isSvnEnabled);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns a new full date-time format for the default locale on each call, so no formatter
     * instance is shared between calls.
     */
    private static DateFormat getDateFormat() {
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL);
    }
}
