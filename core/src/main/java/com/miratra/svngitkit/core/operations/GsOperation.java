/*
 * Base for repository operations: checkAndRun validates parameters, replaces a null progress with
 * a no-op one, then run reloads the repository when asked before calling the subclass's doRun.
 * Reloading is on by default.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;

public abstract class GsOperation {

	protected final GsRepository repository;
	protected boolean reloadRepository;

	protected abstract void doRun(IGsProgress progress) throws GsException;
	protected abstract void checkParams() throws GsException;

	public GsOperation(GsRepository repository) {
		setReloadRepository(true);
		// setupDefaultValues runs before repository is assigned and before subclass field
		// initializers, so overrides must not read either.
		setupDefaultValues();
		this.repository = repository;
	}

	public void checkAndRun(IGsProgress progress) throws GsException {
		checkParams();
		if (progress == null)
			progress = IGsProgress.DUMMY;
		run(progress);
	}

	public void run(IGsProgress progress) throws GsException {
		if (reloadRepository) {
			repository.reload();
		}
		doRun(progress);
	}

	public void setReloadRepository(boolean reloadRepository) {
		this.reloadRepository = reloadRepository;
	}

	protected void setupDefaultValues() {
	}

}
