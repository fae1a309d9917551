/*
 * Shared base for tasks that act on one mirrored repository. From the settings snapshot,
 * runSecurely resolves the repository directory, the mirror stage, the proxy repository area over
 * that directory and the Stash repository for the scope's id, and fails when that repository is
 * not found. Subclasses call it first and then use the getters, which return null before it has
 * run. isApplicableFor narrows the base check to the stages a subclass lists. The other helpers
 * back up, write, install and edit the SubGit config files in that area, and read or change the
 * pause and import flags in the stored settings.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgBackup;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public abstract class SgRepositoryTask extends SgMirrorTask {

    /**
     * Holds copies of config files so a failed task can restore them. Subclasses fill it, then
     * delete it on success or restore it on rollback.
     */
    private final SgBackup backup;

    private final SgMirrorService mirrorService;

    /**
     * Set by runSecurely from the snapshot and null until then.
     */
    private SgMirrorStage stage;
    private File repositoryDirectory;
    private TsProxyRepositoryArea repositoryArea;
    private Repository repository;

    protected SgRepositoryTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope, long timeToRun, Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, securityContext);
        this.mirrorService = mirrorService;
        backup = new SgBackup();
    }

    protected SgMirrorService getMirrorService() {
        return mirrorService;
    }

    /**
     * Backs up the user-visible and hidden config files, the default authors file and the active
     * config directory. These are the places that updateUserConfiguration and install write to.
     */
    protected void backupConfiguration() throws SgException, GsException {
        getBackup().backup(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()));
        getBackup().backup(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()));
        getBackup().backup(getRepositoryArea().getDefaultAuthorsFile());
        getBackup().backup(getRepositoryArea().getActiveConfigDirectory());
    }

    protected abstract EnumSet<SgMirrorStage> getApplicableStages();

    @Override
    protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        this.repositoryDirectory = data.get(SgMirrorOption.REPOSITORY_PATH);
        this.stage = data.get(SgMirrorOption.STAGE);
        // The area is built from the resolved path, so the directory field must be set first.
        this.repositoryArea = TsProxyRepositoryArea.createFromResolvedRepositoryPath(repositoryDirectory);

        this.repository = getMirrorService().getRepositoryService().getById(getScope().getRepositoryId());
        // A lookup that finds nothing, or a repository without an id, stops the task with
        // SgException instead of leaving a null for subclasses.
        if (repository == null || repository.getId() == null) {
            throw new SgException("repository not found, id: " + getScope().getRepositoryId());
        }
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot data) {
        if (super.isApplicableFor(data)) {
            SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
            return getApplicableStages().contains(stage);
        }
        return false;
    }

    protected SgBackup getBackup() {
        return backup;
    }

    protected Repository getRepository() {
        return repository;
    }

    protected File getRepositoryDirectory() {
        return repositoryDirectory;
    }

    protected ITsRepositoryArea getRepositoryArea() {
        return repositoryArea;
    }

    protected SgMirrorStage getStage() {
        return stage;
    }

    /**
     * Changes only the pause flag: it re-reads the stored IMPORT value and passes it through
     * unchanged.
     */
    protected void setPaused(boolean paused) {
        setImportAndPaused(mirrorService.createSettings(getScope()).get(SgMirrorOption.IMPORT), paused);
    }

    /**
     * Reads both flags from a fresh settings view and writes only the ones that differ. The
     * scheduler is told about a data change only when at least one flag changed, so passing the
     * current values does nothing. With import=false and paused=true stored, a call with (false,
     * false) writes only PAUSED and fires dataChanged.
     */
    protected void setImportAndPaused(boolean isImport, boolean isPaused) {
        SgSettings settings = mirrorService.createSettings(getScope());

        boolean wasImportSet = settings.get(SgMirrorOption.IMPORT);
        boolean wasPaused = settings.get(SgMirrorOption.PAUSED);

        if (isImport != wasImportSet) {
            settings.set(SgMirrorOption.IMPORT, isImport);
        }
        if (isPaused != wasPaused) {
            settings.set(SgMirrorOption.PAUSED, isPaused);
        }

        if (wasImportSet != isImport || wasPaused != isPaused) {
            getScheduler().dataChanged(this);
        }
    }

    protected boolean isPaused() {
        return mirrorService.createSettings(getScope()).get(SgMirrorOption.PAUSED);
    }

    protected boolean isImport() {
        return mirrorService.createSettings(getScope()).get(SgMirrorOption.IMPORT);
    }

    /**
     * Builds a proxy repository over this task's area with the mirror service's platform. The
     * authentication provider and the HTTP spooling switch both come from the given settings. The
     * cast holds because runSecurely creates a TsProxyRepositoryArea.
     */
    protected TsProxyRepository createProxyRepository(SgSettings settings) throws SgException {
        TsPlatform platform = getMirrorService().getPlatform();
        TsProxyRepository repository = ((TsProxyRepositoryArea) getRepositoryArea()).createRepository(platform);

        TsAuthenticationManagerProvider authProvider = getMirrorService().getSubversionService().createAuthenticationProvider(settings);
        repository.setAuthenticationManagerProvider(authProvider);
        repository.setHttpSpoolingEnabled(settings.get(SgMirrorOption.SVN_HTTP_SPOOLING));

        return repository;
    }

    /**
     * Runs the install with defaults, without hooks and without translation, with this task as
     * canceller so a cancelled task can stop it. Afterwards the user-visible config is copied over
     * the active one, replacing any existing file, and license info is updated for the repository
     * directory. An exception from the install skips both steps.
     */
    protected void install(SgSettings settings) throws SgException, TsException, IOException {
        TsProxyRepository proxyRepository = createProxyRepository(settings);
        TsRepositoryInstall install = proxyRepository.createInstall();

        install.setDefaults();
        install.setCanceller(this);
        install.setInstallHooks(false);
        install.setTranslate(false);
        install.run();

        Path userVisibleConfig = getMirrorService().getUserVisibleConfigFile(getRepositoryArea()).toPath();
        Path userVisibleActiveConfig = getMirrorService().getActiveUserVisibleConfigFile(getRepositoryArea()).toPath();
        Files.copy(userVisibleConfig, userVisibleActiveConfig, StandardCopyOption.REPLACE_EXISTING);
        getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
    }

    protected void moveConfigOptions(TsConfigFile from, TsConfigFile to, TsConfigOption... options) throws TsException {
        TsLogger.getLogger().info("extracting non-editable options from '%s' to '%s'", from.getFile(), to.getFile());

        // A null varargs array means nothing is excluded, so every option is moved.
        Set<TsConfigOption> excludedOptions = new HashSet<TsConfigOption>(Arrays.asList(options != null ? options : new TsConfigOption[0]));
        for (String sectionName : from.getSections()) {
            TsConfigSection section = TsConfigSection.create(sectionName);
            List<String> subsections = from.getSubsections(section);
            // A section without subsections is handled once with a null subsection, so its
            // top-level options are still visited.
            if (subsections.isEmpty()) {
                subsections.add(null);
            }
            for (String subsection : subsections) {
                Set<TsConfigOption> availableOptions = from.getAvailableOptions(section, subsection);
                for (TsConfigOption option : availableOptions) {
                    TsLogger.getLogger().info("  extracting option : '%s'", option);

                    // Listed options stay in the source. Every other option has its values copied
                    // into the target and is then unset in the source.
                    if (!excludedOptions.contains(option)) {
                        List<String> optionValues = from.getStringList(option);
                        to.setStringList(option, optionValues);
                        from.unset(option);
                        TsLogger.getLogger().info("    option moved to '%s'", to.getFile());
                    } else {
                        TsLogger.getLogger().info("    option '%s' is editable, remains", option);
                    }
                }
            }
        }
    }

    /**
     * Builds <data dir>/subgit/lib/<version>-<build> from the running version and build number. It
     * returns the path in absolute form with every separator turned into '/', so a Windows path
     * comes back with forward slashes.
     */
    protected String getDaemonClasspath() throws TsException {
        TsVersion version = TsVersion.getInstance();
        String versionString = version.getVersion() + "-" + version.getBuildNumber();
        File globalSubgitDirectory = new File(getMirrorService().getApplicationPropertiesService().getDataDir(), "subgit");
        File path = new File(globalSubgitDirectory, "lib/" + versionString);

        return path.getAbsolutePath().replace(File.separatorChar, '/');
    }

    protected void documentConfig(TsConfigFile config) throws TsException {
        // read config from disk
        config.load();

        // update documentation section
        config.insertDocumentation();

        // save settings to disk
        config.save();
    }

    /**
     * A null value removes the option instead of writing it.
     */
    protected void setConfigOption(TsConfigFile configFile, TsConfigOption option, String value) throws TsException {
        if (value == null) {
            configFile.unset(option);
        } else {
            configFile.setString(option, value);
        }
    }

    /**
     * Clears every option in the default subsection of the SVN auth section, then writes fixed
     * placeholder values for the auth config directory and the user name. None of the earlier
     * values remain.
     */
    protected void deleteAuthenticationOptions(TsConfigFile config) throws TsException, IOException, GsException {
        Set<TsConfigOption> existingOptions = config.getAvailableOptions(TsConfigSection.SVN_AUTH, "default");
        for (TsConfigOption option : existingOptions) {
            config.unset(option);
        }

        // placeholder auth settings
        config.setString(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY, "subgit");
        String bogusUserName = "hercule";
        config.setString(SgConfigOption.SVN_AUTH_USER_NAME, bogusUserName);
    }

    /**
     * Each config file is bound to the area's repository directory. The three factory methods
     * differ only in which file they open.
     */
    protected TsConfigFile createUserVisibleConfig() throws SgException {
        return TsConfigFile.create(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()), getRepositoryArea().getRepositoryDirectory());
    }

    protected TsConfigFile createUserHiddenConfig() throws SgException {
        return TsConfigFile.create(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()), getRepositoryArea().getRepositoryDirectory());
    }

    protected TsConfigFile createActiveConfig() throws SgException{
        return TsConfigFile.create(getRepositoryArea().getActiveConfigFile(), getRepositoryArea().getRepositoryDirectory());
    }

    /**
     * Writes the CONFIG text into the user-visible config file and the AUTHORS text into the
     * default authors file, then updates the hidden config. INSTALLED and PAUSED count as
     * installed, so only CONFIGURED gets the full hidden-config update.
     */
    protected void updateUserConfiguration(SgSettings userSettings) throws SgException, TsException {
        ITsRepositoryArea repositoryArea = getRepositoryArea();
        String config = userSettings.get(SgMirrorOption.CONFIG);
        getMirrorService().writeTextFileContents(getMirrorService().getUserVisibleConfigFile(repositoryArea), config);

        String authors = userSettings.get(SgMirrorOption.AUTHORS);
        getMirrorService().writeTextFileContents(getRepositoryArea().getDefaultAuthorsFile(), authors);

        updateOptionsInHiddenConfig(userSettings, getStage() == SgMirrorStage.INSTALLED || getStage() == SgMirrorStage.PAUSED);
    }

    /**
     * The hidden config is loaded first, so options not touched here survive the save. The SVN URL
     * is always written. Minimal revision, EOL translation and ignore translation are written only
     * when not installed, so an installed or paused mirror keeps its current values for them.
     */
    protected void updateOptionsInHiddenConfig(SgSettings settings, boolean installed) throws SgException, TsException {
        TsConfigFile config = createUserHiddenConfig();
        config.load();
        config.setSvnUrl(TsConfigOption.SVN_URL, settings.get(SgMirrorOption.SVN_URL));
        if (!installed) {
            config.setLong(TsConfigOption.SVN_MINIMAL_REVISION, settings.get(SgMirrorOption.SVN_MINIMAL_REVISION));
            config.setBoolean(TsConfigOption.PROCESS_EOLS, settings.get(SgMirrorOption.TRANSLATE_EOLS));
            config.setBoolean(TsConfigOption.PROCESS_IGNORES, settings.get(SgMirrorOption.TRANSLATE_IGNORES));
        }
        config.save();
    }
}
