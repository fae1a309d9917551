/*
 * Wraps a git-style stored configuration, which may be plain, encrypted or signed, and adds at
 * most one included file whose values act as fallbacks. Reads look in the main config first, then
 * the included config, then a caller default. Writes only ever touch the main config. Both load()
 * and save() re-read the include option afterwards, so included values are only visible once one
 * of them has run. Relative paths resolve against a base directory, and compileWithIncludesTo
 * merges both sources into one plain output file.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.license.TsCipher;
import org.tmatesoft.translator.license.TsCipherVersion;
import org.tmatesoft.translator.license.TsSymmetricCipher;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsInvalidConfigSignatureException;
import org.tmatesoft.translator.util.TsInvalidSvnConfigException;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsUserException;

public class TsConfigFile {

    /**
     * Passed as the notNull flag, so callers using it get null for a missing option instead of a
     * missing-option exception.
     */
    private static final boolean NULLABLE = false;
    /**
     * Probe option used only by isWritable; it is written and then removed together with its whole
     * section.
     */
    private static final TsConfigOption READ_WRITE_TEST_OPTION = TsConfigOption.create("test", null, "readWrite");

    /**
     * Millisecond precision with no zone field, so dates are read and written in the JVM's default
     * time zone; getDate and setDate build a fresh SimpleDateFormat per call because that class is
     * not thread-safe.
     */
    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Matches a signature comment: a hash sign, one space, then one alphanumeric word, which is
     * the hex string computeHash produces.
     */
    private static final Pattern SIGNED_LINE_PATTERN = Pattern.compile("^# ([0-9a-zA-Z]+)$");

    /**
     * The include option of the [config] section; its value names the file loaded into
     * includedConfig, and compileWithIncludesTo drops it from merged output.
     */
    private static final TsConfigOption CONFIG_INCLUDE = TsConfigOption.create("config", null, "include");

    // null value indicates that this feature is disabled
    @Nullable
    private static volatile String ourDefaultIncludePath;

    @NotNull
    private final File file;
    @NotNull
    private final File baseDirectoryForPaths;
    @NotNull
    private final StoredConfig config;
    /**
     * Set only when an include file is found and loaded; a later load that finds no include file
     * leaves the earlier value in place.
     */
    @Nullable
    private StoredConfig includedConfig;

    /**
     * Plain-text variant whose reads normalise line endings and whose writes use the system line
     * separator.
     */
    public static TsConfigFile create(@NotNull File file, @NotNull File basicDirectoryForPaths) {
        FileBasedConfig config = new FileBasedConfigWithTrailingEOL(file, FS.DETECTED);
        return new TsConfigFile(file, basicDirectoryForPaths, config);
    }

    /**
     * The whole file body passes through the cipher: encrypted on save and decrypted on load.
     */
    public static TsConfigFile createEncrypted(@NotNull File file, @NotNull File basicDirectoryForPaths) {
        StoredConfig config = new EncryptedFileBasedConfig(file, FS.DETECTED, TsCipherVersion.ENCRYPTED_CONFIG_CIPHER_VERSION);
        return new TsConfigFile(file, basicDirectoryForPaths, config);
    }

    /**
     * Body is stored behind a two-line header whose hash is checked on every load.
     */
    public static TsConfigFile createSigned(@NotNull File file, @NotNull File basicDirectoryForPaths) {
        StoredConfig config = new SignedFileBasedConfig(file, FS.DETECTED);
        return new TsConfigFile(file, basicDirectoryForPaths, config);
    }

    private TsConfigFile(@NotNull File file, @NotNull File baseDirectoryForPaths, @NotNull StoredConfig config) {
        this.file = file;
        this.baseDirectoryForPaths = baseDirectoryForPaths;
        this.config = config;
    }

    @NotNull
    public File getFile() {
        return file;
    }

    /**
     * Each failure kind is routed separately: cipher failures go to handleDecryptionException,
     * signature failures to handleSignatureException, and everything else is wrapped; every
     * handler throws, so the include step only runs after a successful main load.
     */
    public void load() throws TsException {
        try {
            config.load();
        } catch (IOException e) {
            throw TsException.wrap(e);
        } catch (CipherException e) {
            handleDecryptionException(e);
        } catch (SignatureException e) {
            handleSignatureException(e);
        } catch (Exception e) {
            throw TsException.wrap(e);
        }

        // Must follow config.load(), because the include path is read from the freshly loaded main
        // content.
        maybeLoadIncludedFile();
    }

    /**
     * Always throws. A missing padding or algorithm means the JVM's crypto provider cannot run the
     * cipher, so the user gets advice to switch JVM. Any other cause is rethrown wrapped, and is
     * logged with the file name first when it is a security exception.
     */
    private void handleDecryptionException(CipherException e) throws TsException {
        Throwable cause = e.getCause();
        if (!(cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException)) {
            if (cause instanceof GeneralSecurityException) {
                TsLogger.getLogger().info(
                        cause,
                        "Failed to decrypt config file '%s'; skipping encrypted data",
                        getFile());
            }
            throw TsException.wrap(cause);
        } else {
            // JCE support is not guaranteed to be present
            // In that case do not attempt to modify the file
            TsLogger.getLogger().info(cause);
            throw TsException.create("Encryption failed: try to use another Java Virtual Machine");
        }
    }

    /**
     * A cause-less exception comes from a missing or mismatching signature line and becomes
     * TsInvalidConfigSignatureException; one with a cause came from an I/O error while reading or
     * hashing, and that cause is wrapped instead.
     */
    private void handleSignatureException(SignatureException e) throws TsException {
        TsLogger.getLogger().info(e);
        Throwable cause = e.getCause();
        if (cause == null) {
            throw new TsInvalidConfigSignatureException(e.getMessage());
        }
        throw TsException.wrap(cause);
    }

    /**
     * The encrypted variant's toText raises CipherException while saving, and it is unwrapped to
     * its real cause here. The include step then re-reads the include option, so an include path
     * changed through the setters takes effect after saving.
     */
    public void save() throws TsException {
        try {
            config.save();

        } catch (CipherException e) {
            throw TsException.wrap(e.getCause(), "Failed to encrypt file");
        } catch (IOException e) {
            throw TsException.wrap(e);
        }

        maybeLoadIncludedFile();
    }

    /**
     * Replaces the main config's contents in memory only; includedConfig is not re-read here.
     */
    public void fromText(String text) throws TsException {
        try {
            config.fromText(text);
        } catch (Exception e) {
            throw TsException.wrap(e.getCause(), "Failed to load configuration from text");
        }
    }

    private void missingOption(@NotNull TsConfigOption option) throws TsException {
        throw TsUserException.create("Option '%s' is missing in '%s'.", option, getFile());
    }

    /**
     * Regenerates the main config's text with documentation from the resource bundle and parses it
     * back in; the result stays in memory until save().
     */
    public void insertDocumentation() throws TsException {
        TsConfigDocGenerator generator = new TsConfigDocGenerator(config, TsResourceBundle.getInstance());
        String textWithDocs = generator.generate();

        try {
            config.fromText(textWithDocs);
        } catch (Exception e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Merges into a fresh in-memory Config, adds documentation, and writes it through a plain
     * FileBasedConfig, so the output is never encrypted or signed, however this instance was
     * created.
     */
    public void compileWithIncludesTo(@NotNull File outputConfigFile) throws TsException {
        Config config = new Config();
        compileWithIncludesTo(config);

        TsConfigDocGenerator configDocGenerator = new TsConfigDocGenerator(config, TsResourceBundle.getInstance());
        String generatedText = configDocGenerator.generate();

        FileBasedConfig storedConfig = new FileBasedConfig(outputConfigFile, FS.DETECTED);
        try {
            try {
                storedConfig.fromText(generatedText);
            } catch (Exception e) {
                throw TsException.wrap(e);
            }

            storedConfig.save();
        } catch (CipherException e) {
            throw TsException.wrap(e.getCause(), "Failed to encrypt file");
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    @Nullable
    public String getString(@NotNull TsConfigOption option) {
        return getString(option, null);
    }

    /**
     * With notNull true, a value missing from both files throws the user-facing missing-option
     * error.
     */
    public String getString(@NotNull TsConfigOption option, boolean notNull) throws TsException {
        return getString(option, null, notNull);
    }

    /**
     * Logs and swallows any exception; with NULLABLE the missing-option path cannot throw, so null
     * means absent.
     */
    @Nullable
    public String getString(@NotNull TsConfigOption option, @Nullable String defaultValueString) {
        try {
            return getString(option, defaultValueString, NULLABLE);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }

    @Nullable
    public String getString(@NotNull TsConfigOption option, @Nullable String defaultValueString, boolean notNull) throws TsException {
        String value = config.getString(option.getSection().getName(), option.getSubsection(), option.getOptionName());
        if (value != null) {
            return value;
        }
        if (includedConfig != null) {
            String includedConfigValue = includedConfig.getString(option.getSection().getName(), option.getSubsection(), option.getOptionName());
            if (includedConfigValue != null) {
                return includedConfigValue;
            }
        }
        if (defaultValueString != null) {
            return defaultValueString;
        }
        if (notNull) {
            missingOption(option);
        }
        return null;
    }

    /**
     * Unlike getString, values from both files are concatenated rather than chosen: main first,
     * then included. Each value is trimmed and nulls are dropped. For example, main [a, b] and
     * include [c] give [a, b, c]. The result is a new ArrayList that callers may change.
     */
    @NotNull
    public List<String> getStringList(@NotNull TsConfigOption option) {
        List<String> stringList = new ArrayList<String>();
        String[] values = config.getStringList(option.getSection().getName(), option.getSubsection(), option.getOptionName());
        if (values != null && values.length != 0) {
            stringList.addAll(createStringList(values));
        }
        if (includedConfig != null) {
            String[] includedValues = includedConfig.getStringList(option.getSection().getName(), option.getSubsection(), option.getOptionName());
            if (includedValues != null && includedValues.length != 0) {
                stringList.addAll(createStringList(includedValues));
            }
        }
        return stringList;
    }

    @Nullable
    public File getFile(@NotNull TsConfigOption option) {
        try {
            return getFile(option, NULLABLE);
        } catch (TsException e) {
            TsLogger.getLogger().info(e);
            return null;
        }
    }

    @Nullable
    public File getFile(@NotNull TsConfigOption option, boolean notNull) throws TsException {
        return getFile(option, null, notNull);
    }

    /**
     * A default value goes through the same path resolution as a configured one. Relative values
     * are joined to the base directory, not the working directory; for example, "logs" with base B
     * gives B/logs, while an absolute value is returned unchanged.
     */
    @Nullable
    public File getFile(@NotNull TsConfigOption option, @Nullable String defaultValueString, boolean notNull) throws TsException {
        String stringValue = getString(option, defaultValueString, notNull);
        if (stringValue == null) {
            return null;
        }

        File path = new File(stringValue);
        if (path.isAbsolute()) {
            return path;
        }

        return new File(getBaseDirectoryForPaths(), stringValue);
    }

    /**
     * The command line is interpreted relative to the base directory, so program paths in it
     * resolve the same way as file options.
     */
    @Nullable
    public TsProgramDefinition getProgramDefinition(@NotNull TsConfigOption option) {
        String stringValue;
        try {
            stringValue = getString(option, null, NULLABLE);
        } catch (TsException e) {
            return null;
        }
        if (stringValue == null) {
            return null;
        }

        return TsProgramDefinition.fromCommandLine(stringValue, getBaseDirectoryForPaths());
    }

    /**
     * Takes the merged list from both files; entries for which fromCommandLine returns null are
     * silently left out.
     */
    @NotNull
    public List<TsProgramDefinition> getProgramDefinitionList(@NotNull TsConfigOption option) {
        List<String> stringValues = getStringList(option);
        
        List<TsProgramDefinition> programDefinitions = new ArrayList<TsProgramDefinition>();

        for (String stringValue : stringValues) {
            TsProgramDefinition programDefinition = TsProgramDefinition.fromCommandLine(stringValue, getBaseDirectoryForPaths());
            if (programDefinition != null) {
                programDefinitions.add(programDefinition);
            }
        }

        return programDefinitions;
    }

    /**
     * Each entry from both files is resolved like getFile: absolute paths are kept, relative ones
     * are joined to the base directory.
     */
    @NotNull
    public List<File> getFileList(@NotNull TsConfigOption option) {
        List<String> paths = getStringList(option);
        List<File> files = new ArrayList<File>();

        for (String path : paths) {
            File file = new File(path);
            if (file.isAbsolute()) {
                files.add(file);
            } else {
                files.add(new File(getBaseDirectoryForPaths(), path));
            }
        }

        return files;
    }

    /**
     * The notNull flag behaves as in getString; text that does not parse as an encoded SVN URL
     * becomes TsInvalidSvnConfigException.
     */
    @Nullable
    public GsSvnUrl getSvnUrl(@NotNull TsConfigOption option, boolean notNull) throws TsException {
        String stringValue = getString(option, notNull);
        if (stringValue == null) {
            return null;
        }

        try {
            return GsSvnUrl.parseURIEncoded(stringValue);
        } catch (GsFormatException e) {
            throw TsInvalidSvnConfigException.wrap(e);
        }
    }

    /**
     * containsOption decides which file answers, because getInt itself returns the default for an
     * absent key and would hide the included value. A present but unparsable main value returns
     * defaultValue and does not fall back to the include; for example, main "abc", include 5 and
     * default 1 give 1.
     */
    public int getInt(@NotNull TsConfigOption option, int defaultValue) {
        try {
            if (containsOption(config, option)) {
                return config.getInt(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getInt(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);

        } catch (ConfigIllegalValueException e) {
            return defaultValue;
        }
    }

    /**
     * Same lookup rule as getInt: the main file answers whenever it names the option, and an
     * unparsable value yields defaultValue.
     */
    public boolean getBoolean(@NotNull TsConfigOption option, boolean defaultValue) {
        try {
            if (containsOption(config, option)) {
                return config.getBoolean(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getBoolean(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);

        } catch (ConfigIllegalValueException e) {
            return defaultValue;
        }
    }

    /**
     * Same lookup rule as getInt, for long values.
     */
    public long getLong(@NotNull TsConfigOption option, long defaultValue) {
        try {
            if (containsOption(config, option)) {
                return config.getLong(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getLong(option.getSection().getName(), option.getSubsection(), option.getOptionName(), defaultValue);

        } catch (ConfigIllegalValueException e) {
            return defaultValue;
        }
    }

    /**
     * Affects only the main config, so a value the included file still holds stays visible to the
     * getters.
     */
    public void unset(@NotNull TsConfigOption option) {
        config.unset(option.getSection().getName(), option.getSubsection(), option.getOptionName());
    }

    public void unsetSection(@NotNull TsConfigSection section, @Nullable String subsection) {
        config.unsetSection(section.getName(), subsection);
    }

    /**
     * This setter and the others below write only to the main config; the included file is never
     * modified.
     */
    public void setInt(@NotNull TsConfigOption option, int value) {
        config.setInt(option.getSection().getName(), option.getSubsection(), option.getOptionName(), value);
    }

    public void setBoolean(@NotNull TsConfigOption option, boolean value) {
        config.setBoolean(option.getSection().getName(), option.getSubsection(), option.getOptionName(), value);
    }

    public void setString(@NotNull TsConfigOption option, String value) {
        config.setString(option.getSection()
                .getName(), option.getSubsection(), option.getOptionName(), value);
    }

    public void setStringList(@NotNull TsConfigOption option, @NotNull List<String> list) {
        config.setStringList(option.getSection().getName(), option.getSubsection(), option.getOptionName(), list);
    }

    public void setLong(TsConfigOption option, long value) {
        config.setLong(option.getSection().getName(), option.getSubsection(), option.getOptionName(), value);
    }

    /**
     * Starts from the merged list, so values that came from the included file are copied into the
     * main file along with the new value.
     */
    public void addString(@NotNull TsConfigOption option, @NotNull String value) {
        List<String> oldList = getStringList(option);
        List<String> newList = new ArrayList<String>(oldList);

        newList.add(value);
        setStringList(option, newList);
    }

    /**
     * Drops every entry equal to value, and compares the trimmed values that getStringList
     * returns. The merged remainder, including values from the included file, is written to the
     * main config.
     */
    public void removeString(@NotNull TsConfigOption option, @NotNull String value) {
        List<String> oldList = getStringList(option);
        List<String> newList = new ArrayList<String>();

        for (String oldValue : oldList) {
            if (!oldValue.equals(value)) {
                newList.add(oldValue);
            }
        }

        setStringList(option, newList);
    }

    /**
     * Stored with forward slashes, so the same value reads back on any platform.
     */
    public void setFileAbsolute(@NotNull TsConfigOption option, @NotNull File file) {
        setString(option, file.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    /**
     * Falls back to an absolute path when the file is not under the base directory. For example,
     * base B with file B/x/y stores "x/y".
     */
    public void setFileTryRelative(@NotNull TsConfigOption option, File file) {
        String relativePath = getRelativePath(file);
        if (relativePath == null) {
            setFileAbsolute(option, file);
        } else {
            setString(option, relativePath.replace(File.separatorChar, '/'));
        }
    }

    public void setSvnUrl(@NotNull TsConfigOption option, @NotNull GsSvnUrl url) {
        setString(option, url.toString());
    }

    /**
     * Union of both files' sections with duplicates removed; main sections come first in their own
     * order, then sections found only in the include.
     */
    @NotNull
    public Set<String> getSections() {
        Set<String> sections = config.getSections();
        if (sections == null) {
            return Collections.emptySet();
        }
        if (includedConfig == null) {
            return sections;
        }
        Set<String> includedSections = includedConfig.getSections();
        if (includedSections == null) {
            return sections;
        }

        Set<String> allSections = new LinkedHashSet<String>();
        allSections.addAll(sections);
        allSections.addAll(includedSections);

        return allSections;
    }

    /**
     * The merged order follows where the first [config] section sits in the main file. If it comes
     * before the requested section, included subsections are listed first; otherwise they come
     * last. For example, sections [config, svn] give included-first for svn, while [svn, config]
     * or no [config] at all give included-last. Duplicates keep their first position.
     */
    @NotNull
    public List<String> getSubsections(@NotNull TsConfigSection section) {
        LinkedHashSet<String> allSubsections = new LinkedHashSet<String>();

        Set<String> sections = config.getSections();
        boolean includedFirst = false;
        boolean sectionFound = false;
        // The scan stops at the first [config] section, so later occurrences of either section do
        // not change the order.
        for (String sectionName : sections) {
            // completely ignore the situation when both [config] and non-[config] sections are defined
            if (CONFIG_INCLUDE.getSection().getName().equals(sectionName)) {
                includedFirst = !sectionFound;
                break;
            } else if (section.getName().equals(sectionName)) {
                sectionFound = true;
            }
        }

        Set<String> includedSubsections = includedConfig == null
                ? null
                : includedConfig.getSubsections(section.getName());

        if (includedFirst && includedSubsections != null) {
            allSubsections.addAll(includedSubsections);
        }

        Set<String> subsections = config.getSubsections(section.getName());
        if (subsections != null) {
            allSubsections.addAll(subsections);
        }

        if (!includedFirst && includedSubsections != null) {
            allSubsections.addAll(includedSubsections);
        }

        return new ArrayList<String>(allSubsections);
    }

    /**
     * Main options are listed before included ones; the LinkedHashSet keeps first-insertion order.
     */
    @NotNull
    public Set<TsConfigOption> getAvailableOptions(@NotNull TsConfigSection section, @Nullable String subsection) {
        Set<TsConfigOption> options = new LinkedHashSet<TsConfigOption>();

        Set<String> names = config.getNames(section.getName(), subsection);
        if (names != null) {
            for (String name : names) {
                TsConfigOption option = TsConfigOption.create(section.getName(), subsection, name);
                options.add(option);
            }
        }

        if (includedConfig != null) {
            Set<String> includedNames = includedConfig.getNames(section.getName(), subsection);
            if (includedNames != null) {
                for (String includedName : includedNames) {
                    TsConfigOption includedOption = TsConfigOption.create(section, subsection, includedName);
                    options.add(includedOption);
                }
            }
        }

        return options;
    }

    /**
     * The value is split like a shell command line and empty tokens are dropped; a missing value
     * or no tokens gives an immutable empty list.
     */
    @NotNull
    public List<String> getJavaOptions(@NotNull TsConfigOption option) {
        String javaOptionsValue = getString(option);
        if (javaOptionsValue == null) {
            return Collections.emptyList();
        }
        List<String> tokens = TsCommandLine.tokenizeCommandLine(javaOptionsValue);
        if (tokens.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> javaOptions = new ArrayList<String>();
        for (String javaOption : tokens) {
            if (javaOption != null && !"".equals(javaOption)) {
                javaOptions.add(javaOption);
            }
        }
        return Collections.unmodifiableList(javaOptions);
    }

    /**
     * A value in the wrong format is wrapped in TsException rather than returned as null.
     */
    @Nullable
    public Date getDate(TsConfigOption option) throws TsException {
        String dateString = getString(option, null, NULLABLE);
        if (dateString == null) {
            return null;
        }

        try {
            return new SimpleDateFormat(DATE_FORMAT_STRING).parse(dateString);
        } catch (ParseException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * A null date removes the option instead of storing an empty string.
     */
    public void setDate(TsConfigOption option, @Nullable Date date) {
        if (date == null) {
            unset(option);
        } else {
            String dateValue = new SimpleDateFormat(DATE_FORMAT_STRING).format(date);
            setString(option, dateValue);
        }
    }

    /**
     * Probes with a separate instance of the same kind, so this object's in-memory state,
     * including unsaved edits, is untouched. It rewrites the file on disk twice, so the file is
     * re-serialised by that kind (line endings, encryption or signature). Any failure to load or
     * save answers false.
     */
    public boolean isWritable() {
        TsConfigFile tmpConfigFile;
        if (config instanceof EncryptedFileBasedConfig) {
            tmpConfigFile = createEncrypted(getFile(), getBaseDirectoryForPaths());
        } else if (config instanceof SignedFileBasedConfig) {
            tmpConfigFile = createSigned(getFile(), getBaseDirectoryForPaths());
        } else {
            tmpConfigFile = create(getFile(), getBaseDirectoryForPaths());
        }

        String randomString;
        try {
            // A UUID keeps the probe value distinct; a random long is the fallback if UUID
            // generation fails.
            randomString = SVNUUIDGenerator.generateUUIDString();
        } catch (SVNException e) {
            randomString = String.valueOf(new Random().nextLong());
        }

        try {
            tmpConfigFile.load();
            tmpConfigFile.setString(READ_WRITE_TEST_OPTION, randomString);
            tmpConfigFile.save();
            tmpConfigFile.unset(READ_WRITE_TEST_OPTION);
            // Also removing the section keeps the probe from leaving an empty [test] header in the
            // file.
            tmpConfigFile.unsetSection(READ_WRITE_TEST_OPTION.getSection(), null);
            tmpConfigFile.save();

            return true;
        } catch (TsException e) {
            return false;
        }
    }

    @NotNull
    public File getBaseDirectoryForPaths() {
        return baseDirectoryForPaths;
    }

    /**
     * Both paths are made absolute and slash-normalised before comparing, so mixed separators
     * still match; null means the file is outside the base directory.
     */
    @Nullable
    private String getRelativePath(@NotNull File file) {
        File basicDirectoryForPaths = getBaseDirectoryForPaths();

        String basicPath = basicDirectoryForPaths.getAbsolutePath().replace(File.separatorChar, '/');
        String filePath = file.getAbsolutePath().replace(File.separatorChar, '/');

        if (!SVNPathUtil.isAncestor(basicPath, filePath)) {
            return null;
        }

        return SVNPathUtil.getRelativePath(basicPath, filePath);
    }

    /**
     * Section order: the included sections are inserted just before the first [config] section of
     * the main file, or appended at the end if there is none. In each section the unnamed
     * subsection comes first, then included subsections, then main ones. For each subsection whose
     * names the main config returns, included options are copied first, and main options then
     * replace them. Known multi-valued options are the exception: included values are placed in
     * front. For example, included [x] and main [y] give [x, y], while for a single-valued option
     * main wins.
     */
    protected void compileWithIncludesTo(@NotNull Config outputConfig) {
        Set<String> allSections = new LinkedHashSet<String>();

        boolean includedConfigAdded = false;

        Set<String> sections = config.getSections();
        if (sections != null) {
            for (String section : sections) {
                // Only the first [config] section triggers the insertion; includedConfigAdded
                // stops it from repeating.
                if (CONFIG_INCLUDE.getSection().getName().equals(section) && includedConfig != null && !includedConfigAdded) {
                    Set<String> includedSections = includedConfig.getSections();

                    // all sections from included config should be processed before this first [config] section
                    if (includedSections != null) {
                        allSections.addAll(includedSections);
                    }

                    includedConfigAdded = true;
                }

                allSections.add(section);
            }
        }

        // if [config] section is not found in the original file

        if (!includedConfigAdded && includedConfig != null) {

            // then just put all sections from included config at the end

            Set<String> includedSections = includedConfig.getSections();
            if (includedSections != null) {
                allSections.addAll(includedSections);
            }
        }

        // process all sections obtained from all config files

        for (String section : allSections) {
            Set<String> allSubsections = new LinkedHashSet<String>();

            // using <null> for "no-name" section that is [section]
            allSubsections.add(null);

            if (includedConfig != null) {
                Set<String> includedSubsections = includedConfig.getSubsections(section);
                if (includedSubsections != null) {
                    allSubsections.addAll(includedSubsections);
                }
            }

            Set<String> subsections = config.getSubsections(section);
            if (subsections != null) {
                allSubsections.addAll(subsections);
            }

            // process all subsections obtained immediately from this SECTION in all config files

            for (String subsection : allSubsections) {
                Set<String> names = config.getNames(section, subsection);

                if (names != null) {
                    // first, copy all options from the included file

                    if (includedConfig != null) {
                        Set<String> includedNames = includedConfig.getNames(section, subsection);

                        // Included options are written first so that main values overwrite them
                        // below.
                        for (String includedName : includedNames) {
                            String[] list = includedConfig.getStringList(section, subsection, includedName);

                            if (list != null && list.length > 0) {
                                outputConfig.setStringList(section, subsection, includedName, Arrays.asList(list));
                            }
                        }
                    }

                    // second, process all options of this SUBSECTION from the original file

                    for (String name : names) {

                        // skipping all [config] include options

                        if (CONFIG_INCLUDE.getSection().getName().equals(section) && CONFIG_INCLUDE.getOptionName().equals(name)) {
                            // The include option itself is not copied; otherwise the merged file
                            // would include the same file again.
                            continue;
                        }

                        String[] list = config.getStringList(section, subsection, name);
                        if (list != null && list.length > 0) {
                            List<String> values = new ArrayList<String>(Arrays.asList(list));

                            // Reads back what the included copy step may already have written,
                            // which is the only source of includedValues here.
                            String[] includedValues = outputConfig.getStringList(section, subsection, name);
                            TsConfigOption knownOption = TsConfigOption.findOption(section, subsection, name);

                            // if option is known and allows multiple values then include values from both configs

                            if (knownOption != null && knownOption.allowsMultipleValues() && includedValues != null && includedValues.length > 0) {
                                // Inserted at index 0, so included values come before the main
                                // file's values in the merged list.
                                values.addAll(0, Arrays.asList(includedValues));
                            }

                            outputConfig.setStringList(section, subsection, name, values);
                        }
                    }
                }
            }
        }
    }

    @NotNull
    private static List<String> createStringList(@NotNull String[] values) {
        List<String> result = new ArrayList<String>(values.length);
        for (String value : values) {
            if (value != null) {
                result.add(value.trim());
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Checks whether the key is named in that config at all, not its value, so a present but
     * invalid value still counts as present.
     */
    private static boolean containsOption(@NotNull StoredConfig config, @NotNull TsConfigOption option) {
        Set<String> names = config.getNames(option.getSection().getName(), option.getSubsection());
        return names != null && names.contains(option.getOptionName());
    }

    @Nullable
    private StoredConfig maybeLoadIncludedFile() throws TsException {
        List<File> includedFiles = getFileList(CONFIG_INCLUDE);
        if (includedFiles.isEmpty() && getDefaultIncludePath() != null) {
            File includeFile = new File(getBaseDirectoryForPaths(), getDefaultIncludePath());
            // Adding is allowed because getFileList returns a new ArrayList.
            includedFiles.add(includeFile);
        } else if (includedFiles.size() > 1) {
            throw TsException.create("Only one '%s' option is allowed in [%s] section of '%s' config", CONFIG_INCLUDE.getOptionName(), CONFIG_INCLUDE.getSection(), getFile());
        }

        File includedFile = includedFiles.size() == 0 ? null : includedFiles.get(0);

        if (includedFile != null && !includedFile.getAbsoluteFile().equals(getFile().getAbsoluteFile())) {
            StoredConfig includedConfig = new FileBasedConfigWithTrailingEOL(includedFile, FS.DETECTED);

            try {
                includedConfig.load();
            } catch (IOException e) {
                throw TsException.wrap(e);
            } catch (CipherException e) {
                handleDecryptionException(e);
            } catch (SignatureException e) {
                handleSignatureException(e);
            } catch (Exception e) {
                throw TsException.wrap(e);
            }
            this.includedConfig = includedConfig;
        }

        return null;
    }

    /**
     * Affects every instance on its next load or save; the path is joined to each instance's own
     * base directory.
     */
    public static void setDefaultIncludePath(String path) {
        ourDefaultIncludePath = path;
    }

    public static String getDefaultIncludePath() {
        return ourDefaultIncludePath;
    }

    /**
     * Whole-file encryption around the plain config text. Failures surface as CipherException
     * because the overridden methods cannot throw checked exceptions.
     */
    private static class EncryptedFileBasedConfig extends FileBasedConfig {

        @NotNull
        private final TsCipherVersion cipherVersion;

        public EncryptedFileBasedConfig(File cfgLocation, FS fs, TsCipherVersion cipherVersion) {
            super(cfgLocation, fs);
            this.cipherVersion = cipherVersion;
        }

        @Override
        public String toText() {
            String plainText = super.toText();
            // Always encrypts with the version chosen at construction.
            TsCipher cipher = TsCipher.createEncryptMode(cipherVersion, TsSymmetricCipher.DEFAULT);

            try {
                return cipher.encrypt(plainText);
            } catch (Throwable th) {
                throw new CipherException("Failed to encrypt registration data", th);
            }
        }

        @Override
        public void fromText(String encryptedText) {
            TsCipher cipher = TsCipher.createDecryptMode();

            try {
                // Accepts any version in the list, so a file written with any listed cipher
                // version still loads; only the plaintext is parsed.
                String plainText = cipher.decrypt(encryptedText, TsCipherVersion.ALL_ENCRYPTED_CONFIG_CIPHER_VERSIONS);
                super.fromText(plainText);
            } catch (Throwable th) {
                throw new CipherException("Failed to decrypt registration data", th);
            }
        }

    }

    /**
     * File layout is a warning comment, then a "# <hash>" line, then the config text. Reading
     * checks the hash over everything after the signature line.
     */
    private static class SignedFileBasedConfig extends FileBasedConfig {

        private SignedFileBasedConfig(File cfgLocation, FS fs) {
            super(cfgLocation, fs);
        }

        @Override
        public String toText() {
            String text = super.toText();
            String hash = computeHash(text);
            StringBuilder buffer = new StringBuilder();

            // A fixed newline, not the system separator, so the header is identical on every
            // platform.
            String lineSeparator = "\n";

            // header
            buffer.append("# PLEASE DO NOT MODIFY THIS FILE!");
            buffer.append(lineSeparator);
            buffer.append("# ");
            buffer.append(hash);
            buffer.append(lineSeparator);

            // content
            buffer.append(text);

            return buffer.toString();
        }

        /**
         * Any failure raises an unchecked exception: a missing or wrong hash or an I/O error gives
         * SignatureException, and a parse error gives InvalidOptionException.
         */
        @Override
        public void fromText(String text) {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            StringBuilder actualTextBuffer = new StringBuilder();

            String expectedHash = null;
            try {
                expectedHash = readSignedConfig(reader, actualTextBuffer);
            } catch (IOException e) {
                throw new SignatureException(e.getMessage(), e);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }

            if (expectedHash == null) {
                throw new SignatureException("Missing signature line");
            }

            String actualText = actualTextBuffer.toString();
            String actualHash = computeHash(actualText);

            if (!expectedHash.equals(actualHash)) {
                throw new SignatureException("Invalid file signature");
            }

            try {
                super.fromText(actualText);
            } catch (Exception e) {
                throw new InvalidOptionException(e.getMessage(), e);
            }
        }

        /**
         * Comment lines before the signature are skipped, and a non-comment line there is an
         * error. The first comment line that matches the signature pattern supplies the hash, so a
         * one-word comment placed earlier would be taken as the hash. appendLine is fixed before
         * extraction, so the signature line itself is excluded from the hashed text.
         */
        private String readSignedConfig(BufferedReader reader, StringBuilder text) throws IOException {
            String lineSeparator = "\n";
            String hash = null;
            String line;

            while ((line = reader.readLine()) != null) {
                if (!isComment(line)) {
                    if (hash == null) {
                        throw new SignatureException("Missing signature line");
                    }
                }

                boolean appendLine = hash != null;
                if (hash == null) {
                    hash = extractHash(line);
                }

                if (appendLine) {
                    text.append(line);
                    text.append(lineSeparator);
                }
            }

            return hash;
        }

        private boolean isComment(@NotNull String line) {
            return line.startsWith("#");
        }

        @Nullable
        private String extractHash(@NotNull String line) {
            line = line.trim();

            Matcher matcher = SIGNED_LINE_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1);
            }

            return null;
        }

        /**
         * Each non-blank trimmed line is fed as the salt bytes, the UTF-8 line, the line
         * XOR-folded with the salt, and a newline. Blank lines are skipped and do not advance the
         * index, so changes to whitespace or blank lines leave the hash unchanged. The final
         * digest is hashed once more and rendered as hex through ObjectId.
         */
        private String computeHash(String text) {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            MessageDigest digest = Constants.newMessageDigest();

            try {
                String line;
                int i = 0;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.length() == 0) {
                        continue;
                    }

                    // The index is taken modulo 128 so it fits a non-negative byte; for example,
                    // the line with index 130 uses salt 2.
                    byte[] rawSalt = new byte[]{(byte) (i % 128), ':', ' '};
                    byte[] rawLine = line.getBytes("UTF-8");

                    digest.update(rawSalt);
                    digest.update(rawLine);

                    // Must come after rawLine is digested, because xor overwrites rawLine in
                    // place.
                    digest.update(xor(rawLine, rawSalt));
                    digest.update((byte) '\n');

                    i++;
                }
            } catch (IOException e) {
                throw new SignatureException(e.getMessage(), e);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }

            byte[] rawDigest = digest.digest();
            digest.reset();
            digest.update(rawDigest);
            byte[] rawHash = digest.digest();

            return ObjectId.fromRaw(rawHash).name();
        }

        /**
         * XORs every salt byte into each data byte, which equals XOR with one combined byte; the
         * result is written into data itself.
         */
        private static byte[] xor(byte[] data, byte[] salt) {
            for (int i = 0; i < data.length; i++) {
                for (byte b : salt) {
                    data[i] ^= b;
                }
            }
            return data;
        }

    }

    /**
     * Unchecked so it can pass through overridden toText and fromText; load and save translate it
     * into TsException.
     */
    private static class CipherException extends RuntimeException {

        private CipherException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Unchecked for the same reason; handleSignatureException decides by whether a cause is set.
     */
    private static class SignatureException extends RuntimeException {

        private SignatureException(String message, Throwable cause) {
            super(message, cause);
        }

        private SignatureException(String message) {
            super(message);
        }

    }

    /**
     * Wraps parse errors from fromText; load and save catch it only through their general
     * Exception branch.
     */
    private static class InvalidOptionException extends RuntimeException {

        private InvalidOptionException(String message, Throwable cause) {
            super(message, cause);
        }

        private InvalidOptionException(String message) {
            super(message);
        }

    }

    private static final class FileBasedConfigWithTrailingEOL extends FileBasedConfig {

        public FileBasedConfigWithTrailingEOL(File cfgLocation, FS fs) {
            super(cfgLocation, fs);
        }

        /**
         * Normalizes line endings to '\n' and makes sure the text ends with an EOL,
         * then delegates to the parent to parse it.
         */
        @Override
        public void fromText(String text) {
            if (text != null && text.length() > 0) {
                // Windows pairs are replaced before lone carriage returns; in the other order each
                // pair would become two newlines. For example, "a\r\nb\rc" becomes "a\nb\nc\n".
                text = text.replace("\r\n", "\n");
                text = text.replace("\r", "\n");
                char lastChar = text.charAt(text.length() - 1);
                if (lastChar != '\n') {
                    text += '\n';
                }
            }

            try {
                super.fromText(text);
            } catch (Exception e) {
                throw new InvalidOptionException(e.getMessage(), e);
            }
        }

        /**
         * Converts all line endings of the parent's text to the system EOL.
         */
        @Override
        public String toText() {
            String text = super.toText();
            if (text != null) {
                // Normalising first means an existing "\r\n" becomes one system separator instead
                // of a doubled one.
                text = text.replace("\r\n", "\n");
                text = text.replace("\r", "\n");
                text = text.replace("\n", TsFileUtil.getSystemEOL());
            }
            return text;
        }
    }
}
