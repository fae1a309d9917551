/*
 * Serves the debug pages for one mirror scope, choosing what to send by the first segment of the
 * request path. That can be an HTML template, a JSON dump of the task scheduler's snapshot, a
 * directory listing or raw file from the repository's storage directory, or the mirror log. The
 * caller's data map is shared by every branch: `render` adds "uri", and the helpers add their own
 * keys before a template is rendered. The injected services are the only state held, and a
 * scheduler queue taken for a scope is released again before the snapshot is returned.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.json.SgJsonService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SgMirrorRenderer {

    private final SgJsonService jsonService;
    private final SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final RepositoryService repositoryService;
    private final ApplicationPropertiesService applicationPropertiesService;

    public SgMirrorRenderer(SgJsonService jsonService,
                            SgTaskScheduler<SgSettingsSnapshot, SgMirrorScope> taskScheduler,
                            SoyTemplateRenderer soyTemplateRenderer,
                            RepositoryService repositoryService,
                            ApplicationPropertiesService applicationPropertiesService) {
        this.jsonService = jsonService;
        this.taskScheduler = taskScheduler;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.repositoryService = repositoryService;
        this.applicationPropertiesService = applicationPropertiesService;
    }

    /**
     * A null or empty path renders the "tmatesoft.svn" template without no-cache headers. Any
     * other path gets no-cache headers and is dispatched on its first segment. "info" and
     * "snapshot" are matched ignoring case, while "files" and "log" must match exactly. "files" is
     * accepted only for a repository scope. Anything else gets 404.
     */
    public void render(SgMirrorScope scope, Map<String, Object> data, String[] path, HttpServletRequest req, HttpServletResponse resp) throws IOException {

        if(path == null || path.length == 0) {
            renderTemplate("tmatesoft.svn", data, resp);
            return;
        }

        if(path.length > 0) {

            resp.setHeader("Cache-Control", "no-cache, must-revalidate");
            resp.setHeader("Pragma", "no-cache");

            String uri = req.getRequestURI();

            // Every trailing slash is removed before the URI is stored under "uri", so "/a/b//"
            // becomes "/a/b".
            while(uri.endsWith("/")) {
                uri = uri.substring(0, uri.length() - 1);
            }

            data.put("uri", uri);

            if("info".equalsIgnoreCase(path[0])) {
                renderTemplate("tmatesoft.debug.view", data, resp);
            } else if("snapshot".equalsIgnoreCase(path[0])) {
                renderSnapshot(scope, data, resp);
            } else if(scope.isRepository() && "files".equals(path[0])) {
                renderDirectory(scope, data, path, resp);
            } else if("log".equals(path[0])) {
                renderLog(scope, resp);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * The snapshot is serialized to a JSON string and passed to the template under "snapshot". A
     * null snapshot comes from a timeout, a scheduler error or an interrupt, and all three give
     * 500.
     */
    private void renderSnapshot(SgMirrorScope scope, Map<String, Object> data, HttpServletResponse resp) throws IOException {
        StringWriter sw = new StringWriter();
        SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> snapshot = obtainSnapshot(scope);

        if(snapshot != null) {
            jsonService.write(snapshot, scope, sw);
            data.put("snapshot", sw.toString());
            renderTemplate("tmatesoft.debug.snapshot", data, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The segments after "files" are joined under the repository directory. For example,
     * ["files","hooks","pre-commit"] resolves to "<repo>/hooks/pre-commit", and ["files"] alone
     * resolves to the root itself. A directory is listed by name under "files". A readable file is
     * streamed as text/plain if no MIME type is detected, otherwise as octet-stream.
     */
    private void renderDirectory(SgMirrorScope scope, Map<String, Object> data, String[] path, HttpServletResponse resp) throws IOException {
        File rootDirectory = getRepositoryDirectory(scope);

        if(rootDirectory != null) {
            String childPath = getFilePath(path, 1);
            // getFilePath returns null when a segment is "." or "..", so such paths fall through
            // to 404 rather than leaving the repository directory.
            File file = childPath != null ? new File(rootDirectory, childPath) : null;

            if(file != null && file.isDirectory()) {
                data.put("filePath", childPath);
                data.put("files", file.list());
                renderTemplate("tmatesoft.debug.dir", data, resp);
            } else if(file != null && SgFileUtil.isFileExistsAndReadable(file)) {
                writeFileContents(resp, file, isTextFile(file) ? "text/plain;charset=UTF-8" : "application/octet-stream");
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void renderLog(SgMirrorScope scope, HttpServletResponse resp) throws IOException {
        File logFile;

        // A repository scope reads "subgit/logs/svnmirror.log" under that repository's directory.
        // Any other scope reads "log/svnmirror.log" under the application home. A log file that
        // cannot be opened fails inside writeFileContents and becomes 500 while the response is
        // still uncommitted.
        if(scope.isRepository()) {
            File rootDirectory = getRepositoryDirectory(scope);
            if(rootDirectory != null) {
                logFile = new File(rootDirectory, "subgit/logs/svnmirror.log");
            } else {
                logFile = null;
            }
        } else {
            logFile = new File(applicationPropertiesService.getHomeDir(), "log/svnmirror.log");
        }

        if(logFile != null) {
            writeFileContents(resp, logFile, "text/plain;charset=UTF-8");
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Returns null for a non-repository scope or for an id the repository service does not find.
     * Callers turn that null into 404.
     */
    private File getRepositoryDirectory(SgMirrorScope scope) {
        if(!scope.isRepository()) {
            return null;
        }

        Repository repository = repositoryService.getById(scope.getRepositoryId());

        if(repository != null) {
            return applicationPropertiesService.getRepositoryDir(repository);
        }

        return null;
    }

    /**
     * Status 200 and the content type are set before any bytes are copied. If copying fails before
     * the response is committed, the 200 is replaced by a 500 via sendError. Once the response is
     * committed, headers have already gone out, so the failure is rethrown as an IOException.
     */
    private void writeFileContents(HttpServletResponse resp, File file, String contentType) throws IOException {
        resp.setContentType(contentType);
        resp.setStatus(HttpServletResponse.SC_OK);
        try {
            writeFileContents(file, resp.getOutputStream());
            resp.getOutputStream().flush();
        } catch (RuntimeException e) {
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            throw new IOException(e);
        }
    }

    /**
     * Waits at most 10 seconds for a snapshot to arrive on the scope's queue. The finally block
     * calls releaseQueue on every exit, including when obtainQueue itself threw SgException.
     * Scheduler errors and interrupts are both reported as null.
     */
    private SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> obtainSnapshot(SgMirrorScope scope) {
        try {
            BlockingQueue<SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope>> queue = taskScheduler.obtainQueue(scope);
            return queue.poll(10, TimeUnit.SECONDS);
        } catch(SgException e) {
            return null;
        } catch (final InterruptedException e) {
            return null;
        } finally {
            taskScheduler.releaseQueue(scope);
        }
    }

    /**
     * The page is rendered from the plugin's "svn-server" resource module with the given data map.
     * When a SoyException wraps an IOException, that IOException is rethrown as is, so writer
     * failures reach the caller unchanged. Any other cause is wrapped in a new IOException.
     */
    private void renderTemplate(String templateName, Map<String, Object> data, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        try {
            soyTemplateRenderer.render(resp.getWriter(), "org.tmatesoft.subgit.stash-svn-importer:svn-server", templateName, data);
        } catch (final SoyException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(e);
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream. Open and read errors are rethrown wrapped in a
     * RuntimeException, so the caller can report them instead of status 200.
     */
    private static void writeFileContents(File from, OutputStream to) {
        InputStream is = null;

        try {
            is = SVNFileUtil.openFileForReading(from);

            byte[] buffer = new byte[8 * 1024];

            while(true) {
                int count = is.read(buffer);
                // read returns -1 only at end of stream. A count of zero writes nothing and simply
                // reads again.
                if(count < 0) {
                    break;
                }
                to.write(buffer, 0, count);
            }

        } catch (SVNException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    private static boolean isTextFile(File file) {
        InputStream is = null;

        try {
            is = SVNFileUtil.openFileForReading(file);

            // A file is treated as text only when no MIME type is detected from its content. Any
            // open or read error returns false, so such a file is served as octet-stream.
            return SVNFileUtil.detectMimeType(is) == null;
        } catch (SVNException e) {
        } catch (IOException e) {
        } finally {
            SVNFileUtil.closeFile(is);
        }

        return false;
    }

    /**
     * Each segment from fromIndex onward is prefixed with "/", so ["files","a","b"] with index 1
     * gives "/a/b". If fromIndex is at or past the end, the result is "", which names the root
     * directory.
     */
    private static String getFilePath(String[] path, int fromIndex) {
        String filePath = "";

        for(int i = fromIndex; i < path.length; i++) {
            if("..".equals(path[i]) || ".".equals(path[i])) {
                return null;
            }

            filePath += "/" + path[i];
        }

        return filePath;
    }

}
