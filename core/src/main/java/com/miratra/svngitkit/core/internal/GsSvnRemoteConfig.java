/*
 * Holds one SVN remote's settings (remote id, URL provider, optional rewrite UUID, branch layout
 * and hidden flag) and reads or writes them as keys under a config section and the remote id. The
 * reading constructor loads fetch, branches, tags, additional-branches and excludeBranches, builds
 * the layout and checks it for intersections; save writes the same keys back and unsets those
 * whose values are absent. The other constructors assemble a config from ready-made parts, and the
 * factory methods wrap a plain URL in a default URL provider. Additional bindings share one key,
 * joined by semicolons.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnRemoteConfig {
	/**
	 * This one character joins additional bindings when saving and splits them when reading, so
	 * every ';' in the stored text starts a new binding.
	 */
	private static final char BRANCH_BINDINGS_SEPARATOR = ';';
	private final GsSvnRemoteId remoteId;
	private final IGsSvnUrlProvider svnUrlProvider;
	private final String rewriteUuid;
	private final GsRepositoryLayout repositoryLayout;
	private final boolean hidden;

	public static GsSvnRemoteConfig create(@NotNull GsSvnUrl url, @NotNull GsSvnRemoteId remoteId, @NotNull GsRepositoryLayout layout, @Nullable GsSvnUrl rewriteRoot, @Nullable String rewriteUuid, boolean hidden) {
		return new GsSvnRemoteConfig(remoteId, url, layout, rewriteRoot, rewriteUuid, hidden);
	}

	public static GsSvnRemoteConfig create(@NotNull GsSvnUrl url, @NotNull GsSvnRemoteId remoteId, @NotNull GsRepositoryLayout layout, boolean hidden) {
		return new GsSvnRemoteConfig(remoteId, url, layout, null, null, hidden);
	}

	public GsSvnRemoteConfig(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId, @NotNull IGsConfig config, String remoteSectionName) throws GsException {
		this(repository, remoteId, config, remoteSectionName, false);

	}

	public GsSvnRemoteConfig(@NotNull GsRepository repository, @NotNull GsSvnRemoteId remoteId, @NotNull IGsConfig config, String remoteSectionName, boolean hidden) throws GsException {
		this.remoteId = remoteId;
		this.svnUrlProvider = createSvnUrlProvider(repository, config, remoteSectionName);

		// Read as optional, so a missing key leaves rewriteUuid null.
		String rewriteUuid = getValue(config, remoteSectionName, "rewriteUUID", false);
		this.rewriteUuid = rewriteUuid;

		GsBranchBinding fetchBinding = getBinding(config, remoteSectionName, "fetch");
		GsBranchBinding branchesBinding = getBinding(config, remoteSectionName, "branches");
		GsBranchBinding tagsBinding = getBinding(config, remoteSectionName, "tags");
		List<GsBranchBinding> additionalBindings = getBindings(config, remoteSectionName, "additional-branches");

		// A missing list is passed to the layout as null rather than as an empty list.
		String[] excludedBranches = config.getStringList(remoteSectionName, remoteId.toString(), "excludeBranches");

		this.repositoryLayout = new GsRepositoryLayout(
				fetchBinding,
				branchesBinding,
				tagsBinding,
				additionalBindings,
				excludedBranches == null ? null : Arrays.asList(excludedBranches)

		);
		this.hidden = hidden;
		// The intersection check runs only in this constructor. Constructors given a ready layout
		// do not run it.
		repositoryLayout.checkForIntersections();
	}

	/**
	 * Keeps the given layout as it is, without checking it for intersections.
	 */
	public GsSvnRemoteConfig(@NotNull GsSvnRemoteId remoteId, @NotNull IGsSvnUrlProvider svnUrlProvider, @NotNull GsRepositoryLayout repositoryLayout, @Nullable String rewriteUuid, boolean hidden) {
		this.remoteId = remoteId;
		this.repositoryLayout = repositoryLayout;
		this.svnUrlProvider = svnUrlProvider;
		this.rewriteUuid = rewriteUuid;
		this.hidden = hidden;
	}

	public GsSvnRemoteConfig(@NotNull GsSvnRemoteId remoteId, @NotNull GsSvnUrl svnUrl, @NotNull GsRepositoryLayout repositoryLayout, @Nullable GsSvnUrl rewriteRoot, @Nullable String rewriteUuid, boolean hidden) {
		this(remoteId, new GsDefaultSvnUrlProvider(svnUrl, rewriteRoot), repositoryLayout, rewriteUuid, hidden);
	}

	@NotNull
	public GsSvnRemoteId getRemoteId() {
		return remoteId;
	}

	@NotNull
	public GsSvnUrl getUrl() {
		return getSvnUrlProvider().getSvnUrl();
	}

	@Nullable
	public GsSvnUrl getRewriteRoot() {
		return getSvnUrlProvider().getRewriteRoot();
	}

	@Nullable
	public String getRewriteUuid() {
		return rewriteUuid;
	}

	@NotNull
	public GsRepositoryLayout getRepositoryLayout() {
		return repositoryLayout;
	}

	@NotNull
	public GsSvnUrl getRewrittenUrl() {
		GsSvnUrl rewriteRoot = getRewriteRoot();
		// When a rewrite root is set, it replaces the physical URL.
		return rewriteRoot == null ? getUrl() : rewriteRoot;
	}

	@NotNull
	public GsSvnUrl getFormalUrl() throws GsFormatException {
		GsSvnUrl url = getRewrittenUrl();
		// User info is removed from the rewritten URL, so credentials embedded in the URL are not
		// part of the formal URL.
		return url.removeUserInfo();
	}

	public boolean isHidden() {
		return hidden;
	}

	public IGsSvnUrlProvider getSvnUrlProvider() {
		return svnUrlProvider;
	}

	@NotNull
	private IGsSvnUrlProvider createSvnUrlProvider(GsRepository repository, @NotNull IGsConfig config, @NotNull String remoteSectionName) throws GsException {
		return repository.createSvnUrlProvider(config, remoteSectionName, remoteId.toString());
	}

	public void save(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String remoteSectionName) throws GsException {
		saveUrl(repository, config, remoteSectionName);

		// A null rewrite UUID removes the key, so no stale value is left behind from an earlier
		// save.
		if (rewriteUuid != null) {
			setValue(config, remoteSectionName, "rewriteUUID", rewriteUuid);
		} else {
			unset(config, remoteSectionName, "rewriteUUID");
		}

		setBranchBinding(config, remoteSectionName, "fetch", repositoryLayout.getFetchBinding());
		setBranchBinding(config, remoteSectionName, "branches", repositoryLayout.getBranchesBinding());
		setBranchBinding(config, remoteSectionName, "tags", repositoryLayout.getTagsBinding());
		setBranchBindings(config, remoteSectionName, "additional-branches", repositoryLayout.getAdditionalBindings());

		// An empty exclusion list removes the key instead of writing an empty list.
		if (repositoryLayout.getExcludedBranches().size() > 0) {
			config.setStringList(remoteSectionName, remoteId.toString(), "excludeBranches", repositoryLayout.getExcludedBranches());
		} else {
			config.unset(remoteSectionName, remoteId.toString(), "excludeBranches");
		}
	}

	private void saveUrl(@NotNull GsRepository repository, @NotNull IGsConfig config, @NotNull String remoteSectionName) throws GsException {
		repository.saveSvnUrlProvider(config, remoteSectionName, remoteId.toString(), getSvnUrlProvider());
	}

	private void setValue(IGsConfig config, String remoteSectionName, String name, String value) {
		config.setString(remoteSectionName, remoteId.toString(), name, value);
	}

	private void unset(IGsConfig config, String remoteSectionName, String name) {
		config.unset(remoteSectionName, remoteId.toString(), name);
	}

	@Nullable
	private GsBranchBinding getBinding(@NotNull IGsConfig config, String remoteSectionName, @NotNull String name) throws GsException {
		String value = getValue(config, remoteSectionName, name, false);
		// An empty value counts as absent, the same as a missing key.
		if (value == null || value.length() == 0) {
			return null;
		}
		return GsBranchBinding.fromString(value);
	}

	@Nullable
	private List<GsBranchBinding> getBindings(@NotNull IGsConfig config, String remoteSectionName, @NotNull String name) throws GsException {
		String value = getValue(config, remoteSectionName, name, false);
		if (value == null || value.length() == 0) {
			return null;
		}

		List<GsBranchBinding> branchBindings = new ArrayList<GsBranchBinding>();

		// StringTokenizer skips empty tokens. For example, "a;;b" yields two bindings, and a value
		// of only ";" yields an empty list rather than null.
		StringTokenizer tokenizer = new StringTokenizer(value, BRANCH_BINDINGS_SEPARATOR + "", false);
		while (tokenizer.hasMoreTokens()) {
			String bindingString = tokenizer.nextToken();
			GsBranchBinding branchBinding = GsBranchBinding.fromString(bindingString);
			branchBindings.add(branchBinding);
		}

		return branchBindings;
	}

	@Nullable
	private String getValue(@NotNull IGsConfig config, String remoteSectionName, @NotNull String name, boolean mandatory) throws GsException {
		String value = config.getString(remoteSectionName, remoteId.toString(), name);
		// Only a mandatory key that is missing throws; an empty string is returned as it is.
		if (mandatory && value == null) {
			throw new GsException("Missing parameter of svn-remote " + remoteSectionName + ": " + name);
		}
		return value;
	}

	private void setBranchBinding(@NotNull IGsConfig config, String remoteSectionName, @NotNull String name, @Nullable GsBranchBinding branchBinding) {
		if (branchBinding == null) {
			unset(config, remoteSectionName, name);
		} else {
			setValue(config, remoteSectionName, name, branchBinding.toString());
		}
	}

	private void setBranchBindings(@NotNull IGsConfig config, @NotNull String remoteSectionName, @NotNull String name, @Nullable Collection<GsBranchBinding> bindings) {
		if (bindings == null || bindings.isEmpty()) {
			unset(config, remoteSectionName, name);
		} else {
			// The collection is non-empty here, so trimming the last character is always possible.
			// For example, bindings A and B build "A;B;", which becomes "A;B".
			StringBuilder valueBuilder = new StringBuilder();
			for (GsBranchBinding binding : bindings) {
				valueBuilder.append(binding.toString());
				valueBuilder.append(BRANCH_BINDINGS_SEPARATOR);
			}
			String value = valueBuilder.toString();
			// Removing separator at end
			value = value.substring(0, value.length() - 1);
			setValue(config, remoteSectionName, name, value);
		}
	}

	public GsSvnRemoteConfig moveToRepository(GsRepository detachedRepository) {
		// Only configs that use the default URL provider can be moved; they are returned as the
		// same instance, unchanged. Every other provider throws.
		if (!(this.getSvnUrlProvider() instanceof GsDefaultSvnUrlProvider)) {
			throw new UnsupportedOperationException("Unable to move remote config to another repository: only detaul SVN URL providers are supported");
		}
		return this;
	}
}
