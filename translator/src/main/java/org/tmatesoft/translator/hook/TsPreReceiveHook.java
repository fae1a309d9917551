/*
 * Runs as the Git pre-receive hook command. doExecute reads the pushed ref deltas, rejects an
 * empty push or one touching refs/svn/ with a TsWarningException, copies quarantined objects into
 * the repository's object store, runs the inherited hook work, prints a status message and finally
 * reports newly added refs outside the layout to the layout update handler. The order matters: the
 * checks run before any objects are copied, and the copy runs before super.doExecute.
 * buildCommandPacket carries the repository root, the Git directory and the raw ref deltas as
 * input.
 */
package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.TsConflict;
import org.tmatesoft.translator.repository.TsConflictHead;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsWarningException;

public class TsPreReceiveHook extends TsGitHook {

    public static final String COMMAND = "pre-receive";

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder().
        setCommandName(COMMAND).
        build();

    @NotNull
    public static ITsCommandFactory<TsGitHook.Arguments, TsProcessEnvironment, TsPreReceiveHook> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, TsGitHook.Arguments.class, TsPreReceiveHook.class);
    }

    public TsPreReceiveHook(@NotNull TsProcessEnvironment environment, @NotNull TsGitHook.Arguments arguments) {
        super(environment, arguments);
    }

    protected void doExecute() throws TsException {
        final List<TsRefDelta> deltas = getRefDeltas();
        // A push with no parseable ref lines stops here before any copying or translation work.
        if (deltas.isEmpty()) {
            final String noRefsFoundMessage = TsConsole.createNoChangedRefsFoundErrorMessage();
            throw new TsWarningException(noRefsFoundMessage);
        }

        // Any update under refs/svn, including additions and deletions, fails the whole push with
        // a message listing just those deltas.
        final List<TsRefDelta> svnRefDeltas = filterRefDeltas(deltas, "refs/svn/");
        if (!svnRefDeltas.isEmpty()) {
            final String invalidRefsModifiedMessage = TsConsole.createInvalidRefsModifiedErrorMessage(svnRefDeltas);
            throw new TsWarningException(invalidRefsModifiedMessage);
        }

        // Git 2.11+ keeps pushed objects in a quarantine directory that only this process sees; the
        // daemon reads the repository itself, so they go into its object store first.
        final String quarantinePath = System.getenv("GIT_QUARANTINE_PATH");
        // When the variable is unset, no quarantine is in use and nothing is copied.
        if (quarantinePath != null) {
            try {
                // The destination is the "objects" directory inside the Git directory; a
                // GsException from the copy is rethrown wrapped as a TsException.
                copyMissingObjects(new File(quarantinePath), new File(getArguments().getGitRepositoryArea().getGitDirectory(), "objects"));
            } catch (GsException e) {
                throw TsException.wrap(e);
            }
        }

        super.doExecute();

        // A failure to build or print the message is logged at info level only, so the push is not
        // rejected for it and detectLayoutUpdate still runs.
        try {
            printPreReceiveHookMessage(getErrorReport());
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to print pre-receive hook message");
        }

        detectLayoutUpdate();
    }

    /** Object files are immutable and read-only: one already in place (a retried push) is kept. */
    private static void copyMissingObjects(@NotNull File source, @NotNull File destination) throws GsException {
        // Recursion keeps relative paths, so quarantine file ab/cdef… lands at objects/ab/cdef…
        // and pack/x.pack at objects/pack/x.pack.
        for (File child : GsFileUtil.listFiles(source)) {
            final File target = new File(destination, child.getName());
            if (child.isDirectory()) {
                copyMissingObjects(child, target);
            } else if (!target.exists()) {
                GsFileUtil.copy(child, target);
            }
        }
    }

    /**
     * Collects only additions (old id zero, new id non-zero) whose ref the location's layout does
     * not count as local, and hands them to the layout update handler with the absolute repository
     * path; nothing happens without a location or without such refs.
     */
    private void detectLayoutUpdate() throws TsException {
        final TsLocation location = getLocation();
        if (location == null) {
            return;
        }
        
        final TsRepositoryLayout layout = location.getLocationOptions().getLayout();
        final List<TsRefDelta> deltas = new ArrayList<TsRefDelta>();
        for (TsRefDelta refDelta : getRefDeltas()) {
            if (!refDelta.isAddition()) {
                continue;
            }
            final GsRef ref = refDelta.getRef();
            if (!layout.isLocalRef(ref)) {
                deltas.add(refDelta);
            }
        }

        if (!deltas.isEmpty()) {
            final String repositoryPath = getArguments().getGitRepositoryPath().getAbsolutePath();
            getRepositoryOptions().getLayoutUpdateHandler().handleGitLayoutUpdate(repositoryPath, deltas);
        }
    }

    private List<TsRefDelta> filterRefDeltas(@NotNull List<TsRefDelta> deltas, @NotNull String namespace) {
        final List<TsRefDelta> result = new ArrayList<TsRefDelta>();

        // Strips one trailing slash, so "refs/svn/" becomes "refs/svn" before the ancestor test.
        if (namespace.endsWith("/")) {
            namespace = namespace.substring(0, namespace.length() - "/".length());
        }

        for (TsRefDelta delta : deltas) {
            final GsRef ref = delta.getRef();
            if (GsPathUtil.isAncestor(ref.getName(), namespace, true)) {
                result.add(delta);
            }
        }

        return result;
    }

    private void printPreReceiveHookMessage(TsErrorReport errorReport) throws TsException {
        String message = null;
        if (isTranslationEnabled()) {
            // In proxy mirror mode conflicts are not reported, so only the license message can
            // appear.
            if (!getRepositoryOptions().getMirrorMode().isProxy()) {
                message = getConflictsMessage();
            } 
            if (message == null) {
                message = getLicenseViolationsMessage();
            }
        } else if (errorReport != null) {
            message = TsConsole.createTranslationDisabledMessage(getRepositoryRoot(), errorReport);
        }

        // Unlike the pre-commit hook, the message is printed to the pushing client directly and
        // nothing is written to disk; a null message prints nothing.
        if (message != null) {
            getConsole().printHookMessage(message);
        }
    }

    /**
     * Uses the hook's own location, which may be null, instead of the first repository location;
     * the heads of all conflicts are merged into one warning.
     */
    private String getConflictsMessage() throws TsException {
        final TsLocation location = getLocation();
        if (location != null) {
            final List<TsConflict> conflicts = location.readConflicts();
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

    @NotNull
    protected TsPacket buildCommandPacket() throws TsException {
        TsCommandLine.Builder builder = new TsCommandLine.Builder();
        builder.setCommandName(COMMAND);
        builder.addValue(TsDaemonClient.toPortablePath(getRepositoryRoot()));
        builder.addValue(TsDaemonClient.toPortablePath(getArguments().getGitRepositoryArea().getGitDirectory()));
        // The deltas are sent as input text, one "<old> <new> <ref>" line each, which
        // parseRefDeltas can read back.
        builder.setInput(TsRefDelta.asRawString(getRefDeltas()));

        final TsCommandLine commandLine = builder.build();
        return TsPacket.build(commandLine);
    }
}
