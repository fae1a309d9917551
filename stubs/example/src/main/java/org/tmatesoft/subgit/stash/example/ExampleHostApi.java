// Example host (stand-in): the host's own REST calls that publish the events the plug-in listens to.
package org.tmatesoft.subgit.stash.example;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.Permission;
import org.tmatesoft.subgit.stash.host.HostPullRequests;
import org.tmatesoft.subgit.stash.host.HostRepositories;
import org.tmatesoft.subgit.stash.host.HostSecurity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Under /rest/host (system administrators only), parameters in the query or form:
 * DELETE projects/K; DELETE projects/K/repos/S; PUT projects/K/repos/S?project=NEW (move);
 * POST|DELETE projects/K/repos/S/branches?name=N[&amp;startPoint=REF]; POST projects/K/repos/S/pull-requests?from=A&amp;to=B
 * (answers the id); POST projects/K/repos/S/pull-requests/ID/merge. 204 when done, 409 with the reason when refused
 * (e.g. a listener cancelled it), 404 for an unknown project, repository or pull request.
 */
class ExampleHostApi extends HttpServlet {
    private final HostRepositories repositories;
    private final HostPullRequests pullRequests;
    private final HostSecurity security;

    ExampleHostApi(HostRepositories repositories, HostPullRequests pullRequests, HostSecurity security) {
        this.repositories = repositories;
        this.pullRequests = pullRequests;
        this.security = security;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            security.validateForGlobal(Permission.ADMIN);
        } catch (RuntimeException e) {
            resp.sendError(security.getCurrentUser() == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String[] path = (req.getPathInfo() == null ? "" : req.getPathInfo()).replaceAll("^/|/$", "").split("/");
        String method = req.getMethod();
        Project project = path.length >= 2 && "projects".equals(path[0]) ? repositories.getProjectService().getByKey(path[1]) : null;
        Repository repository = project != null && path.length >= 4 && "repos".equals(path[2]) ? repositories.getBySlug(path[1], path[3]) : null;
        String action = path.length > 4 ? path[4] : "";
        try {
            if (project != null && path.length == 2 && "DELETE".equals(method)) {
                repositories.deleteProject(project);
            } else if (repository != null && path.length == 4 && "DELETE".equals(method)) {
                repositories.delete(repository);
            } else if (repository != null && path.length == 4 && "PUT".equals(method) && req.getParameter("project") != null) {
                repositories.move(repository, req.getParameter("project"));
            } else if (repository != null && path.length == 5 && "branches".equals(action) && "POST".equals(method)) {
                repositories.createBranch(repository, req.getParameter("name"), req.getParameter("startPoint"));
            } else if (repository != null && path.length == 5 && "branches".equals(action) && "DELETE".equals(method)) {
                repositories.deleteBranch(repository, req.getParameter("name"));
            } else if (repository != null && path.length == 5 && "pull-requests".equals(action) && "POST".equals(method)) {
                PullRequest pullRequest = pullRequests.create(repository, req.getParameter("from"), req.getParameter("to"));
                resp.setContentType("application/json");
                resp.getWriter().write("{\"id\":" + pullRequest.getId() + "}");
                return;
            } else if (repository != null && path.length == 7 && "pull-requests".equals(action) && "merge".equals(path[6]) && "POST".equals(method)) {
                PullRequest pullRequest = pullRequests.getById(repository.getId(), Long.parseLong(path[5]));
                if (pullRequest == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                pullRequests.merge(pullRequest);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (IOException | NumberFormatException e) {
            resp.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }
}
