/*
 * Gives typed read and write access to the settings of one translator location section, with all
 * storage handled by the object from getConfig(). Most settings use a DUMMY_SECTION option key
 * passed through getOption, and a few also through getDefaultOption as a fallback. The process*,
 * hook and empty-commit settings instead use shared TsConfigOption keys scoped with
 * withSubsection(getSectionId()), and some fall back to the unscoped key. Getters supply their own
 * defaults when a value is absent. Several setters treat a sentinel value (-1, zero or below, null
 * or an empty list) as a request to remove the option.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsRevisionPropertiesOptions;
import org.tmatesoft.translator.util.TsException;

public class TsLocationConfig extends TsSectionConfig {

    /**
     * Git ref patterns used on the right-hand side of the default layout mappings; trunk maps to
     * one fixed branch, the others use a * wildcard.
     */
    public static final String DEFAULT_TRUNK_GIT_PATTERN = "refs/heads/master";
    public static final String DEFAULT_BRANCHES_GIT_PATTERN = "refs/heads/*";
    public static final String DEFAULT_TAGS_GIT_PATTERN = "refs/tags/*";
    public static final String DEFAULT_SHELVES_GIT_PATTERN = "refs/shelves/*";

    public static final String DEFAULT_TRUNK_PATTERN = "trunk:" + DEFAULT_TRUNK_GIT_PATTERN;
    public static final String DEFAULT_BRANCHES_PATTERN = "branches/*:" + DEFAULT_BRANCHES_GIT_PATTERN;
    public static final String DEFAULT_TAGS_PATTERN = "tags/*:" + DEFAULT_TAGS_GIT_PATTERN;
    public static final String DEFAULT_SHELVES_PATTERN = "shelves/*:" + DEFAULT_SHELVES_GIT_PATTERN;

    /**
     * Option keys are built against DUMMY_SECTION, and this class never passes them to the config
     * as they are but always through getOption or getDefaultOption first.
     */
    private static final TsConfigOption SVN_URL = TsConfigOption.create(DUMMY_SECTION, "url");
    private static final TsConfigOption SVN_AUTH = TsConfigOption.create(DUMMY_SECTION, "auth");
    private static final TsConfigOption REPOSITORY = TsConfigOption.create(DUMMY_SECTION, "repository");
    private static final TsConfigOption TRANSLATION_ROOT = TsConfigOption.create(DUMMY_SECTION, "translationRoot");
    private static final TsConfigOption AUTHORS_FILE = TsConfigOption.create(DUMMY_SECTION, "authorsFile");
    private static final TsConfigOption AUTHORS_FILE_ENCODING = TsConfigOption.create(DUMMY_SECTION, "authorsFileEncoding");
    private static final TsConfigOption PATH_ENCODING = TsConfigOption.create(DUMMY_SECTION, "pathEncoding");

    /**
     * Public keys follow the same rule inside this class: every read or write here goes through
     * getOption.
     */
    public static final TsConfigOption TRUNK = TsConfigOption.create(DUMMY_SECTION, "trunk");
    public static final TsConfigOption BRANCHES = TsConfigOption.create(DUMMY_SECTION, "branches");
    public static final TsConfigOption TAGS = TsConfigOption.create(DUMMY_SECTION, "tags");
    public static final TsConfigOption SHELVES = TsConfigOption.create(DUMMY_SECTION, "shelves");
    public static final TsConfigOption EXCLUDE_BRANCHES = TsConfigOption.create(DUMMY_SECTION, "excludeBranches");
    public static final TsConfigOption EXCLUDE_TAGS = TsConfigOption.create(DUMMY_SECTION, "excludeTags");
    public static final TsConfigOption MINIMAL_REVISION = TsConfigOption.create(DUMMY_SECTION, "minimalRevision");
    public static final TsConfigOption FETCH_INTERVAL = TsConfigOption.create(DUMMY_SECTION, "fetchInterval");

    public static final TsConfigOption CONNECT_TIMEOUT = TsConfigOption.create(DUMMY_SECTION, "connectTimeout");
    public static final TsConfigOption READ_TIMEOUT = TsConfigOption.create(DUMMY_SECTION, "readTimeout");

    public static final TsConfigOption HTTP_SPOOLING = TsConfigOption.create(DUMMY_SECTION, "httpSpooling");
    public static final TsConfigOption TRIGGER_SVN_POST_RECEIVE = TsConfigOption.create(DUMMY_SECTION, "triggerSvnPostReceive");

    public static final TsConfigOption STREAM_FILE_THRESHOLD = TsConfigOption.create(DUMMY_SECTION, "streamFileThreshold");

    public static final TsConfigOption KEEP_GIT_COMMIT_TIME = TsConfigOption.create(DUMMY_SECTION, "keepGitCommitTime");
    public static final TsConfigOption SKIP_PATTERNS = TsConfigOption.create(DUMMY_SECTION, "skip");
    public static final TsConfigOption INCLUDE_PATHS = TsConfigOption.create(DUMMY_SECTION, "includePath");
    public static final TsConfigOption EXCLUDE_PATHS = TsConfigOption.create(DUMMY_SECTION, "excludePath");

    public static final TsConfigOption REVISION_PROPERTIES = TsConfigOption.create(DUMMY_SECTION, "revisionProperties");

    public static final String STANDARD_LAYOUT_ID = "std";
    /**
     * Keywords getFetchInterval accepts in place of a number, compared ignoring case: "no" becomes
     * 0 and "infinity" becomes -1.
     */
    public static final String NO_INTERVAL = "no";
    public static final String INFINITY_INTERVAL = "infinity";

    public TsLocationConfig(@NotNull TsConfigFile configFile, @NotNull TsConfigSection defaultsSection, @NotNull TsConfigSection section, @Nullable String locationId) {
        super(configFile, defaultsSection, section, locationId);
    }

    public File getFile() {
        return getConfig().getFile();
    }

    public void setSvnUrl(GsSvnUrl url) {
        getConfig().setSvnUrl(getOption(SVN_URL), url);
    }

    /**
     * Returns null when no url is stored; otherwise parses the stored URI-encoded text, and a
     * GsFormatException from a malformed value is rethrown wrapped in TsException.
     */
    public GsSvnUrl getSvnUrl() throws TsException {
        String urlString = getConfig().getString(getOption(SVN_URL));
        if (urlString == null)
        {
            return null;
        }
        try {
            return GsSvnUrl.parseURIEncoded(urlString);
        } catch (GsFormatException e) {
            throw TsException.wrap(e);
        }
    }

    public void setTranslationRoot(String translationRoot) {
        getConfig().setString(getOption(TRANSLATION_ROOT), translationRoot);
    }

    /**
     * Falls back to the empty string, so callers never get null when translationRoot is unset.
     */
    @NotNull
    public String getTranslationRoot() {
        return getConfig().getString(getOption(TRANSLATION_ROOT), "");
    }

    @Nullable
    public File getGitDirectory() throws TsException {
        return getConfig().getFile(getOption(REPOSITORY), false);
    }

    @Nullable
    public String getTrunkPattern() {
        return getConfig().getString(getOption(TRUNK));
    }

    @Nullable
    public String getBranchesPattern() {
        return getConfig().getString(getOption(BRANCHES));
    }

    /**
     * Reads the same BRANCHES key as getBranchesPattern, but as a string list; setBranchesPattern
     * and setBranchesPatternList also share that key.
     */
    @NotNull
    public List<String> getBranchesPatternList() {
        return getConfig().getStringList(getOption(BRANCHES));
    }

    @Nullable
    public String getTagsPattern() {
        return getConfig().getString(getOption(TAGS));
    }

    @NotNull
    public List<String> getTagsPatternList() {
        return getConfig().getStringList(getOption(TAGS));
    }

    @Nullable
    public String getShelvesPattern() {
        return getConfig().getString(getOption(SHELVES));
    }

    @NotNull
    public List<String> getExcludeBranchesPatternList() {
        return getConfig().getStringList(getOption(EXCLUDE_BRANCHES));
    }

    @NotNull
    public List<String> getExcludeTagsPatternList() {
        return getConfig().getStringList(getOption(EXCLUDE_TAGS));
    }

    /**
     * A null argument is ignored; any other value is added to the excludeBranches option through
     * addString.
     */
    public void addExludeBranches(String branch) {
        if (branch != null) {
            getConfig().addString(getOption(EXCLUDE_BRANCHES), branch);
        }
    }

    /**
     * Same null guard as addExludeBranches, applied to the excludePath option that getExcludePaths
     * reads.
     */
    public void addExludePath(String path) {
        if (path != null) {
            getConfig().addString(getOption(EXCLUDE_PATHS), path);
        }
    }

    /**
     * The raw string, which is null when the option is absent, is handed straight to
     * TsRevisionPropertiesOptions.parse.
     */
    @NotNull
    public TsRevisionPropertiesOptions getRevisionPropertiesOptions() {
        return TsRevisionPropertiesOptions.parse(getConfig().getString(getOption(REVISION_PROPERTIES)));
    }

    /**
     * Resolves in three steps: the value from getOption, then the value from getDefaultOption, and
     * finally GsRepository.SYSTEM_PATHNAME_ENCODING when neither is set.
     */
    @NotNull
    public String getPathEncoding() {
        String encoding = getConfig().getString(getOption(PATH_ENCODING), null);
        if(encoding == null) {
            encoding = getConfig().getString(getDefaultOption(PATH_ENCODING), GsRepository.SYSTEM_PATHNAME_ENCODING);
        }
        return encoding;
    }

    /**
     * Checks only the section-scoped hook Java options key, with no fallback to an unscoped value.
     */
    public boolean hasGitHookJavaOptions() {
        String javaOptions = getConfig().getString(TsConfigOption.HOOK_JAVA_OPTIONS.withSubsection(getSectionId()));
        return javaOptions != null;
    }

    @NotNull
    public List<String> getGitHooksJavaOptions() {
        return getConfig().getJavaOptions(TsConfigOption.HOOK_JAVA_OPTIONS.withSubsection(getSectionId()));
    }

    public File getGitHooksDirectory() {
        return getConfig().getFile(TsConfigOption.HOOK_DIRECTORY.withSubsection(getSectionId()));
    }

    /**
     * Returns -1 when the option is absent; setMinimalRevision stores only positive values and
     * removes the option otherwise.
     */
    public long getMinimalRevision() {
        return getConfig().getLong(getOption(MINIMAL_REVISION), -1);
    }

    /**
     * Keywords are checked before numeric parsing. For example, "No" returns 0, "INFINITY" returns
     * -1, "30" returns 30, and an absent value reaches getLong with
     * TsRepositoryOptions.DEFAULT_FETCH_INTERVAL as its fallback. equalsIgnoreCase on a null
     * argument returns false, so the null case needs no separate branch.
     */
    public long getFetchInterval() {
        String fetchIntervalString = getConfig().getString(getOption(FETCH_INTERVAL));
        if(NO_INTERVAL.equalsIgnoreCase(fetchIntervalString)) {
            return 0;
        }
        if(INFINITY_INTERVAL.equalsIgnoreCase(fetchIntervalString)) {
            return -1;
        }
        return getConfig().getLong(getOption(FETCH_INTERVAL), TsRepositoryOptions.DEFAULT_FETCH_INTERVAL);
    }

    /**
     * Falls back to 300 when unset; setConnectTimeout(-1) removes the option, so a later read
     * returns 300 again.
     */
    public long getConnectTimeout() {
        return getConfig().getLong(getOption(CONNECT_TIMEOUT), 300L);
    }

    /**
     * Falls back to 600 when unset, and setReadTimeout(-1) leads back to that value.
     */
    public long getReadTimeout() {
        return getConfig().getLong(getOption(READ_TIMEOUT), 600L);
    }

    /**
     * Authors-file definitions from getOption come first, followed by those from getDefaultOption,
     * so the section's own files appear ahead of the defaults in the returned list.
     */
    @NotNull
    public List<TsProgramDefinition> getAuthorsFiles() {
        List<TsProgramDefinition> authorsFiles = getConfig().getProgramDefinitionList(getOption(AUTHORS_FILE));
        authorsFiles.addAll(getConfig().getProgramDefinitionList(getDefaultOption(AUTHORS_FILE)));
        return authorsFiles;
    }

    /**
     * Tries the getOption value, then the getDefaultOption value; returns null if both are absent.
     */
    @Nullable
    public String getAuthorsFileEncoding() {
        String encoding = getConfig().getString(getOption(AUTHORS_FILE_ENCODING));
        if(encoding == null) {
            encoding = getConfig().getString(getDefaultOption(AUTHORS_FILE_ENCODING));
        }
        return encoding;
    }

    public void setAuthorsFile(String authorsFilePath) {
        getConfig().setString(getOption(AUTHORS_FILE), authorsFilePath);
    }

    public void setPathEncoding(String pathnameEncoding) {
        getConfig().setString(getOption(PATH_ENCODING), pathnameEncoding);
    }

    public void setHooksDirectory(File hooksDirectory) {
        getConfig().setFileTryRelative(TsConfigOption.HOOK_DIRECTORY.withSubsection(getSectionId()), hooksDirectory);
    }

    /**
     * Replaces platform separators with '/' before storing, so a Windows value such as
     * "C:\repos\a.git" is saved as "C:/repos/a.git". Null is passed through unchanged.
     */
    public void setGitDirectory(String gitDirectoryPath) {
        if (gitDirectoryPath != null) {
            gitDirectoryPath = gitDirectoryPath.replace(File.separatorChar, '/');
        }
        getConfig().setString(getOption(REPOSITORY), gitDirectoryPath);
    }

    public void setTrunkPattern(String trunkPattern) {
        getConfig().setString(getOption(TRUNK), trunkPattern);
    }

    public void setBranchesPattern(String branchesPattern) {
        getConfig().setString(getOption(BRANCHES), branchesPattern);
    }

    public void setBranchesPatternList(List<String> branchesPatternList) { getConfig().setStringList(getOption(BRANCHES), branchesPatternList); }

    public void setTagsPattern(String tagsPattern) {
        getConfig().setString(getOption(TAGS), tagsPattern);
    }

    public void setTagsPatternList(List<String> tagsPatternList) { getConfig().setStringList(getOption(TAGS), tagsPatternList); }

    public void setShelvesPattern(String shelvesPattern) {
        getConfig().setString(getOption(SHELVES), shelvesPattern);
    }

    public void setShelvesPatternList(List<String> shelvesPatternList) { getConfig().setStringList(getOption(SHELVES), shelvesPatternList); }

    /**
     * Reads the section-scoped string first only to learn whether the key is present. If it is,
     * its boolean wins even when false; if not, the unscoped global key is used. Both reads
     * default to false.
     */
    public boolean processExternals() {
        String value = getConfig().getString(TsConfigOption.PROCESS_EXTERNALS.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_EXTERNALS.withSubsection(getSectionId()), false);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_EXTERNALS, false);
        }
    }

    /**
     * Same section-then-global lookup as processExternals, defaulting to true.
     */
    public boolean processEols() {
        String value = getConfig().getString(TsConfigOption.PROCESS_EOLS.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_EOLS.withSubsection(getSectionId()),  true);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_EOLS,  true);
        }
    }

    /**
     * Same section-then-global lookup, defaulting to true.
     */
    public boolean processIgnores() {
        String value = getConfig().getString(TsConfigOption.PROCESS_IGNORES.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_IGNORES.withSubsection(getSectionId()), true);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_IGNORES, true);
        }
    }

    /**
     * Same section-then-global lookup, defaulting to false.
     */
    public boolean processOtherProperties() {
        String value = getConfig().getString(TsConfigOption.PROCESS_OTHER_PROPERTIES.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_OTHER_PROPERTIES.withSubsection(getSectionId()), false);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_OTHER_PROPERTIES, false);
        }
    }

    /**
     * Same section-then-global lookup, defaulting to false.
     */
    public boolean processTags() {
        String value = getConfig().getString(TsConfigOption.PROCESS_TAGS.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_TAGS.withSubsection(getSectionId()), false);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_TAGS, false);
        }
    }

    /**
     * Same section-then-global lookup, defaulting to true.
     */
    public boolean processRenames() {
        String value = getConfig().getString(TsConfigOption.PROCESS_RENAMES.withSubsection(getSectionId()));
        if(value != null) {
            return getConfig().getBoolean(TsConfigOption.PROCESS_RENAMES.withSubsection(getSectionId()), true);
        } else {
            return getConfig().getBoolean(TsConfigOption.PROCESS_RENAMES, true);
        }
    }

    /**
     * Writes the section-scoped key, which the matching getter reads ahead of the global key for
     * this location only.
     */
    public void setProcessExternals(boolean process) {
        getConfig().setBoolean(TsConfigOption.PROCESS_EXTERNALS.withSubsection(getSectionId()), process);
    }

    public void setProcessEols(boolean process) {
        getConfig().setBoolean(TsConfigOption.PROCESS_EOLS.withSubsection(getSectionId()), process);
    }

    public void setProcessIgnores(boolean process) {
        getConfig().setBoolean(TsConfigOption.PROCESS_IGNORES.withSubsection(getSectionId()), process);
    }

    public void setProcessOtherProperties(boolean process) {
        getConfig().setBoolean(TsConfigOption.PROCESS_OTHER_PROPERTIES.withSubsection(getSectionId()), process);
    }

    public void setProcessTags(boolean process) {
        getConfig().setBoolean(TsConfigOption.PROCESS_TAGS.withSubsection(getSectionId()), process);
    }

    /**
     * Reads and writes only the unscoped USE_GLUE_FETCH key, so it is not separated per section.
     */
    public void setUseGlueFetch(boolean use) {
        getConfig().setBoolean(TsConfigOption.USE_GLUE_FETCH, use);
    }

    public boolean useGlueFetch() {
        return getConfig().getBoolean(TsConfigOption.USE_GLUE_FETCH, false);
    }

    /**
     * Section-scoped value first, then the unscoped key, both defaulting to true.
     */
    public boolean shouldCreateEmptySvnCommits() {
        String value = getConfig().getString(TsConfigOption.CREATE_EMPTY_SVN_COMMITS.withSubsection(getSectionId()));
        if(value != null)
        {
            return getConfig().getBoolean(TsConfigOption.CREATE_EMPTY_SVN_COMMITS.withSubsection(getSectionId()), true);
        }
        else
        {
            return getConfig().getBoolean(TsConfigOption.CREATE_EMPTY_SVN_COMMITS, true);
        }
    }

    /**
     * Same lookup order and true default as shouldCreateEmptySvnCommits.
     */
    public boolean shouldCreateEmptyGitCommits() {
        String value = getConfig().getString(TsConfigOption.CREATE_EMPTY_GIT_COMMITS.withSubsection(getSectionId()));
        if(value != null)
        {
            return getConfig().getBoolean(TsConfigOption.CREATE_EMPTY_GIT_COMMITS.withSubsection(getSectionId()), true);
        }
        else {
            return getConfig().getBoolean(TsConfigOption.CREATE_EMPTY_GIT_COMMITS, true);
        }
    }

    /**
     * Writes the unscoped key, so a section-scoped CREATE_EMPTY_SVN_COMMITS value, when present,
     * still decides what shouldCreateEmptySvnCommits returns.
     */
    public void setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
        getConfig().setBoolean(TsConfigOption.CREATE_EMPTY_SVN_COMMITS, createEmptySvnCommits);
    }

    /**
     * Writes the unscoped key; a section-scoped value still takes precedence in
     * shouldCreateEmptyGitCommits.
     */
    public void setCreateEmptyGitCommits(boolean createEmptyGitCommits) {
        getConfig().setBoolean(TsConfigOption.CREATE_EMPTY_GIT_COMMITS, createEmptyGitCommits);
    }

    public boolean keepGitCommitTime() {
        return getConfig().getBoolean(getOption(KEEP_GIT_COMMIT_TIME), false);
    }

    public void setKeepGitCommitTime(boolean keepGitCommitTime) {
        getConfig().setBoolean(getOption(KEEP_GIT_COMMIT_TIME), keepGitCommitTime);
    }

    @NotNull
    public List<String> getSkipPatterns() {
        return getConfig().getStringList(getOption(SKIP_PATTERNS));
    }

    @NotNull
    public List<String> getIncludePaths() {
        return getConfig().getStringList(getOption(INCLUDE_PATHS));
    }

    @NotNull
    public List<String> getExcludePaths() {
        return getConfig().getStringList(getOption(EXCLUDE_PATHS));
    }

    /**
     * Zero or negative removes the option, so setMinimalRevision(0) makes getMinimalRevision
     * return -1, while setMinimalRevision(5) stores 5.
     */
    public void setMinimalRevision(long minimalRevision) {
        if (minimalRevision <= 0) {
            getConfig().unset(getOption(MINIMAL_REVISION));
        } else {
            getConfig().setLong(getOption(MINIMAL_REVISION), minimalRevision);
        }
    }

    public List<String> getSvnAuthenticationIds() {
        return getConfig().getStringList(getOption(SVN_AUTH));
    }

    /**
     * A null or empty list removes the auth option instead of storing an empty value.
     */
    public void setSvnAuthenticationIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            getConfig().unset(getOption(SVN_AUTH));
        } else {
            getConfig().setStringList(getOption(SVN_AUTH), ids);
        }
    }

    /**
     * Overwrites any existing trunk, branches, tags and shelves patterns with the colon-joined
     * defaults, each stored as a single string.
     */
    public void setStandardLayout() {
        setTrunkPattern(DEFAULT_TRUNK_PATTERN);
        setBranchesPattern(DEFAULT_BRANCHES_PATTERN);
        setTagsPattern(DEFAULT_TAGS_PATTERN);
        setShelvesPattern(DEFAULT_SHELVES_PATTERN);
    }

    /**
     * Only -1 removes the option; 0 is stored as a number, which getFetchInterval returns as 0,
     * the same result as the "no" keyword.
     */
    public void setFetchInterval(long fetchInterval) {
        if (fetchInterval == -1) {
            getConfig().unset(getOption(FETCH_INTERVAL));
        } else {
            getConfig().setLong(getOption(FETCH_INTERVAL), fetchInterval);
        }
    }

    public void setConnectTimeout(long connectTimeout) {
        if (connectTimeout == -1) {
            getConfig().unset(getOption(CONNECT_TIMEOUT));
        } else {
            getConfig().setLong(getOption(CONNECT_TIMEOUT), connectTimeout);
        }
    }

    public void setReadTimeout(long readTimeout) {
        if (readTimeout == -1) {
            getConfig().unset(getOption(READ_TIMEOUT));
        } else {
            getConfig().setLong(getOption(READ_TIMEOUT), readTimeout);
        }
    }

    public boolean isHttpSpoolingEnabled() {
        return getConfig().getBoolean(getOption(HTTP_SPOOLING), false);
    }

    public void setHttpSpooling(boolean enabled) {
        getConfig().setBoolean(getOption(HTTP_SPOOLING), enabled);
    }

    public boolean isTriggerSvnPostReceive() {
        return getConfig().getBoolean(getOption(TRIGGER_SVN_POST_RECEIVE), false);
    }

    /**
     * The caller supplies the fallback used when streamFileThreshold is absent.
     */
    public int getSteamFileThreshold(int coreStreamFileThreshold) {
        return getConfig().getInt(getOption(STREAM_FILE_THRESHOLD), coreStreamFileThreshold);
    }

    /**
     * -1 removes the option; other values are written with setLong but read back with getInt.
     */
    public void setStreamFileThreshold(long streamFileThreshold) {
        if (streamFileThreshold == -1) {
            getConfig().unset(getOption(STREAM_FILE_THRESHOLD));
        } else {
            getConfig().setLong(getOption(STREAM_FILE_THRESHOLD), streamFileThreshold);
        }
    }
}
