/*
 * Parses each visited .gitattributes content and registers the resulting query under the directory
 * that holds the file. One query builder is shared by every visit, so the order of visits from the
 * index walk decides what each call to the builder has seen.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributes;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesQueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;

class GsEolCheckoutAttributesQueryBuildingVisitor implements IGsEolCheckoutAttributesVisitor {

	private final GsAttributesQueryBuilder queryBuilder = new GsAttributesQueryBuilder();
	private final GsEolCheckoutAttributesQuery query;

	public GsEolCheckoutAttributesQueryBuildingVisitor(final Repository repository) throws GsException {
		query = new GsEolCheckoutAttributesQuery(repository);
	}

	@Override
	public void visit(final String path, final byte[] gitAttributesContent) throws IOException, GsException {
		GsAttributes attributes = new GsAttributes();
		attributes.parse(new InputStreamReader(new ByteArrayInputStream(gitAttributesContent)));
		// The key is the directory path handed over by visitGitAttributes, the same key that
		// getTextEol looks up for a file's parent.
		query.addQuery(path, queryBuilder.addAttributes(path, attributes));
	}

	public GsEolCheckoutAttributesQuery getQuery() {
		return query;
	}
}
