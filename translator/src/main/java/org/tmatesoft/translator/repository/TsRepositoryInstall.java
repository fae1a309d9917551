package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsAuthenticationManager;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.ITsInstallListener;
import org.tmatesoft.translator.client.ITsRegisterListener;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.TsInstallArguments;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConflictRecoveryMode;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.daemon.TsDaemonClient;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.scheduler.TsSchedulerConfig;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsLicenseViolationException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * Subclasses implement run and call the protected helpers below. An instance works on the one
 * repository given to its constructor, since the repository field has no setter.
 */
public abstract class TsRepositoryInstall {

    /**
     * Read through getUndoer, which substitutes ITsUndoer.DUMMY while this is null, so helpers can
     * always register undo actions without a null check.
     */
    private ITsUndoer undoer;
    private ITsInstallListener listener;
    private ITsCanceller canceller;
    private TsRepository repository;
    private boolean rebuild;
    /**
     * Negative means no rebuild revision was given, and setDefaults stores -1.
     * shutdownDaemonAndActivateNewConfig validates config changes only while this stays negative
     * and rebuild is false.
     */
    private long rebuildRevision;
    /**
     * When true, layout validation stops rejecting every effective layout change and only requires
     * that the new layout still maps each Git-SVN ref that the active layout maps.
     */
    private boolean refetch;
    private boolean installHooks;
    private ITsShutdownListener shutdownListener;
    private boolean recover;
    private boolean translate;

    /**
     * Defaults are applied here. A new instance therefore has hooks and translation enabled,
     * recover, refetch and rebuild disabled, rebuild revision -1, and DUMMY undoer, listener and
     * canceller.
     */
    protected TsRepositoryInstall(TsRepository repository) {
        this.repository = repository;
        this.setDefaults();
    }

    /**
     * A negative minimal revision disables the check. For example, with minimal revision 100 an
     * operation revision of 90 throws and 100 passes, and with minimal revision -1 every operation
     * revision passes. The operation name fills both the verb and the revision label in the
     * message.
     */
    protected static void checkRevisionNotLessThanMinimalRevision(
            @NotNull TsLocationOptions locationOptions,
            @NotNull String operationName, long operationRevision,
            @NotNull File userVisibleConfigFile) throws TsException {
        long minimalRevision = locationOptions.getMinimalRevision();
        if ((minimalRevision >= 0) && (operationRevision < minimalRevision)) {
            throw TsUserException.create("Unable to %s repository: %s revision (%s) is less than minimal " +
                "revision specified in '%s' config file", operationName, operationName,
                Long.valueOf(operationRevision), userVisibleConfigFile);
        }
    }

    protected TsRepository getRepository() {
        return this.repository;
    }

    /**
     * Implemented by subclasses, which can use the protected helpers below.
     */
    public abstract void run() throws TsException;

    @NotNull
    public ITsRepositoryArea getRepositoryArea() {
        return this.getRepository().getRepositoryArea();
    }

    @NotNull
    public File getRepositoryDirectory() {
        return this.getRepository().getRepositoryDirectory();
    }

    @NotNull
    public TsPlatform getPlatform() {
        return this.getRepository().getPlatform();
    }

    public boolean isRebuild() {
        return this.rebuild;
    }

    public TsRepositoryInstall setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
        return this;
    }

    public boolean isTranslate() {
        return translate;
    }

    public TsRepositoryInstall setTranslate(boolean translate) {
        this.translate = translate;
        return this;
    }

    public boolean isRecover() {
        return this.recover;
    }

    /**
     * Recover selects FORCE_RECOVER and otherwise the result is FAIL_HARD, so with the defaults
     * this returns FAIL_HARD.
     */
    protected TsConflictRecoveryMode getConflictRecoveryMode() {
        return isRecover() ? TsConflictRecoveryMode.FORCE_RECOVER : TsConflictRecoveryMode.FAIL_HARD;
    }

    public TsRepositoryInstall setRecover(boolean recover) {
        this.recover = recover;
        return this;
    }

    public long getRebuildRevision() {
        return this.rebuildRevision;
    }

    public boolean isRefetch() {
        return this.refetch;
    }

    public TsRepositoryInstall setRefetch(boolean refetch) {
        this.refetch = refetch;
        return this;
    }

    public TsRepositoryInstall setRebuildRevision(long rebuildRevision) {
        this.rebuildRevision = rebuildRevision;
        return this;
    }

    public boolean isInstallHooks() {
        return this.installHooks;
    }

    public TsRepositoryInstall setInstallHooks(boolean installHooks) {
        this.installHooks = installHooks;
        return this;
    }

    /**
     * Never returns null: an unset or null undoer yields ITsUndoer.DUMMY. The listener, shutdown
     * listener and canceller getters below follow the same rule with their own DUMMY objects.
     */
    public ITsUndoer getUndoer() {
        if (this.undoer == null) {
            return ITsUndoer.DUMMY;
        }
        return this.undoer;
    }

    public TsRepositoryInstall setUndoer(ITsUndoer undoer) {
        this.undoer = undoer;
        return this;
    }

    public ITsInstallListener getListener() {
        if (this.listener == null) {
            return ITsInstallListener.DUMMY;
        }
        return this.listener;
    }

    public TsRepositoryInstall setListener(ITsInstallListener listener) {
        this.listener = listener;
        return this;
    }

    public ITsShutdownListener getShutdownListener() {
        if (this.shutdownListener == null) {
            return ITsShutdownListener.DUMMY;
        }
        return this.shutdownListener;
    }

    /**
     * Unlike the other setters this returns void, so it cannot appear inside a chain, and
     * setDefaults does not reset it.
     */
    public void setShutdownListener(ITsShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    public ITsCanceller getCanceller() {
        if (this.canceller == null) {
            return ITsCanceller.DUMMY;
        }
        return this.canceller;
    }

    public TsRepositoryInstall setCanceller(ITsCanceller canceller) {
        this.canceller = canceller;
        return this;
    }

    /**
     * Resets every flag and collaborator except the shutdown listener and the repository. Rebuild
     * revision -1 marks that no revision was given.
     */
    public TsRepositoryInstall setDefaults() {
        return this.setInstallHooks(true)
                   .setTranslate(true)
                   .setRecover(false)
                   .setRefetch(false)
                   .setRebuild(false)
                   .setRebuildRevision(-1)
                   .setUndoer(ITsUndoer.DUMMY)
                   .setListener(ITsInstallListener.DUMMY)
                   .setCanceller(ITsCanceller.DUMMY);
    }

    /**
     * Copies only rebuild, rebuild revision, recover and refetch. Install hooks, translate and the
     * collaborators keep whatever values they already had.
     */
    public TsRepositoryInstall setup(TsInstallArguments arguments) {
        return this.setRebuild(arguments.isRebuild())
                   .setRebuildRevision(arguments.getRebuildRevision())
                   .setRecover(arguments.isRecover())
                   .setRefetch(arguments.isRefetch());
    }

    /**
     * Writes an error report that leaves only the side named by the direction usable. SVN_TO_GIT
     * keeps Subversion enabled and the warning rejects Git access, while GIT_TO_SVN keeps Git
     * enabled and the warning rejects Subversion access. Any other direction value leaves both
     * flags false but still picks the Subversion rejection message, because the message choice
     * tests only svnEnabled.
     */
    protected TsErrorReport blockSingleSideAccess(@NotNull TsRepositoryOptions options,
            @NotNull TsTranslationDirection direction) throws TsException {
        File errorReportFile = options.getErrorReportFile();
        boolean svnEnabled = (direction == TsTranslationDirection.SVN_TO_GIT);
        boolean gitEnabled = (direction == TsTranslationDirection.GIT_TO_SVN);

        String warning;
        if (!svnEnabled) {
            warning = TsConsole.createRejectSvnAccessWhileInstallMessage();
        } else {
            warning = TsConsole.createRejectGitAccessWhileInstallMessage();
        }

        // The factory takes the Git flag before the Subversion flag.
        TsErrorReport report = TsErrorReport.createForWarning(warning, gitEnabled, svnEnabled);
        report.save(errorReportFile);
        // The undoer gets an action that deletes the report, so undoing the install removes the
        // block.
        this.getUndoer().addUndoAction(new TsDeleteAction(errorReportFile));
        TsLogger.getLogger().info("Created installation report:\n%s", report);
        return report;
    }

    /**
     * Writes a report with both sides disabled to the same file the single-side variant uses, so
     * whichever block method ran last decides what is rejected. The undoer again receives a delete
     * action for the file.
     */
    protected TsErrorReport blockBothSidesAccess(@NotNull TsRepositoryOptions options) {
        File errorReportFile = options.getErrorReportFile();

        String warning = TsConsole.createRejectAnyAccessWhileInstallMessage();
        TsErrorReport report = TsErrorReport.createForWarning(warning, false, false);

        report.save(errorReportFile);
        this.getUndoer().addUndoAction(new TsDeleteAction(errorReportFile));
        TsLogger.getLogger().info("Updated installation report:\n%s", report);
        return report;
    }

    /**
     * Deleting the report file is what reopens access. A failed delete does not throw: it is
     * logged and the listener is warned, and the report stays in place.
     */
    protected void openRepositoryAccess(@NotNull TsRepositoryOptions options) {
        File errorReportFile = options.getErrorReportFile();
        try {
            GsFileUtil.deleteFile(errorReportFile);
            TsLogger.getLogger().info("Deleted error report '%s'", errorReportFile);
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
            this.getListener().warnOnFailedToDeleteErrorReport(errorReportFile);
        }
    }

    /**
     * Does nothing unless the report exists as a regular file. Reading and deleting are both best
     * effort: any Throwable from reading leaves errorReport null, and a failed delete is only
     * logged.
     */
    protected void clearErrorState(@NotNull TsRepositoryOptions options) throws TsException {
        File errorReportFile = options.getErrorReportFile();
        boolean cleared = false;
        TsErrorReport errorReport = null;
        if (errorReportFile.isFile()) {
            try {
                errorReport = TsErrorReport.readFrom(errorReportFile);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
            try {
                GsFileUtil.deleteFile(errorReportFile);
            } catch (GsException e) {
                TsLogger.getLogger().info(e);
            }
            // Success is judged by checking the file again after the delete. resetErrorState
            // therefore fires only when the file is really gone, and it receives a null report if
            // the file could not be parsed.
            cleared = !errorReportFile.isFile();
        }

        if (cleared) {
            this.getListener().resetErrorState(errorReport);
        }
    }

    /**
     * Finds the shared daemon path in the active config when that file exists, and otherwise in
     * the user-visible config. With neither file, or with no path configured, nothing happens. The
     * scheduler config is edited only if its file already exists, and the listener is told only
     * when removeProxyRepository reports that an entry was removed.
     */
    protected void removeFromSharedDaemonConfig(ITsInstallListener listner) throws TsException {
        File schedulerPath;
        if (this.getRepositoryArea().getActiveConfigFile().isFile()) {
            TsRepositoryOptions options = TsRepositoryOptionsLoader.load(this.getRepositoryArea().createActiveConfig());
            schedulerPath = options.getDaemonOptions().getSharedDaemonPath();
        } else if (this.getRepositoryArea().getUserVisibleConfigFile().isFile()) {
            TsRepositoryOptions options = TsRepositoryOptionsLoader.load(this.getRepositoryArea().createUserConfig());
            schedulerPath = options.getDaemonOptions().getSharedDaemonPath();
        } else {
            schedulerPath = null;
        }
        if (schedulerPath != null) {
            TsSchedulerArea area = new TsSchedulerArea(schedulerPath);
            if (area.getConfigurationFile().isFile()) {
                TsSchedulerConfig schedulerConfig = new TsSchedulerConfig(area.getConfigurationFile());
                if (schedulerConfig.removeProxyRepository(this.getRepositoryDirectory()))
                    listner.unregisteredFromSharedDaemon(area);
            }
        }
    }

    /**
     * Unlike removal, this reads the options through the repository's loader and creates the
     * scheduler area when it is missing. The listener is notified after every add, without
     * checking whether the repository was already listed.
     */
    protected void addToSharedDaemonConfig(ITsInstallListener listener) throws TsException {
        TsRepositoryOptions options = this.getRepository().loadRepositoryOptions();
        File schedulerPath = options.getDaemonOptions().getSharedDaemonPath();
        if (schedulerPath != null) {
            TsSchedulerArea area = new TsSchedulerArea(schedulerPath);
            area.createIfMissing();
            TsSchedulerConfig schedulerConfig = new TsSchedulerConfig(area.getConfigurationFile());
            schedulerConfig.addProxyRepository(this.getRepositoryDirectory());
            listener.registeredInSharedDaemon(area);
        }
    }

    /**
     * Returns true only when this call wrote the both-sides block. Without an active config file,
     * or when that config cannot be loaded, the user-visible config is activated with default
     * validation and false is returned without contacting the daemon. Otherwise the daemon is shut
     * down under an exclusive lock, the new config is activated and the old pid file is removed.
     */
    protected boolean shutdownDaemonAndActivateNewConfig() throws TsException {
        if (!this.getRepositoryArea().getActiveConfigFile().isFile()) {
            this.getRepository().activateUserVisibleConfig(this.getUndoer(), TsLocationValidationOptions.DEFAULT);
            return false;
        }

        TsRepositoryOptions repositoryOptions;
        try {
            repositoryOptions = this.getRepository().loadRepositoryOptions();
        } catch (TsException e) {
            // A load failure is swallowed and handled exactly like a missing active config.
            repositoryOptions = null;
        }
        if (repositoryOptions == null) {
            this.getRepository().activateUserVisibleConfig(this.getUndoer(), TsLocationValidationOptions.DEFAULT);
            return false;
        }

        File errorReportFile = repositoryOptions.getErrorReportFile();
        boolean accessIsBlocked = false;
        // An existing report is kept as it is. A block written earlier, for example by
        // blockSingleSideAccess, is therefore not widened, and in that case the method returns
        // false.
        if (!errorReportFile.isFile()) {
            this.blockBothSidesAccess(repositoryOptions);
            accessIsBlocked = true;
        }

        TsRepositoryLock lock = this.getRepository().obtainShutdownLock(repositoryOptions.getDaemonOptions(),
            this.getShutdownListener(), this.getCanceller());
        // A null lock aborts with a user error before any shutdown command is sent. The block
        // written above stays in place, with its delete action held by the undoer.
        if (lock == null) {
            throw TsUserException.create("Failed to obtain exclusive lock on '%s'.", this.getRepository().getRepositoryDirectory());
        }

        try {
            TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(),
                this.getRepositoryArea().getRepositoryDirectory(), this.getPlatform(), this.getCanceller(), "shutdown command");

            // The shutdown command is sent while the lock is held, and the config is activated
            // only after this call returns.
            daemonClient.sendShutdownCommand(true, 30000, this.getShutdownListener());

            // Validation runs only for a plain install. With rebuild false and rebuild revision -1
            // the user-visible config is checked against the active options. With rebuild true, or
            // with any revision of 0 or more, the check is skipped and the validation options
            // receive true instead of false.
            boolean checkForActivationPossibility = (!this.isRebuild() && (this.getRebuildRevision() < 0));

            if (checkForActivationPossibility) {
                TsRepositoryConfig userVisibleConfig = this.getRepositoryArea().createUserConfig();
                this.checkConfigActivationPossibility(TsRepositoryOptionsLoader.load(userVisibleConfig),
                    repositoryOptions, userVisibleConfig, userVisibleConfig.getFile());
            }

            this.getRepository().activateUserVisibleConfig(this.getUndoer(),
                new TsLocationValidationOptions(!checkForActivationPossibility));

            // The pid file is deleted and then checked again, and the method throws if it still
            // exists. By that point the new config has already been activated.
            File pidFilePath = repositoryOptions.getDaemonOptions().getPidFile();
            TsPidFile pidFile = new TsPidFile(pidFilePath);
            pidFile.delete();
            if (pidFile.exists()) {
                throw TsException.create("Failed to delete pid file '%s'", pidFilePath);
            }
        } finally {
            // Released on every path, including validation failures and the pid file error.
            lock.release();
        }
        return accessIsBlocked;
    }

    /**
     * A known active license id keeps its license, and the listener hears about it only when that
     * license is a trial, with a null license argument. With no active id, or with an id the info
     * does not hold, a trial license is generated and registered with force and a silent register
     * listener. A license violation during that registration is passed to the listener instead of
     * being thrown.
     */
    protected void registerRepository(TsRepositoryInfo repositoryInfo) throws TsException {
        String activeLicenseId = repositoryInfo.getActiveLicenseId();
        TsLicenseCheck licenseCheck = this.getRepository().createLicenseCheck().setup();
        // Both expiration dates are read before the branch, so either trial notification carries
        // them.
        Date trialExpirationDate = licenseCheck.getTrialExpirationDate();
        Date eapExpirationDate = licenseCheck.getEapExpirationDate();
        if (activeLicenseId != null && repositoryInfo.hasLicense(activeLicenseId)) {
            if (repositoryInfo.isTrial(activeLicenseId)) {
                this.getListener().registerTrialLicense(null, trialExpirationDate, eapExpirationDate);
            }
        } else {
            TsLicense trialLicense = this.getRepository().generateTrialLicense();
            TsRepositoryRegister register = this.getRepository().createRegister();
            register.setListener(ITsRegisterListener.DUMMY);
            register.setLicense(trialLicense);
            register.setForce(true);
            try {
                register.run();
                this.getListener().registerTrialLicense(trialLicense, trialExpirationDate, eapExpirationDate);
            } catch (TsLicenseViolationException e) {
                this.getListener().violateLicense(e.getViolations());
            }
        }
    }

    /**
     * Adds the current repository id only if it is absent, so repeated installs do not store it
     * twice. The installation date and initial revision are written together and only while no
     * date is stored, so a reinstall keeps the first values and latestRevision is then ignored.
     */
    protected void updateRepositoryInfo(long latestRevision, TsRepositoryInfo repositoryInfo) throws TsException {
        TsRepositoryId repositoryId = this.getRepository().calculateRepositoryId();
        List<TsRepositoryId> registeredIds = repositoryInfo.getAllRepositoryIds();
        if (!registeredIds.contains(repositoryId)) {
            repositoryInfo.addRepositoryId(repositoryId);
        }

        if (repositoryInfo.getInstallationDate() == null) {
            Date installationDate = new Date();
            repositoryInfo.setInstallationDate(installationDate);
            repositoryInfo.setInitialRevision(latestRevision);
        }
    }

    /**
     * Delegates to each location built from the given options.
     */
    protected void updateCommitNotesToRevisionMapping(TsRepositoryOptions repositoryOptions) {
        for (TsLocation location : getRepository().getLocations(repositoryOptions)) {
            location.updateCommitNotesToRevisionMapping();
        }
    }

    /**
     * Returns true only when binaries are installed in the directory and their version compares
     * equal to the running version. Missing or mismatched binaries throw only when
     * hooksAreInstalled is false, and with hooks already installed the same mismatch just returns
     * false. For example, absent binaries with hooksAreInstalled false throw the no-binaries
     * error, while absent binaries with true return false.
     */
    public static boolean checkDaemonVersionForHooksInstallation(@NotNull File daemonBinariesDirectory, boolean hooksAreInstalled)
            throws TsException {
        TsVersion installedBinariesVersion = TsVersion.getCurrentVersion(daemonBinariesDirectory);
        TsVersion currentVersion = TsVersion.getInstance();

        // A null version, meaning no binaries were found, counts as unequal.
        boolean versionsAreEqual = (installedBinariesVersion != null && installedBinariesVersion.compareTo(currentVersion) == 0);

        if (!versionsAreEqual && !hooksAreInstalled) {
            if (installedBinariesVersion == null) {
                throw TsException.create("Unable to install hooks: no daemon binaries are installed");
            }

            throw TsException.create("Unable to install hooks: currently installed daemon version %s#%s doesn't match " +
                "current %s version %s#%s",
                installedBinariesVersion.getVersion(),
                installedBinariesVersion.getBuildNumber(),
                currentVersion.getReadableProgramName(),
                currentVersion.getVersion(),
                currentVersion.getBuildNumber());
        }

        return versionsAreEqual;
    }

    /**
     * Validates the user-visible config against the active one, location by location. Having more
     * active locations than user-visible ones fails at once. Otherwise each id from either side is
     * visited: ids only in the user-visible config are new locations and pass, ids only in the
     * active config fail, and shared ids are checked in detail. For example, active {a, b} and
     * user-visible {a, c} have equal sizes, but b is missing and throws, while c is skipped.
     */
    private void checkConfigActivationPossibility(TsRepositoryOptions userVisibleRepositoryOptions,
            TsRepositoryOptions activeRepositoryOptions, TsRepositoryConfig userVisibleConfig,
            File userVisibleConfigFile) throws TsException {
        Set<TsLocationOptions> userVisibleLocationsOptions = userVisibleRepositoryOptions.getLocationOptions();
        Set<TsLocationOptions> activeLocationsOptions = activeRepositoryOptions.getLocationOptions();

        if (activeLocationsOptions.size() > userVisibleLocationsOptions.size()) {
            throw TsUserException.create(
                "Unable to activate config '%s': locations removal is not permitted", userVisibleConfigFile);
        }

        // The maps are filled with put, so if two options share a location id the last one
        // iterated wins. The id set is a HashSet, so the order in which locations are checked, and
        // therefore which error is raised when several apply, is not fixed.
        Set<String> locationIds = new HashSet<String>();
        Map<String, TsLocationOptions> locationIdToUserVisibleLocationsOptions = new HashMap<String, TsLocationOptions>();
        Map<String, TsLocationOptions> locationIdToActiveLocationsOptions = new HashMap<String, TsLocationOptions>();
        for (TsLocationOptions userVisibleLocationOptions : userVisibleLocationsOptions) {
            locationIds.add(userVisibleLocationOptions.getLocationId());
            locationIdToUserVisibleLocationsOptions.put(userVisibleLocationOptions.getLocationId(), userVisibleLocationOptions);
        }
        for (TsLocationOptions activeLocationOptions : activeLocationsOptions) {
            locationIds.add(activeLocationOptions.getLocationId());
            locationIdToActiveLocationsOptions.put(activeLocationOptions.getLocationId(), activeLocationOptions);
        }

        for (String locationId : locationIds) {
            TsLocationOptions userVisibleLocationOptions = locationIdToUserVisibleLocationsOptions.get(locationId);
            TsLocationOptions activeLocationOptions = locationIdToActiveLocationsOptions.get(locationId);

            if (activeLocationOptions == null) {
                // added location
                continue;
            }

            if (userVisibleLocationOptions == null) {
                throw TsUserException.create(
                    "Unable to activate config '%s': location removal is not permitted", userVisibleConfigFile);
            }

            // The location config for this id supplies the section name used in the error
            // messages.
            checkLocationActivationPossibility(userVisibleRepositoryOptions, userVisibleLocationOptions, activeRepositoryOptions,
                activeLocationOptions, userVisibleConfig.getLocationConfig(locationId), userVisibleConfigFile);
        }
    }

    /**
     * The layout rule depends on refetch. Without it the layout must not change in effect, and
     * with it the new layout only has to keep mapping the refs that the active layout maps.
     * Pattern intersections, skip patterns and path filters are checked in both cases and in that
     * order, so the first failing check decides the message.
     */
    private void checkLocationActivationPossibility(TsRepositoryOptions userVisibleRepositoryOptions,
            TsLocationOptions userVisibleLocationOptions, TsRepositoryOptions activeRepositoryOptions,
            TsLocationOptions activeLocationOptions, TsLocationConfig locationConfig,
            File userVisibleConfigFile) throws TsException {
        if (!this.isRefetch()) {
            this.checkLayoutChangePossibility(userVisibleRepositoryOptions, userVisibleLocationOptions, activeRepositoryOptions,
                activeLocationOptions, locationConfig, userVisibleConfigFile);
        } else {
            // If refetching, user visible branches mapping must include active mapping
            this.checkUserVisibleLayoutIncludesActive(userVisibleRepositoryOptions, userVisibleLocationOptions, activeRepositoryOptions,
                activeLocationOptions, locationConfig, userVisibleConfigFile);
        }
        TsRepository.checkLayoutPatternsIntersections(userVisibleRepositoryOptions, this.getRepositoryArea(), userVisibleLocationOptions, activeLocationOptions);
        this.checkSkipPatternsChangePossibility(userVisibleRepositoryOptions, userVisibleLocationOptions, activeRepositoryOptions,
            activeLocationOptions, locationConfig, userVisibleConfigFile);
        this.checkIncludeExcludePathsChangePossibility(userVisibleRepositoryOptions, userVisibleLocationOptions, activeRepositoryOptions,
            activeLocationOptions, locationConfig, userVisibleConfigFile);
    }

    /**
     * Returns normally only when the layouts are equal or have no effective difference. Once an
     * effective difference is logged, every path below throws. The explanation is chosen by the
     * first match: modified mappings, removed mappings, added mappings, changed excluded branches,
     * changed excluded tags, and otherwise a generic message listing all active bindings.
     */
    private void checkLayoutChangePossibility(TsRepositoryOptions userVisibleRepositoryOptions, TsLocationOptions userVisibleLocationOptions, TsRepositoryOptions activeRepositoryOptions, TsLocationOptions activeLocationOptions, TsLocationConfig locationConfig, File userVisibleConfigFile) throws TsException {
        TsRepositoryLayout userVisibleLayout = userVisibleLocationOptions.getLayout();
        TsRepositoryLayout activeLayout = activeLocationOptions.getLayout();

        // The search for an effective difference runs on a location built from the user-visible
        // options.
        TsLocation userVisibleLocation = new TsLocation(this.getRepository(), userVisibleRepositoryOptions, userVisibleLocationOptions);

        if (userVisibleLayout.equals(activeLayout)) {
            // same layout
            return;
        }
        // One-element array used as an out-parameter: the search stores in it the revision where
        // the difference appears, and that revision is only logged.
        long[] revision= new long[1];
        String pathOfLayoutsEffectDifference = userVisibleLocation.getPathOfLayoutsEffectiveDifference(userVisibleLayout, activeLayout, revision);
        if (pathOfLayoutsEffectDifference == null) {
            // no effect difference between user visible and active configurations
            return;
        }
        TsLogger.getLogger().info("Cannot update repository layout, at revision %s there's an effective difference between old and " +
            "new layout at path '%s'", revision[0], pathOfLayoutsEffectDifference);

        // Bindings are keyed by normalized Subversion path, so '/trunk/' and 'trunk' count as the
        // same branch in the comparison below.
        Map<String, GsBranchBinding> userVisibleBindings = this.buildBindingsMap(userVisibleLocationOptions.getLayout().allBindings());
        Map<String, GsBranchBinding> activeBindings = this.buildBindingsMap(activeLocationOptions.getLayout().allBindings());
        // Insertion order is kept, with user-visible paths first and then active-only paths, so
        // the listed mappings follow config order.
        Set<String> allSvnPaths = new LinkedHashSet<String>();
        allSvnPaths.addAll(userVisibleBindings.keySet());
        allSvnPaths.addAll(activeBindings.keySet());

        Set<GsBranchBinding> removedBindings = new LinkedHashSet<GsBranchBinding>();
        Set<GsBranchBinding> addedBindings = new LinkedHashSet<GsBranchBinding>();
        Set<String> modifiedSvnPaths = new LinkedHashSet<String>();

        for (String svnPath : allSvnPaths) {
            GsBranchBinding activeBinding = activeBindings.get(svnPath);
            GsBranchBinding userVisibleBinding = userVisibleBindings.get(svnPath);

            // A path present in both layouts counts as modified only when its Git ref differs. A
            // path present in just one layout counts as removed or added.
            if (activeBinding != null && userVisibleBinding != null) {
                if (!activeBinding.getGitRef().equals(userVisibleBinding.getGitRef())) {
                    modifiedSvnPaths.add(svnPath);
                }
            } else if (activeBinding != null && userVisibleBinding == null) {
                removedBindings.add(activeBinding);
            } else if (activeBinding == null && userVisibleBinding != null) {
                addedBindings.add(userVisibleBinding);
            }
        }

        if (!modifiedSvnPaths.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (String svnPath : modifiedSvnPaths) {
                GsBranchBinding oldBinding = activeBindings.get(svnPath);
                GsBranchBinding newBinding = userVisibleBindings.get(svnPath);
                buffer.append("\t  ").append(oldBinding).append(" => ").append(newBinding).append('\n');
            }
            throw TsUserException.create("Unable to activate configuration file '%s'.\nThe following active mappings have " +
                "been modified in %s section:\n%sModification of existing active mappings could not be applied.\nRevert " +
                "these modifications and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, locationConfig.getSectionString(), buffer);
        }

        if (!removedBindings.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (GsBranchBinding binding : removedBindings) {
                buffer.append("\t  ").append(binding).append('\n');
            }
            throw TsUserException.create("Unable to activate configuration file '%s':\nThe following new mappings have been " +
                "removed from %s section:\n%sOnly branches that are not yet present in Subversion history could be removed.\nRevert " +
                "these deletions and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, locationConfig.getSectionString(), buffer);
        }

        if (!addedBindings.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (GsBranchBinding binding : addedBindings) {
                buffer.append("\t  ").append(binding).append('\n');
            }
            throw TsUserException.create("Unable to activate configuration file '%s':\nThe following new mappings have been " +
                "added to %s section:\n%sOnly branches that are not yet present in Subversion history could be added.\nRevert " +
                "these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, locationConfig.getSectionString(), buffer);
        }

        // check exclude branches/tags changes only if binding list is the same between active and user visible layouts
        Set<String> userVisibleExcludeBranches = new HashSet<String>(userVisibleLocationOptions.getLayout().getSvnExcludeBranches());
        // Exclusions are compared as sets, so reordering or repeating a pattern is not a change.
        // Within each option, additions are reported before removals. Tags are reached only when
        // branch exclusions are equal, because unequal sets always yield an addition or a removal,
        // and either one throws.
        Set<String> activeExcludeBranches = new HashSet<String>(activeLocationOptions.getLayout().getSvnExcludeBranches());
        Set<String> userVisibleExcludeTags = new HashSet<String>(userVisibleLocationOptions.getLayout().getSvnExcludeTags());
        Set<String> activeExcludeTags = new HashSet<String>(activeLocationOptions.getLayout().getSvnExcludeTags());

        if (userVisibleExcludeBranches.equals(activeExcludeBranches) && userVisibleExcludeTags.equals(activeExcludeTags)) {
            // exclude branches / exclude tags not changed
        } else {

            if (!userVisibleExcludeBranches.equals(activeExcludeBranches)) {
                Set<String> addedExcludeBranches = new HashSet<String>(userVisibleExcludeBranches);
                Set<String> removedExcludeBranches = new HashSet<String>(activeExcludeBranches);

                addedExcludeBranches.removeAll(activeExcludeBranches);
                removedExcludeBranches.removeAll(userVisibleExcludeBranches);

                if (addedExcludeBranches.size() > 0) {
                    throw TsUserException.create("Unable to activate configuration file '%s':\nThe following patterns have been added to " +
                            "'%s' option:\n%sRevert these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                            userVisibleConfigFile, TsLocationConfig.EXCLUDE_BRANCHES.getOptionName(), asString(addedExcludeBranches));
                } else if (removedExcludeBranches.size() > 0) {
                    throw TsUserException.create("Unable to activate configuration file '%s':\nThe following patterns have been removed from " +
                            "'%s' option:\n%sRevert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                            userVisibleConfigFile, TsLocationConfig.EXCLUDE_BRANCHES.getOptionName(), asString(removedExcludeBranches));
                }
            }
            if (!userVisibleExcludeTags.equals(activeExcludeTags)) {
                Set<String> addedExcludeTags = new HashSet<String>(userVisibleExcludeTags);
                Set<String> removedExcludeTags = new HashSet<String>(activeExcludeTags);

                addedExcludeTags.removeAll(activeExcludeTags);
                removedExcludeTags.removeAll(userVisibleExcludeTags);

                if (addedExcludeTags.size() > 0) {
                    throw TsUserException.create("Unable to activate configuration file '%s':\nThe following patterns have been added to " +
                            "'%s' option:\n%sRevert these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                        userVisibleConfigFile, TsLocationConfig.EXCLUDE_TAGS.getOptionName(), asString(addedExcludeTags));
                } else if (removedExcludeTags.size() > 0) {
                    throw TsUserException.create("Unable to activate configuration file '%s':\nThe following patterns have been removed from " +
                            "'%s' option:\n%sRevert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                        userVisibleConfigFile, TsLocationConfig.EXCLUDE_TAGS.getOptionName(), asString(removedExcludeTags));
                }
            }
        }

        // Reached when every path maps to the same ref and the exclusions match, yet the layouts
        // still differ in effect, for example when patterns are reordered.
        StringBuilder buffer = new StringBuilder();
        for (GsBranchBinding binding : activeLocationOptions.getLayout().allBindings()) {
            buffer.append("\t  ").append(binding).append('\n');
        }
        throw TsUserException.create("Unable to activate configuration file '%s':\nThe following patterns were modified or reordered in " +
            "%s section:%sOnly branches that are not yet present in Subversion history could be removed.\nRevert these " +
            "deletions and run 'install' command, or force rebuild with '--rebuild' option.",
            userVisibleConfigFile, locationConfig.getSectionString(), buffer);
    }

    /**
     * Used when refetching. Opens the Git repository under the user-visible Git root and checks
     * each Git-SVN ref: refs that the active layout does not map are ignored, and a ref it does
     * map must also be mapped by the user-visible layout. Which Subversion branch the ref maps to
     * is not compared. Library exceptions are wrapped, and the repository is closed once it has
     * been opened.
     */
    private void checkUserVisibleLayoutIncludesActive(TsRepositoryOptions userVisibleRepositoryOptions,
                                                      TsLocationOptions userVisibleLocationOptions, TsRepositoryOptions activeRepositoryOptions,
                                                      TsLocationOptions activeLocationOptions, TsLocationConfig locationConfig,
                                                      File userVisibleConfigFile) throws TsException {
        GsRepositoryLayout userVisibleLayout = userVisibleLocationOptions.getLayout().createSvnLayout();
        GsRepositoryLayout activeLayout = activeLocationOptions.getLayout().createSvnLayout();
        File userVisibleGitRepositoryRoot = userVisibleLocationOptions.getGitRepositoryRoot();
        GsRepository repository = null;
        try {
            repository = GsRepository.createInstance(userVisibleGitRepositoryRoot, IGsAuthenticationManager.DUMMY, IGsRepositoryOptionsProvider.DEFAULT);
            repository.setMetadataStorage(new TsMetadataStorage(repository, ITsTranslationListener.DUMMY));

            Collection<GsRef> allGitSvnRefs = repository.getAllGitSvnRefs();
            for (GsRef ref : allGitSvnRefs) {
                GsBranchBinding activeBinding = activeLayout.bindingByGitBranch(ref);
                if (activeBinding == null) {
                    continue;
                }
                GsBranchBinding userVisibleBinding = userVisibleLayout.bindingByGitBranch(ref);
                if (userVisibleBinding == null) {
                    throw TsUserException.create("Unable to activate configuration file '%s':\n"
                        + "New branches mapping patterns should fully include original branches patterns\n" +
                        "Fix the patterns or revert its changes and rerun the command.", userVisibleConfigFile);
                }
            }
        } catch (GsException e) {
            throw TsException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Skip patterns may be added but not removed. For example, active [a, b] and user-visible [b,
     * c] leave [a] as removed and throw, while active [a] and user-visible [a, c] pass. List
     * removeAll drops every occurrence, so a pattern that appears anywhere in the new list never
     * counts as removed.
     */
    private void checkSkipPatternsChangePossibility(TsRepositoryOptions userVisibleRepositoryOptions, TsLocationOptions userVisibleLocationOptions, TsRepositoryOptions activeRepositoryOptions, TsLocationOptions activeLocationOptions, TsLocationConfig locationConfig, File userVisibleConfigFile) throws TsException {
        List<String> userVisibleSkipPatterns = userVisibleLocationOptions.getSkipPatterns();
        List<String> activeSkipPatterns = activeLocationOptions.getSkipPatterns();

        List<String> removedSkipPatterns = new ArrayList<String>();
        removedSkipPatterns.addAll(activeSkipPatterns);
        removedSkipPatterns.removeAll(userVisibleSkipPatterns);

        if (!removedSkipPatterns.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (String skipPattern : removedSkipPatterns) {
                buffer.append("\t  ").append(skipPattern).append('\n');
            }

            TsConfigOption skipPatternsOption = locationConfig.getOption(TsLocationConfig.SKIP_PATTERNS);

            throw TsUserException.create(
                "Unable to activate configuration file '%s':\nThe following skip patterns have been " +
                    "removed from '%s' option:\n%sRemoval of existing active skip patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, skipPatternsOption, buffer);
        }
    }

    /**
     * Exclude patterns may be added but never removed. Include patterns follow other rules:
     * removing some is allowed while at least one remains, dropping all of them fails, and adding
     * is allowed only when the active list was empty. For example, active include [x] with new []
     * throws, [] with new [y] passes, [x] with new [x, y] throws, and [x, y] with new [x] passes.
     * Exclude removal is checked first.
     */
    private void checkIncludeExcludePathsChangePossibility(TsRepositoryOptions userVisibleRepositoryOptions, TsLocationOptions userVisibleLocationOptions, TsRepositoryOptions activeRepositoryOptions, TsLocationOptions activeLocationOptions, TsLocationConfig locationConfig, File userVisibleConfigFile) throws TsException {
        List<String> userVisibleIncludePaths = userVisibleLocationOptions.getIncludePaths();
        List<String> activeIncludePaths = activeLocationOptions.getIncludePaths();

        List<String> userVisibleExcludePaths = userVisibleLocationOptions.getExcludePaths();
        List<String> activeExcludePaths = activeLocationOptions.getExcludePaths();

        Set<String> removedIncludePaths = new HashSet<String>(activeIncludePaths);
        removedIncludePaths.removeAll(userVisibleIncludePaths);

        Set<String> addedIncludePaths = new HashSet<String>(userVisibleIncludePaths);
        addedIncludePaths.removeAll(activeIncludePaths);


        Set<String> removedExcludePaths = new HashSet<String>(activeExcludePaths);
        removedExcludePaths.removeAll(userVisibleExcludePaths);

        Set<String> addedExcludePaths = new HashSet<String>(userVisibleExcludePaths);
        addedExcludePaths.removeAll(activeExcludePaths);

        if (!removedExcludePaths.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (String removedExcludePath : removedExcludePaths) {
                buffer.append("\t  ").append(removedExcludePath).append('\n');
            }

            TsConfigOption excludePathsOption = locationConfig.getOption(TsLocationConfig.EXCLUDE_PATHS);

            throw TsUserException.create(
                "Unable to activate configuration file '%s':\nThe following path exclude patterns have been " +
                    "removed from '%s' option:\n%sRemoval of existing active path exclude patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, excludePathsOption, buffer);
        }

        if (!removedIncludePaths.isEmpty() && userVisibleIncludePaths.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (String removedIncludePath : removedIncludePaths) {
                buffer.append("\t  ").append(removedIncludePath).append('\n');
            }

            TsConfigOption includePathsOption = locationConfig.getOption(TsLocationConfig.INCLUDE_PATHS);

            throw TsUserException.create(
                "Unable to activate configuration file '%s':\nThe following path include patterns have been " +
                    "removed from '%s' option:\n%sRemoval of existing active path include patterns could not be applied.\n" +
                    "Revert these removals and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, includePathsOption, buffer);
        }

        if (!addedIncludePaths.isEmpty() && !activeIncludePaths.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (String addedIncludePath : addedIncludePaths) {
                buffer.append("\t  ").append(addedIncludePath).append('\n');
            }

            TsConfigOption includePathsOption = locationConfig.getOption(TsLocationConfig.INCLUDE_PATHS);

            throw TsUserException.create(
                "Unable to activate configuration file '%s':\nThe following path include patterns have been " +
                    "added to '%s' option:\n%sAddition of active path include patterns could not be applied.\n" +
                    "Revert these additions and run 'install' command, or force rebuild with '--rebuild' option.",
                userVisibleConfigFile, includePathsOption, buffer);
        }
    }

    /**
     * A later binding overwrites an earlier one with the same normalized path, so the map holds at
     * most one binding per branch path, with keys in first-insertion order.
     */
    private Map<String,GsBranchBinding> buildBindingsMap(List<GsBranchBinding> bindings) {
        Map<String,GsBranchBinding> map = new LinkedHashMap<String, GsBranchBinding>();
        for (GsBranchBinding binding : bindings) {
            String svnPath = normalizeSvnPath(binding.getSvnBranch());
            map.put(svnPath, binding);
        }
        return map;
    }

    /**
     * A supported format passes. If the supported format compares greater, the repository is
     * older: this throws an upgrade message unless rebuild is set, and with rebuild it passes. If
     * it compares less, the repository is newer and this always throws. An unsupported format that
     * compares equal passes without error.
     */
    protected void checkRepositoryFormat() throws TsException {
        TsRepositoryFormat repositoryFormat = this.getRepository().readFormat();
        TsRepositoryFormat supportedFormat = TsRepositoryFormat.SUPPORTED_FORMAT;

        if (!repositoryFormat.isSupported()) {
            TsVersion currentVersion = TsVersion.getInstance();
            int compare = supportedFormat.compareTo(repositoryFormat);
            if (compare > 0) {
                if (!this.isRebuild()) {
                    TsVersion oldVersion = this.getRepository().getDaemonBinariesVersion();
                    // Empty when the binaries version is unknown, so the message then leaves the
                    // old version out.
                    String oldVersionMessagePart = (oldVersion == null ? "" :
                        String.format(" (%s#%s)", oldVersion.getVersion(), oldVersion.getBuildNumber()));
                    throw TsUserException.create("%s installed into repository '%s' is too old" + oldVersionMessagePart +
                            " and is not compatible with this version of %s (%s#%s).\n" +
                            "Run '%s install --rebuild %s' to force upgrade and to rebuild bound Git repositories.",
                            currentVersion.getReadableProgramName(),
                            this.getRepositoryDirectory(),
                            currentVersion.getReadableProgramName(),
                            currentVersion.getVersion(),
                            currentVersion.getBuildNumber(),
                            currentVersion.getScriptName(),
                            this.getRepositoryDirectory());
                }
            } else if (compare < 0) {
                throw TsUserException.create("This version of %s is too old to work with repository at '%s'.\n" +
                        "You need to get a newer %s version." +
                        " Visit http://%s/download to get newer version of %s.",
                        currentVersion.getReadableProgramName(),
                        this.getRepositoryDirectory(),
                        currentVersion.getReadableProgramName(),
                        currentVersion.getProgramHost(),
                        currentVersion.getReadableProgramName());
            }
        }
    }

    /**
     * Strips at most one leading and one trailing slash. For example, '/branches/x/' becomes
     * 'branches/x', '//a' becomes '/a', and '/' becomes the empty string, because the trailing
     * test runs after the leading slash is removed.
     */
    private static String normalizeSvnPath(@NotNull String svnBranch) {
        if (svnBranch.startsWith("/")) {
            svnBranch = svnBranch.substring("/".length());
        }
        if (svnBranch.endsWith("/")) {
            svnBranch = svnBranch.substring(0, svnBranch.length() - 1);
        }
        return svnBranch;
    }

    /**
     * Formats each line as a tab, two spaces, the line and a newline, the same layout that the
     * inline buffers in the checks use.
     */
    @NotNull
    private static String asString(@NotNull Collection<String> lines) {
        StringBuilder buffer = new StringBuilder();
        for (String line : lines) {
            buffer.append("\t  ").append(line).append('\n');
        }
        return buffer.toString();
    }

    /**
     * Returns null, after logging, when the options or locations cannot be loaded, so callers must
     * handle null. Otherwise the list holds one entry per location, in getLocations order, with
     * whatever each location's backupConflicts returns.
     */
    protected List<String> backupConflicts() {
        List<TsLocation> locations;
        try {
            TsRepositoryOptions options = getRepository().loadRepositoryOptionsEnsureExistence();
            locations = getRepository().getLocations(options);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
        List<String> namespaces = new ArrayList<String>();
        for (TsLocation location : locations) {
            namespaces.add(location.backupConflicts());
        }
        return namespaces;
    }
}
