package org.tmatesoft.subgit.stash.example;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.stash.repository.Repository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's jobs through the example host, in the host's no-licence stage: each test starts a host
 * on 127.0.0.1 with repository PRJ/repo and an SVN repository (trunk, branches, tags) and stops it.
 */
public class ExampleHostTest {
    private static final String ADMIN = "admin:secret";
    private static final String JSON = "application/json";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ExampleHost host;
    private String base;
    private File home;
    private String svnUrl;

    @BeforeClass
    public static void logAtInfo() {
        // the plug-in's own setting override, so that the log shows what its tasks did
        System.setProperty("svnmirror.logLevel", "INFO");
    }

    @AfterClass
    public static void clearLogLevel() {
        System.clearProperty("svnmirror.logLevel");
    }

    @Before
    public void startHost() throws Exception {
        home = temp.newFolder("home");
        File svn = new File(temp.getRoot(), "svn");
        run("svnadmin", "create", svn.getPath());
        svnUrl = "file://" + svn.getAbsolutePath();
        run("svnmucc", "-m", "layout", "-U", svnUrl, "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags");
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // the global authors file of an older version of the plug-in
        write(new File(home, "subgit/authors.txt"), "jd = John Doe <jd@localhost>\n");
        host = new ExampleHost(home, port, "secret");
        host.getRepositories().createRepository("PRJ", "repo");
        host.getSecurity().addUser("dev", "Developer", "dev@localhost", "dev", null);
        // a job of the legacy sync runner, left from an older version
        host.getScheduler().scheduleJob(JobId.of("org.tmatesoft.subgit:SubGitSyncJob:1"),
                JobConfig.forJobRunnerKey(JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner"))
                        .withSchedule(Schedule.forInterval(60000, new Date(System.currentTimeMillis() + 600000))));
        host.start();
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void enableSetsUpSchedulesCleanupAndBootstraps() throws Exception {
        assertTrue(new File(home, "data/subgit/etc").isDirectory());
        assertTrue(new File(home, "data/subgit/usr").isDirectory());
        assertTrue(host.getScheduler().getJobsByJobRunnerKey(JobRunnerKey.of("org.tmatesoft.subgit:SubGitSyncJobRunner")).isEmpty());
        List<JobDetails> cleanup = host.getScheduler().getJobsByJobRunnerKey(JobRunnerKey.of("org.tmatesoft.subgit:SgCleanupJobRunner"));
        assertEquals(JobId.of("org.tmatesoft.subgit:cleanup"), cleanup.get(0).getJobId());
        // global bootstrap, then the project's, which finds no mirror
        waitForLog("repository [R-1] will not be bootstrapped, not a mirror");
        assertTrue(log(), log().contains("default email domain: 'localhost'"));
        assertEquals("jd = John Doe <jd@localhost>\n", new String(Files.readAllBytes(new File(home, "data/subgit/authors.txt").toPath()), StandardCharsets.UTF_8));

        // the cleanup job, run now rather than in 5 minutes
        ((Runnable) cleanup.get(0)).run();
        waitForLog("cleanup completed");
    }

    @Test
    public void disableEndsPolls() throws Exception {
        final String[] answer = new String[1];
        Thread poll = new Thread() {
            @Override
            public void run() {
                try {
                    answer[0] = request("POST", "/plugins/servlet/svn/projects/PRJ?command=poll", ADMIN, null, null).body;
                } catch (Exception e) {
                    answer[0] = e.toString();
                }
            }
        };
        poll.start();
        Thread.sleep(1500);
        host.stop();
        host = null;
        poll.join(20000);
        assertTrue(answer[0], decode(answer[0]).contains("\"error\":\"Add-on has been disabled\""));
    }

    @Test
    public void mirrorPageRendersForEveryScope() throws Exception {
        for (String scope : new String[]{"", "/projects/PRJ", "/projects/PRJ/repos/repo"}) {
            Response page = request("GET", "/plugins/servlet/svn" + scope, ADMIN, null, null);
            assertEquals(200, page.code);
            assertTrue(page.body, page.body.contains("svn-mirror.js"));
        }
        assertEquals(404, request("GET", "/plugins/servlet/svn/projects/NOPE", ADMIN, null, null).code);
        assertTrue(request("GET", "/download/resources/org.tmatesoft.subgit.stash-svn-importer:svn-server/svn-mirror.js", null, null, null)
                .body.contains("?command="));
        assertTrue(request("GET", "/plugins/servlet/svn/projects/PRJ/repos/repo/snapshot", ADMIN, null, null).body
                .contains("&quot;stage&quot;:&quot;NO_LICENSE&quot;"));
        assertTrue(request("GET", "/plugins/servlet/svn/log", ADMIN, null, null).body.contains("add-on init sequence started"));
        assertTrue(request("GET", "/plugins/servlet/svn/projects/PRJ/repos/repo/files/", ADMIN, null, null).body.contains("HEAD"));
        assertTrue(request("GET", "/plugins/servlet/svn/projects/PRJ/repos/repo/files/HEAD", ADMIN, null, null).body.startsWith("ref: "));
    }

    @Test
    public void mirrorPageChecksLoginAndPermission() throws Exception {
        Response anonymous = request("GET", "/plugins/servlet/svn/projects/PRJ", null, null, null);
        assertEquals(302, anonymous.code);
        assertTrue(anonymous.location, anonymous.location.startsWith(base + "/login?next="));
        assertEquals(401, request("POST", "/plugins/servlet/svn/projects/PRJ?command=sync", null, JSON, "{}").code);
        for (String scope : new String[]{"", "/projects/PRJ", "/projects/PRJ/repos/repo"}) {
            assertEquals(403, request("GET", "/plugins/servlet/svn" + scope, "dev:dev", null, null).code);
            assertEquals(403, request("POST", "/plugins/servlet/svn" + scope + "?command=bootstrap", "dev:dev", JSON, "{}").code);
        }
    }

    @Test
    public void subversionCommandsReachTheRepository() throws Exception {
        String settings = "{\"data\":{\"url\":\"" + encode(svnUrl) + "\"}}";
        assertEquals("[{\"name\":\"branches\"},{\"name\":\"tags\"},{\"name\":\"trunk\"}]", command("projects/PRJ/repos/repo", "get-subversion-tree", settings));
        assertEquals("{\"readAccess\":true,\"writeAccess\":true,\"errorMessage\":null}", command("projects/PRJ/repos/repo", "test-connection", settings));
        String missing = "{\"data\":{\"url\":\"" + encode(svnUrl + "-missing") + "\"}}";
        String error = command("", "get-subversion-tree", missing);
        assertTrue(error, error.startsWith("{\"error\":\"Unable to connect to a repository at URL"));
        assertEquals("{\"error\":\"Command name parameter missing\"}", decode(request("POST", "/plugins/servlet/svn", ADMIN, JSON, "{}").body).trim());
        // an svnserve that lets everyone read and nobody write
        File svn = new File(temp.getRoot(), "svn");
        Files.write(new File(svn, "conf/svnserve.conf").toPath(), "[general]\nanon-access = read\nauth-access = none\n".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        File pid = new File(temp.getRoot(), "svnserve.pid");
        run("svnserve", "-d", "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port), "-r", svn.getPath(), "--pid-file", pid.getPath());
        try {
            String readOnly = command("projects/PRJ/repos/repo", "test-connection", "{\"data\":{\"url\":\"" + encode("svn://127.0.0.1:" + port) + "\"}}");
            assertTrue(readOnly, readOnly.startsWith("{\"readAccess\":true,\"writeAccess\":false,\"errorMessage\":\""));
        } finally {
            run("kill", new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void tasksBehindTheLicenceAreRejected() throws Exception {
        // the poll loads the repository's state (NO_LICENSE); tasks check it when scheduled
        assertTrue(loadState().contains("\"stage\":\"NO_LICENSE\""));
        String settings = "{\"data\":{\"url\":\"" + encode(svnUrl) + "\"}}";
        for (String task : new String[]{"configure", "apply", "start", "start-import", "sync", "stop", "refresh", "upgrade",
                "unsynced-remove", "unsynced-restore", "push", "no-such-task"}) {
            assertEquals("{\"error\":\"Failed to schedule task '" + task + "'\"}", command("projects/PRJ/repos/repo", task, settings).trim());
        }
        // still allowed: reset/uninstall (NO_LICENSE is one of their stages), bootstrap, global and project apply
        for (String task : new String[]{"reset", "uninstall", "bootstrap"}) {
            assertTrue(command("projects/PRJ/repos/repo", task, "{\"data\":{}}").startsWith("{\"taskId\":"));
        }
        assertTrue(command("", "apply", "{\"data\":{\"authors\":\"" + encode("al = Al <al@localhost>") + "\"}}").startsWith("{\"taskId\":"));
        assertTrue(command("projects/PRJ", "apply", "{\"data\":{}}").startsWith("{\"taskId\":"));
        assertTrue(command("projects/PRJ", "uninstall", "{\"data\":{}}").startsWith("{\"taskId\":"));
        // global apply writes the global authors file
        for (long end = System.currentTimeMillis() + 15000; !new String(Files.readAllBytes(new File(home, "data/subgit/authors.txt").toPath()),
                StandardCharsets.UTF_8).equals("al = Al <al@localhost>"); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void uploadAndCancel() throws Exception {
        String boundary = "pjobs";
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"authors.txt\"\r\n\r\n%s\r\n--" + boundary + "--\r\n";
        String uploaded = decode(request("POST", "/plugins/servlet/svn/projects/PRJ/repos/repo?command=upload-file", ADMIN,
                "multipart/form-data; boundary=" + boundary, String.format(part, "jd = John Doe <jd@localhost>")).body);
        assertTrue(uploaded, uploaded.startsWith("{\"fileName\":\""));
        String tooBig = decode(request("POST", "/plugins/servlet/svn/projects/PRJ/repos/repo?command=upload-file", ADMIN,
                "multipart/form-data; boundary=" + boundary, String.format(part, new String(new char[11000]).replace('\0', 'x'))).body);
        assertTrue(tooBig, tooBig.contains("\"errorMessage\":\"the request was rejected because its size"));
        assertEquals("{\"taskId\":-1}", command("projects/PRJ/repos/repo", "cancel", "{\"task\":{\"id\":12345}}"));
        // the next task's cleanup drops the empty queue the cancel left, and the task ends normally
        assertTrue(command("projects/PRJ", "apply", "{\"data\":{}}").startsWith("{\"taskId\":"));
        waitForLog("[R_1_1] not tracked (NONE)");
    }

    @Test
    public void restEndpoints() throws Exception {
        String rest = "/rest/svn-mirror/1.0/";
        assertEquals(204, request("POST", rest + "projects/PRJ/repos/repo", ADMIN, null, null).code);
        assertEquals(404, request("POST", rest + "projects/PRJ/repos/nope?command=sync", ADMIN, null, null).code);
        assertEquals(200, request("POST", rest + "projects/PRJ/repos/repo?command=bootstrap", ADMIN, null, null).code);
        loadState();
        assertEquals(500, request("POST", rest + "projects/PRJ/repos/repo?command=sync", ADMIN, null, null).code);

        String uuid = run("svnlook", "uuid", new File(temp.getRoot(), "svn").getPath()).trim();
        String notice = "{\"uuid\":\"" + uuid + "\",\"revision\":1,\"changedPaths\":\"A   trunk/\\n\"}";
        assertEquals(204, request("POST", rest + "svnUUID/" + uuid, ADMIN, null, null).code);
        assertEquals(204, request("POST", rest + "sync", ADMIN, JSON, notice).code);
        mirrorFiles(false);
        Files.write(new File(home, "data/repositories/PRJ/repo/db/uuid").toPath(), uuid.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, request("POST", rest + "svnUUID/" + uuid, ADMIN, null, null).code);
        assertEquals(200, request("POST", rest + "sync", ADMIN, JSON, notice).code);
        assertEquals(204, request("POST", rest + "sync", ADMIN, "application/xml", "<sgSvnSyncInfo><uuid>other</uuid></sgSvnSyncInfo>").code);
        waitForLog("scheduling 'sync' for [R_1_1]");
    }

    @Test
    public void restEndpointsCheckLoginAndPermission() throws Exception {
        String rest = "/rest/svn-mirror/1.0/";
        for (String path : new String[]{"projects/PRJ/repos/repo?command=bootstrap", "svnUUID/some-uuid", "sync"}) {
            assertEquals(401, request("POST", rest + path, null, JSON, "{}").code);
            assertEquals(403, request("POST", rest + path, "dev:dev", JSON, "{}").code);
        }
    }

    @Test
    public void pushGoesThroughTheHook() throws Exception {
        File work = temp.newFolder("work");
        try (Git git = Git.init().setDirectory(work).call()) {
            git.commit().setMessage("first").setAllowEmpty(true).call();
            assertEquals(RemoteRefUpdate.Status.OK, push(git, "HEAD:refs/heads/master"));
            waitForLog("push not ran for not active mirror repository repo");

            mirrorFiles(true);
            git.commit().setMessage("second").setAllowEmpty(true).call();
            // without a licence the push task is rejected, which the hook lets through
            assertEquals(RemoteRefUpdate.Status.OK, push(git, "HEAD:refs/heads/master"));
            waitForLog("push was not ran for repository repo (rejected)");
        }
    }

    @Test
    public void hostEventsReachTheListeners() throws Exception {
        File work = temp.newFolder("work");
        try (Git git = Git.init().setDirectory(work).call()) {
            git.commit().setMessage("first").setAllowEmpty(true).call();
            push(git, "HEAD:refs/heads/master");
        }
        mirrorFiles(true);
        Repository repository = host.getRepositories().getBySlug("PRJ", "repo");
        host.getRepositories().createBranch(repository, "feature", "master");
        waitForLogCount("push completed: REJECTED", 1);
        host.getPullRequests().merge(host.getPullRequests().create(repository, "feature", "master"));
        // the merge request's push, then the merged event's
        waitForLogCount("push completed: REJECTED", 3);
        host.getRepositories().deleteBranch(repository, "feature");
        waitForLogCount("push completed: REJECTED", 4);

        Repository moved = host.getRepositories().move(repository, "NEW");
        assertTrue(log(), log().contains("repository moved, old scope: R_1_1, new scope: R_2_1"));
        waitForLog("[R_2_1][bootstrap-");
        host.getRepositories().deleteProject(host.getRepositories().getProjectService().getByKey("PRJ"));
        assertTrue(log(), log().contains("[P_1] scheduling uninstall"));
        host.getRepositories().delete(moved);
        assertTrue(log(), log().contains("[R_2_1] scheduling uninstall"));
        assertNull(host.getRepositories().getBySlug("NEW", "repo"));
        assertFalse(new File(home, "data/repositories/NEW/repo").exists());
    }

    @Test
    public void legacyPages() throws Exception {
        String settings = "/plugins/servlet/subgit_mirror/projects/PRJ/repos/repo/settings";
        assertTrue(request("GET", settings, ADMIN, null, null).body.contains("<h1>SVN Mirror: PRJ/repo</h1>"));
        String status = legacyRequest(settings, "{\"request\":\"STATUS\"}");
        assertTrue(status, status.contains("\"kind\":\"LICENSE\"") && status.contains("SVN Mirror Add-on license is missing."));
        // IMPORT's first job scans the SVN authors and writes the configuration, then waits for the user
        legacyRequest(settings, "{\"request\":\"IMPORT\",\"settings\":{\"url\":\"" + svnUrl
                + "\",\"trunk\":\"trunk\",\"branches\":\"branches/*:refs/heads/*\",\"tags\":\"tags/*:refs/tags/*\",\"shelves\":\"\"}}");
        for (long end = System.currentTimeMillis() + 15000; !status.contains("\"svnName\":"); Thread.sleep(200)) {
            assertTrue(status, System.currentTimeMillis() < end);
            status = legacyRequest(settings, "{\"request\":\"STATUS\"}");
        }
        assertTrue(new File(home, "data/repositories/PRJ/repo/subgit/config").isFile());
        assertEquals("[{\"svnName\":\"jd\",\"gitEmail\":\"jd@localhost\",\"gitName\":\"John Doe\"}]",
                request("POST", settings + "/parseAuthors", ADMIN, "text/plain", "jd = John Doe <jd@localhost>\n").body);

        // the empty repository's page shows the welcome button; the header button's condition hides it
        String page = request("GET", "/projects/PRJ/repos/repo/browse", ADMIN, null, null).body;
        assertTrue(page, page.contains("href=\"/plugins/servlet/subgit_mirror/projects/PRJ/repos/repo/settings\""));
        assertFalse(page, page.contains("aui-buttons"));
        mirrorFiles(true);
        assertTrue(request("GET", "/projects/PRJ/repos/repo/browse", ADMIN, null, null).body.contains("<div class=\"aui-buttons\""));
        host.getPullRequests().create(host.getRepositories().getBySlug("PRJ", "repo"), "a", "master");
        assertTrue(request("GET", "/plugins/servlet/subgit_mirror/projects/PRJ/repos/repo/pull-requests/1/merge", ADMIN, null, null)
                .body.contains("Pull request #1: PRJ/repo into master"));

        String configure = "/plugins/servlet/org.tmatesoft.subgit.stash-svn-importer/configure";
        assertTrue(request("GET", configure, ADMIN, null, null).body.contains("global authors mapping contains single record"));
        assertEquals("global authors mapping contains 2 records",
                request("POST", configure + "/authors.txt?merge=add-new", ADMIN, "text/plain", "al = Al <al@localhost>\n").body);
        assertEquals("jd = John Doe <jd@localhost>\nal = Al <al@localhost>\n", request("GET", configure + "/authors.txt", ADMIN, null, null).body);
        // a host that never had the older version has no <home>/subgit
        org.eclipse.jgit.util.FileUtils.delete(new File(home, "subgit"), org.eclipse.jgit.util.FileUtils.RECURSIVE);
        assertTrue(request("GET", configure, ADMIN, null, null).body.contains("no global authors mapping yet"));
        assertEquals("global authors mapping contains single record",
                request("POST", configure + "/authors.txt?merge=add-new", ADMIN, "text/plain", "al = Al <al@localhost>\n").body);
        assertEquals(200, request("POST", configure, ADMIN, "application/x-www-form-urlencoded", "useLongPolling=false").code);
        assertFalse(request("GET", configure, ADMIN, null, null).body.contains("checked"));
        assertEquals(302, request("GET", configure, "dev:dev", null, null).code);
        assertEquals(403, request("POST", configure, "dev:dev", "application/x-www-form-urlencoded", "useLongPolling=true").code);

        // an import-only IMPORT after the authors step runs the import job; its end mails the user
        legacyRequest(settings, "{\"request\":\"IMPORT\",\"settings\":{\"url\":\"" + svnUrl
                + "\",\"trunk\":\"trunk\",\"branches\":\"branches/*:refs/heads/*\",\"tags\":\"tags/*:refs/tags/*\",\"shelves\":\"\",\"import-only\":true}}");
        String mail = "";
        for (long end = System.currentTimeMillis() + 15000; !mail.contains("\n\n"); Thread.sleep(200)) {
            assertTrue(log(), System.currentTimeMillis() < end);
            File[] mails = new File(home, "mail").listFiles();
            mail = mails == null || mails.length == 0 ? "" : new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        }
        // the test's own subgit/config above makes it fail
        assertTrue(mail, mail.startsWith("To: admin@localhost\n") && mail.contains("\nSubject: SubGit SVN Mirror: [PRJ/repo] Initial Import Failed\n"));
    }

    /**
     * The files an install leaves in the repository (subgit/config, and with active the active
     * configuration subgit/.run/config), plus svn/.svngit/svngitkit.config.
     */
    private void mirrorFiles(boolean active) throws Exception {
        File repository = new File(home, "data/repositories/PRJ/repo");
        String config = "[svn]\n\turl = " + svnUrl + "\n";
        write(new File(repository, "subgit/config"), config);
        write(new File(repository, "svn/.svngit/svngitkit.config"), "[svn-git-remote \"svn\"]\n");
        new File(repository, "db").mkdirs();
        if (active) {
            write(new File(repository, "subgit/.run/config"), config);
        }
    }

    /**
     * Polls the repository's state until no task of it is pending or running; answers the last state.
     */
    private String loadState() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(100)) {
            String state = decode(request("POST", "/plugins/servlet/svn/projects/PRJ/repos/repo?command=poll", ADMIN, null, null, "Connection", "close").body);
            if (!state.contains("\"state\":\"RUNNING\"") && !state.contains("\"state\":\"PENDING\"") || System.currentTimeMillis() > end) {
                return state;
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private RemoteRefUpdate.Status push(Git git, String refSpec) throws Exception {
        Iterable<PushResult> results = git.push().setRemote(base + "/scm/PRJ/repo.git").add(refSpec)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider("admin", "secret")).call();
        return results.iterator().next().getRemoteUpdates().iterator().next().getStatus();
    }

    private String legacyRequest(String path, String json) throws Exception {
        return request("POST", path, ADMIN, "application/x-www-form-urlencoded", "request=" + encode(json)).body;
    }

    private String command(String scope, String command, String body) throws Exception {
        return decode(request("POST", "/plugins/servlet/svn" + (scope.isEmpty() ? "" : "/" + scope) + "?command=" + command,
                ADMIN, JSON, body).body);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(home, "log/svnmirror.log").toPath()), StandardCharsets.UTF_8);
    }

    private void waitForLog(String text) throws Exception {
        waitForLogCount(text, 1);
    }

    private void waitForLogCount(String text, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; log().split(java.util.regex.Pattern.quote(text), -1).length - 1 < count; ) {
            assertTrue("no " + count + " x " + text + " in:\n" + log(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static String encode(String text) throws Exception {
        return java.net.URLEncoder.encode(text, "UTF-8");
    }

    /**
     * The plug-in writes JSON strings URL-encoded.
     */
    private static String decode(String text) throws Exception {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static class Response {
        int code;
        String body;
        String location;
    }

    private Response request(String method, String path, String credentials, String contentType, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.code = connection.getResponseCode();
        response.location = connection.getHeaderField("Location");
        InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        response.body = in == null ? "" : read(in);
        return response;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
