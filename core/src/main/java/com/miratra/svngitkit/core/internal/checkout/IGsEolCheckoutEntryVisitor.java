/*
 * Callback for one tree entry during an eol checkout pass. It receives the decoded
 * work-tree-relative path, the file mode and the blob id, along with repository settings and the
 * collector holding that path's text and eol attributes.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions2;

interface IGsEolCheckoutEntryVisitor {

	void visit(String decodedPath, FileMode fileMode,
			GsObjectId blobId,
			Repository repository, WorkingTreeOptions2 workingTreeOptions2,
			IGsRepositoryOptionsProvider optionsProvider, GsEolCheckoutTextEolCollector textEol) throws IOException, GsException;
}
