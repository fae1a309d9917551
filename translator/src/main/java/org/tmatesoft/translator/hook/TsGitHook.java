/*
 * Base for hooks run on the Git side of a repository pair. It reads the pushed ref updates from
 * standard input once and caches them, and it skips the daemon request when no update concerns a
 * ref the configured layouts care about. It resolves the repository area either from a readable
 * proxy configuration or from a detected location. Positional hook arguments supply the Git
 * repository path. The shared execution flow is inherited from TsHook.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsErrorReportException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;

public abstract class TsGitHook extends TsHook<TsGitHook.Arguments> {

    /**
     * Lazily filled by getRefDeltas; null means standard input has not been parsed yet.
     */
    private List<TsRefDelta> refDeltas;
    @Nullable
    private TsLocation location;

    protected TsGitHook(@NotNull TsProcessEnvironment environment, @NotNull Arguments arguments) {
        super(environment, arguments);

        this.refDeltas = null;
        this.location = null;
    }

    /**
     * A readable active proxy config file selects the proxy area. Otherwise the location is
     * detected from the Git repository area and platform, and its SVN repository area is returned.
     */
    @NotNull
    protected ITsRepositoryArea detectRepositoryArea() throws TsException {
        TsProxyRepositoryArea proxyArea = TsProxyRepositoryArea.detect(getArguments().getGitRepositoryArea().getGitDirectory());
        File proxyConfig = proxyArea.getActiveConfigFile();
        if (TsFileUtil.isReadableFile(proxyConfig)) {
            return proxyArea;
        }

        this.location = TsLocation.detect(getArguments().getGitRepositoryArea(), getPlatform());
        return location.getSvnRepositoryArea();
    }

    @Override
    protected void doExecute() throws TsException {
        if (!hasInterestingRefs()) {
            TsLogger.getLogger().info("Skipping sync request: refs are out of repository layout");
            return;
        }

        super.doExecute();
    }

    /**
     * Any one qualifying delta is enough to proceed. These are a bogus change, a ref under
     * "refs/subgit/", or a ref that any location layout treats as local. No deltas at all also
     * counts as interesting, so the request is still sent.
     */
    private boolean hasInterestingRefs() throws TsException {
        if (getRefDeltas().isEmpty()) {
            return true;
        }
        for (TsRefDelta refDelta : getRefDeltas()) {
            if (refDelta.isBogusChange()) {
                return true;
            }
            if (refDelta.getRef().getName().startsWith("refs/subgit/")) {
                return true;
            }
            for (TsLocationOptions locationOptions : getRepositoryOptions().getLocationOptions()) {
                if (locationOptions.getLayout().isLocalRef(refDelta.getRef())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void handleErrorReport(@NotNull TsErrorReport report) throws TsException {
        if (!report.isGitEnabled()) {
            throw new TsErrorReportException(getRepositoryRoot(), report);
        }
    }

    /**
     * Caching is required because standard input can be consumed only once, so every caller after
     * the first must see the same list.
     */
    @NotNull
    protected List<TsRefDelta> getRefDeltas() throws TsException {
        if (refDeltas == null) {
            refDeltas = parseRefDeltas();
        }
        return refDeltas;
    }

    @NotNull
    protected List<TsRefDelta> parseRefDeltas() throws TsException {
        return TsRefDelta.parseRefDeltas(System.in);
    }

    @Nullable
    protected TsLocation getLocation() {
        return location;
    }

    public static class Arguments extends TsCommandLineArguments {

        private TsGitRepositoryArea gitRepositoryArea;

        /**
         * The repository area is resolved lazily from the first positional value, after validation
         * has run.
         */
        public Arguments(@NotNull ITsCommandLine commandLine) throws TsException {
            super(commandLine);

            this.gitRepositoryArea = null;
        }

        @NotNull
        @Override
        protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
            return findOption(name, fullName, Collections.<TsCommandLineOption>emptyList());
        }

        @Override
        protected void validate() throws TsException {
            // At least one positional value is required, because getGitRepositoryPath reads the
            // first one.
            if (getValues().size() < 1) {
                throw TsException.create("Invalid %s hook arguments: %s.", getCommandName(), getCommandLine());
            }
        }

        @NotNull
        protected TsGitRepositoryArea getGitRepositoryArea() {
            if (gitRepositoryArea == null) {
                gitRepositoryArea = TsGitRepositoryArea.detect(getGitRepositoryPath());
            }
            return gitRepositoryArea;
        }

        @NotNull
        protected File getGitRepositoryPath() {
            return new File(getValues().get(0));
        }

    }

}
