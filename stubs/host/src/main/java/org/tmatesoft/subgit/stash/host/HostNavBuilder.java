// Stand-in host service: the host's URLs, relative to its root or absolute with its base URL.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class HostNavBuilder implements NavBuilder, LoginUriProvider {
    private final String baseUrl;

    /**
     * @param baseUrl e.g. http://127.0.0.1:7990, no trailing slash
     */
    public HostNavBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public PluginServlets pluginServlets() {
        return new Link("/plugins/servlet");
    }

    public Login login() {
        return new Link("/login");
    }

    public ProjectLinks project(Project project) {
        return new Link("/projects/" + encode(project.getKey()));
    }

    public Repo repo(Repository repository) {
        return new Link("/projects/" + encode(repository.getProject().getKey()) + "/repos/" + encode(repository.getSlug()));
    }

    public Addons addons() {
        return new Link("/plugins/servlet/upm");
    }

    public URI getLoginUri(URI returnUri) {
        // The login link is relative, so the base URL goes in front, and the return URI is
        // percent-encoded into the next parameter.
        return URI.create(baseUrl + login().next(returnUri.toString()).buildRelative());
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as '+', which a URL path takes literally, so it becomes
            // %20; e.g. key "MY PROJ" gives /projects/MY%20PROJ.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Link implements PluginServlets, Login, ProjectLinks, Repo, ListCommits, Addons {
        private final String path;

        Link(String path) {
            this.path = path;
        }

        public String buildRelative() {
            return path;
        }

        public String buildAbsolute() {
            return baseUrl + path;
        }

        public Builder path(String... components) {
            StringBuilder result = new StringBuilder(path);
            for (String component : components) {
                result.append('/').append(encode(component));
            }
            return new Link(result.toString());
        }

        public Builder next(String url) {
            return new Link(path + "?next=" + encode(url));
        }

        public Builder createRepo() {
            return new Link(path + "/repos?create");
        }

        public ListCommits commits() {
            return new Link(path + "/commits");
        }

        public Builder manage() {
            return new Link(path + "/manage");
        }
    }
}
