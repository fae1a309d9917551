/*
 * Runs the initial setup of a mirror: it builds a proxy repository from the user settings, runs
 * its configure step with a layout picked from those settings, then edits and saves the hidden and
 * visible config files. Stored passwords are removed, and an authors file is prepared. During
 * configure the task serves as both canceller and Subversion listener, so the history, path and
 * layout callbacks at the end become deduplicated progress messages. The user settings are saved
 * last, so they are stored only if every earlier step completed without throwing. Rollback empties
 * the subgit directory but keeps its logs directory.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;
import java.util.EnumSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.config.TsRepositoryOptionsLoader;
import org.tmatesoft.translator.history.ITsSubversionListener;
import org.tmatesoft.translator.history.TsSubversionBranchOrigin;
import org.tmatesoft.translator.history.TsSubversionHistory;
import org.tmatesoft.translator.history.TsSubversionLayoutManager;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;
import org.tmatesoft.translator.repository.proxy.TsProxyRepositoryConfigure;
import org.tmatesoft.translator.util.TsCancelException;

public class SgConfigureTask extends SgRepositoryTask implements ITsSubversionListener {

    public SgConfigureTask(@Nonnull SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler,
                           @Nonnull String name,
                           @Nonnull SgMirrorScope scope,
                           long timeToRun,
                           @Nullable Object parameters,
                           @Nonnull SgMirrorService mirrorService,
                           @Nonnull EscalatedSecurityContext securityContext) {
        super(scheduler, name, scope, timeToRun, parameters, mirrorService, securityContext);
    }

    @Override
    protected void runSecurely(@Nonnull SgSettingsSnapshot data) throws Throwable {
        super.runSecurely(data);

        setProgressMessage("Preparing mirror configuration...", 100);

        final SgSettingsSnapshot userSettings = getUserSettings();

        // The same proxy repository is used later to open the read-only SVN connection for the
        // authors mapping, so it is kept in a local rather than rebuilt.
        final TsProxyRepository proxyRepository = createProxyRepository(userSettings);
        final TsProxyRepositoryConfigure configure = proxyRepository.createConfigure();

        // Defaults are applied first; the setters that follow supply this task's own values on top
        // of them.
        configure.setDefaults();
        configure.setIdleTimeout(0);
        // Passing this task as canceller and listener routes cancellation checks and every
        // progress callback from configure.run() into this object.
        configure.setCanceller(this);
        configure.setSubversionListener(this);
        configure.setUndoer(ITsUndoer.DUMMY);
        configure.setSvnUrl(userSettings.get(SgMirrorOption.SVN_URL));
        configure.setInstallJars(false);
        configure.setMinimalRevision(1L);
        configure.setDefaultDomain(userSettings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN));

        // AUTO maps to "auto" and is the only case that also passes the trunk path; MANUAL maps to
        // "std"; DIRECTORY maps to "directory". Any other value leaves whatever layout setDefaults
        // chose.
        switch (userSettings.get(SgMirrorOption.LAYOUT_TYPE)) {
            case AUTO:
                configure.setLayoutType("auto");
                configure.setTrunk(userSettings.get(SgMirrorOption.TRUNK_PATH));
                break;
            case MANUAL:
                configure.setLayoutType("std");
                break;
            case DIRECTORY:
                configure.setLayoutType("directory");
                break;
            default:
                // do nothing, continue
        }

        configure.run();

        // Both config files are created and loaded only after configure.run() returns.
        final TsConfigFile hiddenConfig = createUserHiddenConfig();
        hiddenConfig.load();

        final TsConfigFile visibleConfig = createUserVisibleConfig();
        visibleConfig.load();

        // The trunk, branches, tags and shelves options, plus the exclude options qualified with
        // the svn section name, are handled as one group between the visible and hidden files.
        moveConfigOptions(visibleConfig, hiddenConfig,
                TsConfigOption.SVN_TRUNK,
                TsConfigOption.SVN_BRANCHES,
                TsConfigOption.SVN_TAGS,
                TsConfigOption.SVN_SHELVES,
                TsLocationConfig.EXCLUDE_BRANCHES.withSection(TsConfigSection.SVN.getName()),
                TsLocationConfig.EXCLUDE_PATHS.withSection(TsConfigSection.SVN.getName()));

        // DAEMON_CLASSPATH is the only option in this group given a value; the rest are passed
        // null.
        setConfigOption(hiddenConfig, TsConfigOption.DAEMON_CLASSPATH, getDaemonClasspath());
        setConfigOption(hiddenConfig, SgConfigOption.SVN_HTTP_SPOOLING, null);
        setConfigOption(hiddenConfig, SgConfigOption.SVN_READ_TIMEOUT, null);
        setConfigOption(hiddenConfig, SgConfigOption.SVN_CONNECT_TIMEOUT, null);
        setConfigOption(hiddenConfig, SgConfigOption.SVN_FETCH_INTERVAL, null);
        setConfigOption(hiddenConfig, TsConfigOption.CORE_AUTHORS_FILE, null);
        setConfigOption(hiddenConfig, TsConfigOption.CORE_AUTHORS_FILE_ENCODING, null);
        setConfigOption(hiddenConfig, TsConfigOption.CORE_DEFAULT_DOMAIN, null);

        deleteAuthenticationOptions(hiddenConfig);

        // Both files are saved before the passwords file is deleted and before documentConfig runs
        // on the visible config.
        hiddenConfig.save();
        visibleConfig.save();

        GsFileUtil.deleteFile(getRepositoryArea().getDefaultPasswordsFile());

        documentConfig(visibleConfig);

        // Resolved before the layout check because commentOutMatchingStashUsers uses this file
        // whatever the layout type.
        final File authorsFile = getRepositoryArea().getDefaultAuthorsFile();

        // A mapping is generated only when the layout is not AUTO. For AUTO, the file configure
        // left in place (if any) goes straight to commentOutMatchingStashUsers. UTF-8 is used in
        // both the write and the later read.
        if (userSettings.get(SgMirrorOption.LAYOUT_TYPE) != SgLayoutType.AUTO) {
            setProgressMessage("Generating Authors Mapping...", 100);

            final TsRepositoryConfig repositoryConfig = proxyRepository.getRepositoryArea().createUserConfig();
            // Options are loaded from the user config that configure.run() just produced, so the
            // SVN connection uses the newly configured URL and settings.
            final TsRepositoryOptions repositoryOptions = TsRepositoryOptionsLoader.load(repositoryConfig);

            generateLegacyAuthorsMapping(
                    proxyRepository.createReadOnlySvnRepositoryConnection(repositoryOptions),
                    userSettings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN),
                    "UTF-8",
                    authorsFile);
            setMessage("Authors Mapping Generated");
        }
        getMirrorService().getAuthorsService().commentOutMatchingStashUsers(authorsFile, "UTF-8");

        // The snapshot is stored under the USER option only after all file work succeeded. An
        // exception anywhere above skips this save.
        getSettingsEditor().set(userSettings, SgMirrorOption.USER);
        getSettingsEditor().save();

        setMessage(null);
    }

    /**
     * Installs a canceller that turns the task's TsCancelException into SVNCancelException, so
     * cancelling the task also stops a long SVN log scan during mapping generation.
     */
    private void generateLegacyAuthorsMapping(@Nonnull SVNRepository svnRepository,
                                              @Nullable String defaultDomain,
                                              @Nonnull String encoding,
                                              @Nonnull File authorsFile) throws SgException {
        svnRepository.setCanceller(new ISVNCanceller() {
            @Override
            public void checkCancelled() throws SVNCancelException {
                try {
                    SgConfigureTask.this.checkCancelled();
                } catch (TsCancelException e) {
                    throw new SVNCancelException();
                }
            }
        });

        getMirrorService().getAuthorsService().generateAuthorsMapping(svnRepository, defaultDomain, encoding, authorsFile);
    }

    /**
     * Deletes every entry under the subgit directory except the default logs directory, which is
     * matched by File.equals on its path. listFiles returns null when the directory is missing or
     * is not a directory, and then nothing is deleted.
     */
    @Override
    public void rollbackSecurely(@Nonnull SgSettingsSnapshot data) throws Throwable {
        final ITsRepositoryArea repositoryArea = getRepositoryArea();

        final File subgitDirectory = repositoryArea.getSubgitDirectory();

        // delete everything except logs directory

        final File[] children = subgitDirectory.listFiles();
        if (children != null) {
            for (File childFile : children) {
                if (!childFile.equals(repositoryArea.getDefaultLogsDirectory())) {
                    GsFileUtil.deleteAll(childFile);
                }
            }
        }
    }

    @Nonnull
    @Override
    protected EnumSet<SgMirrorStage> getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INITIAL);
    }

    /**
     * Last reported message and percentage, used to drop repeated reports. lastMessage starts
     * null, so the first report always goes through.
     */
    private long lastPercentage = 0;
    private String lastMessage = null;

    private void reportProgress(@Nonnull String message) {
        reportProgress(message, 0);
    }

    /**
     * A report is skipped only when both message and percentage match the previous one. For
     * example, two historyEntryFetched calls that both compute 42 produce a single progress
     * update.
     */
    private void reportProgress(@Nonnull String message, int percentage) {
        if (lastMessage != null && lastMessage.equals(message) && lastPercentage == percentage) {
            return; // do not trigger duplicate progress reports
        }
        lastPercentage = percentage;
        lastMessage = message;
        setProgressMessage(message, percentage);
    }

    /**
     * An empty message at 100 marks the end of a phase, and it also resets the deduplication state
     * for the next phase.
     */
    private void reportDone() {
        reportProgress("", 100);
    }

    /**
     * Returns 100 when current is greater than or equal to total, which also covers a total of 0
     * without dividing. Otherwise the result is truncated: current 1 of total 3 gives 33.
     */
    private int computePercentage(long current, long total) {
        if (current >= total) {
            return 100;
        }
        return (int) ((((double) current) / total) * 100);
    }

    /**
     * Each phase below follows the same pattern: a start message at 0, per-item percentages, and
     * reportDone at completion.
     */
    public void historyFetchStarted(@Nonnull TsSubversionHistory tsSubversionHistory) {
        reportProgress("Fetching SVN history...");
    }

    public void historyEntryFetched(@Nonnull TsSubversionHistory tsSubversionHistory, long revision, long current, long total) {
        reportProgress("Fetching SVN history...", computePercentage(current, total));
    }

    public void historyFetchCompleted(@Nonnull TsSubversionHistory tsSubversionHistory) {
        reportDone();
    }

    public void historyArrangementStarted(@Nonnull TsSubversionHistory tsSubversionHistory) {
        reportProgress("Growing trees...");
    }

    public void historyEntryArranged(@Nonnull TsSubversionHistory tsSubversionHistory, long current, long total) {
        reportProgress("Growing trees...", computePercentage(current, total));
    }

    public void historyArrangementCompleted(@Nonnull TsSubversionHistory tsSubversionHistory) {
        reportDone();
    }

    public void pathsDiscoveryStarted() {
        reportProgress("Combing beards...");
    }

    public void pathsDiscovered(long current, long total) {
        reportProgress("Combing beards...", computePercentage(current, total));
    }

    public void pathsDiscoveryCompleted() {
        reportDone();
    }

    /**
     * Peg and origin lookups have no per-item callbacks, so they report 100 right at the start.
     */
    public void pegLookupStarted() {
        reportProgress("Detecting peg location...", 100);
    }

    public void pegLookupCompleted(@Nullable TsSubversionBranchOrigin tsSubversionBranchOrigin) {
        reportDone();
    }

    public void originLookupStarted() {
        reportProgress("Detecting project origin...", 100);
    }

    public void originLookupCompleted(@Nullable TsSubversionBranchOrigin tsSubversionBranchOrigin) {
        reportDone();
    }

    public void layoutBuildingStarted(@Nonnull TsSubversionLayoutManager tsSubversionLayoutManager) {
        reportProgress("Building branches layouts...");
    }

    public void layoutBuilt(@Nonnull TsSubversionLayoutManager tsSubversionLayoutManager, long current, long total) {
        reportProgress("Building branches layouts...", computePercentage(current, total));
    }

    public void layoutBuildingCompleted(@Nonnull TsSubversionLayoutManager tsSubversionLayoutManager) {
        reportDone();
    }

    /**
     * Mapping generation has no per-item callbacks either, so it also reports 100 at the start.
     */
    public void configurationLayoutGenerationStarted() {
        reportProgress("Generating SVN to Git mapping...", 100);
    }

    public void configurationLayoutGenerationCompleted() {
        reportDone();
    }
}
