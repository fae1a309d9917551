/*
 * Coordinates an ordered list of property providers while a tree walk visits each directory,
 * turning Subversion properties into Git attribute rules and a `.gitsvnattributes` tree. `start`
 * loads the directory's `.gitattributes` into a shared attributes configuration and hides that
 * entry from the rest of the walk. It does the same for `.gitsvnattributes`, but loads its
 * contents only at the branch root. Providers then initialize, receive property changes, creates
 * and deletes, and filter input streams. `persist` writes the collected configuration and tree
 * back into the walked tree, and `finish` drops the directory's configuration. The static helpers
 * decide which properties are logged or processed for a given set of init parameters.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsAssertException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.autoprops.IGsGitAttributesTranslator;
import com.miratra.svngitkit.core.internal.editors.GsInputStreamInfo;
import com.miratra.svngitkit.core.internal.editors.GsPathFilter;
import com.miratra.svngitkit.core.internal.walk.config.GsAttribute;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeUpdateQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesLine;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigurationFactory;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributes;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributesConfiguration;
import com.miratra.svngitkit.core.internal.walk.config.GsLineAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsRule;
import com.miratra.svngitkit.core.internal.walk.properties.GsAttributesBasedPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsOtherPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsPropertiesProviderAbstract;
import com.miratra.svngitkit.core.internal.walk.properties.IGsLazyProperties;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;
import com.miratra.svngitkit.core.operations.IGsTreeWalkFilter;
import com.miratra.svngitkit.core.operations.IGsTreeWalkHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsPropertiesManager {
	
	/**
	 * Name of the tree entry that holds the other-properties tree. It is loaded and written only
	 * when the walk path is the empty root path.
	 */
	public static final String GIT_SVN_ATTRIBUTES = ".gitsvnattributes";
	/**
	 * Names that isLogged reports as not logged. The LinkedList is searched linearly, which is
	 * cheap for these six entries.
	 */
	private static final Collection<String> nonInteresting;

	static {
		nonInteresting = new LinkedList<>();
		nonInteresting.add("svn:wc:ra_dav:version-url");//ignored
		nonInteresting.add("svn:entry:committed-rev");
		nonInteresting.add("svn:entry:last-author");
		nonInteresting.add("svn:entry:uuid");
		nonInteresting.add("svn:entry:committed-date");
		nonInteresting.add("svnkit:entry:sha1-checksum");
	}

	/**
	 * Returns false only for the six names in nonInteresting. Every other name, including null,
	 * counts as logged.
	 */
	public static boolean isLogged(String propertyName) {
		return !nonInteresting.contains(propertyName);
	}

	/**
	 * After this call, canProduceLargeGitAttributes returns false for the result, whatever the
	 * input held.
	 */
	@NotNull
    public static GsInitParameters turnOffParametersThatCanProduceLargeAttributes(@NotNull GsInitParameters initParameters){
        // Copies every setting unchanged except the two that canProduceLargeGitAttributes checks,
        // EOL and other-properties processing, which are forced to false.
        return new GsInitParameters(initParameters.isProcessExternals(), initParameters.isProcessIgnores(),
				false, initParameters.isProcessTags(),
                false, initParameters.getGitSvnAttributesThreshold());
    }

    /**
     * Externals and tags processing do not count here. Only EOL, ignore or other-properties
     * processing makes this true.
     */
    public static boolean canProduceRecursiveChanges(@NotNull GsInitParameters initParameters){
        return initParameters.isProcessEols() ||
                initParameters.isProcessIgnores() ||
                initParameters.isProcessOtherProperties();
    }

    public static boolean canProduceLargeGitAttributes(@NotNull GsInitParameters initParameters){
        return initParameters.isProcessEols() || initParameters.isProcessOtherProperties();
    }

	/**
	 * The checks run in order. Other-properties processing accepts every name, and svn:special and
	 * svn:executable are accepted even with every flag off. Example: with all flags false,
	 * "svn:ignore" returns false while "svn:executable" returns true.
	 */
	public static boolean isProcessed(@NotNull String propertyName, @NotNull GsInitParameters initParameters){
		if (initParameters.isProcessEols()){
			if ("svn:eol-style".equals(propertyName)){
				return true;
			}
			if ("svn:mime-type".equals(propertyName)){
				return true;
			}
		}
		if (initParameters.isProcessIgnores() && "svn:ignore".equals(propertyName)){
			return true;
		}
		if (initParameters.isProcessExternals() && "svn:externals".equals(propertyName)){
			return true;
		}
		if (initParameters.isProcessOtherProperties()){
			return true;
		}
		if("svn:special".equals(propertyName)){
			return true;
		}
		if ("svn:executable".equals(propertyName)){
			return true;
		}
		return false;
	}

	/**
	 * Order matters. changePropertyValue uses the first provider that handles a name, while the
	 * quick and lazy lookups iterate from last to first.
	 */
	private final List<GsPropertiesProviderAbstract> providers;
	/**
	 * Shared with every attribute-based provider through addProvider. start adds per-directory
	 * configs to it, and persist and finish remove them.
	 */
	private final GsGitAttributesConfiguration attributesConfiguration;
	private final GsBranchBinding branchBinding;
	private final long revision;
	private final Collection<String> emptyPaths;
	private final GsRepository repository;
	/**
	 * Filled from the root `.gitsvnattributes` entry in startGitSvnAttributesTree and written back
	 * by persistGitSvnAttributesTree.
	 */
	private final GsTree gitSvnAttributesTree;
	private GsAutoProps autoProps;
	/**
	 * setFirstFetch pushes the flag only to the providers registered at the time of the call.
	 */
	private boolean firstFetch;
	private final GsPathFilter pathFilter;
	private IGsPropertiesManagerFactory selfRecreationFactory;

	public GsPropertiesManager(GsRepository repository, GsSvnRemote remote, Collection<String> emptyPaths,
	                           GsBranchBinding branchBinding, long revision) throws GsException {
		this.repository = repository;
		this.gitSvnAttributesTree = new GsTree();
		this.branchBinding = branchBinding;
		this.revision = revision;
		this.emptyPaths = emptyPaths;

		providers = new ArrayList<>();
		attributesConfiguration = new GsGitAttributesConfiguration();
		autoProps = GsAutoProps.EMPTY;

		// Built from the remote's skip patterns and its include and exclude paths.
		// getAlreadyExistingFiles uses it to drop paths the translation ignores.
		pathFilter = GsPathFilter.createTranslationPathFilter(repository.getAdditionalConfig().getSkipPatterns(remote.getRemoteId()),
				repository.getAdditionalConfig().getIncludePaths(remote.getRemoteId()), repository.getAdditionalConfig().getExcludePaths(remote.getRemoteId()));

		// recreate throws until setSelfRecreationFactory supplies a factory.
		selfRecreationFactory = null;
	}

	@NotNull
	public GsTree getGitSvnAttributesTree() {
		return gitSvnAttributesTree;
	}

	public void setAutoProps(@NotNull GsAutoProps autoProps) {
		this.autoProps = autoProps;
	}

	public void setFirstFetch(boolean firstFetch) {
		this.firstFetch = firstFetch;
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.setFirstFetch(firstFetch);
		}
	}

	public void setSelfRecreationFactory(IGsPropertiesManagerFactory selfRecreationFactory) {
		this.selfRecreationFactory = selfRecreationFactory;
	}

	/**
	 * Providers are read from last to first, so on a name clash the earlier-added provider's value
	 * is put last and wins. Example: if providers A then B both return svn:eol-style, B's value is
	 * stored first and A's replaces it.
	 */
	public Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, String path) throws GsException {
		Map<String, SVNPropertyValue> propertiesForPath = new HashMap<>();
		for (int i = providers.size() - 1; i >= 0; i--) {
			GsPropertiesProviderAbstract provider = providers.get(i);
			propertiesForPath.putAll(provider.getQuickProperties(iterator, path));
		}
		return propertiesForPath;
	}

	/**
	 * Results are listed from the last provider to the first, and providers returning null are
	 * skipped. The list is therefore empty when no provider has lazy properties.
	 */
	public List<IGsLazyProperties> getLazyProperties(@NotNull IGsTreeWalkIterator iterator,
	                                                 @NotNull String path) throws GsException {
		List<IGsLazyProperties> result = new ArrayList<>();
		for (int i = providers.size() - 1; i >= 0; i--) {
			GsPropertiesProviderAbstract provider = providers.get(i);
			IGsLazyProperties lazyProperties = provider.getLazyProperties(iterator, path);
			if (lazyProperties != null){
				result.add(lazyProperties);
			}
		}
		return result;
	}

	/**
	 * The first loop reports removed names with a null value and changed names with their new
	 * value. The second loop passes every current value, which is how newly added names reach the
	 * providers.
	 */
	public void changeProperties(IGsTreeWalkIterator iterator, String path, IGsTreeWalkElement oldElement, IGsTreeWalkElement currentElement) throws GsException {
		Map<String, SVNPropertyValue> oldProperties = oldElement.getProperties();
		Map<String, SVNPropertyValue> currentProperties = currentElement.getProperties();
		for (String propertyName : oldProperties.keySet()) {
			SVNPropertyValue currentPropertyValue = currentProperties.get(propertyName);
			if (currentPropertyValue == null) {
				changePropertyValue(iterator, path, propertyName, null);
				continue;
			}
			SVNPropertyValue oldPropertyValue = oldProperties.get(propertyName);
			// Skips values that are unchanged between the two elements.
			if (currentPropertyValue.equals(oldPropertyValue)) {
				continue;
			}
			changePropertyValue(iterator, path, propertyName, currentPropertyValue);
		}

		for (String propertyName : currentProperties.keySet()) {
			SVNPropertyValue currentPropertyValue = currentProperties.get(propertyName);
			changePropertyValue(iterator, path, propertyName, currentPropertyValue);
		}
	}

	/**
	 * Only the first provider whose handles() accepts the name receives the change. If none
	 * accepts it, the change is dropped without error.
	 */
	public void changePropertyValue(IGsTreeWalkIterator iterator, String path, String propertyName, SVNPropertyValue currentPropertyValue) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			if (!provider.handles(propertyName)) {
				continue;
			}
			provider.changePropertyValue(iterator, path, propertyName, currentPropertyValue);
			break;
		}
	}

	/**
	 * Attribute configs are loaded before providers initialize, so providers see this directory's
	 * rules. Default rules are added only at the root, and only when no `.gitattributes` entry
	 * exists there.
	 */
	public IGsTreeWalkIterator start(IGsTreeWalkIterator iterator, String path, boolean supportEmptyDirectories) throws GsException {
		if (worksWithGitAttributes()) {
			if (shouldAddDefaultGitAttributesConfiguration(iterator, path)) {
				// no .gitattributes at the root
				if (path.length() == 0) {
					defaultGitAttributesConfiguration(iterator);
				}
			}
			startGitAttributes(iterator, path);
		}

		if (worksWithGitSvnAttributes()) {
			startGitSvnAttributesTree(iterator, path);
		}
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.initializeTree(iterator, path, supportEmptyDirectories);
		}
		return iterator;
	}

	/**
	 * Presence of a GsOtherPropertiesProvider is what switches `.gitsvnattributes` handling on.
	 */
	private boolean worksWithGitSvnAttributes() {
		for (GsPropertiesProviderAbstract provider : providers) {
			if (provider instanceof GsOtherPropertiesProvider) {
				return true;
			}
		}
		return false;
	}

	private boolean worksWithGitAttributes() {
		for (GsPropertiesProviderAbstract provider : providers) {
			if (provider instanceof IGsGitAttributesTranslator) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Looks at the `.gitattributes` entry and then clears the selection with select(null), so the
	 * caller's iterator is not left pointing at it.
	 */
	private boolean shouldAddDefaultGitAttributesConfiguration(IGsTreeWalkIterator iterator, String path) throws GsException {
		iterator.select(".gitattributes");
		boolean result = iterator.get().isMissing();
		iterator.select(null);
		return result;
	}

	/**
	 * Attribute-based providers are bound to the shared configuration at registration time, before
	 * any walk starts.
	 */
	public void addProvider(GsPropertiesProviderAbstract propertiesProvider) {
		providers.add(propertiesProvider);
		if (propertiesProvider instanceof GsAttributesBasedPropertiesProvider) {
			((GsAttributesBasedPropertiesProvider) propertiesProvider).initAttributesConfiguration(attributesConfiguration);
		}
	}

	public List<GsPropertiesProviderAbstract> getProviders() {
		// Returns a read-only view backed by the live list, so later addProvider calls show
		// through.
		return Collections.unmodifiableList(providers);
	}

	/**
	 * Ignores both arguments and returns the collection passed to the constructor.
	 */
	public Collection<String> getEmptyPaths(IGsTreeWalkIterator iterator, String path) throws GsException {
		return emptyPaths;
	}

	public void logDeleted(IGsTreeWalkIterator iterator, String path) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.deleteElement(iterator, path);
		}
	}

	/**
	 * Providers persist first, so any changes they make to the shared configuration or tree during
	 * persist are included when the attribute files are written.
	 */
	public void persist(IGsTreeWalkIterator iterator, String path) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.persist(iterator, path);
		}

		if (worksWithGitAttributes()) {
			persistGitAttributes(iterator, path);
		}
		if (worksWithGitSvnAttributes()) {
			persistGitSvnAttributesTree(iterator, path);
		}
	}

	/**
	 * Holds nothing that needs releasing.
	 */
	public void close() {
	}

	public void createElement(IGsTreeWalkIterator iterator, String path) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.createElement(iterator, path);
		}
	}

	public void finish(IGsTreeWalkIterator iterator, String path) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.finish(iterator, path);
		}
		if (worksWithGitAttributes()) {
			attributesConfiguration.deleteConfig(path);
		}
	}

	public void fireContentsChanged(IGsTreeWalkIterator iterator, String path) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			provider.fireContentsChanged(iterator, path);
		}
	}

	/**
	 * Each provider receives the stream returned by the one before it, so the first-added provider
	 * filters first and the last one produces the result.
	 */
	public GsInputStreamInfo openInputStream(IGsTreeWalkIterator iterator, String fileName, GsInputStreamInfo inputStream) throws GsException {
		for (GsPropertiesProviderAbstract provider : providers) {
			inputStream = provider.filterInputStream(iterator, fileName, inputStream);
		}
		return inputStream;
	}


	@NotNull
	public GsGitAttributesConfiguration getAttributesConfiguration() {
		return attributesConfiguration;
	}

	/**
	 * Throws GsAssertException when no factory was set, and otherwise returns a new manager built
	 * by that factory.
	 */
	public GsPropertiesManager recreate() throws GsException {
		if (selfRecreationFactory == null) {
			throw new GsAssertException("Unable to recreate properties manager: properties manager factory is not specified");
		}
		return selfRecreationFactory.createPropertiesManager();
	}

	/**
	 * Collects the default lines from every translator provider, using the current autoProps. The
	 * combined config is registered only when it has at least one line. Files already in the tree
	 * are then walked on a clone, so the caller's iterator position is kept.
	 */
	private void defaultGitAttributesConfiguration(IGsTreeWalkIterator iterator) throws GsException {
		GsGitAttributes result = new GsGitAttributes("");
		List<GsAttributesLine> defaultAttributesLines = new ArrayList<>();
		for (GsPropertiesProviderAbstract provider : providers) {
			if (!(provider instanceof IGsGitAttributesTranslator)) {
				continue;
			}
			IGsGitAttributesTranslator translator = (IGsGitAttributesTranslator) provider;
			List<GsAttributesLine> lines = translator.getDefaultGitAttributesLines(autoProps);
			for (GsAttributesLine line : lines) {
				result.addLine(line);
				defaultAttributesLines.add(line);
			}
		}
		if (result.getLines().size() > 0) {
			attributesConfiguration.addConfigHighestPriority(result);
		}
		List<String> alreadyExistingFiles = getAlreadyExistingFiles(iterator.createClone());
		addExceptionsForAlreadyExistingFiles(defaultAttributesLines, alreadyExistingFiles);
	}

	/**
	 * For each existing file, only the first default line whose rule matches is used, because of
	 * the break. Each set attribute on that line gets an UNSET query for that file. Example: if a
	 * matching line carries two set attributes, two queries unset both for that path.
	 */
	private void addExceptionsForAlreadyExistingFiles(List<GsAttributesLine> defaultAttributesLines, List<String> alreadyExistingFiles) throws GsException {
		for (String alreadyExistingFile : alreadyExistingFiles) {
			for (Iterator<GsAttributesLine> itrDefaultLines = defaultAttributesLines.iterator(); itrDefaultLines.hasNext(); ) {
				GsLineAbstract line = itrDefaultLines.next();
				if (!(line instanceof GsAttributesLine)) {
					continue;
				}
				GsAttributesLine attributesLine = (GsAttributesLine) line;
				GsRule rule = attributesLine.getRule();
				if (rule != null && rule.matches(alreadyExistingFile)) {
					List<GsAttribute> attributes = ((GsAttributesLine) line).getAttributes();
					for (GsAttribute attribute : attributes) {
						GsAttributeValue attributeValue = attribute.getValue();
						// Attributes with no value, or already UNSET, need no exception.
						if (attributeValue == null || attributeValue == GsAttributeValue.UNSET) {
							continue;
						}
						// files that already exist get the default attribute explicitly unset
						GsAttributeUpdateQuery attributeUpdateQuery = GsAttributeUpdateQuery.createForSvnPath(alreadyExistingFile, new GsAttribute(attribute.getKey(), GsAttributeValue.UNSET), false);
						attributesConfiguration.executeQuery(attributeUpdateQuery);
					}
					break;
				}
			}
		}
	}

	/**
	 * Walks the whole cloned tree and keeps only files and symlinks that the path filter does not
	 * reject. Directories and filtered paths are left out. IO and SVN failures are rethrown
	 * wrapped as GsException.
	 */
	private List<String> getAlreadyExistingFiles(IGsTreeWalkIterator iterator) throws GsException {
		final List<String> alreadyExistingFiles = new ArrayList<>();
		GsTreeWalk treeWalk = new GsTreeWalk();
		treeWalk.addTree(iterator);
		treeWalk.setFilter(IGsTreeWalkFilter.ALL);
		IGsTreeWalkHandler handler = new IGsTreeWalkHandler() {
			@Override
			public void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
				IGsTreeWalkElement iterElement = treeWalk.get(0);
				if (iterElement.getType() != GsTreeWalkElementType.FILE && iterElement.getType() != GsTreeWalkElementType.SYMLINK) {
					return;
				}
				if (pathFilter.reject(branchBinding, treeWalk.getPath(), true)) {
					return;
				}
				alreadyExistingFiles.add(treeWalk.getPath());
			}

			@Override
			public void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException {
			}
		};
		treeWalk.setHandler(handler);

		try {
			treeWalk.walk();
		} catch (IOException e) {
			throw GsException.wrap(e);
		} catch (SVNException e) {
			throw GsException.wrap(e);
		}
		return alreadyExistingFiles;
	}

	/**
	 * When the entry has an object id, its blob is parsed as this directory's config at highest
	 * priority. The entry is then marked missing and the iterator restarted, so the rest of the
	 * walk sees the directory without it until persist writes it back.
	 */
	private void startGitAttributes(IGsTreeWalkIterator iterator, String path) throws GsException {
		iterator.select(".gitattributes");
		GsObjectId id = iterator.get().getId();
		if (id != null) {
			byte[] contents = repository.loadBlob(id);
			GsAssert.getLogger().trace("Attributes loading started properties manager");
			GsGitAttributes config = GsConfigurationFactory.loadGitAttributes(path, contents, repository.getPathEncoder());
			GsAssert.getLogger().trace("Attributes loading finished properties manager");
			attributesConfiguration.addConfigHighestPriority(config);
		}
		iterator.alter(IGsTreeWalkElement.MISSING);
		iterator.restart();
	}

	/**
	 * At the root the tree is loaded from the entry's object, if it has one. At every level the
	 * entry is then hidden and the iterator restarted, so nested `.gitsvnattributes` entries are
	 * hidden but never loaded.
	 */
	private void startGitSvnAttributesTree(IGsTreeWalkIterator iterator, String path) throws GsException {
		if (path.equals("")) {
			iterator.select(GIT_SVN_ATTRIBUTES);
			IGsTreeWalkElement iterElement = iterator.get();
			GsObjectId objectId = iterElement.getId();
			if (objectId != null) {
				gitSvnAttributesTree.load(repository, objectId, true);
			}
		}
		iterator.select(GIT_SVN_ATTRIBUTES);
		iterator.alter(IGsTreeWalkElement.MISSING);
		iterator.restart();
	}

	/**
	 * A file is written only when the highest-priority config belongs to this exact path, not to a
	 * parent. An empty config removes the entry, and a missing entry is created before the id is
	 * set. A non-file entry in the way is left untouched and an error is logged. In both branches
	 * the path's config is dropped from the shared configuration afterwards.
	 */
	private void persistGitAttributes(IGsTreeWalkIterator iterator, String path) throws GsException {
		iterator.select(".gitattributes");
		IGsTreeWalkElement iterElement = iterator.get();
		if (iterElement.isMissing() || iterElement.getType().isFileLike()) {
			GsConfigAbstract config = attributesConfiguration.getConfigHighestPriority(path);
			if (config != null) {
				if (config.getPath().equals(path)) {
					if (config.getLines().size() == 0) {
						iterator.alter(IGsTreeWalkElement.MISSING);
					} else {
						GsObjectId id = GsRepositoryUtils.writeConfig(repository, config, repository.getPathEncoder());
						if (iterElement.isMissing()) {
							iterElement = new GsTreeEntry(".gitattributes", true);
							iterator.alter(iterElement);
						}
						iterElement.setId(id);
					}
				}
			}
			attributesConfiguration.deleteConfig(path);
		} else {
			iterator.select(null);
			GsAssert.getLogger().error("Can't overwrite not file at " + GsPathUtil.concat(path, ".gitattributes"));
			attributesConfiguration.deleteConfig(path);
		}
	}

	/**
	 * Acts only at the root. An empty tree removes the entry. Otherwise a missing entry is
	 * created, typed as a tree and pointed at the newly written tree object.
	 */
	private void persistGitSvnAttributesTree(IGsTreeWalkIterator iterator, String path) throws GsException {
		if (path.equals("")) {
			iterator.select(GIT_SVN_ATTRIBUTES);
			if (gitSvnAttributesTree.isEmpty()) {
				iterator.alter(IGsTreeWalkElement.MISSING);
			} else {
				IGsTreeWalkElement iterElement = iterator.get();
				if (iterElement.isMissing()) {
					iterator.create();
					iterElement = iterator.get();
				}
				iterElement.setType(GsTreeWalkElementType.TREE);

				GsObjectId id = gitSvnAttributesTree.write(repository, true, true);
				iterElement.setId(id);
			}
		}
	}
}
