/*
 * Keeps the result of a licence check in memory and moves it to and from a git-style config file
 * through JGit's FileBasedConfig. A new report starts empty with no date. load replaces the fields
 * with what the file holds, and updateLicenseViolations replaces them in memory. save writes them
 * back, so a change reaches the disk only after save. The violation list handed out is always
 * read-only.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.license.TsLicenseViolation;

/**
 * Result of the last licence check of a repository, kept in a git-style config file: the check
 * date in the "report" section and one "violation" subsection per violation (type, message).
 */
public class TsLicenseCheckReport {

    private static final String REPORT_SECTION = "report";
    private static final String DATE_KEY = "date";
    private static final String VIOLATION_SECTION = "violation";
    private static final String TYPE_KEY = "type";
    private static final String MESSAGE_KEY = "message";

    @NotNull
    private final File file;
    /**
     * Never null: every assignment stores an unmodifiable list, which is empty when nothing is
     * recorded.
     */
    @NotNull
    private List<TsLicenseViolation> violations;
    /**
     * Null until a date is loaded or set; while it is null, save writes no date key.
     */
    @Nullable
    private Date reportDate;

    public TsLicenseCheckReport(@NotNull File file) {
        this.file = file;
        this.violations = Collections.emptyList();
        this.reportDate = null;
    }

    /**
     * A missing file, or one whose content can't be parsed, means no check has been recorded yet:
     * no violations and no date, so the daemon checks the repository again and rewrites the file.
     */
    public void load() throws TsException {
        // Reset first, so that each early return below, for a missing file or unparsable content,
        // leaves the report empty instead of keeping the previous values.
        violations = Collections.emptyList();
        reportDate = null;
        if (!file.isFile()) {
            return;
        }
        final FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
        final List<TsLicenseViolation> loaded = new ArrayList<TsLicenseViolation>();
        final long time;
        try {
            config.load();
            // A missing date key gives -1, which becomes a null date below.
            time = config.getLong(REPORT_SECTION, null, DATE_KEY, -1);
            for (String subsection : config.getSubsections(VIOLATION_SECTION)) {
                final String type = config.getString(VIOLATION_SECTION, subsection, TYPE_KEY);
                final String message = config.getString(VIOLATION_SECTION, subsection, MESSAGE_KEY);
                // valueOf throws for a type name that no enum constant has, or for a missing type
                // key. That lands in the RuntimeException branch and discards the whole file's
                // content. A missing message becomes an empty string.
                loaded.add(new TsLicenseViolation(TsLicenseViolation.Type.valueOf(type), message == null ? "" : message));
            }
        } catch (IOException e) {
            throw TsException.wrap(e);
        } catch (ConfigInvalidException | RuntimeException e) {
            return;
        }
        // The fields are assigned only after the whole file has parsed, so a partial read is never
        // visible.
        reportDate = time < 0 ? null : new Date(time);
        violations = Collections.unmodifiableList(loaded);
    }

    public void save() throws TsException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw TsException.create("Failed to create directory '%s'", parent);
        }
        // The config is not loaded first, so save replaces the file with exactly the current date
        // and violations, and keys left from an earlier report disappear.
        final FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
        if (reportDate != null) {
            config.setLong(REPORT_SECTION, null, DATE_KEY, reportDate.getTime());
        }
        int index = 0;
        for (TsLicenseViolation violation : violations) {
            // Subsections are named by position: three violations give subsections 0, 1 and 2.
            final String subsection = String.valueOf(index++);
            config.setString(VIOLATION_SECTION, subsection, TYPE_KEY, violation.getType().name());
            config.setString(VIOLATION_SECTION, subsection, MESSAGE_KEY, violation.getMessage());
        }
        try {
            config.save();
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    @NotNull
    public List<TsLicenseViolation> getLicenseViolations() {
        return violations;
    }

    @Nullable
    public Date getLicenseCheckReportDate() {
        return reportDate;
    }

    /**
     * Replaces the violations and dates the report now.
     */
    public void updateLicenseViolations(@NotNull List<TsLicenseViolation> violations) {
        updateLicenseViolations(violations, new Date());
    }

    public void updateLicenseViolations(@NotNull List<TsLicenseViolation> violations, @NotNull Date reportDate) {
        // Copies the caller's list, so later changes to that list don't alter the report.
        this.violations = Collections.unmodifiableList(new ArrayList<TsLicenseViolation>(violations));
        this.reportDate = reportDate;
    }
}
