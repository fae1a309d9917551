/*
 * Registers a license key against an installed repository. It checks the key and the install, then
 * updates the stored repository info with the repository id, the registration date and the
 * committer and repository limits. It may copy repository and license records into a writable
 * license registry, runs a forced license check, and saves the results and a check report. Finally
 * it passes the limits and the system registry's active repository count to the listener. run()
 * chains setup, registration and copying the license file, and a failed registration leaves the
 * default license file untouched.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.ITsRegisterListener;
import org.tmatesoft.translator.client.TsAbstractRepositoryRegister;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.license.TsLicenseInfo;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseRegistryUrl;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsLicenseCheckReport;
import org.tmatesoft.translator.util.TsLicenseViolationException;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsRepositoryRegister extends TsAbstractRepositoryRegister<TsRepositoryRegister> {

    /**
     * Starts as DUMMY, but setListener accepts null; setup() puts DUMMY back so the final listener
     * call in registerLicense cannot hit a null.
     */
    private ITsRegisterListener listener = ITsRegisterListener.DUMMY;
    /**
     * When true, license violations found by the check do not abort registration and are still
     * written to the report; registry permission checks apply either way.
     */
    private boolean force = false;

    public TsRepositoryRegister(@NotNull TsRepository repository) {
        super(repository);
    }

    /**
     * Lets the generic base class return the concrete type from its fluent setters.
     */
    protected TsRepositoryRegister self() {
        return this;
    }
        
    public ITsRegisterListener getListener() {
        return listener;
    }

    public TsRepositoryRegister setListener(ITsRegisterListener listener) {
        this.listener = listener;
        return self();
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    @Override
    protected TsRepositoryRegister setup() throws TsException {
        // Runs before the base setup so every later step sees a non-null listener.
        if (getListener() == null) {
            setListener(ITsRegisterListener.DUMMY);
        }
        return super.setup();
    }

    /**
     * setup must come first because registerLicense reads state it prepares; the license file is
     * copied only if registerLicense returns without throwing, so a rejected key never replaces
     * the default license file.
     */
    public void run() throws TsException {
        setup();
        registerLicense();
        copyLicenseFileToDefaultLocation();
    }

    public void registerLicense() throws TsException {        
        if (getLicense() == null) {
            throw TsUserException.create("No registration key provided.");
        }
        if (!getRepository().hasRepositoryInfoFile()) {
            throw TsCommandLineException.create("%s is not yet installed at '%s'.", TsVersion.getInstance().getReadableProgramName(), getRepositoryDirectory());
        }
        String licenseId = getLicense().getLicenseId();
        if (licenseId == null) {
            throw TsUserException.create("Invalid registration key.");
        }

        final TsRepositoryInfo repositoryInfo = getRepository().restoreRepositoryInfo();
        final String activeLicenseId = repositoryInfo.getActiveLicenseId();
        // True when this key is already the active license; it keeps the earlier registration date
        // when the same key is registered again.
        final boolean alreadyRegistered = licenseId.equals(activeLicenseId);

        // Generate new repository id if it does not exist.
        TsRepositoryId repositoryId = repositoryInfo.getRepositoryId();
        // Only a repository without a stored id gets one computed; an existing id is kept, so
        // registry records stay keyed by the same id.
        if (repositoryId == null) {
            repositoryId = getRepository().calculateRepositoryId();
            repositoryInfo.setRepositoryId(repositoryId);
        }

        repositoryInfo.registerLicense(getLicense());

        // Registration date
        if (!alreadyRegistered) {
            Date registrationDate = new Date();
            repositoryInfo.setRegistrationDate(licenseId, registrationDate);
        }
        
        // The license limit getters may throw TsLicenseException, which is rewrapped so callers
        // only deal with TsException.
        try {
            repositoryInfo.setRepositoryGlobalCommittersLimit(licenseId, getLicense().getGlobalCommittersLimit());
            repositoryInfo.setRepositoryCommittersLimit(licenseId, getLicense().getRepositoryCommittersLimit()); 
            repositoryInfo.setSimilarRepositoriesLimit(licenseId, getLicense().getRepositoriesLimit());
        } catch (TsLicenseException e) {
            throw TsException.wrap(e);
        }        
        
        TsLicenseRegistryUrl registryUrl;
        // A trial key uses the user registry only when both its license record and its repository
        // record there are writable; otherwise registryUrl stays null and no registry is written.
        // Any other key uses the system registry URL.
        if (getLicense().isTrial()) {
            TsLicenseRegistryUrl trialRegistryUrl = getPlatform().getUserRegistryUrl();
            if (trialRegistryUrl != null) {
                TsLicenseRegistry registry = getPlatform().getLicenseRegistry(trialRegistryUrl);
                 
                TsLicenseInfo registryLicenseInfo = registry.getLicenseInfo(licenseId);
                TsRepositoryInfo registryRepositoryInfo = registry.getRepositoryInfo(repositoryId);
                    
                if (registryLicenseInfo.isWritable() && registryRepositoryInfo.isWritable()) {
                    registryUrl = trialRegistryUrl;
                } else {
                    registryUrl = null;
                }
            } else {
                registryUrl = null;
            }
        } else {
            registryUrl = getPlatform().getSystemRegistryUrl();
        }
        
        TsRepositoryInfo registryRepositoryInfo = null;
        TsLicenseInfo registryLicenseInfo = null;
        // With no registry URL both registry records stay null; the license check, the permission
        // checks and the saves below read null as "no registry".
        if (registryUrl != null) {
            TsLicenseRegistry registry = getPlatform().getLicenseRegistry(registryUrl);
                
            // Write registration info into the registry 
            registryRepositoryInfo = registry.getRepositoryInfo(repositoryId);
            registryLicenseInfo = registry.getLicenseInfo(licenseId);
    
            try {
                // An IOException cause on load is reported as a permissions problem; any other
                // failure is rethrown unchanged after being logged.
                registryRepositoryInfo.load();
                registryLicenseInfo.load();
            } catch (TsException e) {
                TsLogger.getLogger().info(e);
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof IOException) {
                    throw createNotEnoughPermissionsException();
                }
                throw e;
            }
                
            // Write repository info 
            registryRepositoryInfo.copyFrom(repositoryInfo);
    
            // Write license info
            registryLicenseInfo.init(getLicense());
            registryLicenseInfo.addRepository(repositoryInfo);

            // Register registry
            repositoryInfo.addRegistryUrl(registryUrl);
        }
            
        // Check license now
        TsLicenseCheck check = getRepository().createLicenseCheck();
        check.setForceCheck(true);
        // The check reads the unsaved, updated info. registryLicenseInfo may be null here, and
        // only the five violation types added below are checked.
        check.setRepositoryInfo(repositoryInfo);
        check.setLicenseInfo(registryLicenseInfo);
        check.setBinariesVersion(getBinariesVersion());
        check.addViolationTypeToCheck(TsLicenseViolation.Type.SUPPORTED_VERSIONS_MISMATCH);
        check.addViolationTypeToCheck(TsLicenseViolation.Type.UPGRADE_UNTIL_LIMIT_EXCEEDED);
        check.addViolationTypeToCheck(TsLicenseViolation.Type.REPOSITORIES_LIMIT_EXCEEDED);        
        check.addViolationTypeToCheck(TsLicenseViolation.Type.LICENSE_EXPIRED);
        check.addViolationTypeToCheck(TsLicenseViolation.Type.SUPPORTED_REPOSITORY_ID_MISMATCH);
        
        List<TsLicenseViolation> violations = check.run();
        // Any single violation counts as an invalid license.
        boolean invalidLicense = !violations.isEmpty();
            
        // Without force, a violation aborts before anything is saved, so neither the local info
        // nor the registry changes.
        if (!isForce() && invalidLicense) {
            throw createInvalidLicenseException(violations);
        }
        // The writability checks run after the license check but before any save, so an unwritable
        // registry record aborts even with force, and nothing is written.
        if (registryLicenseInfo != null && !registryLicenseInfo.isWritable()) {
            throw createNotEnoughPermissionsException();
        }
        if (registryRepositoryInfo != null && !registryRepositoryInfo.isWritable()) {
            throw createNotEnoughPermissionsException();
        }
            
        // Save new repository info
        repositoryInfo.save();
        
        // Save in the registry location
        if (registryRepositoryInfo != null) {
            registryRepositoryInfo.save();
        }
        if (registryLicenseInfo != null) {
            registryLicenseInfo.save();
        }
        
        // Update report
        TsLicenseCheckReport report = new TsLicenseCheckReport(getRepositoryArea().getLicenseCheckReportFile());
        // An empty violation list is written too, which records that the key passed the check.
        report.updateLicenseViolations(violations);
        report.save();
        
        // The count always comes from the system registry, even when a trial key was written to
        // the user registry or to none; for example three active repository ids give a count of 3.
        TsLicenseRegistryUrl systemRegistryUrl = getPlatform().getSystemRegistryUrl();
        TsLicenseRegistry systemRegistry = getPlatform().getLicenseRegistry(systemRegistryUrl);
        
        TsLicenseInfo systemLicenseInfo = systemRegistry.getLicenseInfo(licenseId);
        systemLicenseInfo.load();
        
        Set<TsRepositoryId> activeRepositories = systemLicenseInfo.getActiveRepositories();
        int registeredRepositoriesCount = activeRepositories.size();
        
        getListener().registerLicense(getLicense(), 
                repositoryInfo.getRepositoryCommittersLimit(licenseId),
                repositoryInfo.getSimilarRepositoriesLimit(licenseId),
                registeredRepositoriesCount);
    }

    /**
     * Returns null when no libs directory is configured or when anything at all fails, including
     * reading options; the failure is only logged, and the check receives null.
     */
    @Nullable
    private TsVersion getBinariesVersion() {
        try { 
            TsRepositoryOptions repositoryOptions = getRepository().loadRepositoryOptions();
            File libsDirectory = repositoryOptions.getDaemonOptions().getLibsDirectory(getRepositoryDirectory());        
            if (libsDirectory == null) {
                return null;
            }        
            return TsVersion.getCurrentVersion(libsDirectory);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to determine installed binaries version");
            return null;
        }
    }

    /**
     * Does nothing without a license file. It moves any existing default license file aside,
     * copies the new file over it and, if the copy fails, puts the backup back. The copy error
     * itself is not rethrown, and a backup that cannot be deleted is only logged.
     */
    private void copyLicenseFileToDefaultLocation() throws TsException {
        File licenseFile = getLicenseFile();
        if (licenseFile == null) {
            return;
        }

        File defaultLicenseFile = getRepositoryArea().getDefaultLicenseFile();
        File backupFile = backupDefaultLicenseFile();
        try {
            GsFileUtil.copy(licenseFile, defaultLicenseFile);
        } catch (GsException e) {        
            restoreDefaultLicenseFile(backupFile);
        }
        
        if (backupFile != null) {
            try {
                GsFileUtil.deleteFile(backupFile);
            } catch (GsException e) {
                TsLogger.getLogger().info(e);
            }
        }
    }

    /**
     * Renames the default license file to a unique sibling name ending in ".backup" and returns
     * it. Returns null when there is no default file or when creating the name or renaming fails;
     * in that case the original stays in place and the failure is logged.
     */
    @Nullable
    private File backupDefaultLicenseFile() {
        File defaultLicenseFile = getRepositoryArea().getDefaultLicenseFile();
        if (!defaultLicenseFile.exists()) {
            return null;
        }
        
        File backupFile;
        try {
            backupFile = SVNFileUtil.createUniqueFile(defaultLicenseFile.getParentFile(), defaultLicenseFile.getName(), ".backup", false);
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
        
        try {
            SVNFileUtil.rename(defaultLicenseFile, backupFile);
            return backupFile;
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
        }
        
        return null;
    }
    
    /**
     * A null backup means nothing was moved aside, so a failed copy is left as it is. Otherwise
     * the partial copy is deleted, then the backup is renamed back, and each failure is only
     * logged so both steps are attempted.
     */
    private void restoreDefaultLicenseFile(@Nullable File backupFile) {
        if (backupFile == null) {
            return;
        }
        
        File defaultLicenseFile = getRepositoryArea().getDefaultLicenseFile();
        
        try {
            GsFileUtil.deleteFile(defaultLicenseFile);
        } catch (GsException e) {
            TsLogger.getLogger().info(e);
        }
        
        try {
            SVNFileUtil.rename(backupFile, defaultLicenseFile);
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
        }
    }

    private TsException createInvalidLicenseException(List<TsLicenseViolation> violations) {
        // The violations travel with the exception so the caller can list each one.
        return new TsLicenseViolationException("Invalid registration key provided:", violations);
    }


}
