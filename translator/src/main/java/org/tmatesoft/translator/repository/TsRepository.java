/*
 * Manages one translated repository on disk, reached through an ITsRepositoryArea that supplies
 * every file and directory path, and leaves repository id calculation,
 * configure/install/import/sync factories, config validation and uninstall to subclasses. The
 * three upgrade methods (binaries, sample scripts, user-visible config files) act only outside
 * test mode and when the daemon libs directory is the area's default one, and the file upgrades
 * use the previously installed jars as their baseline. Activation validates the user-visible
 * config, backs up the old active config and compiles the new one, registering each change with an
 * ITsUndoer. License recovery merges licenses from the system, user and saved registries into the
 * repository info. Subversion connections are built from repository options with authentication
 * and optional HTTP spooling, and shutdown, purge and uninstall work through locks, listeners and
 * tolerant file deletion.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.client.ITsInstallListener;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.client.TsInstallableJars;
import org.tmatesoft.translator.client.TsRepositoryUnregister;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.client.undo.TsRenameAction;
import org.tmatesoft.translator.config.TsConfigDocUpgrader;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsCredentialsConfig;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsProgramDefinition;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseRegistryUrl;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.repository.auth.TsAuthenticationOptions;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsLicenseCheckReport;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Holds the platform and area for the object's lifetime, plus authentication settings that callers
 * may swap before opening Subversion connections.
 */
public abstract class TsRepository {

    public static final String REFS_SUBGIT = "refs/subgit/";
    public static final String DEFAULT_LOCATION_ID = "default";

    @NotNull
    private final TsPlatform platform;
    @NotNull
    private final ITsRepositoryArea area;

    /**
     * Protected so subclasses can read it directly; starts as TsAuthenticationOptions.DEFAULT and
     * is replaced only through setAuthenticationOptions.
     */
    @NotNull
    protected TsAuthenticationOptions authenticationOptions;

    /**
     * When left null, createReadOnlySvnRepositoryConnection builds a provider from the repository
     * options on every call instead of reusing one.
     */
    @Nullable
    private TsAuthenticationManagerProvider authenticationManagerProvider;
    /**
     * Only stored and returned by the accessors below; the connection method in this class decides
     * spooling from TsRepositoryOptions, not from this field.
     */
    private boolean isHttpSpoolingEnabled;

    /**
     * Authentication options start at the DEFAULT constant so getAuthenticationOptions has a value
     * before any setter runs.
     */
    protected TsRepository(@NotNull TsPlatform platform, @NotNull ITsRepositoryArea area) {
        this.platform = platform;
        this.area = area;

        this.authenticationOptions = TsAuthenticationOptions.DEFAULT;
    }

    @NotNull
    public ITsRepositoryArea getRepositoryArea() {
        return area;
    }

    @NotNull
    public TsPlatform getPlatform() {
        return platform;
    }

    @NotNull
    public File getRepositoryDirectory() {
        return getRepositoryArea().getRepositoryDirectory();
    }

    /**
     * Used by restoreRepositoryInfo when the stored id is missing and by generateTrialLicense to
     * bind the trial key to this repository.
     */
    public abstract TsRepositoryId calculateRepositoryId() throws TsException;

    public abstract TsRepositoryConfigure createConfigure();

    public abstract TsRepositoryInstall createInstall();

    public abstract TsRepositoryInstall createImport();

    /**
     * Returns false when the path is missing, is a plain file, or is a directory with no entries;
     * the isDirectory check runs first so listFiles is only called on a directory.
     */
    public boolean hasNotEmptyRepositoryDirectory() {
        File repositoryDirectory = getRepositoryDirectory();

        return repositoryDirectory.isDirectory() && GsFileUtil.listFiles(repositoryDirectory).length != 0;
    }

    @Nullable
    public TsVersion getDaemonBinariesVersion() throws TsException {
        // Reads the version recorded in the area's libs directory, so it reflects the installed
        // binaries and can be null when none are recorded there.
        return TsVersion.getCurrentVersion(getRepositoryArea().getLibsDirectory());
    }

    public void setAuthenticationManagerProvider(@Nullable TsAuthenticationManagerProvider authenticationManagerProvider) {
        this.authenticationManagerProvider = authenticationManagerProvider;
    }

    @Nullable
    public TsAuthenticationManagerProvider getAuthenticationManagerProvider() {
        return authenticationManagerProvider;
    }

    public void setHttpSpoolingEnabled(boolean isHttpSpoolingEnabled) {
        this.isHttpSpoolingEnabled = isHttpSpoolingEnabled;
    }

    public boolean isHttpSpoolingEnabled() {
        return this.isHttpSpoolingEnabled;
    }

    /**
     * We only allow upgrading binaries iff:
     *
     * 1. EAP build
     *
     * or
     *
     * 2. For trial anytime
     *
     * or
     *
     * 3. For paid version - iff build date is not later than the day of the UpgradeUntil field in registration key
     *
     * Repositories without an active license or with an Atlassian license are not checked.
     *
     * @throws TsException if there was an error
     */
    public void checkUpgradeAllowed(@NotNull TsRepositoryInfo repositoryInfo) throws TsException {
        String licenseId = repositoryInfo.getActiveLicenseId();

        if (licenseId == null) {
            // No active license; nothing to check
            return;
        }

        // All three flags are computed up front, but the external-license check below runs first,
        // so such repositories return before the EAP/trial decision is logged.
        boolean isEAP = TsVersion.getInstance().isEAP();
        boolean isTrial = repositoryInfo.isTrial(licenseId);
        boolean isAtlassianLicense = repositoryInfo.isAtlassianLicense(licenseId);

        if (isAtlassianLicense) {
            TsLogger.getLogger().info("Skip build check; external license: Atlassian Stash");
            return;
        }

        if (isEAP || isTrial) {
            TsLogger.getLogger().info("Skip build check; EAP: %s; trial: %s", isEAP, isTrial);
            return;
        }

        // A license without an 'upgrade until' value has no build limit, so any build passes.
        Date upgradeUntil = repositoryInfo.getUpgradeUntilDate(licenseId);

        if (upgradeUntil == null) {
            TsLogger.getLogger().info("Skip build check; no 'upgrade until' limitation", isEAP, isTrial);

            // No limit present;
            return;
        }

        // When the build time cannot be determined the check passes instead of blocking the
        // upgrade.
        Date buildTime = TsLicenseCheck.getBuildTime(TsVersion.getInstance(), repositoryInfo);

        if (buildTime == null) {
            return;
        }

        // Truncate 'upgrade until' to the start of its day before comparing with the build time.
        Calendar calendar = Calendar.getInstance();

        // Example: an 'upgrade until' of 15:30 on some day becomes 00:00 of that day, so a build
        // published at 09:00 on that same day counts as later and is rejected.
        calendar.setTime(upgradeUntil);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        upgradeUntil = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        TsLogger.getLogger().info("Build check; build published: %s; free upgrades until: %s", sdf.format(buildTime), sdf.format(upgradeUntil));

        // Builds published exactly at or before the truncated limit are allowed; only a strictly
        // later build reaches the exception.
        if (buildTime.before(upgradeUntil) || buildTime.equals(upgradeUntil)) {
            return;
        }

        // Positional arguments: %1$s is the readable program name, %2$s the program host, %3$s the
        // running version, %4$s the limit day as month name, day and year.
        throw TsUserException.create("Registration key found in repository is not valid for %1$s version %3$s; %1$s binaries were not upgraded.\n" +
            "Existing registration key only allows to use %1$s versions published till %4$s.\n" +
            "Please obtain new registration key at http://%2$s and register this repository to use SubGit version %3$s.",
            TsVersion.getInstance().getReadableProgramName(),
            TsVersion.getInstance().getProgramHost(),
            TsVersion.getInstance().getVersion(),
            new SimpleDateFormat("MMMM dd, yyyy").format(upgradeUntil));
    }

    /**
     * Installs {@link TsInstallableJars#getCurrentProcessJars(TsPlatform) current process jars}
     * into the repository.
     * <p/>
     * Returns <code>true</code> if jars were installed into repository.
     *
     * @param listener install listener
     * @return <code>true</code> if jars were installed into repository or updated; <code>false</code> otherwise.
     * @throws TsException in case of any error
     */
    public boolean upgradeBinaries(@NotNull ITsInstallListener listener) throws TsException {
        // Test mode (no daemon libs directory) or a custom libs directory means the default libs
        // directory is not the one in use, so nothing is installed and false is returned.
        if (!isTestMode() && isDefaultLibraryPath()) {
            File defaultLibsDirectory = getRepositoryArea().getLibsDirectory();

            // A null result means the running process has no installable jar set, so there is
            // nothing to copy and the method reports no change.
            TsInstallableJars currentProcessJars = TsInstallableJars.getCurrentProcessJars(platform);
            boolean currentProcessJarsAreInstallable = currentProcessJars != null;

            if (!currentProcessJarsAreInstallable) {
                return false;
            }

            // Null when the libs directory holds no readable jar set; the listener is then told
            // about a fresh install rather than an upgrade.
            TsInstallableJars installedJars = TsInstallableJars.readFromLibDirectory(defaultLibsDirectory);
            boolean installedJarsAreValid = installedJars != null;

            TsVersion currentVersion = currentProcessJars.getVersion();
            TsVersion oldVersion = installedJars == null ? null : installedJars.getVersion();

            // The return value of upgrade decides both the result and whether the listener hears
            // anything; an unchanged directory produces no callback.
            boolean upgraded = currentProcessJars.upgrade(defaultLibsDirectory);

            if (upgraded) {
                // Only a strictly older, valid previous set is reported as an upgrade; a missing
                // previous set, or one whose version is equal or newer, is reported as an install
                // of the current version.
                if (oldVersion != null && oldVersion.compareTo(currentVersion) < 0 && installedJarsAreValid) {
                    listener.binariesUpgraded(oldVersion, currentVersion);
                } else {
                    listener.binariesInstalled(currentVersion);
                }
            }
            
            return upgraded;
        }
        return false;
    }

    /**
     * Compares absolute, not canonical, path strings, so two spellings of the same directory (for
     * example through a symbolic link) count as different; options are reloaded on each call.
     */
    private boolean isDefaultLibraryPath() throws TsException {
        TsRepositoryOptions repositoryOptions = loadRepositoryOptions();

        // Every caller evaluates isTestMode first with a short-circuit &&, so this line only runs
        // when the daemon libs directory is non-null.
        File daemonLibsDirectory = repositoryOptions.getDaemonOptions().getLibsDirectory(getRepositoryDirectory());
        File defaultLibsDirectory = getRepositoryArea().getLibsDirectory();

        String daemonLibsPath = daemonLibsDirectory.getAbsolutePath();
        String defaultLibsPath = defaultLibsDirectory.getAbsolutePath();

        return defaultLibsPath.equals(daemonLibsPath);
    }

    /**
     * A null daemon libs directory is how test mode is detected; every upgrade method in this
     * class skips its work in that case.
     */
    private boolean isTestMode() throws TsException {
        TsRepositoryOptions repositoryOptions = loadRepositoryOptions();

        File daemonLibsDirectory = repositoryOptions.getDaemonOptions().getLibsDirectory(getRepositoryDirectory());

        if (daemonLibsDirectory == null) {
            // Testing mode
            return true;
        }

        return false;
    }

    /**
     * Both paths are canonicalised and converted to forward slashes before the ancestor check, so
     * relative segments resolve first and Windows separators do not affect the comparison.
     */
    private boolean isBelowRepositoryDirectory(File file) {
        String repositoryPath;
        String filePath;

        try {
            repositoryPath = getRepositoryDirectory().getCanonicalPath().replace(File.separatorChar, '/');
            filePath = file.getCanonicalPath().replace(File.separatorChar, '/');
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return false;
        }

        return GsPathUtil.isAncestor(repositoryPath, filePath, true);
    }

    /**
     * Passes no installed jars, so writeScriptToFile has no expected content and overwrites both
     * sample scripts with the current versions.
     */
    public void generateSampleScripts() throws TsException {
        TsResourceBundle newResourceBundle = TsResourceBundle.getInstance();

        writeSampleScript("/org/tmatesoft/translator/repository/scripts/samples/authors", null, newResourceBundle);
        writeSampleScript("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", null, newResourceBundle);
    }

    /**
     * Unlike generateSampleScripts, the installed jars give the old script contents, so a script
     * the user has edited since install is not replaced.
     */
    public void upgradeSampleScripts() throws TsException {
        if (!isTestMode() && isDefaultLibraryPath()) {
            File defaultLibsDirectory = getRepositoryArea().getLibsDirectory();

            TsInstallableJars installedJars = TsInstallableJars.readFromLibDirectory(defaultLibsDirectory);
            boolean installedJarsAreValid = installedJars != null;

            // Without a readable installed jar set there is no baseline to tell user edits from
            // shipped content, so no script is touched.
            if (!installedJarsAreValid) {
                return;
            }

            TsResourceBundle newResourceBundle = TsResourceBundle.getInstance();

            writeSampleScript("/org/tmatesoft/translator/repository/scripts/samples/authors", installedJars, newResourceBundle);
            writeSampleScript("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", installedJars, newResourceBundle);
        }
    }

    /**
     * The same platform-adjusted resource path is used for the target file name, the new content
     * from the current bundle, and the old content from the installed jars.
     */
    private void writeSampleScript(String path, TsInstallableJars installedJars, TsResourceBundle newResourceBundle) {
        File scriptFile = getSampleScriptFile(getResourcePath(path));
        byte[] newScriptContents = (newResourceBundle != null) ? newResourceBundle.getResourceContent(getResourcePath(path)) : null;
        byte[] oldScriptContents = (installedJars != null) ? installedJars.loadResourceContent(getResourcePath(path)) : null;

        writeScriptToFile(scriptFile, oldScriptContents, newScriptContents);
    }

    /**
     * On Windows the win32 directory is inserted before the last segment, for example
     * ".../samples/authors" becomes ".../samples/win32/authors"; other platforms use the path
     * unchanged.
     */
    private String getResourcePath(String resourcePath) {
        if (SVNFileUtil.isWindows) {
            return SVNPathUtil.removeTail(resourcePath) + "/win32/" + SVNPathUtil.tail(resourcePath);
        } else {
            return resourcePath;
        }
    }

    /**
     * Writes newContents unless the destination exists and differs from expectedContents, which
     * keeps files the user changed; with no expected contents the file is always overwritten.
     */
    private void writeScriptToFile(File destinationFile, byte[] expectedContents, byte[] newContents) {
        byte[] existingContents;

        try {
            // The existing file is read only when there is something to compare it with; otherwise
            // existingContents stays null and the write below proceeds.
            existingContents = expectedContents != null ? GsFileUtil.readFully(destinationFile) : null;
        } catch (GsException e) {
            // An unreadable or missing destination is treated like an absent one, so it is written
            // fresh.
            existingContents = null;
        }

        if ((existingContents == null) || (expectedContents == null) || (Arrays.equals(expectedContents, existingContents))) {
            // A null new content, such as a resource missing from the current bundle, leaves the
            // file as it is; write failures are only logged.
            if (newContents != null) {
                try {
                    GsFileUtil.writeFileContents(destinationFile, newContents);
                } catch (GsException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }

        // The executable bit is set whether or not the contents were written in this call.
        SVNFileUtil.setExecutable(destinationFile, true);
    }

    /**
     * Target name is the last resource path segment plus a platform extension, for example
     * "authors" becomes "authors.sh", or "authors.bat" on Windows, inside the area's sample
     * scripts directory.
     */
    private File getSampleScriptFile(String resourcePath) {
        String extension;

        if (SVNFileUtil.isWindows) {
            extension = ".bat";
        } else {
            extension = ".sh";
        }

        return new File(getRepositoryArea().getDefaultSampleScriptsDirectory(), SVNPathUtil.tail(resourcePath) + extension);
    }

    /**
     * Upgrades authors, passwd and main config files by giving TsConfigDocUpgrader both the
     * installed resource bundle as the old baseline and the current bundle as the new text.
     */
    public void upgradeUserVisibleConfigurationFiles()  throws TsException {
        if (!isTestMode() && isDefaultLibraryPath()) {
            File defaultLibsDirectory = getRepositoryArea().getLibsDirectory();

            TsInstallableJars installedJars = TsInstallableJars.readFromLibDirectory(defaultLibsDirectory);
            boolean installedJarsAreValid = installedJars != null;

            if (!installedJarsAreValid) {
                return;
            }

            // Without the installed bundle there is no old template to compare against, so no
            // config file is upgraded.
            TsResourceBundle installedResourceBundle = installedJars.loadResourceBundle();
            boolean installedResourceBundleIsValid = installedResourceBundle != null;

            if (!installedResourceBundleIsValid) {
                return;
            }

            TsResourceBundle newResourceBundle = TsResourceBundle.getInstance();
            TsRepositoryConfig userVisibleConfig = readUserVisibleConfigFile();

            List<TsProgramDefinition> authorsFiles = userVisibleConfig.getDefaultAuthorsFiles();
            String authorsFileEncoding = userVisibleConfig.getAuthorsFileEncoding();

            // Only plain authors files inside the repository directory are upgraded; executable
            // authors programs and files elsewhere are left alone.
            for (TsProgramDefinition authorsFile : authorsFiles) {
                File file = authorsFile.getProgramPath();

                if (file.isFile() && !authorsFile.isProgramExecutable() && isBelowRepositoryDirectory(file)) {
                    // The authors file is read with the encoding from the user-visible config;
                    // passwd and main config files pass null instead.
                    TsConfigDocUpgrader authorsUpgrader = new TsConfigDocUpgrader(file, "authors", installedResourceBundle, newResourceBundle, authorsFileEncoding);

                    authorsUpgrader.upgrade();
                }
            }

            List<String> credentialsIds = userVisibleConfig.getCredentialIds();

            // Each credentials section may name its own passwords file; sections without one, or
            // whose file is missing or outside the repository, are skipped.
            for (String credentialsId : credentialsIds) {
                TsCredentialsConfig crednetialsConfig = userVisibleConfig.getCredentialsConfig(credentialsId);

                File passwdFile = crednetialsConfig.getPasswordsPath();

                if (passwdFile != null && passwdFile.isFile() && isBelowRepositoryDirectory(passwdFile)) {
                    TsConfigDocUpgrader passwdUpgrader = new TsConfigDocUpgrader(passwdFile, "passwd", installedResourceBundle, newResourceBundle, null);

                    passwdUpgrader.upgrade();
                }
            }

            // The main user-visible config is always handed to its upgrader once the installed
            // bundle is available, with no existence or location check here.
            TsConfigDocUpgrader configUpgrader = new TsConfigDocUpgrader(getRepositoryArea().getUserVisibleConfigFile(), "config", installedResourceBundle, newResourceBundle, null);

            configUpgrader.upgrade();
        }
    }

    public void activateUserVisibleConfig(ITsUndoer undoer, @NotNull TsLocationValidationOptions validationOptions) throws TsException {
        // Validation runs before any directory is created or file renamed, so an invalid config
        // fails without leaving changes to undo.
        validateUserVisibleConfigFile(validationOptions);

        File activeConfigFile = getRepositoryArea().getActiveConfigFile();

        undoer.createDirectoryIfMissing(getRepositoryArea().getSubgitDirectory());
        undoer.createDirectoryIfMissing(getRepositoryArea().getActiveConfigDirectory());

        // An existing active config is renamed aside rather than overwritten, and that rename is
        // registered so the undoer can restore it.
        if (activeConfigFile.exists()) {
            backupActiveConfigFile(undoer);
        }

        copyCompileWithIncludes(getRepositoryArea().getUserVisibleConfigFile(), getRepositoryArea().getActiveConfigFile());

        // The undo action registered after the copy deletes the newly compiled active config.
        undoer.addUndoAction(new TsDeleteAction(getRepositoryArea().getActiveConfigFile()));
    }

    /**
     * Loads the user-visible config with the repository directory passed to TsConfigFile.create,
     * then writes the result with its includes compiled into the active config file.
     */
    private void copyCompileWithIncludes(@NotNull File userVisibleConfigFile, @NotNull File activeConfigFile) throws TsException {
        TsConfigFile userVisibleConfig = TsConfigFile.create(userVisibleConfigFile, getRepositoryArea().getRepositoryDirectory());

        userVisibleConfig.load();
        userVisibleConfig.compileWithIncludesTo(activeConfigFile);
    }

    protected abstract void validateUserVisibleConfigFile(TsLocationValidationOptions validationOptions) throws TsException;


    /**
     * The backup sits next to the active config with ".backup" appended, for example "config"
     * becomes "config.backup"; an older backup is deleted first so the rename has a free target.
     */
    private void backupActiveConfigFile(ITsUndoer undoer) throws TsException {
        File activeConfigFile = getRepositoryArea().getActiveConfigFile();
        File activeConfigFileBackup = new File(activeConfigFile.getParentFile(), activeConfigFile.getName() + ".backup");
        try {
            if (activeConfigFileBackup.exists()) {
                SVNFileUtil.deleteFile(activeConfigFileBackup);
            }
            SVNFileUtil.rename(activeConfigFile, activeConfigFileBackup);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        }
        // Undo renames the backup back over the active config path.
        undoer.addUndoAction(new TsRenameAction(activeConfigFileBackup, activeConfigFile));
    }

    @NotNull
    public TsSvnRepositoryLog createSvnLog() {
        return new TsSvnRepositoryLog(this);
    }

    /**
     * The start date is clipped to the installation date before each location counts its
     * translated Git committers.
     */
    public void countTranslatedGitCommitters(@NotNull Date checkEndDate, @NotNull TsCommitterCounter counter) throws TsException {
        checkEndDate = getDateAfterInstallation(checkEndDate);
        for (TsLocation location : getLocations(loadRepositoryOptions())) {
            location.countTranslatedGitCommitters(checkEndDate, counter);
        }
    }

    /**
     * Unlike the translated count, this passes the date through unchanged, so history before
     * installation is included.
     */
    public void countGitCommitters(@NotNull Date checkEndDate, @NotNull TsCommitterCounter counter) throws TsException {
        for (TsLocation location : getLocations(loadRepositoryOptions())) {
            location.countGitCommitters(checkEndDate, counter);
        }
    }

    /**
     * The Subversion log walks from HEAD back to the revision at the clipped date, feeding each
     * entry to the counter.
     */
    public void countSvnCommitters(@NotNull Date from, @NotNull TsCommitterCounter counter) throws TsException {
        from = getDateAfterInstallation(from);

        TsSvnRepositoryLog log = createSvnLog();

        log.setRepositoryOptions(loadRepositoryOptions());
        log.setStart(SVNRevision.HEAD);
        log.setEnd(SVNRevision.create(from));
        log.run(counter);
    }

    /**
     * Returns the later of the given date and the installation date; a date before installation
     * becomes the installation date, and a missing installation date leaves the input unchanged.
     */
    @NotNull
    private Date getDateAfterInstallation(@NotNull Date date) throws TsException {
        TsRepositoryInfo repositoryInfo = readRepositoryInfo();

        Date installationDate = repositoryInfo.getInstallationDate();

        if (installationDate != null && date.before(installationDate)) {
            // limit counters to installation date
            return installationDate;
        }
        return date;
    }

    /**
     * The caller owns the returned session and must close it, as getLatestRevision does in its
     * finally block.
     */
    @NotNull
    public SVNRepository createReadOnlySvnRepositoryConnection(@NotNull TsRepositoryOptions repositoryOptions) throws TsException, SVNException {
        GsSvnUrl url = TsRepositoryUtil.getSvnUrl(repositoryOptions, getRepositoryDirectory());
        SVNRepository repository = SVNRepositoryFactory.create(url.url());

        TsRepositoryUtil.configureSvnRepository(repository, this, repositoryOptions);

        TsAuthenticationManagerProvider authenticationManagerProvider = getAuthenticationManagerProvider();
        // With no provider set on this object, one is built from the options using the first
        // location's options, or null when there are no locations.
        if (authenticationManagerProvider == null) {
            TsLocationOptions locationOptions = repositoryOptions.getLocationOptions().isEmpty() ? null : repositoryOptions.getLocationOptions().iterator().next();
            authenticationManagerProvider = TsAuthenticationManagerProvider.fromRepositoryOptions(getRepositoryDirectory(), repositoryOptions, locationOptions, getAuthenticationOptions());
        }

        if (authenticationManagerProvider != null) {
            // The provider is reset to its default user before its authentication manager and
            // tunnel provider are attached to the new connection.
            authenticationManagerProvider.setCurrentUserToDefault();

            ISVNAuthenticationManager authenticationManager = authenticationManagerProvider.getAuthenticationManager();
            ISVNTunnelProvider tunnelProvider = authenticationManagerProvider.getTunnelProvider();

            repository.setAuthenticationManager(authenticationManager);
            repository.setTunnelProvider(tunnelProvider);
        }

        // Spooling applies only to DAV (HTTP/HTTPS) connections, and only when the repository
        // options enable it.
        if (repository instanceof DAVRepository) {
            if (repositoryOptions.isHttpSpoolingEnabled()) {
                File spoolLocation = TsRepositoryUtil.getSpoolingLocation(this, repositoryOptions);

                ((DAVRepository) repository).setSpoolLocation(spoolLocation);
            }
        }

        return repository;
    }

    @NotNull
    public abstract ITsRepositorySync createSync() throws TsException;

    @NotNull
    public TsLicenseCheck createLicenseCheck() {
        return new TsLicenseCheck(this);
    }

    public TsRepositoryRegister createRegister() {
        return new TsRepositoryRegister(this);
    }

    public TsRepositoryUnregister createUnregister() {
        return new TsRepositoryUnregister(this);
    }

    /**
     * Builds one TsLocation per location options entry, in the options' iteration order, and
     * returns an unmodifiable list so callers cannot change it.
     */
    @NotNull
    public List<TsLocation> getLocations(TsRepositoryOptions repositoryOptions) {
        List<TsLocation> locations = new ArrayList<TsLocation>(repositoryOptions.getLocationOptions().size());

        for (TsLocationOptions locationOptions : repositoryOptions.getLocationOptions()) {
            TsLocation location = new TsLocation(this, repositoryOptions, locationOptions);

            locations.add(location);
        }

        return Collections.unmodifiableList(locations);
    }

    /**
     * Returns null rather than throwing when the options define no locations.
     */
    @Nullable
    public TsLocation getFirstLocation(TsRepositoryOptions repositoryOptions) {
        List<TsLocation> locations = getLocations(repositoryOptions);

        if (locations.isEmpty()) {
            return null;
        }

        return locations.get(0);
    }

    /**
     * Each call creates and loads a fresh info object from disk; changes to it are persisted only
     * through its own save.
     */
    public TsRepositoryInfo readRepositoryInfo() throws TsException {
        TsRepositoryInfo info = TsRepositoryInfo.newInstance(getPlatform(), getRepositoryArea());

        info.load();

        return info;
    }

    /**
     * Repairs the repository info: fills in a missing repository id, drops an active license id
     * that no longer has a license, and when none is active restores licenses from registries and
     * activates the latest registered one.
     */
    public TsRepositoryInfo restoreRepositoryInfo() throws TsException {
        TsRepositoryInfo repositoryInfo = readRepositoryInfo();

        TsRepositoryId repositoryId = repositoryInfo.getRepositoryId();

        if (repositoryId == null) {
            // Any failure to calculate the id is logged and swallowed, so the id may stay null and
            // license restoration still runs.
            try {
                repositoryId = calculateRepositoryId();
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
            repositoryInfo.setRepositoryId(repositoryId);
        }

        String activeLicenseId = repositoryInfo.getActiveLicenseId();

        // An active id pointing at a license that is not present is cleared so the restore branch
        // below runs.
        if (activeLicenseId != null && !repositoryInfo.hasLicense(activeLicenseId)) {
            repositoryInfo.setActiveLicenseId(null);
        }

        activeLicenseId = repositoryInfo.getActiveLicenseId();

        if (activeLicenseId == null) {
            // Registries are searched only when no usable active license remains; the latest
            // registered license, possibly null, becomes active.
            restoreLicensesFromRegistries(repositoryInfo);

            String latestLicenseId = repositoryInfo.getLatestRegisteredLicense();

            repositoryInfo.setActiveLicenseId(latestLicenseId);
        }

        activeLicenseId = repositoryInfo.getActiveLicenseId();

        // The info is saved only when a license ends up active; otherwise the repaired id and
        // other changes stay in memory only.
        if (activeLicenseId != null) {
            repositoryInfo.save();
        }

        return repositoryInfo;
    }

    /**
     * Registry order: system, then user if present, then saved URLs newest first by walking the
     * list backwards; the LinkedHashSet drops duplicates and keeps this order.
     */
    private void restoreLicensesFromRegistries(TsRepositoryInfo repositoryInfo) throws TsException {
        List<TsLicenseRegistryUrl> savedUrls = repositoryInfo.getRegistryUrls();
        Set<TsLicenseRegistryUrl> urls = new LinkedHashSet<TsLicenseRegistryUrl>();

        urls.add(getPlatform().getSystemRegistryUrl());

        TsLicenseRegistryUrl userRegistryUrl = getPlatform().getUserRegistryUrl();

        if (userRegistryUrl != null) {
            urls.add(userRegistryUrl);
        }

        for (int i = savedUrls.size() - 1; i >= 0; i--) {
            TsLicenseRegistryUrl url = savedUrls.get(i);

            if (!urls.contains(url)) {
                urls.add(url);
            }
        }

        // A license copied from an earlier registry is kept, because later registries only add
        // license ids not already present; each registry is queried for every repository id the
        // info knows.
        for (TsLicenseRegistryUrl url : urls) {
            TsLicenseRegistry registry = getPlatform().getLicenseRegistry(url);

            for (TsRepositoryId repositoryId : repositoryInfo.getAllRepositoryIds()) {
                TsRepositoryInfo registryRepositoryInfo = registry.getRepositoryInfo(repositoryId);

                registryRepositoryInfo.load();

                for (String licenseId : registryRepositoryInfo.getLicenseIds()) {
                    if (!repositoryInfo.hasLicense(licenseId)) {
                        repositoryInfo.copyLicenseFrom(registryRepositoryInfo, licenseId);
                    }
                }
            }
        }
    }

    public TsLicenseCheckReport readLicenseCheckReport() throws TsException {
        TsLicenseCheckReport report = new TsLicenseCheckReport(getRepositoryArea().getLicenseCheckReportFile());

        report.load();

        return report;
    }

    public TsRepositoryFormat readFormat() throws TsException {
        return TsRepositoryFormat.readFrom(getRepositoryArea().getFormatFile());
    }

    public void writeFormatFile() throws TsException {
        // Always writes the supported format constant, replacing whatever format the file held.
        TsRepositoryFormat.SUPPORTED_FORMAT.writeTo(getRepositoryArea().getFormatFile());
    }

    public boolean hasUserVisibleConfigFile() {
        return getRepositoryArea().getUserVisibleConfigFile().isFile();
    }

    public boolean hasActiveConfigFile() {
        return getRepositoryArea().getActiveConfigFile().isFile();
    }
    public boolean hasRepositoryInfoFile() {
        return getRepositoryArea().getRepositoryInfoFile().isFile();
    }

    public TsRepositoryConfig readUserVisibleConfigFile() throws TsException {
        TsRepositoryConfig config = getRepositoryArea().createUserConfig();

        config.load();

        return config;
    }

    @NotNull
    public TsRepositoryOptions loadRepositoryOptions() throws TsException {
        // Loads from the area directly; loadRepositoryOptionsEnsureExistence adds the user-visible
        // fallback and the missing-repository errors.
        return TsRepositoryOptionsLoader.load(getRepositoryArea());
    }

    @NotNull
    public TsDaemonOptions loadDaemonOptions() throws TsException {
        return TsDaemonOptions.load(getRepositoryArea());
    }

    public void createTempDirectory(ITsUndoer undoer) throws TsException {
        // A null undoer is replaced with the no-op DUMMY undoer so directory creation is simply
        // not recorded.
        if (undoer == null) {
            undoer = ITsUndoer.DUMMY;
        }

        File tempDirectory = getRepositoryArea().getTempDirectory();
        undoer.createDirectoryIfMissing(tempDirectory);

        // A "jna" subdirectory is created inside the temp directory, and only the temp directory
        // itself is then made group-writable.
        File jnaDirectory = new File(tempDirectory, "jna");
        undoer.createDirectoryIfMissing(jnaDirectory);

        getPlatform().setGroupWritablePermission(true, tempDirectory);
    }

    /**
     * Signs a trial license carrying the current OS user name, purchase id "TRIAL" and this
     * repository's calculated id; signing failures are rethrown wrapped as TsException.
     */
    public TsLicense generateTrialLicense() throws TsException {
        TsLicense license = new TsLicense();
        license.setTrial(true);
        license.setUserName(System.getProperty("user.name"));
        license.setPurchaseID("TRIAL");
        license.setRepositoryId(calculateRepositoryId().toString());

        try {
            return license.sign();
        } catch (TsLicenseException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Opens a connection only to read HEAD and always closes the session in finally, including
     * when the call throws.
     */
    public long getLatestRevision(@NotNull TsRepositoryOptions repositoryOptions) throws TsException {
        SVNRepository repository = null;

        try {
            repository = createReadOnlySvnRepositoryConnection(repositoryOptions);

            return repository.getLatestRevision();
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    public void shutdown(boolean force, final long shutdownTimeoutInMillis, final ITsShutdownListener listener, ITsCanceller canceller) throws TsException {
        // Options must already exist on disk; missing config files or a missing repository throw
        // before any lock is attempted.
        TsDaemonOptions options = loadDaemonOptionsEnsureExistence();
        TsRepositoryLock lock = obtainShutdownLock(options, listener, canceller);

        // A null lock means locking failed; the lock handler has already notified the listener by
        // then.
        if (lock == null) {
            throw TsUserException.create("Failed to obtain exclusive lock on '%s'.", getRepositoryDirectory());
        }

        try {
            TsDaemonClient daemonClient = new TsDaemonClient(options, getRepositoryArea().getRepositoryDirectory(), getPlatform(), canceller, "shutdown command");

            daemonClient.sendShutdownCommand(force, shutdownTimeoutInMillis, listener);
        } finally {
            // The lock is released even when sending the shutdown command throws.
            lock.release();
        }
    }

    /**
     * Prefers the active config, then the user-visible config; with neither, the error says
     * whether the repository directory itself is missing or only its config files are.
     */
    public TsRepositoryOptions loadRepositoryOptionsEnsureExistence() throws TsException {
        TsRepositoryOptions options;

        if (hasActiveConfigFile()) {
            options = loadRepositoryOptions();
        } else if (hasUserVisibleConfigFile()) {
            options = TsRepositoryOptionsLoader.load(readUserVisibleConfigFile());
        } else if (!getRepositoryDirectory().exists()) {
            throw TsUserException.create("Repository at %s doesn't exist.", TsConsole.maybeQuotePath(getRepositoryDirectory().getPath()));
        } else {
            throw TsUserException.create("Cannot find %s configuration files.", TsVersion.getInstance().getReadableProgramName());
        }

        return options;
    }

    /**
     * Same precedence and errors as loadRepositoryOptionsEnsureExistence, but reads only the
     * daemon options.
     */
    public TsDaemonOptions loadDaemonOptionsEnsureExistence() throws TsException {
        TsDaemonOptions options;

        if (hasActiveConfigFile()) {
            options = loadDaemonOptions();
        } else if (hasUserVisibleConfigFile()) {
            TsRepositoryConfig repositoryConfig = readUserVisibleConfigFile();

            options = TsDaemonOptions.load(repositoryConfig.getConfigFile());
        } else if (!getRepositoryDirectory().exists()) {
            throw TsUserException.create("Repository at %s doesn't exist.", TsConsole.maybeQuotePath(getRepositoryDirectory().getPath()));
        } else {
            throw TsUserException.create("Cannot find %s configuration files.", TsVersion.getInstance().getReadableProgramName());
        }

        return options;
    }

    @Nullable
    public TsRepositoryLock obtainShutdownLock(final TsDaemonOptions options, @Nullable final ITsShutdownListener listener, @NotNull ITsCanceller canceller) throws TsException {
        // The second argument passes false to lockRepository; the handler ignores timeouts waiting
        // for a running daemon and only reports failure to lock.
        return TsRepositoryLock.lockRepository(this, false, options, canceller, new TsRepositoryLock.Handler() {
            @Override
            public void onTimeoutWaitingForRunning(@NotNull File repositoryDirectory, @NotNull TsDaemonInfo info, @NotNull TsPidFile pidFile, @NotNull TsPlatform platform) throws TsException {
            }

            @Override
            public void onTimeoutLockingRepository(@NotNull File repositoryDirectory, @NotNull TsPlatform platform) throws TsException {
                // A lock timeout is reported to the listener as a shutdown error with code -1
                // followed by finishShutdown, so the listener sees a completed shutdown sequence.
                if (listener != null) {
                    listener.errorShuttingDown(-1, TsException.create("Failed to obtain lock on '%s' file.", options.getPidFile()));
                    listener.finishShutdown();
                }
            }
        });
    }

    public abstract void uninstall(boolean purge, ITsUninstallListener listener, ITsShutdownListener shutdownListener, @Nullable ITsCanceller canceller) throws TsException;

    public void cleanupAfterImport() throws TsException {
        // Repository options are loaded only once, from the user-visible config.
        TsRepositoryConfig config = getRepositoryArea().createUserConfig();
        TsRepositoryOptions repositoryOptions = TsRepositoryOptionsLoader.load(config);

        // A null result means the user-visible config does not describe a configured repository,
        // which is reported as a command-line error.
        if (repositoryOptions == null) {
            throw TsCommandLineException.create("'%s' is not a SubGit configured repository.", getRepositoryDirectory());
        }

        // An empty purge set means each location only has its hooks removed, and the dummy
        // listener discards progress events.
        uninstallLocations(repositoryOptions, EnumSet.noneOf(PurgeOption.class), ITsUninstallListener.DUMMY);
        deleteActiveConfigDirectory();
    }

    /**
     * Uses |= rather than ||, so every deletion is attempted even after one succeeds; the result
     * is true if at least one file or directory was removed.
     */
    protected boolean purgeRepository(TsRepositoryOptions repositoryOptions) {
        boolean purged = false;

        purged |= deleteFileSilently(getRepositoryArea().getFormatFile());

        purged |= deleteFileSilently(getRepositoryArea().getPostCommitHookFile(getPlatform().getType()));

        // Error report, pid and lock files are known only from the options, so they are left in
        // place when the options are null.
        if (repositoryOptions != null) {
            purged |= deleteFileSilently(repositoryOptions.getErrorReportFile());
            purged |= deleteFileSilently(repositoryOptions.getDaemonOptions().getPidFile());
            purged |= deleteFileSilently(TsPidFile.getLockFile(repositoryOptions.getDaemonOptions().getPidFile()));
        }

        purged |= deleteFileSilently(getRepositoryArea().getActiveConfigFile());
        purged |= deleteFileSilently(getRepositoryArea().getUserVisibleConfigFile());
        purged |= deleteDirectorySilently(getRepositoryArea().getSubgitDirectory());

        return purged;
    }

    /**
     * All three deletions run because each result is stored before combining; true means at least
     * one item was removed.
     */
    protected boolean deleteActiveConfiguration() throws TsException {
        boolean deletedInfo = deleteRepositoryInfoFile();
        boolean deletedConfig = deleteActiveConfigFile();
        boolean deletedDirectory = deleteActiveConfigDirectory();

        return deletedInfo || deletedConfig || deletedDirectory;
    }

    /**
     * With null options the listener is told and nothing else happens; otherwise each location's
     * hooks are removed and it is purged only when purge options are given.
     */
    protected void uninstallLocations(TsRepositoryOptions repositoryOptions, EnumSet<PurgeOption> purgeOptions, ITsUninstallListener listener) throws TsException {
        if (repositoryOptions == null) {
            listener.missingRepositoryOptions();
            return;
        }

        listener.startUninstallLocations();

        for (TsLocation location : getLocations(repositoryOptions)) {
            boolean uninstalled = false;

            uninstalled |= location.uninstallHooks();

            if (!purgeOptions.isEmpty()) {
                uninstalled |= location.purge(purgeOptions);
            }

            // A location counts as uninstalled when either hook removal or purge changed
            // something, otherwise it is reported as skipped.
            if (uninstalled) {
                listener.uninstallLocation(location.getGitRepositoryArea());
            } else {
                listener.skipLocation(location.getGitRepositoryArea());
            }
        }

        listener.finishUninstallLocations();
    }

    /**
     * Returns false for a null or missing file and also when deletion fails; failures are only
     * logged, never thrown.
     */
    protected boolean deleteFileSilently(File file) {
        if (file != null && file.exists()) {
            try {
                GsFileUtil.deleteFile(file);
                return true;
            } catch (GsException e) {
                TsLogger.getLogger().info(e);
            }
        }
        return false;
    }

    /**
     * Catches any Exception, not just GsException, so purging continues past any failure inside
     * the directory tree.
     */
    protected boolean deleteDirectorySilently(File directory) {
        if (directory != null && directory.exists()) {
            try {
                GsFileUtil.deleteAll(directory);
                return true;
            } catch (Exception e) {
                TsLogger.getLogger().info(e);
            }
        }
        return false;
    }

    /**
     * Unlike deleteFileSilently, a failed deletion becomes a user-facing exception naming the
     * file; a missing file simply returns false.
     */
    protected boolean deleteActiveConfigFile() throws TsException {
        File activeConfigFile = getRepositoryArea().getActiveConfigFile();

        if (!activeConfigFile.exists()) {
            return false;
        }

        try {
            GsFileUtil.deleteFile(activeConfigFile);

            return true;
        } catch (GsException e) {
            throw TsUserException.create(e, "Failed to delete file '%s'", activeConfigFile);
        }
    }

    /**
     * Same contract as deleteActiveConfigFile: false when absent, true when deleted,
     * TsUserException on failure.
     */
    protected boolean deleteRepositoryInfoFile() throws TsException {
        File repositoryInfoFile = getRepositoryArea().getRepositoryInfoFile();

        if (!repositoryInfoFile.exists()) {
            return false;
        }

        try {
            GsFileUtil.deleteFile(repositoryInfoFile);

            return true;
        } catch (GsException e) {
            throw TsUserException.create(e, "Failed to delete file '%s'", repositoryInfoFile);
        }
    }

    /**
     * Returns false only when the directory is absent; otherwise it deletes the whole tree and
     * reports true.
     */
    protected boolean deleteActiveConfigDirectory() {
        File activeConfigDirectory = getRepositoryArea().getActiveConfigDirectory();

        if (!activeConfigDirectory.exists()) {
            return false;
        }

        GsFileUtil.deleteAll(activeConfigDirectory);

        return true;
    }

    @NotNull
    public List<TsLocation> loadLocations() throws TsException {
        TsRepositoryOptions repositoryOptions = loadRepositoryOptions();

        return getLocations(repositoryOptions);
    }

    @NotNull
    public TsAuthenticationOptions getAuthenticationOptions() {
        return authenticationOptions;
    }

    public void setAuthenticationOptions(@NotNull TsAuthenticationOptions authenticationOptions) {
        this.authenticationOptions = authenticationOptions;
    }

    /**
     * The whole UUID file is read as bytes and turned into a string with the platform default
     * charset; read failures are wrapped as TsException.
     */
    protected String getCachedUuid() throws TsException {
        try {
            return new String(GsFileUtil.readFully(getRepositoryArea().getSvnUUIDFile()));
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Fails only on layout conflicts that are new in the user-visible layout; pairs already
     * intersecting in the active layout are tolerated, and only the first new pair is reported.
     */
    public static void checkLayoutPatternsIntersections(@NotNull TsRepositoryOptions repositoryOptions, @NotNull ITsRepositoryArea repositoryArea,
            @NotNull TsLocationOptions userVisibleLocationOptions, @Nullable TsLocationOptions activeLocationOptions) throws TsException {
        GsRepositoryLayout userVisibleLayout = userVisibleLocationOptions.getLayout().createInternalLayout();
        GsRepositoryLayout activeLayout = activeLocationOptions == null ? null : activeLocationOptions.getLayout().createInternalLayout();

        List<GsBranchBinding[]> intersectingUserVisibleBindings = userVisibleLayout.findAllIntersectingBindingsPairsWithinSamePriorities();
        // Without an active layout nothing is subtracted, so every intersecting pair in the
        // user-visible layout counts as new.
        List<GsBranchBinding[]> intersectingActiveBindings = activeLayout == null ? Collections.<GsBranchBinding[]>emptyList()
                : activeLayout.findAllIntersectingBindingsPairsWithinSamePriorities();

        // The user-visible list is copied so removeAll can drop entries without changing the list
        // returned by the layout.
        List<GsBranchBinding[]> newIntersectingPatterns = new ArrayList<GsBranchBinding[]>(intersectingUserVisibleBindings);

        removeAll(newIntersectingPatterns, intersectingActiveBindings);

        if (newIntersectingPatterns.size() > 0) {
            GsBranchBinding[] intersectingBindings = newIntersectingPatterns.get(0);

            GsBranchBinding binding1 = intersectingBindings[0];
            GsBranchBinding binding2 = intersectingBindings[1];

            TsConfigOption option1 = findOptionByBinding(repositoryOptions, userVisibleLocationOptions, binding1);
            TsConfigOption option2 = findOptionByBinding(repositoryOptions, userVisibleLocationOptions, binding2);

            StringBuilder buffer = new StringBuilder();

            buffer.append("The following layout options conflict (intersect) in configuration file '");
            buffer.append(repositoryArea.getUserVisibleConfigDirectory());
            buffer.append("':\n\t");

            // When both bindings map to config option names the message shows "option = binding"
            // lines; otherwise it falls back to the raw bindings.
            if (option1 != null && option2 != null) {
                buffer.append(option1);
                buffer.append(" = ");
                buffer.append(binding1);
                buffer.append("\n\t");
                buffer.append(option2);
                buffer.append(" = ");
                buffer.append(binding2);
            } else {
                buffer.append(binding1);
                buffer.append("\n\t");
                buffer.append(binding2);
            }

            buffer.append(".\n");
            buffer.append("Please specify non-conflicting options and try again.");

            throw TsUserException.create(buffer.toString());
        }
    }

    /**
     * Removes each pair from list1 that appears in list2 in either order, for example [A, B] is
     * removed when list2 holds [B, A]; each pair is compared against all of list2.
     */
    private static void removeAll(@NotNull List<GsBranchBinding[]> list1, @NotNull List<GsBranchBinding[]> list2) {
        for (Iterator<GsBranchBinding[]> iterator = list1.iterator(); iterator.hasNext(); ) {
            GsBranchBinding[] pair1 = iterator.next();

            boolean found = false;

            for (GsBranchBinding[] pair2 : list2) {
                if (Arrays.equals(pair1, pair2) || reversedEqual(pair1, pair2)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                iterator.remove();
            }
        }
    }

    /**
     * Compares element i of the first array with element length-1-i of the second, so [A, B]
     * matches [B, A]; elements of the first array must be non-null because equals is called on
     * them.
     */
    private static boolean reversedEqual(@NotNull Object[] array1, @NotNull Object[] array2) {
        if (array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (!array1[i].equals(array2[array1.length - 1 - i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a binding back to the option that declared it: Subversion section options when the
     * repository options have an SVN URL, otherwise Git options in this location's subsection.
     */
    @Nullable
    private static TsConfigOption findOptionByBinding(@NotNull TsRepositoryOptions repositoryOptions, @NotNull TsLocationOptions locationOptions, @NotNull GsBranchBinding binding) {
        String locationId = locationOptions.getLocationId();
        boolean svnSection = repositoryOptions.getSvnUrl() != null;
        TsRepositoryLayout layout = locationOptions.getLayout();

        // Checked in order trunk, branches, shelves, tags; the first match wins, and null means
        // the binding belongs to none of them.
        if (binding.equals(layout.getTrunkBinding())) {
            return svnSection ? TsConfigOption.SVN_TRUNK : TsConfigOption.GIT_TRUNK.withSubsection(locationId);
        }

        if (layout.getBranchesBindings().contains(binding)) {
            return svnSection ? TsConfigOption.SVN_BRANCHES : TsConfigOption.GIT_BRANCHES.withSubsection(locationId);
        }

        if (layout.getShelvesBinding() != null && layout.getShelvesBinding().equals(binding)) {
            return svnSection ? TsConfigOption.SVN_SHELVES : TsConfigOption.GIT_SHELVES.withSubsection(locationId);
        }

        if (layout.getTagsBindings().contains(binding)) {
            return svnSection ? TsConfigOption.SVN_TAGS : TsConfigOption.GIT_TAGS.withSubsection(locationId);
        }

        return null;
    }

    /**
     * Passed to location purge during uninstall; an empty set means hooks are removed without
     * purging anything.
     */
    public enum PurgeOption {
        DELETE_SVN_DIRECTORY,
        DELETE_SVN_REFS,
        DELETE_SVN_CONFIG_OPTIONS
    }

}
