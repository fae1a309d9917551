/*
 * Computes the list of license violations for one repository by comparing its registration data
 * with the running binaries' version, build time and the current date. Callers configure an
 * instance through setters, many of them chainable, then call run(). run() first fills every input
 * that is still unset through setup(), then chooses a path. An early-access build that is not
 * forced and has no external license only checks build expiry, and falls through to the stable
 * checks once the build has expired. Otherwise a fixed sequence of stable checks each adds at most
 * one violation. The violation-type set is shared mutable state: an empty set means "check
 * everything", and run() may clear or shrink it.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.license.TsLicenseInfo;
import org.tmatesoft.translator.license.TsLicenseRegistry;
import org.tmatesoft.translator.license.TsLicenseVersions;
import org.tmatesoft.translator.license.TsLicenseViolation;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

/**
 * The license check.
 * The license check performs necessary license-related checks and identifies
 * the list of license violations.
 */
public class TsLicenseCheck {

    /**
     * System property name. run() treats the exact lowercase value "true" the same as
     * setForceCheck(true), which sends an early-access build through the stable-build checks.
     */
    public static final String SUBGIT_FORCE_LICENSE_CHECK = "subgit.forceLicenseCheck";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. The product is computed in int arithmetic,
     * which fits below 2^31, before it is widened to long.
     */
    private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000;

    /**
     * SimpleDateFormat pattern used for dates in violation messages. It is formatted with the
     * default locale, so the month name follows that locale.
     */
    private static final String DATE_FORMAT_STRING = "MMMM dd, yyyy";

    @NotNull
    private final TsRepository repository;
    /**
     * Selected violation types. hasViolationTypeToCheck treats an empty set as every type, and
     * setup() fills an empty set with all types before the checks run.
     */
    @NotNull
    private final EnumSet<TsLicenseViolation.Type> violationTypes;

    /**
     * This field and the next five are filled lazily by setup() only while they are null, so
     * values injected beforehand through setters take precedence.
     */
    private TsRepositoryOptions repositoryOptions;
    private TsRepositoryInfo repositoryInfo;
    private String licenseId;
    private TsLicenseInfo licenseInfo;
    private TsVersion binariesVersion;
    private boolean forceCheck;
    /**
     * Null means the global committer count is unknown, and checkGlobalCommittersLimit then
     * reports nothing. setup() never fills it; only setGlobalCommittersCount does.
     */
    @Nullable
    private Integer globalCommittersCount;

    /**
     * Starts with an empty type set, which means every type until setup() makes that explicit, and
     * with forced checking off.
     */
    public TsLicenseCheck(@NotNull TsRepository repository) {
        this.repository = repository;
        this.violationTypes = EnumSet.noneOf(TsLicenseViolation.Type.class);
        forceCheck = false;
    }

    @NotNull
    public TsRepository getRepository() {
        return repository;
    }

    @NotNull
    public TsPlatform getPlatform() {
        return repository.getPlatform();
    }

    public TsRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    /**
     * Returns this so the call can be chained. setLicenseId, setLicenseInfo and
     * setGlobalCommittersCount return void and cannot be chained.
     */
    public TsLicenseCheck setRepositoryOptions(TsRepositoryOptions repositoryOptions) {
        this.repositoryOptions = repositoryOptions;
        return this;
    }

    public TsRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public TsLicenseCheck setRepositoryInfo(TsRepositoryInfo repositoryInfo) {
        this.repositoryInfo = repositoryInfo;
        return this;
    }

    /**
     * Once any type has been added, only the selected types are checked, because an empty set
     * stands for all types.
     */
    public TsLicenseCheck addViolationTypeToCheck(@NotNull TsLicenseViolation.Type type) {
        violationTypes.add(type);
        return this;
    }

    /**
     * Removing the last selected type leaves the set empty, which hasViolationTypeToCheck and
     * setup() then read as "check every type".
     */
    public TsLicenseCheck removeViolationTypeToCheck(@NotNull TsLicenseViolation.Type type) {
        violationTypes.remove(type);
        return this;
    }

    /**
     * Clearing does not disable checks: an empty set reverts to checking every type until a type
     * is added again.
     */
    public TsLicenseCheck clearViolationTypes() {
        violationTypes.clear();
        return this;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it affect later checks;
     * setup() adds to it directly.
     */
    public EnumSet<TsLicenseViolation.Type> getViolationTypesToCheck() {
        return violationTypes;
    }

    /**
     * @param type violation type for check
     * @return true if this violation needs to be checked, false otherwise
     */
    private boolean hasViolationTypeToCheck(@NotNull TsLicenseViolation.Type type) {
        // The empty-set case lets checks run before setup() has filled the set, in which case
        // everything is checked.
        return getViolationTypesToCheck().isEmpty()
            || getViolationTypesToCheck().contains(type);
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public TsLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Null is accepted; setup() then reloads the license info from the system registry, provided a
     * license id is known.
     */
    public void setLicenseInfo(@Nullable TsLicenseInfo licenseInfo) {
         this.licenseInfo = licenseInfo;
    }

    public boolean isForceCheck() {
        return forceCheck;
    }

    /**
     * When true, run() takes the stable-build path even for an early-access build, the same as
     * setting the system property.
     */
    public TsLicenseCheck setForceCheck(boolean forceCheck) {
        this.forceCheck = forceCheck;
        return this;
    }

    /**
     * Falls back to the running binaries' version without storing it; setup() stores that fallback
     * explicitly.
     */
    public TsVersion getBinariesVersion() {
        if (binariesVersion == null) {
            return TsVersion.getInstance();
        }
        return binariesVersion;
    }

    public TsLicenseCheck setBinariesVersion(@Nullable TsVersion binariesVersion) {
        this.binariesVersion = binariesVersion;
        return this;
    }

    @Nullable
    public Integer getGlobalCommittersCount() {
        return globalCommittersCount;
    }

    /**
     * Takes a primitive int, so once a count is set it cannot be reset to null through this
     * setter.
     */
    public void setGlobalCommittersCount(int globalCommittersCount) {
        this.globalCommittersCount = globalCommittersCount;
    }

    /**
     * Each input is filled only while it is still null. The order matters: the license id is read
     * from the repository info, and the license info needs the license id. If no active license id
     * exists, the license info stays null.
     */
    public TsLicenseCheck setup() throws TsException {
        if (getRepositoryOptions() == null) {
            setRepositoryOptions(repository.loadRepositoryOptions());
        }
        if (getRepositoryInfo() == null) {
            setRepositoryInfo(repository.readRepositoryInfo());
        }
        if (getLicenseId() == null) {
            // The active license id may be null. In that case the license info is not loaded and
            // the stable checks start with the no-license case.
            setLicenseId(getRepositoryInfo().getActiveLicenseId());
        }
        if (getLicenseInfo() == null) {
            String licenseId = getLicenseId();
            if (licenseId != null) {
                TsLicenseRegistry registry = getPlatform().getLicenseRegistry(getPlatform().getSystemRegistryUrl());
                TsLicenseInfo licenseInfo = registry.getLicenseInfo(licenseId);
                // load() runs before the info is stored, so later checks, such as
                // checkRepositoriesLimit reading the active repositories, see loaded data.
                licenseInfo.load();
                setLicenseInfo(licenseInfo);
            }
        }
        if (binariesVersion == null) {
            setBinariesVersion(TsVersion.getInstance());
        }
        // Turning the empty "all" set into an explicit full set makes later removals effective.
        // Removing EAP_BUILD_EXPIRED from a full set leaves the other types; from an empty set,
        // everything would still be checked.
        if (getViolationTypesToCheck().isEmpty()) {
            getViolationTypesToCheck().addAll(EnumSet.allOf(TsLicenseViolation.Type.class));
        }
        return this;
    }

    /**
     * Runs setup() on every call. Values loaded by an earlier call are kept, but the type set may
     * already have been narrowed by that call.
     */
    public List<TsLicenseViolation> run() throws TsException {
        setup();

        final boolean isEAP = getBinariesVersion().isEAP();
        final boolean isAtlassianLicense = isAtlassianLicense();

        // An external license narrows the set to LICENSE_EXPIRED alone and always takes the stable
        // path. Because such a license has a non-null id, NO_LICENSE is never reported. The
        // narrowing persists for this instance.
        if (isAtlassianLicense) {
            clearViolationTypes();
            addViolationTypeToCheck(TsLicenseViolation.Type.LICENSE_EXPIRED);
            TsLogger.getLogger().info("License check; external license: Atlassian Stash; types: %s", getViolationTypesToCheck());
        } else {
            TsLogger.getLogger().info("License check; EAP: %s; types: %s", isEAP, getViolationTypesToCheck());
        }

        List<TsLicenseViolation> violations;
        // The early-access path is taken only when all three conditions hold. For example, an
        // early-access build with the force property set to "true" gets the full stable checks.
        if (isEAP && !shouldForceLicenseCheck() && !isAtlassianLicense) {
            violations = detectEAPBuildViolations();
        } else {
            violations = detectStableBuildViolations();
        }
        TsLogger.getLogger().info("License violations: %s", violations.isEmpty() ? "none" : violations);
        return violations;
    }

    /**
     * Returns false without a license id, so the repository info is not consulted. It reads the
     * repositoryInfo field, which setup() has filled by this point.
     */
    private boolean isAtlassianLicense() {
        if (getLicenseId() == null) {
            return false;
        }

        return repositoryInfo.isAtlassianLicense(getLicenseId());
    }

    private boolean shouldForceLicenseCheck() {
        // Only the exact string "true" enables forcing; "TRUE" or "yes" do not.
        return isForceCheck() || "true".equals(System.getProperty(TsLicenseCheck.SUBGIT_FORCE_LICENSE_CHECK));
    }

    /**
     * While the early-access build has not expired, no license checks run at all and the list is
     * empty. After expiry, the early-access violation comes first, followed by the stable-build
     * violations.
     */
    private List<TsLicenseViolation> detectEAPBuildViolations() throws TsException {
        TsLicenseViolation eapExpiredViolation = checkEapExpirationDate();
        if (eapExpiredViolation == null) {
            return Collections.emptyList();
        }

        // EAP build has expired: the remaining rules are checked as for a stable build.
        removeViolationTypeToCheck(TsLicenseViolation.Type.EAP_BUILD_EXPIRED);
        List<TsLicenseViolation> stableBuildViolations = detectStableBuildViolations();
        List<TsLicenseViolation> violations = new ArrayList<TsLicenseViolation>();
        violations.add(eapExpiredViolation);
        violations.addAll(stableBuildViolations);
        return violations;
    }

    /**
     * The order of the checks below sets the order of violations in the result. Each check is
     * gated by the type set and returns null when it finds no violation, so each type contributes
     * at most once.
     */
    private List<TsLicenseViolation> detectStableBuildViolations() throws TsException {
        String licenseId = getLicenseId();
        // A missing license short-circuits to a single violation only if NO_LICENSE is selected.
        // Otherwise the remaining checks run with a null license id.
        if (licenseId == null && hasViolationTypeToCheck(TsLicenseViolation.Type.NO_LICENSE)) {
            return Collections.singletonList(createNoLicenseViolation());
        }

        List<TsLicenseViolation> violations = new ArrayList<TsLicenseViolation>();

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.INVALID_REPOSITORY_SIGNATURE)) {
            TsLicenseViolation violation = checkInvalidRepositorySignatureViolation();
            if (violation != null) {
                violations.add(violation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.SUPPORTED_VERSIONS_MISMATCH)) {
            TsLicenseViolation versionViolation = checkSupportedVersions();
            if (versionViolation != null) {
                violations.add(versionViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
            TsLicenseViolation upgradeUntilViolation = checkAllowedUpgrade();
            if (upgradeUntilViolation != null) {
                violations.add(upgradeUntilViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.REPOSITORIES_LIMIT_EXCEEDED)) {
            TsLicenseViolation repositoriesLimitViolation = checkRepositoriesLimit();
            if (repositoriesLimitViolation != null) {
                violations.add(repositoriesLimitViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED)) {
            TsLicenseViolation committersLimitViolation = checkCommittersLimit();
            if (committersLimitViolation != null) {
                violations.add(committersLimitViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.GLOBAL_COMMITTERS_LIMIT_EXCEEDED)) {
            TsLicenseViolation globalCommittersLimitViolation = checkGlobalCommittersLimit();
            if (globalCommittersLimitViolation != null) {
                violations.add(globalCommittersLimitViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.SUPPORTED_REPOSITORY_ID_MISMATCH)) {
            TsLicenseViolation supportedRepositoryIdViolation = checkSupportedRepositoryId();
            if (supportedRepositoryIdViolation != null) {
                violations.add(supportedRepositoryIdViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.TRIAL_LICENSE_EXPIRED)) {
            TsLicenseViolation trialLicenseExpiredViolation = checkTrialExpirationDate();
            if (trialLicenseExpiredViolation != null) {
                violations.add(trialLicenseExpiredViolation);
            }
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.LICENSE_EXPIRED)) {
            TsLicenseViolation licenseExpiredViolation = checkExpirationDate();
            if (licenseExpiredViolation != null) {
                violations.add(licenseExpiredViolation);
            }
        }

        return violations;
    }

    /**
     * Indexed placeholders let the message reuse arguments: %1$s is the program name, %2$s the
     * repository directory and %3$s the host.
     */
    private TsLicenseViolation createNoLicenseViolation() {
        return new TsLicenseViolation(TsLicenseViolation.Type.NO_LICENSE,
            "Your copy of %1$s is not registered for repository at '%2$s'\n\n" +
                "You may continue to use %1$s for evaluation purposes.\n\n" +
                "For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
            getBinariesVersion().getReadableProgramName(),
            getRepository().getRepositoryDirectory(),
            getBinariesVersion().getProgramHost());
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    private TsLicenseViolation checkInvalidRepositorySignatureViolation() throws TsException {
        // A failure while computing the repository id is logged and treated as no violation. A
        // violation is reported only when an id was computed and it is absent from the ids stored
        // in the repository info.
        TsRepositoryId actualRepositoryId = null;

        try {
            actualRepositoryId = getRepository().calculateRepositoryId();
        } catch (Throwable th) {
            TsLogger.getLogger().info(th);
        }

        if (actualRepositoryId != null && !getRepositoryInfo().getAllRepositoryIds().contains(actualRepositoryId)) {
            return createInvalidSignatureViolation(getRepository().getRepositoryDirectory());
        }

        return null;
    }

    /**
     * Static, so it can be built without a check instance. It reads TsVersion.getInstance() rather
     * than any version configured on an instance.
     */
    public static TsLicenseViolation createInvalidSignatureViolation(File repositoryPath) {
        return new TsLicenseViolation(TsLicenseViolation.Type.INVALID_REPOSITORY_SIGNATURE,
            "Repository at '%s' has invalid signature.\n\n" +
                "Please report an issue at %s\n" +
                " or contact %s support at support@%s.\n",
            repositoryPath,
            TsVersion.getInstance().getIssuesTrackerURL(),
            TsVersion.getInstance().getReadableProgramName(),
            TsVersion.getInstance().getProgramHost());
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkSupportedVersions() throws TsException {
        // A null result means the key sets no version range. isSupported receives both the version
        // string and the early-access flag of the configured binaries.
        TsLicenseVersions supportedVersions = getRepositoryInfo().getSupportedVersions(getLicenseId());
        // no limit was set in the registration key
        if (supportedVersions == null) {
            return null;
        }

        TsVersion currentVersion = getBinariesVersion();
        if (supportedVersions.isSupported(currentVersion.getVersion(), currentVersion.isEAP())) {
            return null;
        }

        return new TsLicenseViolation(TsLicenseViolation.Type.SUPPORTED_VERSIONS_MISMATCH,
            "Your %1$s registration key for repository at '%2$s' is not valid for %1$s version %4$s;\n" +
                "  supported versions are %5$s or older.\n\n" +
                "You may continue to use %1$s for evaluation purposes.\n\n" +
                "For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
            currentVersion.getReadableProgramName(),
            getRepository().getRepositoryDirectory(),
            currentVersion.getProgramHost(),
            currentVersion.getVersion(),
            supportedVersions.toString());
    }

    @Nullable
    private TsLicenseViolation checkAllowedUpgrade() throws TsException {
        // Compares the build time, not today, with the upgrade-until date. Only builds made
        // strictly before midnight at the start of that day pass.
        Date upgradeUntil = getRepositoryInfo().getUpgradeUntilDate(getLicenseId());
        // no limit was set in the registration key
        if (upgradeUntil == null) {
            return null;
        }

        Date buildTime = getBuildTime();
        if (buildTime == null) {
            return null;
        }

        // Rounding down means a build made on the limit day itself is not before the limit. For
        // example, a limit of day D 15:00 becomes D 00:00, so a build at D 09:00 is reported,
        // while one at D-1 23:00 passes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(upgradeUntil);
        roundToMidnight(calendar);
        upgradeUntil = calendar.getTime();

        if (buildTime.before(upgradeUntil)) {
            return null;
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
            return new TsLicenseViolation(TsLicenseViolation.Type.UPGRADE_UNTIL_LIMIT_EXCEEDED,
                "Registration key is not valid for %1$s version %3$s." + '\n' +
                    "Specified registration key only allows to use %1$s versions published till %4$s." + '\n' +
                    "Please obtain new registration key at http://%2$s and register this repository to use SubGit version %3$s.",
                getBinariesVersion().getReadableProgramName(),
                getBinariesVersion().getProgramHost(),
                getBinariesVersion().getVersion(),
                new SimpleDateFormat(DATE_FORMAT_STRING).format(upgradeUntil)
            );
        }

        return null;
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkRepositoriesLimit() throws TsException {
        // A negative limit means the key sets none. The count comes from the active repositories
        // in the loaded license info, and reaching the limit is allowed: with a limit of 3, three
        // repositories pass and four are reported.
        int repositoriesLimit = getRepositoryInfo().getSimilarRepositoriesLimit(getLicenseId());
        // no limit was set in the registration key
        if (repositoriesLimit < 0) {
            return null;
        }

        Set<TsRepositoryId> repositories = getLicenseInfo().getActiveRepositories();

        TsLogger.getLogger().info("Repositories: %s; repositories limit: %s", repositories.size(), repositoriesLimit);

        if (repositories.size() <= repositoriesLimit) {
            return null;
        }

        return new TsLicenseViolation(TsLicenseViolation.Type.REPOSITORIES_LIMIT_EXCEEDED,
            "You have exceeded repositories limit set up by your %1$s registration key\n" +
                "for repository at '%2$s':\n" +
                "    Up to %4$s repositories are allowed; %5$s repositories have been found.\n\n" +
                "You may continue to use %1$s for evaluation purposes.\n\n" +
                "For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
            getBinariesVersion().getReadableProgramName(),
            getRepository().getRepositoryDirectory(),
            getBinariesVersion().getProgramHost(),
            repositoriesLimit,
            repositories.size());
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkCommittersLimit() throws TsException {
        // Both a negative value and Integer.MAX_VALUE mean no limit.
        int committersLimit = getRepositoryInfo().getRepositoryCommittersLimit(getLicenseId());

        if (committersLimit >= 0 && committersLimit != Integer.MAX_VALUE) {   // there is a limit
            TsCommitterCounter counter = new TsCommitterCounter();
            try {
                // Counts committers from getCommittersCheckEndDate() onward. A failure is only
                // logged, and the counter's value at that point is compared with the limit.
                repository.countTranslatedGitCommitters(getCommittersCheckEndDate(), counter);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }

            int totalAuthorsCount = counter.getAuthorsCount();
            TsLogger.getLogger().info("Total authors: %s; committers limit: %s", totalAuthorsCount, committersLimit);

            // Equal to the limit passes. For example, a limit of 5 with 5 authors gives no
            // violation, while 6 authors is reported.
            if (totalAuthorsCount <= committersLimit) {
                return null;
            }

            return new TsLicenseViolation(TsLicenseViolation.Type.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED,
                "You have exceeded committers limit set up by your %1$s registration key\n" +
                    "for repository at '%2$s':\n" +
                    "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                    "You may continue to use %1$s for evaluation purposes.\n\n" +
                    "For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
                    "Registration is free for Open Source, Educational and Startup projects.",
                getBinariesVersion().getReadableProgramName(),
                getRepository().getRepositoryDirectory(),
                getBinariesVersion().getProgramHost(),
                committersLimit,
                totalAuthorsCount);
        }

        return null;
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkGlobalCommittersLimit() {
        // Uses the same no-limit convention as the per-repository check, but the count comes only
        // from setGlobalCommittersCount. Without it, nothing is reported. With a limit of 10, a
        // count of 11 is reported.
        int committersLimit = getRepositoryInfo().getRepositoryGlobalCommittersLimit(getLicenseId());

        if (committersLimit >= 0 && committersLimit != Integer.MAX_VALUE) {
            if (getGlobalCommittersCount() == null) {
                return null;
            }

            int globalCommittersCount = getGlobalCommittersCount();
            TsLogger.getLogger().info("Global committers: %s; global committers limit: %s", globalCommittersCount, committersLimit);

            if (globalCommittersCount <= committersLimit) {
                return null;
            }

            return new TsLicenseViolation(TsLicenseViolation.Type.GLOBAL_COMMITTERS_LIMIT_EXCEEDED,
                "You have exceeded committers limit set up by your %1$s registration key:\n" +
                    "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                    "You may continue to use %1$s for evaluation purposes.\n\n" +
                    "For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
                    "Registration is free for Open Source, Educational and Startup projects.",
                getBinariesVersion().getReadableProgramName(),
                getRepository().getRepositoryDirectory(),
                getBinariesVersion().getProgramHost(),
                committersLimit,
                globalCommittersCount);
        }

        return null;
    }

    /**
     * Committers are counted from the later of the installation date
     * and the date one month back.
     *
     * @return end date of a period to count committers
     */
    private Date getCommittersCheckEndDate() throws TsException {
        // The month-back date is rounded to midnight, but the installation date is used exactly as
        // stored. On a tie, the installation date wins. Example: installed 10 days ago gives the
        // installation date; installed two months ago gives the month-back date.
        Date monthBackDate = getMonthBackDate();
        Date installationDate = getRepositoryInfo().getInstallationDate();

        Date endDate;
        if (installationDate != null && !monthBackDate.after(installationDate)) {
            endDate = installationDate;
        } else {  // null || monthBackDate.after(installationDate)
            endDate = monthBackDate;
        }
        return endDate;
    }

    @Nullable
    private TsLicenseViolation checkSupportedRepositoryId() throws TsException {
        // The supported id must appear among all the ids recorded in the repository info. Unlike
        // the signature check, this does not compare against a freshly computed id.
        TsRepositoryId supportedRepositoryId = getRepositoryInfo().getSupportedRepositoryId(getLicenseId());
        // no limit was set in the registration key
        if (supportedRepositoryId == null) {
            return null;
        }

        if (getRepositoryInfo().getAllRepositoryIds().contains(supportedRepositoryId)) {
            return null;
        }

        return new TsLicenseViolation(TsLicenseViolation.Type.SUPPORTED_REPOSITORY_ID_MISMATCH,
            "Your %s registration key is not valid for repository at '%s'.\n\n" +
                "You may obtain another registration key at http://www.%s/ web site and register %s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
            getBinariesVersion().getReadableProgramName(),
            getRepository().getRepositoryDirectory(),
            getBinariesVersion().getProgramHost(),
            getBinariesVersion().getReadableProgramName());
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkTrialExpirationDate() throws TsException {
        String license = getLicenseId();
        // The license id is passed to isTrial as is, even when it is null.
        if (!getRepositoryInfo().isTrial(license)) {
            // registered repository - trial is not applicable
            return null;
        }

        Date expirationDate = getTrialExpirationDate();
        // todayIsBefore is false on the expiration day itself, so the trial is reported as expired
        // from that midnight onward.
        if (todayIsBefore(expirationDate)) {
            return null;
        }

        return new TsLicenseViolation(TsLicenseViolation.Type.TRIAL_LICENSE_EXPIRED,
            "Your copy of %1$s is not registered for repository at '%2$s'.\nYou may use %1$s for evaluation purposes.\n\n" +
                "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
            getBinariesVersion().getReadableProgramName(),
            getRepository().getRepositoryDirectory(),
            getBinariesVersion().getProgramHost());
    }

    /**
     * @return the date when trial license expires
     * @throws TsException {@link TsException} if there is an error accessing {@link TsRepositoryInfo}
     */
    @NotNull
    public Date getTrialExpirationDate() throws TsException {
        // The base time is the license's registration date, else the installation date, else the
        // current time.
        Date registrationTime = null;
        String activeLicenseId = getLicenseId();
        if (activeLicenseId != null) {
            registrationTime = getRepositoryInfo().getRegistrationDate(activeLicenseId);
        }
        if (registrationTime == null) {
            registrationTime = getRepositoryInfo().getInstallationDate();
        }
        if (registrationTime == null) {
            // The repository has been created right now
            registrationTime = new Date();
        }

        // trial period: 5 days
        long expirationTime = registrationTime.getTime() + 432000000L;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expirationTime);
        roundToMidnight(calendar);

        return calendar.getTime();
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkEapExpirationDate() throws TsException {
        // Guards direct calls too: a stable build never yields an early-access violation here.
        if (!getBinariesVersion().isEAP()) {
            // stable build does not expire
            return null;
        }

        Date expirationDate = getEapExpirationDate();
        if (todayIsBefore(expirationDate)) {
            return null;
        }

        // Plain %s specifiers take arguments in order, regardless of the indexed %1$s. The four
        // plain ones consume name, version, date and host, and %1$s repeats the name.
        return new TsLicenseViolation(TsLicenseViolation.Type.EAP_BUILD_EXPIRED,
            "You are currently using %s %s Early Access build that has expired on %s." + '\n' + '\n' +
                "Early Access builds are published solely for evaluation purposes and expire in 3 months after being published.\n" +
                "Please download newer version of %1$s at http://www.%s/ web site.",
            getBinariesVersion().getReadableProgramName(),
            getBinariesVersion().getVersion(),
            new SimpleDateFormat(DATE_FORMAT_STRING).format(expirationDate),
            getBinariesVersion().getProgramHost());
    }

    /**
     * @return the date when Early Access version expires
     * @throws TsException {@link TsException} if there is an error accessing {@link TsRepositoryInfo}
     */
    @NotNull
    public Date getEapExpirationDate() throws TsException {
        // 90 × 86,400,000 = 7,776,000,000 ms exceeds the int range, hence the long literal. The
        // sum is rounded down to midnight, as for the trial expiry.
        Date buildDate = getBuildTime();

        // Early Access builds expire 90 days after the build
        long expirationDate = buildDate.getTime() + 7776000000L;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expirationDate);
        roundToMidnight(calendar);

        return calendar.getTime();
    }

    @NotNull
    private Date getBuildTime() throws TsException {
        return getBuildTime(getBinariesVersion(), getRepositoryInfo());
    }

    @NotNull
    public static Date getBuildTime(@NotNull TsVersion binariesVersion, @NotNull TsRepositoryInfo repositoryInfo) throws TsException {
        Date buildDate = binariesVersion.getBuildTime();
        if (buildDate == null) {
            buildDate = repositoryInfo.getInstallationDate();
        }
        if (buildDate == null) {
            buildDate = new Date();
        }
        return buildDate;
    }

    /**
     * @return null if no violation occurs, non-null value otherwise
     */
    @Nullable
    private TsLicenseViolation checkExpirationDate() throws TsException {
        // A null date means the key never expires.
        Date expirationDate = getRepositoryInfo().getExpirationDate(getLicenseId());
        // no limit was set in the registration key
        if (expirationDate == null) {
            return null;
        }

        // The same day-granular rule as the trial applies: the key counts as expired from midnight
        // of its expiration day.
        if (todayIsBefore(expirationDate)) {
            return null;
        }

        if (hasViolationTypeToCheck(TsLicenseViolation.Type.LICENSE_EXPIRED)) {
            return new TsLicenseViolation(TsLicenseViolation.Type.LICENSE_EXPIRED,
                "Your %1$s registration key for repository at '%2$s' has expired.\n" +
                    "You may continue to use %1$s for evaluation purposes.\n\n" +
                    "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
                    "Registration is free for Open Source, Educational and Startup projects.",
                getBinariesVersion().getReadableProgramName(),
                getRepository().getRepositoryDirectory(),
                getBinariesVersion().getProgramHost());
        }

        return null;
    }

    /**
     * Both dates are rounded to midnight before comparison.
     *
     * @param date date to compare with today
     * @return true if today's date is earlier than specified one, false otherwise
     */
    private boolean todayIsBefore(@NotNull Date date) {
        // Both sides are truncated to local midnight, so only calendar days matter. Example: a
        // date of D 18:00 checked at D 09:00 compares D with D and gives false. Checked at D-1
        // 23:59, it gives true.
        Calendar calendar = Calendar.getInstance();
        roundToMidnight(calendar);

        Date now = calendar.getTime();

        calendar.setTime(date);
        roundToMidnight(calendar);
        date = calendar.getTime();

        return now.before(date);
    }

    /**
     * Calendar.add clamps the day of month when the previous month is shorter; for example, day 31
     * becomes the last day of a 30-day month. Time zone and calendar rules follow the default time
     * zone with a US-locale calendar.
     */
    public static Date getMonthBackDate() throws TsException {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH, -1);
        roundToMidnight(calendar);
        return calendar.getTime();
    }

    /**
     * roll changes only the YEAR field without carrying into larger fields. The day is adjusted if
     * it does not exist in that year, such as day 29 of February.
     */
    public static Date getOneYearBackDate() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.roll(Calendar.YEAR, -1);
        roundToMidnight(calendar);
        return calendar.getTime();
    }

    /**
     * Setting HOUR_OF_DAY, rather than HOUR, clears afternoon times correctly. The date and time
     * zone are left unchanged.
     */
    private static void roundToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
