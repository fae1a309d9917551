/*
 * Runs as the Subversion pre-commit hook command and, after the inherited hook work, keeps a
 * message file in the mirror repository area up to date for the post-commit hook to use. Instances
 * come from factory(), whose description names the command "pre-commit"; Arguments supplies the
 * repository path and transaction id by position. doExecute calls the superclass first and then
 * picks one message: a conflict warning, else a license violation message, or a
 * translation-disabled message when translation is off and an error report exists. A blank or null
 * message removes the file. buildCommandPacket packs the command name, path and transaction id
 * into a TsPacket.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;

public class TsPreCommitHook extends TsSvnHook<TsPreCommitHook.Arguments> {

    public static final String COMMAND = "pre-commit";

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder().
        setCommandName(COMMAND).
        build();

    @NotNull
    public static ITsCommandFactory<Arguments, TsProcessEnvironment, TsPreCommitHook> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, Arguments.class, TsPreCommitHook.class);
    }

    public TsPreCommitHook(@NotNull TsProcessEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);
    }

    @NotNull
    protected TsMirrorRepositoryArea detectRepositoryArea() throws TsException {
        return TsMirrorRepositoryArea.detect(getArguments().getSvnRepositoryPath());
    }

    protected void doExecute() throws TsException {
        super.doExecute();
        // A failure while updating the message is logged at info level and swallowed, so it never
        // changes the outcome of the hook itself.
        try {        
            updatePostCommitHookMessage(getErrorReport());
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to update post-commit hook message");
        }
    }

    /**
     * errorReport may be null; it is only consulted when translation is disabled, and with
     * translation disabled and no report the message stays null and the file is deleted.
     */
    private void updatePostCommitHookMessage(TsErrorReport errorReport) throws Exception {
        String message = null;        
        // Conflicts take priority: the license message is only looked up when there is no conflict
        // warning.
        if (isTranslationEnabled()) {
            message = getConflictsMessage();
            if (message == null) {
                message = getLicenseViolationsMessage();
            }
        } else if (errorReport != null) {
            message = TsConsole.createTranslationDisabledMessage(getRepositoryRoot(), errorReport);
        }
        updatePostCommitHookMessage(message);
    }
    
    /**
     * Only the first location returned for the repository options is checked; the heads of all its
     * conflicts are flattened into one list for a single warning. Returns null when there are no
     * locations or no conflicts.
     */
    private String getConflictsMessage() throws TsException {
        TsRepository repository = createRepository();
        
        List<TsLocation> locations = repository.getLocations(getRepositoryOptions());
        if (locations.size() >= 1) {
            TsLocation location = locations.get(0);
            List<TsConflict> conflicts = location.readConflicts();
            if (!conflicts.isEmpty()) {
                List<TsConflictHead> conflictHeads = new ArrayList<TsConflictHead>();
                for (TsConflict conflict : conflicts) {
                    conflictHeads.addAll(conflict.getHeads());
                }
                return TsConsole.createConflictsWarning(conflictHeads);
            }
        }
        return null;
    }

    private void updatePostCommitHookMessage(@Nullable String message) throws Exception {
        // Whitespace-only text counts as no message, so a message of "  \n" deletes the file
        // instead of writing it.
        if (message == null || "".equals(message.trim())) {
            deletePostCommitMessage();
        } else {
            writePostCommitMessage(message);
        }
    }

    private void deletePostCommitMessage() throws Exception {
        SVNFileUtil.deleteFile(getRepositoryArea().getPostCommitMessageFile());
    }

    private void writePostCommitMessage(String message) throws Exception {
        // Repeats the caller's blank check, so a direct call with null or blank text leaves the
        // existing file untouched rather than replacing it.
        if (message == null || "".equals(message.trim())) {
            return;
        }
        
        File postCommitMessageFile = getRepositoryArea().getPostCommitMessageFile();
        // The temporary file is created next to the target so the rename stays inside one
        // directory.
        File tmpFile = SVNFileUtil.createUniqueFile(postCommitMessageFile.getParentFile(), "message", "tmp", false);
        try {
            SVNFileUtil.writeToFile(tmpFile, message, "UTF-8");
            // The old file is removed before the rename, so between these two calls no message
            // file exists.
            SVNFileUtil.deleteFile(postCommitMessageFile);
            SVNFileUtil.rename(tmpFile, postCommitMessageFile);
        } finally {
            // If writing or renaming fails, this removes the temporary file and only logs a
            // failure to do so, leaving the original exception to propagate.
            try {
                SVNFileUtil.deleteFile(tmpFile);
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
            }
        }
    }

    @NotNull
    protected TsPacket buildCommandPacket() throws TsException {
        TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(COMMAND);
        // Values go in the same order Arguments reads them: repository path at index 0,
        // transaction id at index 1.
        builder.addValue(TsDaemonClient.toPortablePath(getArguments().getSvnRepositoryPath()));
        builder.addValue(getArguments().getTxnId());

        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }
    
    /**
     * Parses the hook's positional values; no named options are declared in DESCRIPTION, so
     * findOption looks only among its empty option set.
     */
    public static class Arguments extends TsCommandLineArguments {

        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);
        }

        @NotNull
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, DESCRIPTION.getOptions());
        }

        protected void validate() throws TsException {
            // Fewer than two values is rejected with the whole command line in the message; values
            // past the second are accepted and ignored.
            if (getValues().size() < 2) {
                throw TsCommandLineException.create("Invalid pre-commit hook arguments: %s.", getCommandLine());
            }
        }
        
        @NotNull
        private File getSvnRepositoryPath() {
            final String svnRepositoryPathValue = getValues().get(0);
            return new File(svnRepositoryPathValue);
        }
        
        @NotNull
        private String getTxnId() {
            return getValues().get(1);
        }
        
    }
}
