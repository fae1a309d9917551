/*
 * Serves the SubGit import pages and their JSON API for one repository, which is located from the
 * project key and slug in the request. GET either renders a page (import settings or a pull
 * request merge view), streams a job log file as a download, or holds a poll channel open that
 * writes one JSON status per line while a job is in progress. POST reads a JSON message from the
 * "request" form parameter and hands it to SgJobManager to start, cancel, reset or store job
 * state, then returns the resulting SgMessage as JSON. Before any reply is sent, a job log path is
 * rewritten into a servlet URL.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.ImmutableMap;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.authormapping.GsAuthorMapping;
import com.miratra.svngitkit.core.internal.authormapping.GsSvnAuthorsFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.tmatesoft.subgit.stash.web.admin.SgJobManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.repository.proxy.TsProxyRepository;

@SuppressWarnings("serial")
public class SgServlet extends HttpServlet {
	private static final String ATLASSIAN_SOY_MODULE = "com.atlassian.stash.stash-web-plugin:server-soy-templates";
	private static final String PULL_REQUEST_VIEW = "stash.page.pullRequest.view";
	private static final String MANUAL_MERGE_KEY = "stash.pull-request.nav.merge";

	private static final Logger LOG = LoggerFactory.getLogger("sg-servlet");

	/**
	 * Poll channel limits: 3 * 60 * 1000 = 180000 ms of lifetime and 100 * 1024 = 102400
	 * characters of written status text; whichever is passed first ends the channel.
	 */
	private static final long MAX_CHANNEL_LIFETIME = 3 * 60 * 1000;
	private static final long MAX_CHANNEL_DATA = 100 * 1024;

	private final SgJobManager jobManager;
	private final RepositoryService repositoryService;
	private final PullRequestService pullRequestService;
	private final NavBuilder navBuilder;
	private final SoyTemplateRenderer soyTemplateRenderer;
	private final StashAuthenticationContext stashAuthenticationContext;
	private final ApplicationPropertiesService applicationPropertiesService;
	private final PageBuilderService webResourceManager;
	private final PluginSettingsFactory pluginSettingsFactory;

	public SgServlet(SgJobManager jobManager, RepositoryService repositoryService, PullRequestService pullRequestService, 
			SoyTemplateRenderer soyTemplateRenderer, PageBuilderService webResourceManager, NavBuilder navBuilder,
			StashAuthenticationContext stashAuthenticationContext, PluginSettingsFactory pluginSettingsFactory,
			ApplicationPropertiesService applicationPropertiesService) {
		this.repositoryService = repositoryService;
		this.pullRequestService = pullRequestService;
		this.jobManager = jobManager;
		this.soyTemplateRenderer = soyTemplateRenderer;
		this.webResourceManager = webResourceManager;
		this.navBuilder = navBuilder;
		this.stashAuthenticationContext = stashAuthenticationContext;
		this.applicationPropertiesService = applicationPropertiesService;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Set before any writer is obtained so later JSON and HTML output is encoded as UTF-8.
		res.setCharacterEncoding("UTF-8");
		
		SgRequest request = new SgRequest(req);
		
		// Every GET branch needs a repository, so a missing project key, slug or unknown
		// repository gives 404 before any dispatch.
		Repository repository = findRepository(request);
		if (repository == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		LOG.debug("processing GET request");

		if (request.isLogRequest()) {
			LOG.debug("log download");
			doDownloadLog(request, res, repository);
		} else if (request.isMergePullRequestRequest()) {
			LOG.debug("merge pull request");
			doMergePullRequest(request, res, repository);
		} else if (request.isPollRequest()) {
			LOG.debug("status poll request");

			try {
				// A missing or non-numeric "expires" value (parseLong also throws
				// NumberFormatException on null) becomes -1, which feedStatusContinuosly replaces
				// with now plus MAX_CHANNEL_LIFETIME.
				String expirationString = req.getParameter("expires");
				long expirationTime;
				try {
					expirationTime = Long.parseLong(expirationString);
				} catch (NumberFormatException nfe) {
					expirationTime = -1;
				}
				try {
					feedStatusContinuosly(res, repository, expirationTime);
				} catch (IOException e) {
					LOG.info("poll channel interrupted", e);
				}
			} catch (Throwable th) {
				LOG.info("poll request error", th);
			}
		} else {
			LOG.debug("view render request");
			doView(repository, res);
		}
	}
	
	/**
	 * Turns an SVN authors file posted as the request body (read as UTF-8) into an
	 * SgAuthorsMapping and writes it back as JSON; an IOException becomes a 500 carrying the
	 * exception message.
	 */
	private void doParseAuthors(HttpServletRequest req, HttpServletResponse res) {
		try {
			GsAuthorMapping mapping = GsSvnAuthorsFile.load(req.getInputStream(), null, "UTF-8");
			
			SgAuthorsMapping target = new SgAuthorsMapping();
			for (GsAuthorMapping.Record record : mapping) {
				target.addAuthor(new SgAuthor(record.getShortName(), record.getName(), record.getEmail()));
			}
			
			res.setStatus(HttpServletResponse.SC_OK);
			res.getWriter().write(target.asJson().toString());
			res.flushBuffer();
		} catch (IOException e) {
			LOG.info("error parsing authors: ", e);
			
			try {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (IOException io) {
				// ignore, error response could not be sent
			}
		}
	}

	private void doMergePullRequest(SgRequest request, HttpServletResponse res, Repository repository) throws ServletException, IOException {
		Integer id = repository.getId();
		if (id == null) {
			return;
		}
		
		// The lookup uses the repository's numeric id together with the pull request id taken from
		// the request path.
		PullRequest pullRequest = pullRequestService.getById(id, request.getPullRequestId());
		if (pullRequest == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			// Model for the standard pull request page with the manual merge tab selected first;
			// the change list is capped at 1000 entries.
			ImmutableMap<String, Object> data = ImmutableMap.<String, Object>builder()
					.put("repository", repository)
					.put("pullRequest", pullRequest)
					.put("startingTabKey", MANUAL_MERGE_KEY)
					.put("maxChanges", 1000)
					.put("isWatching", false)
					.build();

			renderPullRequest(res, PULL_REQUEST_VIEW, data);
		}
	}
	
	/**
	 * Unlike render, this uses the host application's own Soy template module and passes the
	 * global context parameters those page templates use.
	 */
	private void renderPullRequest(HttpServletResponse resp, String templateName, Map<String, Object> data) throws IOException, ServletException {
		webResourceManager.assembler().resources().requireContext("plugin.page.subgit");

		resp.setContentType("text/html;charset=UTF-8");

		try {
			soyTemplateRenderer.render(
					resp.getWriter(),
					ATLASSIAN_SOY_MODULE,
					templateName,
					data,
					getGlobalContextParameters());
		} catch (SoyException e) {
			// An IOException wrapped by the renderer is rethrown unwrapped so writer failures keep
			// their type; every other render failure becomes a ServletException.
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new ServletException(e);
		}
	}
	
	/**
	 * Builds the injected data shared by host page templates: display name, current user, server
	 * time zone and the request locale's language.
	 */
	private Map<String, Object> getGlobalContextParameters() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

        builder
        	.put("instanceName", applicationPropertiesService.getDisplayName())
        	.put("principal", stashAuthenticationContext.getCurrentUser())
            .put("timezone", -(applicationPropertiesService.getDefaultTimeZone().getOffset(System.currentTimeMillis()) / (60 * 1000))) // proper offset is in milliseconds, converted to minutes, it's ok to use int
            .put("language", LocaleContextHolder.getLocale().getLanguage());

        return builder.build();
	}

	/**
	 * Settings are read again on each call, so a change to the long polling setting is seen by
	 * channels already open on their next pass.
	 */
	private boolean isLongPollingEnabled() {
		SgPluginSettings settings = SgPluginSettings.getInstance(pluginSettingsFactory);
		return settings.isUseLongPolling();
	}
	
	/**
	 * Writes status lines until the job leaves a progress state, long polling is off, or the
	 * channel runs out of time or data. Each pass writes the current queue status as one JSON
	 * line, flushes it, and blocks in waitForStatusUpdate until the job manager signals a change
	 * or the remaining time passes. A null status ends the method at once, without closing the
	 * writer.
	 */
	private void feedStatusContinuosly(HttpServletResponse res, Repository repository, long expiration) throws IOException {
		LOG.debug("poll channel opened");

		long dataSent = 0;

		res.setStatus(HttpServletResponse.SC_OK);

		// An Expires date one second in the past, together with the no-cache headers, keeps
		// browsers and proxies from reusing a stored copy of this changing stream.
		String expires = formatDate(new Date(System.currentTimeMillis() - 1000));
		String now = formatDate(new Date());

		res.setHeader("Expires", expires);
		res.setHeader("Last-Modified", now);
		res.setHeader("Cache-Control", "no-cache, must-revalidate");
		res.setHeader("Pragma", "no-cache");

		if (expiration <= 0) {
			expiration = System.currentTimeMillis() + MAX_CHANNEL_LIFETIME;
		}

		while (true) {
			SgMessage status = jobManager.buildQueueStatus(repository);
			if (status == null) {
				LOG.debug("no status to report");
				return;
			}
			
			LOG.debug("status obtained");

			status = expandLogPath(repository, status);
			
			if (status.getStatus().getKind().isProgress()) {
				// Status lines sent while a job is in progress drop the authors mapping; only
				// final statuses carry it.
				status = status.noAuthorsMapping();
			}

			String message = status.asJson().toString();
			// Counts characters, not encoded bytes, plus one for the newline written after the
			// message.
			dataSent += message.length() + 1;

			res.getWriter().write(message);
			res.getWriter().write('\n');

			LOG.debug("status sent:\n" + message);

			if (!isLongPollingEnabled()) {
				LOG.debug("polling disabled");
			}

			boolean channelExpired = isChannelExpired(dataSent, expiration);
			if (channelExpired) {
				LOG.debug("poll channel expired");
			}

			if (!isLongPollingEnabled() || channelExpired ||
					!status.getStatus().getKind().isProgress()) {
				// status is final, no need to wait for it being updated anymore
				break;
			} else {
				// Flushed only when the loop waits again, so the client gets this line while the
				// channel stays open.
				res.getWriter().flush();
				
				// Waits at least 100 ms even when the deadline is near or past; for example, 40 ms
				// left still waits 100 ms, and the next pass then finds the channel expired and
				// ends it.
				long timeout = Math.max(100, expiration - System.currentTimeMillis());
				jobManager.waitForStatusUpdate(timeout);
			}
		}

		res.getWriter().close();

		LOG.debug("poll channel closed");
	}
	
	/**
	 * Formats an HTTP header date in GMT with US day and month names, for example "Tue, 05 Mar
	 * 2024 14:00:00 GMT"; a new formatter is made per call because SimpleDateFormat holds mutable
	 * state.
	 */
	private String formatDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date);
	}

	private boolean isChannelExpired(long dataSent, long expirationTime) {
		// Example: after 2000 status lines of 51 characters each, dataSent is 102000 and the
		// channel stays open; one more line gives 102051... lines continue until the total exceeds
		// 102400.
		return dataSent > MAX_CHANNEL_DATA || System.currentTimeMillis() > expirationTime;
	}

	private void doView(Repository repository, HttpServletResponse resp) throws ServletException, IOException {
		// The passwd path and the default Subversion config directory are passed as absolute paths
		// so the page can show where credentials are read from.
		File repositoryPath = jobManager.getRepositoryManager().getRepositoryPath(repository);
		File passwdFile = new File(repositoryPath, "subgit/passwd");
		// The configure URL is absolute, built from the plugin servlet base with this plugin's
		// configure path appended.
		String configureURL = navBuilder.pluginServlets().buildAbsolute() + "/org.tmatesoft.subgit.stash-svn-importer/configure";
        render(resp, "plugin.page.importPage",
                ImmutableMap.<String, Object>builder()
                        .put("repository", repository)
                        .put("configureURL", configureURL)
						.put("subversionConfigDirectory", SVNWCUtil.getDefaultConfigurationDirectory().getAbsolutePath())
						.put("passwdFile", passwdFile.getAbsolutePath())
						.build());
	}

    /**
     * Renders the plugin's own page templates from its subgitResources module, without the global
     * host parameters; SoyException handling is the same as in renderPullRequest.
     */
    private void render(HttpServletResponse resp, String templateName, Map<String, Object> data) throws IOException, ServletException {
        webResourceManager.assembler().resources().requireContext("plugin.page.subgit");

        resp.setContentType("text/html;charset=UTF-8");

        try {
            soyTemplateRenderer.render(
                    resp.getWriter(),
                    "org.tmatesoft.subgit.stash-svn-importer:subgitResources",
                    templateName,
                    data);
        } catch (SoyException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new ServletException(e);
        }
    }
	
	/*
	 * Feeds log file
	 */
	
	private void doDownloadLog(SgRequest request, HttpServletResponse res, Repository repository) throws IOException {
		// The action part of the request path names the log file; it becomes both the lookup key
		// and the download file name.
		String logPath = request.getAction();
		
		if (logPath == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// The MIME type is guessed from the file name's extension by the servlet container,
		// falling back to a generic binary type.
		String contentType = getServletContext().getMimeType(logPath);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}

		// reset clears any headers and buffered output already set on this response, including the
		// UTF-8 encoding set in doGet, so only the download headers remain.
		res.reset();
		res.setBufferSize(10240);
		res.setContentType(contentType);
		res.setHeader("Content-Disposition", "attachment; filename=\"" + logPath + "\"");
		
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		
		try {
			// A null stream means the job manager has no such log for this repository, and the
			// client gets 404.
			InputStream in = jobManager.readLogFile(repository, logPath);
			if (in == null) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			input = new BufferedInputStream(in, 10240);
			output = new BufferedOutputStream(res.getOutputStream(), 10240);
			
			GsFileUtil.copy(input, output);
		} catch (GsException e) {
			LOG.warn("error sending log file", e);
			// Once any bytes have been flushed the response is committed and its status can no
			// longer change, so in that case the error is only logged.
			if (!res.isCommitted()) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Both streams are closed in the finally block, even when the copy fails part-way.
			SVNFileUtil.closeFile(output);
			SVNFileUtil.closeFile(input);
		}
	}
	
	private Repository findRepository(SgRequest request) {
		String projectKey = request.getProjectKey();

		if (projectKey == null) {
			return null;
		}

		String repositorySlug = request.getRepositorySlug();
		
		if (repositorySlug == null) {
			return null;
		}
		
		return repositoryService.getBySlug(projectKey, repositorySlug);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setCharacterEncoding("UTF-8");
		
		SgRequest request = new SgRequest(req);
		
		// Non-repository requests and authors parsing are handled before the repository lookup, so
		// authors parsing works without a repository.
		if (!request.isRepositoryRequest()) {
			return;
		}
		
		if (request.isParseAuthorsRequest()) {
			doParseAuthors(req, res);
			return;
		}
		
		Repository repository = findRepository(request);
		
		SgMessage response;
		
		try {
			JSONObject json = parseAsJson(req);
			// A missing "request" parameter yields an ERROR status in the body; the HTTP status is
			// still 200, as for every other reply from this method.
			if (json == null) { // broken request
				SgStatus status = new SgStatus(SgStatus.Kind.ERROR, "Cannot parse HTTP request.", -1, -1, null);
				response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
			} else {
				SgMessage message = SgMessage.fromJson(parseAsJson(req));
				
				// Checked only after the message has been parsed, so malformed JSON is reported as
				// a processing error before a missing repository is.
				if (repository == null) {
					// no repository
					SgStatus status = new SgStatus(SgStatus.Kind.ERROR, 
							"Repository object for '" + request.getProjectKey() + "/" + request.getRepositorySlug() + "' not found.", -1, -1, null);
					response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
				} else if (message.getRequest() == SgMessage.Request.STATUS) {
					// status report request
					response = jobManager.buildQueueStatus(repository);
				} else if (message.getRequest() == SgMessage.Request.IMPORT || 
						message.getRequest() == SgMessage.Request.INSTALL || message.getRequest() == SgMessage.Request.UNINSTALL) {
					// install or import request
					SgRepositorySettings settings = message.getSettings();
					
					if (settings != null) {
						response = jobManager.submitJob(repository, message.getRequest(), message.getSettings());
					} else {
						// no configuration passed with install/import request
						SgStatus status = new SgStatus(SgStatus.Kind.ERROR, 
								"No configuration for translation is provided.", -1, -1, null);
						response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
					}
				} else if (message.getRequest() == SgMessage.Request.CANCEL) {
					// cancel request
					response = jobManager.cancelJob(repository);
				} else if (message.getRequest() == SgMessage.Request.RESET) {
					// reset configuration request
					SgRepositorySettings settings = message.getSettings();
					
					if (settings != null) {
						// Reset order: write the configuration, then the authors mapping, then
						// clear the stored translation status, and only then build the status, so
						// the reply shows the cleared state.
						File repositoryRoot = jobManager.getRepositoryManager().getRepositoryPath(repository);
						
						TsProxyRepository proxyRepository = jobManager.createProxyRepository(repositoryRoot);
						jobManager.installConfig(proxyRepository, settings);
						jobManager.installAuthors(proxyRepository, settings);
						
						jobManager.clearTranslationStatus(repositoryRoot);
						
						response = jobManager.buildQueueStatus(repository);
					} else {
						// no configuration passed with reset request
						SgStatus status = new SgStatus(SgStatus.Kind.ERROR, 
								"No configuration for translation is provided.", -1, -1, null);
						response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
					}
				} else if (message.getRequest() == SgMessage.Request.AUTHORS) {
					// authors list request
					response = null;
				} else if (message.getRequest() == SgMessage.Request.STORE) {
					// store status request
					jobManager.writeStatus(message, repository);
					response = null;
				} else {
					SgStatus status = new SgStatus(SgStatus.Kind.ERROR, 
							"Request '" + message.getRequest() + "' is not supported.", -1, -1, null);
					response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
				}
			}
		} catch (Exception e) {
			SgStatus status = new SgStatus(SgStatus.Kind.ERROR, "Error processing request: " + e.getMessage(), -1, -1, null);
			response = new SgMessage(SgMessage.Request.STATUS, status, null, null);
		}

		if (response != null) {
			// expand log path
			response = expandLogPath(repository, response);
		}
		
		res.setStatus(HttpServletResponse.SC_OK);
		
		if (response != null) {
			res.getWriter().write(response.asJson().toString());
		}
		
		res.getWriter().close();
	}
	
	/**
	 * Makes a job's log path reachable as a download URL served by doGet. Example: project "PRJ",
	 * slug "repo" and log path "log.txt" become the servlet base plus
	 * "/subgit_mirror/projects/PRJ/repos/repo/settings/log.txt". The response is returned
	 * unchanged when it has no log path or when there is no repository, as in a POST for an
	 * unknown repository.
	 */
	private SgMessage expandLogPath(Repository repository, SgMessage response) {
		// expand log path if necessary
		if (response.getLogPath() != null && repository != null) {
			String expandedLogPath = navBuilder.pluginServlets().buildRelative() + 
					"/subgit_mirror/projects/" + repository.getProject().getKey() + "/repos/" + repository.getSlug() + "/settings/" + 
							response.getLogPath();
			
			response = response.setLogPath(expandedLogPath);
		}
		
		return response;
	}
	
	/**
	 * Reads the JSON message from the "request" form parameter after trimming surrounding
	 * whitespace; returns null when the parameter is absent and throws JSONException when its text
	 * is not a JSON object.
	 */
	private static JSONObject parseAsJson(HttpServletRequest req) throws IOException, JSONException {
		if (req.getParameter("request") != null) {
			return new JSONObject(req.getParameter("request").trim());
		} 
		
		return null;
	}

	@Override
	public void destroy() {
		// All jobs are cancelled when the container removes the servlet, so no job keeps running
		// without its owner.
		if (jobManager != null) {
			jobManager.cancelAll();
		}
		
		super.destroy();
	}
}
