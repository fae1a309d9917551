/*
 * Turns the state of a Subversion mirror job, or an unusable target repository, into an SgStatus
 * holding a kind, an HTML message, the processed and total revision counts and a trailing null.
 * buildImportJobStatus is the main path: it checks the job's type first, then its submitted,
 * started and done flags in a fixed order, and picks a kind and message. Some branches return at
 * once with -1 counts, while the rest share one final constructor call that reports the job
 * state's raw counters. The NavBuilder supplies relative links placed in messages. Two cause-chain
 * walkers decide whether a failure counts as a cancellation or an authentication error.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;

import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.subgit.stash.web.admin.SgConfigureJob;
import org.tmatesoft.subgit.stash.web.admin.SgImportJob;
import org.tmatesoft.subgit.stash.web.admin.SgInstallJob;
import org.tmatesoft.subgit.stash.web.admin.SgJob;
import org.tmatesoft.subgit.stash.web.admin.SgJobState;
import org.tmatesoft.subgit.stash.web.admin.SgUninstallJob;
import org.tmatesoft.subgit.stash.web.admin.SgUpgradeJob;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsVersion;

public class SgStatusBuilder {

    private final NavBuilder navBuilder;
    
    public SgStatusBuilder(NavBuilder navBuilder) {
        this.navBuilder = navBuilder;
    }
    
    /**
     * Used when the target Git repository already has content, so there is no progress to report;
     * the message links to the project's create-repository page, and both counters are -1.
     */
    public SgStatus buildRepositoryIsNotEmptyStatus(Repository repository) {
        String repositoryName = buildRepositoryName(repository);
        String createRepositoryPath = navBuilder.project(repository.getProject()).createRepo().buildRelative();
        return new SgStatus(SgStatus.Kind.NOT_EMPTY,
                String.format("Git repository <strong>%s</strong> is not empty. <a href=\"%s\">Create</a> new Git repository to import from Subversion.",
                        repositoryName, createRepositoryPath),
                -1, -1, null
        );
    }
    
    public SgStatus buildImportJobStatus(SgJob job) {
        final Repository repository = job.getRepository();
        
        final SgStatus.Kind kind;
        final String message;
        
        final SgJobState state = job.getState();
        
        String repositoryName = buildRepositoryName(repository);
        // Read before any branch and reused in the final constructor call, so every branch that
        // does not return early reports the job's raw counters, including negative values before
        // counting has begun.
        long revision = job.getState().getLastImportedRevision();
        long total = job.getState().getTotal();
        
        // Checked first, so a deactivation is shown whatever lifecycle flags the job has, even a
        // finished one.
        if (job instanceof SgUninstallJob) {
            return new SgStatus(SgStatus.Kind.PROGRESS_UNINSTALL, "Deactivating Subversion Mirror...", -1, -1, null);
        }
        
        // Only a running upgrade gets this message with the current TsVersion; a finished upgrade
        // falls through to the done branch and is shown as the sync status.
        if (!job.isDone() && job instanceof SgUpgradeJob) {
            final TsVersion version = TsVersion.getInstance();
            return new SgStatus(SgStatus.Kind.PROGRESS_UPGRADE, "Upgrading Subversion Mirror to version " + version, -1, -1, null);
        }
        
        // Submitted but not yet started means the job is waiting in the queue.
        if (job.isSubmitted() && !job.isStarted()) {
            kind = SgStatus.Kind.PROGRESS_START;
            message = String.format("Git repository <strong>%s</strong> is scheduled for initial translation...",
                    repositoryName
            );
        } else if (job.isStarted() && !job.isDone()) {
            // A negative total or last-imported revision means counting has not started yet; a
            // configure job is described as building the authors mapping, and any other job as
            // initializing.
            if (state.getTotal() < 0 || state.getLastImportedRevision() < 0) {
                kind = job instanceof SgConfigureJob ? SgStatus.Kind.PROGRESS_AUTHORS : SgStatus.Kind.PROGRESS_START;
                if(kind == SgStatus.Kind.PROGRESS_AUTHORS) {
                    message = String.format("Building default Subversion to Git authors mapping...");
                } else {
                    message = "Initial translation from Subversion repository. Initializing...";
                }
            } else if (state.getTotal() == state.getLastImportedRevision()) {
                kind = job instanceof SgConfigureJob ? SgStatus.Kind.PROGRESS_AUTHORS : SgStatus.Kind.PROGRESS_FINISH;
                if(kind == SgStatus.Kind.PROGRESS_AUTHORS) {
                    message = String.format("Building default Subversion to Git authors mapping...");
                } else {
                    message = "Initial translation from Subversion repository. Finalizing...";
                }
            } else if (job instanceof SgConfigureJob) {
                kind = SgStatus.Kind.PROGRESS_AUTHORS;
                // Counts appear in the text only after at least one revision, e.g. importAuthors
                // reporting 120 of 500 yields "120 revisions of 500".
                if(state.getLastImportedRevision() > 0) {
                    message = String.format("Building default Subversion to Git authors mapping. <strong>%s</strong> revisions of <strong>%s</strong> has been processed.",
                            state.getLastImportedRevision(),
                            state.getTotal()
                    );
                } else {
                    message = String.format("Building default Subversion to Git authors mapping...");
                }
            } else {
                // Other running jobs get a fixed message; their progress travels only in the
                // revision and total fields of the status.
                kind = SgStatus.Kind.PROGRESS_REVISION;
                message = String.format("Initial translation from Subversion repository is in progress.");
            }
        } else if (job.isDone()) {
            // Errors are classified in order: cancellation, then authentication, then whether any
            // revision was imported. An error after some progress (last imported > 0) is reported
            // as recoverable; otherwise it is a plain error.
            if (job.getError() != null) {
                if (isCancellationError(job.getError())) {
                    kind = SgStatus.Kind.COMPLETED_CANCELLED;
                    message = String.format("Initial translation from Subversion to Git repository <strong>%s</strong> has been interrupted.",
                            repositoryName
                    );
                } else if (isAuthenticationError(job.getError())) {
                    kind = SgStatus.Kind.COMPLETED_AUTH_ERROR;
                    message = job.getError().getMessage();
                } else if (state == null || state.getLastImportedRevision() <= 0) {
                    kind = SgStatus.Kind.COMPLETED_ERROR;
                    message = job.getError().getMessage();
                } else {
                    kind = SgStatus.Kind.COMPLETED_RECOVERABLE_ERROR;
                    message = job.getError().getMessage();
                }
            } else if (state.getTotal() < 0){
                kind = SgStatus.Kind.COMPLETED_AUTHORS;
                message = String.format("Adjust or upload repository-specific authors mapping and proceed with the import.");
            } else if (job instanceof SgImportJob) {
                kind = SgStatus.Kind.COMPLETED_OK;
                
                NavBuilder.ListCommits commits = buildCommitsLink(repository);
                String commitsLink = commits.buildRelative();
                
                // Reports the Subversion URL, the total revision count and a link to the
                // repository's commit list.
                message = String.format("Import to Git repository <strong>%s</strong> from Subversion repository at <strong>%s</strong> has been completed; <strong>%s</strong> <a href=\"%s\">revisions</a> have been processed.",
                        repositoryName, job.getSettings().getUrl(), state.getTotal(), commitsLink
                );
            } else if (job instanceof SgInstallJob || job instanceof SgUpgradeJob) {
                // A finished install or upgrade returns the sync status, using the total as the
                // latest revision.
                return buildSyncStatus(repository, state.getTotal(), job.getSettings().getUrl());
            } else {
                kind = SgStatus.Kind.ERROR;
                message = "Unknown state";
            }
        } else {
            // Reached when the job is neither waiting, running nor done, for example before it has
            // been submitted.
            kind = SgStatus.Kind.PROGRESS_START;
            message = String.format("Importing from Subversion repository at <strong>%s</strong>. Unknown state...",
                    job.getSettings().getUrl()
            );
        }
        
        return new SgStatus(kind, message, revision, total, null);
    }

    /**
     * Reports an active mirror and passes latestRevision as both counters, so any progress display
     * reads as complete.
     */
    public SgStatus buildSyncStatus(Repository repository, long latestRevision, String svnURL) {
        SgStatus.Kind kind = SgStatus.Kind.PROGRESS_SYNC;
        String message = String.format("Subversion writable mirror is active.");
        return new SgStatus(kind, message, latestRevision, latestRevision, null);
    }
    
    public String buildRepositoryName(Repository repository) {
        // Produces "Project / Repository", e.g. project "Core" and repository "app" give "Core /
        // app".
        return String.format("%s / %s", repository.getProject().getName(), repository.getName());
    }

    public NavBuilder.ListCommits buildCommitsLink(Repository repository) {
        return navBuilder.repo(repository).commits();
    }

    /**
     * Walks the getCause chain looking for an SVNAuthenticationException. The visited set stops
     * the loop when a cause points back to a throwable already seen, so a cyclic chain cannot spin
     * forever.
     */
    private boolean isAuthenticationError(Throwable error) {
        Set<Throwable> stack = new HashSet<Throwable>();
        while (error != null) {
            stack.add(error);
            if (error instanceof SVNAuthenticationException) {
                return true;
            }
            error = error.getCause();
            if (error != null && stack.contains(error)) {
                break;
            }
        }
        return false;
    }
    
    /**
     * Same chain walk as the authentication check, but it matches either TsCancelException or
     * SVNCancelException at any depth.
     */
    private boolean isCancellationError(Throwable error) {
        Set<Throwable> stack = new HashSet<Throwable>();
        while (error != null) {
            stack.add(error);
            if (error instanceof TsCancelException) {
                return true;
            }
            if (error instanceof SVNCancelException) {
                return true;
            }
            error = error.getCause();
            if (error != null && stack.contains(error)) {
                break;
            }
        }
        return false;
    }
    
}
