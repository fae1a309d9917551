/*
 * Exception that pairs an error report with the SVN repository path it concerns. Its message is
 * the report's description.
 */
package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class TsErrorReportException extends TsException {

    @NotNull
    private final File svnRepositoryPath;

    @NotNull
    private final TsErrorReport errorReport;

    public TsErrorReportException(@NotNull File svnRepositoryPath, @NotNull TsErrorReport errorReport) {
        // The message is copied once, here, so later changes to the report's description do not
        // change the message.
        super(errorReport.getDescription());
        this.svnRepositoryPath = svnRepositoryPath;
        this.errorReport = errorReport;
    }

    @NotNull
    public File getSvnRepositoryPath() {
        return svnRepositoryPath;
    }

    @NotNull
    public TsErrorReport getErrorReport() {
        return errorReport;
    }
}
