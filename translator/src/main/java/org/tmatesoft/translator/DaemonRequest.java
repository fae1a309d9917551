/*
 * Wraps a daemon command line: options are resolved against SubGitDaemon.OPTIONS, validation
 * requires the svn option and checks the limit, and accessors return the absolute repository
 * directory and the time limit.
 */
package org.tmatesoft.translator;

import java.io.File;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.SyncIOException;

class DaemonRequest extends Command {

    DaemonRequest(CommandLine cli) throws SyncIOException {
        super(cli);
    }

    @Override
    protected Option createOption(String name, boolean argument) {
        return findOption(name, argument, SubGitDaemon.OPTIONS);
    }

    @Override
    protected void validate() throws SyncIOException {
        if (!hasOption(SubGitDaemon.SVN_OPTION)) {
            failMissingOption(SubGitDaemon.SVN_OPTION);
        }

        // Called here only to reject a bad limit early; the result is discarded, and timeLimit
        // computes it again.
        computeTimeLimit();
    }

    final File repositoryDir() {
        // A relative svn path is resolved against the process's working directory.
        return new File(getOptionValue(SubGitDaemon.SVN_OPTION)).getAbsoluteFile();
    }

    final long timeLimit() throws SyncIOException {
        return computeTimeLimit();
    }

    /**
     * Without the limit option, this returns the current time plus 600000 ms (ten minutes),
     * computed fresh on each call. With the option, the literal must parse to a positive long and
     * is returned unchanged: "1500" gives 1500, while "0", "-5" and "abc" all raise the
     * invalid-limit error.
     */
    private long computeTimeLimit() throws SyncIOException {
        if (!hasOption(SubGitDaemon.LIMIT_OPTION)) {
            return System.currentTimeMillis() + 10 * 60 * 1000;
        }

        String literal = getOptionValue(SubGitDaemon.LIMIT_OPTION);

        try {
            long millis = Long.parseLong(literal);

            if (millis <= 0) {
                throw invalidTimeLimit(literal);
            }

            return millis;
        } catch (NumberFormatException nfe) {
            throw invalidTimeLimit(literal);
        }
    }

    private SyncIOException invalidTimeLimit(String literal) {
        return SyncIOException.create("Invalid launch time limit option: %s", literal);
    }

}
