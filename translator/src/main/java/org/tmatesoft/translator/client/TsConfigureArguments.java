/*
 * Parses and checks the arguments of the configure command. These are a Subversion URL, given
 * either through --svn-url or as the first positional value, a Git or local Subversion repository
 * path, a minimal revision and a branch layout with optional trunk, branches, tags and shelves
 * paths. validate() sets the svnUrl and path fields first, because the layout check then reads
 * getSvnUrl(). Option names are resolved against the option list of TsConfigure.DESCRIPTION. Apart
 * from getPath and getSvnUrl, the getters read the raw option value again on each call.
 */
package org.tmatesoft.translator.client;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandLineOption;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;

public class TsConfigureArguments extends TsCommandLineArguments implements ITsRepositoryArguments {

    public static final TsCommandLineOption MINIMAL_REVISION = TsCommandLineOption.create("minimal-revision", null, true, true);
    public static final TsCommandLineOption SVN_URL = TsCommandLineOption.create("svn-url", null, true, true, false);
    public static final TsCommandLineOption DEFAULT_DOMAIN = TsCommandLineOption.create("default-domain", null, true);
    public static final TsCommandLineOption AUTHORS_FILE = TsCommandLineOption.create("authors-file", null, true);
    public static final TsCommandLineOption TRUNK = TsCommandLineOption.create("trunk", "T", true);
    public static final TsCommandLineOption BRANCHES = TsCommandLineOption.create("branches", "b", true);
    public static final TsCommandLineOption TAGS = TsCommandLineOption.create("tags", "t", true);
    public static final TsCommandLineOption SHELVES = TsCommandLineOption.create("shelves", null, true, false);
    public static final TsCommandLineOption SHARED_DAEMON_PATH = TsCommandLineOption.create("shared-daemon", "d", true, true);
    public static final TsCommandLineOption LAYOUT = TsCommandLineOption.create("layout", null, true, true);

    /**
     * Used by getLayoutType when --layout is absent, so an unspecified layout is checked as "std".
     */
    public static final String LAYOUT_DEFAULT = "std";
    public static final String LAYOUT_DIRECTORY = "directory";
    public static final String LAYOUT_AUTO = "auto";

    /**
     * Remains null when the only positional value is a local path. In that case the "auto" layout
     * is refused.
     */
    private GsSvnUrl svnUrl;
    /**
     * Holds the Git target path in URL form, or the Subversion repository path in local-path form.
     */
    private File path;

    public TsConfigureArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        super(commandLine);
    }

    @NotNull
    @Override
    protected TsCommandLineOption findOption(@NotNull String name, boolean fullName) {
        return findOption(name, fullName, TsConfigure.DESCRIPTION.getOptions());
    }

    @Override
    protected void validate() throws TsException {
        // The order matters: validateLayout calls getSvnUrl(), which is only filled in by
        // validateSvnUrlAndGitPath.
        validateSvnUrlAndGitPath();
        parseMinimalRevision();
        validateLayout();
    }

    private void validateLayout() throws TsCommandLineException {
        final String layoutType = getLayoutType();
        // In std layout each of the four paths is optional, and only the ones given are checked
        // for their form.
        if (LAYOUT_DEFAULT.equals(layoutType)) {
            validateLayoutPath(getTrunk(), TRUNK);
            validateLayoutPath(getBranches(), BRANCHES);
            validateLayoutPath(getTags(), TAGS);
            validateLayoutPath(getShelves(), SHELVES);
        } else if (LAYOUT_DIRECTORY.equals(layoutType)) {
            // The directory layout takes no layout paths at all, so passing even one, such as
            // --trunk main, is an error.
            if (getTrunk() != null || getBranches() != null || getTags() != null || getShelves() != null) {
                throw TsCommandLineException.create("layout type '%s' is not compatible with %s, %s, %s or %s options",
                        layoutType, TRUNK.getFullName(), BRANCHES.getFullName(), TAGS.getFullName(), SHELVES.getFullName());
            }
        } else if (LAYOUT_AUTO.equals(layoutType)) {
            // A null svnUrl means the arguments named a local repository path rather than a URL.
            if (getSvnUrl() == null) {
                throw TsCommandLineException.create("layout type '%s' is only valid for remote Subversion repositories", layoutType);
            }
            // Auto layout lets only --trunk through. It is then checked like any other layout
            // path.
            if (getBranches() != null || getTags() != null || getShelves() != null) {
                throw TsCommandLineException.create("layout type '%s' is not compatible with %s, %s or %s options",
                        layoutType, BRANCHES.getFullName(), TAGS.getFullName(), SHELVES.getFullName());
            }
            validateLayoutPath(getTrunk(), TRUNK);
        } else {
            // Reached for any other value, for example --layout foo. The comparisons are
            // case-sensitive, so "STD" also ends up here.
            throw TsCommandLineException.create("Invalid layout type '%s', specify one of [auto,directory,std]", layoutType);
        }
    }

    private void validateSvnUrlAndGitPath() throws TsCommandLineException {
        final String svnUrlOptionValue = getOptionValue(SVN_URL);
        if (svnUrlOptionValue != null) {
            // When the URL comes from the option, at most one positional value is allowed, and
            // that value must not itself look like a URL.
            if (getValues().size() > 1) {
                unexpectedArgumentsError();
            } else
            if (getValues().size() == 1) {
                if (!isFilePath(getValues().get(0))) {
                    unexpectedArgumentsError();
                }
            }

            this.svnUrl = parseSvnUrl(svnUrlOptionValue);
            this.path = new File(getValues().isEmpty() ?
                    proposeGitRepositoryPath(svnUrl) :
                    getValues().get(0));
        } else if (!getValues().isEmpty() && getValues().size() <= 2) {
            if (isURL(getValues().get(0))) {
                if (getValues().size() > 2) {
                    unexpectedArgumentsError();
                }
                if (getValues().size() == 2) {
                    // In URL form the optional second value is the Git path and must not be a URL,
                    // so two URLs are rejected.
                    if (!isFilePath(getValues().get(1))) {
                        unexpectedArgumentsError();
                    }
                }

                this.svnUrl = parseSvnUrl(getValues().get(0));
                this.path = new File(getValues().size() == 1 ?
                        proposeGitRepositoryPath(svnUrl) :
                        getValues().get(1));
            } else
            if (isFilePath(getValues().get(0))) {
                // The local-path form takes exactly one value, so /svn/repo /tmp/g fails.
                if (getValues().size() > 1) {
                    unexpectedArgumentsError();
                }

                this.path = new File(getValues().get(0));
            }
        } else {
            // Covers no positional values without --svn-url, and more than two values.
            unexpectedArgumentsError();
        }
    }

    private void unexpectedArgumentsError() throws TsCommandLineException {
        throw TsCommandLineException.create("expected arguments are: [--svn-url] SVN_PROJECT_URL [GIT_REPOS_PATH] or SVN_REPOS_PATH");
    }

    /**
     * What counts as a URL is decided by SVNKit's SVNPathUtil.isURL.
     */
    private boolean isURL(String pathOrUrl) {
        return SVNPathUtil.isURL(pathOrUrl);
    }

    /**
     * Anything not recognised as a URL is taken as a file path. Its existence is not checked here.
     */
    private boolean isFilePath(String pathOrUrl) {
        return !isURL(pathOrUrl);
    }

    /**
     * Builds the default Git path from the last URL segment plus ".git". For example, the path
     * /repos/proj gives proj.git. A blank tail, as for a repository root URL, or a null url gives
     * project.git.
     */
    private String proposeGitRepositoryPath(GsSvnUrl url) {
        final String tail = url == null ? "" : SVNPathUtil.tail(url.getPath()).trim();
        return "".equals(tail) ? "project.git" : tail + ".git";
    }

    @NotNull
    public File getPath() {
        return path;
    }

    /**
     * Parses the option again on every call. A malformed or negative value is logged at info level
     * and reported as -1, the same value returned when the option is absent.
     */
    public long getMinimalRevision() {
        try {
            return parseMinimalRevision();
        } catch (TsCommandLineException e) {
            TsLogger.getLogger().info(e);
            return -1;
        }
    }

    public GsSvnUrl getSvnUrl() {
        return svnUrl;
    }

    public String getDefaultDomain() {
        return getOptionValue(DEFAULT_DOMAIN);
    }

    /**
     * Resolved against the current working directory. The authors file below, by contrast, is
     * returned exactly as given.
     */
    public File getSharedDaemonPath() {
        String path = getOptionValue(SHARED_DAEMON_PATH);
        if (path == null) {
            return null;
        }
        return new File(path).getAbsoluteFile();
    }

    public File getAuthorsFile() {
        String path = getOptionValue(AUTHORS_FILE);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public String getLayoutType() {
        return getOptionValue(LAYOUT) == null ? LAYOUT_DEFAULT : getOptionValue(LAYOUT);
    }

    public String getTrunk() {
        return getOptionValue(TRUNK);
    }

    public String getBranches() {
        return getOptionValue(BRANCHES);
    }

    public String getTags() {
        return getOptionValue(TAGS);
    }

    public String getShelves() {
        return getOptionValue(SHELVES);
    }

    /**
     * Returns -1 when the option is absent, and accepts zero and larger values. "-5" is rejected
     * by the range check. "abc", or a number beyond the long range, fails in Long.parseLong and is
     * reported with that exception's message.
     */
    private long parseMinimalRevision() throws TsCommandLineException {
        String minimalRevisionValue = getOptionValue(MINIMAL_REVISION);
        if (minimalRevisionValue != null) {
            try {
                long minimalRevision = Long.parseLong(minimalRevisionValue);
                if (minimalRevision < 0) {
                    throw TsCommandLineException.create("Minimal revision must be a positive number.");
                }
                return minimalRevision;
            } catch (NumberFormatException e) {
                throw TsCommandLineException.create("Invalid minimal revision specified: " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Turns a GsFormatException into a command-line error that quotes the raw value. A null input
     * yields null.
     */
    private GsSvnUrl parseSvnUrl(String svnUrlValue) throws TsCommandLineException {
        if (svnUrlValue != null) {
            try {
                return GsSvnUrl.parseURIEncoded(svnUrlValue);
            } catch (GsFormatException e) {
                throw TsCommandLineException.create("Unable to parse SVN URL '%s'", svnUrlValue);
            }
        }
        return null;
    }

    /**
     * A null value means the option was not given and passes. An empty string, or a value such as
     * "/trunk" or "trunk/", is refused before the path elements are examined.
     */
    private void validateLayoutPath(@Nullable String layoutPath, @NotNull final TsCommandLineOption option) throws TsCommandLineException {

        if (layoutPath == null) {
            return;
        }

        if (layoutPath.length() == 0) {
            throw TsCommandLineException.create(option.asArgument() + " argument can't be empty");
        }

        if (layoutPath.startsWith("/") || layoutPath.endsWith("/")) {
            throw TsCommandLineException.create(option.asArgument() +
                    " argument should be a path of the form dir[/subdir[/subsubdir[...]]] with no leading or trailing slashes");
        }

        final Iterable<String> pathElements = GsPathUtil.walkPathElements(layoutPath);

        // Each element produced by GsPathUtil.walkPathElements is checked. An empty element is
        // reported as a repeated '/', and "." or ".." segments are refused.
        for (String pathElement : pathElements) {
            if (pathElement.length() == 0) {
                throw TsCommandLineException.create(option.asArgument() + " argument should not have repeated '/' characters");
            }

            if (pathElement.equals(".") || pathElement.equals("..")) {
                throw TsCommandLineException.create(option.asArgument() + " argument should not have '.' or '..' path segments");
            }
        }

    }


}
