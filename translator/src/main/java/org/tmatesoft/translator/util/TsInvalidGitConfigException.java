package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The Git side of a translation is configured wrongly; names the Git repository at fault. The
 * message is a format string filled in with the given values, as in TsException.
 */
public class TsInvalidGitConfigException extends TsException {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final File gitRepositoryRoot;

    public TsInvalidGitConfigException(@Nullable File gitRepositoryRoot, String message, Object... values) {
        super(message, values);
        this.gitRepositoryRoot = gitRepositoryRoot;
    }

    @Nullable
    public File getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }
}
