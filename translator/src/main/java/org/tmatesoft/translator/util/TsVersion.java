/*
 * Holds a program's version and build details as a property map, and falls back to a default for
 * each key that is absent. Instances come from the jar manifest, from a version and build-number
 * pair or packet, or from a properties file in a directory. getAvailableVersion keeps the latest
 * published version in a cache file, refreshes it over HTTP with a conditional request at most
 * about once a day, and writes each download to a temp file before renaming it into place.
 * compareTo orders versions by their numeric base, with "-EAP" or "-RC" stripped, and then by
 * build number; mayUpgradeBinariesTo relies on it. A shared instance lives in a static field
 * guarded by the class lock.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsRepositoryFormat;

public class TsVersion {

    public static final String DEFAULT_PROGRAM_NAME = "subgit";
    private static final String DEFAULT_READABLE_PROGRAM_NAME = "SubGit";
    private static final String DEFAULT_SCRIPT_NAME = "subgit";
    /**
     * This build number also marks a local build: isLocalBuild compares against it, and
     * getAvailableVersion then never downloads.
     */
    private static final String DEFAULT_BUILD_NUMBER = "9999999";
    private static final String DEFAULT_VERSION = "3.0.0-EAP";
    private static final String DEFAULT_BUILD_TIME = "2015-01-03T00:00:00";
    private static final String DEFAULT_HOST = "product-host.example";
    private static final String DEFAULT_ISSUES_TRACKER_URL = "http://issues-tracker.example/";
    private static final String DEFAULT_CODENAME = "'Bobique' EAP";
    private static final String DEFAULT_REGISTRATION_KEY_NAME = "subgit.key";
    private static final String DEFAULT_REPOSITORY_FORMAT = "1";

    /**
     * Keys looked up in the property map; values read from the manifest are found only when its
     * main attributes use these exact names.
     */
    public static final String SCRIPT_NAME_PROPERTY = "Program-Script-Name";
    public static final String PROGRAM_NAME_PROPERTY = "Program-Name";
    public static final String READABLE_PROGRAM_NAME_PROPERTY = "Program-Readable-Name";
    public static final String HOST_PROPERTY = "Program-Host";
    public static final String VERSION_PROPERTY = "Build-Version";
    public static final String BUILD_NUMBER_PROPERTY = "Build-Number";
    public static final String BUILD_TIME_PROPERTY = "Build-Time";
    public static final String ISSUES_TRACKER_URL_PROPERTY = "Issues-Tracker-URL";
    public static final String CODENAME_PROPERTY = "Program-CodeName";
    public static final String REGISTRATION_KEY_NAME_PROPERTY = "Registration-Key-Name";
    public static final String REPOSITORY_FORMAT_PROPERTY = "Repository-Format";

    /**
     * Only these two keys are required by fromProperties; every other key falls back to its
     * default in the getters.
     */
    private static final Collection<String> MANDATORY_PROPERTIES = Arrays.asList(
            VERSION_PROPERTY, BUILD_NUMBER_PROPERTY
    );

    private static final String VERSION_FILE_NAME = ".version";
    private static final String NEW_VERSION_FILE_NAME = ".available_version";
    /**
     * The %s is filled with getProgramHost() in getNewVersionFileUrl.
     */
    private static final String NEW_VERSION_URL = "http://%s/.100/.available_version";

    /**
     * Milliseconds in a day; a cached available-version file no older than this is reused without
     * a network request.
     */
    private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000;

    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The shared instance, read and written only under the TsVersion class lock in getInstance and
     * setInstance.
     */
    private static TsVersion ourVersion;

    /**
     * Returns null when either mandatory key is missing; otherwise the given map itself becomes
     * the instance's backing store.
     */
    @Nullable
    public static TsVersion fromProperties(@NotNull final Properties properties) {
        if (!areAllMandatoryPropertiesPresent(properties)) {
            return null;
        }
        return new TsVersion(properties);
    }

    /**
     * Both mandatory keys are set, so fromProperties cannot return null and the assertion holds;
     * every other getter yields its default.
     */
    @NotNull
    public static TsVersion parse(@NotNull final String versionString, final String buildNumber) {
        final Properties properties = new Properties();
        properties.setProperty(VERSION_PROPERTY, versionString);
        properties.setProperty(BUILD_NUMBER_PROPERTY, buildNumber);

        return GsAssert.assertNotNull(fromProperties(properties));
    }

    private final @NotNull Properties properties;

    private TsVersion(@NotNull final Properties properties) {
        this.properties = properties;
    }

    @NotNull
    public String getReadableProgramName() {
        return getProperty(READABLE_PROGRAM_NAME_PROPERTY, DEFAULT_READABLE_PROGRAM_NAME);
    }

    @NotNull
    public String getProgramName() {
        return getProperty(PROGRAM_NAME_PROPERTY, DEFAULT_PROGRAM_NAME);
    }

    @NotNull
    public String getProgramHost() {
        return getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    @NotNull
    public String getScriptName() {
        return getProperty(SCRIPT_NAME_PROPERTY, DEFAULT_SCRIPT_NAME);
    }

    @NotNull
    public String getVersion() {
        return getProperty(VERSION_PROPERTY, DEFAULT_VERSION);
    }

    @NotNull
    public String getBuildNumber() {
        return getProperty(BUILD_NUMBER_PROPERTY, DEFAULT_BUILD_NUMBER);
    }

    /**
     * Unlike the other getters this can return null, because any failure to parse the stored or
     * default time is swallowed.
     */
    @Nullable
    public Date getBuildTime() {
        final String buildDate = getProperty(BUILD_TIME_PROPERTY, DEFAULT_BUILD_TIME);
        try {
            return new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US).parse(buildDate);
        } catch (Throwable e) {
            return null;
        }
    }

    @NotNull
    public String getIssuesTrackerURL() {
        return getProperty(ISSUES_TRACKER_URL_PROPERTY, DEFAULT_ISSUES_TRACKER_URL);
    }

    @NotNull
    public String getCodeName() {
        return getProperty(CODENAME_PROPERTY, DEFAULT_CODENAME);
    }

    @NotNull
    public String getRegistrationKeyName() {
        return getProperty(REGISTRATION_KEY_NAME_PROPERTY, DEFAULT_REGISTRATION_KEY_NAME);
    }

    @NotNull
    public String getRepositoryFormat() {
        return getProperty(REPOSITORY_FORMAT_PROPERTY, DEFAULT_REPOSITORY_FORMAT);
    }

    @NotNull
    public String getReadableSummary() {
        return String.format("%s version %s (%s) build #%s",
                getReadableProgramName(), getVersion(), getCodeName(), getBuildNumber());
    }

    /**
     * True only when the other version is non-null and strictly newer by compareTo; an equal
     * version gives false.
     */
    public boolean mayUpgradeBinariesTo(@Nullable final TsVersion otherVersion) {
        if (otherVersion == null) {
            return false;
        }
        return compareTo(otherVersion) < 0;
    }

    public boolean isEAP() {
        return getVersion().endsWith("-EAP");
    }

    /**
     * Needs "-RC" after at least one character: "2.1.0-RC2" is RC, but a version starting with
     * "-RC" is not.
     */
    public boolean isRC() {
        return getVersion().indexOf("-RC") > 0;
    }

    /**
     * The packet carries only version and build number; fromPacket reads them back with getItem(1,
     * 0) and getItem(1, 1).
     */
    @NotNull
    public TsPacket asPacket() throws TsException {
        return TsPacket.build("version", null, getVersion(), getBuildNumber());
    }

    /**
     * Stores the whole property map, including any copied manifest attributes, as the
     * installed-version file; write failures surface as TsException.
     */
    public void writeTo(@NotNull final File directory) throws TsException {
        final File versionFile = getVersionFile(directory);
        writeToFile(versionFile, "currently installed version");
    }

    // may try to download latest available version, if file with such version is outdated
    @Nullable
    public TsVersion getAvailableVersion(@NotNull final File directory, boolean download) {
        // Local builds never touch the network, even when the caller asks for a download.
        download &= !isLocalBuild();

        final File versionFile = getNewVersionFile(directory);
        // The cache is reused when it is at most a day old, or at any age when no download is
        // allowed; an unreadable cache falls through.
        if (versionFile.isFile()) {
            final long fileTime = versionFile.lastModified();
            if (System.currentTimeMillis() - fileTime <= ONE_DAY_TIME || !download) {
                final TsVersion version = readFromFile(versionFile);
                if (version != null) {
                    return version;
                }
            }
        }
        if (!download) {
            return null;
        }
        // Passing the cache's modification time lets the server answer 304 when nothing changed;
        // for a missing file lastModified is 0.
        final File newVersion = downloadAvailableVersion(directory, versionFile.lastModified());
        if (newVersion != null) {
            try {
                // The fresh copy replaces the cache by delete then rename; a failure is only
                // logged, and whatever file is present afterwards is read.
                SVNFileUtil.deleteFile(versionFile);
                SVNFileUtil.rename(newVersion, versionFile);
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
            }
            return readFromFile(versionFile);
        }
        return null;
    }

    private boolean isLocalBuild() {
        return DEFAULT_BUILD_NUMBER.equals(getBuildNumber());
    }

    /**
     * Fetches the published properties, or on a 304 re-reads the local cache, and writes the
     * result to a new temp file in the directory for the caller to rename; any failure, including
     * a response missing a mandatory key, is logged and yields null.
     */
    @Nullable
    private File downloadAvailableVersion(@NotNull final File directory, final long lastModified) {
        InputStream is = null;
        try {
            final URL url = new URL(getNewVersionFileUrl());

            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts of 100 ms each keep a slow or unreachable host from
            // stalling the caller.
            connection.setConnectTimeout(100);
            connection.setAllowUserInteraction(false);
            connection.setReadTimeout(100);
            connection.setUseCaches(false);

            connection.setIfModifiedSince(lastModified);

            connection.connect();

            TsVersion version;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // When the server reports no change, the cache is re-read and written to a new
                // file, so the renamed file restarts the one-day window.
                version = readFromFile(getNewVersionFile(directory));
            } else {
                is = new BufferedInputStream(connection.getInputStream());

                final Properties properties = new Properties();
                properties.load(is);

                version = fromProperties(properties);
            }
            if (version == null) {
                return null;
            }

            // The temp file is created in the same directory, so the later rename stays within one
            // directory.
            final File tmpFile = File.createTempFile(".subgit.", VERSION_FILE_NAME, directory);
            version.writeToFile(tmpFile, "latest available version");

            return tmpFile;
        } catch (MalformedURLException e) {
            TsLogger.getLogger().info(e);
            return null;
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            return null;
        } catch (Throwable e) {
            TsLogger.getLogger().info(e);
            return null;
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    @Nullable
    public static TsVersion getCurrentVersion(@NotNull final File directory) throws TsException {
        final File versionFile = getVersionFile(directory);
        return readFromFile(versionFile);
    }

    /**
     * Unlike fromProperties, this accepts a file that lacks the mandatory keys, and the getters
     * then return defaults. An IOException is logged and falls through to the final null return.
     */
    @Nullable
    private static TsVersion readFromFile(@NotNull final File versionFile) {
        if (versionFile.isFile() && versionFile.canRead()) {
            InputStream is = null;
            try {
                is = SVNFileUtil.openFileForReading(versionFile);
                if (is == null) {
                    return null;
                }
                final Properties properties = new Properties();
                properties.load(is);
                return new TsVersion(properties);
            } catch (IOException e) {
                TsLogger.getLogger().info(e);
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
                return null;
            } finally {
                SVNFileUtil.closeFile(is);
            }
        }
        return null;
    }

    /**
     * The comment becomes the header line of the stored properties, prefixed with a space.
     */
    private void writeToFile(@NotNull final File versionFile, @NotNull final String comment) throws TsException {
        OutputStream os = null;
        try {
            os = SVNFileUtil.openFileForWriting(versionFile);
            properties.store(os, " " + comment);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            SVNFileUtil.closeFile(os);
        }
    }

    /**
     * Accepts only a non-null packet named "version" that has both items; the other keys come from
     * this program's manifest through createInstance.
     */
    @NotNull
    public static TsVersion fromPacket(@Nullable final TsPacket packet) throws TsException {
        if (packet != null && "version".equals(packet.getName())) {
            String version = packet.getItem(1, 0);
            if (version == null) {
                throw TsException.create("Unexpected version information in '%s'.", packet);
            }

            String buildNumber = packet.getItem(1, 1);
            if (buildNumber == null) {
                throw TsException.create("Unexpected version information in '%s'.", packet);
            }

            return createInstance(version, buildNumber);
        }

        throw TsException.create("Cannot parse version packet '%s'.", packet);
    }

    /**
     * Starts from freshly loaded manifest properties and overrides only version and build number
     * with the supplied ones.
     */
    @NotNull
    private static TsVersion createInstance(@NotNull final String version, @NotNull final String buildNumber) {
        Properties localProperties = loadProperties();
        localProperties.setProperty(VERSION_PROPERTY, version);
        localProperties.setProperty(BUILD_NUMBER_PROPERTY, buildNumber);
        return new TsVersion(localProperties);
    }


    @NotNull
    private String getProperty(@NotNull final String propertyName, @NotNull final String defaultValue) {
        return properties.getProperty(propertyName, defaultValue);
    }

    /**
     * Loads the manifest lazily, once; the class lock makes concurrent first calls share a single
     * instance.
     */
    @NotNull
    public static TsVersion getInstance() {
        final TsVersion version;
        synchronized (TsVersion.class) {
            if (ourVersion == null) {
                ourVersion = new TsVersion(loadProperties());
            }
            version = ourVersion;
        }
        return version;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance reload it from the
     * manifest.
     */
    public static void setInstance(final TsVersion version) {
        synchronized (TsVersion.class) {
            ourVersion = version;
        }
    }

    /**
     * Never null: an IOException while reading the manifest is logged, and the empty or partly
     * filled map is returned, so getters fall back to defaults.
     */
    @NotNull
    private static Properties loadProperties() {
        final Properties properties = new Properties();
        try {
            loadManifest(properties);
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
        }

        return properties;
    }

    /**
     * Copies each main attribute under the string form of its name, which is what lets the
     * *_PROPERTY keys find them.
     */
    private static void loadManifest(@NotNull final Properties target) throws IOException {
        final Manifest manifest = TsFileUtil.loadTsManifest();
        Attributes attr = manifest.getMainAttributes();
        if (attr != null) {
            for (Object key : attr.keySet()) {
                target.put(key.toString(), attr.get(key));
            }
        }
    }

    /**
     * Cuts from the last "-EAP" or "-RC" onward, checking EAP first: "2.1.0-RC2" gives "2.1.0".
     */
    @NotNull
    private String getBaseVersion() {
        if (isEAP()) {
            return getVersion().substring(0, getVersion().lastIndexOf("-EAP"));
        }
        if (isRC()) {
            return getVersion().substring(0, getVersion().lastIndexOf("-RC"));
        }
        return getVersion();
    }

    /**
     * Orders by parsed base version, with an unparsable base lowest, then by build number. Because
     * the base drops the suffix, "3.0.0-EAP" build 100 and "3.0.0" build 101 differ only in build,
     * so 100 - 101 = -1 and the second is newer.
     */
    public int compareTo(@Nullable final TsVersion version) {
        if (version == null) {
            return 1;
        }

        final ParsedVersion thisVersion = ParsedVersion.parse(getBaseVersion());
        final ParsedVersion otherVersion = ParsedVersion.parse(version.getBaseVersion());

        if (thisVersion == null) {
            return otherVersion == null ? 0 : -1;
        }
        if (otherVersion == null) {
            return 1;
        }

        final int versionComparison = thisVersion.compareTo(otherVersion);

        if (versionComparison != 0) {
            return versionComparison;
        }

        // A non-numeric own build number switches to plain string order, where "99" sorts after
        // "100"; otherwise the two integers are subtracted, and the other's unparsable build
        // counts as -1.
        if (getBuildNumberValue() < 0) {
            // compare build number as string
            if (getBuildNumber() != null) {
                return getBuildNumber().compareTo(version.getBuildNumber());
            } else {
                return -1;
            }
        } else {
            return getBuildNumberValue() - version.getBuildNumberValue();
        }
    }

    /**
     * Yields -1 for any build number that is not a decimal int, such as one with letters or one
     * beyond int range.
     */
    private int getBuildNumberValue() {
        try {
            return Integer.parseInt(getBuildNumber());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Throws IllegalStateException instead of defaulting when the format key holds a non-integer.
     */
    @NotNull
    public TsRepositoryFormat getRepositoryFormatValue() {
        String repositoryFormat = getRepositoryFormat();
        try {
            int repositoryFormatNumber = Integer.parseInt(repositoryFormat);
            return new TsRepositoryFormat(repositoryFormatNumber);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Malformed repository format value: '" + repositoryFormat + "'", e);
        }

    }

    @NotNull
    private String getNewVersionFileUrl() {
        return String.format(NEW_VERSION_URL, getProgramHost());
    }

    public static class ParsedVersion implements Comparable<ParsedVersion> {

        // major dot minor dot maintenance modifier
        private static final Pattern PATTERN = Pattern.compile("(\\p{Digit}+)\\.(\\p{Digit}+)\\.(\\p{Digit}+)(.*)");

        private final int major;
        private final int minor;
        private final int maintenance;
        private final String suffix;

        @Nullable
        private static ParsedVersion parse(@NotNull final String version) {
            final Matcher matcher = PATTERN.matcher(version);
            if (!matcher.matches()) {
                return null;
            }

            // Digits that overflow int, such as a twelve-digit major, end in null here rather than
            // an exception.
            try {
                final int major = Integer.parseInt(matcher.group(1));
                final int minor = Integer.parseInt(matcher.group(2));
                final int maintenance = Integer.parseInt(matcher.group(3));
                final String suffix = matcher.group(4);

                return new ParsedVersion(major, minor, maintenance, suffix);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public ParsedVersion(final int major, final int minor, final int maintenance, final String suffix) {
            this.major = major;
            this.minor = minor;
            this.maintenance = maintenance;
            this.suffix = suffix;
        }

        /**
         * Compares major, minor, then maintenance; when these are equal, an empty suffix ranks
         * above any non-empty one, so 3.0.0 beats 3.0.0-beta, and two non-empty suffixes compare
         * as strings.
         */
        public int compareTo(@Nullable final ParsedVersion o) {
            if (o == null) {
                return 1;
            }
            if (major != o.major) {
                return major - o.major;
            }
            if (minor != o.minor) {
                return minor - o.minor;
            }
            if (maintenance != o.maintenance) {
                return maintenance - o.maintenance;
            }
            if (suffix.compareTo(o.suffix) != 0) {
                if ("".equals(o.suffix) || "".equals(suffix)) {
                    return "".equals(o.suffix) ? -1 : 1;
                }

            }
            return suffix.compareTo(o.suffix);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + maintenance + suffix;
        }

    }

    /**
     * True only if each mandatory key is present; an empty value still counts.
     */
    private static boolean areAllMandatoryPropertiesPresent(@NotNull Properties properties) {
        for (String mandatoryProperty : MANDATORY_PROPERTIES) {
            if (!properties.containsKey(mandatoryProperty)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static File getVersionFile(@NotNull final File directory) {
        return new File(directory, VERSION_FILE_NAME);
    }

    @NotNull
    private static File getNewVersionFile(@NotNull final File directory) {
        return new File(directory, NEW_VERSION_FILE_NAME);
    }

    @Override
    public String toString() {
        return getReadableSummary();
    }
}
