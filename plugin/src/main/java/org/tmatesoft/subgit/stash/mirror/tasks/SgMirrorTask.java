/*
 * Base for mirror tasks that runs every lifecycle step inside the escalated security context it is
 * given. run calls runSecurely and marks the task for rollback on any throwable before rethrowing
 * it. rollback calls rollbackSecurely unless the task is SHUTDOWN, and postRun calls
 * postRunSecurely and then always disposes the TsLogger that setLogger installed. Subclasses read
 * the settings editor and user settings that runSecurely fills, so overrides must call super
 * first.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.translator.log.TsLogger;

public abstract class SgMirrorTask extends SgTask<SgSettingsSnapshot, SgMirrorScope> {

	private final EscalatedSecurityContext securityContext;

	/**
	 * Both stay null until runSecurely runs, so the getters return null before that.
	 */
	private SgSettingsEditor settingsEditor;
	private SgSettingsSnapshot userSettings;

	protected SgMirrorTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler, String name, SgMirrorScope scope,
	                      long timeToRun, Object parameters, EscalatedSecurityContext securityContext) {
		super(scheduler, name, scope, timeToRun, parameters);
		this.securityContext = securityContext;
	}

	@Override
	protected String formatErrorMessage(String message) {
		return SgTextUtil.formatErrorMessage(message);
	}

	protected SgSettingsSnapshot getUserSettings() {
		return userSettings;
	}

	protected SgSettingsEditor getSettingsEditor() {
		return settingsEditor;
	}

	protected void runSecurely(SgSettingsSnapshot data) throws Throwable {
		this.settingsEditor = data.editor();

		// Snapshot parameters take missing values from the stored data, while any other parameter
		// type makes the stored data itself the user settings.
		if (getParameters() instanceof SgSettingsSnapshot) {
			SgSettingsSnapshot userProvidedSettings = (SgSettingsSnapshot) getParameters();
			userSettings = userProvidedSettings.setDefaults(data);
		} else {
			userSettings = data;
		}
	}

	protected void postRunSecurely(SgSettingsSnapshot data) throws Throwable {
		// do nothing
	}
	
	protected void rollbackSecurely(SgSettingsSnapshot data) throws Throwable {
		// do nothing
	}

	@Override
	public void setLogger(Logger logger) {
		super.setLogger(logger);
		// The task-named TsLogger set here is disposed in postRun, so static TsLogger calls belong
		// between the two.
		TsLogger.setLogger(new SgTsLogger(getName(), getLogger()));
	}
	
	/**
	 * Runs any operation under this task's security context, for code that needs the same
	 * permissions outside the lifecycle methods.
	 */
	protected <T, E extends Throwable> T runSecurely(final Operation<T,E> operation) throws E {
		return securityContext.call(operation);
	}

	@Override
	public void run(final SgSettingsSnapshot data) throws Throwable {
		// Set up before any task body runs.
		SgPluginManager.initializeHashProvider();
		securityContext.call(new Operation<Void, Throwable>() {
			@Override
			public Void perform() throws Throwable {
				try {
					runSecurely(data);
				} catch (Throwable th) {
					// allow rollback
					setNeedsRollback(true);
					throw th;
				}
				return null;
			}
		});
	}
	
	@Override
	public void rollback(final SgSettingsSnapshot data) throws Throwable {
		if (getState() == SgTaskState.SHUTDOWN) return;
		
		securityContext.call(new Operation<Void, Throwable>() {
			@Override
			public Void perform() throws Throwable {
				rollbackSecurely(data);
				return null;
			}
		});
	}

	@Override
	public void postRun(final SgSettingsSnapshot data) throws Throwable {
		try {
			securityContext.call(new Operation<Void, Throwable>() {
				@Override
				public Void perform() throws Throwable {
					postRunSecurely(data);
					return null;
				}
			});
		} finally {
			TsLogger.disposeLogger();
		}
	}
	


}
