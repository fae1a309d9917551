/*
 * Holds a repository's svn remote configurations in a map keyed by remote id and reads and writes
 * them across two config stores. load reads svn-remote sections from the repository config, then
 * svn-git-remote and hidden-remote sections from the additional config. It then rejects the result
 * if bindings of two different remotes intersect by git branch. Any svn-remote section turns on
 * compatibility mode, which forbids svn-git-remote sections and decides where save writes
 * non-hidden remotes. The load order matters because the second step reads the flag the first step
 * sets.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsRepositoryConfiguration {

	public static final String HIDDEN_REMOTE = "hidden-remote";
	public static final String SVN_REMOTE = "svn-remote";
	public static final String SVN_GIT_REMOTE = "svn-git-remote";
	public static final String SVN_REMOTE_SETTINGS = "svn-remote-settings";

	/**
	 * A later put replaces an earlier one, so a remote id present in several sections keeps the
	 * config loaded last, and hidden-remote sections are loaded last of all.
	 */
	private Map<GsSvnRemoteId, GsSvnRemoteConfig> remoteConfigs = new HashMap<>();
	private boolean compatibilityMode = false;

	public GsRepositoryConfiguration() {
	}

	public Collection<GsSvnRemoteConfig> getAllRemoteConfigs() {
		// Returns the live map view, not a copy, so putRemoteConfig and deleteRemoteConfig show
		// through it; getRemoteIds works the same way.
		return remoteConfigs.values();
	}

	public Collection<GsSvnRemoteConfig> getPublicRemoteConfigs() {
		// Copying first lets hidden configs be removed without touching the map.
		Collection<GsSvnRemoteConfig> values = new HashSet<>(remoteConfigs.values());

		for (Iterator<GsSvnRemoteConfig> it = values.iterator(); it.hasNext(); ) {
			GsSvnRemoteConfig next = it.next();

			if (next.isHidden()) {
				it.remove();
			}
		}

		return values;
	}

	public Set<GsSvnRemoteId> getRemoteIds() {
		return remoteConfigs.keySet();
	}

	public boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	public void setCompatibilityMode(boolean compatibilityMode) {
		this.compatibilityMode = compatibilityMode;
	}

	public String getBasicRemoteSectionName() {
		return compatibilityMode ? SVN_REMOTE : SVN_GIT_REMOTE;
	}

	public void load(@NotNull GsRepository repository, @NotNull GsRepositoryConfig config,
			@NotNull GsAdditionalConfig additionalConfig) throws GsException {
		// Starting from an empty map means remotes removed from the files do not survive a reload.
		remoteConfigs.clear();

		loadCompatibleRemoteSections(repository, config);
		loadIncompatibleRemoteSections(repository, additionalConfig);
		loadHiddenRemoteSections(repository, additionalConfig);

		// Runs after all three sources, so remotes from different stores are compared with each
		// other too.
		checkForRemoteGitPatternsIntersection(remoteConfigs);
	}

	public void save(@NotNull GsRepository repository, @NotNull GsRepositoryConfig repositoryConfig,
			@NotNull GsAdditionalConfig additionalConfig) throws GsException {
		// Hidden remotes always go to the additional config; the others go to the additional
		// config under svn-git-remote or, in compatibility mode, to the repository config under
		// svn-remote.
		for (GsSvnRemoteConfig remoteConfig : remoteConfigs.values()) {
			if (remoteConfig.isHidden()) {
				remoteConfig.save(repository, additionalConfig, HIDDEN_REMOTE);
			} else if (!compatibilityMode) {
				remoteConfig.save(repository, additionalConfig, SVN_GIT_REMOTE);
			} else {
				remoteConfig.save(repository, repositoryConfig, SVN_REMOTE);
			}
		}

		// Both stores are saved even with no remotes; the repository config is written first, so a
		// failure there leaves the additional config unsaved.
		repositoryConfig.save();
		additionalConfig.save();
	}

	public void putRemoteConfig(GsSvnRemoteConfig remoteConfig) {
		remoteConfigs.put(remoteConfig.getRemoteId(), remoteConfig);
	}

	@NotNull
	public GsSvnRemoteConfig getRemoteConfigNotNull(@NotNull GsSvnRemoteId remoteId) throws GsException {
		GsSvnRemoteConfig remoteConfig = getRemoteConfig(remoteId);

		if (remoteConfig == null) {
			throw new GsException("No such remote " + remoteId);
		}

		return remoteConfig;
	}

	@Nullable
	public GsSvnRemoteConfig getRemoteConfig(@NotNull GsSvnRemoteId remoteId) {
		return remoteConfigs.get(remoteId);
	}

	public void deleteRemoteConfig(IGsConfig config, String remoteSectionName, GsSvnRemoteId remoteId) throws GsException {
		// Only the in-memory section of the given config is removed; it reaches disk on a later
		// save of that config.
		config.unsetSection(remoteSectionName, remoteId.toString());
		remoteConfigs.remove(remoteId);
	}

	private void checkForRemoteGitPatternsIntersection(Map<GsSvnRemoteId, GsSvnRemoteConfig> configs) throws GsException {
		for (Map.Entry<GsSvnRemoteId, GsSvnRemoteConfig> entry1 : configs.entrySet()) {
			GsSvnRemoteConfig remoteConfig1 = entry1.getValue();
			GsRepositoryLayout layout1 = remoteConfig1.getRepositoryLayout();

			for (Map.Entry<GsSvnRemoteId, GsSvnRemoteConfig> entry2 : configs.entrySet()) {
				GsSvnRemoteConfig remoteConfig2 = entry2.getValue();

				// Every ordered pair of distinct remotes is compared, so each pair is checked
				// twice; bindings within one remote are not compared here.
				if (remoteConfig1.getRemoteId().equals(remoteConfig2.getRemoteId())) {
					continue;
				}

				GsRepositoryLayout layout2 = remoteConfig2.getRepositoryLayout();

				checkForIntersectionInLayouts(layout1, layout2);
			}
		}
	}

	private void checkForIntersectionInLayouts(GsRepositoryLayout layout1, GsRepositoryLayout layout2) throws GsException {
		for (GsBranchBinding branchBinding1 : layout1.getAllBindings()) {
			for (GsBranchBinding branchBinding2 : layout2.getAllBindings()) {
				// The first intersecting pair of bindings aborts loading with a GsException that
				// names both.
				if (branchBinding1.intersectsByGitBranch(branchBinding2)) {
					throw new GsException("Cannot parse repository config: branch bindings " +
							branchBinding1 +
							" and " +
							branchBinding2 +
							" have intersecting patterns for remote branches");
				}
			}
		}
	}

	private Map<GsSvnRemoteId, GsSvnRemoteConfig> loadCompatibleRemoteSections(@NotNull GsRepository repository,
			@NotNull GsRepositoryConfig config) throws GsException {
		// The repository config is read from its store here, before its sections are inspected.
		config.load();

		Set<String> subsections = config.getSubsections(SVN_REMOTE);

		// A single svn-remote subsection is enough to enter compatibility mode.
		if (subsections.size() > 0) {
			compatibilityMode = true;
		}

		return loadRemoteSections(repository, config, SVN_REMOTE, false);
	}

	private Map<GsSvnRemoteId, GsSvnRemoteConfig> loadIncompatibleRemoteSections(@NotNull GsRepository repository,
			@NotNull GsAdditionalConfig config) throws GsException {
		if (compatibilityMode) {
			// Remotes from both modes are refused outright rather than merged.
			if (config.getSubsections(SVN_GIT_REMOTE).size() > 0) {
				throw new GsException(
						"Repository can't be in git-svn -compatible and -incompatible modes simultaneously, check the configuration");
			}
		}

		return loadRemoteSections(repository, config, SVN_GIT_REMOTE, false);
	}

	private Map<GsSvnRemoteId, GsSvnRemoteConfig> loadHiddenRemoteSections(@NotNull GsRepository repository,
			@NotNull GsAdditionalConfig config) throws GsException {
		// Hidden remotes are flagged as hidden, so getPublicRemoteConfigs leaves them out and save
		// writes them back under hidden-remote.
		return loadRemoteSections(repository, config, HIDDEN_REMOTE, true);
	}

	private Map<GsSvnRemoteId, GsSvnRemoteConfig> loadRemoteSections(@NotNull GsRepository repository,
			@NotNull IGsConfig config, @NotNull String remoteSectionName, boolean loadAsHidden) throws GsException {
		Set<String> remotes = config.getSubsections(remoteSectionName);

		for (String remote : remotes) {
			GsSvnRemoteId remoteId = new GsSvnRemoteId(remote);

			try {
				remoteConfigs.put(remoteId,
						new GsSvnRemoteConfig(repository, remoteId, config, remoteSectionName, loadAsHidden));
			} catch (GsFormatException e) {
				// The format error is rethrown with the config file name when the store is
				// file-backed; otherwise the original exception propagates unchanged.
				File configFile = config.getFile();

				if (configFile != null) {
					throw new GsFormatException(configFile + " file has wrong format: " + e.getMessage(), e);
				} else {
					throw e;
				}

			}

		}

		// Returns the whole shared map, including remotes from earlier sections, not just the ones
		// read here.
		return remoteConfigs;
	}

}
