/*
 * Checks whether the SVN Mirror add-on is licensed for this Stash instance and keeps each mirrored
 * repository's on-disk state in line with that answer. There are two flows. updateErrorMessage
 * writes or removes a "LICENSE ERROR:" warning in the repository's default error report file,
 * using hasLicense and getLicenseErrorMessage. updateLicenseInfo compares the key registered in
 * the repository with a purchase ID derived from the plugin license, and force-registers a newly
 * signed key when they differ. A Stash TESTING license counts as licensed only when the JVM system
 * property svnmirror.considerTestingLicense is "true". Repository-level failures are logged and
 * swallowed, so neither flow throws TsException.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.stash.StashLicense;
import com.atlassian.stash.license.LicenseService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jgit.lib.ObjectId;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.translator.client.ITsRegisterListener;
import org.tmatesoft.translator.config.TsRepositoryInfo;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.license.TsLicenseKind;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryRegister;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryArea;
import org.tmatesoft.translator.util.TsErrorReport;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class SgLicenseManager {
    private final Logger log;

    private static final String NULL_LICENSE_HASH = "0000000000000000000000000000000000000000";
    private static final String HASH_FUNCTION = "SHA-1";

    private final PluginLicenseManager licenseManager;
    private final LicenseService stashLicenseService;
    private final ApplicationPropertiesService applicationPropertiesService;

    public SgLicenseManager(LicenseService stashLicenseService, ApplicationPropertiesService applicationPropertiesService, PluginLicenseManager licenseManager, SgLoggerFactory loggerFactory) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.licenseManager = licenseManager;
        this.stashLicenseService = stashLicenseService;
        this.log = loggerFactory.getLogger("license");
    }

    /**
     * Returns true straight away for an opted-in TESTING Stash license. Otherwise it requires a
     * plugin license to be present and to carry no LicenseError.
     */
    public boolean hasLicense() {
        StashLicense stashLicense = stashLicenseService.get();
        if (considerTestingLicense() && isTestingLicense(stashLicense)) {
            return true;
        }

        if (!licenseManager.getLicense().isDefined()) {
            return false;

        }

        final PluginLicense license = licenseManager.getLicense().get();
        return !license.getError().isDefined();
    }

    /**
     * Reads the JVM system property on every call, so it can be changed at runtime. Any value
     * other than "true" (ignoring case), or no value at all, disables the testing shortcut.
     */
    private boolean considerTestingLicense() {
        return "true".equalsIgnoreCase(System.getProperty("svnmirror.considerTestingLicense", "false"));
    }

    /**
     * Builds the user-facing text for the current plugin license state, or returns null when a
     * license exists with no error. The trailing %s in notice has no index, so it takes the first
     * argument, addonName. For example, the missing case yields "SVN Mirror Add-on license is
     * missing. Use 'Get License' button to obtain license or to uninstall SVN Mirror Add-on."
     */
    public String getLicenseErrorMessage() {
        final String addonName = "SVN Mirror Add-on";
        final String notice = "Use 'Get License' button to obtain license or to uninstall %s.";
        if (!licenseManager.getLicense().isDefined()) {
            return String.format("%1$s license is missing. " + notice, addonName);
        }

        final PluginLicense license = licenseManager.getLicense().get();
        if (!license.getError().isDefined()) {
            return null;
        }

        final LicenseError error = license.getError().get();
        final StashLicense stashLicense = stashLicenseService.get();

        if (error == LicenseError.EXPIRED) {
            return String.format("Your evaluation license of %1$s has expired. " + notice, addonName);
        } else if (error == LicenseError.TYPE_MISMATCH) {
            // Falls back to COMMERCIAL when Stash reports no license, so the message still names a
            // type.
            final LicenseType type = stashLicense != null ? stashLicense.getLicenseType() : LicenseType.COMMERCIAL;
            return String.format("Your %1$s license does not match the %2$s license on this Stash installation. " +
                    "Please get %2$s license for %1$s and try again.", addonName, type.toString());
        } else if (error == LicenseError.USER_MISMATCH || error == LicenseError.EDITION_MISMATCH) {
            // Example: a Stash license for 50 users and a plugin edition of 25 gives "only
            // licensed for 25 users… requires a license for 50 users". An absent or unlimited
            // Stash license reads "unlimited number of users".
            final String requiredUsers = (stashLicense != null && !stashLicense.isUnlimitedNumberOfUsers()) ?
                    Integer.toString(stashLicense.getMaximumNumberOfUsers()) : "unlimited number of";
            final String licensedUsers = license.isUnlimitedEdition() ? "unlimited number of" : Integer.toString(license.getEdition().get());
            return String.format("Your %1$s is only licensed for %2$s users. " +
                    "Your Stash installation requires a license for %3$s users. " +
                    "Please get a %1$s license for %3$s users and try again.", addonName, licensedUsers, requiredUsers);
        } else if (error == LicenseError.VERSION_MISMATCH) {
            return String.format(" Your license for maintenance of %1$s is not valid for this version of Stash. " +
                    "Please use 'Get License' button to renew your %1$s license.", addonName);
        } else {
            return "Unknown license error: " + error;
        }
    }

    /**
     * When licensed, only a license warning is removed, and other error reports are left alone.
     * When unlicensed, writeErrorMessage adds the message only if no report file exists yet.
     */
    public void updateErrorMessage(Repository r) {
        if (hasLicense() && hasErrorMessage(r)) {
            deleteErrorMessage(r);
        } else if(!hasLicense()) {
            writeErrorMessage(r, getLicenseErrorMessage());
        }
    }

    public void updateLicenseInfo(Repository r) {
        File repositoryPath = applicationPropertiesService.getRepositoryDir(r);
        updateLicenseInfo(repositoryPath);
    }

    /**
     * Detects the repository area on disk, reads its registration info and re-registers only when
     * isPluginLicenseOutDated says the stored key no longer matches. A missing plugin license is
     * passed on as null.
     */
    public void updateLicenseInfo(File repositoryPath) {
        try {
            final ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
            final TsRepository repository = area.createRepository(TsPlatform.createPlatform());
            final TsRepositoryInfo repositoryInfo = repository.readRepositoryInfo();
            final PluginLicense pluginLicense = licenseManager.getLicense().getOrElse((PluginLicense) null);
            if (isPluginLicenseOutDated(repositoryInfo, pluginLicense)) {
                registerPluginLicense(repository, pluginLicense);
            }
        } catch (TsException e) {
            log.info("Failed to update license key information for repository at '" + repositoryPath + "'", e);
            TsLogger.getLogger().info(e);
        }
    }

    /**
     * Decides re-registration. There are five cases. No active key means outdated. No plugin
     * license means outdated unless the active key is a trial. A purchase ID mismatch (ignoring
     * case) means outdated. Otherwise the expiry dates are compared.
     */
    private boolean isPluginLicenseOutDated(TsRepositoryInfo repositoryInfo, PluginLicense pluginLicense) throws TsException {
        final String activeLicenseId = repositoryInfo.getActiveLicenseId();
        if (activeLicenseId == null) {
            return true;
        }
        if (pluginLicense == null) {
            return !repositoryInfo.isTrial(activeLicenseId);
        }
        String expectedPurchaseId = generatePurchaseId(pluginLicense);
        String actualPurchaseId = repositoryInfo.getPurchaseId(activeLicenseId);
        if (!expectedPurchaseId.equalsIgnoreCase(actualPurchaseId)) {
            return true;
        }
        DateTime expiryDate = pluginLicense.getExpiryDate().getOrElse((DateTime) null);
        Date expirationDate = repositoryInfo.getExpirationDate(activeLicenseId);
        if (expiryDate == null && expirationDate == null) {
            return false;
        }
        // Exactly one side has an expiry date, for example a perpetual plugin license against a
        // dated stored key, so they differ.
        if (expiryDate == null ^ expirationDate == null) {
            return true;
        }
        // The stored date was written as midnight after the plugin expiry day (see
        // getDateMidnight). The plugin expiry minus one day at midnight is therefore compared with
        // it. Example: plugin expiry on day D gives a stored value of D+1 midnight, and D−1
        // midnight is not after D+1, so nothing changes. If the plugin expiry moves to D+5, then
        // D+4 midnight is after D+1, so the key is re-registered.
        DateTime expirationDateTime = new DateTime(expirationDate);
        return expiryDate.minusDays(1).toDateMidnight().isAfter(expirationDateTime);
    }

    /**
     * Force-registers the signed key with a no-op listener. A registration failure is logged, not
     * rethrown, so updateLicenseInfo carries on quietly.
     */
    private void registerPluginLicense(TsRepository repository, PluginLicense pluginLicense) throws TsException {
        final TsLicense license = generateLicense(pluginLicense);
        final TsRepositoryRegister register = repository.createRegister();
        register.setListener(ITsRegisterListener.DUMMY);
        register.setLicense(license);
        register.setForce(true);
        try {
            register.run();
        } catch (TsException e) {
            log.info("Failed to register a license key for repository " + repository.getRepositoryDirectory(), e);
            TsLogger.getLogger().info(e);
        }
    }

    /**
     * A null plugin license produces a trial or testing key. Otherwise the organization name, the
     * first contact's email (if any), the derived purchase ID and the expiry date moved to the
     * next midnight are copied into the key, which is then signed.
     */
    private TsLicense generateLicense(PluginLicense pluginLicense) throws TsException {
        if (pluginLicense == null) {
            return generateTrialLicense();
        }

        TsLicense license = new TsLicense();
        license.setUserName(pluginLicense.getOrganization().getName());
        Iterator<Contact> contacts = pluginLicense.getContacts().iterator();
        if (contacts.hasNext()) {
            Contact contact = contacts.next();
            if (contact != null) {
                license.setEmail(contact.getEmail());
            }
        }
        String purchaseId = generatePurchaseId(pluginLicense);
        license.setPurchaseID(purchaseId);
        DateTime expiryDate = pluginLicense.getExpiryDate().getOrElse((DateTime) null);
        if (expiryDate != null) {
            license.setExpirationDate(getDateMidnight(expiryDate).toDate());
        }
        try {
            return license.sign();
        } catch (TsLicenseException e) {
            throw TsException.wrap(e);
        }
    }

    // midnight at the start of the day following the expiry date
    private DateMidnight getDateMidnight(DateTime expiryDate) {
        return expiryDate.plusDays(1).toDateMidnight();
    }

    private boolean isTestingLicense(StashLicense stashLicense) {
        return stashLicense != null && stashLicense.getLicenseType() == LicenseType.TESTING;
    }

    /**
     * Two kinds of key are possible. With an opted-in TESTING Stash license, the key gets an
     * evaluation-kind purchase ID suffixed "-testing" and the Stash license's expiry date, and it
     * is not flagged as trial. Otherwise it is flagged trial with a fixed purchase ID. The user
     * name comes from the JVM user.name property.
     */
    private TsLicense generateTrialLicense() throws TsException {
        TsLicense license = new TsLicense();
        StashLicense stashLicense = stashLicenseService.get();
        if (considerTestingLicense() && isTestingLicense(stashLicense)) {
            license.setPurchaseID(TsLicenseKind.ATLASSIAN_STASH_EVALUATION.getId() + "-" + "testing");
            license.setExpirationDate(stashLicense.getExpiryDate());
        } else {
            license.setTrial(true);
            license.setPurchaseID("Atlassian Stash auto-generated key");
        }
        license.setUserName(System.getProperty("user.name", "Atlassian Stash"));
        try {
            return license.sign();
        } catch (TsLicenseException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Purchase ID is the license kind's ID, a dash, then the hash of the raw license. This exact
     * string is what isPluginLicenseOutDated compares against the stored purchase ID.
     */
    private String generatePurchaseId(PluginLicense pluginLicense) throws TsException {
        final TsLicenseKind licenseKind = pluginLicense.isEvaluation() ? TsLicenseKind.ATLASSIAN_STASH_EVALUATION : TsLicenseKind.ATLASSIAN_STASH;
        return licenseKind.getId() + "-" + computePluginLicenseHash(pluginLicense);
    }

    /**
     * Hashes "PluginLicense:" followed by the raw license text as UTF-8 with SHA-1, then renders
     * the 20-byte digest through JGit ObjectId as 40 lowercase hex characters.
     */
    private String computePluginLicenseHash(PluginLicense pluginLicense) throws TsException {
        if (pluginLicense == null) {
            return NULL_LICENSE_HASH;
        }
        String rawLicense = pluginLicense.getRawLicense();
        if (rawLicense == null) {
            return NULL_LICENSE_HASH;
        }
        final String plainData = "PluginLicense:" + rawLicense;
        byte[] rawData;
        try {
            rawData = plainData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            rawData = plainData.getBytes();
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(HASH_FUNCTION);
        } catch (NoSuchAlgorithmException e) {
            throw TsException.wrap(e);
        }
        digest.update(rawData);
        byte[] rawId = digest.digest();
        ObjectId objectId = ObjectId.fromRaw(rawId);
        return objectId.name();
    }
    /**
     * Writes only when no error report file exists, so an existing report (license-related or not)
     * is never overwritten.
     */
    private void writeErrorMessage(Repository r, String licenseErrorMessage) {
        File repositoryPath = applicationPropertiesService.getRepositoryDir(r);
        try {
            final ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
            final File errorReportPath = area.getDefaultErrorReportFile();
            TsErrorReport errorReport = TsErrorReport.readFrom(errorReportPath);
            if (errorReport == null) {
                final TsErrorReport report = TsErrorReport.createForWarning("LICENSE ERROR:\n" + licenseErrorMessage, false, true);
                report.save(errorReportPath);
            }
        } catch (TsException e) {
            log.info("Failed to update license warning for repository " + r.getName(), e);
            TsLogger.getLogger().info(e);
        }
    }

    /**
     * Deletes the report file only if its description marks it as a license warning. File-deletion
     * errors (GsException) are logged like the repository errors.
     */
    private void deleteErrorMessage(Repository r) {
        final File repositoryPath = applicationPropertiesService.getRepositoryDir(r);
        try {
            ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
            final File errorReportPath = area.getDefaultErrorReportFile();
            final TsErrorReport errorReport = TsErrorReport.readFrom(errorReportPath);
            if (errorReport != null && isLicenseErrorReport(errorReport)) {
                GsFileUtil.deleteFile(errorReportPath);
            }
        } catch (GsException | TsException e) {
            log.info("Failed to remove license warning from repository " + r.getName(), e);
            TsLogger.getLogger().info(e);
        }
    }

    private boolean hasErrorMessage(Repository r) {
        final File repositoryPath = applicationPropertiesService.getRepositoryDir(r);
        try {
            final ITsRepositoryArea area = TsProxyRepositoryArea.detect(repositoryPath);
            final File errorReportPath = area.getDefaultErrorReportFile();
            final TsErrorReport errorReport = TsErrorReport.readFrom(errorReportPath);
            return errorReport != null && isLicenseErrorReport(errorReport);
        } catch (TsException e) {
            log.info("Failed to read license warning for repository " + r.getName(), e);
            TsLogger.getLogger().info(e);
            return false;
        }
    }

    /**
     * The description is trimmed before the prefix test, so leading whitespace is ignored. The
     * newline in the prefix means a bare "LICENSE ERROR:" with an empty message does not match.
     */
    private boolean isLicenseErrorReport(TsErrorReport errorReport) {
        return errorReport != null && errorReport.getDescription().trim().startsWith("LICENSE ERROR:\n");
    }
}
