package org.tmatesoft.subgit.stash.web;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.tmatesoft.subgit.stash.web.model.SgRepositoryInfo;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps per-repository installation records in Active Objects, keyed by REPOSITORY_ID.
 */
public class SgRepositoryInfoStorage {

    private final ActiveObjects ao;

    public SgRepositoryInfoStorage(ActiveObjects ao) {
        this.ao = checkNotNull(ao);
    }

    /**
     * Records the repository as installed, unless it is recorded already.
     * @param repositoryId ID of repository in Stash
     */
    public void storeRepository(Integer repositoryId) {
        checkNotNull(repositoryId, "Repository ID must not be null");

        int count = getRepositoriesCount(repositoryId);
        // A record is created only when none exists, so repeated calls keep the first INSTALLED
        // date.
        if (count < 1) {
            ao.create(SgRepositoryInfo.class,
                    new DBParam("REPOSITORY_ID", repositoryId),
                    new DBParam("INSTALLED", new Date()));
        }
    }

    private int getRepositoriesCount(Integer repositoryId) {
        return ao.count(SgRepositoryInfo.class, Query.select().where("REPOSITORY_ID = ?",
                repositoryId));
    }

    /**
     * Checks whether the repository is recorded as installed.
     * @param repositoryId ID of repository in Stash
     * @return true, if current repository has SubGit installed
     */
    public boolean isInstalled(Integer repositoryId) {
        // Any number of matching records counts as installed.
        return getRepositoriesCount(repositoryId) > 0;
    }

    /**
     * Lists all SubGit-installed repositories.
     * @return list of repositories, implemented via SubGit
     */
    public List<SgRepositoryInfo> listRepositories() {
        // Returns every record in no set order. The list is fixed-size, so add or remove throws.
        return Arrays.asList(ao.find(SgRepositoryInfo.class));
    }

    /**
     * Removes the installation records of the repository.
     * @param repositoryId ID of repository in Stash
     */
    public void deleteRepository(Integer repositoryId) {
        checkNotNull(repositoryId, "Repository ID must not be null");
        // Removes every record with this id, duplicates included.
        ao.delete(ao.find(SgRepositoryInfo.class,
                Query.select().where("REPOSITORY_ID = ?", repositoryId)));
    }

}
