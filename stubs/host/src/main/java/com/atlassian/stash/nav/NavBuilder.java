// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.nav;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

public interface NavBuilder {
    PluginServlets pluginServlets();

    Login login();

    ProjectLinks project(Project project);

    Repo repo(Repository repository);

    Addons addons();

    interface Builder {
        String buildRelative();

        String buildAbsolute();
    }

    interface PluginServlets extends Builder {
        Builder path(String... components);
    }

    interface Login extends Builder {
        Builder next(String url);
    }

    interface ProjectLinks extends Builder {
        Builder createRepo();
    }

    interface Repo extends Builder {
        ListCommits commits();
    }

    interface ListCommits extends Builder {
    }

    interface Addons extends Builder {
        Builder manage();
    }
}
