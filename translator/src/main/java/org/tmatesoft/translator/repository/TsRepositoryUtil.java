/*
 * Static helpers that resolve SVN connection settings for a translator repository. They cover the
 * SVN URL, which is taken from the configuration or built from the local repository directory, and
 * the Subversion configuration directory chosen from the first location's authentication options.
 * They also set the HTTP spooling directory, which applies only to DAV repositories and default
 * repository pools.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsSvnAuthenticationOptions;
import org.tmatesoft.translator.util.TsException;

public class TsRepositoryUtil {
    
    /**
     * Delegates to the overload with the URL from the options, which may be null.
     */
    @NotNull
    public static GsSvnUrl getSvnUrl(@NotNull TsRepositoryOptions repositoryOptions, @NotNull File repositoryDirectory) throws TsException {
        return getSvnUrl(repositoryOptions.getSvnUrl(), repositoryDirectory);
    }

    @NotNull
    public static GsSvnUrl getSvnUrl(@Nullable GsSvnUrl svnUrl, @NotNull File repositoryDirectory) throws TsException {
        // A configured URL always wins; only without one is a file URL built from the directory,
        // and a format error there is rethrown as TsException.
        if (svnUrl != null) {
            return svnUrl;
        }

        final GsSvnUrl fileUrl;
        try {
            fileUrl = GsSvnUrl.fromFile(repositoryDirectory);
        } catch (GsFormatException e) {
            throw TsException.wrap(e);
        }

        return fileUrl;
    }

    /**
     * Only the first location in the set's iteration order is used. Among the authentication
     * options whose id that location lists, the first in list order that yields a path wins: its
     * explicit path, or else the default directory if its flag is set. Returns null for null
     * options, no locations or no match.
     */
    @Nullable
    public static File getReadableSubversionConfigPath(@Nullable TsRepositoryOptions repositoryOptions) {
        File subversionConfigPath = null;
        if (repositoryOptions != null) {
            Set<TsLocationOptions> locationsOptions = repositoryOptions.getLocationOptions();
            if (locationsOptions.size() > 0) {
                TsLocationOptions locationOptions = locationsOptions.iterator().next();
                List<String> svnAuthenticationIds = locationOptions.getSvnAuthenticationIds();
                List<TsSvnAuthenticationOptions> authenticationsOptions = repositoryOptions.getSvnAuthenticationOptions();
                for (TsSvnAuthenticationOptions authenticationOptions : authenticationsOptions) {
                    if (svnAuthenticationIds.contains(authenticationOptions.getAuthenticationId())) {
                        // Once a path is found, later matching options are still visited but
                        // ignored.
                        if (subversionConfigPath == null) {
                            if (authenticationOptions.getSubversionConfigPath() != null) {
                                subversionConfigPath = authenticationOptions.getSubversionConfigPath();
                            } else {
                                if (authenticationOptions.isUseDefaultSubverisonConfigPath()) {
                                    subversionConfigPath = SVNWCUtil.getDefaultConfigurationDirectory();
                                }
                            }
                        }
                    }
                }
            }
        }
        return subversionConfigPath;
    }
    
    public static void configureSvnRepository(@NotNull SVNRepository svnRepository, @NotNull TsRepository tsRepository, @Nullable TsRepositoryOptions options) {
        // Only DAV repositories get a spool location; a null location from getSpoolingLocation is
        // passed on as is, and other repository types are left untouched.
        if (svnRepository instanceof DAVRepository) {
            File spoolingLocation = getSpoolingLocation(tsRepository, options);
            ((DAVRepository) svnRepository).setSpoolLocation(spoolingLocation);
        }
    }

    public static void configureSvnRepositoryPool(@NotNull ISVNRepositoryPool pool, @NotNull TsRepository tsRepository, @Nullable TsRepositoryOptions options) {
        // Pools other than DefaultSVNRepositoryPool are left unconfigured.
        if (!(pool instanceof DefaultSVNRepositoryPool)) {
            return;
        }
        
        File spoolingLocation = getSpoolingLocation(tsRepository, options);
        ((DefaultSVNRepositoryPool) pool).setSpoolLocation(spoolingLocation);
    }
    
    /**
     * Spooling is on when either the repository flag or the options flag is set, and both use the
     * repository area's temp directory. A missing directory is created; if creation fails the
     * method returns null and no spooling is used.
     */
    @Nullable
    public static File getSpoolingLocation(@NotNull TsRepository tsRepository, @Nullable TsRepositoryOptions options) {
        File spoolingLocation;
        
        if (tsRepository.isHttpSpoolingEnabled()) {
            spoolingLocation = tsRepository.getRepositoryArea().getTempDirectory();
        } else if (options != null && options.isHttpSpoolingEnabled()) {
            spoolingLocation = tsRepository.getRepositoryArea().getTempDirectory();
        } else {
            spoolingLocation = null;
        }
        
        if (spoolingLocation != null && !spoolingLocation.isDirectory()) {
            // Fall back to no spooling if the directory cannot be created
            if (!spoolingLocation.mkdirs()) {
                spoolingLocation = null;
            }
        }
        return spoolingLocation;
    }
}
