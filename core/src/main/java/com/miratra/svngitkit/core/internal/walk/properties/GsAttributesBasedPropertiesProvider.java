/*
 * Stores Subversion properties of paths as Git attributes in a shared attributes configuration,
 * and reads them back. Property names become attribute keys with an "svn_" or "svnc_" prefix. A
 * short value is kept inline as the attribute value: URL-encoded text, or base64 behind a marker
 * prefix when the bytes look binary. A value at or above the repository threshold is written as a
 * blob at "<svnPath>/<encodedKey>" in a separate tree, and the attribute is only set. Every query,
 * update and delete runs against attributesConfiguration, and deletes also prune blob files along
 * with directories they leave empty.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsEncodingUtils;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryArea;
import com.miratra.svngitkit.core.internal.autoprops.IGsGitAttributesTranslator;
import com.miratra.svngitkit.core.internal.walk.GsTree;
import com.miratra.svngitkit.core.internal.walk.GsTreeEntry;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsAttribute;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeUpdateQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesDeleteQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesProcessor;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigurationFactory;
import com.miratra.svngitkit.core.internal.walk.config.GsEncodingException;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributes;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributesConfiguration;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Base class of property providers which store properties inside Git attributes.
 */
public abstract class GsAttributesBasedPropertiesProvider extends GsConfigPropertiesProvider implements IGsGitAttributesTranslator {

	/**
	 * Key prefixes for "svn:" properties and for custom properties; isSvnProperty treats a key
	 * with either prefix as a property.
	 */
	public static final String SVN_PREFIX = "svn_";
	public static final String CUSTOM_PREFIX = "svnc_";

	/**
	 * Static and shared by all instances; incremented each time checkInfoAttributesContradiction
	 * finds a differing value.
	 */
	public static int gitInfoAttributesContradicationCount = 0;
	/**
	 * Marks an inline value as base64 of binary bytes; a text value whose encoding begins with it
	 * is escaped with a leading backslash.
	 */
	private static final String BINARY_VALUE_PREFIX = "base64encoded:";

	private final GsRepository repository;
	/**
	 * Tree holding oversize property values as blobs, laid out as the svn path followed by the
	 * encoded key.
	 */
	private final GsTree gitSvnAttributesTree;

	/**
	 * Parsed info attributes file, or null when that file does not exist; only
	 * checkInfoAttributesContradiction reads it.
	 */
	private GsGitAttributes infoAttributes;
	/**
	 * Every query in this class runs against this configuration; it starts empty until
	 * initAttributesConfiguration replaces it.
	 */
	protected GsGitAttributesConfiguration attributesConfiguration;

	@Override
	public final void finish(@NotNull IGsTreeWalkIterator treeWalkIterator, String path) throws GsException {
		// nothing
	}

	public GsAttributesBasedPropertiesProvider(@NotNull GsRepository repository, @NotNull GsTree gitSvnAttributesTree) throws GsException {
		this.repository = repository;
		this.gitSvnAttributesTree = gitSvnAttributesTree;

		attributesConfiguration = new GsGitAttributesConfiguration();

		GsRepositoryArea repositoryArea = repository.getRepositoryArea();
		File infoAttributesFile = repositoryArea.getInfoAttributes();
		if (!infoAttributesFile.isFile()) {
			infoAttributes = null;
		}
		else {
			GsAssert.getLogger().trace("Attributes loading started");
			infoAttributes = GsConfigurationFactory.loadGitAttributes("", GsFileUtil.readFully(infoAttributesFile), repository.getPathEncoder());
			GsAssert.getLogger().trace("Attributes loading finished");
		}
	}

	/**
	 * Passed into update queries; when false, deletes skip dir-only entries and property queries
	 * are told not to process them.
	 */
	public abstract boolean shouldProcessDirOnlyRules();


	/**
	 * The default directory attributes configuration is overriden by an externally provided one.
	 * This configuration already contains a configuration parsed from .gitattributes files.
	 * The configuration may be used to store and extract property values set via the Subversion API.
	 */
	public final void initAttributesConfiguration(GsGitAttributesConfiguration attributesConfiguration) {
		this.attributesConfiguration = attributesConfiguration;
	}

	/**
	 * Sets attribute on provided svn path without checks
	 *
	 * @param svnPath Path in Subversion repository (e.g. "/trunk/image.jpg")
	 * @param key Attribute key
	 * @param value Attribute value or null when specifying the absence of the attribute
	 */
	protected final void setAttribute(@NotNull String svnPath, @NotNull String key, @Nullable GsAttributeValue value) throws GsException {
		// A null value removes only the attribute with exactly this key, non-recursively,
		// including any blob file stored for it.
		if (value == null) {
			final String finalKey = key;

			deleteGitAttributes(svnPath, new AttributeDeleteMatcher() {
				public boolean matches(String key) {
					return finalKey.equals(key);
				}
			}, false);
			return;
		}

		GsAttributeUpdateQuery query = GsAttributeUpdateQuery.createForSvnPath(svnPath, new GsAttribute(key, value), shouldProcessDirOnlyRules());
		attributesConfiguration.executeQuery(query);
	}

	/**
	 * Sets SVN property on provided SVN path. In case of missing value, property is removed.
	 *
	 * @return Git attribute set by this method
	 */
	protected final GsAttribute setSvnProperty(@NotNull String svnPath, @NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) throws GsException {
		// A null value deletes the property through deleteSvnProperties, which also removes its
		// blob, and returns null.
		if (propertyValue == null) {
			final String finalPropertyName = propertyName;

			deleteSvnProperties(svnPath, new PropertyDeleteMatcher() {
				public boolean matches(String name) throws GsFormatException {
					return finalPropertyName.equals(name);
				}
			}, false);
			return null;
		}

		String propertyValueString = propertyValue.getString();
		// Bytes without a string form count as text only when every byte is in 32..127. For
		// example "a\nb" holds byte 10, so it is stored as base64.
		if (propertyValueString == null && !isBinary(propertyValue.getBytes())) {
			try {
				propertyValueString = new String(propertyValue.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				propertyValueString = null;
			}
		}

		final byte[] propertyBuffer;
		String attributeValueString;

		if (propertyValueString != null) {
			try {
				attributeValueString = GsEncodingUtils.urlEncode(propertyValueString);
			}
			catch (GsEncodingException e) {
				GsAssert.getLogger().error(e.getMessage(), e);
				return null;
			}

			// escape text values which would otherwise be read as binary values
			if (attributeValueString.startsWith(BINARY_VALUE_PREFIX)) {
				attributeValueString = '\\' + attributeValueString;
			}

			try {
				// Used only when the value goes to a blob, which then holds the raw UTF-8 text
				// rather than its URL-encoded form.
				propertyBuffer = propertyValueString.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				throw GsException.wrap(e);
			}
		}
		else {
			propertyBuffer = propertyValue.getBytes();
			// Binary bytes become the marker prefix followed by their base64 form.
			attributeValueString = BINARY_VALUE_PREFIX + GsEncodingUtils.base64Encode(propertyBuffer);
		}

		String encodedName = encodePropertyName(propertyName);

		// The length of the encoded string decides placement. With a threshold of 100, a
		// 99-character value is stored inline, while a 100-character one gets a SET attribute plus
		// a blob.
		if (attributeValueString.length() < repository.getInitParameters().getGitSvnAttributesThreshold()) {
			GsAttribute attribute = new GsAttribute(encodedName, GsAttributeValue.createValue(attributeValueString));
			GsAttributeUpdateQuery query = GsAttributeUpdateQuery.createForSvnPath(svnPath, attribute, shouldProcessDirOnlyRules());
			attributesConfiguration.executeQuery(query);
			return attribute;
		}
		else {
			GsAttribute attribute = new GsAttribute(encodedName, GsAttributeValue.SET);
			GsAttributeUpdateQuery query = GsAttributeUpdateQuery.createForSvnPath(svnPath, attribute, shouldProcessDirOnlyRules());
			attributesConfiguration.executeQuery(query);

			// For example, svnPath "/trunk/a.bin" and key "svnc_foo" give "/trunk/a.bin/svnc_foo";
			// ensureDirectory creates each missing directory of its parent path.
			String gitSvnAttribute = getAttributeFileName(svnPath, encodedName);

			GsTree parent = ensureDirectory(gitSvnAttributesTree, GsPathUtil.getParent(gitSvnAttribute));
			GsTreeEntry element = GsAssert.assertNotNull(parent.getMaybeAddFile(GsPathUtil.getName(gitSvnAttribute)));
			element.setId(repository.writeBlob(propertyBuffer));
			return attribute;
		}
	}

	/**
	 * Delete attributes matching provided pattern.
	 *
	 * @param svnPath Effective path of object in SVN repository considered by query
	 * @param matcher Filter which specifies which attributes should be deleted
	 *
	 * @param recursively True when deleting attributes recursively
	 * @throws GsException
	 */
	protected final void deleteGitAttributes(String svnPath, AttributeDeleteMatcher matcher, boolean recursively) throws GsException {
		deleteAttributes(svnPath, matcher, recursively);
	}

	/**
	 * Only keys with a property prefix are decoded and offered to the caller's matcher. Decoding
	 * errors are logged and count as no match, so the remaining keys are still checked.
	 */
	protected final void deleteSvnProperties(String svnPath, final PropertyDeleteMatcher matcher, boolean recursively) throws GsException {
		deleteAttributes(svnPath, new AttributeDeleteMatcher() {
			public boolean matches(String key) {
				if (!isSvnProperty(key)) {
					return false;
				}

				try {
					return matcher.matches(decodePropertyName(key));
				}
				catch (GsFormatException e) {
					GsAssert.getLogger().error(e.getMessage(), e);
					return false;
				}
				catch (GsEncodingException e) {
					GsAssert.getLogger().error(e.getMessage(), e);
					return false;
				}
			}
		}, recursively);
	}

	/**
	 * Process all operative attributes for given path.
	 *
	 * @param svnPath Path in SVN repository (e.g. "/trunk/README.txt")
	 * @param gitAttributesProcessor Processor that is fed with parsed attributes
	 */
	protected final void queryAttributes(String svnPath, GsAttributesProcessor gitAttributesProcessor) throws GsException {
		attributesConfiguration.executeQuery(GsAttributeQuery.createForSvnPath(svnPath, gitAttributesProcessor));
	}

	/**
	 * Extracts properties from .gitattributes configuration.
	 * Found properties are passed to the provided processor.
	 *
	 * @param svnPath Path in SVN repository (e.g. "/trunk/dir/image.jpg")
	 * @param propertiesProcessor Properties processor that is invoked for every property found
	 *
	 * @throws GsException
	 */
	protected final void queryProperties(final String svnPath, final GsPropertiesProcessor propertiesProcessor) throws GsException {
		// Drops attributes that are not property keys and hands the rest to processSvnProperty
		// together with the queried path.
		GsAttributesProcessor processor = new GsAttributesProcessor() {

			public boolean shouldProcessDirOnlyRules() {
				return GsAttributesBasedPropertiesProvider.this.shouldProcessDirOnlyRules();
			}

			public void process(GsAttribute attribute) throws GsException {
				final String key = attribute.getKey();
				if (!isSvnProperty(key)) {
					return;
				}

				processSvnProperty(attribute, svnPath, propertiesProcessor);
			}
		};
		attributesConfiguration.executeQuery(GsAttributeQuery.createForSvnPath(svnPath, processor));
	}

	/**
	 * Checks if info/attributes overwrite entry generated from svn:* property and logs this situation.
	 *
	 * @param svnPath SVN path
	 * @param targetAttribute Parsed property / attribute
	 */
	protected final void checkInfoAttributesContradiction(@NotNull String svnPath, @NotNull final GsAttribute targetAttribute) throws GsException {
		if (infoAttributes == null) {
			return;
		}

		// A fresh configuration holding only the info attributes, so the query sees just those
		// rules and not .gitattributes ones.
		GsGitAttributesConfiguration testConfiguration = new GsGitAttributesConfiguration();
		testConfiguration.addConfigHighestPriority(infoAttributes);

		// A one-element array lets the anonymous processor record its result; if several
		// attributes match the key, the last one processed wins.
		final String[] valueContainer = new String[1];

		GsAttributeQuery query = GsAttributeQuery.createForSvnPath(svnPath, new GsAttributesProcessor() { 
			public boolean shouldProcessDirOnlyRules() { return GsAttributesBasedPropertiesProvider.this.shouldProcessDirOnlyRules(); }

			public void process(GsAttribute attribute) throws GsException {
				if (attribute.getKey().equals(targetAttribute.getKey())) {
					GsAttributeValue attributeValue = attribute.getValue();
					valueContainer[0] = attributeValue != null ? attributeValue.getValue() : null;
				}
			}
		});

		testConfiguration.executeQuery(query);

		String foundAttribute = valueContainer[0];
		// Nothing to compare when info attributes do not give this key, or give it with a null
		// value.
		if (foundAttribute == null) {
			return;
		}

		if (!CompareUtils.areEqual(targetAttribute.getValue() != null ? targetAttribute.getValue().getValue() : null, valueContainer[0])) {
			gitInfoAttributesContradicationCount++;
			GsAssert.getLogger().error(repository.getRepositoryArea().getInfoAttributes() + " overwrites '" + targetAttribute.getKey() + "' attribute setting for " + svnPath);
		}
	}

	/**
	 * Walks down from root one segment at a time by recursion, creating nothing. It returns null
	 * as soon as a segment is absent and asserts that every existing segment is a tree.
	 */
	private GsTree findDirectory(GsTree root, String directoryPath) throws GsException {
		if ("".equals(directoryPath)) {
			return root;
		}

		GsTree tree = findDirectory(root, GsPathUtil.getParent(directoryPath));
		if (tree == null) {
			return tree;
		}

		String name = GsPathUtil.getName(directoryPath);
		IGsTreeWalkElement subTree = tree.findEntry(name);
		if (subTree == null) {
			return null;
		}
		GsAssert.assertTrue(subTree.getType() == GsTreeWalkElementType.TREE);
		return (GsTree) subTree;
	}

	private void deleteAttributes(String basePath, final AttributeDeleteMatcher matcher, boolean recursively) throws GsException {
		GsAttributesDeleteQuery deleteQuery = new GsAttributesDeleteQuery(basePath, recursively) {
			@Override
			public boolean shallDelete(String attributeKey, boolean dirOnly) {
				// Dir-only entries are kept when the subclass ignores dir-only rules, matching how
				// they are skipped in queries.
				if (dirOnly && !GsAttributesBasedPropertiesProvider.this.shouldProcessDirOnlyRules()) {
					return false;
				}

				return matcher.matches(attributeKey);
			}
		};

		attributesConfiguration.executeQuery(deleteQuery);
		// Each svn path maps to the keys the query actually removed, so only those keys' blob
		// files are touched below.
		Map<String, List<String>> pathToKeysToDelete = deleteQuery.getPathsToDeletedKeys();

		// delete attribute files stored in the git-svn attributes tree, including directories left empty
		for (String path : pathToKeysToDelete.keySet()) {
			for (String key : pathToKeysToDelete.get(path)) {
				String fileName = getAttributeFileName(path, key);
				String attributesFileName = fileName;

				// Deletes the blob file and then climbs upward, deleting each directory that
				// became empty. It stops at an empty path, a missing directory or a parent that
				// still has entries. For inline values no blob exists, so the lookup usually ends
				// the loop at once.
				while (true) {
					if (attributesFileName == null || attributesFileName.length() <= 0) {
						break;
					}

					GsTree parent = findDirectory(gitSvnAttributesTree, GsPathUtil.getParent(attributesFileName));
					if (parent == null) {
						break;
					}

					parent.delete(GsPathUtil.getName(attributesFileName));
					if (parent.size() > 0) {
						break;
					}

					attributesFileName = GsPathUtil.getParent(attributesFileName);
				}
			}
		}
	}

	/**
	 * Reads one property in one of three stored forms: a SET attribute backed by a blob, inline
	 * base64 after the marker, or inline URL-encoded text.
	 */
	private void processSvnProperty(GsAttribute gitAttribute, String svnPath, GsPropertiesProcessor propertyProcessor) throws GsException {
		String encodedKey = gitAttribute.getKey();

		String decodedKey = decodePropertyName(encodedKey);
		// Checked before any blob is loaded, so properties the processor does not handle cost no
		// repository reads.
		if (!propertyProcessor.handles(decodedKey)) {
			return;
		}

		GsAttributeValue attributeValue = gitAttribute.getValue();
		// An identity comparison with SET marks blob storage, as written by setSvnProperty for
		// values over the threshold.
		if (attributeValue == GsAttributeValue.SET) {
			String gitAttributesEntry = getAttributeFileName(svnPath, encodedKey);

			GsTree container = findDirectory(gitSvnAttributesTree, GsPathUtil.getParent(gitAttributesEntry));
			IGsTreeWalkElement blobRecord = container != null ? container.findEntry(GsPathUtil.getName(gitAttributesEntry)) : null;

			// A missing or non-file blob entry is logged and the property skipped rather than
			// failing the whole query.
			if (blobRecord == null || blobRecord.getType() != GsTreeWalkElementType.FILE) {
				GsAssert.getLogger().error("Attribute file " + gitAttributesEntry + " not found, though it should be present according to .gitattributes.");
				return;
			}

			GsObjectId blobId = blobRecord.getId();
			if (blobId == null) {
				GsAssert.getLogger().error("Attribute file blob for " + gitAttributesEntry + " not found.");
				return;
			}

			byte[] blob = repository.loadBlob(blobId);
			propertyProcessor.process(decodedKey, SVNPropertyValue.create(decodedKey, blob));
			return;
		}

		String gitValue = attributeValue.getValue();

		if (!gitValue.startsWith(BINARY_VALUE_PREFIX)) {
			// Undoes the escape added in setSvnProperty, so "\base64encoded:x" is URL-decoded as
			// text "base64encoded:x".
			if (gitValue.startsWith('\\' + BINARY_VALUE_PREFIX)) {
				gitValue = gitValue.substring(1);
			}

			try {
				gitValue = GsEncodingUtils.urlDecode(gitValue);
			}
			catch (GsEncodingException e) {
				GsAssert.getLogger().error(e.getMessage(), e);
				return;
			}

			propertyProcessor.process(decodedKey, SVNPropertyValue.create(gitValue));
			return;
		}

		try {
			String base64Encoded = gitValue.substring(BINARY_VALUE_PREFIX.length());
			byte[] blob = GsEncodingUtils.base64Decode(base64Encoded);
			propertyProcessor.process(decodedKey, SVNPropertyValue.create(decodedKey, blob));
		}
		catch (GsEncodingException e) {
			GsAssert.getLogger().error(e.getMessage(), e);
			return;
		}
	}

	/**
	 * Mirror of findDirectory that adds each missing segment through getMaybeAddTree, returning
	 * root for the empty path.
	 */
	private static GsTree ensureDirectory(GsTree root, String directoryPath) throws GsException {
		if ("".equals(directoryPath)) {
			return root;
		}

		GsTree tree = ensureDirectory(root, GsPathUtil.getParent(directoryPath));
		final String name = GsPathUtil.getName(directoryPath);
		return GsAssert.assertNotNull(tree.getMaybeAddTree(name));
	}

	private static String getAttributeFileName(String svnPath, String attributeKey) {
		return svnPath + "/" + attributeKey;
	}

	/**
	 * The names "svn:keywords" and "svn:needs-lock" bypass underscoreEncode and only have ':'
	 * replaced with '_'. Any other "svn:x" becomes "svn_" plus the encoded x, and any other name
	 * becomes "svnc_" plus its encoded form.
	 */
	private static String encodePropertyName(@NotNull String propertyName) {
		if (propertyName.equals("svn:keywords")) {
			return "svn:keywords".replace(":", "_");
		}

		if (propertyName.equals("svn:needs-lock")) {
			return "svn:needs-lock".replace(":", "_");
		}

		if (propertyName.startsWith("svn:")) {
			return SVN_PREFIX + GsEncodingUtils.underscoreEncode(propertyName.substring("svn:".length()));
		}

		return CUSTOM_PREFIX + GsEncodingUtils.underscoreEncode(propertyName);
	}

	/**
	 * Checks whether git attribute is an SVN property.
	 */
	private static boolean isSvnProperty(String attributeKey) {
		return attributeKey.startsWith(SVN_PREFIX) || attributeKey.startsWith(CUSTOM_PREFIX);
	}

	/**
	 * Decodes a property name from git-generated encoded property name.
	 * This is inverse operation to {@link #encodePropertyName(String)}.
	 */
	@Nullable
	private static String decodePropertyName(@NotNull String attributeName) throws GsEncodingException {
		// The two special names are tested first because they also begin with "svn_", and
		// underscoreDecode would otherwise be applied to them. A key without either prefix yields
		// null.
		if (attributeName.equals("svn:keywords".replace(":", "_"))) {
			return "svn:keywords";
		}

		if (attributeName.equals("svn:needs-lock".replace(":", "_"))) {
			return "svn:needs-lock";
		}

		if (attributeName.startsWith(SVN_PREFIX)) {
			return "svn:" + GsEncodingUtils.underscoreDecode(attributeName.substring(SVN_PREFIX.length()));
		}

		if (attributeName.startsWith(CUSTOM_PREFIX)) {
			return GsEncodingUtils.underscoreDecode(attributeName.substring(CUSTOM_PREFIX.length()));
		}

		return null;
	}

	private static boolean isBinary(byte[] bytes) {
		// Java bytes are signed, so every byte from 0x80 up is negative and counts as binary,
		// including non-ASCII UTF-8; an empty array counts as text.
		for (byte aByte : bytes) {
			if (aByte < 32 || aByte > 127) {
				return true;
			}
		}

		return false;
	}

	public interface PropertyDeleteMatcher {
		boolean matches(String propertyName) throws GsFormatException;
	}

	public interface AttributeDeleteMatcher {
		boolean matches(String key);
	}
}
