/*
 * Base for commands that work on a repository. It detects the repository area through the
 * subclass's detectRepositoryArea, loads the repository options from that area when first needed,
 * and caches both for the life of the command. getRepositoryRoot and getDaemonOptions go through
 * these getters, so either call triggers detection and loading as needed.
 */
package org.tmatesoft.translator.process;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.util.TsException;

public abstract class TsRepositoryCommand<E extends ITsCommandEnvironment, A extends ITsArguments> extends TsAbstractCommand<E, A> {

	private ITsRepositoryArea repositoryArea;
	private TsRepositoryOptions repositoryOptions;
	
	protected TsRepositoryCommand(@NotNull E environment, @NotNull A arguments) {
		super(environment, arguments);
		
		this.repositoryArea = null;
		this.repositoryOptions = null;
	}

	@NotNull
	protected abstract ITsRepositoryArea detectRepositoryArea() throws TsException;
	
	/**
	 * Builds a repository for the area on this command's platform and loads its options from it.
	 */
	@NotNull
	protected final TsRepositoryOptions loadRepositoryOptions(@NotNull ITsRepositoryArea repositoryArea) throws TsException {
		return repositoryArea.createRepository(getPlatform()).loadRepositoryOptions();
	}
	
	/**
	 * Only a successful result is cached; if detection throws, the field stays null and the next
	 * call tries again.
	 */
	@NotNull
	public ITsRepositoryArea getRepositoryArea() throws TsException {
		if (repositoryArea == null) {
			repositoryArea = detectRepositoryArea();
		}
		return repositoryArea;
	}

	@NotNull
	public TsRepositoryOptions getRepositoryOptions() throws TsException {
		if (repositoryOptions == null) {
			repositoryOptions = loadRepositoryOptions(getRepositoryArea());
		}
		return repositoryOptions;
	}
	
	@NotNull
	public File getRepositoryRoot() throws TsException {
		return getRepositoryArea().getRepositoryDirectory();
	}
	
	@NotNull
	public TsDaemonOptions getDaemonOptions() throws TsException {
		return getRepositoryOptions().getDaemonOptions();
	}

}
