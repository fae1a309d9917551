/*
 * Serves the mirror configuration pages and their AJAX commands for the global, project or
 * repository scope named in the request path. Each request first passes validateAccess, which
 * checks login, resolves the scope from the path and checks admin permission on that scope. GET
 * renders a page. POST dispatches on the command parameter: some commands answer directly
 * (Subversion tree, connection test, file upload, cancel), poll streams state snapshots, and any
 * other name schedules a task and returns its id. Failures in POST are written back as a JSON
 * error object with status 200.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgConnectionTest;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;

public class SgMirrorServlet extends HttpServlet {
    /**
     * The long-poll loop ends once more than this many characters (100 × 1024 = 102400) have been
     * written in one response.
     */
    private static final long MAX_CHANNEL_DATA = 100 * 1024L;
    /**
     * Used both as the per-file limit and as the limit for the whole multipart request.
     */
    private static final long UPLOAD_FILE_SIZE_LIMIT = 10 * 1024L; // 10 KB

    private final Logger log;
    private final RepositoryService repositoryService;
    private final ProjectService projectService;
    private final PermissionValidationService permissionValidationService;
    private final SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler;
    private final SgSubversionService subversionService;
    private final SgJsonService jsonService;
    private final SgMirrorService mirrorService;
    private final SgMirrorRenderer mirrorRenderer;
    private final NavBuilder navBuilder;

    public SgMirrorServlet(RepositoryService repositoryService, ProjectService projectService, PermissionValidationService permissionValidationService, NavBuilder navBuilder, SgSubversionService subversionService, SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler, SgJsonService jsonService, SgMirrorService mirrorService, SgLoggerFactory loggerFactory, SgMirrorRenderer mirrorRenderer) {
        this.log = loggerFactory.getLogger("servlet");
        this.navBuilder = navBuilder;
        this.mirrorRenderer = mirrorRenderer;
        this.repositoryService = repositoryService;
        this.permissionValidationService = permissionValidationService;
        this.taskScheduler = taskScheduler;
        this.subversionService = subversionService;
        this.jsonService = jsonService;
        this.mirrorService = mirrorService;
        this.projectService = projectService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // validateAccess fills this map with the resolved scope and its Project or Repository for
        // the renderer. Because the map is non-null, an unauthenticated GET is redirected to
        // login.
        Map<String, Object> renderData = new HashMap<String, Object>();

        SgMirrorScope scope = validateAccess(req, resp, renderData);
        if (scope == null) {
            return;
        }

        renderData.put("longPollOptions", mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS));

        // Only the path segments after the scope prefix are passed on; for example
        // /projects/P/repos/r/a/b gives [a, b].
        mirrorRenderer.render(scope, renderData, getScopePath(scope, getPathParts(req)), req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Passing null makes an unauthenticated POST get 401 instead of a login redirect.
        SgMirrorScope scope = validateAccess(req, resp, null);
        if (scope == null) {
            return;
        }

        String command = req.getParameter("command");

        // The status is set to 200 before dispatch, so the failures below are reported in the JSON
        // body rather than through the HTTP status.
        resp.setStatus(HttpServletResponse.SC_OK);

        try {
            if (command == null) {
                throw new SgException("Command name parameter missing");
            }

            if ("get-subversion-tree".equals(command)) {
                doSendSubversionTreeNodes(scope, req, resp);
            } else if ("test-connection".equals(command)) {
                doTestConnection(scope, req, resp);
            } else if ("poll".equals(command)) {
                doPollMirrorState(scope, req, resp);
            } else if ("upload-file".equals(command)) {
                doReceiveFile(scope, req, resp);
            } else if ("cancel".equals(command)) {
                // The request body is read as a scheduler snapshot, and only its task id is used
                // for cancelling.
                SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> snapshot = readSnapshot(scope, req);

                long cancelledId = taskScheduler.cancelTask(scope, snapshot.getTask().getId());
                writeObject(scope, Collections.singletonMap("taskId", cancelledId), resp.getWriter());
            } else {
                SgSettingsSnapshot data;
                // bootstrap is scheduled with no settings data. Every other unmatched command
                // reads a snapshot from the body and passes its settings on.
                if ("bootstrap".equals(command)) {
                    data = null;
                } else {
                    SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> snapshot = readSnapshot(scope, req);
                    data = snapshot.getData();
                }

                // Any command name not matched above is handed to the scheduler as a task name. A
                // null or rejected task becomes an error response.
                SgTask<SgSettingsSnapshot, SgMirrorScope> task = taskScheduler.schedule(scope, command, -1L, data);
                if (task == null || task.getState() == SgTaskState.REJECTED) {
                    throw new SgException("Failed to schedule task '" + command + "'");
                }

                writeObject(scope, Collections.singletonMap("taskId", task.getId()), resp.getWriter());
            }
        } catch (Throwable e) {
            log.info(e.getMessage());

            try {
                // The error object is followed by CRLF, the same separator CountingWriter.flush
                // writes after each poll chunk.
                writeObject(scope, Collections.singletonMap("error", subversionService.getErrorMessage(e)), resp.getWriter());
                resp.getWriter().write("\r\n");
            } catch (IOException ex) {
                log.info(ex.getMessage());
            }
        }
    }

    /**
     * Returns the scope only when the caller is logged in, the path names an existing scope, and
     * the caller has admin rights on it. Otherwise it sends a response and returns null, so the
     * caller must stop. A non-null scopeData marks a page request: a missing login then redirects
     * to login and back to the same URL, while a null scopeData gives 401.
     */
    private SgMirrorScope validateAccess(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> scopeData) throws IOException {
        try {
            permissionValidationService.validateAuthenticated();
        } catch (AuthorisationException e) {
            if (scopeData != null) {
                String uri = req.getRequestURL().toString();
                String loginUrl = navBuilder.login().next(uri).buildRelative();
                resp.sendRedirect(loginUrl);
            } else {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return null;
        }

        // An unknown project or repository gives 404.
        SgMirrorScope scope = getRequestScope(req, scopeData);
        if (scope == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        // A permission failure gives 403.
        try {
            validateAccess(scope);
        } catch (AuthorisationException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }

        return scope;
    }

    /**
     * Parses the path: /projects/KEY gives a project scope, /projects/KEY/repos/SLUG a repository
     * scope, and anything else the global scope. For example /projects/ABC/settings is project
     * ABC, while /foo/bar falls back to global. The literal segments are compared ignoring case.
     */
    private SgMirrorScope getRequestScope(HttpServletRequest req, Map<String, Object> scopeData) {
        String[] pathParts = getPathParts(req);

        String projectKey = ((pathParts.length > 1 && "projects".equalsIgnoreCase(pathParts[0])) ? pathParts[1] : null);
        String repositorySlug = ((projectKey != null && pathParts.length > 3 && "repos".equalsIgnoreCase(pathParts[2])) ? pathParts[3] : null);

        SgMirrorScope scope;
        Object scopeDataValue;

        if (projectKey != null && repositorySlug != null) {
            Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
            // A repository that has no id is treated as not found.
            scope = (repository == null || repository.getId() == null ? null : SgMirrorScope.forRepository(repository));
            scopeDataValue = repository;
        } else if (projectKey != null) {
            Project project = projectService.getByKey(projectKey);
            scope = (project == null ? null : SgMirrorScope.forProject(project));
            scopeDataValue = project;
        } else {
            scope = SgMirrorScope.global();
            scopeDataValue = null;
        }

        // The resolved Repository or Project, or null for global, is exposed to the page as data.
        if (scopeData != null) {
            scopeData.put("data", scopeDataValue);
            scopeData.put("scope", scope);
        }

        return scope;
    }

    /**
     * A repository scope needs repository admin, a project scope project admin, and the global
     * scope system admin. A failure surfaces as AuthorisationException. If the repository or
     * project can no longer be found by id, no check is made.
     */
    private void validateAccess(SgMirrorScope scope) throws IOException, AuthorisationException {
        if (scope.isRepository()) {
            Repository repository = repositoryService.getById(scope.getRepositoryId());
            if (repository != null) {
                permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
            }
        } else if (scope.isProject()) {
            Project project = projectService.getById(scope.getProjectId());
            if (project != null) {
                permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN);
            }
        } else if (scope.isGlobal()) {
            permissionValidationService.validateForGlobal(Permission.ADMIN);
        }
    }

    /**
     * Takes a multipart upload, stores the first item's bytes in the scope's JSON storage, and
     * returns the resulting key under fileName. A non-multipart request throws and reaches
     * doPost's error handler. An empty upload, or a size or parse failure from
     * FileUploadException, is answered with errorMessage instead.
     */
    private void doReceiveFile(SgMirrorScope scope, HttpServletRequest req, HttpServletResponse resp) throws IOException, SgException {
        boolean isMultipart = ServletFileUpload.isMultipartContent(req);

        if (!isMultipart) {
            throw new IOException("Unexpected request; multipart expected");
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);

        upload.setFileSizeMax(UPLOAD_FILE_SIZE_LIMIT);
        upload.setSizeMax(UPLOAD_FILE_SIZE_LIMIT);

        boolean isFileReceived = false;

        try {
            List<FileItem> items = upload.parseRequest(req);

            if (items != null && items.size() > 0) {
                // Only the first item is used, and any further items are ignored.
                FileItem firstFile = items.get(0);

                byte[] data = firstFile.get();
                if (data != null) {
                    String key = jsonService.getStorage(scope).exchangeForKey(data);

                    writeObject(scope, Collections.singletonMap("fileName", key), resp.getWriter());
                    isFileReceived = true;
                }
            }

            if (!isFileReceived) {
                writeObject(scope, Collections.singletonMap("errorMessage", "No File Received"), resp.getWriter());
            }
        } catch (FileUploadException e) {
            writeObject(scope, Collections.singletonMap("errorMessage", e.getMessage()), resp.getWriter());
        }
    }

    private void doTestConnection(SgMirrorScope scope, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Settings come from the request body, with the stored values set as their defaults by
        // readSettings.
        SgConnectionTest testResult = subversionService.testConnection(readSettings(scope, req));
        writeObject(scope, testResult, resp.getWriter());
    }

    private void doSendSubversionTreeNodes(SgMirrorScope scope, HttpServletRequest req, HttpServletResponse resp) throws IOException, SgException {
        SgSubversionService.Node[] nodes = subversionService.loadNodes(readSettings(scope, req));
        writeObject(scope, nodes, resp.getWriter());
    }

    /**
     * Streams state snapshots from the scope's queue as JSON diffs. With long polling off, or when
     * the client sent Connection: close, it returns after the first wait. Otherwise it keeps
     * writing until the interval passes or more than MAX_CHANNEL_DATA characters have been sent.
     * The queue and the JSON session are taken here and released in the finally block even when an
     * error ends the poll.
     */
    private void doPollMirrorState(SgMirrorScope scope, HttpServletRequest req, HttpServletResponse resp) throws IOException, SgException {
        SgLongPollOptions longPollOptions = mirrorService.createSettings(scope).get(SgMirrorOption.LONG_POLL_OPTIONS);

        boolean longPollingEnabled = longPollOptions.isEnabled() && !hasConnectionCloseHeader(req);
        // The configured interval is in seconds; for example 30 becomes 30000 ms.
        long longPollingInterval = longPollOptions.getInterval() * 1000;

        long expirationTime = System.currentTimeMillis() + longPollingInterval;
        long dataSent = 0;

        BlockingQueue<SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope>> queue = taskScheduler.obtainQueue(scope);

        log.debug("poll queue obtained by servlet");

        // An Expires time one second in the past, together with the no-cache headers, stops
        // browsers and proxies from caching the stream.
        String expiresDate = formatDate(new Date(System.currentTimeMillis() - 1000));
        String nowDate = formatDate(new Date());

        resp.setHeader("Expires", expiresDate);
        resp.setHeader("Last-Modified", nowDate);
        resp.setHeader("Cache-Control", "no-cache, must-revalidate");
        resp.setHeader("Pragma", "no-cache");

        jsonService.openSession(scope);

        try {
            // Each write sends only the difference from the last snapshot written on this
            // response. The first write uses null as its base.
            JsonElement lastSnapshot = null;
            while (true) {
                // The wait is never shorter than 100 ms, so an interval of 0 still waits 100 ms
                // once.
                long timeout = Math.max(100, expirationTime - System.currentTimeMillis());

                SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> snapshot;
                try {
                    log.debug("waiting on poll queue for at most {}ms", timeout);

                    snapshot = queue.poll(timeout, TimeUnit.MILLISECONDS);
                    // A shutdown snapshot or a missing-repository stage ends the poll with an
                    // exception, which doPost writes as a JSON error.
                    if (snapshot != null && snapshot.isShutdown()) {
                        throw new SgException("Add-on has been disabled");
                    }
                    if (snapshot != null && snapshot.getData().get(SgMirrorOption.STAGE) == SgMirrorStage.MISSING) {
                        throw new SgException("This repository no longer exists");
                    }

                    log.debug("new state obtained from queue");
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                    break;
                }

                if (snapshot != null) {
                    // CountingWriter.close does nothing, so this try block leaves the response
                    // writer open for later chunks and for error output.
                    try (CountingWriter counter = new CountingWriter(resp.getWriter())) {
                        lastSnapshot = jsonService.writeDiff(lastSnapshot, snapshot, scope, counter);
                        counter.flush();

                        // Only characters written by the diff are counted, not the CRLF that flush
                        // adds.
                        dataSent += counter.getCount();
                    }
                }

                boolean channelExpired = isChannelExpired(dataSent, expirationTime);
                // Without long polling the loop ends after one wait, whether or not a snapshot
                // arrived.
                if (!longPollingEnabled || channelExpired) {
                    break;
                }
            }
        } finally {
            jsonService.releaseSession(scope);

            taskScheduler.releaseQueue(scope);

            log.debug("poll queue released by servlet");
        }
    }

    /**
     * The scope's stored values for every option are set as defaults on the submitted settings
     * before they are used.
     */
    private SgSettingsSnapshot readSettings(SgMirrorScope scope, HttpServletRequest req) throws IOException {
        SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> snapshot = readSnapshot(scope, req);
        SgSettingsSnapshot userSettings = snapshot.getData();
        userSettings.setDefaults(mirrorService.createSettings(scope).snapshot(SgMirrorOption.all()));
        return userSettings;
    }

    /**
     * Reads the whole request body as a scheduler snapshot. The cast is unchecked because the
     * class literal is raw.
     */
    @SuppressWarnings("unchecked")
    private SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> readSnapshot(SgMirrorScope scope, HttpServletRequest req) throws IOException {
        return (SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope>) jsonService.read(req.getReader(), scope, SgTaskSchedulerSnapshot.class);
    }

    private void writeObject(SgMirrorScope scope, Object obj, Writer out) throws IOException {
        jsonService.write(obj, scope, out);
    }

    /**
     * A Connection header value equal to close, after trimming and ignoring case, turns off long
     * polling for this request. The whole value must match, and a null enumeration counts as no
     * header.
     */
    private static boolean hasConnectionCloseHeader(HttpServletRequest req) {
        Enumeration<String> headers = req.getHeaders("Connection");

        while (headers != null && headers.hasMoreElements()) {
            String headerValue = headers.nextElement();
            if ("close".equalsIgnoreCase(headerValue.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when more than 102400 characters have been sent or the deadline has passed.
     */
    private static boolean isChannelExpired(long dataSent, long expirationTime) {
        return dataSent > MAX_CHANNEL_DATA || System.currentTimeMillis() > expirationTime;
    }

    /**
     * Produces the HTTP date form in GMT with English day and month names. A new formatter is
     * built per call because SimpleDateFormat is not thread-safe.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

    /**
     * Splits the path info after its leading slash, and null, empty or / gives an empty array. For
     * /projects/ABC/, split drops the trailing empty segment and gives [projects, ABC].
     */
    @NotNull
    private static String[] getPathParts(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();

        return (Strings.isNullOrEmpty(pathInfo) || pathInfo.equals("/") ? new String[0] : pathInfo.substring(1).split("/"));
    }

    /**
     * Drops the scope's prefix segments: none for global, two for a project, four for a
     * repository. A path no longer than its prefix gives an empty array. For example, a project
     * scope with [projects, P, x] gives [x].
     */
    @NotNull
    private static String[] getScopePath(SgMirrorScope scope, String[] path) throws IOException {
        String[] scopePath;

        if (scope.isGlobal() && path.length > 0) {
            scopePath = path;
        } else if (scope.isProject() && path.length > 2) {
            scopePath = new String[path.length - 2];
            System.arraycopy(path, 2, scopePath, 0, scopePath.length);
        } else if (scope.isRepository() && path.length > 4) {
            scopePath = new String[path.length - 4];
            System.arraycopy(path, 4, scopePath, 0, scopePath.length);
        } else {
            scopePath = new String[0];
        }

        return scopePath;
    }

    /**
     * Wraps the response writer for one poll write and counts the characters passing through
     * write(char[], int, int), which Writer's other write methods route through. flush adds a CRLF
     * separator only if something was written.
     */
    private class CountingWriter extends Writer {
        private final Writer delegate;
        private long count;

        public CountingWriter(Writer delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(@NotNull char[] cbuf, int off, int len)
                throws IOException {
            delegate.write(cbuf, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            if (count > 0) {
                delegate.write("\r\n");
                delegate.flush();
            }
        }

        @Override
        public void close() throws IOException {
        }

        public long getCount() {
            return count;
        }
    }
}
