package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The Subversion side of a translation is configured wrongly; names the Subversion repository at
 * fault when it is known. Messages are format strings filled in with the given values.
 */
public class TsInvalidSvnConfigException extends TsException {

    private static final long serialVersionUID = 1L;

    public static TsInvalidSvnConfigException create(String message, Object... values) {
        return new TsInvalidSvnConfigException((File) null, message, values);
    }

    public static TsInvalidSvnConfigException wrap(GsFormatException e) {
        return new TsInvalidSvnConfigException(e, null, e.getMessage());
    }

    @Nullable
    private final File svnRepositoryRoot;

    public TsInvalidSvnConfigException(@Nullable File svnRepositoryRoot, String message, Object... values) {
        super(message, values);
        this.svnRepositoryRoot = svnRepositoryRoot;
    }

    public TsInvalidSvnConfigException(Throwable cause, @Nullable File svnRepositoryRoot, String message, Object... values) {
        super(cause, message, values);
        this.svnRepositoryRoot = svnRepositoryRoot;
    }

    @Nullable
    public File getSvnRepositoryRoot() {
        return svnRepositoryRoot;
    }
}
