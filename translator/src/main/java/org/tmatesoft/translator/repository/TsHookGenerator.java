/*
 * Generates and removes the Subversion and Git hooks that run the translator's Java hook entry
 * point, plus message-printing hooks that block or warn commits, and benchmark scripts for test
 * hooks. Each hook script is built from a classpath template whose "<name>" placeholders are
 * replaced with platform-specific values (Java home and executable, classpath relative to the
 * hooks directory, options, umask, message file, exit code). It can be paired with a native "fast"
 * C hook from TsCHooksGenerator. Before writing, existing user hooks and stock hook templates are
 * moved aside under a "user-" prefix. Uninstalling reverses this, recognising generated hooks by a
 * SHA-1 token embedded in each script.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsChecksumUtil;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.client.TsClasspath;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsPlatform.Type;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

public class TsHookGenerator {

    /**
     * Classpath resource root for hook templates; getTemplatePath first looks in a per-platform
     * subdirectory under it and falls back to the root itself.
     */
    public static final String HOOK_TEMPLATE_DIRECTORY =
            "/org/tmatesoft/translator/repository/hooks";
    private static final String TEST_TEMPLATE_DIRECTORY =
            "/org/tmatesoft/translator/repository/test";

    public static final String SVN_PRE_COMMIT_HOOK_TEMPLATE_NAME  = "svn-pre-commit.hook";
    public static final String SVN_POST_COMMIT_HOOK_TEMPLATE_NAME = "svn-post-commit.hook";

    /**
     * Message file name also passed to the regular pre-commit, post-commit, pre-receive and
     * post-receive hooks, which all use exit code 0.
     */
    public static final String POST_COMMIT_MESSAGE_FILE_NAME = "POST_COMMIT_MESSAGE";

    private static final String POST_COMMIT_COMMAND = "post-commit";

    public static final String GIT_PRE_RECEIVE_HOOK_TEMPLATE_NAME  = "git-pre-receive.hook";
    public static final String GIT_POST_RECEIVE_HOOK_TEMPLATE_NAME = "git-post-receive.hook";

    /**
     * Print-message templates back the blocking and initial-translation hooks, which print a
     * message file and exit with a chosen code instead of starting Java.
     */
    private static final String SVN_PRINT_MESSAGE_HOOK_TEMPLATE_NAME = "svn-print-message.hook";

    private static final String GIT_PRINT_MESSAGE_HOOK_TEMPLATE_NAME = "git-print-message.hook";

    /**
     * Names of message files written beside the hooks; the two-argument generate methods pass one
     * of them through the <message.file.name> placeholder.
     */
    public static final String PRE_COMMIT_MESSAGE_FILE_NAME = "PRE_COMMIT_MESSAGE";
    public static final String PRE_RECEIVE_MESSAGE_FILE_NAME = "PRE_RECEIVE_MESSAGE";
    public static final String START_COMMIT_MESSAGE_FILE_NAME = "START_COMMIT_MESSAGE";
    public static final String UPDATE_MESSAGE_FILE_NAME = "UPDATE_MESSAGE";

    /**
     * Hex SHA-1 of a fixed phrase, written into every generated hook via <token>;
     * isTranslatorHookFile looks for it to tell generated hooks from user hooks.
     */
    private static final String TRANSLATOR_TOKEN =
            computeChecksum("PROPERTY OF EXAMPLE VENDOR");

    /**
     * Emitted for <c.hooks.md5sum.label> only when a C hook exists for the hook being generated,
     * so scripts without a C hook get no label.
     */
    private static final String C_HOOKS_MD5SUM_LABEL_VALUE = "FAST HOOK CHECKSUM: ";

    /**
     * Placeholders recognised in templates; any other "<...>" match is written back unchanged by
     * computePlaceholder.
     */
    private static final String CLASSPATH   = "<class.path>";
    private static final String MAIN_CLASS  = "<main.class>";
    private static final String JAVA_HOME   = "<java.home>";
    private static final String JAVA_OPTIONS= "<java.options>";
    private static final String JAVA_EXE    = "<java.exe>";
    private static final String COMMAND     = "<command>";
    private static final String PATH        = "<env.path>";
    private static final String TOKEN       = "<token>";
    private static final String VERSION     = "<version>";
    private static final String PROGRAM     = "<program>";
    private static final String UMASK       = "<umask>";
    private static final String USER_HOOKS_PREFIX = "<user.hooks.prefix>";

    private static final String MESSAGE_FILE_NAME = "<message.file.name>";
    private static final String EXIT_CODE = "<exit.code>";

    /**
     * Placeholders that let a script find and verify its companion C hook, named
     * "fast-<hook><extension>" beside it.
     */
    private static final String C_HOOKS_PREFIX = "<c.hooks.prefix>";
    private static final String C_HOOKS_EXTENSION = "<c.hooks.extension>";
    private static final String C_HOOKS_MD5SUM_LABEL = "<c.hooks.md5sum.label>";
    private static final String C_HOOKS_MD5SUM = "<c.hooks.md5sum>";

    /**
     * Replaced by a line-comment prefix when debug is off, and by nothing when it is on.
     */
    private static final String HOOK_DEBUG_COMMENT = "<debug.comment>";

    /**
     * Prefix of C hook file names; getCHookFileName and the <c.hooks.prefix> placeholder both use
     * it, so the two always agree.
     */
    private static final String C_HOOKS_PREFIX_VALUE = "fast";

    /**
     * Git directory for Git generators; for Subversion generators it is the same directory as
     * svnRepositoryRoot.
     */
    private final File repositoryRoot;
    /**
     * Already mapped from WINDOWS to CYGWIN for Git generators, so every platform check below sees
     * CYGWIN for them.
     */
    private final Type platformType;
    private final File svnRepositoryRoot;
    /**
     * Decides the template extension ("sample" or "tmpl") and whether restoring a template deletes
     * it or renames it back.
     */
    private final HookType hookType;
    @Nullable
    private final TsRepositoryOptions repositoryOptions;
    @Nullable
    private final TsLocationOptions locationOptions;
    /**
     * Filled lazily by getRepositoryArea and then reused for the life of the generator.
     */
    private ITsRepositoryArea repositoryArea;

    @NotNull
    public static TsHookGenerator createGitHookGenerator(
            @NotNull File svnRepositoryRoot,
            @NotNull File gitRepositoryRoot,
            @NotNull Type platformType,
            @Nullable TsRepositoryOptions repositoryOptions,
            @Nullable TsLocationOptions locationOptions) {
        // Git hooks on Windows take the Cygwin rules: forward slashes, drive letters rewritten as
        // "/C", ":" between classpath entries, "$SCRIPT_DIR" and java.exe.
        if (platformType == Type.WINDOWS) {
            platformType = Type.CYGWIN;
        }
        return new TsHookGenerator(svnRepositoryRoot, gitRepositoryRoot, platformType, HookType.GIT_HOOK,
                repositoryOptions, locationOptions);
    }

    @NotNull
    public static TsHookGenerator createSvnHookGenerator(@NotNull File svnRepositoryRoot, @NotNull Type platformType,
                                                         @Nullable TsRepositoryOptions repositoryOptions) {
        // The Subversion root doubles as the repository root, and no location options are kept, so
        // Subversion hook directories never take an override.
        return new TsHookGenerator(svnRepositoryRoot, svnRepositoryRoot, platformType, HookType.SVN_HOOK,
                repositoryOptions, null);
    }

    private TsHookGenerator(@NotNull File svnRepositoryRoot, @NotNull File repositoryRoot,
                            @NotNull Type platformType, @NotNull HookType hookType,
                            @Nullable TsRepositoryOptions repositoryOptions,
                            @Nullable TsLocationOptions locationOptions) {

        this.svnRepositoryRoot = svnRepositoryRoot;
        this.repositoryRoot = repositoryRoot;
        this.platformType = platformType;
        this.hookType = hookType;
        this.repositoryOptions = repositoryOptions;
        this.locationOptions = locationOptions;
    }

    /**
     * Detects the mirror area anew from repositoryRoot on each call; nothing is cached.
     */
    @NotNull
    private TsMirrorRepositoryArea getSvnRepositoryArea() throws TsException {
        return TsMirrorRepositoryArea.detect(repositoryRoot);
    }

    /**
     * Builds a fresh area on every call; a hooks directory from the location options replaces the
     * default, so message files and hooks go to that directory.
     */
    @NotNull
    private TsGitRepositoryArea getGitRepositoryArea() {
        TsGitRepositoryArea gitRepositoryArea = TsGitRepositoryArea.createFromGitDirectory(repositoryRoot);
        if (locationOptions != null) {
            final File hooksDirectory = locationOptions.getHooksDirectory();
            if (hooksDirectory != null) {
                gitRepositoryArea.setHooksDirectory(hooksDirectory);
            }
        }
        return gitRepositoryArea;
    }

    /**
     * Detection runs on the first call only; later calls return the cached area even if the
     * repository changes on disk.
     */
    private ITsRepositoryArea getRepositoryArea() throws TsException {
        if (repositoryArea == null) {
            repositoryArea = TsRepositoryAreaFactory.detect(svnRepositoryRoot);
        }
        return repositoryArea;
    }

    @NotNull
    private Type getPlatformType() {
        return platformType;
    }

    /**
     * Installs the pre-commit and post-commit hooks, each running the Java entry point with the
     * given command name; shared selects umask 0002 instead of 0022.
     */
    public void generateSvnHooks(@NotNull TsClasspath classpath, List<String> javaOptions,
                                 boolean shared, boolean debug) throws TsException {

        // The C hooks generator is created before either script is written and is shared by both
        // hooks; generateHook only makes a C hook when it reports one for the hook name.
        final TsCHooksGenerator cHooksGenerator = TsCHooksGenerator.createAndCheckOperability(platformType,
                svnRepositoryRoot, getRepositoryArea(), getRepositoryOptions());
        final TsMirrorRepositoryArea repositoryArea = getSvnRepositoryArea();

        String preCommitTemplatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_PRE_COMMIT_HOOK_TEMPLATE_NAME);
        generateSvnHook(cHooksGenerator, preCommitTemplatePath, repositoryArea.getPreCommitHookFile(getPlatformType()),
                "pre-commit", classpath, javaOptions, getUmask(shared),
                POST_COMMIT_MESSAGE_FILE_NAME, 0, debug);

        String postCommitTemplatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_POST_COMMIT_HOOK_TEMPLATE_NAME);
        generateSvnHook(cHooksGenerator, postCommitTemplatePath, repositoryArea.getPostCommitHookFile(getPlatformType()),
                POST_COMMIT_COMMAND, classpath, javaOptions, getUmask(shared), POST_COMMIT_MESSAGE_FILE_NAME, 0, debug);
    }

    @Nullable
    private TsRepositoryOptions getRepositoryOptions() throws TsException {
        return repositoryOptions;
    }

    /**
     * Writes the description to PRE_COMMIT_MESSAGE in the hooks directory, then installs a
     * pre-commit hook that prints it. With enabled the hook exits 0 (commit proceeds), otherwise 1
     * (commit is rejected).
     */
    public void generateInitialTranslationSvnHooks(String description, boolean enabled,
                                                   boolean warning) throws TsException {
        final File preCommitMessageFile = getPreCommitMessageFile();
        generateMessageFile(preCommitMessageFile, description, enabled, warning, false);
        // warning and the git flag are passed to generateMessageFile, which writes only the
        // description bytes in the platform default charset.
        generateInitialTranslationSvnHooks(PRE_COMMIT_MESSAGE_FILE_NAME, enabled ? 0 : 1);
    }

    private File getPreCommitMessageFile() throws TsException {
        return new File(getSvnRepositoryArea().getHooksDirectory(), PRE_COMMIT_MESSAGE_FILE_NAME);
    }

    /**
     * Print-message hooks need no Java, so the classpath is empty, options and umask are empty,
     * and no C hooks generator is passed.
     */
    public void generateInitialTranslationSvnHooks(String messageFileName, int exitCode) throws TsException {
        TsMirrorRepositoryArea repositoryArea = getSvnRepositoryArea();
        String templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_PRINT_MESSAGE_HOOK_TEMPLATE_NAME);
        generateSvnHook(null, templatePath, repositoryArea.getPreCommitHookFile(getPlatformType()),
                "pre-commit", TsClasspath.fromNormalClasspath(""),
                Collections.<String>emptyList(), "", messageFileName, exitCode, false);
    }

    /**
     * Same as the initial-translation variant but installs a start-commit hook fed by
     * START_COMMIT_MESSAGE.
     */
    public void generateBlockingSvnHooks(String description, boolean enabled, boolean warning) throws TsException {
        final File startCommitMessageFile = getStartCommitMessageFile();
        generateMessageFile(startCommitMessageFile, description, enabled, warning, false);
        generateBlockingSvnHooks(START_COMMIT_MESSAGE_FILE_NAME, enabled ? 0 : 1);
    }

    private File getStartCommitMessageFile() throws TsException {
        return new File(getSvnRepositoryArea().getHooksDirectory(), START_COMMIT_MESSAGE_FILE_NAME);
    }

    /**
     * The command name is empty here, so <command> expands to nothing in the start-commit script.
     */
    public void generateBlockingSvnHooks(String messageFileName, int exitCode) throws TsException {
        TsMirrorRepositoryArea repositoryArea = getSvnRepositoryArea();
        String templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_PRINT_MESSAGE_HOOK_TEMPLATE_NAME);
        generateSvnHook(null, templatePath, repositoryArea.getStartCommitHookFile(getPlatformType()), "", TsClasspath.fromNormalClasspath(""),
                Collections.<String>emptyList(), "", messageFileName, exitCode, false);
    }

    /**
     * Each definition is "<hook name> <command>", e.g. "post-commit sync" installs a post-commit
     * hook file named by getHookFile("post-commit") that runs command "sync". Only pre-commit and
     * post-commit names are accepted, in any letter case.
     */
    public void generateTestSvnHooks(@NotNull TsClasspath classpath, List<String> javaOptions,
                                     List<String> definitions, boolean shared, boolean debug) throws TsException {
        TsMirrorRepositoryArea repositoryArea = getSvnRepositoryArea();
        String templatePath;
        List<File> testHooks = new ArrayList<File>();

        for (String definition : definitions) {
            definition = definition.trim();
            // After trim a definition cannot start with a space, so this skips only entries with
            // no space at all, such as "pre-commit".
            if (definition.indexOf(" ") <= 0) {
                continue;
            }
            // Only the first space splits, so "pre-commit a b" gives command "a b", and a double
            // space leaves a leading space in the command.
            final String name = definition.substring(0, definition.indexOf(" "));
            final String command = definition.substring(definition.indexOf(" ") + 1);
            final File testHookFile = repositoryArea.getHookFile(name, getPlatformType());
            testHooks.add(testHookFile);
            if ("pre-commit".equalsIgnoreCase(name)) {
                templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_PRE_COMMIT_HOOK_TEMPLATE_NAME);
            } else if (POST_COMMIT_COMMAND.equalsIgnoreCase(name)) {
                templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, SVN_POST_COMMIT_HOOK_TEMPLATE_NAME);
            } else {
                // Throwing here leaves the hooks of earlier definitions on disk and writes no
                // benchmark scripts.
                throw TsException.create("Unknown hook type '%s'", name);
            }

            generateSvnHook(null, templatePath, testHookFile, command, classpath, javaOptions, getUmask(shared),
                    POST_COMMIT_MESSAGE_FILE_NAME, 0, debug);
        }

        generateBenchmarkScripts(testHooks);
    }

    /**
     * Writes a "benchmark" script that times each test hook through a "benchmark-command" script
     * loaded from the test templates; nothing is written when no test hook was made.
     */
    private void generateBenchmarkScripts(List<File> testHooks) throws TsException {
        if (testHooks.isEmpty()) {
            return;
        }

        final StringBuffer measureCommand = new StringBuffer();
        final StringBuffer scriptContents = new StringBuffer();
        final String eol = System.getProperty("line.separator");

        final File measureCommandScript = getSvnRepositoryArea().getHookFile("benchmark-command", getPlatformType());

        // On Windows each hook gets a line like "call benchmark-command %1 pre-commit.bat". On
        // other platforms it gets "time -v ./benchmark-command $1 ./post-commit" followed by
        // "echo" to separate the runs.
        if (getPlatformType() == Type.WINDOWS) {
            loadTemplate(TEST_TEMPLATE_DIRECTORY + "/measure-command.cmd", measureCommand);
            scriptContents.append("@echo off");
            scriptContents.append(eol);
            for (File file : testHooks) {
                scriptContents.append("call benchmark-command %1 ");
                scriptContents.append(file.getName()).append(eol);
            }
        } else {
            loadTemplate(TEST_TEMPLATE_DIRECTORY + "/measure-command.sh", measureCommand);
            scriptContents.append("#!/bin/sh");
            scriptContents.append(eol);
            for (File file : testHooks) {
                scriptContents.append("time -v ./").append(measureCommandScript.getName()).append(" $1 ./");
                scriptContents.append(file.getName()).append(eol);
                scriptContents.append("echo").append(eol);
            }
        }
        File measureScript = getSvnRepositoryArea().getHookFile("benchmark", getPlatformType());
        try {
            SVNFileUtil.writeToFile(measureScript, scriptContents.toString(), null);
            SVNFileUtil.writeToFile(measureCommandScript, measureCommand.toString(), null);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        }
        // Both scripts are made executable after writing because SVNFileUtil.writeToFile is called
        // without setting permissions.
        SVNFileUtil.setExecutable(measureScript, true);
        SVNFileUtil.setExecutable(measureCommandScript, true);
    }

    /**
     * Order matters: the saved template is restored first, then the C hooks are removed, and last
     * the backed-up user hooks are moved back over the generated ones.
     */
    public void uninstallSvnHooks() throws TsException {
        TsCHooksGenerator cHooksGenerator = new TsCHooksGenerator(getPlatformType());
        TsMirrorRepositoryArea repositoryArea = getSvnRepositoryArea();

        File preCommitHook = repositoryArea.getPreCommitHookFile(getPlatformType());
        File postCommitHook = repositoryArea.getPostCommitHookFile(getPlatformType());

        restoreHookTemplate(preCommitHook);
        restoreHookTemplate(postCommitHook);

        // The generator here is never null, so both C hook deletions are always attempted;
        // failures are only logged.
        deleteCHook(cHooksGenerator, preCommitHook);
        deleteCHook(cHooksGenerator, postCommitHook);

        restoreUserHook(preCommitHook);
        restoreUserHook(postCommitHook);
    }

    public void uninstallGitHooks() throws TsException {
        TsCHooksGenerator cHooksGenerator = new TsCHooksGenerator(getPlatformType());

        File preReceiveHook = getGitRepositoryArea().getPreReceiveHookFile();
        File postReceiveHook = getGitRepositoryArea().getPostReceiveHookFile();

        restoreHookTemplate(preReceiveHook);
        restoreHookTemplate(postReceiveHook);

        deleteCHook(cHooksGenerator, preReceiveHook);
        deleteCHook(cHooksGenerator, postReceiveHook);

        restoreUserHook(preReceiveHook);
        restoreUserHook(postReceiveHook);
    }

    /**
     * Removes the print-message pre-receive hook and its C hook, restores any user hook, and
     * deletes PRE_RECEIVE_MESSAGE; a failing deletion of that file aborts with TsException.
     */
    public void uninstallInitialTranslationGitHooks() throws TsException {
        File preReceiveHook = getGitRepositoryArea().getPreReceiveHookFile();
        restoreHookTemplate(preReceiveHook);
        handleExistingCHookFile(getCHookFileName(preReceiveHook), preReceiveHook);
        restoreUserHook(preReceiveHook);
        try {
            GsFileUtil.deleteFile(getPreReceiveMessageFile());
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * The update hook never gets a C hook, so only the template, the user hook and UPDATE_MESSAGE
     * are handled.
     */
    public void uninstallBlockingGitHooks() throws TsException {
        File updateHook = getGitRepositoryArea().getUpdateHookFile();
        restoreHookTemplate(updateHook);
        restoreUserHook(updateHook);
        try {
            GsFileUtil.deleteFile(getUpdateMessageFile());
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * A null generator means no C hooks were involved; an undeletable C hook is logged and
     * uninstall continues.
     */
    private void deleteCHook(TsCHooksGenerator cHooksGenerator, File hookFile) throws TsException {
        if (cHooksGenerator == null) {
            return;
        }
        File cHookFileName = getCHookFileName(hookFile);
        try {
            SVNFileUtil.deleteFile(cHookFileName);
        } catch (SVNException e) {
            TsLogger.getLogger().info("Unable to delete C hook '%s'", cHookFileName.getAbsolutePath());
        }
    }

    /**
     * Does nothing unless a "user-" template was saved earlier. For Git the saved sample is
     * deleted; for Subversion it is renamed back, e.g. "user-pre-commit.tmpl" to
     * "pre-commit.tmpl".
     */
    private void restoreHookTemplate(@NotNull File hookFile) throws TsException {
        File userHookTemplateFile = getUserHookTemplateFile(hookFile);
        if (!userHookTemplateFile.isFile()) {
            return;
        }

        if (hookType == HookType.GIT_HOOK) {
            try {
                SVNFileUtil.deleteFile(userHookTemplateFile);
            } catch (SVNException e) {
                throw TsException.wrap(e);
            }
        } else {
            File hookTemplateFile = getHookTemplateFile(hookFile);
            try {
                SVNFileUtil.rename(userHookTemplateFile, hookTemplateFile);
            } catch (SVNException e) {
                throw TsException.wrap(e);
            }
        }
    }

    /**
     * Backup name in the same directory: "pre-receive" becomes "user-pre-receive",
     * "pre-commit.bat" becomes "user-pre-commit.bat".
     */
    @NotNull
    public static File getUserHookFile(@NotNull File hook) {
        final String newHookFilename = String.format("%s-%s", getUserHooksPrefix(), hook.getName());
        return new File(hook.getParentFile(), newHookFilename);
    }

    /**
     * Acts only when the current hook carries TRANSLATOR_TOKEN, so a hook the user put back by
     * hand is left alone.
     */
    private void restoreUserHook(@NotNull File hookFile) throws TsException {
        if (isTranslatorHookFile(hookFile)) {
            // On Windows all three extensions are checked, so a backup made from a ".cmd" hook is
            // found even when the generated hook is ".bat".
            final File[] files = getHookFileVariants(hookFile);
            for (File file : files) {
                File oldFile = getUserHookFile(file);
                // A backup that itself carries the token is skipped, so a generated hook is never
                // restored as if it were a user hook.
                if (oldFile.isFile() && !isTranslatorHookFile(oldFile)) {
                    try {
                        SVNFileUtil.deleteFile(hookFile);
                    } catch (SVNException e) {
                        TsLogger.getLogger().info(e);
                        throw TsException.wrap(e);
                    }
                    // A failed rename is only logged: the generated hook is already gone and the
                    // backup stays under its "user-" name.
                    try {
                        SVNFileUtil.rename(oldFile, file);
                    } catch (SVNException e) {
                        TsLogger.getLogger().info(e);
                    }
                    return;
                }
            }
            // Reached when no usable backup exists: the generated hook is simply removed, leaving
            // no hook at all.
            try {
                SVNFileUtil.deleteFile(hookFile);
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
                throw TsException.wrap(e);
            }
        }
    }

    /**
     * Fixes the hooks directory to the mirror area's one, so classpath entries are computed
     * relative to the Subversion hooks directory.
     */
    private void generateSvnHook(@Nullable TsCHooksGenerator cHooksGenerator,
                                 @NotNull String templatePath, @NotNull File hookFile, @Nullable String commandName,
                                 @NotNull TsClasspath classpath, @NotNull List<String> javaOptions,
                                 @NotNull String umask, String messageFileName, int exitCode,
                                 boolean debug) throws TsException {
        generateHook(cHooksGenerator, hookFile, templatePath, commandName, getSvnRepositoryArea().getHooksDirectory(),
                classpath, javaOptions, umask, messageFileName, exitCode, debug);
    }

    /**
     * Same flow as generateSvnHooks but for pre-receive and post-receive, with hook files and
     * relative classpath taken from the Git area.
     */
    public void generateGitHooks(@NotNull TsClasspath classpath, List<String> javaOptions, boolean shared, boolean debug)
            throws TsException {
        TsCHooksGenerator cHooksGenerator = TsCHooksGenerator.createAndCheckOperability(platformType, svnRepositoryRoot,
                getRepositoryArea(), getRepositoryOptions());
        final String preReceiveTemplatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, GIT_PRE_RECEIVE_HOOK_TEMPLATE_NAME);
        final String postReceiveTemplatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, GIT_POST_RECEIVE_HOOK_TEMPLATE_NAME);
        generateGitHook(cHooksGenerator, preReceiveTemplatePath, getGitRepositoryArea().getPreReceiveHookFile(),
                "pre-receive", classpath, javaOptions, getUmask(shared),
                POST_COMMIT_MESSAGE_FILE_NAME, 0, debug);
        generateGitHook(cHooksGenerator, postReceiveTemplatePath, getGitRepositoryArea().getPostReceiveHookFile(),
                "post-receive", classpath, javaOptions, getUmask(shared),
                POST_COMMIT_MESSAGE_FILE_NAME, 0, debug);
    }

    /**
     * Writes PRE_RECEIVE_MESSAGE, then installs a pre-receive hook printing it, exiting 0 when
     * enabled and 1 otherwise; debug is always off here.
     */
    public void generateInitialTranslationGitHooks(String description, boolean enabled,
                                                   boolean warning) throws TsException {
        final File preReceiveMessageFile = getPreReceiveMessageFile();
        generateMessageFile(preReceiveMessageFile, description, enabled, warning, true);
        generateInitialTranslationGitHooks(PRE_RECEIVE_MESSAGE_FILE_NAME, enabled ? 0 : 1, false);
    }

    private File getPreReceiveMessageFile() {
        return new File(getGitRepositoryArea().getHooksDirectory(), PRE_RECEIVE_MESSAGE_FILE_NAME);
    }

    private void generateMessageFile(File messageFile, String description, boolean enabled,
                                     boolean warning, boolean git) throws TsException {
        try {
            if (!messageFile.getParentFile().exists()) {
                GsFileUtil.ensureDirectoryExists(messageFile.getParentFile());
            }
            GsFileUtil.writeFileContents(messageFile, description.getBytes());
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    public void generateInitialTranslationGitHooks(String messageFileName, int exitCode, boolean debug) throws TsException {
        String templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, GIT_PRINT_MESSAGE_HOOK_TEMPLATE_NAME);
        generateGitHook(null, templatePath, getGitRepositoryArea().getPreReceiveHookFile(),
                "pre-receive", TsClasspath.fromNormalClasspath(""), Collections.<String>emptyList(),
                "", messageFileName, exitCode, debug);
    }

    /**
     * Blocking counterpart for Git: an update hook printing UPDATE_MESSAGE, exit code 0 when
     * enabled, 1 otherwise.
     */
    public void generateBlockingGitHooks(String description, boolean enabled, boolean warning) throws TsException {
        final File updateMessageFile = getUpdateMessageFile();
        generateMessageFile(updateMessageFile, description, enabled, warning, true);
        generateBlockingGitHooks(UPDATE_MESSAGE_FILE_NAME, enabled ? 0 : 1, false);
    }

    private File getUpdateMessageFile() {
        return new File(getGitRepositoryArea().getHooksDirectory(), UPDATE_MESSAGE_FILE_NAME);
    }

    public void generateBlockingGitHooks(String messageFileName, int exitCode, boolean debug) throws TsException {
        String templatePath = getTemplatePath(HOOK_TEMPLATE_DIRECTORY, GIT_PRINT_MESSAGE_HOOK_TEMPLATE_NAME);
        generateGitHook(null, templatePath, getGitRepositoryArea().getUpdateHookFile(), "",
                TsClasspath.fromNormalClasspath(""), Collections.<String>emptyList(), "", messageFileName, exitCode, debug);
    }

    /**
     * True only when both hooks exist and carry the token; a missing or unreadable file counts as
     * not installed.
     */
    public boolean areGitHooksInstalled() {
        return isTranslatorHookFile(getGitRepositoryArea().getPreReceiveHookFile())
                && isTranslatorHookFile(getGitRepositoryArea().getPostReceiveHookFile());
    }

    public boolean areSvnHooksInstalled() throws TsException {
        return isTranslatorHookFile(getSvnRepositoryArea().getPreCommitHookFile(getPlatformType()))
                && isTranslatorHookFile(getSvnRepositoryArea().getPostCommitHookFile(getPlatformType()));
    }

    private void generateGitHook(@Nullable TsCHooksGenerator cHooksGenerator, @NotNull String templatePath,
                                 @NotNull File hookFile, @NotNull String commandName, @NotNull TsClasspath classpath,
                                 @NotNull List<String> javaOptions, @NotNull String umask, String messageFileName,
                                 int exitCode, boolean debug) throws TsException {
        generateHook(cHooksGenerator, hookFile, templatePath, commandName, getGitRepositoryArea().getHooksDirectory(),
                classpath, javaOptions, umask, messageFileName, exitCode, debug);
    }

    /**
     * Prefers a platform-specific template, e.g. "<dir>/<platform name>/git-pre-receive.hook", and
     * falls back to "<dir>/git-pre-receive.hook" when that resource is absent.
     */
    @NotNull
    private String getTemplatePath(@NotNull String hooksDirectory, @NotNull String templateName) {
        String platformName = getPlatformType().getName();
        String platformSpecificTemplatePath = String.format("%s/%s/%s", hooksDirectory, platformName, templateName);
        return getClass().getResource(platformSpecificTemplatePath) == null ?
                String.format("%s/%s", hooksDirectory, templateName) : platformSpecificTemplatePath;
    }

    /**
     * Fills the template, then clears the way on disk before writing: old C hook removed, stock
     * template saved, existing user hook backed up and all variants deleted. The new script is
     * written and made executable, and the C hook written last.
     */
    private void generateHook(@Nullable TsCHooksGenerator cHooksGenerator, @NotNull File hookFile,
                              @NotNull String templatePath, @Nullable String commandName,
                              @NotNull File hooksDirectory, @NotNull TsClasspath classpath,
                              @NotNull List<String> javaOptions, @NotNull String umask,
                              String messageFileName, int exitCode, boolean debug) throws TsException {

        final StringBuffer out = new StringBuffer();
        final StringBuffer template = new StringBuffer();
        loadTemplate(templatePath, template);

        // Matches tokens such as "<java.home>" or "<c.hooks.md5sum>"; text like "<a-b>" with a
        // hyphen is not a token and is copied unchanged.
        final Pattern tokenPattern = Pattern.compile("<[\\.a-zA-Z0-9]+>");
        final Matcher tokenMatcher = tokenPattern.matcher(template);
        final String relativeClasspath = computeClasspathReplacement(classpath, hooksDirectory);

        // Cut at the first dot, so "pre-commit.bat" gives "pre-commit"; this name selects the C
        // hook and its checksum.
        final String hookName = getFilenameWithoutExtension(hookFile);

        while (tokenMatcher.find()) {
            final String token = tokenMatcher.group();
            final StringBuffer replacement = new StringBuffer();
            computePlaceholder(token, replacement, commandName, relativeClasspath, javaOptions, umask, messageFileName, exitCode,
                    cHooksGenerator, hookName, debug);
            // Replacements are escaped because appendReplacement would read "$" and "\" in values
            // like PATH or Windows paths as group references or escapes.
            tokenMatcher.appendReplacement(out, escapeRegexReplacement(replacement.toString()));
        }
        tokenMatcher.appendTail(out);

        final File cHookFile = getCHookFileName(hookFile);
        // Decided before the old C hook is deleted; generateCHook is null-safe only because of
        // this check.
        final boolean generateCHook = cHooksGenerator != null && cHooksGenerator.hasCHook(hookName);
        handleExistingCHookFile(cHookFile, hookFile);

        // The template step must come before handleExistingHookFile, which deletes every variant
        // of the hook and would otherwise change what handleHookTemplate sees.
        handleHookTemplate(hookFile);
        handleExistingHookFile(hookFile);

        // Written through a temporary file and renamed, so the hook is replaced in one step rather
        // than rewritten in place.
        writeToFile(hookFile, out);
        setFileExecutable(hookFile);

        if (generateCHook) {
            cHooksGenerator.generateHook(cHookFile, hookName);
        }
    }

    /**
     * Uses the first dot, unlike getNameWithoutExtension, which uses the last; for names such as
     * "pre-commit.bat" both give "pre-commit".
     */
    private String getFilenameWithoutExtension(File hookFile) {
        String name = hookFile.getName();
        int dotPosition = name.indexOf('.');
        if (dotPosition < 0) {
            return name;
        }
        return name.substring(0, dotPosition);
    }

    /**
     * E.g. "hooks/pre-commit.bat" gives "hooks/fast-pre-commit" plus the extension
     * TsCHooksGenerator reports for the platform.
     */
    public File getCHookFileName(File hookFile) {
        File parentFile = hookFile.getParentFile();
        String nameWithoutExtension = getNameWithoutExtension(hookFile);
        String extension = TsCHooksGenerator.getHookExtension(getPlatformType());
        return new File(parentFile, C_HOOKS_PREFIX_VALUE + '-' + nameWithoutExtension + extension);
    }

    /**
     * A leading dot (index 0) is kept, so ".hook" stays ".hook" instead of becoming empty.
     */
    private String getNameWithoutExtension(File hookFile) {
        String name = hookFile.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            return name.substring(0, dotIndex);
        }
        return name;
    }

    /**
     * Each entry comes relative to hooksDirectory. On Linux "lib/a.jar" becomes
     * "$SCRIPT_DIR/lib/a.jar"; on Windows it becomes "%SCRIPT_DIR%\lib\a.jar". Entries are quoted
     * and joined with ":" or ";".
     */
    @NotNull
    private String computeClasspathReplacement(@NotNull TsClasspath classpath, @NotNull File hooksDirectory) {
        final Collection<String> classpathPaths = classpath.getRelativeClasspath(svnRepositoryRoot, hooksDirectory);
        StringBuilder relativeClasspathBuilder = new StringBuilder();
        for (String path : classpathPaths) {
            path = path.replace('/', getPathSeparatorChar());
            // Absolute entries are kept as they are; only relative ones are anchored to the
            // script's directory variable.
            if (!isPathAbsolute(toPlatformPath(path))) {
                path = getScriptDirVariable() + getPathSeparatorChar() + path;
            }
            path = TsCommandLine.quoteString(toPlatformPath(path), true);
            if (relativeClasspathBuilder.length() > 0) {
                relativeClasspathBuilder.append(getPathListSeparatorChar());
            }
            relativeClasspathBuilder.append(path);
        }

        return relativeClasspathBuilder.toString();
    }

    /**
     * For Windows the host JVM's File rules decide, so "C:\x" is absolute only when this code runs
     * on Windows; other platforms test for a leading "/".
     */
    private boolean isPathAbsolute(@NotNull String path) {
        if (getPlatformType() == Type.WINDOWS) {
            return new File(path).isAbsolute();
        }
        return path.startsWith("/");
    }

    @NotNull
    private static String getHookTemplateExtension(boolean gitHook) {
        return gitHook ? "sample" : "tmpl";
    }

    /**
     * E.g. Git "hooks/pre-receive" gives "hooks/pre-receive.sample"; Subversion on Windows
     * "hooks/pre-commit.bat" gives "hooks/pre-commit.tmpl".
     */
    @NotNull
    public static File getHookTemplateFile(@NotNull File hookFile, boolean gitHook, TsPlatform.Type platformType) {
        final String hookTemplatePath = geBasicHookFile(hookFile, gitHook, platformType).getAbsolutePath() + "."
                + getHookTemplateExtension(gitHook);
        return new File(hookTemplatePath);
    }

    private static File geBasicHookFile(File hookFile, boolean gitHook, TsPlatform.Type platformType) {
        if (!gitHook && (platformType == Type.WINDOWS)) {
            String path = hookFile.getAbsolutePath();
            if (!(path.endsWith(".bat") || path.endsWith(".cmd") || path.endsWith(".exe"))) {
                return hookFile;
            }
            // ".bat", ".cmd" and ".exe" all have four characters, so cutting the length of ".bat"
            // removes whichever of them is present.
            return new File(path.substring(0, path.length() - ".bat".length()));
        }
        return hookFile;
    }

    @NotNull
    private static File getUserHookTemplateFile(@NotNull File hookFile, boolean gitHook, TsPlatform.Type platformType) {
        return getHookTemplateFile(getUserHookFile(hookFile), gitHook, platformType);
    }

    @NotNull
    private File getUserHookTemplateFile(@NotNull File hookFile) {
        return getUserHookTemplateFile(hookFile, hookType == HookType.GIT_HOOK, platformType);
    }

    @NotNull
    private File getHookTemplateFile(@NotNull File hookFile) {
        return getHookTemplateFile(hookFile, hookType == HookType.GIT_HOOK, platformType);
    }

    /**
     * A template is saved when the hook is missing or a stock template exists. When the hook
     * exists with no template the user's setup is left alone. An existing "user-" template is
     * never replaced.
     */
    private void handleHookTemplate(@NotNull File hookFile) throws TsException {
        final File hookTemplateFile = getHookTemplateFile(hookFile);

        final boolean hookTemplateExists = hookTemplateFile.isFile();
        final boolean hookExists = hookFile.isFile();

        final boolean shouldCreateUserHookTemplate = !hookExists || hookTemplateExists;

        if (!shouldCreateUserHookTemplate) {
            return;
        }

        // E.g. Subversion on Windows: hook "pre-commit.bat" gives user template
        // "user-pre-commit.tmpl" and stock template "pre-commit.tmpl".
        File userHookTemplateFile = getUserHookTemplateFile(hookFile);
        if (userHookTemplateFile.exists()) {
            return;
        }

        if (hookTemplateExists) {
            try {
                SVNFileUtil.rename(hookTemplateFile, userHookTemplateFile);
            } catch (SVNException e) {
                throw TsException.wrap(e);
            }
        } else {
            // Only reached when the hook is missing and no stock template exists; the resource is
            // looked up by the template's file name, e.g. "pre-receive.sample", and a missing one
            // aborts.
            createUserHookTemplateFromResource(userHookTemplateFile, hookTemplateFile.getName());
        }
    }

    private void createUserHookTemplateFromResource(@NotNull File userHookTemplateFile,
                                                    @NotNull String hookTemplateName) throws TsException {
        final String hookTemplateResource = HOOK_TEMPLATE_DIRECTORY + "/" + hookTemplateName;
        final StringBuffer hookTemplateFileContents = new StringBuffer();
        loadTemplate(hookTemplateResource, hookTemplateFileContents);

        writeToFile(userHookTemplateFile, hookTemplateFileContents);
    }

    /**
     * A C hook that cannot be deleted is only logged; writing it again later may then fail in
     * TsCHooksGenerator.
     */
    private void handleExistingCHookFile(@NotNull File cHookFile, File hookFile) throws TsException {
        if (!cHookFile.exists()) {
            return;
        }
        try {
            SVNFileUtil.deleteFile(cHookFile);
        } catch (SVNException e) {
            TsLogger.getLogger().info(e);
        }
    }

    /**
     * Each on-disk variant is copied to "user-<name>" unless the hook being replaced carries the
     * token. An existing backup stops the install with a user error so that it is not overwritten.
     * Every variant is then deleted, so only the newly written file remains. A copy failure stops
     * the install; delete failures are only logged.
     */
    private void handleExistingHookFile(@NotNull File hookFile) throws TsException {
        final File[] variants = getHookFileVariants(hookFile);

        for (File file : variants) {
            if (file.isFile() && !isTranslatorHookFile(hookFile)) {
                try {
                    File backupFile = getUserHookFile(file);
                    if (backupFile.exists()) {
                        throw TsUserException.create("Unable to install user hook: file '%s' already exists.\n" +
                                        "Delete or backup this file and retry.",
                                backupFile.getPath().replace('/', File.separatorChar));
                    }
                    SVNFileUtil.copy(file, backupFile, false, false);
                } catch (SVNException e) {
                    TsLogger.getLogger().info(e);
                    throw TsException.wrap(e);
                }
            }
            try {
                SVNFileUtil.deleteFile(file);
            } catch (SVNException e) {
                TsLogger.getLogger().info(e);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and looks for TRANSLATOR_TOKEN; a missing or unreadable file
     * yields false rather than an error.
     */
    public boolean isTranslatorHookFile(@NotNull File hookFile) {
        InputStream is = null;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            is = SVNFileUtil.openFileForReading(hookFile);
            byte[] buffer = new byte[2048];
            int bytesRead;

            while ((bytesRead = is.read(buffer)) >= 0) {
                bos.write(buffer, 0, bytesRead);
            }
            String contents = new String(bos.toByteArray(), "UTF-8");
            return contents.contains(TRANSLATOR_TOKEN);
        } catch (SVNException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    /**
     * MD5 of the C hook's resource bytes, written into the script for <c.hooks.md5sum>; a checksum
     * failure becomes an unchecked IllegalStateException.
     */
    private String computeChecksum(byte[] contents) {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(contents);
            return GsChecksumUtil.md5(byteArrayInputStream, false);
        } catch (GsException e) {
            throw new IllegalStateException();
        }
        finally {
            SVNFileUtil.closeFile(byteArrayInputStream);
        }
    }

    /**
     * On Windows a hook may be an .exe, .cmd or .bat, so all three names are returned whether or
     * not they exist; e.g. "pre-commit.bat" gives "pre-commit.exe", "pre-commit.cmd" and
     * "pre-commit.bat".
     */
    @NotNull
    private File[] getHookFileVariants(@NotNull File hookFile) {
        if (getPlatformType() == Type.WINDOWS) {
            final File parentFile = hookFile.getParentFile();
            String hookFileName = hookFile.getName();
            if (hookFileName.lastIndexOf('.') > 0) {
                hookFileName = hookFileName.substring(0, hookFileName.lastIndexOf('.'));
            }
            return new File[]{
                    new File(parentFile, hookFileName + ".exe"),
                    new File(parentFile, hookFileName + ".cmd"),
                    new File(parentFile, hookFileName + ".bat")
            };
        }
        return new File[]{hookFile};
    }

    /**
     * E.g. "C:\jdk$1" becomes "C:\\jdk\$1", so appendReplacement writes it back literally.
     */
    @NotNull
    private String escapeRegexReplacement(@NotNull String replacement) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < replacement.length(); i++) {
            char ch = replacement.charAt(i);
            if (ch == '$' || ch == '\\') {
                result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Resource paths are absolute in the classpath; a missing resource raises TsException naming
     * the path. Close failures are only logged because the content is already read.
     */
    private void loadTemplate(@NotNull String templatePath, @NotNull Appendable out) throws TsException {
        Reader reader = null;
        final CharBuffer target = CharBuffer.allocate(1024);
        try {
            final InputStream is = getClass().getResourceAsStream(templatePath);
            if (is == null) {
                throw TsException.create("Unable to generate hook: cannot load resource '%s'.", templatePath);
            }
            reader = new InputStreamReader(is, "UTF-8");
            int charsRead;
            // Each read fills the buffer; flip exposes the read chars for append, and clear resets
            // it for the next read until end of stream (-1).
            while ((charsRead = reader.read(target)) >= 0) {
                target.flip();
                out.append(target);
                target.clear();
            }
        } catch (UnsupportedEncodingException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    /**
     * Appends the value of one token to target. Empty cases (no command, no C hook, debug on)
     * append nothing, so the token vanishes from the script.
     */
    private void computePlaceholder(@NotNull String token, @NotNull StringBuffer target,
                                    @Nullable String commandName, @NotNull String classpath,
                                    @NotNull List<String> javaOptions, @NotNull String umask,
                                    String messageFileName, int exitCode,
                                    @Nullable TsCHooksGenerator cHooksGenerator,
                                    @NotNull String hookName, boolean debug)
            throws TsException {
        if (COMMAND.equals(token)) {
            if (commandName != null) {
                target.append(commandName);
            }
        } else if (MAIN_CLASS.equals(token)) {
            target.append(getMainClassName());
        } else if (PATH.equals(token)) {
            // PATH is exported only on Linux and OS X, taken from this process's environment, so
            // the hook sees the installer's PATH.
            if ((getPlatformType() == Type.LINUX || getPlatformType() == Type.OSX) && System.getenv("PATH") != null) {
                target.append("export PATH=").append('"').append(System.getenv("PATH")).append('"');
            } else {
                target.append("");
            }
        } else if (JAVA_EXE.equals(token)) {
            target.append(getJavaExecutableName());
        } else if (JAVA_HOME.equals(token)) {
            // The installer's own Java home is used, normalised to "/" before platform conversion,
            // so on Cygwin "C:\jdk" becomes "/C/jdk".
            String path = System.getProperty("java.home");
            path = path.replace(File.separatorChar, '/');
            target.append(toPlatformPath(path));
        } else if (JAVA_OPTIONS.equals(token)) {
            // Bare options are treated as system properties: ["-Xmx512m", "a=b"] becomes "-Xmx512m
            // -Da=b"; an empty list adds nothing.
            StringBuffer options = new StringBuffer();
            for (String option : javaOptions) {
                if (!option.startsWith("-")) {
                    options.append("-D");
                }
                options.append(option);
                options.append(" ");
            }
            if (options.length() > 0) {
                target.append(options.toString().trim());
            }
        } else if (CLASSPATH.equals(token)) {
            target.append(classpath);
        } else if (TOKEN.equals(token)) {
            target.append(TRANSLATOR_TOKEN);
        } else if (VERSION.equals(token)) {
            target.append(TsVersion.getInstance().getVersion());
            target.append(" build ");
            target.append(TsVersion.getInstance().getBuildNumber());
        } else if (PROGRAM.equals(token)) {
            target.append(TsVersion.getInstance().getReadableProgramName());
        } else if (UMASK.equals(token)) {
            target.append(umask);
        } else if (USER_HOOKS_PREFIX.equals(token)) {
            target.append(getUserHooksPrefix());
        } else if (MESSAGE_FILE_NAME.equals(token)) {
            target.append(messageFileName);
        } else if (EXIT_CODE.equals(token)) {
            target.append(exitCode);
        } else if (C_HOOKS_PREFIX.equals(token)) {
            target.append(C_HOOKS_PREFIX_VALUE);
        } else if (C_HOOKS_EXTENSION.equals(token)) {
            target.append(TsCHooksGenerator.getHookExtension(getPlatformType()));
        } else if (C_HOOKS_MD5SUM_LABEL.equals(token)) {
            if (cHooksGenerator != null && cHooksGenerator.hasCHook(hookName)) {
                target.append(C_HOOKS_MD5SUM_LABEL_VALUE);
            }
        } else if (C_HOOKS_MD5SUM.equals(token)) {
            if (cHooksGenerator != null && cHooksGenerator.hasCHook(hookName)) {
                byte[] cHookContents = cHooksGenerator.loadHookContentsFromResources(hookName);
                target.append(computeChecksum(cHookContents));
            }
        } else if (HOOK_DEBUG_COMMENT.equals(token)) {
            // With debug off the platform comment prefix is inserted where the token stands; with
            // debug on the token is removed.
            if (!debug) {
                target.append(getCommentLineString());
            }
        } else {
            // Unknown tokens are copied back so template text that only looks like a placeholder
            // survives.
            target.append(token);
        }
    }

    @NotNull
    private static String getUserHooksPrefix() {
        return "user";
    }

    private void setFileExecutable(@NotNull File targetFile) {
        SVNFileUtil.setExecutable(targetFile, true);
    }

    /**
     * The temporary file is created in the system temp directory with a name like "<program
     * name>.<random>.hook". It is written in the platform default charset, then moved over the
     * target after creating its parent directories.
     */
    private void writeToFile(@NotNull File targetFile, @NotNull StringBuffer out) throws TsException {
        Writer w = null;
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile(String.format("%s.", TsVersion.getInstance().getProgramName()), ".hook");
            w = new FileWriter(tmpFile);
            w.write(out.toString());
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
            throw TsException.wrap(e);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
        if (tmpFile != null) {
            GsFileUtil.mkdirs(targetFile.getParentFile());
            try {
                SVNFileUtil.rename(tmpFile, targetFile);
            } catch (SVNException e) {
                throw TsException.wrap(e);
            }
        }
    }

    /**
     * Normalises to "/", applies Cygwin drive mapping ("C:/x" to "/C/x") and, off Windows, adds
     * "." to a trailing slash ("/opt/" to "/opt/."), then switches to the platform separator.
     */
    @NotNull
    private String toPlatformPath(@NotNull String path) {
        path = path.replace('\\', '/');

        if (getPlatformType() == Type.CYGWIN) {
            path = path.replaceAll("([A-Za-z]):", "/$1");
        }

        if (getPlatformType() != Type.WINDOWS && path.endsWith("/")) {
            path = path + ".";
        }

        return path.replace('/', getPathSeparatorChar());
    }

    /**
     * Returns the 40-character hex SHA-1 of the string's default-charset bytes, or null for null
     * input or when SHA1 is unavailable.
     */
    @Nullable
    private static String computeChecksum(@Nullable String line) {
        if (line == null) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        if (digest == null) {
            return null;
        }
        digest.update(line.getBytes());
        ObjectId objectId = ObjectId.fromRaw(digest.digest());
        return ObjectId.toString(objectId);
    }

    @NotNull
    private String getMainClassName() {
        return SubGitHook.class.getName();
    }

    /**
     * Relative classpath entries are prefixed with this variable, so the template must define
     * SCRIPT_DIR before the Java command runs.
     */
    @NotNull
    private String getScriptDirVariable() {
        if (getPlatformType() == Type.WINDOWS) {
            return "%SCRIPT_DIR%";
        }
        return "$SCRIPT_DIR";
    }

    @NotNull
    private String getCommentLineString() {
        if (getPlatformType() == Type.WINDOWS) {
            return "@REM ";
        }
        return "# ";
    }

    /**
     * Cygwin scripts still call the Windows java.exe, found under the Java home.
     */
    @NotNull
    private String getJavaExecutableName() {
        if (getPlatformType() == Type.WINDOWS || getPlatformType() == Type.CYGWIN) {
            return "java.exe";
        }
        return "java";
    }

    @NotNull
    private CharSequence getPathListSeparatorChar() {
        if (getPlatformType() == Type.WINDOWS) {
            return ";";
        }
        return ":";
    }

    private char getPathSeparatorChar() {
        if (getPlatformType() == Type.WINDOWS) {
            return '\\';
        }
        return '/';
    }

    /**
     * "0002" keeps group write permission for shared repositories; "0022" removes it.
     */
    @NotNull
    private String getUmask(boolean shared) {
        return shared ? "0002" : "0022";
    }

    /**
     * Set once by the factory methods; it decides template extensions and how restoreHookTemplate
     * undoes a saved template.
     */
    private static enum HookType {
        SVN_HOOK,
        GIT_HOOK
    }
}
