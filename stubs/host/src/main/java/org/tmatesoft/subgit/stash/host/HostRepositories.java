// Stand-in host service: projects and repositories backed by bare Git repositories in the data folder.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.stash.event.ProjectDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryDeletedEvent;
import com.atlassian.stash.event.RepositoryDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryModifiedEvent;
import com.atlassian.stash.event.branch.BranchCreatedEvent;
import com.atlassian.stash.event.branch.BranchDeletedEvent;
import com.atlassian.stash.i18n.KeyedMessage;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.repository.Ref;
import com.atlassian.stash.repository.RefOrder;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryBranchesRequest;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Repository KEY/slug lives in &lt;home&gt;/data/repositories/KEY/slug; the ones there are found at start.
 * Ids are given in order of discovery and creation. Deleting, moving and branch changes publish the host's events.
 */
public class HostRepositories implements RepositoryService, RepositoryMetadataService, ApplicationPropertiesService {
    private final File homeDir;
    private final EventPublisher eventPublisher;
    private final List<HostProject> projects = new CopyOnWriteArrayList<HostProject>();
    private final List<HostRepository> repositories = new CopyOnWriteArrayList<HostRepository>();
    private final ProjectService projectService = new Projects();
    /**
     * Ids are not stored: they follow the sorted folder order at each start, so a repository's id
     * can differ after a restart when folders were added or removed, unlike Stash, which keeps ids
     * in its database.
     */
    private int lastRepositoryId;
    private int lastProjectId;

    public HostRepositories(File homeDir, EventPublisher eventPublisher) {
        this.homeDir = homeDir;
        this.eventPublisher = eventPublisher;
        File[] projectDirs = getRepositoriesRoot().listFiles();
        if (projectDirs != null) {
            Arrays.sort(projectDirs);
            for (File projectDir : projectDirs) {
                String[] slugs = projectDir.list();
                if (slugs != null) {
                    Arrays.sort(slugs);
                    for (String slug : slugs) {
                        if (new File(projectDir, slug).isDirectory()) {
                            add(projectDir.getName(), slug);
                        }
                    }
                }
            }
        }
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    /**
     * Creates an empty bare repository (and its project if new).
     */
    public synchronized Repository createRepository(String projectKey, String slug) throws IOException {
        if (getBySlug(projectKey, slug) != null) {
            throw new IOException("Repository " + projectKey + "/" + slug + " exists already");
        }
        try {
            Git.init().setBare(true).setDirectory(new File(new File(getRepositoriesRoot(), projectKey), slug)).call().close();
        } catch (GitAPIException e) {
            throw new IOException(e);
        }
        // No creation event is published, while Stash publishes RepositoryCreatedEvent.
        return add(projectKey, slug);
    }

    private synchronized HostRepository add(String projectKey, String slug) {
        HostProject project = project(projectKey);
        HostRepository repository = new HostRepository(++lastRepositoryId, slug, project);
        repositories.add(repository);
        return repository;
    }

    /**
     * Publishes the deletion request; unless a listener cancels it, deletes the repository and
     * publishes the deletion. Throws with the cancel messages.
     */
    public synchronized void delete(Repository repository) throws IOException {
        RepositoryDeletionRequestedEvent request = new RepositoryDeletionRequestedEvent(repository);
        eventPublisher.publish(request);
        checkNotCancelled(request.getCancelMessages());
        File dir = getRepositoryDir(repository);
        repositories.remove(repository);
        org.eclipse.jgit.util.FileUtils.delete(dir, org.eclipse.jgit.util.FileUtils.RECURSIVE);
        eventPublisher.publish(new RepositoryDeletedEvent(repository));
    }

    /**
     * Deletes a project that holds no repository, after the deletion request event.
     */
    public synchronized void deleteProject(Project project) throws IOException {
        if (findByProjectKey(project.getKey(), new com.atlassian.stash.util.PageRequestImpl(0, 1)).getSize() > 0) {
            throw new IOException("Project " + project.getKey() + " still has repositories");
        }
        ProjectDeletionRequestedEvent request = new ProjectDeletionRequestedEvent(project);
        eventPublisher.publish(request);
        checkNotCancelled(request.getCancelMessages());
        // Only the request event is published; Stash also publishes ProjectDeletedEvent once the
        // project is gone.
        projects.remove(project);
        new File(getRepositoriesRoot(), project.getKey()).delete();
    }

    /**
     * Moves the repository (same id and slug) to another project and publishes the modification.
     */
    public synchronized Repository move(Repository repository, String projectKey) throws IOException {
        File from = getRepositoryDir(repository);
        HostRepository moved = new HostRepository(repository.getId(), repository.getSlug(), project(projectKey));
        File to = getRepositoryDir(moved);
        to.getParentFile().mkdirs();
        if (getBySlug(projectKey, repository.getSlug()) != null || !from.renameTo(to)) {
            throw new IOException("Cannot move " + from + " to " + to);
        }
        repositories.set(repositories.indexOf(repository), moved);
        eventPublisher.publish(new RepositoryModifiedEvent(repository, moved));
        return moved;
    }

    /**
     * Creates refs/heads/NAME at the commit of startPoint (a ref or a hash).
     */
    public void createBranch(Repository repository, String name, String startPoint) throws IOException {
        try (org.eclipse.jgit.lib.Repository git = open(repository)) {
            ObjectId commit = git.resolve(startPoint);
            if (commit == null) {
                throw new IOException("No commit " + startPoint);
            }
            updateRef(git, Constants.R_HEADS + name, commit);
            eventPublisher.publish(new BranchCreatedEvent(repository, new HostRefChange(Constants.R_HEADS + name, null, commit)));
        }
    }

    public void deleteBranch(Repository repository, String name) throws IOException {
        try (org.eclipse.jgit.lib.Repository git = open(repository)) {
            ObjectId old = git.resolve(Constants.R_HEADS + name);
            if (old == null) {
                throw new IOException("No branch " + name);
            }
            updateRef(git, Constants.R_HEADS + name, null);
            eventPublisher.publish(new BranchDeletedEvent(repository, new HostRefChange(Constants.R_HEADS + name, old, null)));
        }
    }

    org.eclipse.jgit.lib.Repository open(Repository repository) throws IOException {
        return new FileRepositoryBuilder().setGitDir(getRepositoryDir(repository)).setMustExist(true).build();
    }

    /**
     * Sets the ref to the commit, or deletes it when the commit is null.
     */
    static void updateRef(org.eclipse.jgit.lib.Repository git, String refName, ObjectId commit) throws IOException {
        RefUpdate update = git.updateRef(refName);
        update.setForceUpdate(true);
        RefUpdate.Result result;
        if (commit == null) {
            result = update.delete();
        } else {
            update.setNewObjectId(commit);
            result = update.update();
        }
        if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE || result == RefUpdate.Result.REJECTED) {
            throw new IOException("Cannot update " + refName + ": " + result);
        }
    }

    static void checkNotCancelled(List<KeyedMessage> cancelMessages) throws IOException {
        if (!cancelMessages.isEmpty()) {
            throw new IOException("Cancelled: " + cancelMessages.get(0).getLocalisedMessage());
        }
    }

    public Repository getById(int id) {
        for (HostRepository repository : repositories) {
            if (repository.getId() == id) {
                return repository;
            }
        }
        return null;
    }

    private HostProject project(String projectKey) {
        HostProject project = (HostProject) projectService.getByKey(projectKey);
        if (project == null) {
            project = new HostProject(++lastProjectId, projectKey);
            projects.add(project);
        }
        return project;
    }

    public Repository getBySlug(String projectKey, String slug) {
        for (HostRepository repository : repositories) {
            if (repository.getProject().getKey().equalsIgnoreCase(projectKey) && repository.getSlug().equalsIgnoreCase(slug)) {
                return repository;
            }
        }
        return null;
    }

    public Page<? extends Repository> findAll(PageRequest pageRequest) {
        return HostPage.of(repositories, pageRequest);
    }

    public Page<? extends Repository> findByProjectKey(String projectKey, PageRequest pageRequest) {
        List<HostRepository> result = new ArrayList<HostRepository>();
        for (HostRepository repository : repositories) {
            if (repository.getProject().getKey().equalsIgnoreCase(projectKey)) {
                result.add(repository);
            }
        }
        return HostPage.of(result, pageRequest);
    }

    public boolean isEmpty(Repository repository) {
        return listRefs(repository, Constants.R_REFS).isEmpty();
    }

    public Page<? extends Ref> getBranches(RepositoryBranchesRequest request, PageRequest pageRequest) {
        return HostPage.of(listRefs(request.getRepository(), Constants.R_HEADS), pageRequest);
    }

    /**
     * The orderBy argument is ignored and tags always come alphabetically by full ref name, while
     * Stash sorts by the RefOrder given.
     */
    public Page<? extends Ref> getTags(Repository repository, PageRequest pageRequest, String filterText, RefOrder orderBy) {
        List<Ref> tags = new ArrayList<Ref>();
        for (Ref tag : listRefs(repository, Constants.R_TAGS)) {
            if (filterText == null || tag.getId().contains(filterText)) {
                tags.add(tag);
            }
        }
        return HostPage.of(tags, pageRequest);
    }

    /**
     * Refs under the prefix, by full name in alphabetical order.
     */
    private List<Ref> listRefs(Repository repository, String prefix) {
        List<Ref> refs = new ArrayList<Ref>();
        try (org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(getRepositoryDir(repository)).setMustExist(true).build()) {
            for (final String name : new java.util.TreeSet<String>(git.getRefDatabase().getRefs(prefix).keySet())) {
                refs.add(new Ref() {
                    public String getId() {
                        return prefix + name;
                    }
                });
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read refs of " + getRepositoryDir(repository), e);
        }
        return refs;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getDataDir() {
        return new File(homeDir, "data");
    }

    public File getTempDir() {
        return new File(homeDir, "tmp");
    }

    /**
     * Stash keeps a repository in data/repositories under its numeric id; here the folder is
     * KEY/slug, so move renames folders and the id plays no part in the path.
     */
    public File getRepositoryDir(Repository repository) {
        return new File(new File(getRepositoriesRoot(), repository.getProject().getKey()), repository.getSlug());
    }

    /**
     * A fixed name, where Stash returns the display name set for the instance.
     */
    public String getDisplayName() {
        return "Stand-in host";
    }

    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    private File getRepositoriesRoot() {
        return new File(getDataDir(), "repositories");
    }

    private class Projects implements ProjectService {
        public Project getByKey(String key) {
            for (HostProject project : projects) {
                if (project.getKey().equalsIgnoreCase(key)) {
                    return project;
                }
            }
            return null;
        }

        public Project getById(int id) {
            for (HostProject project : projects) {
                if (project.getId() == id) {
                    return project;
                }
            }
            return null;
        }

        public Page<? extends Project> findAll(PageRequest pageRequest) {
            return HostPage.of(projects, pageRequest);
        }
    }

    public static class HostProject implements Project {
        private final int id;
        private final String key;

        HostProject(int id, String key) {
            this.id = id;
            this.key = key;
        }

        public Integer getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        /**
         * The name is the key here; in Stash a project's name and key are separate values.
         */
        public String getName() {
            return key;
        }
    }

    public static class HostRepository implements Repository {
        private final int id;
        private final String slug;
        private final Project project;

        HostRepository(int id, String slug, Project project) {
            this.id = id;
            this.slug = slug;
            this.project = project;
        }

        public Integer getId() {
            return id;
        }

        /**
         * The name is the slug here; in Stash the slug is derived from a separate repository name
         * that may differ from it.
         */
        public String getName() {
            return slug;
        }

        public String getSlug() {
            return slug;
        }

        public Project getProject() {
            return project;
        }
    }
}
