// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.repository;

public class RepositoryBranchesRequest {
    private final Repository repository;

    private RepositoryBranchesRequest(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public static class Builder {
        private Repository repository;

        public Builder repository(Repository repository) {
            this.repository = repository;
            return this;
        }

        public RepositoryBranchesRequest build() {
            return new RepositoryBranchesRequest(repository);
        }
    }
}
