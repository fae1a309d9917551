/*
 * Base for Subversion hook commands: a report whose isSvnEnabled is false aborts the hook with a
 * TsErrorReportException carrying the repository root, while any other report returns without
 * effect.
 */
package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ITsArguments;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsErrorReportException;
import org.tmatesoft.translator.util.TsException;

public abstract class TsSvnHook<A extends ITsArguments> extends TsHook<A> {

    protected TsSvnHook(@NotNull TsProcessEnvironment environment, @NotNull A arguments) {
        super(environment, arguments);
    }

    protected void handleErrorReport(@NotNull TsErrorReport report) throws TsException {
        if (!report.isSvnEnabled()) {
            throw new TsErrorReportException(getRepositoryRoot(), report);
        }
    }
}
