// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.pull;

public class PullRequestSearchRequest {
    private final String fromBranchId;
    private final String toBranchId;
    private final Integer fromRepositoryId;
    private final Integer toRepositoryId;
    private final PullRequestState state;

    private PullRequestSearchRequest(Builder builder) {
        this.fromBranchId = builder.fromBranchId;
        this.toBranchId = builder.toBranchId;
        this.fromRepositoryId = builder.fromRepositoryId;
        this.toRepositoryId = builder.toRepositoryId;
        this.state = builder.state;
    }

    public String getFromBranchId() {
        return fromBranchId;
    }

    public String getToBranchId() {
        return toBranchId;
    }

    public Integer getFromRepositoryId() {
        return fromRepositoryId;
    }

    public Integer getToRepositoryId() {
        return toRepositoryId;
    }

    public PullRequestState getState() {
        return state;
    }

    public static class Builder {
        private String fromBranchId;
        private String toBranchId;
        private Integer fromRepositoryId;
        private Integer toRepositoryId;
        private PullRequestState state;

        public Builder fromBranchId(String fromBranchId) {
            this.fromBranchId = fromBranchId;
            return this;
        }

        public Builder toBranchId(String toBranchId) {
            this.toBranchId = toBranchId;
            return this;
        }

        public Builder fromRepositoryId(Integer fromRepositoryId) {
            this.fromRepositoryId = fromRepositoryId;
            return this;
        }

        public Builder toRepositoryId(Integer toRepositoryId) {
            this.toRepositoryId = toRepositoryId;
            return this;
        }

        public Builder state(PullRequestState state) {
            this.state = state;
            return this;
        }

        public PullRequestSearchRequest build() {
            return new PullRequestSearchRequest(this);
        }
    }
}
