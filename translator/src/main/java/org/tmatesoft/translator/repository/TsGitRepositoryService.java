package org.tmatesoft.translator.repository;

/**
 * Git hosting services, plus the GitLab custom hooks directory name.
 */
public enum TsGitRepositoryService {
    GITLAB;

    public static final String GITLAB_CUSTOM_HOOKS_DIRECTORY_NAME = "custom_hooks";
}
