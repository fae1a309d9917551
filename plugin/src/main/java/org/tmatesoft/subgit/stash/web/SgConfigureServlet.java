/*
 * An administrator-only servlet that serves the SubGit configuration page and manages one global
 * authors mapping file, whose location comes from the repository manager. Requests are routed by
 * URI suffix. GET on "/configure" renders the page, showing the long-polling flag and a summary of
 * the mapping file, and GET on "/authors.txt" downloads that file. POST on "/configure" stores the
 * long-polling flag through SgPluginSettings, and POST on "/authors.txt" parses an uploaded
 * authors file and writes it into the global file according to a merge strategy.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.ImmutableMap;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMappingBuilder;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SgConfigureServlet extends HttpServlet {

    /**
     * These names serve as keys in the template data, and USE_LONG_POLLING_PARAM is also the form
     * field read in doPost.
     */
    private static final String USE_LONG_POLLING_PARAM = "useLongPolling";
    private static final String MAPPING_LINK_PARAM = "mappingLink";
    private static final String MAPPING_DESCRIPTION_PARAM = "mappingDescription";

    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService webResourceManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final SgRepositoryManager repositoryManager;

    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;

    public SgConfigureServlet(UserManager userManager,
            LoginUriProvider loginUriProvider,
            PluginSettingsFactory pluginSettingsFactory,
            SoyTemplateRenderer renderer, PageBuilderService webResourceManager,
            SgRepositoryManager repositoryManager) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.soyTemplateRenderer = renderer;
        this.webResourceManager = webResourceManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.repositoryManager = repositoryManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        UserKey userKey = userManager.getRemoteUserKey(req);
        // not logged in as a system administrator
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            redirectToLogin(req, res);
            return;
        }
        if (req.getRequestURI().endsWith("/authors.txt")) {
            sendGlobalAuthorsFile(res);
            return;
        }
        if (req.getRequestURI().endsWith("/configure")) {
            res.setCharacterEncoding("UTF-8");

            SgPluginSettings settings = SgPluginSettings.getInstance(pluginSettingsFactory);
            // The download link is the page URI plus "/authors.txt", so it routes back to the GET
            // branch above.
            String mappingLink = req.getRequestURI() + "/authors.txt";
            String mappingDescription = generateGlobalAuthorsFileDescription();

            render(res, "plugin.page.configurePage", ImmutableMap.<String, Object>builder()
                .put(MAPPING_LINK_PARAM, mappingLink)
                .put(MAPPING_DESCRIPTION_PARAM, mappingDescription)
                .put(USE_LONG_POLLING_PARAM, settings.isUseLongPolling())
                .build());
            return;
        }
        // Any other path under this servlet gets 404 with an empty body.
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        UserKey userKey = userManager.getRemoteUserKey(req);
        // not logged in as a system administrator
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            // For POST, a non-administrator gets a plain 403 instead of a redirect, because a
            // redirect cannot resend the posted body.
            res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (req.getRequestURI().endsWith("/authors.txt")) {
            receiveGlobalAuthorsFile(req, res);
            return;
        }
        if (req.getRequestURI().endsWith("/configure")) {
            Object useLongPolling = req.getParameter(USE_LONG_POLLING_PARAM);
            SgPluginSettings settings = SgPluginSettings.getInstance(pluginSettingsFactory);
            // Only "true" or "on", in any case, enables long polling. A missing parameter, which
            // an unchecked checkbox produces, or any other value disables it.
            if (useLongPolling != null && ("true".equalsIgnoreCase(useLongPolling.toString()) || "on".equalsIgnoreCase(useLongPolling.toString()))) {
                settings.setUseLongPolling(true);
            } else {
                settings.setUseLongPolling(false);
            }
            res.setStatus(HttpServletResponse.SC_OK);
            // Closing the writer commits an empty 200 response.
            res.getWriter().close();
        }
    }

    private void receiveGlobalAuthorsFile(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The request body is parsed as a UTF-8 authors file. The response body is the updated
            // summary text, and a parse or I/O failure turns into a 500.
            GsAuthorMapping mapping = GsSvnAuthorsFile.load(req.getInputStream(), null, "UTF-8");
            mergeGlobalMapping(mapping, MergeStrategy.forName(req.getParameter("merge")));
            res.getWriter().write(generateGlobalAuthorsFileDescription());
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (IOException e) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (GsException e) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * The login page needs the full original URL, query string included, so it can send the user
     * back here after authentication.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * The wire names are the values accepted in the "merge" request parameter.
     */
    private enum MergeStrategy {
        MERGE("merge"),
        REPLACE_ALL("replace-all"),
        ADD_NEW("add-new");

        private String name;

        MergeStrategy(String id) {
            name = id;
        }

        public String toString() {
            return name;
        }

        public static MergeStrategy forName(String name) {
            for (MergeStrategy s : values()) {
                if (s.toString().equals(name)) {
                    return s;
                }
            }
            // A null, absent or unrecognised name falls back to ADD_NEW, so a plain upload never
            // overwrites existing entries.
            return ADD_NEW;
        }
    }

    /**
     * Records are combined by short name, and the file is rewritten in UTF-8. REPLACE_ALL, or the
     * absence of an existing file, writes the upload as is. With existing {alice, bob} and an
     * upload {bob2, carol}, both keyed by short name, ADD_NEW keeps the existing bob and adds
     * carol, while MERGE keeps the uploaded bob2 plus carol and alice.
     */
    private void mergeGlobalMapping(GsAuthorMapping newMapping, MergeStrategy mergeStrategy) throws GsException {
        File globalMappingFile = repositoryManager.getGlobalAuthorsFile();
        GsAuthorMapping globalMapping = globalMappingFile.isFile() ? GsSvnAuthorsFile.load(globalMappingFile, "UTF-8") : null;
        if (mergeStrategy == MergeStrategy.REPLACE_ALL || globalMapping == null) {
            // a host that never had the legacy add-on has no <home>/subgit yet
            globalMappingFile.getParentFile().mkdirs();
            GsSvnAuthorsFile.save(newMapping, globalMappingFile, "UTF-8");
        } else
        if (mergeStrategy == MergeStrategy.ADD_NEW || mergeStrategy == MergeStrategy.MERGE) {
            GsAuthorMappingBuilder builder = new GsAuthorMappingBuilder();
            // records of the first mapping win over records with the same short name in the second
            GsAuthorMapping[] ordered = mergeStrategy == MergeStrategy.ADD_NEW ?
                    new GsAuthorMapping[]{ globalMapping, newMapping } : new GsAuthorMapping[]{ newMapping, globalMapping };
            // The set holds only the short names from the winning mapping. Records from the second
            // mapping are dropped when the first already has that short name.
            Set<String> names = new HashSet<String>();
            Iterator<GsAuthorMapping.Record> records = ordered[0].iterator();
            while (records.hasNext()) {
                GsAuthorMapping.Record record = records.next();
                builder.addAuthorMappingRecord(record.getShortName(), record.getName(), record.getEmail());
                names.add(record.getShortName());
            }
            Iterator<GsAuthorMapping.Record> otherRecords = ordered[1].iterator();
            while (otherRecords.hasNext()) {
                GsAuthorMapping.Record record = otherRecords.next();
                if (names.contains(record.getShortName())) {
                    continue;
                }
                builder.addAuthorMappingRecord(record.getShortName(), record.getName(), record.getEmail());
            }
            GsSvnAuthorsFile.save(builder.build(), globalMappingFile, "UTF-8");
        }
    }

    /**
     * Builds the one-line summary shown on the page and returned after an upload. It counts
     * records by walking the iterator, because the mapping exposes no size here. An unparsable
     * file is reported as invalid rather than raised as an error.
     */
    private String generateGlobalAuthorsFileDescription() {
        File file = repositoryManager.getGlobalAuthorsFile();
        if (!file.exists()) {
            return "no global authors mapping yet";
        }
        try {
            GsAuthorMapping mapping = GsSvnAuthorsFile.load(file, "UTF-8");
            int count = 0;
            Iterator<GsAuthorMapping.Record> it = mapping.iterator();
            while (it.hasNext()) {
                it.next();
                count++;
            }
            if (count == 0) {
                return "global authors mapping is empty";
            }
            if (count == 1) {
                return "global authors mapping contains single record";
            }
            return "global authors mapping contains " + count + " records";
        } catch (GsException e) {
            return "global authors mapping is not valid";
        }
    }

    private void render(HttpServletResponse resp, String templateName, Map<String, Object> data) throws IOException, ServletException {
        // The page's web resources must be required before the template is written, or the
        // rendered page loads without them.
        webResourceManager.assembler().resources().requireContext("plugin.page.subgit");
        resp.setContentType("text/html;charset=UTF-8");
        try {
            soyTemplateRenderer.render(resp.getWriter(), "org.tmatesoft.subgit.stash-svn-importer:subgitResources", "plugin.page.configurePage", data);
        } catch (SoyException e) {
            // An I/O failure inside the renderer is rethrown as the original IOException. Any
            // other template error is wrapped in a ServletException.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                throw new ServletException(e);
            }
        }
    }

    /**
     * Streams the global mapping file as a download named authors.txt. The status and headers are
     * set before any bytes are copied.
     */
    private void sendGlobalAuthorsFile(HttpServletResponse resp) throws IOException {
        File file = repositoryManager.getGlobalAuthorsFile();
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/plain; charset=utf-8");
        resp.addHeader("Content-Disposition", "attachment; filename=\"authors.txt\"");
        resp.setStatus(HttpServletResponse.SC_OK);
        InputStream is = null;
        try {
            is = file.exists() ? GsFileUtil.openFileForReading(file) : SVNFileUtil.DUMMY_IN;
            GsFileUtil.copy(is, resp.getOutputStream());
            resp.getOutputStream().close();
        } catch (GsException e) {
            // Library read errors are wrapped so that the method exposes only IOException.
            throw new IOException(e);
        } finally {
            // The finally block closes the input stream even when the copy fails.
            GsFileUtil.close(is);
        }
    }

}
