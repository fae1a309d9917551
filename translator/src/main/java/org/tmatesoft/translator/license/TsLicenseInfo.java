/*
 * Keeps one license's record and the per-repository registration data in a single signed config
 * file, and exposes both as typed getters and setters. License-wide values live in the license
 * options, and each repository's values live in a repository subsection keyed by the repository
 * id's string form. Setters only change the config held in memory; load() and save() are the calls
 * here that reach the file. A null or negative value removes an option rather than storing it, and
 * the int and long getters return -1 for an absent option, so -1 reads back as "not set". init()
 * fills the license options once, addRepository() writes a repository's subsection and
 * unregisterRepository() clears it.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsLicenseInfo {

    @NotNull
    private final TsPlatform platform;
    @NotNull
    private final TsConfigFile configFile;
    /**
     * Passed to the TsRepositoryInfo getters in addRepository to select this license's values;
     * TsLicenseRegistry also uses it as the file name.
     */
    @NotNull
    private final String licenseId;

    public static TsLicenseInfo newInstance(@NotNull TsPlatform platform, @NotNull File path, @NotNull String licenseId) {
        // Wraps the file in a signed config and passes the file's parent directory as the second
        // argument; existing values are read through load().
        TsConfigFile configFile = TsConfigFile.createSigned(path, path.getParentFile());
        return new TsLicenseInfo(platform, configFile, licenseId);
    }

    private TsLicenseInfo(@NotNull TsPlatform platform, @NotNull TsConfigFile configFile, @NotNull String licenseId) {
        this.platform = platform;
        this.configFile = configFile;
        this.licenseId = licenseId;
    }

    @NotNull
    private TsConfigFile getConfigFile() {
        return configFile;
    }

    @NotNull
    public String getLicenseId() {
        return licenseId;
    }

    public void load() throws TsException {
        getConfigFile().load();
    }

    public void save() throws TsException {
        // One timestamp is taken for the whole save, so every section stamped in this call gets
        // the same date.
        Date now = new Date();

        // stamp repository sections that have no modification time yet
        for (TsRepositoryId repositoryId : getRegisteredRepositories()) {
            Date sectionModifiedDate = getSectionModifiedTime(repositoryId);
            // Sections that already have a date keep it, so saving again does not move dates that
            // are already set.
            if (sectionModifiedDate == null) {
                setSectionModifiedTime(repositoryId, now);
            }
        }

        // Stamping runs before this write so the new dates become part of the saved file.
        getConfigFile().save();
        // Once written, the file is made readable for all users through the platform.
        platform.setAllReadablePermission(getConfigFile().getFile());
    }

    public boolean isWritable() {
        return getConfigFile().isWritable();
    }

    public void init(@NotNull TsLicense license) throws TsException {
        Set<String> sections = getConfigFile().getSections();
        // If the license section already exists, init returns without writing, so values already
        // in the file are never overwritten by a later init.
        if (sections.contains(TsConfigSection.LICENSE.getName())) {
            return;
        }

        try {
            // Each setter removes its option when the license gives null, false for trial, or a
            // negative limit, so missing license values leave no option behind.
            setUserName(license.getUserName());
            setPurchaseId(license.getPurchaseID());
            setTrial(license.isTrial());
            setSupportedVersions(license.getSupportedVersions());
            setUpgradeUntilDate(license.getUpgradeUntil());
            setExpirationDate(license.getExpirationDate());
            setSupportedRepositoryId(license.getRepositoryId());
            setGlobalCommittersLimit(license.getGlobalCommittersLimit());
            setCommittersLimit(license.getRepositoryCommittersLimit());
            setRepositoriesLimit(license.getRepositoriesLimit());
        } catch (TsLicenseException le) {
            // A TsLicenseException raised while copying the license is rethrown wrapped as a
            // TsException.
            throw TsException.wrap(le);
        }
    }

    public void addRepository(@NotNull TsRepositoryInfo repositoryInfo) throws TsException {
        TsRepositoryId repositoryId = repositoryInfo.getRepositoryId();
        // Without an id there is no subsection name to write under, so the info is rejected before
        // any option is set.
        if (repositoryId == null) {
            throw TsException.create("Invalid repository signature.");
        }
        setRepositoryPath(repositoryId, repositoryInfo.getRepositoryRoot());
        setInstallationDate(repositoryId, repositoryInfo.getInstallationDate());
        setInitialRevision(repositoryId, repositoryInfo.getInitialRevision());
        // From here on, values are requested from the repository info with this license id, so
        // they are the ones recorded for this license.
        setRegistrationDate(repositoryId, repositoryInfo.getRegistrationDate(getLicenseId()));
        setGlobalCommittersLimit(repositoryId, repositoryInfo.getRepositoryGlobalCommittersLimit(getLicenseId()));
        setCommittersLimit(repositoryId, repositoryInfo.getRepositoryCommittersLimit(getLicenseId()));
        setRepositoriesLimit(repositoryId, repositoryInfo.getSimilarRepositoriesLimit(getLicenseId()));
    }

    public String getUserName() {
        return getConfigFile().getString(TsConfigOption.LICENSE_USER_NAME);
    }

    public void setUserName(String userName) {
        TsConfigOption option = TsConfigOption.LICENSE_USER_NAME;
        if (userName == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, userName);
        }
    }

    @Nullable
    public String getPurchaseId() {
        return getConfigFile().getString(TsConfigOption.LICENSE_PURCHASE_ID);
    }

    public void setPurchaseId(String purchaseID) {
        TsConfigOption option = TsConfigOption.LICENSE_PURCHASE_ID;
        if (purchaseID == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, purchaseID);
        }
    }

    @Nullable
    public TsLicenseVersions getSupportedVersions() throws TsException {
        // The setter stores versions.toString(), so parse must accept that text; an absent option
        // gives null without parsing.
        String supportedVersionsValue = getConfigFile().getString(TsConfigOption.LICENSE_VERSIONS);
        if (supportedVersionsValue == null) {
            return null;
        }
        return TsLicenseVersions.parse(supportedVersionsValue);
    }

    public void setSupportedVersions(@Nullable TsLicenseVersions versions) {
        TsConfigOption option = TsConfigOption.LICENSE_VERSIONS;
        if (versions == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, versions.toString());
        }
    }

    public boolean isTrial() {
        return getConfigFile().getBoolean(TsConfigOption.LICENSE_TRIAL, false);
    }

    @NotNull
    public TsLicenseKind getLicenseKind() {
        // Derived from the stored purchase id on every call, and that id may be null.
        return TsLicenseKind.fromPurchaseId(getPurchaseId());
    }

    public void setTrial(boolean isTrial) {
        TsConfigOption option = TsConfigOption.LICENSE_TRIAL;
        // False is stored as absence, and isTrial defaults to false, so both states read back the
        // same way.
        if (isTrial) {
            getConfigFile().setBoolean(option, true);
        } else {
            getConfigFile().unset(option);
        }
    }

    @Nullable
    public Date getUpgradeUntilDate() throws TsException {
        return getConfigFile().getDate(TsConfigOption.LICENSE_UPGRADE_UNTIL);
    }

    public void setUpgradeUntilDate(@Nullable Date upgradeUntil) {
        getConfigFile().setDate(TsConfigOption.LICENSE_UPGRADE_UNTIL, upgradeUntil);
    }

    @Nullable
    public Date getExpirationDate() throws TsException {
        return getConfigFile().getDate(TsConfigOption.LICENSE_EXPIRATION_TIME);
    }

    public void setExpirationDate(@Nullable Date expirationDate) {
        getConfigFile().setDate(TsConfigOption.LICENSE_EXPIRATION_TIME, expirationDate);
    }

    @Nullable
    public String getSupportedRepositoryId() throws TsException {
        return getConfigFile().getString(TsConfigOption.LICENSE_SUPPORTED_REPOSITORY_ID);
    }

    public int getGlobalCommittersLimit() {
        // Returns -1 when absent; because the setter unsets on any negative value, setting -5 also
        // reads back as -1.
        return getConfigFile().getInt(TsConfigOption.LICENSE_GLOBAL_COMMITTERS_LIMIT, -1);
    }

    public void setGlobalCommittersLimit(int globalCommittersLimit) {
        TsConfigOption option = TsConfigOption.LICENSE_GLOBAL_COMMITTERS_LIMIT;
        if (globalCommittersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, globalCommittersLimit);
        }
    }

    public int getCommittersLimit() {
        return getConfigFile().getInt(TsConfigOption.LICENSE_COMMITTERS_LIMIT, -1);
    }

    public void setCommittersLimit(int committersLimit) {
        TsConfigOption option = TsConfigOption.LICENSE_COMMITTERS_LIMIT;
        if (committersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, committersLimit);
        }
    }

    public int getRepositoriesLimit() {
        return getConfigFile().getInt(TsConfigOption.LICENSE_REPOSITORIES_LIMIT, -1);
    }

    public void setRepositoriesLimit(int repositoriesLimit) {
        TsConfigOption option = TsConfigOption.LICENSE_REPOSITORIES_LIMIT;
        if (repositoriesLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, repositoriesLimit);
        }
    }

    public void setSupportedRepositoryId(@Nullable String repositoryId) {
        TsConfigOption option = TsConfigOption.LICENSE_SUPPORTED_REPOSITORY_ID;
        if (repositoryId == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, repositoryId);
        }
    }

    @NotNull
    private Set<TsRepositoryId> getRegisteredRepositories() throws TsException {
        // LinkedHashSet keeps the order in which the config lists the subsections and drops
        // duplicate ids.
        Set<TsRepositoryId> repositoryIds = new LinkedHashSet<TsRepositoryId>();
        for (String subsection : getConfigFile().getSubsections(TsConfigSection.REPOSITORY)) {
            TsRepositoryId repositoryId = TsRepositoryId.fromString(subsection);
            repositoryIds.add(repositoryId);
        }
        return repositoryIds;
    }

    @NotNull
    public Set<TsRepositoryId> getActiveRepositories() throws TsException {
        Set<TsRepositoryId> repositoryIds = new LinkedHashSet<TsRepositoryId>();
        for (TsRepositoryId repositoryId : getRegisteredRepositories()) {
            // Skips repositories whose subsection is still listed but whose path has been cleared,
            // the state unregisterRepository produces.
            if (isUnregistered(repositoryId)) {
                continue;
            }
            repositoryIds.add(repositoryId);
        }
        return repositoryIds;
    }

    public boolean hasRepository(@NotNull TsRepositoryId repositoryId) {
        // Matches on the id's string form, the same key that every per-repository option uses as
        // its subsection.
        return getConfigFile().getSubsections(TsConfigSection.REPOSITORY).contains(repositoryId.toString());
    }

    public boolean isUnregistered(@NotNull TsRepositoryId repositoryId) {
        // True only for a listed subsection that has no path; an id that has no subsection gives
        // false.
        return hasRepository(repositoryId) && getRepositoryPath(repositoryId) == null;
    }

    public void unregisterRepository(@NotNull TsRepositoryId repositoryId) {
        // Clears the same options addRepository sets, passing null or -1 so each setter unsets
        // them; the last-modified date is left in place.
        setRepositoryPath(repositoryId, null);
        setInstallationDate(repositoryId, null);
        setInitialRevision(repositoryId, -1L);
        setRegistrationDate(repositoryId, null);
        setGlobalCommittersLimit(repositoryId, -1);
        setCommittersLimit(repositoryId, -1);
        setRepositoriesLimit(repositoryId, -1);
    }

    @Nullable
    private Date getSectionModifiedTime(TsRepositoryId repositoryId) throws TsException {
        // Read by save() to decide whether a section still needs a date.
        return getConfigFile().getDate(TsConfigOption.REPOSITORY_LAST_MODIFIED.withSubsection(repositoryId.toString()));
    }

    public void setSectionModifiedTime(TsRepositoryId repositoryId, @Nullable Date date) {
        getConfigFile().setDate(TsConfigOption.REPOSITORY_LAST_MODIFIED.withSubsection(repositoryId.toString()), date);
    }

    @Nullable
    public File getRepositoryPath(TsRepositoryId repositoryId) {
        return getConfigFile().getFile(TsConfigOption.REPOSITORY_PATH.withSubsection(repositoryId.toString()));
    }

    public void setRepositoryPath(TsRepositoryId repositoryId, @Nullable File path) {
        TsConfigOption option = TsConfigOption.REPOSITORY_PATH.withSubsection(repositoryId.toString());
        if (path == null) {
            getConfigFile().unset(option);
        } else {
            // Stored as an absolute path, so a relative path such as repo is resolved against the
            // working directory at the time of this call.
            getConfigFile().setFileAbsolute(option, path.getAbsoluteFile());
        }
    }

    @Nullable
    public Date getRegistrationDate(TsRepositoryId repositoryId) throws TsException {
        return getConfigFile().getDate(TsConfigOption.REPOSITORY_REGISTRATION_TIME.withSubsection(repositoryId.toString()));
    }

    public void setRegistrationDate(TsRepositoryId repositoryId, @Nullable Date registrationDate) {
        getConfigFile().setDate(TsConfigOption.REPOSITORY_REGISTRATION_TIME.withSubsection(repositoryId.toString()), registrationDate);
    }

    public int getGlobalCommittersLimit(TsRepositoryId repositoryId) {
        return getConfigFile().getInt(TsConfigOption.REPOSITORY_GLOBAL_COMMITTERS_LIMIT.withSubsection(repositoryId.toString()), -1);
    }

    public void setGlobalCommittersLimit(TsRepositoryId repositoryId, int globalCommittersLimit) {
        TsConfigOption option = TsConfigOption.REPOSITORY_GLOBAL_COMMITTERS_LIMIT.withSubsection(repositoryId.toString());
        if (globalCommittersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, globalCommittersLimit);
        }
    }

    public int getCommittersLimit(TsRepositoryId repositoryId) {
        return getConfigFile().getInt(TsConfigOption.REPOSITORY_COMMITTERS_LIMIT.withSubsection(repositoryId.toString()), -1);
    }

    public void setCommittersLimit(TsRepositoryId repositoryId, int committersLimit) {
        TsConfigOption option = TsConfigOption.REPOSITORY_COMMITTERS_LIMIT.withSubsection(repositoryId.toString());
        if (committersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, committersLimit);
        }
    }

    public void setRepositoriesLimit(TsRepositoryId repositoryId, int repositoriesCount) {
        TsConfigOption option = TsConfigOption.REPOSITORY_REPOSITORIES_LIMIT.withSubsection(repositoryId.toString());
        if (repositoriesCount < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, repositoriesCount);
        }
    }

    public int getRepositoriesLimit(@NotNull TsRepositoryId repositoryId) {
        return getConfigFile().getInt(TsConfigOption.REPOSITORY_REPOSITORIES_LIMIT.withSubsection(repositoryId.toString()), -1);
    }

    public void setInstallationDate(@NotNull TsRepositoryId repositoryId, @Nullable Date installationDate) {
        getConfigFile().setDate(TsConfigOption.REPOSITORY_INSTALLATION_TIME.withSubsection(repositoryId.toString()), installationDate);
    }

    @Nullable
    public Date getInstallationDate(@NotNull TsRepositoryId repositoryId) throws TsException {
        return getConfigFile().getDate(TsConfigOption.REPOSITORY_INSTALLATION_TIME.withSubsection(repositoryId.toString()));
    }

    public void setInitialRevision(@NotNull TsRepositoryId repositoryId, long initialRevision) {
        TsConfigOption option = TsConfigOption.REPOSITORY_INITIAL_REVISION.withSubsection(repositoryId.toString());
        // A revision below zero is unset, and getInitialRevision then returns -1L.
        if (initialRevision < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setLong(option, initialRevision);
        }
    }

    public long getInitialRevision(@NotNull TsRepositoryId repositoryId) {
        return getConfigFile().getLong(TsConfigOption.REPOSITORY_INITIAL_REVISION.withSubsection(repositoryId.toString()), -1L);
    }
}
