/*
 * Exposes typed getters and setters for repository-wide options kept in one TsConfigFile, such as
 * log and error paths, authors files, fail-safe mode, hook settings, license checking and the
 * stream threshold. Nearly every accessor goes through protected helpers that pass the option to
 * the config file; the setters that take a nullable value turn null into removing the option
 * rather than storing it. Subclasses supply the location ids and per-location configs, and
 * getFirstLocationConfig builds on those. load(), insertDocumentation() and save() hand their work
 * to the same config file object.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsTranslationDirection;
import org.tmatesoft.translator.util.TsException;

public abstract class TsRepositoryConfig {

    /**
     * Passed as the notNull flag to getFile so that call sites read as a named intent rather than
     * a bare true.
     */
    protected static final boolean NOT_NULL = true;

    /**
     * SVN wins whenever at least one svn subsection exists, even if git subsections are also
     * present; with zero svn subsections the result is GIT.
     */
    public static @NotNull TsConfigSection detectLocationSection(@NotNull TsConfigFile configFile) {
        List<String> svnSections = configFile.getSubsections(TsConfigSection.SVN);
        return svnSections.size() > 0 ?
                TsConfigSection.SVN :
                TsConfigSection.GIT;
    }

    private final TsConfigFile configFile;
    private final ITsRepositoryArea area;

    protected TsRepositoryConfig(ITsRepositoryArea area, TsConfigFile configFile) {
        this.configFile = configFile;
        this.area = area;
    }

    /**
     * The constructor stores whatever area it is given, so a config built without an area returns
     * null here.
     */
    public @Nullable ITsRepositoryArea getRepositoryArea() {
        return area;
    }

    @NotNull
    public TsConfigFile getConfigFile() {
        return configFile;
    }

    public abstract @NotNull List<String> getLocationsIds();

    public abstract @NotNull TsLocationConfig getLocationConfig(@NotNull String locationId);

    /**
     * Credential ids are the names of the svn auth subsections.
     */
    public @Nullable List<String> getCredentialIds() {
        return getSubsections(TsConfigSection.SVN_AUTH);
    }

    /**
     * Builds a new view on every call and does not check that the id appears in getCredentialIds,
     * so an unknown id still yields an object.
     */
    public @Nullable TsCredentialsConfig getCredentialsConfig(String credentialsId) {
        return new TsCredentialsConfig(getConfigFile(), null,
                TsConfigSection.SVN_AUTH, credentialsId);
    }

    /**
     * Uses the subclass's ordering of ids; returns null when the id list is null or empty.
     */
    public TsLocationConfig getFirstLocationConfig() {
        List<String> ids = getLocationsIds();
        if (ids != null && !ids.isEmpty()) {
            return getLocationConfig(ids.get(0));
        } else {
            return null;
        }
    }

    public boolean isShared() {
        return getBoolean(TsConfigOption.CORE_SHARED, false);
    }

    @NotNull
    public File getBaseDirectory() {
        return getConfigFile().getBaseDirectoryForPaths();
    }

    @NotNull
    public File getLogsDirectory() throws TsException {
        // The default path and NOT_NULL go to the config file, which supplies the path when the
        // option is absent.
        return getFile(TsConfigOption.CORE_LOGS, "subgit/logs", NOT_NULL);
    }

    @NotNull
    public File getErrorReportFile() throws TsException {
        return getFile(TsConfigOption.CORE_ERROR_REPORT, "subgit/error", NOT_NULL);
    }

    public @NotNull List<String> getTestHookDefinitions() {
        return getConfigFile().getStringList(TsConfigOption.CORE_TEST_HOOK);
    }

    /**
     * An absent option reads as AUTO, while text that matches no mode yields null, so callers can
     * tell unset apart from unrecognised. The match ignores case, so "AUTO" and "auto" select the
     * same mode.
     */
    public @Nullable TsFailSafeMode getFailSafeMode() {
        String mode = getString(TsConfigOption.CORE_FAIL_SAFE);

        if (mode == null) {
            return TsFailSafeMode.AUTO;
        }

        for (TsFailSafeMode safeMode : TsFailSafeMode.values()) {
            if (safeMode.getOptionValue().toLowerCase().equals(mode.toLowerCase())) {
                return safeMode;
            }
        }

        return null;
    }

    /**
     * Mirror of the getter: null and AUTO both remove the option, because an absent option already
     * reads back as AUTO.
     */
    public void setFailSafeMode(@Nullable TsFailSafeMode failSafeMode) {
        if (failSafeMode == null || failSafeMode == TsFailSafeMode.AUTO) {
            unset(TsConfigOption.CORE_FAIL_SAFE);
        } else {
            setString(TsConfigOption.CORE_FAIL_SAFE, failSafeMode.getOptionValue());
        }
    }

    /**
     * Tests only whether the option is present, not whether its value parses into any options.
     */
    public boolean hasGlobalHookJavaOptions() {
        String javaOptions = getConfigFile().getString(TsConfigOption.HOOK_JAVA_OPTIONS);
        return javaOptions != null;
    }

    public @NotNull List<String> getGlobalHookJavaOptions() {
        return getConfigFile().getJavaOptions(TsConfigOption.HOOK_JAVA_OPTIONS);
    }

    /**
     * When the option is absent, null is passed to fromStringRepresentation.
     */
    public @Nullable TsTranslationDirection getTestFailOnTranslation() {
        String direction = getString(TsConfigOption.TEST_FAIL_ON_TRANSLATION);

        return TsTranslationDirection.fromStringRepresentation(direction);
    }

    public boolean isAsyncLicenseCheck() {
        // Defaults to true when the option is not set.
        return getBoolean(TsConfigOption.LICENSE_ASYNC_CHECK, true);
    }

    public void setAsyncLicenseCheck(boolean asyncLicenseCheck) {
        setBoolean(TsConfigOption.LICENSE_ASYNC_CHECK, asyncLicenseCheck);
    }

    /**
     * Null removes the option, so the getter then sees it as absent.
     */
    public void setTestFailOnTranslation(TsTranslationDirection direction) {
        if (direction == null) {
            unset(TsConfigOption.TEST_FAIL_ON_TRANSLATION);
        } else {
            setString(TsConfigOption.TEST_FAIL_ON_TRANSLATION, direction.getStringRepresentation());
        }
    }

    /**
     * Calls the config file directly instead of the setString helper, so handling of null is left
     * to TsConfigFile.
     */
    public void setGlobalHookJavaOptions(String javaOptions) {
        getConfigFile().setString(TsConfigOption.HOOK_JAVA_OPTIONS, javaOptions);
    }

    public boolean isDebugHooks() {
        return getBoolean(TsConfigOption.HOOK_DEBUG, false);
    }

    public void setDebugHooks(boolean debugHooks) {
        setBoolean(TsConfigOption.HOOK_DEBUG, debugHooks);
    }

    @NotNull
    public File getFile() {
        return getConfigFile().getFile();
    }

    public void load() throws TsException {
        getConfigFile().load();
    }

    public void insertDocumentation() throws TsException {
        getConfigFile().insertDocumentation();
    }

    public void save() throws TsException {
        getConfigFile().save();
    }

    protected void unset(TsConfigOption option) {
        getConfigFile().unset(option);
    }

    protected List<String> getSubsections(TsConfigSection section) {
        return getConfigFile().getSubsections(section);
    }

    /**
     * Null removes the option; otherwise the config file decides how to store the path relative to
     * its base.
     */
    protected void setFileTryRelative(TsConfigOption option, File file) {
        if (file == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setFileTryRelative(option, file);
        }
    }

    protected void setFileAbsolute(TsConfigOption option, @Nullable File file) {
        if (file == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setFileAbsolute(option, file);
        }
    }

    protected void setSvnUrl(TsConfigOption option, @Nullable GsSvnUrl url) {
        if (url == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setSvnUrl(option, url);
        }
    }

    /**
     * Null removes the option instead of storing a value, which is the rule most public setters
     * rely on.
     */
    protected void setString(TsConfigOption option, String value) {
        if (value == null) {
            getConfigFile().unset(option);
        } else {
            getConfigFile().setString(option, value);
        }
    }

    protected void setLong(TsConfigOption option, long value) {
        getConfigFile().setLong(option, value);
    }

    protected void setBoolean(TsConfigOption option, boolean value) {
        getConfigFile().setBoolean(option, value);
    }

    protected boolean getBoolean(TsConfigOption option, boolean defaultValue) {
        return getConfigFile().getBoolean(option, defaultValue);
    }

    protected File getFile(TsConfigOption option) {
        return getConfigFile().getFile(option);
    }

    protected List<File> getFileList(TsConfigOption option) {
        return getConfigFile().getFileList(option);
    }

    /**
     * Same as the three-argument form with no default value.
     */
    protected File getFile(TsConfigOption option, boolean notNull) throws TsException {
        return getFile(option, null, notNull);
    }

    protected File getFile(TsConfigOption option, String defaultValue, boolean notNull) throws TsException {
        return getConfigFile().getFile(option, defaultValue, notNull);
    }

    protected List<TsProgramDefinition> getProgramDefinitionList(TsConfigOption option) {
        return getConfigFile().getProgramDefinitionList(option);
    }

    protected GsSvnUrl getSvnUrl(TsConfigOption option, boolean notNull) throws TsException {
        return getConfigFile().getSvnUrl(option, notNull);
    }

    protected String getString(TsConfigOption option) {
        return getConfigFile().getString(option);
    }

    protected String getString(TsConfigOption option, @Nullable String defaultValueString) {
        return getConfigFile().getString(option, defaultValueString);
    }

    protected @Nullable List<String> getStringList(@NotNull TsConfigOption option) {
        return getConfigFile().getStringList(option);
    }

    protected long getLong(TsConfigOption option, long defaultValue) {
        return getConfigFile().getLong(option, defaultValue);
    }

    protected int getInt(TsConfigOption option, int defaultValue) {
        return getConfigFile().getInt(option, defaultValue);
    }

    public void addAuthorsFile(File path, boolean prepend) {
        final List<String> list = getConfigFile().getStringList(TsConfigOption.CORE_AUTHORS_FILE);
        final List<String> authorsFileList = new ArrayList<String>(list);

        // Normalize the path.
        final String absolutePath = path.getAbsolutePath().replace(File.separatorChar, '/');

        if (prepend) {
            authorsFileList.add(0, absolutePath);
        } else {
            authorsFileList.add(absolutePath);
        }

        getConfigFile().setStringList(TsConfigOption.CORE_AUTHORS_FILE, authorsFileList);
    }

    /**
     * Reads the same option that addAuthorsFile writes, but parsed as program definitions.
     */
    public @NotNull List<TsProgramDefinition> getDefaultAuthorsFiles() {
        return getProgramDefinitionList(TsConfigOption.CORE_AUTHORS_FILE);
    }

    public @Nullable String getAuthorsFileEncoding() {
        return getString(TsConfigOption.CORE_AUTHORS_FILE_ENCODING);
    }

    public void setAuthorsFileEncoding(String encoding) {
        setString(TsConfigOption.CORE_AUTHORS_FILE_ENCODING, encoding);
    }

    public @Nullable String getDefaultDomain() {
        return getString(TsConfigOption.CORE_DEFAULT_DOMAIN);
    }

    /**
     * Layout hooks are stored as absolute paths, unlike the logs directory and error report, which
     * try a relative form.
     */
    public void setSvnLayoutUpdateHook(@NotNull File hookFile) {
        setFileAbsolute(TsConfigOption.SVN_LAYOUT_UPDATE_HOOK, hookFile);
    }

    public @Nullable File getSvnLayoutUpdateHook() {
        return getFile(TsConfigOption.SVN_LAYOUT_UPDATE_HOOK);
    }

    public void setGitLayoutUpdateHook(@NotNull File hookFile) {
        setFileAbsolute(TsConfigOption.GIT_LAYOUT_UPDATE_HOOK, hookFile);
    }

    public @Nullable File getGitLayoutUpdateHook() {
        return getFile(TsConfigOption.GIT_LAYOUT_UPDATE_HOOK);
    }

    public void setShared(boolean shared) {
        setBoolean(TsConfigOption.CORE_SHARED, shared);
    }

    public void setLogsDirectory(File logsDirectory) {
        setFileTryRelative(TsConfigOption.CORE_LOGS, logsDirectory);
    }

    public void setErrorReportFile(File errorReportFile) {
        setFileTryRelative(TsConfigOption.CORE_ERROR_REPORT, errorReportFile);
    }

    /**
     * Stores a single string under the option that addAuthorsFile treats as a list; null removes
     * the option.
     */
    public void setDefaultAuthorsFile(String authorsFilePath) {
        setString(TsConfigOption.CORE_AUTHORS_FILE, authorsFilePath);
    }

    public void setDefaultAuthorsFileTryRelative(File file) {
        setFileTryRelative(TsConfigOption.CORE_AUTHORS_FILE, file);
    }

    public void setDefaultDomain(String defaultDomain) {
        setString(TsConfigOption.CORE_DEFAULT_DOMAIN, defaultDomain);
    }

    public void setDefaultPathEncoding(String defaultPathnameEncoding) {
        setString(TsConfigOption.CORE_PATH_ENCODING, defaultPathnameEncoding);
    }

     public void setGitPath(String gitPath){
        setString(TsConfigOption.CORE_GIT_PATH, gitPath);
    }

    public String getGitPath(){
        return getString(TsConfigOption.CORE_GIT_PATH);
    }

    /**
     * Returns -1 when the option is unset, matching the value the setter treats as unset.
     */
    public int getSteamFileThreshold() {
        return getInt(TsConfigOption.CORE_STREAM_FILE_THRESHOLD, -1);
    }

    /**
     * Writing -1 removes the option so that it reads back as -1; every other value, including 0 or
     * other negatives, is stored as given.
     */
    public void setStreamFileThreshold(int streamFileThreshold) {
        if(streamFileThreshold == -1){
            unset(TsConfigOption.CORE_STREAM_FILE_THRESHOLD);
        } else {
            getConfigFile().setInt(TsConfigOption.CORE_STREAM_FILE_THRESHOLD, streamFileThreshold);
        }
    }

}
