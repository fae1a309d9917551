/*
 * Creates mirror tasks and tells the scheduler how to route and view them. createTask maps a task
 * name to a task class and gives it a security context whose permission depends on scope: ADMIN
 * for global, PROJECT_ADMIN for project, REPO_ADMIN otherwise. getExecutorName sends "push" tasks
 * to their own executor and the rest by scope. isInteresting and getChildView use the repository's
 * stage to choose which scopes the scheduler handles and which settings it exposes. preRun
 * attaches a per-task logger, and postRun ends that logger's session for repository scopes.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import ch.qos.logback.classic.ClassicConstants;

import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.util.Operation;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskFactoryService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgMirrorTaskFactory implements SgTaskFactoryService<SgSettingsSnapshot, SgMirrorScope> {

	public static final String PUSHES_EXECUTOR_NAME = "pushes";
	public static final String GLOBAL_EXECUTOR_NAME = "global";
	public static final String PROJECTS_EXECUTOR_NAME = "projects";

	private final SecurityService securityService;
	private final SgLoggerFactory loggerFactory;
	private final SgMirrorService mirrorService;

	public SgMirrorTaskFactory(SecurityService securityService, SgLoggerFactory loggerFactory, SgMirrorService mirrorService) {
		this.securityService = securityService;
		this.loggerFactory = loggerFactory;
		this.mirrorService = mirrorService;
	}

	@Override
	public String getBootstrapTaskName() {
		return "bootstrap";
	}

	@Override
	public String toString(SgMirrorScope scope, SgSettingsSnapshot data) {
		// Global and project scopes get fixed labels without reading data; a repository scope gets
		// its stage name, or "NONE" when data or stage is missing.
		if (scope.isGlobal()) {
			return "GLOBAL";
		} else if (scope.isProject()) {
			return "PROJECT";
		} else if (data != null) {
			SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
			if (stage != null) {
				return stage.name();
			}
		}
		return "NONE";
	}

	@Override
	public void preRun(final SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
		try {
			// The logger is made under the scope's security context. Any failure is swallowed, so
			// the task still runs, possibly without a logger of its own.
			createSecurityContext(task.getScope()).call(new Operation<Void, Throwable>() {
				@Override
				public Void perform() throws Throwable {
					Logger logger = loggerFactory.getLogger(task);
					task.setLogger(logger);
					return null;
				}
			});
		} catch (Throwable th) {
			// never mind
		}
	}

	@Override
	public void postRun(SgTask<SgSettingsSnapshot, SgMirrorScope> task) {
		Logger logger = task.getLogger();
		if (logger != null && task.getScope().isRepository()) {
			// Logback's finalize-session marker ends the logging session for this task, letting a
			// per-task appender be released after each repository task.
			logger.debug(ClassicConstants.FINALIZE_SESSION_MARKER, "===");
		}
	}

	@Override
	public String getExecutorName(SgMirrorScope scope, String taskName) {
		// Checked before scope, so push tasks use the pushes executor whatever their scope.
		if ("push".equals(taskName)) {
			return PUSHES_EXECUTOR_NAME;
		} else if (scope.isGlobal()) {
			return GLOBAL_EXECUTOR_NAME;
		} else if (scope.isProject()) {
			return PROJECTS_EXECUTOR_NAME;
		} else {
			// it's a repository scope
			return SgTaskScheduler.CORE_EXECUTOR_NAME;
		}
	}

	@Override
	public boolean isInteresting(SgMirrorScope scope, SgSettingsSnapshot data) {
		// Only repository scopes in the listed stages count; null data, a null scope or any
		// unlisted stage gives false. MISSING counts here but is absent from getChildView's list.
		if (data != null && scope != null && scope.isRepository()) {
			SgMirrorStage stage = data.get(SgMirrorOption.STAGE);
			// some interesting states, we know how to handle
			return stage == SgMirrorStage.CONFIGURED
					|| stage == SgMirrorStage.INSTALLED
					|| stage == SgMirrorStage.PAUSED
					|| stage == SgMirrorStage.EXTERNAL_LOCAL
					|| stage == SgMirrorStage.EXTERNAL_REMOTE
					|| stage == SgMirrorStage.LEGACY
					|| stage == SgMirrorStage.MISSING
					|| stage == SgMirrorStage.UNKNOWN;
		}
		return false;
	}

	@Override
	public SgTask<SgSettingsSnapshot, SgMirrorScope> createTask(SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> scheduler,
			String name, SgMirrorScope scope,
			long timeToRun, Object parameters) {
		// An unknown name leaves this null, so the caller gets no task. Several names share a
		// class ("reset"/"uninstall", "start"/"start-import",
		// "unsynced-remove"/"unsynced-restore"); the unsynced task picks its action from the name.
		SgTask<SgSettingsSnapshot, SgMirrorScope> task = null;

		// Made before the name is checked, so it is created even when no task matches.
		final EscalatedSecurityContext context = createSecurityContext(scope);

		if ("configure".equals(name)) {
			task = new SgConfigureTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("reset".equals(name) || "uninstall".equals(name)) {
			task = new SgUninstallTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("apply".equals(name)) {
			if (scope.isRepository()) {
				task = new SgRepositoryApplyTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
			} else {
				task = new SgApplyTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
			}
		} else if ("sync".equals(name)) {
			task = new SgSyncTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("push".equals(name)) {
			task = new SgPushTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("stop".equals(name)) {
			task = new SgStopTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("start".equals(name) || "start-import".equals(name)) {
			task = new SgStartTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("refresh".equals(name)) {
			task = new SgRefreshTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("upgrade".equals(name)) {
			task = new SgUpgradeTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("unsynced-remove".equals(name) || "unsynced-restore".equals(name)) {
			task = new SgHandleUnsyncedRefTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("bootstrap".equals(name)) {
			task = new SgBootstrapTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		} else if ("repositoryMoved".equals(name)) {
			task = new SgRepositoryMovedTask(scheduler, name, scope, timeToRun, parameters, mirrorService, context);
		}

		return task;
	}

	@Override
	public SgSettingsSnapshot getChildView(SgMirrorScope scope, SgSettingsSnapshot settings) {
		// Only repository scopes in the listed stages get a child view; null settings, project or
		// global scope, and any other stage give null.
		if (settings != null && !scope.isProject() && !scope.isGlobal()) {
			// select only applicable options
			SgMirrorStage stage = settings.get(SgMirrorOption.STAGE);
			if (stage == SgMirrorStage.INSTALLED || stage == SgMirrorStage.PAUSED
					|| stage == SgMirrorStage.CONFIGURED || stage == SgMirrorStage.LEGACY
					|| stage == SgMirrorStage.UNKNOWN || stage == SgMirrorStage.EXTERNAL_LOCAL
					|| stage == SgMirrorStage.EXTERNAL_REMOTE) {
				// Copied so that removing UNSYNCED_REFS and adding SVN_URL and IMPORT leave the
				// shared synthetic set untouched.
				final Set<SgSetting<?>> childOptions = new HashSet<>(SgMirrorOption.synthetic());
				childOptions.remove(SgMirrorOption.UNSYNCED_REFS);
				childOptions.add(SgMirrorOption.SVN_URL);
				childOptions.add(SgMirrorOption.IMPORT);
				return settings.snapshot(childOptions);
			}
		}
		// unknown or project/global scope
		return null;
	}

	@Override
	public SgSettingsSnapshot loadData(final SgMirrorScope scope) throws SgException {
		// State is loaded with the scope's permission, and an SgException from the service reaches
		// the caller unchanged.
		return createSecurityContext(scope).call(new Operation<SgSettingsSnapshot, SgException>() {
			public SgSettingsSnapshot perform() throws SgException {
				return mirrorService.loadState(scope);
			}
		});
	}

	private EscalatedSecurityContext createSecurityContext(SgMirrorScope scope) {
		// Any scope that is neither global nor project gets repository-admin rights.
		if (scope.isGlobal()) {
			return securityService.withPermission(Permission.ADMIN, "svnmirror admin context");
		} else if (scope.isProject()) {
			return securityService.withPermission(Permission.PROJECT_ADMIN, "svnmirror project context");
		}

		return securityService.withPermission(Permission.REPO_ADMIN, "svnmirror repository context");
	}

}
