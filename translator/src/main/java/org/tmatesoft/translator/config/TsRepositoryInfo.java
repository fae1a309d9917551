/*
 * Reads and writes the settings of one repository, all held in a single signed config file:
 * repository ids, installation data, license subsections keyed by license id, and per-location
 * direction and license settings keyed by location id. Both factory methods build that signed file
 * and differ only in how they find its path and base directory. load() fills the config object
 * from disk and save() writes it back, while every getter and setter in between works on the
 * config object. registerLicense writes a whole license section and marks it active, and copyFrom
 * moves values, license sections and location settings from another instance through the same
 * getters and setters.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.license.TsLicenseKind;
import org.tmatesoft.translator.license.TsLicenseRegistryUrl;
import org.tmatesoft.translator.license.TsLicenseVersions;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryId;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;

/**
 * <p>Auxiliary class which encapsulates information for the particular
 * repository. This information is kept in a signed config file: repository
 * identifiers, registered licenses and per-location settings such as the
 * translation direction and the license used by the location.</p>
 */
public class TsRepositoryInfo {

    /**
     * Used only by save(), to make the written file readable by all.
     */
    @NotNull
    private final TsPlatform platform;

    /**
     * The only storage behind every getter and setter; values are addressed by TsConfigOption,
     * with license and location options narrowed to a subsection by withSubsection.
     */
    @NotNull
    private final TsConfigFile configFile;

    /**
     * <p>Constructs new <code>TsRepositoryInfo</code> object for the repository
     * info file of the given repository area.</p>
     *
     * @param platform       platform plugin.
     * @param repositoryArea base repository area.
     * @return new <code>TsRepositoryInfo</code> object.
     */
    public static TsRepositoryInfo newInstance(@NotNull TsPlatform platform, ITsRepositoryArea repositoryArea) {
        // The repository directory becomes the config file's base directory for paths, which
        // getRepositoryRoot later returns.
        final TsConfigFile configFile = TsConfigFile.createSigned(repositoryArea.getRepositoryInfoFile(),
                repositoryArea.getRepositoryDirectory());
        return new TsRepositoryInfo(platform, configFile);
    }

    /**
     * <p>Constructs new <code>TsRepositoryInfo</code> object based on the path
     * to the repository info file; its parent directory is used as the
     * repository base directory.</p>
     *
     * @param platform platform plugin.
     * @param path     path to the repository info file.
     * @return new <code>TsRepositoryInfo</code> object.
     */
    public static TsRepositoryInfo newInstance(@NotNull TsPlatform platform, File path) {
        // The file's parent directory serves as the base directory; getParentFile returns null for
        // a path with no parent, and that null is passed on as is.
        final TsConfigFile configFile = TsConfigFile.createSigned(path, path.getParentFile());
        return new TsRepositoryInfo(platform, configFile);
    }

    // Used to create new instance using one of the factory methods above.
    private TsRepositoryInfo(TsPlatform platform, @NotNull TsConfigFile configFile) {
        this.platform = platform;
        this.configFile = configFile;
    }

    @NotNull
    private TsConfigFile getConfigFile() {
        return configFile;
    }

    /**
     * <p>Loads configuration data from this repository info file and places it
     * into the internal configuration storage object so that it can be
     * accessed via various settings-specific methods.</p>
     *
     * @throws TsException when something goes wrong.
     * @see #save()
     */
    public void load() throws TsException {
        // Replaces what the config object holds with the file's content, so call it before reading
        // values that are already stored on disk.
        getConfigFile().load();
    }

    /**
     * <p>Saves configuration data to the repository info file and makes the
     * file readable by all.</p>
     *
     * @throws TsException when something goes wrong.
     * @see #load()
     */
    public void save() throws TsException {
        getConfigFile().save();
        // Runs only after save returned without throwing, so a failed save leaves the file's
        // permissions unchanged.
        platform.setAllReadablePermission(getConfigFile().getFile());
    }

    /**
     * <p>Checks if the repository info file exists and contains a readable
     * repository identifier.</p>
     *
     * @return a boolean value which indicates that repository info exists.
     */
    public boolean exists() {
        // A missing file ends the check at once, without reading any option.
        final boolean fileExists = getConfigFile().getFile().exists();
        if (!fileExists) {
            return false;
        }
        try {
            // An id that fails to parse throws TsException, which is reported as "not existing",
            // the same as an unset id.
            final TsRepositoryId repositoryId = getRepositoryId();
            return repositoryId != null;
        } catch (TsException e) {
            return false;
        }
    }

    /**
     * <p>Checks if giving repository info object is associated with some file
     * which can have its contents modified.</p>
     *
     * @return a boolean value which indicates that giving repository info object
     *         can be saved on the disk.
     */
    public boolean isWritable() {
        return getConfigFile().isWritable();
    }

    /**
     * <p>Gets root of the repository.</p>
     *
     * @return repository root directory.
     */
    public File getRepositoryRoot() {
        // Returns the base directory chosen by the factory method: the repository directory, or
        // the info file's parent.
        return getConfigFile().getBaseDirectoryForPaths();
    }

    /**
     * <p>Gets the repository identifier.</p>
     *
     * @return repository identifier or <code>null</code> if it is not set.
     */
    @Nullable
    public TsRepositoryId getRepositoryId() throws TsException {
        // An unset option gives null; a set but malformed value makes fromString throw, and that
        // exception reaches the caller.
        final String id = getConfigFile().getString(TsConfigOption.REPOSITORY_ID);
        if (id == null) {
            return null;
        }
        return TsRepositoryId.fromString(id);
    }

    @NotNull
    public List<TsRepositoryId> getAllRepositoryIds() throws TsException {
        // Returns every value of the repeated REPOSITORY_ID option; null or empty yields an
        // immutable empty list, so callers must not add to it.
        final List<String> idStrings = getConfigFile().getStringList(TsConfigOption.REPOSITORY_ID);
        if (idStrings == null || idStrings.isEmpty()) {
            return Collections.emptyList();
        }
        final List<TsRepositoryId> ids = new ArrayList<TsRepositoryId>(idStrings.size());
        for (String idString : idStrings) {
            // Parsed in stored order; the first malformed string aborts the whole call with
            // TsException.
            ids.add(TsRepositoryId.fromString(idString));
        }
        return ids;
    }

    /**
     * <p>Sets the repository identifier.</p>
     *
     * @param id new repository identifier or <code>null</code> to unset it.
     */
    public void setRepositoryId(@Nullable TsRepositoryId id) {
        final TsConfigOption option = TsConfigOption.REPOSITORY_ID;
        if (id == null) {
            // Unsetting makes getRepositoryId return null afterwards and makes exists() report
            // false.
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, id.toString());
        }
    }

    public void addRepositoryId(@Nullable TsRepositoryId id) {
        final TsConfigOption option = TsConfigOption.REPOSITORY_ID;
        // Appends one more value to the same option rather than replacing it; getAllRepositoryIds
        // reads these values back.
        getConfigFile().addString(option, id.toString());
    }

    @Nullable
    public String getActiveLicenseId() {
        // The active license id is a plain string and is not checked against the registered
        // license sections.
        return getConfigFile().getString(TsConfigOption.REPOSITORY_LICENSE_ID);
    }

    @Nullable
    public String getLatestRegisteredLicense() throws TsException {
        // Picks the license with the latest registration date. Example: A without a date, B at
        // time 10, C at time 5, D at time 10 gives A, then B, since the best time is still null,
        // then keeps B for C and for D, because only a strictly later time replaces it. With no
        // licenses the result is null.
        String latestLicenseId = null;
        Date latestRegistrationTime = null;
        for (String licenseId : getLicenseIds()) {
            final Date time = getRegistrationDate(licenseId);
            // A null best time covers both the first license and a run of earlier licenses that
            // had no date, so the first dated license after them always takes over.
            if (latestRegistrationTime == null) {
                latestLicenseId = licenseId;
                latestRegistrationTime = time;
            } else if (time != null && latestRegistrationTime.before(time)) {
                latestLicenseId = licenseId;
                latestRegistrationTime = time;
            }
        }
        return latestLicenseId;
    }

    public void setActiveLicenseId(@Nullable String licenseId) {
        final TsConfigOption option = TsConfigOption.REPOSITORY_LICENSE_ID;
        // Null removes the option; any other value overwrites the current active id.
        if (licenseId == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, licenseId);
        }
    }

    public Date getInstallationDate() throws TsException {
        return getConfigFile().getDate(TsConfigOption.REPOSITORY_INSTALLATION_TIME);
    }

    public void setInstallationDate(@Nullable Date date) {
        getConfigFile().setDate(TsConfigOption.REPOSITORY_INSTALLATION_TIME, date);
    }

    public long getInitialRevision() {
        // An unset initial revision reads as 0.
        return getConfigFile().getLong(TsConfigOption.REPOSITORY_INITIAL_REVISION, 0l);
    }

    public void setInitialRevision(long initialRevision) {
        getConfigFile().setLong(TsConfigOption.REPOSITORY_INITIAL_REVISION, initialRevision);
    }

    @NotNull
    public List<String> getLocationIds() {
        // Location ids are the subsection names of whichever section
        // TsRepositoryConfig.detectLocationSection picks for this config file.
        final TsConfigSection locationSection = TsRepositoryConfig.detectLocationSection(getConfigFile());
        return getConfigFile().getSubsections(locationSection);
    }

    /**
     * <p>Gets translation direction currently set for the given location.</p>
     *
     * @param locationId location identifier.
     * @return non-<code>null</code> translation direction value.
     * @throws TsException if something goes wrong.
     */
    @NotNull
    public TsTranslationDirection getDirection(@NotNull String locationId) throws TsException {
        // The direction is looked up inside the location's subsection, and the raw value, possibly
        // null, is handed to fromStringRepresentation.
        final String directionValue =
                getConfigFile().getString(
                        TsConfigOption.GIT_TRANSLATION_DIRECTION.withSubsection(locationId),
                        null, true);
        final TsTranslationDirection direction = TsTranslationDirection.fromStringRepresentation(directionValue);
        // Any value that fromStringRepresentation cannot map becomes a TsException naming the raw
        // value, so this method never returns null.
        if (direction == null) {
            throw TsException.create("Unknown translation direction '%s'", directionValue);
        }
        return direction;
    }

    /**
     * <p>Sets translation direction on a given location.</p>
     *
     * @param locationId location identifier.
     * @param direction  new translation direction or <code>null</code> to unset it.
     */
    public void setDirection(@NotNull String locationId, @Nullable TsTranslationDirection direction) {
        // Keyed by the location id as subsection, so each location has its own direction.
        final TsConfigOption option = TsConfigOption.GIT_TRANSLATION_DIRECTION.withSubsection(locationId);
        if (direction == null) {
            getConfigFile().unset(option);
        } else {
            // Stores the string form that getDirection parses back through
            // fromStringRepresentation.
            getConfigFile().setString(option, direction.getStringRepresentation());
        }
    }

    public void setLocationLicense(@NotNull String locationId, @Nullable String licenseId) {
        final TsConfigOption option = TsConfigOption.GIT_LICENSE_ID.withSubsection(locationId);
        if (licenseId == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, licenseId);
        }
    }

    @Nullable
    public String getLocationLicense(@NotNull String locationId) {
        // Null when the location has no license option of its own.
        return getConfigFile().getString(TsConfigOption.GIT_LICENSE_ID.withSubsection(locationId));
    }

    @NotNull
    public List<String> getLicenseIds() {
        // License ids are the subsection names of the LICENSE section; hasLicense checks the same
        // list.
        return getConfigFile().getSubsections(TsConfigSection.LICENSE);
    }

    public String getUserName(@NotNull String licenseId) {
        return getConfigFile().getString(TsConfigOption.LICENSE_USER_NAME.withSubsection(licenseId));
    }

    public void setUserName(@NotNull String licenseId, String userName) {
        final TsConfigOption option = TsConfigOption.LICENSE_USER_NAME.withSubsection(licenseId);
        // Null removes the option instead of storing an empty value; setPurchaseId does the same.
        if (userName == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, userName);
        }
    }

    @Nullable
    public String getPurchaseId(@NotNull String licenseId) {
        return getConfigFile().getString(TsConfigOption.LICENSE_PURCHASE_ID.withSubsection(licenseId));
    }

    public void setPurchaseId(@NotNull String licenseId, String purchaseID) {
        final TsConfigOption option = TsConfigOption.LICENSE_PURCHASE_ID.withSubsection(licenseId);
        if (purchaseID == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, purchaseID);
        }
    }

    public void setTrial(@NotNull String licenseId, boolean isTrial) {
        final TsConfigOption option = TsConfigOption.LICENSE_TRIAL.withSubsection(licenseId);
        // Only true is stored; false removes the option, and because isTrial defaults to false
        // both cases read back the same.
        if (isTrial) {
            getConfigFile().setBoolean(option, isTrial);
        } else {
            getConfigFile().unset(option);
        }
    }

    public boolean isTrial(@NotNull String licenseId) {
        return getConfigFile().getBoolean(TsConfigOption.LICENSE_TRIAL.withSubsection(licenseId), false);
    }

    public boolean isAtlassianLicense(@NotNull String licenseId) {
        // Without a purchase id the answer is false and fromPurchaseId is not consulted.
        final String purchaseId = getPurchaseId(licenseId);
        if (purchaseId == null) {
            return false;
        }
        final TsLicenseKind licenseKind = TsLicenseKind.fromPurchaseId(purchaseId);
        // True only for the two kinds compared here; any other kind gives false.
        return licenseKind == TsLicenseKind.ATLASSIAN_STASH || licenseKind == TsLicenseKind.ATLASSIAN_STASH_EVALUATION;
    }

    @NotNull
    public TsLicenseKind getLicenseKind(@NotNull String licenseId) {
        // Unlike isAtlassianLicense, a missing purchase id is passed to fromPurchaseId as null.
        return TsLicenseKind.fromPurchaseId(getPurchaseId(licenseId));
    }

    public void setLicenseGlobalCommittersLimit(@NotNull String licenseId, int licenseGlobalCommittersLimit) {
        // The three license-level limits are always stored, negative values included; their
        // getters return -1 when the option is absent.
        getConfigFile().setInt(TsConfigOption.LICENSE_GLOBAL_COMMITTERS_LIMIT.withSubsection(licenseId), licenseGlobalCommittersLimit);
    }

    public int getLicenseGlobalCommittersLimit(@NotNull String licenseId) {
        // -1 stands for "not set" in all the limit getters of this class.
        return getConfigFile().getInt(TsConfigOption.LICENSE_GLOBAL_COMMITTERS_LIMIT.withSubsection(licenseId), -1);
    }

    public void setLicenseCommittersLimit(@NotNull String licenseId, int licenseCommittersLimit) {
        getConfigFile().setInt(TsConfigOption.LICENSE_COMMITTERS_LIMIT.withSubsection(licenseId), licenseCommittersLimit);
    }

    public int getLicenseCommittersLimit(@NotNull String licenseId) {
        return getConfigFile().getInt(TsConfigOption.LICENSE_COMMITTERS_LIMIT.withSubsection(licenseId), -1);
    }

    public void setLicenseRepositoriesLimit(@NotNull String licenseId, int licenseRepositoriesLimit) {
        getConfigFile().setInt(TsConfigOption.LICENSE_REPOSITORIES_LIMIT.withSubsection(licenseId), licenseRepositoriesLimit);
    }

    public int getLicenseRepositoriesLimit(@NotNull String licenseId) {
        return getConfigFile().getInt(TsConfigOption.LICENSE_REPOSITORIES_LIMIT.withSubsection(licenseId), -1);
    }

    public int getRepositoryGlobalCommittersLimit(@NotNull String licenseId) {
        return getConfigFile().getInt(TsConfigOption.LICENSE_REPOSITORY_GLOBAL_COMMITTERS_LIMIT.withSubsection(licenseId), -1);
    }

    public void setRepositoryGlobalCommittersLimit(@NotNull String licenseId, int globalCommittersLimit) {
        final TsConfigOption option = TsConfigOption.LICENSE_REPOSITORY_GLOBAL_COMMITTERS_LIMIT.withSubsection(licenseId);
        // A negative limit removes the option, so the -1 that the getter returns for an absent
        // option turns back into "absent" when copied, as copyLicenseFrom does.
        if (globalCommittersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, globalCommittersLimit);
        }
    }

    public int getRepositoryCommittersLimit(@NotNull String licenseId) {
        return getConfigFile().getInt(TsConfigOption.LICENSE_REPOSITORY_COMMITTERS_LIMIT.withSubsection(licenseId), -1);
    }

    public void setRepositoryCommittersLimit(@NotNull String licenseId, int committersLimit) {
        final TsConfigOption option = TsConfigOption.LICENSE_REPOSITORY_COMMITTERS_LIMIT.withSubsection(licenseId);
        // Same rule as the global limit: negative means unset, and 0 is stored as a real limit.
        if (committersLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, committersLimit);
        }
    }

    public int getSimilarRepositoriesLimit(@NotNull String licenseId) {
        return getConfigFile().getInt(TsConfigOption.LICENSE_SIMILAR_REPOSITORIES_LIMIT.withSubsection(licenseId), -1);
    }

    public void setSimilarRepositoriesLimit(@NotNull String licenseId, int repositoriesLimit) {
        final TsConfigOption option = TsConfigOption.LICENSE_SIMILAR_REPOSITORIES_LIMIT.withSubsection(licenseId);
        // Same negative-means-unset rule as the two repository limits above.
        if (repositoriesLimit < 0) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setInt(option, repositoriesLimit);
        }
    }

    @Nullable
    public TsLicenseVersions getSupportedVersions(@NotNull String licenseId) {
        // Stored as the string form of TsLicenseVersions; absent gives null without calling parse.
        final String supportedVersionsValue = getConfigFile().getString(TsConfigOption.LICENSE_VERSIONS.withSubsection(licenseId));
        if (supportedVersionsValue == null) {
            return null;
        }
        return TsLicenseVersions.parse(supportedVersionsValue);
    }

    public void setSupportedVersions(@NotNull String licenseId, @Nullable TsLicenseVersions versions) {
        final TsConfigOption option = TsConfigOption.LICENSE_VERSIONS.withSubsection(licenseId);
        if (versions == null) {
            getConfigFile().unset(option);
        } else {
            // Writes toString(), the form that getSupportedVersions hands back to
            // TsLicenseVersions.parse.
            getConfigFile().setString(option, versions.toString());
        }
    }

    @Nullable
    public Date getUpgradeUntilDate(@NotNull String licenseId) throws TsException {
        // Dates go through the config file's date handling, which may throw TsException for a
        // stored value it cannot read.
        return getConfigFile().getDate(TsConfigOption.LICENSE_UPGRADE_UNTIL.withSubsection(licenseId));
    }

    public void setUpgradeUntilDate(@NotNull String licenseId, @Nullable Date upgradeUntil) {
        getConfigFile().setDate(TsConfigOption.LICENSE_UPGRADE_UNTIL.withSubsection(licenseId), upgradeUntil);
    }

    @Nullable
    public Date getExpirationDate(@NotNull String licenseId) throws TsException {
        return getConfigFile().getDate(TsConfigOption.LICENSE_EXPIRATION_TIME.withSubsection(licenseId));
    }

    public void setExpirationDate(@NotNull String licenseId, @Nullable Date expirationDate) {
        getConfigFile().setDate(TsConfigOption.LICENSE_EXPIRATION_TIME.withSubsection(licenseId), expirationDate);
    }

    @Nullable
    public TsRepositoryId getSupportedRepositoryId(@NotNull String licenseId) throws TsException {
        final String id = getConfigFile().getString(TsConfigOption.LICENSE_SUPPORTED_REPOSITORY_ID.withSubsection(licenseId));
        if (id == null) {
            return null;
        }
        // A malformed stored id makes fromString throw rather than return null.
        return TsRepositoryId.fromString(id);
    }

    public void setSupportedRepositoryId(@NotNull String licenseId, @Nullable String repositoryId) {
        final TsConfigOption option = TsConfigOption.LICENSE_SUPPORTED_REPOSITORY_ID.withSubsection(licenseId);
        if (repositoryId == null) {
            getConfigFile().unset(option);
        } else {
            // Takes the raw string, so callers holding a TsRepositoryId convert it first, as
            // copyLicenseFrom does.
            getConfigFile().setString(option, repositoryId);
        }
    }

    @Nullable
    public Date getRegistrationDate(@NotNull String licenseId) throws TsException {
        return getConfigFile().getDate(TsConfigOption.LICENSE_REGISTRATION_TIME.withSubsection(licenseId));
    }

    public void setRegistrationDate(@NotNull String licenseId, @Nullable Date date) {
        getConfigFile().setDate(TsConfigOption.LICENSE_REGISTRATION_TIME.withSubsection(licenseId), date);
    }

    public void addRegistryUrl(@NotNull TsLicenseRegistryUrl registryUrl) throws TsException {
        // Duplicates are detected among the resolved URLs, using the equality of
        // TsLicenseRegistryUrl; only new URLs are appended, in their toString form.
        if (getRegistryUrls().contains(registryUrl)) {
            return;
        }
        getConfigFile().addString(TsConfigOption.REGISTRY_URL, registryUrl.toString());
    }

    public List<TsLicenseRegistryUrl> getRegistryUrls() throws TsException {
        final List<TsLicenseRegistryUrl> registryUrls = new LinkedList<TsLicenseRegistryUrl>();
        // Entries that resolve to null are skipped silently, so the list can hold fewer items than
        // the stored option.
        for (String rawRegistryUrl : getConfigFile().getStringList(TsConfigOption.REGISTRY_URL)) {
            final TsLicenseRegistryUrl resolvedUrl = TsLicenseRegistryUrl.resolve(rawRegistryUrl);
            if (resolvedUrl != null) {
                registryUrls.add(resolvedUrl);
            }
        }
        return registryUrls;
    }

    public void registerLicense(TsLicense license) throws TsException {
        // The section is written first and only then marked active, so a failure while writing
        // leaves the previous active id unchanged.
        final String licenseId = addLicenseSection(license);
        setActiveLicenseId(licenseId);
    }

    public boolean hasLicense(@NotNull String licenseId) {
        // Same lookup as getLicenseIds; true only if the id is an existing subsection name.
        return getConfigFile().getSubsections(TsConfigSection.LICENSE).contains(licenseId);
    }

    public void unregisterLicense(@NotNull String licenseId) {
        final String activeLicenseId = getActiveLicenseId();
        // equals on the given id keeps a null active id from matching; only a matching active id
        // is cleared.
        if (licenseId.equals(activeLicenseId)) {
            setActiveLicenseId(null);
        }
        // Removes the whole license subsection, so every field of that license reads as absent
        // afterwards.
        getConfigFile().unsetSection(TsConfigSection.LICENSE, licenseId);
    }

    public void copyFrom(@NotNull TsRepositoryInfo repositoryInfo) throws TsException {
        // Copies the single value returned by getRepositoryId, then the other top-level values,
        // before the license and location sections.
        setRepositoryId(repositoryInfo.getRepositoryId());
        setInitialRevision(repositoryInfo.getInitialRevision());
        setInstallationDate(repositoryInfo.getInstallationDate());
        setActiveLicenseId(repositoryInfo.getActiveLicenseId());
        // Target sections for licenses that the source lacks are left in place; only the source's
        // ids are written.
        for (String licenseId : repositoryInfo.getLicenseIds()) {
            copyLicenseFrom(repositoryInfo, licenseId);
        }
        // getDirection throws for a location without a recognised direction, and the copy stops
        // there with earlier values already changed in memory.
        for (String locationId : repositoryInfo.getLocationIds()) {
            setLocationLicense(locationId, repositoryInfo.getLocationLicense(locationId));
            setDirection(locationId, repositoryInfo.getDirection(locationId));
        }
    }

    public void copyLicenseFrom(TsRepositoryInfo repositoryInfo, String licenseId) throws TsException {
        // Supported versions and the three license-level limits are not among the fields copied
        // here.
        setUserName(licenseId, repositoryInfo.getUserName(licenseId));
        setPurchaseId(licenseId, repositoryInfo.getPurchaseId(licenseId));
        setTrial(licenseId, repositoryInfo.isTrial(licenseId));
        setRegistrationDate(licenseId, repositoryInfo.getRegistrationDate(licenseId));
        setUpgradeUntilDate(licenseId, repositoryInfo.getUpgradeUntilDate(licenseId));
        setExpirationDate(licenseId, repositoryInfo.getExpirationDate(licenseId));
        // A source value of -1 (absent) reaches a setter that treats negative values as unset, so
        // absent stays absent.
        setRepositoryGlobalCommittersLimit(licenseId, repositoryInfo.getRepositoryGlobalCommittersLimit(licenseId));
        setRepositoryCommittersLimit(licenseId, repositoryInfo.getRepositoryCommittersLimit(licenseId));
        setSimilarRepositoriesLimit(licenseId, repositoryInfo.getSimilarRepositoriesLimit(licenseId));
        final TsRepositoryId supportedRepositoryId = repositoryInfo.getSupportedRepositoryId(licenseId);
        // The setter takes a string, so the parsed id is turned back into text, and null stays
        // null.
        final String rawSupportedRepositoryId = supportedRepositoryId == null ? null : supportedRepositoryId.toString();
        setSupportedRepositoryId(licenseId, rawSupportedRepositoryId);
    }

    @NotNull
    private String addLicenseSection(TsLicense license) throws TsException {
        // A license without an id is rejected as a user error before anything is written.
        final String licenseId = license.getLicenseId();
        if (licenseId == null) {
            throw TsUserException.create("Invalid registration data.");
        }
        // Clearing the old section first keeps values from an earlier registration of the same id
        // from surviving; if that id was active, registerLicense marks it active again afterwards.
        unregisterLicense(licenseId);
        setUserName(licenseId, license.getUserName());
        setPurchaseId(licenseId, license.getPurchaseID());
        setTrial(licenseId, license.isTrial());
        // The license getters below may throw TsLicenseException, which is wrapped into
        // TsException; fields already set stay in memory until the next save or load.
        try {
            setSupportedVersions(licenseId, license.getSupportedVersions());
            setUpgradeUntilDate(licenseId, license.getUpgradeUntil());
            setExpirationDate(licenseId, license.getExpirationDate());
            setSupportedRepositoryId(licenseId, license.getRepositoryId());
            setLicenseGlobalCommittersLimit(licenseId, license.getGlobalCommittersLimit());
            // The license's repository committers limit goes into the LICENSE_COMMITTERS_LIMIT
            // option, read back by getLicenseCommittersLimit, not by getRepositoryCommittersLimit.
            setLicenseCommittersLimit(licenseId, license.getRepositoryCommittersLimit());
            setLicenseRepositoriesLimit(licenseId, license.getRepositoriesLimit());
            return licenseId;
        } catch (TsLicenseException e) {
            throw TsException.wrap(e);
        }
    }

}
