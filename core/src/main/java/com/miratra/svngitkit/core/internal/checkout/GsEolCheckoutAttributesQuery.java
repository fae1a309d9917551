/*
 * Answers which text and eol attributes apply to a file by using the attributes query of its
 * nearest registered directory, wrapped by info/attributes rules when that file has any. Directory
 * queries arrive through addQuery while .gitattributes files are visited. The empty path is seeded
 * at construction as a root with no attributes.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributes;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.Nullable;

class GsEolCheckoutAttributesQuery {

	private final Map<String, GsAttributesQuery> pathToQuery = new HashMap<>();
	private final GsAttributes gitInfoAttributes;

	public GsEolCheckoutAttributesQuery(final Repository repository) throws GsException {
		pathToQuery.put("", new GsAttributesQuery(new GsAttributes(), "", null));
		try {
			gitInfoAttributes = loadGitInfoAttributes(repository);
		} catch (IOException ex) {
			throw GsException.wrap(ex);
		}
	}

	public void addQuery(final String path, final GsAttributesQuery query) {
		pathToQuery.put(path, query);
	}

	public GsEolCheckoutTextEolCollector getTextEol(final String path) throws IOException {
		final GsEolCheckoutTextEolCollector collector = new GsEolCheckoutTextEolCollector();
		// The lookup starts from the file's parent directory, matching the keys that addQuery
		// receives.
		final GsAttributesQuery query = getQuery(GsPathUtil.getParent(path));
		final GsAttributesQuery queryWithGitInfo = decorateAttributesQuery(query, gitInfoAttributes);
		if (queryWithGitInfo != null) {
			queryWithGitInfo.collect(path, collector);
		}
		return collector;
	}

	private GsAttributesQuery getQuery(String path) {
		final GsAttributesQuery query = pathToQuery.get(path);
		if (query != null) {
			return query;
		}
		// An unknown directory takes its nearest ancestor's query and caches it under its own key,
		// so later lookups stop at once; a directory added through addQuery after a descendant was
		// cached is not seen by that descendant.
		final GsAttributesQuery parentQuery = getQuery(GsPathUtil.getParent(path));
		pathToQuery.put(path, parentQuery);
		return parentQuery;
	}

	private static GsAttributesQuery decorateAttributesQuery(final GsAttributesQuery query, final GsAttributes gitInfoAttributes) {
		// A missing or empty info/attributes leaves the directory query as is; otherwise the info
		// rules wrap it, with the directory query as parent.
		if (gitInfoAttributes == null || gitInfoAttributes.isEmpty()) {
			return query;
		}
		return new GsAttributesQuery(gitInfoAttributes, "", query);
	}

	@Nullable
	private static GsAttributes loadGitInfoAttributes(Repository repository) throws IOException {
		final File gitInfoAttributesFile = new File(repository.getDirectory(), "info/attributes");
		final GsAttributes gitInfoAttributes = new GsAttributes();
		FileReader reader = null;
		try {
			reader = new FileReader(gitInfoAttributesFile);
			// A missing file yields null rather than an empty set, and the reader is closed in
			// finally either way.
			gitInfoAttributes.parse(reader);
		} catch (FileNotFoundException e) {
			// optional file
			return null;
		} finally {
			GsFileUtil.close(reader);
		}
		return gitInfoAttributes;
	}
}
