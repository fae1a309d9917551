/*
 * Turns a path to an SVN repository on the local file system into SVN URLs and stores that path in
 * config. create resolves the path against a base directory and builds the repository root URL
 * from the file with GsSvnUrl.fromFile. It then appends the optional path within the repository to
 * get the working URL. The nested Format reads the "repository" and "translation-root" keys
 * through create and writes them back from the raw strings kept in the provider, so a relative
 * path stays relative in config.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class GsFsUrlProvider implements IGsSvnUrlProvider {
    @NotNull
    private final GsSvnUrl svnUrl;
    @NotNull
    private final GsSvnUrl repositoryRoot;
    /**
     * The path exactly as given, absolute or relative, kept so saveToConfig writes back what was
     * read rather than the resolved file.
     */
    private final String pathToReposistory;
    /**
     * Null when the whole repository is used, in which case svnUrl equals repositoryRoot.
     */
    private final String pathWithinRepository;

    @NotNull
    public static GsFsUrlProvider create(@NotNull File basePath, @NotNull String pathToReposistory, @Nullable String pathWithinRepository) throws GsException {
        File absolutePathToRepository = getAbsolutePath(basePath, pathToReposistory);
        GsSvnUrl repositoryRoot = GsSvnUrl.fromFile(absolutePathToRepository);
        GsSvnUrl svnUrl = createSvnUrl(repositoryRoot, pathWithinRepository);
        return new GsFsUrlProvider(svnUrl, repositoryRoot, pathToReposistory, pathWithinRepository);
    }

    @NotNull
    private static GsSvnUrl createSvnUrl(@NotNull GsSvnUrl repositoryRoot, @Nullable String pathWithinRepository) throws GsFormatException {
        // With no path within the repository the root URL itself is the working URL, so both
        // fields then hold the same URL.
        if (pathWithinRepository == null) {
            return repositoryRoot;
        }
        return repositoryRoot.appendPath(pathWithinRepository);
    }

    private GsFsUrlProvider(@NotNull GsSvnUrl svnUrl, @NotNull GsSvnUrl repositoryRoot, @NotNull String pathToReposistory, @Nullable String pathWithinRepository) {
        this.svnUrl = svnUrl;
        this.repositoryRoot = repositoryRoot;
        this.pathToReposistory = pathToReposistory;
        this.pathWithinRepository = pathWithinRepository;
    }

    @NotNull
    @Override
    public GsSvnUrl getSvnUrl() {
        return this.svnUrl;
    }

    /**
     * The rewrite root is the full working URL, including any path within the repository, not the
     * repository root.
     */
    @NotNull
    @Override
    public GsSvnUrl getRewriteRoot() {
        return this.getSvnUrl();
    }

    @Nullable
    @Override
    public GsSvnUrl getFixedRepositoryRoot() {
        return this.repositoryRoot;
    }

    /**
     * Returns false for every instance of this provider.
     */
    @Override
    public boolean shouldBeCached() {
        return false;
    }

    @NotNull
    public String getPathToReposistory() {
        return this.pathToReposistory;
    }

    @Nullable
    public String getPathWithinRepository() {
        return this.pathWithinRepository;
    }

    @NotNull
    private static File getAbsolutePath(@NotNull File basePath, @NotNull String pathToReposistory) throws GsException {
        // Absolute paths are used as given, without canonicalising; only relative paths are joined
        // to basePath and canonicalised, which can fail with an IOException that is wrapped in
        // GsException.
        if (SVNPathUtil.isAbsolute(pathToReposistory)) {
            return new File(pathToReposistory);
        }
        try {
            File file = new File(basePath, pathToReposistory);
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw GsException.wrap(e);
        }
    }

    @NotNull
    private static GsSvnUrl createSvnUrl(@NotNull File absolutePathToRepository) throws GsFormatException {
        return GsSvnUrl.fromFile(absolutePathToRepository);
    }

    static class Format implements IGsSvnUrlProvider.Format {
        @Override
        public boolean supports(@NotNull IGsSvnUrlProvider svnUrlProvider) {
            return svnUrlProvider instanceof GsFsUrlProvider;
        }

        @Nullable
        @Override
        public IGsSvnUrlProvider loadFromConfig(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String section, @Nullable String subsection) throws GsException {
            // With no "repository" key there is nothing to load and null is returned; a relative
            // value is resolved against the work tree.
            String pathToRepository = config.getString(section, subsection, "repository");
            if (pathToRepository == null) {
                return null;
            }
            String pathWithingRepository = config.getString(section, subsection, "translation-root");
            return GsFsUrlProvider.create(repository.getRepositoryArea().getWorkTree(), pathToRepository, pathWithingRepository);
        }

        @Override
        public void saveToConfig(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String section, @Nullable String subsection, @NotNull IGsSvnUrlProvider svnUrlProvider) {
            // The cast relies on supports having returned true for this provider.
            GsFsUrlProvider provider = (GsFsUrlProvider) svnUrlProvider;
            config.setString(section, subsection, "repository", provider.getPathToReposistory());
            String pathWithinRepository = provider.getPathWithinRepository();
            if (pathWithinRepository != null) {
                config.setString(section, subsection, "translation-root", pathWithinRepository);
            } else {
                config.unset(section, subsection, "translation-root");
            }
        }
    }
}
