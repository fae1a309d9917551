/*
 * Keeps the svn:externals value of each directory during a tree walk and mirrors those values into
 * a root-level .gitsvnextmodules blob that holds submodule entries. initializeTree at the root
 * loads that blob, rebuilds the per-owner externals text from its entries and hides the blob from
 * the walk. changePropertyValue and deleteElement record edits and set a shared changed flag.
 * persist at the root then reconciles the submodule config with the current externals, asking the
 * SVN server whether each external is a file or a directory, and writes a new blob only when the
 * flag is set, otherwise reusing the loaded blob id.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleDataBuilder;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleUrl;
import com.miratra.svngitkit.core.internal.GsSvnSubModulesConfig;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.walk.GsTreeEntry;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsSvnExternalsProvider extends GsPropertiesProviderAbstract {

	/**
	 * Property name that changePropertyValue records into svngitkitExternals, apart from the
	 * svn:externals map.
	 */
	private static final String SVNGITKIT_EXTERNALS = "svngitkit:externals";

	/**
	 * Name of the root tree entry whose blob stores the serialized submodule config.
	 */
	public static final String GIT_SVN_EXT_MODULES = ".gitsvnextmodules";

	private final GsRepository repository;
	private final GsSvnRemote remote;
	private final GsBranchBinding branchBinding;
	/**
	 * Keyed by owner directory path; the value is the whole externals text for that directory,
	 * with several entries joined by newlines.
	 */
	private final Map<String, SVNPropertyValue> svnExternals;
	private final Map<String, SVNPropertyValue> svngitkitExternals;

	/**
	 * Null when the root tree had no config blob and nothing has been edited since.
	 */
	private GsSvnSubModulesConfig svnSubModulesConfig;
	private GsObjectId svnSubModulesConfigBlobId;
	/**
	 * Set by any property change or element deletion and cleared by initializeTree; it decides
	 * whether persist rebuilds and rewrites the blob.
	 */
	private boolean changed;

	public GsSvnExternalsProvider(GsRepository repository, GsSvnRemote remote, GsBranchBinding branchBinding) {
		this.repository = repository;
		this.remote = remote;
		this.branchBinding = branchBinding;
		this.svnExternals = new HashMap<String, SVNPropertyValue>();
		this.svngitkitExternals = new HashMap<String, SVNPropertyValue>();
	}

	@Override
	public boolean handles(String name) {
		// Only svn:externals is claimed here, although changePropertyValue also records
		// svngitkit:externals when called with that name.
		return SVNProperty.EXTERNALS.equals(name);
	}

	@Override
	public void persist(IGsTreeWalkIterator iterator, String path) throws GsException {
		// The config lives only at the root, so persist calls for nested paths do nothing.
		if (path.length() > 0) {
			return;
		}

		if (changed) {
			Set<String> pathsWithProperties = svnExternals.keySet();

			// The config is null when no blob was loaded; an empty one is created so new externals
			// can be added to it.
			if (svnSubModulesConfig == null) {
				svnSubModulesConfig = new GsSvnSubModulesConfig();
			}

			// Adding and updating runs before deletion, so deleteRemovedSubmodules sees the merged
			// entries and removes only those no owner still declares.
			addOrUpdateSubmodules(pathsWithProperties);
			deleteRemovedSubmodules(pathsWithProperties);
		}

		// The entry is selected first so the alter calls below act on the config file and not on
		// another entry.
		iterator.select(GIT_SVN_EXT_MODULES);

		// A null or empty config leaves no file: the entry is marked missing rather than written
		// as an empty blob.
		if (svnSubModulesConfig != null && !svnSubModulesConfig.isEmpty()) {
			GsObjectId blobId;

			if (changed) {
				final byte[] contents = svnSubModulesConfig.toByteArray(
						repository.getRepositoryEol(),
						repository.getPathEncoder()
				);

				blobId = repository.writeBlob(contents);
			} else {
				// With no edits the blob loaded in initializeTree is reused, so the config is not
				// serialized and written again.
				blobId = svnSubModulesConfigBlobId;
			}

			final GsTreeEntry treeEntry = new GsTreeEntry(GIT_SVN_EXT_MODULES, true);
			treeEntry.setId(blobId);
			iterator.alter(treeEntry);
		} else {
			iterator.alter(IGsTreeWalkElement.MISSING);
		}
	}

	@Override
	public Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, String path) throws GsException {
		final SVNPropertyValue value = svnExternals.get(path);

		if (value == null) {
			// Only paths that own an externals value get a property; every other path gets
			// NO_PROPERTIES.
			return IGsTreeWalkElement.NO_PROPERTIES;
		}

		final Map<String, SVNPropertyValue> returnValue = new HashMap<String, SVNPropertyValue>();
		returnValue.put(SVNProperty.EXTERNALS, value);
		return returnValue;
	}

	@Override
	public IGsLazyProperties getLazyProperties(IGsTreeWalkIterator iterator, String path) {
		// This provider gives no lazy properties; its only values come from getQuickProperties.
		return null;
	}

	@Override
	public void initializeTree(IGsTreeWalkIterator iterator, String path, boolean supportEmptyDirectories) throws GsException {
		// Non-root paths only go through createElement; the maps are built once, for the whole
		// tree, at the root.
		if (path.length() > 0) {
			createElement(iterator, path);
			return;
		}

		// Both maps are cleared on each root walk so values from an earlier tree are not carried
		// over.
		svnExternals.clear();
		svngitkitExternals.clear();

		iterator.select(GIT_SVN_EXT_MODULES);
		final IGsTreeWalkElement treeWalkElement = iterator.get();
		// Only a present file entry with an id is loaded; anything else resets the config and blob
		// id to null.
		if (!treeWalkElement.isMissing() && treeWalkElement.getId() != null && treeWalkElement.getType() == GsTreeWalkElementType.FILE) {
			svnSubModulesConfigBlobId = GsAssert.assertNotNull(treeWalkElement.getId());

			final byte[] bytes = repository.loadBlob(svnSubModulesConfigBlobId);
			svnSubModulesConfig = new GsSvnSubModulesConfig();
			svnSubModulesConfig.load(bytes, repository.getPathEncoder());

			List<String> owners = new ArrayList<String>();
			List<String> svnExternalsValues = new ArrayList<String>();
			for (GsSvnSubModuleData svnSubModuleData : svnSubModulesConfig) {
				final String owner = svnSubModuleData.getOwner();
				// Entries with no owner are kept in the config but give no property value to any
				// path.
				if (owner == null) {
					continue;
				}

				owners.add(owner);
				svnExternalsValues.add(svnSubModuleData.toSvnExternalsLine());
			}

			// set svnExternals
			for (int i = 0; i < owners.size(); i++) {
				String ownerPath = owners.get(i);
				SVNPropertyValue currentValue = svnExternals.get(ownerPath);
				String valueToAdd = svnExternalsValues.get(i);
				SVNPropertyValue newValue = SVNPropertyValue.create(currentValue == null ? valueToAdd : currentValue + "\n" + valueToAdd);
				svnExternals.put(ownerPath, newValue);
			}

			// set svngitkitExternals
			for (int i = 0; i < owners.size(); i++) {
				String ownerPath = owners.get(i);
				SVNPropertyValue currentValue = svngitkitExternals.get(ownerPath);
				String valueToAdd = svnExternalsValues.get(i);
				SVNPropertyValue newValue = SVNPropertyValue.create(currentValue == null ? valueToAdd : currentValue + "\n" + valueToAdd);
				svngitkitExternals.put(ownerPath, newValue);
			}
		} else {
			svnSubModulesConfigBlobId = null;
			svnSubModulesConfig = null;
		}

		// The config file is removed from the walked tree so it is not seen as an ordinary file,
		// and persist puts it back.
		iterator.alter(IGsTreeWalkElement.MISSING);
		// Cleared after loading so that a walk with no edits lets persist reuse the existing blob.
		changed = false;

		createElement(iterator, path);
	}

	@Override
	public void changePropertyValue(IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value)
			throws GsException {
		if (SVNProperty.EXTERNALS.equals(name)) {
			// A null or non-string value removes the owner's entry; persist then drops its
			// submodules.
			if (value == null || !value.isString()) {
				svnExternals.remove(path);
			} else {
				svnExternals.put(path, value);
			}
		} else if (SVNGITKIT_EXTERNALS.equals(name)) {
			if (value == null || !value.isString()) {
				svngitkitExternals.remove(path);
			} else {
				svngitkitExternals.put(path, value);
			}
		}

		// The flag is set for any property name, including ones neither branch stores, so persist
		// will reconcile and rewrite the config.
		changed = true;
	}

	@Override
	public void createElement(IGsTreeWalkIterator iterator, String path) {
	}

	@Override
	public void deleteElement(IGsTreeWalkIterator iterator, String path) {
		// The key-set iterator is used so entries can be removed while looping; each removal marks
		// the tree changed.
		for (Iterator<String> svnExternalsIterator = svnExternals.keySet().iterator(); svnExternalsIterator.hasNext(); ) {
			String owner = svnExternalsIterator.next();
			if (GsPathUtil.isAncestor(owner, path, false)) {
				svnExternalsIterator.remove();
				changed = true;
			}
		}
	}

	@Override
	public void finish(IGsTreeWalkIterator iterator, String path) throws GsException {
	}

	@Override
	public void fireContentsChanged(IGsTreeWalkIterator iterator, String path) {

	}

	@Override
	public GsInputStreamInfo filterInputStream(IGsTreeWalkIterator iterator, String path, GsInputStreamInfo inputStream) {
		return inputStream;
	}

	@Override
	public void setFirstFetch(boolean firstFetch) {
	}

	private void addOrUpdateSubmodules(Set<String> pathsWithProperties) throws GsException {
		for (String pathWithProperty : pathsWithProperties) {
			SVNPropertyValue value = svnExternals.get(pathWithProperty);
			// Binary values cannot be parsed as externals text and are skipped.
			if (value == null || value.isBinary()) {
				continue;
			}

			SVNExternal[] externals = parseExternals(pathWithProperty, value);
			if (externals == null) {
				continue;
			}

			for (SVNExternal external : externals) {
				GsSvnSubModuleData newData;
				// A malformed external is logged and skipped so one bad line does not stop the
				// other externals from being processed.
				try {
					newData = createSvnSubModuleData(external, pathWithProperty);
				} catch (GsFormatException e) {
					GsAssert.getLogger().error("Malformed external \"" + external.getRawValue() + "\" on \"" + pathWithProperty + "\" of branch \"" + branchBinding.getSvnBranch() + "\", skipping");
					continue;
				}
				GsSvnSubModuleData data = null;
				// An existing entry matches only when both owner and path are equal; entries
				// without an owner never match.
				for (GsSvnSubModuleData existingData : svnSubModulesConfig) {
					if (existingData.getOwner() == null) {
						continue;
					}

					if (existingData.getOwner().equals(newData.getOwner()) && existingData.getPath().equals(newData.getPath())) {
						data = existingData;
						break;
					}
				}
				// Unmatched externals become new entries; matched ones are merged by updateData,
				// which keeps the old entry's settings where it can.
				if (data == null) {
					svnSubModulesConfig.add(newData);
				} else {
					data = updateData(data, newData);
					svnSubModulesConfig.updateSvnSubModule(data);
				}
			}
		}
	}

	@NotNull
	private GsSvnSubModuleData createSvnSubModuleData(@NotNull SVNExternal external, @NotNull String pathWithProperty) throws GsException {
		boolean fileExternal = isFileExternal(external, pathWithProperty);
		return GsSvnSubModuleData.fromSvnExternal(pathWithProperty, external, fileExternal);
	}

	private boolean isFileExternal(@NotNull SVNExternal external, @NotNull String owner) throws GsException {
		// A fresh single-session cache is made for each external and closed in the finally block,
		// so no session stays open between calls.
		final GsSvnRepositoryCache svnRepositoryCache = new GsSvnRepositoryCache(remote);
		try {
			GsSvnUrl repositoryRoot = getRepositoryRoot(remote, svnRepositoryCache);
			SVNURL externalUrl = resolveExternalUrl(external, repositoryRoot, owner);
			// An external whose URL cannot be resolved is treated as a directory external.
			if (externalUrl == null) {
				return false;
			}

			// URLs outside the repository root are treated as directory externals without querying
			// the server.
			if (!GsPathUtil.isWithinBaseUrl(repositoryRoot, GsSvnUrl.createInstance(externalUrl))) {
				return false;
			}

			SVNRepository svnRepository = svnRepositoryCache.getSvnRepository(GsSvnUrl.createInstance(externalUrl));
			// A negative peg revision means none was given, so the latest revision is checked
			// instead.
			long revision = external.getPegRevision().getNumber();
			if (revision < 0) {
				revision = svnRepository.getLatestRevision();
			}

			GsAssert.getLogger().info("Checking " + svnRepository.getLocation() + " for path kind at r" + revision);
			// The session now points at the external URL, so the empty path asks for the kind of
			// the external itself.
			final SVNNodeKind kind = svnRepository.checkPath("", revision);
			if (kind == SVNNodeKind.FILE || kind == SVNNodeKind.DIR) {
				GsAssert.getLogger().info("External '" + external.toString() + "' has '" + kind + "' type in repository");
			} else {
				GsAssert.getLogger().info("External '" + external.toString() + "' has unknown type in repository: " + kind);
			}

			// Only FILE gives true; DIR, NONE and unknown kinds all count as directory externals.
			return kind == SVNNodeKind.FILE;
		} catch (SVNException ex) {
			throw GsException.wrap(ex);
		} finally {
			svnRepositoryCache.closeAllSessions();
		}
	}

	@Nullable
	private SVNURL resolveExternalUrl(@NotNull SVNExternal external, @NotNull GsSvnUrl repositoryRoot, @NotNull String owner) throws GsFormatException {
		// The owner URL is the remote URL plus the branch plus the owner path, e.g. remote R,
		// branch trunk, owner lib gives R/trunk/lib, which relative external URLs are resolved
		// against.
		final SVNURL ownerUrl = remote.getUrl().appendPath(branchBinding.getSvnBranch()).appendPath(owner).url();
		try {
			return external.resolveURL(repositoryRoot.url(), ownerUrl);
		} catch (SVNException e) {
			throw new GsFormatException(e);
		}
	}

	@NotNull
	private GsSvnUrl getRepositoryRoot(@NotNull GsSvnRemote remote, @NotNull GsSvnRepositoryCache svnRepositoryCache) throws GsException {
		// The root known to the remote is used first; the server is asked only when it is absent.
		final GsSvnUrl cachedRepositoryRoot = getCachedRepositoryRoot(remote);
		if (cachedRepositoryRoot != null) {
			return cachedRepositoryRoot;
		}

		return getRepositoryRootFromSvn(remote, svnRepositoryCache);
	}

	@Nullable
	private GsSvnUrl getCachedRepositoryRoot(@NotNull GsSvnRemote remote) throws GsException {
		return remote.getRepositoryRoot(false, false);
	}

	@NotNull
	private GsSvnUrl getRepositoryRootFromSvn(@NotNull GsSvnRemote remote, @NotNull GsSvnRepositoryCache svnRepositoryCache) throws GsException {
		try {
			// The shared session is pointed at the remote URL here; isFileExternal later moves the
			// same session to the external's URL.
			final SVNRepository svnRepository = svnRepositoryCache.getSvnRepository(remote.getUrl());
			SVNURL repositoryRoot = svnRepository.getRepositoryRoot(true);
			return GsSvnUrl.createInstance(repositoryRoot);
		} catch (SVNException e) {
			throw GsException.wrap(e);
		}
	}

	@Nullable
	private SVNExternal[] parseExternals(String pathWithProperty, SVNPropertyValue value) {
		SVNExternal[] externals;
		try {
			// Returns null after logging on a parse error, and both callers skip that owner.
			externals = SVNExternal.parseExternals(pathWithProperty, value.getString());
		} catch (SVNException e) {
			GsAssert.getLogger().error("Unable to parse " + SVNProperty.EXTERNALS + " on \"" + pathWithProperty + "\": \"" + value.getString() + "\"");

			return null;
		}

		return externals;
	}

	private void deleteRemovedSubmodules(Set<String> pathsWithProperties) throws GsFormatException {
		for (Iterator<GsSvnSubModuleData> dataIterator = svnSubModulesConfig.iterator(); dataIterator.hasNext(); ) {
			GsSvnSubModuleData svnSubModuleData = dataIterator.next();

			boolean found = false;
			// Each config entry is kept only if its owner still has a value whose parsed externals
			// give the same path.
			for (String owner : pathsWithProperties) {
				if (!owner.equals(svnSubModuleData.getOwner())) {
					continue;
				}

				SVNExternal[] externals = parseExternals(owner, svnExternals.get(owner));
				if (externals == null) {
					continue;
				}

				for (SVNExternal external : externals) {
					// Paths are compared with fileExternal set to false, so no server query is
					// made while checking for removal.
					if (svnSubModuleData.getPath().equals(GsSvnSubModuleData.fromSvnExternal(owner, external, false).getPath())) {
						found = true;
						break;
					}
				}

				if (found) {
					break;
				}
			}
			// Entries with no matching external, including those with no owner, are removed from
			// the config through the iterator.
			if (!found) {
				dataIterator.remove();
			}
		}
	}

	private GsSvnSubModuleData updateData(GsSvnSubModuleData oldData, GsSvnSubModuleData newData) throws GsFormatException {
		// The builder starts from the old entry, so owner and path, which already matched, stay
		// unchanged.
		GsSvnSubModuleDataBuilder dataBuilder = GsSvnSubModuleDataBuilder.createInitializedInstance(oldData);

		GsSvnSubModuleUrl url = oldData.getUrl();
		GsSvnSubModuleUrl newUrl = newData.getUrl();
		// When the new URL lies beneath the old one and the path between them names a branch of
		// the old layout, only the revision and branch binding change, and the old URL and layout
		// are kept.
		String relativePath = url.relativePathToChild(newUrl);
		if (relativePath != null) {
			GsBranchBinding branchBinding = oldData.getLayout().bindingBySvnBranch(relativePath);
			if (branchBinding != null) {
				dataBuilder.setRevision(newData.getRevision());
				dataBuilder.setBranchBinding(branchBinding);

				return dataBuilder.build();
			}
		}

		// Otherwise URL, branch binding, layout, remote id, file flag and revision all come from
		// the new entry.
		dataBuilder.setRevision(newData.getRevision());
		dataBuilder.setUrl(newData.getUrl());
		dataBuilder.setBranchBinding(newData.getBranchBinding());
		dataBuilder.setLayout(newData.getLayout());
		dataBuilder.setRemoteId(newData.getRemoteId());
		dataBuilder.setFileExternal(newData.isFileExternal());

		return dataBuilder.build();
	}

	private void createEmptyElements(IGsTreeWalkIterator iterator, String path) throws GsException {
		// For each owner that GsPathUtil.isAncestor relates to the path, the entry named by
		// instantChild is created when it is missing.
		for (String pathWithProperty : svnExternals.keySet()) {
			if (GsPathUtil.isAncestor(pathWithProperty, path, true)) {
				String name = GsPathUtil.instantChild(pathWithProperty, path);
				iterator.select(name);
				if (iterator.get().isMissing()) {
					iterator.create();
				}
			}
		}

		// The selection is cleared and the entries sorted so that newly created entries sit in
		// order.
		iterator.select(null);
		iterator.sort();
	}

	/**
	 * Holds one SVNRepository session, created on first use and moved to each requested URL
	 * instead of opening a new session.
	 */
	private static class GsSvnRepositoryCache {

		private final GsSvnRemote remote;
		private SVNRepository svnRepository;

		public GsSvnRepositoryCache(@NotNull GsSvnRemote remote) {
			this.remote = remote;
		}

		@NotNull
		public SVNRepository getSvnRepository(@NotNull GsSvnUrl svnUrl) throws GsException {
			if (svnRepository == null) {
				svnRepository = createSvnRepository();
			}
			setSvnRepositoryLocation(svnRepository, svnUrl);
			return svnRepository;
		}

		private static void setSvnRepositoryLocation(@NotNull SVNRepository svnRepository, @NotNull GsSvnUrl svnUrl) throws GsException {
			try {
				// The false flag asks SVNKit to move the session without forcing a reconnect.
				svnRepository.setLocation(svnUrl.url(), false);
			} catch (SVNException e) {
				throw GsException.wrap(e);
			}
		}

		@NotNull
		private SVNRepository createSvnRepository() throws GsException {
			return remote.createNewSvnRepository();
		}

		/**
		 * Closes the single session only if one was created.
		 */
		public void closeAllSessions() {
			if (svnRepository != null) {
				svnRepository.closeSession();
			}
		}
	}
}
