/*
 * Reacts to Git and SVN layout changes by running user-configured hook programs asynchronously.
 * Each handler does nothing when its hook file is unset, the change list is empty, or the path is
 * not a regular file. Otherwise it passes the repository as the single argument and the changes as
 * input text, one per line in toString form. Errors from building the input or launching the hook
 * are logged at info level and swallowed, so they do not reach the caller.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsLayoutUpdateHandler;
import org.tmatesoft.translator.util.TsPlatform;

public class TsLayoutUpdateHookNotifier implements ITsLayoutUpdateHandler {

    @Nullable
    private final File svnHookFile;
    @Nullable
    private final File gitHookFile;

    public TsLayoutUpdateHookNotifier(@Nullable File svnHookFile, @Nullable File gitHookFile) {
        this.svnHookFile = svnHookFile;
        this.gitHookFile = gitHookFile;
    }

    @Override
    public void handleGitLayoutUpdate(String gitRepository, @NotNull List<TsRefDelta> refDeltas) {

        if (gitHookFile == null) {
            return;
        }

        if (refDeltas.isEmpty()) {
            return;
        }

        if (gitHookFile.isFile()) {
            try {

                final List<String> args = Arrays.asList(gitRepository);
                final String input = generateGitInput(refDeltas);

                TsLogger.getLogger().info("Executing Git layout update hook %s\narguments: %s\ninput:\n%s", gitHookFile, args, input);

                TsPlatform.runAsyncHook(gitHookFile, args, input);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
    }

    /**
     * Puts '\n' between entries with no trailing newline, so deltas "a" and "b" give "a\nb" and a
     * single delta gives just its text.
     */
    private String generateGitInput(List<TsRefDelta> refDeltas) {
        final StringBuilder buffer = new StringBuilder();
        for (final Iterator<TsRefDelta> iterator = refDeltas.iterator(); iterator.hasNext();) {
            final TsRefDelta refDelta = iterator.next();
            buffer.append(refDelta);
            if (iterator.hasNext()) {
                buffer.append('\n');
            }
        }

        return buffer.toString();
    }

    @Override
    public void handleSvnLayoutUpdate(String svnRepository, List<BranchCopy> copies) {

        if (svnHookFile == null) {
            return;
        }

        if (copies.isEmpty()) {
            return;
        }

        if (svnHookFile.isFile()) {
            try {

                final List<String> args = Arrays.asList(svnRepository);
                final String input = generateSvnInput(copies);

                TsLogger.getLogger().info("Executing SVN layout update hook %s\narguments: %s\ninput:\n%s", svnHookFile, args, input);

                TsPlatform.runAsyncHook(svnHookFile, args, input);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
    }

    /**
     * Joins branch copies the same way as the Git input, one per line with no trailing newline.
     */
    private String generateSvnInput(List<BranchCopy> copies) {
        final StringBuilder buffer = new StringBuilder();
        for (final Iterator<BranchCopy> iterator = copies.iterator(); iterator.hasNext();) {
            final BranchCopy branchCopy = iterator.next();
            buffer.append(branchCopy);
            if (iterator.hasNext()) {
                buffer.append('\n');
            }
        }

        return buffer.toString();
    }
}
