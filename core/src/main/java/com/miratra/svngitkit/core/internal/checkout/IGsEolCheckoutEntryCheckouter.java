/*
 * Step invoked for a working-tree file whose content differs from the expected checkout. It is
 * given the repository, options, the collected text and eol attributes, and the blob id the file
 * should match.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions2;

interface IGsEolCheckoutEntryCheckouter {
	void checkout(Repository repository, WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider, File file, GsEolCheckoutTextEolCollector textEol, GsObjectId blobId) throws IOException, GsException;
}
