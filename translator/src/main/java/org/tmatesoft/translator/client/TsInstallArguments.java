/*
 * Parses the install command's options on top of the configure arguments. It adds clone, rebuild,
 * recover, rebuild-from-revision and refetch, and exposes each through an accessor. validate()
 * first runs the inherited checks and then parses the revision value. After that it rejects seven
 * option pairs: rebuild with clone, with rebuild-from-revision, with recover or with refetch;
 * clone with rebuild-from-revision or with refetch; and refetch with rebuild-from-revision.
 * Recover may still be combined with clone, refetch or rebuild-from-revision.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsInstallArguments extends TsConfigureArguments {

    /**
     * CLONE and REBUILD_FROM_REVISION are read through getOptionValue for their values. The other
     * three options are only tested for presence.
     */
    public static final TsCommandLineOption CLONE = TsCommandLineOption.create("clone", null, true, false);
    public static final TsCommandLineOption REBUILD = TsCommandLineOption.create("rebuild", null, false);
    public static final TsCommandLineOption RECOVER = TsCommandLineOption.create("recover", null, false, false);
    public static final TsCommandLineOption REBUILD_FROM_REVISION = TsCommandLineOption.create("rebuild-from-revision", null, true, false);
    public static final TsCommandLineOption REFETCH = TsCommandLineOption.create("refetch", null, false, false);

    public TsInstallArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        super(commandLine);
    }



    @NotNull
    @Override
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
        return findOption(name, fullName, Arrays.asList(CLONE, REBUILD, REBUILD_FROM_REVISION, REFETCH, RECOVER));
    }

    @Nullable
    public File getGitRepositoryToClone() {
        String path = getOptionValue(CLONE);
        if (path == null) {
            return null;
        }
        return new File(path).getAbsoluteFile();
    }

    public boolean isRebuild() {
        return hasOption(REBUILD);
    }

    public boolean isRecover(){
        return hasOption(RECOVER);
    }

    private boolean isClone() {
        return hasOption(CLONE);
    }

    /**
     * Returns -1 when the option is absent. A malformed or negative value is rejected by
     * validate().
     */
    public long getRebuildRevision(){
        try {
            return parseRevision(REBUILD_FROM_REVISION);
        } catch (TsCommandLineException e) {
            // The exception is only logged, so a caller that never ran validate() gets -1 for a
            // malformed value, exactly as if the option were missing.
            TsLogger.getLogger().info(e);
        }
        return -1L;
    }
    public boolean isRefetch() {
        return hasOption(REFETCH);
    }

    @Override
    protected void validate() throws TsException {
        super.validate();
        // The result is discarded. This call exists so that a malformed or negative revision
        // throws here, before the checks below call getRebuildRevision, which would silently turn
        // it into -1.
        parseRevision(REBUILD_FROM_REVISION);
        if (isRebuild() && isClone()) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", CLONE.getFullName(), REBUILD.getFullName());
        }
        // A result other than -1 means --rebuild-from-revision was supplied. A value of 0 counts
        // as supplied, because parseRevision returns -1 only when the option is missing.
        if (isRebuild() && getRebuildRevision() != -1) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REBUILD_FROM_REVISION, REBUILD);
        }
        if (isRebuild() && isRecover()) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REBUILD, RECOVER);
        }
        if (isClone() && getRebuildRevision() != -1) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REBUILD_FROM_REVISION, CLONE);
        }
        if (isRefetch() && getRebuildRevision() != -1) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REBUILD_FROM_REVISION, REFETCH);
        }
        if (isRebuild() && isRefetch()) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REFETCH, REBUILD);
        }
        if (isClone() && isRefetch()) {
            throw TsCommandLineException.create("Options --%s and --%s cannot be specified simultaneously", REFETCH, CLONE);
        }
    }

    /**
     * Returns -1 when the option is missing, otherwise the parsed value. For example "12" gives 12
     * and "0" gives 0, while "-5" is rejected with the positive-number message.
     */
    private long parseRevision(TsCommandLineOption option) throws TsCommandLineException {
        String rebuildRevisionValue = getOptionValue(option);
        if (rebuildRevisionValue != null) {
            try {
                long rebuildRevision = Long.parseLong(rebuildRevisionValue);

                if (rebuildRevision < 0) {
                    throw TsCommandLineException.create("Revision must be a positive number.");
                }
                return rebuildRevision;
            } catch (NumberFormatException e) {
                throw TsCommandLineException.create("Invalid revision specified: "+e.getMessage());
            }
        } else {
            return -1;
        }
    }
}
