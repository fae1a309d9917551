/*
 * A web-fragment display condition that shows its item only for repositories where the repository
 * manager reports SubGit as installed. The context map is read on every check, and nothing is
 * cached.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.stash.repository.Repository;

import java.util.Map;

public class IsSubGitInstalledCondition implements Condition {

    private static final String REPOSITORY = "repository";

    private final SgRepositoryManager repositoryManager;

    public IsSubGitInstalledCondition(SgRepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public void init(Map<String, String> context) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        Object repository = context.get(REPOSITORY);
        // A missing "repository" entry, a null value or an object of another type hides the item
        // instead of failing.
        if (repository instanceof Repository) {
            return repositoryManager.isSubGitInstalled((Repository) repository);
        }
        return false;
    }

}
