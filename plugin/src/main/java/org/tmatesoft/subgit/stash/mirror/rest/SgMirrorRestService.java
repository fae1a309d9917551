/*
 * Exposes three anonymous-allowed POST endpoints that schedule a mirror command. One endpoint
 * targets a single repository by project key and slug. The other two target every repository that
 * matches an SVN uuid or a posted sync description. Each endpoint checks the caller with
 * validateAccess and then calls scheduleCommand inside a REPO_ADMIN permission grant. Any
 * Throwable from that call is logged and answered with 500. The multi-repository path walks all
 * repositories page by page and asks SgRepositoryFilter whether each one syncs the given SVN data.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.util.Operation;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;

/**
 * Each endpoint schedules a mirror command through SgTaskScheduler. The caller is checked as the
 * mirror servlet checks a POST (401 when anonymous, 403 without the scope's permission), and the
 * scheduling then runs with REPO_ADMIN granted through SecurityService.
 */
@Singleton
@Path("/")
public class SgMirrorRestService {

  private final Logger log;

  /**
   * Receives every scheduled command; it is shared by all three endpoints.
   */
  private final SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler;

  private final RepositoryService repositoryService;
  private final SecurityService securityService;
  private final PermissionValidationService permissionValidationService;
  /**
   * Supplies each repository's directory on disk, which SgRepositoryFilter inspects.
   */
  private final ApplicationPropertiesService applicationPropertiesService;

  public SgMirrorRestService(ApplicationPropertiesService applicationPropertiesService,
                          RepositoryService repositoryService,
                          SecurityService securityService,
                          PermissionValidationService permissionValidationService,
                          SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler,
                          SgLoggerFactory loggerFactory) {
    this.repositoryService = repositoryService;
    this.securityService = securityService;
    this.permissionValidationService = permissionValidationService;
    this.applicationPropertiesService = applicationPropertiesService;

    this.log = loggerFactory.getLogger("rest");
    this.taskScheduler = taskScheduler;
  }

  @AnonymousAllowed
  @POST
  @Path("projects/{projectKey}/repos/{repositorySlug}")
  public Response runCommand(final @PathParam("projectKey") String projectKey,
                             final @PathParam("repositorySlug") String repoSlug,
                             final @QueryParam("command") String command) {
    log.info("REST request received: " + projectKey + "/" + repoSlug + " : " + command);

    // An empty or missing command returns 204 before any access check or repository lookup.
    if (command == null || command.isEmpty()) {
      return Response.noContent().build();
    }

    Response denied = validateAccess(projectKey, repoSlug);
    if (denied != null) {
      return denied;
    }

    try {
      // The elevated permission applies only to scheduling; the caller's own rights were already
      // checked by validateAccess above.
      return securityService.withPermission(Permission.REPO_ADMIN, "REST command")
        .call(new Operation<Response, Throwable>() {
          @Override
          public Response perform() throws Throwable {
            return scheduleCommand(projectKey, repoSlug, command);
          }
        });
    } catch (Throwable throwable) {
      log.info(throwable.getMessage(), throwable);
      return Response.serverError().build();
    }
  }

  @AnonymousAllowed
  @POST
  @Path("svnUUID/{svnUUID}")
  public Response runCommandForUUID(final @PathParam("svnUUID") String svnUUID,
                           @QueryParam("command") String command) {

    // A missing or blank command defaults to sync, and a command that is present is used trimmed.
    if (command == null || "".equals(command.trim())) {
      command = "sync";
    }
    log.info("REST request received: " + svnUUID + " : " + command);
    log.info("command: " + command);

    final String cmdName = command.trim();

    // The uuid is checked after the command is defaulted, so a blank uuid gets 204 with only the
    // log lines written.
    if (svnUUID == null || svnUUID.isEmpty()) {
      return Response.noContent().build();
    }

    // No repository is named here, so validateAccess requires global ADMIN.
    Response denied = validateAccess(null, null);
    if (denied != null) {
      return denied;
    }

    try {
      return securityService.withPermission(Permission.REPO_ADMIN, "REST command")
        .call(new Operation<Response, Throwable>() {
          @Override
          public Response perform() throws Throwable {
            return scheduleCommand (SgSvnSyncInfo.forUUID (svnUUID), cmdName);
          }
        });
    } catch (Throwable throwable) {
      log.info(throwable.getMessage(), throwable);
      return Response.serverError().build();
    }
  }

  @AnonymousAllowed
  @POST
  @Path("sync")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response runSync(@QueryParam("command") String command, final SgSvnSyncInfo syncInfo) {
    // Logging syncInfo calls its toString, which parses the changed paths at this point.
    log.info("REST request received: " + syncInfo);
    if (command == null || "".equals(command.trim())) {
      command = "sync";
    }
    log.info("command: " + command);

    final String cmdName = command.trim();

    Response denied = validateAccess(null, null);
    if (denied != null) {
      return denied;
    }

    try {
      return securityService.withPermission(Permission.REPO_ADMIN, "REST command")
        .call(new Operation<Response, Throwable>() {
          @Override
          public Response perform() throws Throwable {
            return scheduleCommand (syncInfo, cmdName);
          }
        });
    } catch (Throwable throwable) {
      log.info(throwable.getMessage(), throwable);
      return Response.serverError().build();
    }
  }

  /**
   * The mirror servlet's checks, made before the scheduling grants REPO_ADMIN: 401 for an anonymous
   * caller, 403 without REPO_ADMIN on the named repository, or without ADMIN when no repository is
   * named (an SVN uuid reaches every repository); 404 for a repository the caller cannot see.
   * Null lets the request go on.
   */
  private Response validateAccess(String projectKey, String repoSlug) {
    try {
      permissionValidationService.validateAuthenticated();
    } catch (AuthorisationException e) {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
    try {
      if (projectKey == null) {
        permissionValidationService.validateForGlobal(Permission.ADMIN);
      } else {
        Repository repository = repositoryService.getBySlug(projectKey, repoSlug);
        if (repository == null) {
          return Response.status(404).build();
        }
        permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
      }
    } catch (AuthorisationException e) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    return null;
  }

  private Response scheduleCommand(SgSvnSyncInfo syncInfo, String command) {
    // Starts at offset 0 with pages of 10 repositories. For example, 25 repositories are read as
    // 0–9, 10–19 and 20–24, and the loop stops on the page marked last.
    PageRequest pr = new PageRequestImpl(0, 10);
    int count = 0;
    do {
      Page<? extends Repository> repositoryPage = repositoryService.findAll(pr);
      for (Repository repository : repositoryPage.getValues()) {
        File repositoryPath = applicationPropertiesService.getRepositoryDir(repository);
        SgMirrorScope scope = SgMirrorScope.forRepository(repository);

        boolean shouldSync;
        try {
          shouldSync = SgRepositoryFilter.shouldSync (repositoryPath, syncInfo, log);
        } catch (Throwable th) {
          log.info(th.getMessage(), th);
          // An error while checking a repository does not skip it; that repository is scheduled as
          // if it matched.
          log.info("didn't manage to figure out sync-info applicability, assuming applicable");
          shouldSync = true;
        }

        if (shouldSync) {
          try {
            log.info("scheduling '" + command + "' for [" + scope + "]");

            SgTask<SgSettingsSnapshot, SgMirrorScope> task = taskScheduler.schedule(scope, command, -1, null);
            if (task == null || task.getState() == SgTaskState.REJECTED) {
              log.info("'" + command + "' rejected for [" + scope + "]");
            } else {
              log.info("'" + command + "' scheduled for [" + scope + "]");
            }
            // Rejected tasks are counted too. A 200 therefore means at least one schedule call
            // returned without throwing, not that any task was accepted.
            ++count;
          } catch (SgException e) {
            // An SgException is logged and the loop moves on to the next repository; that
            // repository is not counted.
            log.error(e.getMessage(), e);
          }
        } else {
          log.info("[" + scope + "] SVN uuid or modified paths are not synced by this repository");
        }
      }
      pr = repositoryPage.getIsLastPage() ? null : repositoryPage.getNextPageRequest();
    } while (pr != null);

    // 204 means no repository matched, or every matching schedule call threw SgException.
    if (count == 0) {
      return Response.noContent().build();
    }

    return Response.ok().build();
  }

  /**
   * Schedules for a single repository: 404 when it is missing or has no id, 500 when the task is
   * null, rejected or fails to schedule, and 200 otherwise.
   */
  private Response scheduleCommand(@PathParam("projectKey") String projectKey, @PathParam("repositorySlug") String repoSlug, @QueryParam("command") String command) {
    Repository repository = repositoryService.getBySlug(projectKey, repoSlug);

    if (repository == null || (repository != null && repository.getId() == null)) {
      return Response.status(404).build();
    } else {
      SgMirrorScope scope = SgMirrorScope.forRepository(repository);
      try {
        SgTask<SgSettingsSnapshot, SgMirrorScope> task = taskScheduler.schedule(scope, command, -1, null);
        if (task == null || task.getState() == SgTaskState.REJECTED) {
          return Response.serverError().build();
        }
      } catch (SgException e) {
        return Response.serverError().build();
      }
      return Response.ok().build();
    }
  }

}
