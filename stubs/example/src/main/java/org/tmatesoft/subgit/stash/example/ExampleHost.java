// Example host (stand-in): does the host's part for the plug-in with the stand-in services, on a local Jetty.
package org.tmatesoft.subgit.stash.example;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.BeforePluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.hook.PreReceiveHook;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.StashUser;
import com.google.gson.Gson;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.tmatesoft.subgit.stash.host.HostActiveObjects;
import org.tmatesoft.subgit.stash.host.HostEventPublisher;
import org.tmatesoft.subgit.stash.host.HostLicensing;
import org.tmatesoft.subgit.stash.host.HostMail;
import org.tmatesoft.subgit.stash.host.HostNavBuilder;
import org.tmatesoft.subgit.stash.host.HostPageBuilder;
import org.tmatesoft.subgit.stash.host.HostPluginSettings;
import org.tmatesoft.subgit.stash.host.HostPullRequests;
import org.tmatesoft.subgit.stash.host.HostRepositories;
import org.tmatesoft.subgit.stash.host.HostScheduler;
import org.tmatesoft.subgit.stash.host.HostSecurity;
import org.tmatesoft.subgit.stash.host.HostSoyRenderer;
import org.tmatesoft.subgit.stash.host.HostUser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the plug-in descriptor (atlassian-plugin.xml on the class path), creates the components with the
 * stand-in services by constructor, registers them as event listeners and sends the plug-in-enabled event.
 * Serves on 127.0.0.1: servlets under /plugins/servlet, REST resources under /rest/PATH/VERSION, web
 * resources under /download/resources, repositories under /scm (pushes go through the pre-receive hook),
 * the host's own calls under /rest/host (ExampleHostApi), repository pages with the plug-in's web panels at
 * /projects/KEY/repos/slug/browse, and /login. Users log in with HTTP basic authentication; the user "admin"
 * (admin@localhost) has ADMIN permission. Mail the plug-in sends is written as files into &lt;home&gt;/mail.
 */
public class ExampleHost {
    private final int port;
    private final HostSecurity security = new HostSecurity();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final HostScheduler scheduler = new HostScheduler();
    private final HostSoyRenderer soyRenderer = new HostSoyRenderer();
    private final HostPageBuilder pageBuilder = new HostPageBuilder();
    private final HostRepositories repositories;
    private final HostPullRequests pullRequests;
    private final List<Object> beans = new ArrayList<Object>();
    private final Map<String, String> downloads = new HashMap<String, String>();
    private final List<Object[]> webPanels = new ArrayList<Object[]>();
    private Plugin plugin;
    private Server server;

    public ExampleHost(File homeDir, int port, String adminPassword) {
        this.port = port;
        this.repositories = new HostRepositories(homeDir, eventPublisher);
        this.pullRequests = new HostPullRequests(repositories, eventPublisher);
        security.addUser("admin", "Administrator", "admin@localhost", adminPassword, Permission.ADMIN);
        Collections.addAll(beans, security, eventPublisher, scheduler, soyRenderer, repositories, repositories.getProjectService(),
                new HostNavBuilder("http://127.0.0.1:" + port), new HostPluginSettings(), new HostLicensing(),
                pageBuilder, new HostMail(new File(homeDir, "mail")), pullRequests, new HostActiveObjects());
    }

    public HostRepositories getRepositories() {
        return repositories;
    }

    public HostPullRequests getPullRequests() {
        return pullRequests;
    }

    public HostSecurity getSecurity() {
        return security;
    }

    public HostScheduler getScheduler() {
        return scheduler;
    }

    public void start() throws Exception {
        Element descriptor;
        try (InputStream in = resource("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        final String pluginKey = descriptor.getAttribute("key");
        plugin = new Plugin() {
            public String getKey() {
                return pluginKey;
            }
        };
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

        List<Element> pending = children(descriptor, "component");
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Iterator<Element> it = pending.iterator(); it.hasNext(); ) {
                Object component = construct(Class.forName(it.next().getAttribute("class")));
                if (component != null) {
                    beans.add(component);
                    eventPublisher.register(component);
                    it.remove();
                    progress = true;
                }
            }
            if (!progress) {
                throw new IllegalStateException("Components lack constructor arguments: " + pending.get(0).getAttribute("class"));
            }
        }
        for (Element webResource : children(descriptor, "web-resource")) {
            String moduleKey = pluginKey + ":" + webResource.getAttribute("key");
            for (Element resource : children(webResource, "resource")) {
                if ("soy".equals(resource.getAttribute("type"))) {
                    soyRenderer.addTemplates(moduleKey, read(resource.getAttribute("location")));
                } else if ("download".equals(resource.getAttribute("type"))) {
                    downloads.put("/" + moduleKey + "/" + resource.getAttribute("name"), resource.getAttribute("location"));
                }
            }
        }
        // the host's own pull-request page, which the plug-in's legacy merge view renders
        soyRenderer.addTemplates("com.atlassian.stash.stash-web-plugin:server-soy-templates", "{namespace stash.page.pullRequest}\n"
                + "{template .view}<!DOCTYPE html>\n<html><body><h1>Pull request #{$pullRequest.id}: {$repository.project.key}/"
                + "{$repository.slug} into {$pullRequest.toRef.displayId}</h1><p>Tab {$startingTabKey}</p></body></html>\n{/template}\n");
        for (Element servlet : children(descriptor, "servlet")) {
            ServletHolder holder = new ServletHolder((HttpServlet) instance(servlet.getAttribute("class")));
            for (Element pattern : children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element rest : children(descriptor, "rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getSingletons().add(new JsonReader());
            for (Element restPackage : children(rest, "package")) {
                for (Class<?> type : resourceClasses(restPackage.getTextContent().trim())) {
                    config.getSingletons().add(instance(type.getName()));
                }
            }
            // Only the exact version from the descriptor is mapped; the Atlassian REST module also
            // serves each resource with "latest" in place of the version.
            context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element hook : children(descriptor, "pre-receive-hook")) {
            Object instance = instance(hook.getAttribute("class"));
            eventPublisher.register(instance);
            context.addServlet(new ServletHolder(ExamplePushes.createServlet(repositories, security, (PreReceiveHook) instance)), "/scm/*");
        }
        context.addServlet(new ServletHolder(new ExampleHostApi(repositories, pullRequests, security)), "/rest/host/*");
        for (Element panel : children(descriptor, "web-panel")) {
            List<Condition> conditions = new ArrayList<Condition>();
            for (Element condition : children(panel, "condition")) {
                conditions.add((Condition) instance(condition.getAttribute("class")));
                // init always gets an empty map here, whereas the Atlassian plugin framework
                // passes the condition's param elements from the descriptor.
                conditions.get(conditions.size() - 1).init(Collections.<String, String>emptyMap());
            }
            webPanels.add(new Object[]{panel.getAttribute("location"), instance(panel.getAttribute("class")), conditions});
        }
        context.addServlet(new ServletHolder(new RepositoryPageServlet()), "/projects/*");
        context.addServlet(new ServletHolder(new LoginServlet()), "/login");
        context.addServlet(new ServletHolder(new DownloadServlet()), "/download/resources/*");
        context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        eventPublisher.publish(new PluginEnabledEvent(plugin));
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        // As on a real host, disabling the plug-in lets the requests in flight finish, such as a
        // poll that the disable event answers: stop() waits for them before closing connections.
        StatisticsHandler requests = new StatisticsHandler();
        requests.setHandler(context);
        server.setHandler(requests);
        server.setStopTimeout(10000);
        server.start();
    }

    public void stop() throws Exception {
        if (plugin != null) {
            eventPublisher.publish(new BeforePluginDisabledEvent(plugin));
        }
        if (server != null) {
            server.stop();
        }
        scheduler.shutdown();
    }

    /**
     * The component of this class, else a new object of it.
     */
    private Object instance(String className) throws Exception {
        Class<?> type = Class.forName(className);
        for (Object bean : beans) {
            if (bean.getClass() == type) {
                return bean;
            }
        }
        Object created = construct(type);
        if (created == null) {
            throw new IllegalStateException(className + " lacks constructor arguments");
        }
        return created;
    }

    /**
     * Calls the public constructor with the most parameters, each the only bean of its type; null if one
     * is missing.
     */
    private Object construct(Class<?> type) throws Exception {
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : type.getConstructors()) {
            if (constructor == null || candidate.getParameterTypes().length > constructor.getParameterTypes().length) {
                constructor = candidate;
            }
        }
        if (constructor == null) {
            throw new IllegalStateException(type + " has no public constructor");
        }
        Object[] arguments = new Object[constructor.getParameterTypes().length];
        for (int i = 0; i < arguments.length; i++) {
            for (Object bean : beans) {
                if (constructor.getParameterTypes()[i].isInstance(bean)) {
                    if (arguments[i] != null) {
                        throw new IllegalStateException(type + ": more than one " + constructor.getParameterTypes()[i]);
                    }
                    arguments[i] = bean;
                }
            }
            if (arguments[i] == null) {
                return null;
            }
        }
        return constructor.newInstance(arguments);
    }

    /**
     * The @Path classes of a package, from a folder or a jar on the class path.
     */
    private static List<Class<?>> resourceClasses(String packageName) throws Exception {
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<String>();
        for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources(path))) {
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    if (entry.getName().startsWith(path + "/") && entry.getName().indexOf('/', path.length() + 1) < 0) {
                        names.add(entry.getName().substring(path.length() + 1));
                    }
                }
            } else {
                Collections.addAll(names, new File(url.toURI()).list());
            }
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> type = Class.forName(packageName + "." + name.substring(0, name.length() - 6));
                if (type.isAnnotationPresent(Path.class)) {
                    classes.add(type);
                }
            }
        }
        return classes;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static InputStream resource(String location) throws IOException {
        InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(location.startsWith("/") ? location.substring(1) : location);
        if (in == null) {
            throw new IOException("No resource " + location + " on the class path");
        }
        return in;
    }

    private static String read(String location) throws IOException {
        try (InputStream in = resource(location)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Makes the user of valid basic credentials the current one for the request; wrong ones, or none for a
     * push, get 401.
     */
    private class BasicAuthFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String header = request.getHeader("Authorization");
            HostUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? security.authenticate(credentials[0], credentials[1]) : null;
                if (user == null) {
                    challenge((HttpServletResponse) resp);
                    return;
                }
            } else if (request.getRequestURI().endsWith("/git-receive-pack") || "git-receive-pack".equals(request.getParameter("service"))) {
                challenge((HttpServletResponse) resp);
                return;
            }
            final String name = user == null ? null : user.getName();
            StashUser previous = security.setCurrentUser(user);
            try {
                chain.doFilter(new HttpServletRequestWrapper(request) {
                    @Override
                    public String getRemoteUser() {
                        return name;
                    }
                }, resp);
            } finally {
                security.setCurrentUser(previous);
                // no page decorator here: the required contexts are only dropped after each request
                pageBuilder.takeRequiredContexts();
            }
        }

        public void destroy() {
        }
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"example host\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * Asks for credentials, then goes on to the local path in "next".
     */
    private class LoginServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The host's own /login serves a sign-in form, while this one only sends a
            // basic-authentication challenge and redirects once valid credentials arrive.
            if (security.getCurrentUser() == null) {
                challenge(resp);
                return;
            }
            String next = req.getParameter("next");
            String base = "http://127.0.0.1:" + port + "/";
            resp.sendRedirect(next != null && next.startsWith(base) ? next : "/");
        }
    }

    /**
     * /projects/KEY/repos/slug/browse: the repository's page with the plug-in's web panels of the header
     * buttons (when their conditions pass) and, for an empty repository, of the empty-repository page.
     */
    private class RepositoryPageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] path = String.valueOf(req.getPathInfo()).split("/");
            Repository repository = path.length == 5 && "repos".equals(path[2]) && "browse".equals(path[4])
                    ? repositories.getBySlug(path[1], path[3]) : null;
            if (repository == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Map<String, Object> context = Collections.<String, Object>singletonMap("repository", repository);
            resp.setContentType("text/html;charset=UTF-8");
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>" + repository.getSlug() + "</h1>\n");
            // Panels are drawn in descriptor order; their weight attribute is not read, whereas
            // the Atlassian plugin framework orders the panels at a location by weight.
            for (Object[] panel : webPanels) {
                // Only these two locations are rendered, so panels for any other location are
                // built but never shown, unlike the host, which renders each location on its own
                // pages.
                boolean shown = "stash.web.repository.header.buttons".equals(panel[0])
                        || ("stash.web.repository.empty".equals(panel[0]) && repositories.isEmpty(repository));
                for (Object condition : (List<?>) panel[2]) {
                    shown = shown && ((Condition) condition).shouldDisplay(context);
                }
                if (shown) {
                    page.append(((WebPanel) panel[1]).getHtml(context)).append("\n");
                }
            }
            resp.getWriter().write(page.append("</body></html>\n").toString());
        }
    }

    private class DownloadServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String location = req.getPathInfo() == null ? null : downloads.get(req.getPathInfo());
            if (location == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String mimeType = getServletContext().getMimeType(location);
            resp.setContentType(mimeType == null ? "application/octet-stream" : mimeType);
            try (InputStream in = resource(location)) {
                resp.getOutputStream().write(readAll(in));
            }
        }
    }

    /**
     * Reads JSON request bodies into the REST resources' parameter objects.
     */
    @Provider
    @Consumes(MediaType.APPLICATION_JSON)
    public static class JsonReader implements MessageBodyReader<Object> {
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return !type.getName().startsWith("java.");
        }

        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream in) throws IOException {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), genericType);
        }
    }

    /**
     * Arguments: --home DIR (default ./example-home), --port N (default 7990), --repository KEY/slug
     * (creates it if missing; repeatable). The admin password is the system property example.password,
     * else a random one that is printed.
     */
    public static void main(String[] args) throws Exception {
        File home = new File("example-home");
        int port = 7990;
        List<String> newRepositories = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--home".equals(args[i])) {
                home = new File(args[i + 1]);
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--repository".equals(args[i])) {
                newRepositories.add(args[i + 1]);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        String password = System.getProperty("example.password");
        if (password == null) {
            password = UUID.randomUUID().toString();
            System.out.println("admin password: " + password);
        }
        final ExampleHost host = new ExampleHost(home.getAbsoluteFile(), port, password);
        for (String repository : newRepositories) {
            String[] parts = repository.split("/", 2);
            if (host.getRepositories().getBySlug(parts[0], parts[1]) == null) {
                host.getRepositories().createRepository(parts[0], parts[1]);
            }
        }
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    host.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        System.out.println("Mirror page: http://127.0.0.1:" + port + "/plugins/servlet/svn");
    }
}
