/*
 * Performs JGit ref updates by running git. doUpdate and doDelete call update-ref, and doLink
 * calls symbolic-ref. Each adds "-m" with the reflog message when one is set. Locking is left to
 * git: tryLock always succeeds and unlock does nothing. Each operation that completes reports
 * FORCED whatever result was requested, and a command failure becomes IOException.
 */
package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.errors.GitException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class GitRefUpdate extends RefUpdate {

    private final GitCommandRunner executor;


    private final Repository repository;
    /**
     * Filled from the detach flag that GitRefDatabase.newUpdate passes.
     */
    private final boolean noDeref;

    protected GitRefUpdate(GitCommandRunner executor, Repository repository, Ref ref, boolean noDeref) {
        super(ref);
        this.executor = executor;
        this.noDeref = noDeref;
        this.repository = repository;
    }

    @Override
    protected RefDatabase getRefDatabase() {
        // A new ref database is built on each call, around the same executor and repository.
        return new GitRefDatabase(executor, repository);
    }

    @Override
    protected Repository getRepository() {
        return repository;
    }

    @Override
    protected boolean tryLock(boolean deref) throws IOException {
        // no-op
        return true;
    }

    @Override
    protected void unlock() {
        // no-op
    }

    @Override
    protected Result doUpdate(Result desiredResult) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("update-ref");

        String message = getRefLogMessage();
        // A null or empty message adds no "-m" option.
        if (message != null && message.length() > 0) {
            command.add("-m");
            command.add(message);
        }

        if (noDeref) {
            // Makes git write the named ref itself rather than the ref a symbolic ref points to.
            command.add("--no-deref");
        }

        command.add(getName());
        command.add(getNewObjectId().name());

        ObjectId expected = getExpectedOldObjectId();
        // When given, the expected old id is passed as update-ref's old-value argument, so git
        // refuses the change if the ref currently holds something else.
        if (expected != null) {
            command.add(expected.name());
        }
        try {
            executor.execute(command, null, null);
        } catch (GitException ioe) {
            throw new IOException(ioe);
        }
        // The change succeeded, but it is always reported as FORCED rather than as a fast-forward
        // or new ref.
        return Result.FORCED;
    }

    @Override
    protected Result doDelete(Result desiredResult) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("update-ref");

        String message = getRefLogMessage();
        if (message != null && message.length() > 0) {
            command.add("-m");
            command.add(message);
        }

        if (noDeref) {
            command.add("--no-deref");
        }

        // "-d" must come before the name. Any expected old id still follows the name, as in an
        // update.
        command.add("-d");
        command.add(getName());

        ObjectId expected = getExpectedOldObjectId();
        if (expected != null) {
            command.add(expected.name());
        }
        try {
            executor.execute(command, null, null);
        } catch (GitException ioe) {
            throw new IOException(ioe);
        }
        return Result.FORCED;
    }

    @Override
    protected Result doLink(String target) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("symbolic-ref");

        String message = getRefLogMessage();
        if (message != null && message.length() > 0) {
            command.add("-m");
            command.add(message);
        }

        // The named ref itself becomes symbolic, whether or not noDeref is set.
        command.add(getName());
        // For example, linking HEAD to "refs/heads/main" makes HEAD a symbolic ref to that branch.
        command.add(target);
        try {
            executor.execute(command, null, null);
        } catch (GitException ioe) {
            throw new IOException(ioe);
        }
        return Result.FORCED;
    }
}
