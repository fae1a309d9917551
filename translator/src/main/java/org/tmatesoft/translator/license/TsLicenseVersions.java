/*
 * Describes which product versions a license covers: a major-version ceiling plus a flag that
 * limits the license to EAP builds. parse turns masks such as "2.*.* EAP" or "*" into instances,
 * and isSupported checks a product version string against the stored ceiling, logging through the
 * license host. Integer.MAX_VALUE serves as the "any version" ceiling, which toString prints as
 * "*.*.*". Instances are immutable and are equal when both fields match.
 */
package org.tmatesoft.translator.license;

import org.jetbrains.annotations.NotNull;

public class TsLicenseVersions {

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    public static final TsLicenseVersions ANY_VERSION = new TsLicenseVersions(Integer.MAX_VALUE, false);
    /**
     * The EAP constants have the same ceilings as their non-EAP counterparts, but isSupported
     * rejects non-EAP builds for them.
     */
    public static final TsLicenseVersions ANY_EAP_VERSION = new TsLicenseVersions(Integer.MAX_VALUE, true);
    public static final TsLicenseVersions FIRST_RELEASE = new TsLicenseVersions(1, false);
    public static final TsLicenseVersions FIRST_RELEASE_EAP = new TsLicenseVersions(1, true);
    public static final TsLicenseVersions SECOND_RELEASE_EAP = new TsLicenseVersions(2, true);
    public static final TsLicenseVersions THIRD_RELEASE_EAP = new TsLicenseVersions(3, true);

    // --------------------------------------------------------------------------------------------
    // Public static interface
    // --------------------------------------------------------------------------------------------

    @NotNull
    public static TsLicenseVersions parse(@NotNull String value) {
        // Trimming first keeps surrounding whitespace from hiding a leading "*" or a trailing EAP
        // suffix.
        value = value.trim();

        // Only the exact spellings "EAP" and "eap" count; "Eap" does not. For example, "2.*.* EAP"
        // gives eap = true.
        final boolean eap = value.endsWith("EAP") || value.endsWith("eap");
        // A leading "*" removes the ceiling whatever follows it, so "*.*.* EAP" yields
        // ANY_EAP_VERSION.
        if (value.startsWith("*")) {
            if (eap) {
                return ANY_EAP_VERSION;
            }
            return ANY_VERSION;
        }

        // Example: "3.1.* EAP" gives 3, while "x.1" gives -1.
        int majorVersion = extractMajorVersion(value);
        // A mask with no readable major version falls back to 1, so "abc" equals FIRST_RELEASE.
        if (majorVersion < 0) {
            majorVersion = 1;
        }

        return new TsLicenseVersions(majorVersion, eap);
    }

    /**
     * Returns the leading run of digits as an int, e.g. "12.4.1" gives 12. Returns -1 and logs the
     * exception when there are no leading digits or the digits overflow int.
     */
    private static int extractMajorVersion(@NotNull String value) {
        value = value.trim();

        final StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isDigit(ch)) {
                break;
            }

            buffer.append(ch);
        }

        try {
            // An empty buffer, or more digits than an int can hold, throws NumberFormatException
            // here.
            return Integer.parseInt(buffer.toString());
        } catch(NumberFormatException e) {
            TsLicenseHost.getInstance().logInfo(e, "Failed to parse version mask from '%s'", value);
        }

        return -1;
    }

    // --------------------------------------------------------------------------------------------
    // Instance
    // --------------------------------------------------------------------------------------------

    private final int majorVersion;
    private final boolean eap;

    TsLicenseVersions(int majorVersion, boolean eap) {
        this.majorVersion = majorVersion;
        this.eap = eap;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public boolean isEap() {
        return eap;
    }

    /**
     * The stored major version is an inclusive ceiling. Example: a "2 EAP" license accepts "2.5"
     * with isEAP true, rejects "3.0", and rejects every version when isEAP is false.
     */
    public boolean isSupported(@NotNull String version, boolean isEAP) {
        int majorVersion = extractMajorVersion(version);

        // An EAP-only license refuses release builds before any version comparison, while a
        // non-EAP license also accepts EAP builds.
        if (eap && !isEAP) {
            TsLicenseHost.getInstance().logInfo(null, "License supports only EAP builds: '%s'", toString());
            return false;
        }

        // An unreadable version string counts as 0, which any non-negative ceiling accepts.
        if (majorVersion < 0) {
            majorVersion = 0;
        }

        if (this.majorVersion >= majorVersion) {
            TsLicenseHost.getInstance().logInfo(null, "License supports version: '%s' >= '%s'", toString(), majorVersion);

            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TsLicenseVersions that = (TsLicenseVersions) o;

        if (eap != that.eap) return false;
        if (majorVersion != that.majorVersion) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = majorVersion;
        result = 31 * result + (eap ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Ceilings of 10000 or more, including Integer.MAX_VALUE, print as "*.*.*" with no EAP
        // suffix.
        if (majorVersion >= 10000) {
            return "*.*.*";
        } else {
            final String versionPart = majorVersion >= 10000 ? "*.*.*" : majorVersion + ".*.*";
            final String eapPart = eap ? " EAP" : "";
            return versionPart + eapPart;
        }
    }
}
