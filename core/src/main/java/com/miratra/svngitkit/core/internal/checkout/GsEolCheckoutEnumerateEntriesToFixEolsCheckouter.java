/*
 * Records a file for the fix-eols scan instead of checking it out. It adds the file to the
 * collection given at construction and ignores every other argument, so nothing is written to
 * disk. The collection is shared with the caller and filled in place, and it keeps or drops
 * duplicates by its own rules.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsRepositoryOptionsProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions2;

class GsEolCheckoutEnumerateEntriesToFixEolsCheckouter implements IGsEolCheckoutEntryCheckouter {

	private final Collection<File> filesToFixEols;

	public GsEolCheckoutEnumerateEntriesToFixEolsCheckouter(Collection<File> filesToFixEols) {
		this.filesToFixEols = filesToFixEols;
	}

	@Override
	public void checkout(Repository repository, WorkingTreeOptions2 workingTreeOptions2, IGsRepositoryOptionsProvider optionsProvider, File file, GsEolCheckoutTextEolCollector textEol, GsObjectId blobId) throws IOException, GsException {
		this.filesToFixEols.add(file);
	}
}
