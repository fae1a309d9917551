/*
 * Decides which licensing violations apply to the current repository and build, and how far each
 * one is into its grace period. A caller configures the checker through its fluent setters and
 * then calls checkLicenseViolations. That method fills unset collaborators from the SyncContext in
 * applyDefaults and runs the enabled checks in a fixed order. Each check returns null or a
 * LicenseViolation whose flag turns true once a day-precision deadline has passed; before that,
 * the message carries a countdown. The enabled-type set, the check-request list and the GitLab
 * token and port written back into the license store are shared state that later calls see.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.tmatesoft.translator.cli.CliCommand;
import org.tmatesoft.translator.config.GitLabConfig;
import org.tmatesoft.translator.config.LicenseStore;
import org.tmatesoft.translator.config.ProjectSettings;
import org.tmatesoft.translator.model.LicenseViolation;
import org.tmatesoft.translator.model.LicenseViolationType;
import org.tmatesoft.translator.model.RepositoryRegistry;
import org.tmatesoft.translator.model.SupportedVersions;
import org.tmatesoft.translator.log.EventLog;
import org.tmatesoft.translator.util.ClientFactory;
import org.tmatesoft.translator.util.ExpiryDates;
import org.tmatesoft.translator.util.LicenseException;
import org.tmatesoft.translator.util.ProductInfo;

public class LicenseChecker {

    public static final String FORCE_LICENSE_CHECK_PROPERTY = "subgit.forceLicenseCheck";
    public static final String GITLAB_USERS_LIMIT_PROPERTY = "subgit.gitlabUsersLimit";

    private static final String DATE_FORMAT_PATTERN = "MMMM dd, yyyy";

    /**
     * Day counts for the date arithmetic. A trial lasts TRIAL_DAYS from its start, followed by
     * TRIAL_GRACE_DAYS of warnings. Other violations get SHORT_GRACE_DAYS on small installations
     * and LONG_GRACE_DAYS otherwise.
     */
    public static final int TRIAL_DAYS = 7;
    public static final int TRIAL_GRACE_DAYS = 2;
    public static final int SHORT_GRACE_DAYS = 14;
    public static final int LONG_GRACE_DAYS = 28;
    /**
     * An EAP build warns EAP_WARNING_DAYS after its build date, then has EAP_VALID_DAYS more
     * before its violation blocks. Example: a build dated day 0 warns from day 90 and blocks from
     * day 455.
     */
    public static final int EAP_VALID_DAYS = 365;
    public static final int EAP_WARNING_DAYS = 90;
    /**
     * isSmallInstallation picks the short grace period when a key's limit is positive and at most
     * one of these values.
     */
    public static final int SMALL_GLOBAL_COMMITTERS_LIMIT = 10;
    public static final int SMALL_GIT_COMMITTERS_LIMIT = 5;
    public static final int SMALL_REPOSITORY_COMMITTERS_LIMIT = 5;

    /**
     * Named values for the two boolean flags initialised in the constructor.
     */
    private static final boolean LICENSE_CHECK_ENABLED = true;
    private static final boolean LICENSE_CHECK_DISABLED = false;

    private final SyncContext context;
    /**
     * Types the checks are run for. An empty set is read by isViolationTypeEnabled as every type
     * enabled. getViolationTypes hands out this same set, so edits made there or by
     * checkLicenseViolations persist across calls.
     */
    private final EnumSet violationTypes;

    private ProjectSettings projectSettings;
    private LicenseStore licenseStore;
    private ExpiryDates expiryDates;
    private String repositoryName;
    private RepositoryRegistry repositoryRegistry;
    private ProductInfo productInfo;

    private boolean forceRegistrationCheck;
    private boolean showSyncWarnings;
    /**
     * Null until the caller sets it. A null count makes the matching limit check report nothing.
     */
    private Integer globalCommitters;
    private Integer gitCommitters;
    /**
     * Sources of GitLab tokens and ports, searched in insertion order by findGitLabLicense.
     * applyDefaults fills it only when it is still empty.
     */
    private List checks;

    /**
     * Starts with no enabled types, forced checking off and sync warnings on. The collaborators
     * stay null until set directly or filled in by applyDefaults.
     */
    public LicenseChecker(SyncContext context) {
        this.context = context;
        this.violationTypes = EnumSet.noneOf(LicenseViolationType.class);
        this.forceRegistrationCheck = LICENSE_CHECK_DISABLED;
        this.showSyncWarnings = LICENSE_CHECK_ENABLED;
        this.checks = new ArrayList();
    }

    public SyncContext getContext() {
        return context;
    }

    public ClientFactory getClientFactory() {
        return context.getClientFactory();
    }

    public ProjectSettings getProjectSettings() {
        return projectSettings;
    }

    public LicenseChecker setProjectSettings(ProjectSettings projectSettings) {
        this.projectSettings = projectSettings;
        return this;
    }

    public LicenseStore getLicenseStore() {
        return licenseStore;
    }

    public LicenseChecker setLicenseStore(LicenseStore licenseStore) {
        this.licenseStore = licenseStore;
        return this;
    }

    /**
     * Adding any request before applyDefaults suppresses the three default requests, because those
     * are added only to an empty list.
     */
    public void addCheck(CheckRequest check) {
        checks.add(check);
    }

    public LicenseChecker enableViolationType(LicenseViolationType violationType) {
        violationTypes.add(violationType);
        return this;
    }

    public LicenseChecker disableViolationType(LicenseViolationType violationType) {
        violationTypes.remove(violationType);
        return this;
    }

    public LicenseChecker clearViolationTypes() {
        violationTypes.clear();
        return this;
    }

    /**
     * Returns the live set rather than a copy, so callers can change which checks run.
     */
    public EnumSet getViolationTypes() {
        return violationTypes;
    }

    /**
     * An empty set enables every type. Example: if buildCommercialViolations removes three types
     * from a set that held only those three, every check runs again.
     */
    private boolean isViolationTypeEnabled(LicenseViolationType violationType) {
        return getViolationTypes().isEmpty() || getViolationTypes().contains(violationType);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public RepositoryRegistry getRepositoryRegistry() {
        return repositoryRegistry;
    }

    public void setRepositoryRegistry(RepositoryRegistry repositoryRegistry) {
        this.repositoryRegistry = repositoryRegistry;
    }

    public ExpiryDates getExpiryDates() {
        return expiryDates;
    }

    public void setExpiryDates(ExpiryDates expiryDates) {
        this.expiryDates = expiryDates;
    }

    public boolean isForceRegistrationCheck() {
        return forceRegistrationCheck;
    }

    public LicenseChecker setForceRegistrationCheck(boolean forceRegistrationCheck) {
        this.forceRegistrationCheck = forceRegistrationCheck;
        return this;
    }

    public boolean isShowSyncWarnings() {
        return showSyncWarnings;
    }

    public void setShowSyncWarnings(boolean showSyncWarnings) {
        this.showSyncWarnings = showSyncWarnings;
    }

    /**
     * Falls back to the shared instance without storing it; applyDefaults is what stores it.
     */
    public ProductInfo getProductInfo() {
        if (productInfo == null) {
            return ProductInfo.getInstance();
        }
        return productInfo;
    }

    public LicenseChecker setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
        return this;
    }

    public Integer getGlobalCommitters() {
        return globalCommitters;
    }

    public void setGlobalCommitters(int globalCommitters) {
        this.globalCommitters = Integer.valueOf(globalCommitters);
    }

    public Integer getGitCommitters() {
        return gitCommitters;
    }

    public void setGitCommitters(int gitCommitters) {
        this.gitCommitters = gitCommitters;
    }

    /**
     * Fills only fields that are still null, so values set earlier win. Order matters: the
     * repository name is read from the license store, and the registry can be opened only once a
     * name is known. With no name, the registry stays null. The default check requests are the
     * project settings, the license store and the context's default request, in that order, which
     * is the order findGitLabLicense tries them. An empty type set becomes every
     * LicenseViolationType.
     */
    public LicenseChecker applyDefaults() throws LicenseException {
        if (getProjectSettings() == null) {
            setProjectSettings(context.getProjectSettings());
        }
        if (getLicenseStore() == null) {
            setLicenseStore(context.getLicenseStore());
        }
        if (getRepositoryName() == null) {
            setRepositoryName(getLicenseStore().getRepositoryName());
        }
        if (getExpiryDates() == null) {
            setExpiryDates(context.getExpiryDates());
        }
        if (getRepositoryRegistry() == null) {
            String repositoryName = getRepositoryName();
            if (repositoryName != null) {
                RepositoryRegistry repositoryRegistry = getClientFactory()
                        .openStorage(getClientFactory().getRootLocation())
                        .getRepositoryRegistry(repositoryName);
                // The registry must be loaded here because checkRepositoriesLimit reads its
                // repository set without loading it.
                repositoryRegistry.load();
                setRepositoryRegistry(repositoryRegistry);
            }
        }
        if (productInfo == null) {
            setProductInfo(ProductInfo.getInstance());
        }
        if (checks.isEmpty()) {
            checks.add(projectSettings);
            checks.add(licenseStore);
            checks.add(getContext().getDefaultCheckRequest());
        }
        if (getViolationTypes().isEmpty()) {
            getViolationTypes().addAll(EnumSet.allOf(LicenseViolationType.class));
        }

        return this;
    }

    /**
     * Calls applyDefaults first, so it can be used without any prior setup. An EAP build that is
     * neither forced nor external goes through buildCommercialViolations, which reports nothing
     * until the build itself has expired. Every other case runs collectViolations directly.
     */
    public List checkLicenseViolations() throws LicenseException {
        applyDefaults();

        boolean eap = getProductInfo().isEap();
        boolean external = isRepositoryListed();
        if (external) {
            // Clearing first makes LICENSE_EXPIRED the only enabled type for an external license,
            // and this narrowing stays in the shared set after the call.
            clearViolationTypes();
            enableViolationType(LicenseViolationType.LICENSE_EXPIRED);

            EventLog.getInstance().debug("License check; external license: Atlassian Stash; types: %s",
                    getViolationTypes());
        } else {
            EventLog.getInstance().debug("License check; EAP: %s; types: %s",
                    eap, getViolationTypes());
        }

        List violations;
        // Example: an EAP build run with the force property set to the string true is checked in
        // full, like a release build.
        if (eap && !isLicenseCheckForced() && !external) {
            violations = buildCommercialViolations();
        } else {
            violations = collectViolations();
        }

        EventLog.getInstance().debug("License violations: %s",
                violations.isEmpty() ? "none" : violations);
        return violations;
    }

    /**
     * Reads the licenseStore field directly, so it relies on applyDefaults having set the store.
     */
    private boolean isRepositoryListed() {
        return getRepositoryName() != null
                && licenseStore.isExternalLicense(getRepositoryName());
    }

    /**
     * Either the flag from setForceRegistrationCheck or the system property equal to exactly
     * "true" (case-sensitive) forces the full check.
     */
    private boolean isLicenseCheckForced() {
        return isForceRegistrationCheck()
                || "true".equals(System.getProperty(FORCE_LICENSE_CHECK_PROPERTY));
    }

    /**
     * Once the EAP build has expired, its violation leads the list. The remaining checks then run
     * without the no-license, trial and EAP types, and their results are copied as non-blocking,
     * so only the EAP violation's own flag can block. The three removed types stay out of the
     * shared set afterwards.
     */
    private List buildCommercialViolations() {
        LicenseViolation expired = checkEapBuildExpired();
        if (expired == null) {
            return Collections.emptyList();
        }
        disableViolationType(LicenseViolationType.NO_LICENSE);
        disableViolationType(LicenseViolationType.TRIAL_LICENSE_EXPIRED);
        disableViolationType(LicenseViolationType.EAP_BUILD_EXPIRED);

        List dependent = collectViolations();
        List result = new ArrayList();
        result.add(expired);
        result.addAll(copyAsNonBlocking(dependent));

        return result;
    }

    /**
     * Rebuilds each violation with the same type, source and message but with the third
     * constructor argument false. Null or empty input yields an immutable empty list.
     */
    private Collection copyAsNonBlocking(List violations) {
        if (violations == null || violations.isEmpty()) {
            return Collections.emptyList();
        }
        Collection result = new ArrayList(violations.size());
        for (LicenseViolation violation : (List<LicenseViolation>) violations) {
            result.add(new LicenseViolation(
                    violation.getType(),
                    violation.getSource(),
                    false,
                    violation.getMessage()));
        }
        return result;
    }

    /**
     * With no repository name and NO_LICENSE enabled, only the trial check runs, and its result,
     * if any, is the whole answer. Otherwise each enabled check runs in the order below and every
     * non-null result is appended, so one call can report several violations.
     */
    private List collectViolations() {
        if (getRepositoryName() == null && isViolationTypeEnabled(LicenseViolationType.NO_LICENSE)) {
            LicenseViolation violation = checkTrialLicense();
            if (violation != null) {
                return Collections.singletonList(violation);
            }
            return Collections.emptyList();
        }

        // When the name is null but NO_LICENSE is disabled, the checks below run with a null
        // repository name.
        List violations = new ArrayList();
        if (isViolationTypeEnabled(LicenseViolationType.INVALID_REPOSITORY_SIGNATURE)) {
            LicenseViolation violation = checkRepositorySignature();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH)) {
            LicenseViolation violation = checkSupportedVersions();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
            LicenseViolation violation = checkUpgradeLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }

        if (isViolationTypeEnabled(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED)) {
            LicenseViolation violation = checkRepositoriesLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED)) {
            LicenseViolation violation = checkRepositoryCommittersLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED)) {
            LicenseViolation violation = checkGlobalCommittersLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED)) {
            LicenseViolation violation = checkGitCommittersLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }

        if (isViolationTypeEnabled(LicenseViolationType.GITLAB_USERS_LIMIT_MISMATCH)) {
            LicenseViolation violation = checkGitLabUsersLimit();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH)) {
            LicenseViolation violation = checkSupportedRepositoryId();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.TRIAL_LICENSE_EXPIRED)) {
            LicenseViolation violation = checkTrialLicense();
            if (violation != null) {
                violations.add(violation);
            }
        }
        if (isViolationTypeEnabled(LicenseViolationType.LICENSE_EXPIRED)) {
            LicenseViolation violation = checkLicenseExpiry();
            if (violation != null) {
                violations.add(violation);
            }
        }
        return violations;
    }

    /**
     * Any failure while reading the repository id is logged and treated like a missing id, which
     * reports no violation. A violation arises only when an id is read and the license store's id
     * collection does not contain it.
     */
    private LicenseViolation checkRepositorySignature() {
        RepositoryId signature = null;
        try {
            signature = getContext().getRepositoryId();
        } catch (Throwable t) {
            EventLog.getInstance().error(t);
        }
        if (signature == null || getLicenseStore().getRepositoryIds().contains(signature)) {
            return null;
        }
        return createInvalidSignatureViolation(getContext().getRepositoryRoot());
    }

    /**
     * Static, so it can be built outside a check run. It always has no source and its third
     * argument false. Product name, issue tracker and domain come from the shared ProductInfo
     * instance.
     */
    public static LicenseViolation createInvalidSignatureViolation(File targetLocation) {
        return new LicenseViolation(LicenseViolationType.INVALID_REPOSITORY_SIGNATURE, null, false,
                "Repository at '%s' has invalid signature.\n\n" +
                        "Please report an issue at %s\n" +
                        " or contact %s support at support@%s.\n",
                targetLocation,
                ProductInfo.getInstance().getIssueTrackerUrl(),
                ProductInfo.getInstance().getProductName(),
                ProductInfo.getInstance().getDomain());
    }

    /**
     * A key with no version restriction never violates. Otherwise the current version and EAP flag
     * are tested against the supported versions.
     */
    private LicenseViolation checkSupportedVersions() {
        SupportedVersions versions = getLicenseStore().getSupportedVersions(getRepositoryName());
        if (versions == null) {
            return null;
        }
        ProductInfo productInfo = getProductInfo();
        if (versions.isSupported(productInfo.getVersion(), productInfo.isEap())) {
            return null;
        }

        // This pattern repeats in every check: before the deadline day, the flag is false and the
        // message counts down to the deadline. From the deadline day on, the flag is true and the
        // disabled notice replaces the countdown.
        Date date = computeViolationDeadline(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH, null, false,
                    "Your %1$s registration key for repository at '%2$s' is not valid for %1$s version %4$s;\n" +
                            "  supported versions are %5$s or older.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    productInfo.getProductName(), getContext().getRepositoryRoot(), productInfo.getDomain(),
                    productInfo.getVersion(), versions.toString());
        } else {
            return new LicenseViolation(LicenseViolationType.SUPPORTED_VERSIONS_MISMATCH, null, true,
                    "Your %1$s registration key for repository at '%2$s' is not valid for %1$s version %4$s;\n" +
                            "  supported versions are %5$s or older.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    productInfo.getProductName(), getContext().getRepositoryRoot(), productInfo.getDomain(),
                    productInfo.getVersion(), versions.toString());
        }
    }

    /**
     * Compares the build date, resolved through resolveBuildDate, with the key's upgrade-until
     * date cut to midnight. The build passes only when it is strictly earlier. Example: a build
     * stamped at noon on the upgrade-until day is not before that day's midnight, so it violates.
     */
    private LicenseViolation checkUpgradeLimit() {
        Date date = getLicenseStore().getUpgradeUntilDate(getRepositoryName());
        if (date == null) {
            return null;
        }
        Date buildDate = getEapStartDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        date = cal.getTime();
        if (buildDate.before(date)) {
            return null;
        }

        Date deadline = computeViolationDeadline(LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED);
        if (isNotExpired(deadline)) {
            return new LicenseViolation(LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED, null, false,
                    "Registration key is not valid for %1$s version %3$s.\n" +
                            "Specified registration key only allows to use %1$s versions published till %4$s.\n\n" +
                            getSyncDisabledWarning(deadline) +
                            "Obtain new registration key at http://%2$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getProductInfo().getDomain(), getProductInfo().getVersion(),
                    new SimpleDateFormat(DATE_FORMAT_PATTERN).format(date));
        } else {
            return new LicenseViolation(LicenseViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED, null, true,
                    "Registration key is not valid for %1$s version %3$s.\n" +
                            "Specified registration key only allows to use %1$s versions published till %4$s.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%2$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getProductInfo().getDomain(), getProductInfo().getVersion(),
                    new SimpleDateFormat(DATE_FORMAT_PATTERN).format(date));
        }
    }

    /**
     * A negative limit means no limit. The count is the size of the registry's repository set.
     * Example: limit 3 with three registered repositories passes; a fourth raises the violation.
     */
    private LicenseViolation checkRepositoriesLimit() {
        int limit = getLicenseStore().getRepositoriesLimit(getRepositoryName());
        if (limit < 0) {
            return null;
        }

        Set all = getRepositoryRegistry().getRepositories();
        EventLog.getInstance().debug("Repositories: %s; repositories limit: %s",
                all.size(), limit);

        if (all.size() <= limit) {
            return null;
        }

        Date date = computeViolationDeadline(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED, null, false,
                    "You have exceeded repositories limit set up by your %1$s registration key\n" +
                            "for repository at '%2$s':\n" +
                            "    Up to %4$s repositories are allowed; %5$s repositories have been found.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, all.size());
        } else {
            return new LicenseViolation(LicenseViolationType.REPOSITORIES_LIMIT_EXCEEDED, null, true,
                    "You have exceeded repositories limit set up by your %1$s registration key\n" +
                            "for repository at '%2$s':\n" +
                            "    Up to %4$s repositories are allowed; %5$s repositories have been found.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, all.size());
        }
    }

    /**
     * A negative limit and Integer.MAX_VALUE both mean unlimited. Authors are counted from
     * getAuthorCountDate onwards. If counting throws, the error is logged and whatever the counter
     * gathered before the failure is still compared with the limit.
     */
    private LicenseViolation checkRepositoryCommittersLimit() {
        int limit = getLicenseStore().getCommittersLimit(getRepositoryName());
        if (limit < 0 || limit == Integer.MAX_VALUE) {
            return null;
        }
        AuthorCounter counter = new AuthorCounter();
        try {
            context.countAuthors(getAuthorCountDate(), counter);
        } catch (Throwable t) {
            EventLog.getInstance().error(t);
        }
        int count = counter.getCount();

        EventLog.getInstance().debug("Total authors: %s; committers limit: %s",
                count, limit);

        if (count <= limit) {
            return null;
        }

        Date date = computeViolationDeadline(LicenseViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED, null, false,
                    "You have exceeded committers limit set up by your %1$s registration key\n" +
                            "for repository at '%2$s':\n" +
                            "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        } else {
            return new LicenseViolation(LicenseViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED, null, true,
                    "You have exceeded committers limit set up by your %1$s registration key\n" +
                            "for repository at '%2$s':\n" +
                            "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        }
    }

    /**
     * Unlike the repository check, this one does not compute its count. The count comes from
     * setGlobalCommitters, and without it the check reports nothing.
     */
    private LicenseViolation checkGlobalCommittersLimit() {
        int limit = getLicenseStore().getGlobalCommittersLimit(getRepositoryName());
        if (limit < 0 || limit == Integer.MAX_VALUE) {
            return null;
        }
        if (getGlobalCommitters() == null) {
            return null;
        }

        int count = getGlobalCommitters().intValue();

        EventLog.getInstance().debug("Global committers: %s; global committers limit: %s",
                count, limit);

        if (count <= limit) {
            return null;
        }

        Date date = computeViolationDeadline(LicenseViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED, null, false,
                    "You have exceeded committers limit set up by your %1$s registration key:\n" +
                            "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        } else {
            return new LicenseViolation(LicenseViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED, null, true,
                    "You have exceeded committers limit set up by your %1$s registration key:\n" +
                            "    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        }
    }

    /**
     * Same shape as the global check, with the count supplied by setGitCommitters and a null count
     * reporting nothing.
     */
    private LicenseViolation checkGitCommittersLimit() {
        int limit = getLicenseStore().getGitCommittersLimit(getRepositoryName());
        if (limit < 0 || limit == Integer.MAX_VALUE) {
            return null;
        }
        if (getGitCommitters() == null) {
            return null;
        }

        int count = getGitCommitters().intValue();
        EventLog.getInstance().debug("Git committers: %s; Git committers limit: %s",
                count, limit);

        if (count <= limit) {
            return null;
        }

        Date date = computeViolationDeadline(LicenseViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED, null, false,
                    "You have exceeded Git committers limit set up by your %1$s registration key:\n" +
                            "    Up to %4$s Git committers are allowed; %5$s Git committers have been found.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        } else {
            return new LicenseViolation(LicenseViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED, null, true,
                    "You have exceeded Git committers limit set up by your %1$s registration key:\n" +
                            "    Up to %4$s Git committers are allowed; %5$s Git committers have been found.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        }
    }

    /**
     * Looks up a GitLab license only when the key sets a finite users limit. A failed request and
     * an undiscovered installation each get their own violation. Example: a key limit of 50
     * against a GitLab limit of 100 violates; 100 against 50 passes.
     */
    private LicenseViolation checkGitLabUsersLimit() {
        int limit = getLicenseStore().getGitLabUsersLimit(getRepositoryName());
        if (limit < 0 || limit == Integer.MAX_VALUE) {
            return null;
        }

        GitLabLicense license;
        try {
            license = findGitLabLicense();
        } catch (GitLabLicenseException e) {
            return createGitLabRequestFailedViolation(e);
        }
        if (license == null) {
            return createGitLabMissingViolation();
        }

        // The working token and port are stored in the license store before the checks below, so
        // they are kept even when one of those checks reports a violation.
        getLicenseStore().setGitLabToken(license.getPrivateToken());
        getLicenseStore().setGitLabPort(license.getPort());

        Date date = license.getExpirationDate();
        // Expiry is checked before the users limit, so an expired GitLab license reports only its
        // expiry.
        if (!isNotExpired(date)) {
            return createGitLabExpiredViolation(date);
        }

        int count = license.getUsersLimit();
        if (limit < count) {
            return createGitLabUsersLimitViolation(limit, count);
        }

        return null;
    }

    // Tries every known token against every known port until GitLab answers.
    private GitLabLicense findGitLabLicense() throws GitLabLicenseException {
        // A mock license from the system property is used before any lookup. Each request's token
        // is paired with every request's port, including ports from other requests, in list order.
        // The first pair that fetches a license returns it. Null tokens and ports of zero or less
        // are skipped. GitLabLicenseException propagates at once, while LicenseLookupException
        // moves on to the next pair. Null means no pair produced a license.
        GitLabLicense license = createMockGitLabLicense();
        if (license != null) {
            return license;
        }

        // Both loops cast every entry of checks to CheckRequest, so each object added there must
        // be one.
        for (CheckRequest request : (List<CheckRequest>) checks) {
            String token = request.getGitLabToken();
            if (token == null) {
                continue;
            }

            for (CheckRequest portChecker : (List<CheckRequest>) checks) {
                int port = portChecker.getGitLabPort();
                if (port <= 0) {
                    continue;
                }

                try {
                    return getContext().fetchGitLabLicense(token, port);
                } catch (GitLabLicenseException e) {
                    throw e;
                } catch (LicenseLookupException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the property is unset or when anything throws, such as a non-numeric
     * value. Otherwise it builds a license with a fixed token and port that expires one year from
     * now.
     */
    private GitLabLicense createMockGitLabLicense() {
        try {
            String property = System.getProperty(GITLAB_USERS_LIMIT_PROPERTY);
            if (property == null) {
                return null;
            }
            int limit = Math.max(1000000, Integer.parseInt(property));
            Calendar cal = Calendar.getInstance(Locale.US);
            cal.add(Calendar.YEAR, 1);
            GitLabLicense license = new GitLabLicense("private_token", 80, limit, cal.getTime());
            EventLog.getInstance().debug("Using mock GitLab license: %s", license);
            return license;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The exception message fills the ninth placeholder. Both variants tell the user to set the
     * token and port in the config file or pass them to the register command. Only the warning
     * variant adds the countdown and the uninstall hint.
     */
    private LicenseViolation createGitLabRequestFailedViolation(GitLabLicenseException e) {
        Date date = computeViolationDeadline(LicenseViolationType.GITLAB_REQUEST_FAILED);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GITLAB_REQUEST_FAILED, null, false,
                    "%1$s failed to obtain the license key of your GitLab installation:\n" +
                            "\n" +
                            "%9$s\n" +
                            "\n" +
                            "Specify the following %1$s configuration options at %2$s\n" +
                            "and run 'install' command in order to make these changes active:\n" +
                            "    [gitlab]\n" +
                            "        %3$s = <GITLAB_PRIVATE_TOKEN>\n" +
                            "        %4$s = <GITLAB_PORT>\n" +
                            "\n" +
                            "Or run the following command:\n" +
                            "    sudo %5$s register %6$s <GITLAB_PORT> %7$s <GITLAB_PRIVATE_TOKEN> %8$s\n" +
                            "\n" +
                            "You can find your <GITLAB_PRIVATE_TOKEN> at Profile Settings | Account page.\n" +
                            "\n" +
                            getSyncDisabledWarning(date) +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(),
                    getContext().getEnvironment().getConfigFile(), GitLabConfig.PRIVATE_TOKEN.getName(),
                    GitLabConfig.PORT.getName(), getProductInfo().getCommandName(), CliCommand.GITLAB_PORT.getName(),
                    CliCommand.GITLAB_TOKEN.getName(), getContext().getRepositoryRoot(),
                    e.getMessage());
        } else {
            return new LicenseViolation(LicenseViolationType.GITLAB_REQUEST_FAILED, null, true,
                    "%1$s failed to obtain the license key of your GitLab installation:\n" +
                            "\n" +
                            "%9$s\n" +
                            "\n" +
                            "Specify the following %1$s configuration options at %2$s\n" +
                            "and run 'install' command in order to make these changes active:\n" +
                            "    [gitlab]\n" +
                            "        %3$s = <GITLAB_PRIVATE_TOKEN>\n" +
                            "        %4$s = <GITLAB_PORT>\n" +
                            "\n" +
                            "Or run the following command:\n" +
                            "    sudo %5$s register %6$s <GITLAB_PORT> %7$s <GITLAB_PRIVATE_TOKEN> %8$s\n" +
                            "\n" +
                            "You can find your <GITLAB_PRIVATE_TOKEN> at Profile Settings | Account page.\n" +
                            "\n" +
                            getDisabledNotice(),
                    getProductInfo().getProductName(),
                    getContext().getEnvironment().getConfigFile(), GitLabConfig.PRIVATE_TOKEN.getName(),
                    GitLabConfig.PORT.getName(), getProductInfo().getCommandName(), CliCommand.GITLAB_PORT.getName(),
                    CliCommand.GITLAB_TOKEN.getName(), getContext().getRepositoryRoot(),
                    e.getMessage());
        }
    }

    /**
     * Reached when no token-port pair yields a license. It gives the same guidance as the
     * request-failure text, without an error message.
     */
    private LicenseViolation createGitLabMissingViolation() {
        Date date = computeViolationDeadline(LicenseViolationType.GITLAB_INSTALLATION_MISSING);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GITLAB_INSTALLATION_MISSING, null, false,
                    "%1$s failed to discover your GitLab installation which is required by your license key.\n" +
                            "\n" +
                            "Specify the following %1$s configuration options at %2$s\n" +
                            "and run 'install' command in order to make these changes active:\n" +
                            "    [gitlab]\n" +
                            "        %3$s = <GITLAB_PRIVATE_TOKEN>\n" +
                            "        %4$s = <GITLAB_PORT>\n" +
                            "\n" +
                            "Or run the following command:\n" +
                            "    sudo %5$s register %6$s <GITLAB_PORT> %7$s <GITLAB_PRIVATE_TOKEN> %8$s\n" +
                            "\n" +
                            "You can find your <GITLAB_PRIVATE_TOKEN> at Profile Settings | Account page.\n" +
                            "\n" +
                            getSyncDisabledWarning(date) +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(),
                    getContext().getEnvironment().getConfigFile(), GitLabConfig.PRIVATE_TOKEN.getName(),
                    GitLabConfig.PORT.getName(), getProductInfo().getCommandName(), CliCommand.GITLAB_PORT.getName(),
                    CliCommand.GITLAB_TOKEN.getName(), getContext().getRepositoryRoot());
        } else {
            return new LicenseViolation(LicenseViolationType.GITLAB_INSTALLATION_MISSING, null, true,
                    "%1$s failed to discover your GitLab installation which is required by your license key.\n" +
                            "\n" +
                            "Specify the following %1$s configuration options at %2$s\n" +
                            "and run 'install' command in order to make these changes active:\n" +
                            "    [gitlab]\n" +
                            "        %3$s = <GITLAB_PRIVATE_TOKEN>\n" +
                            "        %4$s = <GITLAB_PORT>\n" +
                            "\n" +
                            "Or run the following command:\n" +
                            "    sudo %5$s register %6$s <GITLAB_PORT> %7$s <GITLAB_PRIVATE_TOKEN> %8$s\n" +
                            "\n" +
                            "You can find your <GITLAB_PRIVATE_TOKEN> at Profile Settings | Account page.\n" +
                            "\n" +
                            getDisabledNotice(),
                    getProductInfo().getProductName(),
                    getContext().getEnvironment().getConfigFile(), GitLabConfig.PRIVATE_TOKEN.getName(),
                    GitLabConfig.PORT.getName(), getProductInfo().getCommandName(), CliCommand.GITLAB_PORT.getName(),
                    CliCommand.GITLAB_TOKEN.getName(), getContext().getRepositoryRoot());
        }
    }

    /**
     * The grace period starts at GitLab's own expiration date via computeGraceEnd, not at a
     * recorded violation date.
     */
    private LicenseViolation createGitLabExpiredViolation(Date expiryDate) {
        Date date = computeGraceEnd(expiryDate);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GITLAB_INSTALLATION_EXPIRED, null, false,
                    "Your GitLab license key has expired.\n" +
                            "\n" +
                            getSyncDisabledWarning(date));
        } else {
            return new LicenseViolation(LicenseViolationType.GITLAB_INSTALLATION_MISSING, null, true,
                    "Your GitLab license key has expired.\n" +
                            "\n" +
                            getDisabledNotice());
        }
    }

    /**
     * limit is the key's value and count is the GitLab license's; this is reached only when limit
     * is lower.
     */
    private LicenseViolation createGitLabUsersLimitViolation(int limit, int count) {
        Date date = computeViolationDeadline(LicenseViolationType.GITLAB_USERS_LIMIT_MISMATCH);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.GITLAB_USERS_LIMIT_MISMATCH, null, false,
                    "You have exceeded GitLab users limit set up by your %1$s registration key:\n" +
                            "    expected GitLab users limit set up by your %1$s registration key: %4$s; actual GitLab users limit: %5$s\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        } else {
            return new LicenseViolation(LicenseViolationType.GITLAB_USERS_LIMIT_MISMATCH, null, true,
                    "You have exceeded GitLab users limit set up by your %1$s registration key:\n" +
                            "    expected GitLab users limit set up by your %1$s registration key: %4$s; actual GitLab users limit: %5$s\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    limit, count);
        }
    }

    /**
     * Picks the later of one month ago and the store's creation date, so a store created last week
     * counts authors only since its creation. With no creation date, one month ago is used.
     */
    private Date getAuthorCountDate() {
        Date date = getOneMonthAgo();
        Date trialDate = getLicenseStore().getCreationDate();
        if (trialDate != null && date.after(trialDate)) {
            return date;
        }
        return trialDate != null ? trialDate : date;
    }

    /**
     * A key with no supported id imposes no restriction. Otherwise the id must be among the
     * license store's repository ids.
     */
    private LicenseViolation checkSupportedRepositoryId() {
        RepositoryId id = getLicenseStore().getSupportedRepositoryId(getRepositoryName());
        if (id == null) {
            return null;
        }
        if (getLicenseStore().getRepositoryIds().contains(id)) {
            return null;
        }

        Date date = computeViolationDeadline(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH);
        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH, null, false,
                    "Your %s registration key is not valid for repository at '%s'.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    getProductInfo().getProductName());
        } else {
            return new LicenseViolation(LicenseViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH, null, true,
                    "Your %s registration key is not valid for repository at '%s'.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain(),
                    getProductInfo().getProductName());
        }
    }

    /**
     * With no repository name, the run is always treated as a trial. Example: a trial starting on
     * day 0 ends on day 7. On days 7 and 8 it warns with a countdown to day 9, and from day 9 it
     * blocks.
     */
    private LicenseViolation checkTrialLicense() {
        String name = getRepositoryName();
        if (name != null) {
            if (!getLicenseStore().isTrial(name)) {
                return null;
            }
        }

        Date date = getTrialEndDate();
        if (isNotExpired(date)) {
            return null;
        }

        // The grace end replaces the trial end here, so both the countdown and the blocking
        // decision below refer to it.
        date = addDays(date, TRIAL_GRACE_DAYS);

        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.TRIAL_LICENSE_EXPIRED, null, false,
                    "Your copy of %1$s is not registered for repository at '%2$s'.\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain());
        } else {
            return new LicenseViolation(LicenseViolationType.TRIAL_LICENSE_EXPIRED, null, true,
                    "Your copy of %1$s is not registered for repository at '%2$s'.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain());
        }
    }

    /**
     * Public so callers can test the EAP state on its own; non-EAP builds never report it. The
     * message shows the end of the warning window, while the countdown targets the later blocking
     * date EAP_VALID_DAYS after it.
     */
    public LicenseViolation checkEapBuildExpired() {
        if (!getProductInfo().isEap()) {
            return null;
        }

        Date date = getEapEndDate();
        if (isNotExpired(date)) {
            return null;
        }

        Date expiryDate = addDays(date, EAP_VALID_DAYS);

        if (isNotExpired(expiryDate)) {
            return new LicenseViolation(LicenseViolationType.EAP_BUILD_EXPIRED, null, false,
                    "You are currently using %s %s Early Access build that has expired on %s.\n\n" +
                            "Early Access builds are published solely for evaluation purposes and expire in 3 months after being published.\n\n" +
                            getSyncDisabledWarning(expiryDate) +
                            "You may download newer version of %1$s at http://www.%s/ web site.\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getProductInfo().getVersion(),
                    new SimpleDateFormat(DATE_FORMAT_PATTERN).format(date), getProductInfo().getDomain());
        } else {
            return new LicenseViolation(LicenseViolationType.EAP_BUILD_EXPIRED, null, true,
                    "You are currently using %s %s Early Access build that has expired on %s.\n\n" +
                            "Early Access builds are published solely for evaluation purposes and expire in 3 months after being published.\n\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, download newer version at http://www.%s/ web site.\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getProductInfo().getVersion(),
                    new SimpleDateFormat(DATE_FORMAT_PATTERN).format(date), getProductInfo().getDomain());
        }
    }

    /**
     * A key without an expiration date never violates. Example: a key expiring on day 100 warns
     * from day 100 and blocks from day 128 on a large installation, or from day 114 on a small
     * one.
     */
    private LicenseViolation checkLicenseExpiry() {
        Date date = getLicenseStore().getExpirationDate(getRepositoryName());
        if (date == null) {
            return null;
        }
        if (isNotExpired(date)) {
            return null;
        }

        date = computeGraceEnd(date);

        if (isNotExpired(date)) {
            return new LicenseViolation(LicenseViolationType.LICENSE_EXPIRED, null, false,
                    "Your %1$s registration key for repository at '%2$s' has expired.\n\n" +
                            getSyncDisabledWarning(date) +
                            "Obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n" +
                            "To uninstall %1$s and disable Git/SVN sync use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain());
        } else {
            return new LicenseViolation(LicenseViolationType.LICENSE_EXPIRED, null, true,
                    "Your %1$s registration key for repository at '%2$s' has expired.\n" +
                            getDisabledNotice() +
                            "To continue using %1$s, obtain new registration key at http://%3$s and register this repository with 'register' command;\n" +
                            "registration is free for Open Source, Educational and Startup projects.\n\n" +
                            "To uninstall %1$s use 'uninstall' command.",
                    getProductInfo().getProductName(), getContext().getRepositoryRoot(), getProductInfo().getDomain());
        }
    }

    /**
     * Prefers the date ExpiryDates recorded for this type. With no recorded date, today is used,
     * so each call computes a deadline a full grace period from now.
     */
    private Date resolveViolationDate(LicenseViolationType violationType) {
        ExpiryDates dates = getExpiryDates();
        if (dates != null) {
            Date date = dates.getViolationDate(violationType);
            if (date != null) {
                return date;
            }
        }
        return new Date();
    }

    /**
     * Adds SHORT_GRACE_DAYS for small installations and LONG_GRACE_DAYS otherwise; addDays then
     * cuts the result to midnight.
     */
    private Date computeGraceEnd(Date expiryDate) {
        return addDays(expiryDate, isSmallInstallation() ? SHORT_GRACE_DAYS : LONG_GRACE_DAYS);
    }

    /**
     * Starts from the later of the violation date and the key's registration date, so registering
     * a key after a violation moves the deadline. Example: a violation recorded on day 10 with a
     * key registered on day 15, not small, gives a deadline at midnight of day 43.
     */
    private Date computeViolationDeadline(LicenseViolationType violationType) {
        Date violationDate = resolveViolationDate(violationType);

        Date keyIssued = getLicenseStore().getRegistrationDate();
        int days = isSmallInstallation() ? SHORT_GRACE_DAYS : LONG_GRACE_DAYS;
        Date candidate = keyIssued == null
                ? violationDate
                : violationDate.after(keyIssued) ? violationDate : keyIssued;
        return addDays(candidate, days);
    }

    /**
     * Adds calendar days, then cuts to midnight in the default time zone, so every derived
     * deadline begins at the start of a day.
     */
    private Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        clearTime(cal);
        return cal.getTime();
    }

    /**
     * Small means no repository name, a trial key, or any of the three limits positive and at most
     * its constant. Example: a global limit of 10 is small, but 11 is not unless another limit
     * qualifies. Limits of zero or below are ignored.
     */
    private boolean isSmallInstallation() {
        if (getRepositoryName() == null) {
            return true;
        }

        if (getLicenseStore().isTrial(getRepositoryName())) {
            return true;
        }

        int globalCommitters = getLicenseStore().getGlobalCommittersLimit(getRepositoryName());
        if (globalCommitters > 0 && globalCommitters <= SMALL_GLOBAL_COMMITTERS_LIMIT) {
            return true;
        }
        int gitCommitters = getLicenseStore().getGitCommittersLimit(getRepositoryName());
        if (gitCommitters > 0 && gitCommitters <= SMALL_GIT_COMMITTERS_LIMIT) {
            return true;
        }
        int svnCommitters = getLicenseStore().getSvnCommittersLimit(getRepositoryName());
        if (svnCommitters > 0 && svnCommitters <= SMALL_REPOSITORY_COMMITTERS_LIMIT) {
            return true;
        }

        return false;
    }

    /**
     * Trial end is the start date plus TRIAL_DAYS, cut to midnight.
     */
    public Date getTrialEndDate() {
        return addDays(getTrialStartDate(), TRIAL_DAYS);
    }

    /**
     * EAP end is the resolved build date plus EAP_WARNING_DAYS, cut to midnight.
     */
    public Date getEapEndDate() {
        return addDays(getEapStartDate(), EAP_WARNING_DAYS);
    }

    /**
     * Falls back from the repository's trial start to the store's creation date, then to now. When
     * neither date exists, the trial end is seven days ahead, so no trial violation is reported.
     */
    private Date getTrialStartDate() {
        Date buildDate = null;
        if (getRepositoryName() != null) {
            buildDate = getLicenseStore().getTrialStartDate(getRepositoryName());
        }
        if (buildDate == null) {
            buildDate = getLicenseStore().getCreationDate();
        }
        if (buildDate == null) {
            buildDate = new Date();
        }
        return buildDate;
    }

    private Date getEapStartDate() {
        return resolveBuildDate(getProductInfo(), getLicenseStore());
    }

    /**
     * Static so other code can share the same fallback chain: build date, then the store's
     * creation date, then now. licenseStore is dereferenced only when the build date is null.
     */
    public static Date resolveBuildDate(ProductInfo productInfo, LicenseStore licenseStore) {
        Date date = productInfo.getBuildDate();
        if (date == null) {
            date = licenseStore.getCreationDate();
        }
        if (date == null) {
            date = new Date();
        }
        return date;
    }

    // True when there is no date or the date (day precision) is still after today.
    public static boolean isNotExpired(Date date) {
        // Both sides are cut to midnight in the default time zone, so a date falling anywhere
        // today already counts as expired. Example: a deadline at 23:59 today becomes today's
        // midnight, which equals now's midnight, so before returns false.
        if (date == null) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        Date now = cal.getTime();
        cal.setTime(date);
        clearTime(cal);
        date = cal.getTime();
        return now.before(date);
    }

    /**
     * Empty when sync warnings are off, so the message goes straight to the guidance text.
     */
    private String getDisabledNotice() {
        if (!isShowSyncWarnings()) {
            return "";
        }
        return "Pushes to Git and Git/SVN Sync are DISABLED.\n\n";
    }

    /**
     * The date is also spliced into the message text. Example: a deadline two and a half days
     * ahead gives 3 days via daysUntil. A result of exactly one uses the singular, and zero or
     * less, including past deadlines, prints the TODAY text.
     */
    private String getSyncDisabledWarning(Date date) {
        if (!isShowSyncWarnings()) {
            return "";
        }
        int days = daysUntil(date);
        String d = days == 1 ? "day" : "days";
        return days <= 0
                ? "Pushes to Git and Git/SVN sync will be disabled TODAY.\n\n"
                : ("Pushes to Git and Git/SVN sync will be disabled on " + new SimpleDateFormat(DATE_FORMAT_PATTERN).format(date) + " (in " + days + " " + d + ").\n\n");
    }

    /**
     * Rounds the millisecond difference up to whole days; a null date counts as 0. Example: 36
     * hours ahead gives 1.5, rounded up to 2; 12 hours past gives -0.5, rounded up to 0.
     */
    public static int daysUntil(Date date) {
        if (date == null) {
            return 0;
        }
        long msecs = System.currentTimeMillis();
        return (int) Math.ceil((date.getTime() - msecs) / (24.0 * 60.0 * 60.0 * 1000.0));
    }

    /**
     * Calendar.add clamps the day of month, so the 31st maps to the last day of a shorter previous
     * month. The time is then cut to midnight.
     */
    public static Date getOneMonthAgo() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH, -1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * roll changes only the year field and leaves month and day as they are; the time is then cut
     * to midnight.
     */
    public static Date getPreviousYearDate() {
        Calendar calendar = Calendar.getInstance(Locale.US);

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.roll(Calendar.YEAR, -1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Zeroes the time fields but keeps the calendar's time zone. Every calendar here is created in
     * the default zone, so results are midnights there.
     */
    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
