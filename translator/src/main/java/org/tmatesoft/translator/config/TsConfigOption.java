/*
 * Defines configuration option keys. Each key is a section, an optional subsection and an option
 * name, plus a flag saying whether the option may hold several values. The static constants build
 * the known keys through createPreDefined, which records each one in a registry set in declaration
 * order. findOption scans that registry, while the create and with* factories make keys that are
 * never registered. Keys compare and hash by section, subsection and name only, so an unregistered
 * key equals its registered counterpart. toString gives the dotted form, such as core.logs.
 */
package org.tmatesoft.translator.config;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsResourceBundle;

public class TsConfigOption {

    /**
     * Must stay declared above the constants. Static initializers run top to bottom, so each
     * createPreDefined call below adds to this set; declared later, it would still be null when
     * they run. As a LinkedHashSet it keeps declaration order, and an option equal to one already
     * present would not be added a second time.
     */
    private static final Set<TsConfigOption> PREDEFINED_OPTIONS = new LinkedHashSet<TsConfigOption>();

    public static final TsConfigOption CORE_LOGS = createPreDefined(TsConfigSection.CORE, "logs");
    public static final TsConfigOption CORE_SHARED = createPreDefined(TsConfigSection.CORE, "shared");
    public static final TsConfigOption CORE_ERROR_REPORT = createPreDefined(TsConfigSection.CORE, "errorReport");
    /**
     * The true argument marks an option that may carry several values. It is the only per-option
     * flag and plays no part in equals or hashCode.
     */
    public static final TsConfigOption CORE_AUTHORS_FILE = createPreDefined(TsConfigSection.CORE, "authorsFile", true);
    public static final TsConfigOption CORE_AUTHORS_FILE_ENCODING = createPreDefined(TsConfigSection.CORE, "authorsFileEncoding");
    public static final TsConfigOption CORE_DEFAULT_DOMAIN = createPreDefined(TsConfigSection.CORE, "defaultDomain");
    public static final TsConfigOption CORE_FAIL_SAFE = createPreDefined(TsConfigSection.CORE, "failSafe");
    public static final TsConfigOption CORE_TEST_HOOK = createPreDefined(TsConfigSection.CORE, "testHook");
    public static final TsConfigOption CORE_PATH_ENCODING = createPreDefined(TsConfigSection.CORE, "pathEncoding");
    public static final TsConfigOption CORE_GIT_PATH = createPreDefined(TsConfigSection.CORE, "gitPath");
    public static final TsConfigOption CORE_STREAM_FILE_THRESHOLD = createPreDefined(TsConfigSection.CORE, "streamFileThreshold");

    public static final TsConfigOption SVN_URL = createPreDefined(TsConfigSection.SVN, "url");
    public static final TsConfigOption SVN_AUTH = createPreDefined(TsConfigSection.SVN, "auth");
    public static final TsConfigOption SVN_AUTHORS_FILE = createPreDefined(TsConfigSection.SVN, "authorsFile", true);
    public static final TsConfigOption SVN_PATH_ENCODING = createPreDefined(TsConfigSection.SVN, "pathEncoding");
    public static final TsConfigOption SVN_LAYOUT = createPreDefined(TsConfigSection.SVN, "layout");
    public static final TsConfigOption SVN_TRUNK = createPreDefined(TsConfigSection.SVN, "trunk");
    public static final TsConfigOption SVN_BRANCHES = createPreDefined(TsConfigSection.SVN, "branches", true);
    public static final TsConfigOption SVN_TAGS = createPreDefined(TsConfigSection.SVN, "tags", true);
    public static final TsConfigOption SVN_SHELVES = createPreDefined(TsConfigSection.SVN, "shelves");
    public static final TsConfigOption SVN_MINIMAL_REVISION = createPreDefined(TsConfigSection.SVN, "minimalRevision");
    public static final TsConfigOption SVN_EXCLUDE_BRANCHES = createPreDefined(TsConfigSection.SVN, "excludeBranches", true);
    public static final TsConfigOption SVN_EXCLUDE_TAGS = createPreDefined(TsConfigSection.SVN, "excludeTags", true);
    public static final TsConfigOption SVN_SKIP_PATTERNS = createPreDefined(TsConfigSection.SVN, "skip", true);
    public static final TsConfigOption SVN_INCLUDE_PATHS = createPreDefined(TsConfigSection.SVN, "includePath", true);
    public static final TsConfigOption SVN_EXCLUDE_PATHS = createPreDefined(TsConfigSection.SVN, "excludePath", true);

    public static final TsConfigOption GIT_REPOSITORY = createPreDefined(TsConfigSection.GIT, "repository");
    public static final TsConfigOption GIT_SHARED = createPreDefined(TsConfigSection.GIT, "shared");
    public static final TsConfigOption GIT_TRANSLATION_ROOT = createPreDefined(TsConfigSection.GIT, "translationRoot");
    public static final TsConfigOption GIT_AUTHORS_FILE = createPreDefined(TsConfigSection.GIT, "authorsFile", true);
    public static final TsConfigOption GIT_PATH_ENCODING = createPreDefined(TsConfigSection.GIT, "pathEncoding");
    public static final TsConfigOption GIT_LAYOUT = createPreDefined(TsConfigSection.GIT, "layout");
    public static final TsConfigOption GIT_TRUNK = createPreDefined(TsConfigSection.GIT, "trunk");
    public static final TsConfigOption GIT_BRANCHES = createPreDefined(TsConfigSection.GIT, "branches", true);
    public static final TsConfigOption GIT_TAGS = createPreDefined(TsConfigSection.GIT, "tags", true);
    public static final TsConfigOption GIT_SHELVES = createPreDefined(TsConfigSection.GIT, "shelves");
    public static final TsConfigOption GIT_MINIMAL_REVISION = createPreDefined(TsConfigSection.GIT, "minimalRevision");
    public static final TsConfigOption GIT_SKIP_PATTERNS = createPreDefined(TsConfigSection.GIT, "skip", true);

    public static final TsConfigOption PROCESS_EXTERNALS = createPreDefined(TsConfigSection.TRANSLATE, "externals");
    public static final TsConfigOption PROCESS_EOLS = createPreDefined(TsConfigSection.TRANSLATE, "eols");
    public static final TsConfigOption PROCESS_IGNORES = createPreDefined(TsConfigSection.TRANSLATE, "ignores");
    public static final TsConfigOption PROCESS_OTHER_PROPERTIES = createPreDefined(TsConfigSection.TRANSLATE, "otherProperties");
    public static final TsConfigOption PROCESS_TAGS = createPreDefined(TsConfigSection.TRANSLATE, "tags");
    public static final TsConfigOption PROCESS_RENAMES = createPreDefined(TsConfigSection.TRANSLATE, "renames");
    public static final TsConfigOption USE_GLUE_FETCH = createPreDefined(TsConfigSection.TRANSLATE, "useGlueFetch");
    public static final TsConfigOption CREATE_EMPTY_SVN_COMMITS = createPreDefined(TsConfigSection.TRANSLATE, "createEmptySvnCommits");
    public static final TsConfigOption CREATE_EMPTY_GIT_COMMITS = createPreDefined(TsConfigSection.TRANSLATE, "createEmptyGitCommits");
    
    public static final TsConfigOption DAEMON_IDLE_TIMEOUT = createPreDefined(TsConfigSection.DAEMON, "idleTimeout");
    public static final TsConfigOption DAEMON_LAUNCH_TIMEOUT = createPreDefined(TsConfigSection.DAEMON, "launchTimeout");
    public static final TsConfigOption DAEMON_CLASSPATH = createPreDefined(TsConfigSection.DAEMON, "classpath");
    public static final TsConfigOption DAEMON_PID_FILE = createPreDefined(TsConfigSection.DAEMON, "pidFile");
    public static final TsConfigOption DAEMON_CONFIG = createPreDefined(TsConfigSection.DAEMON, "config");
    public static final TsConfigOption DAEMON_JAVA_OPTIONS = createPreDefined(TsConfigSection.DAEMON, "javaOptions", true);
    public static final TsConfigOption DAEMON_LOGS = createPreDefined(TsConfigSection.DAEMON, "logs");
    /**
     * The only predefined option with a subsection. It prints as daemon.shared.directory, and
     * findOption matches it only when the subsection "shared" is passed.
     */
    public static final TsConfigOption SHARED_DAEMON_PATH = createPreDefined(TsConfigSection.DAEMON, "shared", "directory");

    public static final TsConfigOption HOOK_JAVA_OPTIONS = createPreDefined(TsConfigSection.HOOKS, "javaOptions", true);
    public static final TsConfigOption HOOK_DEBUG = createPreDefined(TsConfigSection.HOOKS, "debug");
    public static final TsConfigOption HOOK_DIRECTORY = createPreDefined(TsConfigSection.HOOKS, "directory");

    public static final TsConfigOption SVN_LAYOUT_UPDATE_HOOK = createPreDefined(TsConfigSection.LAYOUT_UPDATE, "svnHook");
    public static final TsConfigOption GIT_LAYOUT_UPDATE_HOOK = createPreDefined(TsConfigSection.LAYOUT_UPDATE, "gitHook");

    public static final TsConfigOption TEST_FAIL_ON_TRANSLATION = createPreDefined(TsConfigSection.TEST, "failOnTranslation");
    public static final TsConfigOption TEST_DAEMON_LAUNCH = createPreDefined(TsConfigSection.TEST, "daemonLaunch");

    /**
     * These belong to the git section even though they are declared after the test options.
     * Registry order follows declaration, not section.
     */
    public static final TsConfigOption GIT_TRANSLATION_DIRECTION = createPreDefined(TsConfigSection.GIT, "direction");
    public static final TsConfigOption GIT_LICENSE_ID = createPreDefined(TsConfigSection.GIT, "licenseId");

    public static final TsConfigOption LICENSE_ID = createPreDefined(TsConfigSection.LICENSE, "id");
    public static final TsConfigOption LICENSE_TRIAL = createPreDefined(TsConfigSection.LICENSE, "trial");
    public static final TsConfigOption LICENSE_USER_NAME = createPreDefined(TsConfigSection.LICENSE, "name");
    public static final TsConfigOption LICENSE_PURCHASE_ID = createPreDefined(TsConfigSection.LICENSE, "purchaseId");
    public static final TsConfigOption LICENSE_REGISTRATION_TIME = createPreDefined(TsConfigSection.LICENSE, "registerTime");

    public static final TsConfigOption LICENSE_REPOSITORY_GLOBAL_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.LICENSE, "registeredGlobalCommittersLimit");
    public static final TsConfigOption LICENSE_REPOSITORY_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.LICENSE, "registeredCommittersLimit");
    public static final TsConfigOption LICENSE_SIMILAR_REPOSITORIES_LIMIT = createPreDefined(TsConfigSection.LICENSE, "registeredRepositoriesLimit");

    public static final TsConfigOption LICENSE_GLOBAL_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.LICENSE, "globalCommittersLimit");
    public static final TsConfigOption LICENSE_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.LICENSE, "committersLimit");
    public static final TsConfigOption LICENSE_REPOSITORIES_LIMIT = createPreDefined(TsConfigSection.LICENSE, "repositoriesLimit");
    public static final TsConfigOption LICENSE_VERSIONS = createPreDefined(TsConfigSection.LICENSE, "versions");

    public static final TsConfigOption LICENSE_UPGRADE_UNTIL = createPreDefined(TsConfigSection.LICENSE, "upgradeUntilTime");
    public static final TsConfigOption LICENSE_EXPIRATION_TIME = createPreDefined(TsConfigSection.LICENSE, "expireTime");
    public static final TsConfigOption LICENSE_SUPPORTED_REPOSITORY_ID = createPreDefined(TsConfigSection.LICENSE, "repositoryId");
    public static final TsConfigOption LICENSE_ASYNC_CHECK = createPreDefined(TsConfigSection.LICENSE, "asyncCheck");

    public static final TsConfigOption REGISTRY_URL = createPreDefined(TsConfigSection.REGISTRY, "url");

    public static final TsConfigOption REPOSITORY_ID = createPreDefined(TsConfigSection.REPOSITORY, "id");
    public static final TsConfigOption REPOSITORY_LICENSE_ID = createPreDefined(TsConfigSection.REPOSITORY, "license");
    public static final TsConfigOption REPOSITORY_INSTALLATION_TIME = createPreDefined(TsConfigSection.REPOSITORY, "installTime");
    public static final TsConfigOption REPOSITORY_INITIAL_REVISION = createPreDefined(TsConfigSection.REPOSITORY, "initialRevision");
    public static final TsConfigOption REPOSITORY_REGISTRATION_TIME = createPreDefined(TsConfigSection.REPOSITORY, "registerTime");
    public static final TsConfigOption REPOSITORY_GLOBAL_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.REPOSITORY, "globalCommittersLimit");
    public static final TsConfigOption REPOSITORY_COMMITTERS_LIMIT = createPreDefined(TsConfigSection.REPOSITORY, "committersLimit");
    public static final TsConfigOption REPOSITORY_REPOSITORIES_LIMIT = createPreDefined(TsConfigSection.REPOSITORY, "repositoriesLimit");
    public static final TsConfigOption REPOSITORY_PATH = createPreDefined(TsConfigSection.REPOSITORY, "path");
    public static final TsConfigOption REPOSITORY_LAST_MODIFIED = createPreDefined(TsConfigSection.REPOSITORY, "modifiedTime");

    public static final TsConfigOption LICENSE_CHECK_REPORT_TIME = createPreDefined(TsConfigSection.LICENSE_CHECK_REPORT, "time");

    /**
     * Registers a single-valued option with no subsection.
     */
    private static TsConfigOption createPreDefined(@NotNull TsConfigSection section, @NotNull String optionName) {
        return createPreDefined(section, optionName, false);
    }

    /**
     * Every constant above goes through one of these registering overloads; the public create
     * methods never touch the registry.
     */
    private static TsConfigOption createPreDefined(@NotNull TsConfigSection section, @NotNull String optionName, boolean allowsMultipleValues) {
        final TsConfigOption option = new TsConfigOption(section, null, optionName, allowsMultipleValues);
        PREDEFINED_OPTIONS.add(option);
        return option;
    }

    /**
     * Subsection variant; options made here are always single-valued.
     */
    private static TsConfigOption createPreDefined(@NotNull TsConfigSection section, @NotNull String subsection, @NotNull String optionName) {
        final TsConfigOption option = new TsConfigOption(section, subsection, optionName);
        PREDEFINED_OPTIONS.add(option);
        return option;
    }

    /**
     * Returns the registry set itself, in declaration order, rather than a copy.
     */
    @NotNull
    public static Collection<TsConfigOption> getRegisteredConfigOptions() {
        return PREDEFINED_OPTIONS;
    }

    /**
     * Linear scan over the registry that returns the registered instance, so its
     * allowsMultipleValues flag is kept. The section name is resolved through
     * TsConfigSection.create, but sections compare by name, so any instance matches. The
     * subsection must match exactly, with null matching only null. For example,
     * findOption("daemon", "shared", "directory") gives SHARED_DAEMON_PATH, while
     * findOption("daemon", null, "directory") gives null. Unknown combinations and a null name
     * also give null.
     */
    @Nullable
    public static TsConfigOption findOption(String sectionName, String subsection, String name) {
        final TsConfigSection section = TsConfigSection.create(sectionName);
        for (TsConfigOption option : getRegisteredConfigOptions()) {
            if (option.getSection().equals(section) && option.getOptionName().equals(name) &&
                    ((subsection == null && option.getSubsection() == null) || (subsection != null && subsection.equals(option.getSubsection())))) {
                return option;
            }
        }
        return null;
    }

    /**
     * Builds a new, unregistered option that equals a predefined one with the same parts. It
     * always reports allowsMultipleValues as false, so use findOption when that flag matters.
     */
    @NotNull
    public static TsConfigOption create(@NotNull String section, @Nullable String subsection, @NotNull String option) {
        return create(TsConfigSection.create(section), subsection, option);
    }

    /**
     * Same as the three-argument form with a null subsection.
     */
    @NotNull
    public static TsConfigOption create(@NotNull TsConfigSection section, @NotNull String optionName) {
        return new TsConfigOption(section, null, optionName);
    }

    @NotNull
    public static TsConfigOption create(@NotNull TsConfigSection section, @Nullable String subsection, @NotNull String optionName) {
        return new TsConfigOption(section, subsection, optionName);
    }

    @NotNull
    private final TsConfigSection section;
    @Nullable
    private final String subsection;
    @NotNull
    private final String optionName;

    /**
     * Only set to true through createPreDefined, and excluded from equals and hashCode.
     */
    private final boolean allowsMultipleValues;

    private TsConfigOption(@NotNull TsConfigSection section, @Nullable String subsection, @NotNull String optionName) {
        this(section, subsection, optionName, false);
    }

    private TsConfigOption(@NotNull TsConfigSection section, @Nullable String subsection, @NotNull String optionName, boolean allowsMultipleValues) {
        this.section = section;
        this.subsection = subsection;
        this.optionName = optionName;
        this.allowsMultipleValues = allowsMultipleValues;
    }

    public boolean allowsMultipleValues() {
        return allowsMultipleValues;
    }

    @NotNull
    public TsConfigSection getSection() {
        return section;
    }

    @Nullable
    public String getSubsection() {
        return subsection;
    }

    @NotNull
    public String getOptionName() {
        return optionName;
    }

    /**
     * Delegates to the shared resource bundle on every call, which may throw TsException; nothing
     * is cached here.
     */
    @Nullable
    public String getDescription() throws TsException {
        return TsResourceBundle.getInstance().getConfigOptionDescription(this);
    }

    /**
     * Returns a new option with the same section and name. The result is unregistered and
     * single-valued even when called on a multi-valued constant, so
     * SVN_BRANCHES.withSubsection("x") reports false.
     */
    public TsConfigOption withSubsection(@Nullable String subsection) {
        return create(getSection(), subsection, getOptionName());
    }

    /**
     * The section name goes through TsConfigSection.create, so a known name yields the shared
     * section instance and an unknown name yields a new section. The multi-value flag is dropped
     * here as well.
     */
    public TsConfigOption withSection(@NotNull String section) {
        return create(section, getSubsection(), getOptionName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsConfigOption that = (TsConfigOption) o;
        if (!optionName.equals(that.optionName)) return false;
        if (!section.equals(that.section)) return false;
        // Null-safe subsection comparison: two null subsections are equal, while null against
        // non-null is not.
        if (subsection != null) {
            if (!subsection.equals(that.subsection)) return false;
        }
        else if (that.subsection != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, using the usual 31 multiplier. A null
        // subsection contributes 0, which keeps hashing consistent with equality for HashSet and
        // HashMap lookups.
        int result = section.hashCode();
        result = 31 * result + (subsection != null ? subsection.hashCode() : 0);
        result = 31 * result + optionName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // Uses the bare section name rather than TsConfigSection.toString, which would add quotes.
        // This gives core.logs or daemon.shared.directory.
        buffer.append(getSection().getName());
        buffer.append('.');
        if (getSubsection() != null) {
            buffer.append(getSubsection());
            buffer.append('.');
        }
        buffer.append(getOptionName());
        return buffer.toString();
    }
}
