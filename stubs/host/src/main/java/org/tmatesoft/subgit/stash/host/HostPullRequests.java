// Stand-in host service: pull requests within one repository, kept in memory; merging publishes the host's events.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.stash.event.pull.PullRequestMergedEvent;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestRef;
import com.atlassian.stash.pull.PullRequestSearchRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.pull.PullRequestState;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.scm.git.event.GitPullRequestMergeRequestedEvent;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ThreeWayMerger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostPullRequests implements PullRequestService {
    private final HostRepositories repositories;
    private final EventPublisher eventPublisher;
    private final List<HostPullRequest> pullRequests = new CopyOnWriteArrayList<HostPullRequest>();

    public HostPullRequests(HostRepositories repositories, EventPublisher eventPublisher) {
        this.repositories = repositories;
        this.eventPublisher = eventPublisher;
    }

    public PullRequest getById(int repositoryId, long pullRequestId) {
        for (HostPullRequest pullRequest : pullRequests) {
            if (pullRequest.repository.getId() == repositoryId && pullRequest.id == pullRequestId) {
                return pullRequest;
            }
        }
        return null;
    }

    public Page<PullRequest> search(PullRequestSearchRequest request, PageRequest pageRequest) {
        List<PullRequest> found = new ArrayList<PullRequest>();
        for (HostPullRequest pullRequest : pullRequests) {
            if ((request.getToRepositoryId() == null || request.getToRepositoryId().equals(pullRequest.repository.getId()))
                    && (request.getFromRepositoryId() == null || request.getFromRepositoryId().equals(pullRequest.repository.getId()))
                    && (request.getFromBranchId() == null || request.getFromBranchId().equals(pullRequest.fromRef))
                    && (request.getToBranchId() == null || request.getToBranchId().equals(pullRequest.toRef))
                    && (request.getState() == null || request.getState() == pullRequest.state)) {
                found.add(pullRequest);
            }
        }
        return HostPage.of(found, pageRequest);
    }

    /**
     * Opens a pull request from one branch to another of the same repository.
     */
    public synchronized PullRequest create(Repository repository, String fromBranch, String toBranch) {
        // Ids come from one counter over every repository, so the first pull request of a second
        // repository gets id 2, while Stash numbers pull requests per target repository; nor is a
        // second open pull request for the same branches rejected, as Stash does.
        HostPullRequest pullRequest = new HostPullRequest(pullRequests.size() + 1, repository,
                Constants.R_HEADS + fromBranch, Constants.R_HEADS + toBranch);
        pullRequests.add(pullRequest);
        return pullRequest;
    }

    /**
     * Writes the merge commit (no fast-forward), publishes the merge request, and unless a listener
     * cancels it moves the target branch and publishes the merge. Throws with the cancel message.
     */
    public synchronized void merge(PullRequest request) throws IOException {
        HostPullRequest pullRequest = (HostPullRequest) request;
        if (pullRequest.state != PullRequestState.OPEN) {
            throw new IOException("Pull request " + pullRequest.id + " is not open");
        }
        try (org.eclipse.jgit.lib.Repository git = repositories.open(pullRequest.repository);
             ObjectInserter inserter = git.newObjectInserter()) {
            ObjectId to = git.resolve(pullRequest.toRef);
            ObjectId from = git.resolve(pullRequest.fromRef);
            ThreeWayMerger merger = MergeStrategy.RECURSIVE.newMerger(git, true);
            if (to == null || from == null || !merger.merge(to, from)) {
                throw new IOException("Pull request " + pullRequest.id + " cannot be merged");
            }
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(merger.getResultTreeId());
            commit.setParentIds(to, from);
            PersonIdent ident = new PersonIdent("Stand-in host", "host@localhost");
            // A fixed identity writes the merge commit, where Stash records the user who merges.
            commit.setAuthor(ident);
            commit.setCommitter(ident);
            commit.setMessage("Merge pull request #" + pullRequest.id + "\n");
            ObjectId mergeId = inserter.insert(commit);
            inserter.flush();

            GitPullRequestMergeRequestedEvent event = new GitPullRequestMergeRequestedEvent(pullRequest.repository, pullRequest, mergeId.name());
            eventPublisher.publish(event);
            HostRepositories.checkNotCancelled(event.getCancelMessages());
            HostRepositories.updateRef(git, pullRequest.toRef, mergeId);
            pullRequest.state = PullRequestState.MERGED;
            eventPublisher.publish(new PullRequestMergedEvent(pullRequest.repository,
                    Collections.<RefChange>singletonList(new HostRefChange(pullRequest.toRef, to, mergeId))));
        }
    }

    private class HostPullRequest implements PullRequest {
        private final long id;
        private final Repository repository;
        private final String fromRef;
        private final String toRef;
        private volatile PullRequestState state = PullRequestState.OPEN;

        HostPullRequest(long id, Repository repository, String fromRef, String toRef) {
            this.id = id;
            this.repository = repository;
            this.fromRef = fromRef;
            this.toRef = toRef;
        }

        public Long getId() {
            return id;
        }

        public PullRequestRef getToRef() {
            return new PullRequestRef() {
                public String getId() {
                    return toRef;
                }

                public String getDisplayId() {
                    return toRef.substring(Constants.R_HEADS.length());
                }

                public String getLatestChangeset() {
                    try (org.eclipse.jgit.lib.Repository git = repositories.open(repository)) {
                        ObjectId head = git.resolve(toRef);
                        return head == null ? null : head.name();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                public Repository getRepository() {
                    return repository;
                }
            };
        }
    }
}
