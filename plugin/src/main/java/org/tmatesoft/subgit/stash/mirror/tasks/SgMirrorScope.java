/*
 * Identifies what a mirror task applies to: the whole server, one project, or one repository in a
 * project. The kind is not stored; it is derived from two int ids where values of zero or less
 * mean unset. That derived kind selects the settings type, the parent chain (repository to project
 * to global) and the includes test. Each scope carries a string id fixed at construction, such as
 * "G", "P_5" or "R_5_12".
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;

public class SgMirrorScope extends SgTaskScope {

    /**
     * The builder's ids default to 0, so a scope built with nothing set is global.
     */
    private static final SgMirrorScope GLOBAL_SCOPE = builder().build();
    private static final String SEPARATOR = "_";

    private final int repositoryId;
    private final int projectId;

    @Nonnull
    private final String id;

    @Nonnull
    public static SgMirrorScope global() {
        return GLOBAL_SCOPE;
    }

    @Nonnull
    public static SgMirrorScope forProject(@Nonnull Project project) {
        return builder().setProjectId(project.getId()).build();
    }

    @Nonnull
    public static SgMirrorScope forProjectId(int projectId) {
        return builder().setProjectId(projectId).build();
    }

    @Nonnull
    public static SgMirrorScope forRepository(@Nonnull Repository repository) {
        // A repository with a null id gets 0. That makes the result a project scope, not a
        // repository scope.
        final int repositoryId = repository.getId() != null ? repository.getId() : 0;
        return builder()
                .setProjectId(repository.getProject().getId())
                .setRepositoryId(repositoryId)
                .build();
    }

    private SgMirrorScope(@Nonnull Builder builder) {
        projectId = builder.projectId;
        repositoryId = builder.repositoryId;
        // The id is computed once here; this is safe because both fields it reads are final and
        // already assigned.
        id = toString();
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * A scope is global only when both ids are at most 0. A positive repository id with projectId
     * 0 is still a repository scope, because isProject needs repositoryId at most 0.
     */
    public boolean isGlobal() {
        return repositoryId <= 0 && projectId <= 0;
    }

    public boolean isProject() {
        return !isGlobal() && repositoryId <= 0;
    }

    public boolean isRepository() {
        return !isGlobal() && !isProject();
    }

    public int getRepositoryId() {
        return repositoryId;
    }

    public int getProjectId() {
        return projectId;
    }

    @Nonnull
    public SgSettingsType getSettingsType() {
        if (isRepository()) {
            return SgMirrorOption.REPOSITORY;
        } else if (isProject()) {
            return SgMirrorOption.PROJECT;
        } else {
            return SgMirrorOption.GLOBAL;
        }
    }

    @Override
    @Nullable
    public SgMirrorScope parent() {
        if (isGlobal()) {
            return null;
        } else if (isProject()) {
            return global();
        } else if (isRepository()) {
            // The parent of a repository scope is a new project scope. It equals any other scope
            // with the same project id, because equality compares ids only.
            return forProjectId(getProjectId());
        } else {
            return null;
        }
    }

    /**
     * A global scope includes every SgMirrorScope. A project scope includes itself and all
     * repositories with its project id. A repository scope includes only scopes with both ids
     * equal. Instances of other classes, subclasses included, are rejected.
     */
    @Override
    public boolean includes(@Nullable SgTaskScope other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        } else {
            final SgMirrorScope that = (SgMirrorScope) other;
            if (isGlobal()) {
                return true;
            } else if (isProject()) {
                return that.projectId == projectId;
            } else if (isRepository()) {
                return that.projectId == projectId && that.repositoryId == repositoryId;
            } else {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        if (isGlobal()) {
            return "G";
        } else if (isProject()) {
            return "P" + SEPARATOR + projectId;
        } else {
            return "R" + SEPARATOR + projectId + SEPARATOR + repositoryId;
        }
    }

    /**
     * Equality uses both ids, matching hashCode. For example, project 5 with repository 12 hashes
     * to 31*12+5 = 377.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SgMirrorScope that = (SgMirrorScope) o;

        return repositoryId == that.repositoryId && projectId == that.projectId;

    }

    @Override
    public int hashCode() {
        int result = repositoryId;
        result = 31 * result + projectId;
        return result;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the builder so calls can be chained. Ids left unset stay 0, which counts as
     * absent.
     */
    public static class Builder {
        private int repositoryId;
        private int projectId;

        public Builder() {
        }

        @Nonnull
        public Builder setRepositoryId(int repositoryId) {
            this.repositoryId = repositoryId;
            return this;
        }

        @Nonnull
        public Builder setProjectId(int projectId) {
            this.projectId = projectId;
            return this;
        }

        @Nonnull
        public SgMirrorScope build() {
            return new SgMirrorScope(this);
        }
    }
}
