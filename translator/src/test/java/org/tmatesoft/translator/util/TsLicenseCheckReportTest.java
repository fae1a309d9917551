/*
 * Checks that license check reports round-trip through their file and how loading handles odd
 * files. A saved report's date, violation types and formatted messages must come back after load.
 * A missing file, or one naming an unknown violation type, must load as no report: no date and no
 * violations.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.license.TsLicenseViolation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TsLicenseCheckReportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void violationsSurviveSaveAndLoad() throws Exception {
        // The subgit/.run folders do not exist yet, so the test passes only if save creates them.
        final File file = new File(folder.getRoot(), "subgit/.run/report");
        final TsLicenseCheckReport report = new TsLicenseCheckReport(file);
        // A fixed millisecond value lets the loaded date be checked with exact equality.
        final Date date = new Date(1234567890000L);
        // The first message is a format string with two arguments; as the check on its loaded
        // message shows, '%s' becomes '/repo', the second %s becomes x.example, and the newline is
        // kept.
        report.updateLicenseViolations(Arrays.asList(
                new TsLicenseViolation(TsLicenseViolation.Type.NO_LICENSE, "Not registered for '%s'.\nSee %s", "/repo", "x.example"),
                new TsLicenseViolation(TsLicenseViolation.Type.LICENSE_EXPIRED, "Key expired")), date);
        report.save();

        final TsLicenseCheckReport loaded = new TsLicenseCheckReport(file);
        loaded.load();
        final List<TsLicenseViolation> violations = loaded.getLicenseViolations();

        assertEquals(date, loaded.getLicenseCheckReportDate());
        assertEquals(2, violations.size());
        assertEquals(TsLicenseViolation.Type.NO_LICENSE, violations.get(0).getType());
        assertEquals("Not registered for '/repo'.\nSee x.example", violations.get(0).getMessage());
        assertEquals(TsLicenseViolation.Type.LICENSE_EXPIRED, violations.get(1).getType());
    }

    @Test
    public void missingReportHasNoDateSoTheDaemonChecksAgain() throws Exception {
        final TsLicenseCheckReport report = new TsLicenseCheckReport(new File(folder.getRoot(), "none"));
        report.load();

        assertNull(report.getLicenseCheckReportDate());
        assertTrue(report.getLicenseViolations().isEmpty());
    }

    @Test
    public void reportWithUnknownViolationTypeLoadsAsNoReport() throws Exception {
        final File file = folder.newFile("report");
        // The date entry is present and valid, yet the unknown type NOT_A_TYPE makes the whole
        // report load as absent, as the checks below show.
        java.nio.file.Files.write(file.toPath(), "[report]\n\tdate = 1\n[violation \"0\"]\n\ttype = NOT_A_TYPE\n\tmessage = m\n".getBytes("UTF-8"));
        final TsLicenseCheckReport report = new TsLicenseCheckReport(file);
        report.load();

        assertNull(report.getLicenseCheckReportDate());
        assertTrue(report.getLicenseViolations().isEmpty());
    }
}
