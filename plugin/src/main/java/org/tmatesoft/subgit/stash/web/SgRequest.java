/*
 * Parses a servlet request's path info against one pattern: projects/<key>/repos/<slug>, then
 * /pull-requests/<number> or /settings, then an optional action segment. Each getter re-runs the
 * match and returns one capture group, or null when path info is absent or does not match. The is…
 * predicates combine a match with a suffix test on the action.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SgRequest {
    /**
     * Groups: 1 project key, 2 slug, 3 the pull-requests-or-settings part, 4 pull request number,
     * 5 action. For example, "/projects/PRJ/repos/app/pull-requests/12/merge" gives PRJ, app, 12
     * and merge. Segments exclude "/" and cannot end with ? ! : , . or ;.
     */
    private static final Pattern REQUEST_PATTERN = Pattern.compile("^/?projects/([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])/repos/([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])(/pull-requests/([0-9]+)|/settings)/?([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])?/?");

    private final HttpServletRequest req;

    public SgRequest(HttpServletRequest req) {
        this.req = req;
    }

    private boolean matches(Pattern pattern) {
        String pathInfo = this.req.getPathInfo();
        // Missing path info becomes "", which never matches because "projects" is required.
        if (pathInfo == null) {
            pathInfo = "";
        }

        return pattern.matcher(pathInfo).matches();
    }

    public boolean isRepositoryRequest() {
        return matches(REQUEST_PATTERN);
    }

    public boolean isPullRequestRequest() {
        return getPullRequestId() != null;
    }

    public String getProjectKey() {
        String pathInfo = this.req.getPathInfo();
        if (pathInfo == null) {
            return null;
        }

        Matcher existingRepositoryMatcher = REQUEST_PATTERN.matcher(pathInfo);
        if (existingRepositoryMatcher.matches()) {
            return existingRepositoryMatcher.group(1);
        }

        return null;
    }

    public String getRepositorySlug() {
        String pathInfo = this.req.getPathInfo();
        if (pathInfo == null) {
            return null;
        }

        Matcher repositoryMatcher = REQUEST_PATTERN.matcher(pathInfo);
        if (repositoryMatcher.matches()) {
            return repositoryMatcher.group(2);
        }

        return null;
    }

    public Long getPullRequestId() {
        String pathInfo = this.req.getPathInfo();
        if (pathInfo == null) {
            return null;
        }

        Matcher matcher = REQUEST_PATTERN.matcher(pathInfo);
        if (matcher.matches()) {
            String pullRequestId = matcher.group(4);
            // On a /settings path group 4 is null, and parseLong(null) throws
            // NumberFormatException, so the method returns null.
            if (pullRequestId == null || "".equals(pullRequestId)) {
                pullRequestId = null;
            }

            try {
                // A number too large for a long also throws here, so it yields null rather than an
                // error.
                return Long.parseLong(pullRequestId);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }

        return null;
    }

    public String getAction() {
        String pathInfo = this.req.getPathInfo();
        if (pathInfo == null) {
            return null;
        }

        Matcher repositoryMatcher = REQUEST_PATTERN.matcher(pathInfo);
        if (repositoryMatcher.matches()) {
            String action = repositoryMatcher.group(5);
            // An absent group 5 is null, which passes this test and is returned, so a missing
            // action yields null.
            if (!"".equals(action)) {
                return action;
            }
        }

        return null;
    }

    public boolean isLogRequest() {
        // Each getAction call re-matches the path, and the test is only a suffix check, so any
        // action ending in ".zip" counts.
        return isRepositoryRequest() && getAction() != null && getAction().endsWith(".zip");
    }

    public boolean isPollRequest() {
        return isRepositoryRequest() && getAction() != null && getAction().endsWith("poll");
    }

    public boolean isParseAuthorsRequest() {
        return isRepositoryRequest() && getAction() != null && getAction().endsWith("parseAuthors");
    }

    public boolean isMergePullRequestRequest() {
        // Merge is recognised only on pull-request paths, not on /settings.
        return isPullRequestRequest() && getAction() != null && getAction().endsWith("merge");
    }

}
