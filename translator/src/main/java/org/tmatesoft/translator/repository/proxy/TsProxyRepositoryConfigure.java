/*
 * Prepares a Git repository to mirror a Subversion URL and writes the configuration that drives
 * that mirroring. Options are gathered first, through chained setters or setup from command-line
 * arguments, on top of the values setDefaults supplies. detectConfigureTargetDirectory makes sure
 * the target is an empty, missing or bare Git directory, creating a bare repository where needed.
 * run then rejects repositories that are already linked, backs up existing files and registers
 * undo actions for everything it creates. It then writes the authors file, the passwd file, the
 * user-visible config (location, credentials, daemon and hooks sections), sample scripts and the
 * format file.
 */
package org.tmatesoft.translator.repository.proxy;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.client.TsConfigureArguments;
import org.tmatesoft.translator.client.TsInstallableJars;
import org.tmatesoft.translator.client.undo.TsDeleteAction;
import org.tmatesoft.translator.client.undo.TsRenameAction;
import org.tmatesoft.translator.config.TsConfigDocGenerator;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsLocationConfig;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.history.ITsSubversionConnectionFactory;
import org.tmatesoft.translator.history.generator.TsRepositoryConfigurationGenerator;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsBackupInfo;
import org.tmatesoft.translator.repository.TsDomainBasedAuthorMapping;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsGitRepositoryService;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.TsRepositoryConfigure;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.TsRepositoryUtil;
import org.tmatesoft.translator.repository.auth.SVNConsoleAuthenticationProvider;
import org.tmatesoft.translator.repository.mirror.TsMirrorRepositoryArea;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsCommandLineException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsFileUtil;
import org.tmatesoft.translator.util.TsInvalidGitConfigException;
import org.tmatesoft.translator.util.TsResourceBundle;
import org.tmatesoft.translator.util.TsUserException;

/**
 * Every public setter returns this so calls can be chained. The constructor applies setDefaults,
 * so revision, timeout and domain hold known values before setup or run reads them.
 */
public class TsProxyRepositoryConfigure extends TsRepositoryConfigure {

	/**
	 * The same id names the credentials section and is listed in the location's authentication
	 * ids, which is what links the two.
	 */
	private static final String DEFAULT_AUTHENTICATION_SECTION_ID = "default";

	/**
	 * Used when writing the passwd and authors files and also stored as the default path encoding
	 * in the config.
	 */
	private static final String FILE_ENCODING = "UTF-8";
	/**
	 * Written as the user name on the single credentials line added to a new passwd file.
	 */
	private static final String DEFAULT_SVN_USERNAME = "subgit";

	private GsSvnUrl svnUrl;
	/**
	 * Any negative value means no lower revision bound; addDefaultLocation and the other location
	 * writers skip setting it in that case.
	 */
	private long minimalRevision;

	/**
	 * Normalised by setIdleTimeout so that every negative input becomes -1, which
	 * addDefaultDaemonOptions turns into an infinite idle time.
	 */
	private int daemonIdleTimeout;

	private String defaultDomain;
	private File authorsFile;

    /**
     * A null value in any of these four fields makes addDefaultLocation fall back to the standard
     * folder names trunk, branches, tags and shelves.
     */
    private String trunk;
    private String branches;
    private String tags;
    private String shelves;

	/**
	 * When non-null, run creates the scheduler area at this path and the daemon config records it.
	 */
	private File sharedDaemonPath;

	/**
	 * "directory" and "auto" select special layouts in run; any other value, including null, gets
	 * the standard trunk/branches/tags layout.
	 */
	private String layoutType;

	public TsProxyRepositoryConfigure(TsProxyRepository proxyRepository) {
		super(proxyRepository);

		setDefaults();
	}

	public TsProxyRepositoryConfigure setSvnUrl(GsSvnUrl svnUrl) {
		this.svnUrl = svnUrl;
		return this;
	}

	public GsSvnUrl getSvnUrl() {
		return svnUrl;
	}

	/**
	 * Folds every negative value to -1, for example -5 becomes -1, so callers only need to test
	 * for >= 0.
	 */
	public long getMinimalRevision() {
		if (minimalRevision < 0) {
			return -1;
		}
		return minimalRevision;
	}

	public TsProxyRepositoryConfigure setMinimalRevision(long minimalRevision) {
		this.minimalRevision = minimalRevision;
		return this;
	}

	public TsProxyRepositoryConfigure setIdleTimeout(int timeout) {
		// For example -10 is stored as -1, while 0 and positive values are kept as given.
		this.daemonIdleTimeout = timeout < 0 ? -1 : timeout;
		return this;
	}

	public TsProxyRepositoryConfigure setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
		return this;
	}

	public TsProxyRepositoryConfigure setAuthorsFile(File authorsFile) {
		this.authorsFile = authorsFile;
		return this;
	}

	/**
	 * Private, so only setup can set this value, from the arguments.
	 */
	private TsProxyRepositoryConfigure setSharedDaemonPath(File daemonPath) {
		this.sharedDaemonPath = daemonPath;
		return this;
	}

	public TsProxyRepositoryConfigure setTrunk(String trunk) {
		this.trunk = trunk;
		return this;
	}

	public TsProxyRepositoryConfigure setBranches(String branches) {
		this.branches = branches;
		return this;
	}

	public TsProxyRepositoryConfigure setTags(String tags) {
		this.tags = tags;
		return this;
	}

    public TsProxyRepositoryConfigure setShelves(String shelves) {
        this.shelves = shelves;
        return this;
    }

	public int getIdleTimeout() {
		return daemonIdleTimeout;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	public File getAuthorsFile() {
		return authorsFile;
	}

	public File getSharedDaemonPath() {
		return sharedDaemonPath;
	}

    public String getTrunk() {
        return trunk;
    }

    public String getBranches() {
        return branches;
    }

    public String getTags() {
        return tags;
    }

    public String getShelves() {
        return shelves;
    }

	/**
	 * Trunk, branches, tags, shelves, layout type and the daemon path are not reset here. The
	 * domain defaults to the local host name.
	 */
	@Override
	public TsProxyRepositoryConfigure setDefaults() {
		super.setDefaults();

		return setMinimalRevision(-1)
			   .setIdleTimeout(-1)
			   .setDefaultDomain(resolveLocalHostName())
			   .setAuthorsFile(null);
	}

	/**
	 * Domain, authors file, daemon path and the four layout folders are overwritten only when the
	 * argument is non-null, so defaults survive. Layout type, SVN URL and minimal revision are
	 * copied unconditionally, nulls included.
	 */
	@Override
	public TsProxyRepositoryConfigure setup(TsConfigureArguments arguments) {
		super.setup(arguments);

		String defaultDomain = arguments.getDefaultDomain();
		if (defaultDomain != null) {
			setDefaultDomain(defaultDomain);
		}

		File authorsFile = arguments.getAuthorsFile();
		if (authorsFile != null) {
			setAuthorsFile(authorsFile);
		}

		File schedulerPath = arguments.getSharedDaemonPath();
		if (schedulerPath != null) {
			setSharedDaemonPath(schedulerPath);
		}

		String trunk = arguments.getTrunk();
		if (trunk != null) {
			setTrunk(trunk);
		}

		String branches = arguments.getBranches();
		if (branches != null) {
			setBranches(branches);
		}

		String tags = arguments.getTags();
		if (tags != null) {
			setTags(tags);
		}

        String shelves = arguments.getShelves();
        if (shelves != null) {
            setShelves(shelves);
        }

		setLayoutType(arguments.getLayoutType());

		return setSvnUrl(arguments.getSvnUrl())
			   .setMinimalRevision(arguments.getMinimalRevision());
	}

	public TsProxyRepositoryConfigure setLayoutType(String layoutType) {
		this.layoutType = layoutType;
		return this;
	}

	public String getLayoutType() {
		return layoutType;
	}

	/**
	 * A regular file is rejected. An empty or missing path gets a new bare repository. A non-empty
	 * directory must already hold a bare Git repository, which then receives the default options.
	 * On success the given path is returned unchanged.
	 */
	public static File detectConfigureTargetDirectory(File path) throws TsException {
		if (path.isFile()) {
			throw TsCommandLineException.create("Cannot configure '%s', it is not a directory, it is a file.", path);
		} else if (path.isDirectory()) {
			if (TsFileUtil.isEmptyDirectory(path)) {
				createBareGitRepository(path);
				return path;
			} else {
				File gitDirectory = TsGitRepositoryArea.detectGitDirectory(path);
				if (gitDirectory != null) {
					RepositoryBuilder builder = new RepositoryBuilder();

					// With mustExist set, building fails with an IOException when the directory
					// holds no repository, and that failure is reported as "not a Git repository".
					builder.setMustExist(true);
					builder.setGitDir(gitDirectory);

					Repository gitRepository;
					try {
						builder.setup();
						gitRepository = builder.build();
					} catch (IOException e) {
						throw TsCommandLineException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", path);
					}
					// The finally block closes the repository even when the not-bare exception is
					// thrown.
					try {
						if (!gitRepository.isBare()) {
							throw TsCommandLineException.create("Cannot configure Git repository at '%s', it is not bare.", path);
						}

						configureGitRepository(gitRepository);
					} finally {
						gitRepository.close();
					}

					return path;
				} else {
					throw TsCommandLineException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", path);
				}
			}
		} else {
			createBareGitRepository(path);
			return path;
		}
	}

	private static void createBareGitRepository(File path) throws TsException {
		RepositoryBuilder builder = new RepositoryBuilder();

		// mustExist is false so that the path may be missing; create(true) then writes the bare
		// layout before the options are applied.
		builder.setMustExist(false);
		builder.setGitDir(path);
		builder.setBare();

		Repository repository = null;
		try {
			builder.setup();
			repository = builder.build();
			repository.create(true);

			configureGitRepository(repository);
		} catch (IOException e) {
			throw TsCommandLineException.create(e, "Cannot create bare Git repository at '%s' : %s", path, e.getMessage());
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * Failures are only logged, so configuring carries on with the repository's default options
	 * left unapplied.
	 */
	private static void configureGitRepository(Repository repository) {
		try {
			StoredConfig repositoryConfig = repository.getConfig();

			TsFileUtil.setDefaultGitRepositoryOptions(repositoryConfig);
			repositoryConfig.save();
		} catch (IOException e) {
			TsLogger.getLogger().info(e);
		}
	}

	@Override
	public void run() throws TsException {
		File userConfigFile = getRepositoryArea().getUserVisibleConfigFile();
		if (userConfigFile.isDirectory()) {
			throw TsUserException.create("Cannot create configuration file at '%s'; it is a directory.", userConfigFile);
		}

		// A repository whose Git config cannot be read is treated as not linked to any SVN mirror.
		TsMirrorRepositoryArea mirrorRepositoryArea = null;
		try {
			mirrorRepositoryArea = TsMirrorRepositoryArea.detectLinkedSvnRepositoryArea(getRepositoryArea().getRepositoryDirectory());
		} catch (TsInvalidGitConfigException ignore) {
		}
		// If the linked area is this same directory, the repository is already configured;
		// otherwise it is bound to another SVN repository.
		if (mirrorRepositoryArea != null) {
			if (mirrorRepositoryArea.getRepositoryDirectory().equals(getRepositoryArea().getRepositoryDirectory())) {
				throw TsUserException.create("Git repository at '%s' is already configured.", getRepositoryArea().getRepositoryDirectory());
			} else {
				throw TsUserException.create("Git repository at '%s' is already linked to SVN repository at '%s'.",
						getRepositoryArea().getRepositoryDirectory(), mirrorRepositoryArea.getRepositoryDirectory());
			}
		}

		// This second check detects the area type itself: a mirror area found in a non-empty
		// directory means local mode is already set up. Detection errors are ignored.
		if (getRepositoryArea().getRepositoryDirectory().exists() &&
				!TsFileUtil.isEmptyDirectory(getRepositoryArea().getRepositoryDirectory())) {
			ITsRepositoryArea repositoryArea = null;
			try {
				repositoryArea = TsRepositoryAreaFactory.detect(getRepositoryArea().getRepositoryDirectory());
			} catch (TsException ignore) {
			}
			if (repositoryArea != null && repositoryArea instanceof TsMirrorRepositoryArea) {
				throw TsUserException.create("Git repository at '%s' is already configured for local mode.", getRepositoryArea().getRepositoryDirectory());
			}
		}

		// An existing config is backed up first, and its restore is registered as the undo action;
		// a new file is registered for deletion instead.
		TsBackupInfo userConfigBackupInfo = userConfigFile.exists() ? TsFileUtil.backupPath(userConfigFile) : null;
		if (userConfigBackupInfo == null) {
			getUndoer().addUndoAction(new TsDeleteAction(userConfigFile));
		} else {
			getListener().userVisibleConfigBackup(userConfigBackupInfo);
			getUndoer().addUndoAction(TsRenameAction.restoreBackup(userConfigBackupInfo));
		}

		TsGitRepositoryArea gitRepositoryArea = TsGitRepositoryArea.detect(getRepositoryArea().getRepositoryDirectory());
		TsGitRepositoryService service = gitRepositoryArea.detectService();
		if (service != null) {
			TsLogger.getLogger().info("Git repository is served by '%s' service.", service);
		}

		getListener().gitRepositoryServiceDetected(service);

		// Directories are created through the undoer rather than directly, before any files are
		// written into them.
		getUndoer().createDirectoryIfMissing(getRepositoryArea().getUserVisibleConfigDirectory());
		getUndoer().createDirectoryIfMissing(getRepositoryArea().getSubgitDirectory());
        getUndoer().createDirectoryIfMissing(getRepositoryArea().getDefaultLogsDirectory());
		getUndoer().createDirectoryIfMissing(getRepositoryArea().getLibsDirectory());

		// Last cancellation point before the jars are installed into the libs directory.
		getCanceller().checkCancelled();

		File libsDirectory = getRepositoryArea().getLibsDirectory();

		// upgraded is true when jar installation is switched off, or when the current process jars
		// were found and upgraded into libsDirectory. It decides which classpath
		// addDefaultDaemonOptions writes.
		boolean upgraded;
		if (isInstallJars()) {
			TsInstallableJars installableJars = TsInstallableJars.getCurrentProcessJars(getPlatform());
			upgraded = installableJars != null && installableJars.upgrade(libsDirectory);
		} else {
			upgraded = true;
		}

		File defaultAuthorsFile = getRepositoryArea().getDefaultAuthorsFile();
		// An existing authors file is backed up. If the backup holds no entries, it is deleted at
		// the end of run and the listener is never told about it.
		TsBackupInfo defaultAuthorsFileBackupInfo = defaultAuthorsFile.exists() ? TsFileUtil.backupPath(defaultAuthorsFile) : null;

		boolean deleteBackupAuthorsFile = false;
		if (defaultAuthorsFileBackupInfo != null) {
			getUndoer().addUndoAction(TsRenameAction.restoreBackup(defaultAuthorsFileBackupInfo));

			try {
				// If the backup cannot be loaded, the error is logged and the backup is kept and
				// reported.
				boolean emptyAuthorsFile = !GsSvnAuthorsFile.load(defaultAuthorsFileBackupInfo.getBackupPath()).iterator().hasNext();
				deleteBackupAuthorsFile = emptyAuthorsFile;
			} catch (GsException e) {
				TsLogger.getLogger().info(e);
			}

			if (!deleteBackupAuthorsFile) {
				getListener().authorsMappingBackup(defaultAuthorsFileBackupInfo);
			}
		}

		// The auto layout writes the authors file later, from the authors the generator finds.
		// Every other layout writes it now with only its header. Both calls write only when the
		// file is absent.
		if (!"auto".equals(getLayoutType())) {
			writeDefaultAuthorsFile(java.util.Collections.<String>emptyList(), getDefaultDomain());
		}

		File defaultPasswdFile = getRepositoryArea().getDefaultPasswordsFile();
		// The passwd file is created only when it is absent, so existing credentials are left as
		// they are.
		if (!defaultPasswdFile.exists()) {
			getUndoer().createEmptyFile(defaultPasswdFile);
			addHeaderToPasswdFile(defaultPasswdFile);
		}

		// The loaded config is filled section by section: core options, then one location chosen
		// by layout type, then authentication, daemon and hooks. Documentation is inserted before
		// saving.
		TsProxyRepositoryConfig repositoryConfig = TsProxyRepositoryConfig.createUserVisibleConfigFile(getRepositoryArea());
		repositoryConfig.load();

		addDefaultCoreOptions(repositoryConfig, false);
		if ("directory".equals(getLayoutType())) {
			addDirectoryLocation(repositoryConfig);
		} else if ("auto".equals(getLayoutType())) {
			addAutoLocation(repositoryConfig);
		} else {
			addDefaultLocation(repositoryConfig);
		}
		addDefaultAuthentication(repositoryConfig);
		// Daemon options are written through a TsDaemonConfig wrapped around the same config file
		// object, so the save below includes them.
		addDefaultDaemonOptions(repositoryConfig.getConfigFile(), libsDirectory, upgraded);
		addDefaultHooksOptions(repositoryConfig, service, gitRepositoryArea.getHooksDirectory());

		// Final cancellation check; everything after this point writes to disk.
		getCanceller().checkCancelled();

		repositoryConfig.insertDocumentation();
		repositoryConfig.save();

		File defaultSampleScriptsDirectory = getRepositoryArea().getDefaultSampleScriptsDirectory();
		// Existence is recorded before mkdirs so that undo deletes the scripts directory only when
		// this run created it.
		boolean defaultSampleScriptsDirectoryExisted = defaultSampleScriptsDirectory.exists();
		defaultSampleScriptsDirectory.mkdirs();
		getRepositoryBase().generateSampleScripts();
		if (!defaultSampleScriptsDirectoryExisted) {
			getUndoer().addUndoAction(new TsDeleteAction(defaultSampleScriptsDirectory));
		}

		getRepositoryBase().writeFormatFile();

		// Failing to create the scheduler area is logged and does not abort configuration.
		try {
			if (getSharedDaemonPath() != null) {
				TsSchedulerArea schedulerArea = new TsSchedulerArea(getSharedDaemonPath());
				schedulerArea.createIfMissing();
			}
		} catch (TsException e) {
			TsLogger.getLogger().info(e);
		}

		// The empty authors backup is removed only here, once every earlier step has succeeded, so
		// undo can still restore it up to this point.
		if (deleteBackupAuthorsFile) {
			try {
				SVNFileUtil.deleteFile(defaultAuthorsFileBackupInfo.getBackupPath());
			} catch (SVNException e) {
				TsLogger.getLogger().info(e);
			}
		}
	}

	/**
	 * Only for the GITLAB service, hooks go to a custom_hooks directory beside the hooks
	 * directory; for example /repo.git/hooks gives /repo.git/custom_hooks.
	 */
	private void addDefaultHooksOptions(@NotNull TsProxyRepositoryConfig repositoryConfig,
										@Nullable TsGitRepositoryService service,
										@NotNull File hooksDirectory) {
		if (service == TsGitRepositoryService.GITLAB) {
			repositoryConfig.getFirstLocationConfig().setHooksDirectory(new File(hooksDirectory.getAbsoluteFile().getParentFile(), "custom_hooks"));
		}
	}

	/**
	 * Writes the commented passwd header followed by one line with DEFAULT_SVN_USERNAME and a
	 * password. A write failure is logged, leaving the empty file in place.
	 */
	private void addHeaderToPasswdFile(@NotNull File passwdFile) {
		String description = TsResourceBundle.getInstance().getConfigFileHeader("passwd");
		String commented = TsConfigDocGenerator.comment(description);
		try {
			String contents = commented + TsFileUtil.getSystemEOL() + DEFAULT_SVN_USERNAME + " " + "secret";
			SVNFileUtil.writeToFile(passwdFile, contents, FILE_ENCODING);
		} catch (SVNException e) {
			TsLogger.getLogger().info(e);
		}
	}

	private void addDefaultLocation(TsProxyRepositoryConfig repositoryConfig) throws TsException {
		repositoryConfig.getFirstLocationConfig().setSvnUrl(getSvnUrl());
		if (getMinimalRevision() >= 0) {
			repositoryConfig.getFirstLocationConfig().setMinimalRevision(getMinimalRevision());
		}
        repositoryConfig.getFirstLocationConfig().setTrunkPattern(getTrunk() == null ? "trunk:refs/heads/master" : getTrunk() + ":" + "refs/heads/master");
        repositoryConfig.getFirstLocationConfig().setBranchesPattern(getBranches() == null ? "branches/*:refs/heads/*" : getBranches() + "/*:" + "refs/heads/*");
        repositoryConfig.getFirstLocationConfig().setTagsPattern(getTags() == null ? "tags/*:refs/tags/*" : getTags() + "/*:" + "refs/tags/*");
        repositoryConfig.getFirstLocationConfig().setShelvesPattern(getShelves() == null ? "shelves/*:refs/shelves/*" : getShelves() + "/*:" + "refs/shelves/*");

		addDefaultLocationOptions(repositoryConfig);
	}

	/**
	 * The SVN path before the colon is empty, so the root of the SVN URL maps to refs/heads/master
	 * and no branch, tag or shelf patterns are set.
	 */
	private void addDirectoryLocation(TsProxyRepositoryConfig repositoryConfig) throws TsException {
		repositoryConfig.getFirstLocationConfig().setSvnUrl(getSvnUrl());
		if (getMinimalRevision() >= 0) {
			repositoryConfig.getFirstLocationConfig().setMinimalRevision(getMinimalRevision());
		}
		repositoryConfig.getFirstLocationConfig().setTrunkPattern(":refs/heads/master");

		addDefaultLocationOptions(repositoryConfig);
	}

	/**
	 * Scans the SVN repository with TsRepositoryConfigurationGenerator and copies the layout it
	 * finds into the location. Excluded branches and paths are added, and then the authors file is
	 * written from the authors it saw.
	 */
	private void addAutoLocation(TsProxyRepositoryConfig repositoryConfig) throws TsException {
		repositoryConfig.getFirstLocationConfig().setSvnUrl(getSvnUrl());
		TsLocationConfig config = repositoryConfig.getFirstLocationConfig();

		if (getMinimalRevision() >= 0) {
			config.setMinimalRevision(getMinimalRevision());
		}

		TsRepositoryConfigurationGenerator generator = new TsRepositoryConfigurationGenerator();
		generator.setCanceller(getCanceller());
		generator.setConnectionFactory(createDefaultSubversionConnectionFactory());
		generator.setGitRepository(getRepositoryDirectory());
		generator.setLocationURL(getSvnUrl().url());
        // The scan never starts below revision 1; for example a stored minimal revision of 0 or -1
        // becomes 1.
        generator.setMinimalRevision(Math.max(1L, config.getMinimalRevision()));
        generator.setPegPath(getTrunk(), -1L);
		generator.setListener(getSubversionListener());
		generator.generate();

		TsRepositoryLayout layout = generator.getLayout();
		config.setTrunkPattern(layout.getTrunkBinding().toString());
		config.setBranchesPatternList(toStringsList(layout.getBranchesBindings()));
		config.setTagsPatternList(toStringsList(layout.getTagsBindings()));
        // A shelves pattern is set only when the generator found a shelves binding.
        if (layout.getShelvesBinding() != null) {
            config.setShelvesPattern(layout.getShelvesBinding().toString());
        }

		for (String branch : layout.getSvnExcludeBranches()) {
			config.addExludeBranches(branch);
		}

        for (String excludedPath : generator.getExcludedPaths()) {
            config.addExludePath(excludedPath);
        }

		addDefaultLocationOptions(repositoryConfig);

		Collection<String> authors = generator.getAuthors();
        String defaultDomain = getDefaultDomain();
		writeDefaultAuthorsFile(authors, defaultDomain);
	}

	private void writeDefaultAuthorsFile(Collection<String> authors, String defaultDomain) throws TsException {
		// A null domain becomes "localhost", and any other domain is trimmed. A domain that is
		// blank after trimming produces a header-only file.
		defaultDomain = defaultDomain == null ? "localhost" : defaultDomain.trim();
		File defaultAuthorsFile = getRepositoryArea().getDefaultAuthorsFile();

		IGsAuthorMapping defaultMapping = new TsDomainBasedAuthorMapping(defaultDomain);

		// An existing authors file is never touched, including its entries, even when authors were
		// discovered.
		if (!defaultAuthorsFile.exists()) {
			getUndoer().createEmptyFile(defaultAuthorsFile);
			StringBuilder contents = new StringBuilder();
			String description = TsResourceBundle.getInstance().getConfigFileHeader("authors");
			String commented = TsConfigDocGenerator.comment(description);

			contents.append(commented);
			contents.append(TsFileUtil.getSystemEOL());

			// Each non-null author becomes a line "author = Name <email>", built by
			// TsDomainBasedAuthorMapping with the default domain. Authors for which the mapping
			// returns no person are left out.
			if (!authors.isEmpty() && !"".equals(defaultDomain)) {
				for (String svnAuthor : authors) {
					if (svnAuthor == null) {
						continue;
					}
					PersonIdent person = defaultMapping.getPersonIdent(svnAuthor, defaultDomain, new Date());
					if (person != null) {
						contents.append(svnAuthor);
						contents.append(" = ");
						contents.append(person.getName());
						contents.append(" <");
						contents.append(person.getEmailAddress());
						contents.append(">");
						contents.append(TsFileUtil.getSystemEOL());
					}
				}
			}
			try {
				SVNFileUtil.writeToFile(defaultAuthorsFile, contents.toString(), FILE_ENCODING);
			} catch (SVNException e) {
				TsLogger.getLogger().info(e);
			}
		}
	}

	/**
	 * Uses the authentication manager and tunnel provider of the repository base's provider when
	 * one exists. Otherwise it builds the default SVNKit manager with a console authentication
	 * provider and uses default options as the tunnel provider. Each connection is created on
	 * demand for the given URL.
	 */
	private ITsSubversionConnectionFactory createDefaultSubversionConnectionFactory() throws TsException {
		final ISVNAuthenticationManager authManager;
		final ISVNTunnelProvider tunnelProvider;
		if (getRepositoryBase().getAuthenticationManagerProvider() != null) {
			authManager = getRepositoryBase().getAuthenticationManagerProvider().getAuthenticationManager();
			tunnelProvider = getRepositoryBase().getAuthenticationManagerProvider().getTunnelProvider();
		} else {
			DefaultSVNAuthenticationManager defaultManager = (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager();
			SVNConsoleAuthenticationProvider consoleAuthenticationProvider = new SVNConsoleAuthenticationProvider(true);
			defaultManager.setAuthenticationProvider(consoleAuthenticationProvider);
			authManager = defaultManager;
			tunnelProvider = new DefaultSVNOptions();
		}
		return new ITsSubversionConnectionFactory() {
			public SVNRepository createConnection(SVNURL url) throws TsException {
				SVNRepository repository;
				try {
					repository = SVNRepositoryFactory.create(url);
					TsRepositoryUtil.configureSvnRepository(repository, getRepositoryBase(), null);
					// Bridges cancellation: a TsCancelException from this configurator's canceller
					// is rethrown as SVNCancelException, so SVNKit operations stop.
					repository.setCanceller(new ISVNCanceller() {
						public void checkCancelled() throws SVNCancelException {
							try {
								getCanceller().checkCancelled();
							} catch (TsCancelException e) {
								throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
							}
						}
					});
				} catch (SVNException e) {
					// An SVNException caused by cancellation becomes a TsCancelException; all
					// other SVNExceptions are wrapped in a TsException.
					if (e.getCause() instanceof SVNCancelException) {
						throw new TsCancelException(e.getMessage());
					}
					throw TsException.wrap(e);
				}
				// Authentication and tunnelling are applied last, after configureSvnRepository has
				// run on the connection.
				repository.setAuthenticationManager(authManager);
				repository.setTunnelProvider(tunnelProvider);
				return repository;
			}
		};
	}

	/**
	 * Keeps the collection's iteration order and uses each binding's toString form as the pattern
	 * text.
	 */
	private static List<String> toStringsList(Collection<GsBranchBinding> bindings) {
		List<String> list = new ArrayList<String>();
		for (GsBranchBinding gsBranchBinding : bindings) {
			list.add(gsBranchBinding.toString());
		}
		return list;
	}

	/**
	 * Sets the fetch interval to its default, connect and read timeouts to 300 and 600, and turns
	 * off HTTP spooling and keeping Git commit time.
	 */
	private void addDefaultLocationOptions(TsProxyRepositoryConfig repositoryConfig) {
		repositoryConfig.getFirstLocationConfig().setFetchInterval(TsRepositoryOptions.DEFAULT_FETCH_INTERVAL);
		repositoryConfig.getFirstLocationConfig().setConnectTimeout(5 * 60);
		repositoryConfig.getFirstLocationConfig().setReadTimeout(10 * 60);
		repositoryConfig.getFirstLocationConfig().setHttpSpooling(false);
		repositoryConfig.getFirstLocationConfig().setKeepGitCommitTime(false);
	}

	/**
	 * If the default Subversion configuration directory is found, it is stored explicitly and the
	 * default-path flag is cleared; otherwise the flag is set.
	 */
	private void addDefaultAuthentication(TsProxyRepositoryConfig repositoryConfig) throws TsException {
		repositoryConfig.getFirstLocationConfig().setSvnAuthenticationIds(Collections.singletonList(DEFAULT_AUTHENTICATION_SECTION_ID));
		repositoryConfig.getCredentialsConfig(DEFAULT_AUTHENTICATION_SECTION_ID).setPasswordsPath(getRepositoryArea().getDefaultPasswordsFile());

		File subversionConfigurationPath = SVNWCUtil.getDefaultConfigurationDirectory();
		if (subversionConfigurationPath != null) {
			repositoryConfig.getCredentialsConfig(DEFAULT_AUTHENTICATION_SECTION_ID).setUseDefaultSubversionConfigPath(false);
			repositoryConfig.getCredentialsConfig(DEFAULT_AUTHENTICATION_SECTION_ID).setSubversionConfiguration(subversionConfigurationPath);
		} else {
			repositoryConfig.getCredentialsConfig(DEFAULT_AUTHENTICATION_SECTION_ID).setUseDefaultSubversionConfigPath(true);
		}
	}

	/**
	 * run passes shared as false. The authors path is the user-supplied file when one was set, and
	 * the area's default authors file otherwise.
	 */
	private TsProxyRepositoryConfig addDefaultCoreOptions(TsProxyRepositoryConfig repositoryConfig, boolean shared) {
		repositoryConfig.setShared(shared);
		repositoryConfig.setLogsDirectory(getRepositoryArea().getDefaultLogsDirectory());
		repositoryConfig.setDefaultAuthorsFileTryRelative(getAuthorsFile() != null ? getAuthorsFile() : getRepositoryArea().getDefaultAuthorsFile());
		repositoryConfig.setDefaultDomain(getDefaultDomain());
		repositoryConfig.setDefaultPathEncoding(FILE_ENCODING);

		return repositoryConfig;
	}

	/**
	 * A negative idle timeout becomes an infinite idle time. The classpath is the libs directory
	 * when the jars were upgraded, and the platform's classpath otherwise.
	 */
	private void addDefaultDaemonOptions(TsConfigFile configFile, File libsDirectory, boolean upgraded) {
		TsDaemonConfig daemonConfig = new TsDaemonConfig(configFile);

		daemonConfig.setPidFileTryRelative(getRepositoryArea().getDefaultPidFile());

		if (getIdleTimeout() < 0) {
			daemonConfig.setInfinityIdleTime();
		} else {
			daemonConfig.setIdleTime(getIdleTimeout());
		}

		if (upgraded) {
			daemonConfig.setClasspath(libsDirectory);
		} else {
			daemonConfig.setClasspath(getPlatform().getClasspath());
		}

		if (getSharedDaemonPath() != null) {
			daemonConfig.setSharedDaemonPath(getSharedDaemonPath());
		}
	}
}
