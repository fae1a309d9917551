package org.tmatesoft.subgit.stash.web.model;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Active Objects record of a repository the legacy engine installed (columns REPOSITORY_ID and
 * INSTALLED).
 */
public interface SgRepositoryInfo extends Entity {

    Integer getRepositoryId();

    void setRepositoryId(Integer repositoryId);

    Date getInstalled();

    void setInstalled(Date installed);
}
