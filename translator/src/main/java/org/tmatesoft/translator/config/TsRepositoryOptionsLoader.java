/*
 * Builds the repository-wide options from a repository's active configuration. The static entry
 * points resolve a repository root to an area, an area to its active config, and then hand that
 * config to a loader instance whose load() does the work. doLoad reads the config file and fills a
 * TsRepositoryOptions.Builder with daemon, logging, author-mapping, fail-safe, hook and
 * per-location settings. It then builds the options and checks that every location has its own Git
 * directory. Any TsException raised on the way is rethrown as TsInvalidSvnConfigException naming
 * the config file.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsDomainBasedAuthorMapping;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsInvalidSvnConfigException;

public class TsRepositoryOptionsLoader {

    @NotNull
    public static TsRepositoryOptions load(@NotNull File svnRepositoryRoot) throws TsException {
        // The area type is detected from the directory contents, and its active config is what
        // gets loaded.
        final ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(svnRepositoryRoot);
        return load(repositoryArea);
    }

    @NotNull
    public static TsRepositoryOptions load(@NotNull ITsRepositoryArea repositoryArea) throws TsException {
        final TsRepositoryConfig repositoryConfig = repositoryArea.createActiveConfig();
        final TsRepositoryOptionsLoader loader = new TsRepositoryOptionsLoader(repositoryConfig);
        return loader.load();
    }


    @NotNull
    public static TsRepositoryOptions load(@NotNull TsRepositoryConfig config) throws TsException {
        final TsRepositoryOptionsLoader loader = new TsRepositoryOptionsLoader(config);
        return loader.load();
    }

    @NotNull
    private final TsRepositoryConfig repositoryConfig;
    @NotNull
    private final TsRepositoryOptions.LocationFilter filter;

    private TsRepositoryOptionsLoader(@NotNull TsRepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
        // With a null area, createLocationFilter returns ALLOW_ANY_LOCATION, so options built by
        // this loader keep every configured location.
        this.filter = createLocationFilter(null);
    }

    /**
     * With an area, the filter accepts a location whose canonical Git repository root equals the
     * area's canonical Git directory or that directory's parent; e.g. for Git directory
     * /r/repo/.git, the roots /r/repo/.git and /r/repo both pass.
     */
    private static TsRepositoryOptions.LocationFilter createLocationFilter(@Nullable TsGitRepositoryArea gitRepositoryArea) {
        if (gitRepositoryArea == null) {
            return TsRepositoryOptions.ALLOW_ANY_LOCATION;
        }
        final File expectedGitRepositoryPath = getCanonicalFile(gitRepositoryArea.getGitDirectory());
        // The parent of the Git directory is the second path the filter accepts; it stays null if
        // the expected path is null.
        final File alternativeGitRepositoryPath = expectedGitRepositoryPath == null ? null : expectedGitRepositoryPath.getParentFile();
        return new TsRepositoryOptions.LocationFilter() {
            @Override
            public boolean include(@NotNull TsLocationOptions locationOptions) {
                final File gitRepositoryPath = getCanonicalFile(locationOptions.getGitRepositoryRoot());
                // accept either the Git directory itself or its parent directory
                if (expectedGitRepositoryPath != null && expectedGitRepositoryPath.equals(gitRepositoryPath)) {
                    return true;
                }
                if (alternativeGitRepositoryPath != null && alternativeGitRepositoryPath.equals(gitRepositoryPath)) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Falls back to the absolute path when canonicalization throws IOException, so the filter
     * still compares paths instead of failing.
     */
    private static File getCanonicalFile(File path) {
        try {
            return path.getCanonicalFile();
        } catch (IOException e) {
            return path.getAbsoluteFile();
        }
    }

    @NotNull
    public TsRepositoryOptions load() throws TsException {
        try {
            return doLoad();
        } catch (TsException e) {
            File repositoryRoot = repositoryConfig.getBaseDirectory();
            String configPath = repositoryConfig.getFile().getAbsolutePath();
            throw new TsInvalidSvnConfigException(e, repositoryRoot, "Failed to load Subversion configuration at '%s'", configPath);
        }
    }

    private TsRepositoryOptions doLoad() throws TsException {
        // The config must be read before any getter below; every later step depends on values
        // parsed here.
        repositoryConfig.load();

        final TsRepositoryOptions.Builder builder = new TsRepositoryOptions.Builder();
        builder.setLocationFilter(filter);

        final TsDaemonOptions daemonOptions = TsDaemonOptions.load(repositoryConfig.getConfigFile());
        // A missing daemon section is fatal, because the builder gets no usable daemon options
        // without it.
        if (daemonOptions == null) {
            throw TsException.create("Section %s is missing in '%s'.", TsConfigSection.DAEMON, repositoryConfig.getFile());
        }
        builder.setDaemonOptions(daemonOptions);
        builder.setLogsDirectory(repositoryConfig.getLogsDirectory());
        builder.setErrorReportFile(repositoryConfig.getErrorReportFile());
        builder.setShared(repositoryConfig.isShared());

        // The domain-based mapping is the innermost fallback; loadAuthorsMapping wraps any
        // configured authors files or programs around it.
        final IGsAuthorMapping fallbackMapping = new TsDomainBasedAuthorMapping(repositoryConfig.getDefaultDomain());
        final IGsAuthorMapping mapping = loadAuthorsMapping(fallbackMapping);

        builder.setDefaultDomain(repositoryConfig.getDefaultDomain());
        builder.setAuthorMapping(mapping);

        builder.setGitPath(repositoryConfig.getGitPath());
        builder.setStreamFileThreshold(repositoryConfig.getSteamFileThreshold());

        final TsFailSafeMode failSafeMode = repositoryConfig.getFailSafeMode();
        // A null mode means the configured value matched none of the supported values; the message
        // lists all three so the user can correct it.
        if (failSafeMode == null) {
            throw TsException.create(
              "Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.",
              repositoryConfig.getFile(),
              TsConfigOption.CORE_FAIL_SAFE,
              TsFailSafeMode.GIT_SAFE.getOptionValue(),
              TsFailSafeMode.SVN_SAFE.getOptionValue(),
              TsFailSafeMode.AUTO.getOptionValue()
            );
        }
        builder.setFailSafeMode(failSafeMode);

        final List<String> javaOptions;
        // Global hook Java options replace the defaults entirely rather than being appended to
        // them.
        if (repositoryConfig.hasGlobalHookJavaOptions()) {
            javaOptions = repositoryConfig.getGlobalHookJavaOptions();
        } else {
            javaOptions = TsRepositoryOptions.DEFAULT_HOOK_JAVA_OPTIONS;
        }
        for (String javaOption : javaOptions) {
            builder.addJavaOption(javaOption);
        }
        for (String definition : repositoryConfig.getTestHookDefinitions()) {
            builder.addTestHookDefinition(definition);
        }
        builder.setFailOnTranslation(repositoryConfig.getTestFailOnTranslation());
        builder.setAsyncLicenseCheck(repositoryConfig.isAsyncLicenseCheck());
        builder.setDebugHooks(repositoryConfig.isDebugHooks());

        final File svnLayoutUpdateHook = repositoryConfig.getSvnLayoutUpdateHook();
        final File gitLayoutUpdateHook = repositoryConfig.getGitLayoutUpdateHook();
        // The notifier is installed only when at least one of the two layout hooks is configured.
        if (svnLayoutUpdateHook != null || gitLayoutUpdateHook != null) {
            builder.setLayoutUpdateHandler(new TsLayoutUpdateHookNotifier(svnLayoutUpdateHook, gitLayoutUpdateHook));
        }

        // Each location gets its own options loader. Its load() runs last, so it sees any Git
        // directory defaulted below.
        for (String locationId : repositoryConfig.getLocationsIds()) {
            final TsLocationConfig locationConfig = repositoryConfig.getLocationConfig(locationId);
            final TsLocationOptions.Loader locationOptionsLoader = new TsLocationOptions.Loader(builder, locationConfig, locationId);

            final GsSvnUrl url = locationConfig.getSvnUrl();
            // Only locations with an SVN URL push URL, timeout, fetch and credential settings into
            // the shared repository builder.
            if (url != null) {
                builder.setSvnUrl(url);

                // A location without its own Git directory defaults to the absolute base directory
                // of the repository config.
                if (locationConfig.getGitDirectory() == null) {
                    locationConfig.setGitDirectory(repositoryConfig.getBaseDirectory().getAbsolutePath());
                }

                builder.setConnectTimeout(locationConfig.getConnectTimeout());
                builder.setReadTimeout(locationConfig.getReadTimeout());
                builder.setFetchInterval(locationConfig.getFetchInterval());
                builder.setHttpSpooling(locationConfig.isHttpSpoolingEnabled());
                builder.setTriggerSvnPostReceive(locationConfig.isTriggerSvnPostReceive());

                final List<String> credentialConfigIds = repositoryConfig.getCredentialIds();
                for (String authenticationId : locationConfig.getSvnAuthenticationIds()) {
                    final TsCredentialsConfig credentialsConfig = repositoryConfig.getCredentialsConfig(authenticationId);
                    // Credential ids that have no config, or that are not among the repository's
                    // declared credential ids, are skipped without an error.
                    if (credentialsConfig == null || !credentialConfigIds.contains(authenticationId)) {
                        continue;
                    }
                    final TsSvnAuthenticationOptions.Loader svnAuthenticationOptionsLoader = new TsSvnAuthenticationOptions.Loader(builder, credentialsConfig, authenticationId);
                    svnAuthenticationOptionsLoader.load();
                }
            }
            // This runs for every location, whether or not it has an SVN URL.
            locationOptionsLoader.load();
        }

        final TsRepositoryOptions repositoryOptions = builder.build();

        // Validation runs on the built options, so it sees every location together.
        assertValid(repositoryOptions);

        return repositoryOptions;
    }

    /**
     * Rejects a location with no Git root, and any two locations with equal roots. File.equals is
     * applied without canonicalizing, so, e.g., a relative and an absolute spelling of one
     * directory are not detected as the same.
     */
    private void assertValid(TsRepositoryOptions repositoryOptions) throws TsException {
        final Map<String, File> gitRepositories = new HashMap<String, File>();
        for (TsLocationOptions locationOptions : repositoryOptions.getLocationOptions()) {
            final File repositoryRoot = locationOptions.getGitRepositoryRoot();
            if (repositoryRoot == null) {
                throw TsException.create("Invalid configuration: missing Git directory for '%s' repository", locationOptions.getLocationId());
            }
            // Each root is checked against all earlier locations, and the error names the earlier
            // location and the current one.
            for (Map.Entry<String, File> e : gitRepositories.entrySet()) {
                if (repositoryRoot.equals(e.getValue())) {
                    throw TsException.create(
                      "The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
                      repositoryRoot, e.getKey(), locationOptions.getLocationId()
                    );
                }
            }
            gitRepositories.put(locationOptions.getLocationId(), repositoryRoot);
        }
    }

    @NotNull
    private IGsAuthorMapping loadAuthorsMapping(@NotNull IGsAuthorMapping fallbackMapping) throws TsException {
        List<TsProgramDefinition> authorsFiles = repositoryConfig.getDefaultAuthorsFiles();
        String authorsFileEncoding = repositoryConfig.getAuthorsFileEncoding();
        for (TsProgramDefinition authorsFile : authorsFiles) {
            // Executable entries run as a script from the repository directory; any other entry is
            // read as an authors file at its path.
            if (authorsFile.isProgramExecutable()) {
                TsLogger.getLogger().info("using '%s' program as authors mapping source", authorsFile.getProgramPath());

                File workingDirectory = repositoryConfig.getRepositoryArea().getRepositoryDirectory();
                fallbackMapping = new TsAuthorsScript(workingDirectory, authorsFile, authorsFileEncoding, fallbackMapping);
            } else {
                fallbackMapping = new TsAuthorsFile(authorsFile.getProgramPath(), authorsFileEncoding, fallbackMapping);
            }
        }
        return fallbackMapping;
    }

}
