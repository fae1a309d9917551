// Stand-in host service: projects and repositories backed by bare Git repositories in the data folder.
package org.tmatesoft.subgit.stash.host;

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
 * Ids are given in order of discovery and creation.
 */
public class HostRepositories implements RepositoryService, RepositoryMetadataService, ApplicationPropertiesService {
    private final File homeDir;
    private final List<HostProject> projects = new CopyOnWriteArrayList<HostProject>();
    private final List<HostRepository> repositories = new CopyOnWriteArrayList<HostRepository>();
    private final ProjectService projectService = new Projects();

    public HostRepositories(File homeDir) {
        this.homeDir = homeDir;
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
        return add(projectKey, slug);
    }

    private synchronized HostRepository add(String projectKey, String slug) {
        HostProject project = (HostProject) projectService.getByKey(projectKey);
        if (project == null) {
            project = new HostProject(projects.size() + 1, projectKey);
            projects.add(project);
        }
        HostRepository repository = new HostRepository(repositories.size() + 1, slug, project);
        repositories.add(repository);
        return repository;
    }

    public Repository getById(int id) {
        return id >= 1 && id <= repositories.size() ? repositories.get(id - 1) : null;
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

    public File getRepositoryDir(Repository repository) {
        return new File(new File(getRepositoriesRoot(), repository.getProject().getKey()), repository.getSlug());
    }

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
            return id >= 1 && id <= projects.size() ? projects.get(id - 1) : null;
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
