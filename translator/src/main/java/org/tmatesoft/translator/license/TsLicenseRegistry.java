/*
 * Maps a file-scheme registry URL to a directory and hands out config wrappers for files inside
 * it: one per repository, named by the repository id, and one per license, named by the license
 * id. newInstance rejects every other scheme, so each registry built here is backed by a
 * directory. Every lookup builds a new TsRepositoryInfo or TsLicenseInfo over its file; nothing is
 * cached.
 */
package org.tmatesoft.translator.license;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsLicenseRegistry {

    @NotNull
    private final TsPlatform platform;
    @NotNull
    private final TsLicenseRegistryUrl url;

    @NotNull
    public static TsLicenseRegistry newInstance(TsPlatform platform, @NotNull TsLicenseRegistryUrl registryUrl) throws TsException {
        if (!TsLicenseRegistryUrl.FILE_SCHEME.equals(registryUrl.getScheme())) {
            throw TsException.create("Invalid registry scheme provided '%s'", registryUrl.getScheme());
        }
        return new TsLicenseRegistry(platform, registryUrl);
    }

    private TsLicenseRegistry(@NotNull TsPlatform platform, @NotNull TsLicenseRegistryUrl url) {
        this.platform = platform;
        this.url = url;
    }

    @NotNull
    public TsLicenseRegistryUrl getRegistryUrl() {
        return url;
    }

    private File getDirectory() {
        // The URL name already uses forward slashes, and getAbsoluteFile resolves a relative name
        // against the working directory; for example, name reg with license id L1 gives <working
        // dir>/reg/L1.
        return new File(url.getName()).getAbsoluteFile();
    }

    private File getRepositoryInfoFile(@NotNull TsRepositoryId repositoryId) {
        File directory = getDirectory();
        return new File(directory, repositoryId.toString());
    }

    @NotNull
    public TsRepositoryInfo getRepositoryInfo(@NotNull TsRepositoryId repositoryId) {
        File path = getRepositoryInfoFile(repositoryId);
        return TsRepositoryInfo.newInstance(platform, path);
    }

    @NotNull
    private File getLicenseInfoFile(@NotNull String licenseId) {
        return new File(getDirectory(), licenseId);
    }

    @NotNull
    public TsLicenseInfo getLicenseInfo(@NotNull String licenseId) {
        File path = getLicenseInfoFile(licenseId);
        return TsLicenseInfo.newInstance(platform, path, licenseId);
    }

    public void registerRepository(@NotNull TsRepositoryInfo originalRepositoryInfo, @NotNull TsRepositoryInfo registryRepositoryInfo, @NotNull TsLicenseInfo licenseInfo) {}

    public boolean restoreRepositoryRegistration(@NotNull TsRepositoryInfo originalRepositoryInfo, @NotNull TsRepositoryInfo registryRepositoryInfo, @NotNull TsLicenseInfo licenseInfo) {
        return false;
    }
}
