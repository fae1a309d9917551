/*
 * Represents a ref by name only and asks git on every call. symbolic-ref -q decides whether the
 * ref is symbolic and what it points to. rev-parse --verify -q gives its object id, and the same
 * with ^{} gives its peeled id. Nothing is cached, so each call runs a command and reflects the
 * repository at that moment. Failures other than the expected "not symbolic" or "no such ref"
 * exits surface as RuntimeException, because Ref's methods declare no checked exceptions.
 */
package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.errors.GitCommandException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

public class GitRef implements Ref {

    private final GitCommandRunner executor;
    private final String name;

    public GitRef(GitCommandRunner executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSymbolic() {
        // A zero exit means the name is a symbolic ref. A non-zero exit, reported as
        // GitCommandException, is read as "not symbolic".
        List<String> command = new ArrayList<String>();
        command.add("symbolic-ref");
        command.add("-q");
        command.add(name);
        try {
            executor.execute(command, null, null);
            return true;
        } catch (GitCommandException ec) {
            return false;
        } catch (GitException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public Ref getLeaf() {
        // getTarget returns this only for a non-symbolic ref, and that stops the recursion. For
        // example, HEAD resolves to refs/heads/main, whose target is itself, so main is the leaf.
        Ref target = getTarget();
        return target == this ? target : target.getLeaf();
    }

    @Override
    public Ref getTarget() {
        List<String> command = new ArrayList<String>();
        command.add("symbolic-ref");
        command.add("-q");
        command.add(name);
        try {
            byte[] rawResult = executor.execute(command, null, null);
            // The trimmed output is the name of the ref pointed to, wrapped as a new unresolved
            // GitRef.
            return new GitRef(executor, new String(rawResult).trim());
        } catch (GitCommandException ec) {
            return this;
        } catch (GitException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public ObjectId getObjectId() {
        List<String> command = new ArrayList<String>();
        command.add("rev-parse");
        command.add("--verify");
        command.add("-q");
        command.add(name);
        try {
            byte[] rawResult = executor.execute(command, null, null);
            // just remove whitespaces, do not check sha is correct
            return ObjectId.parse(new String(rawResult).trim());
        } catch (GitCommandException ec) {
            // Exit code 1 is taken to mean the ref does not exist and yields null. Any other exit
            // code is rethrown.
            if (ec.getExitCode() == 1) {
                return null; // No such ref
            }
            throw new RuntimeException(ec);
        } catch (GitException ioe) {
            throw new RuntimeException(ioe);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first field of the last output line, which holds the peeled sha.
     */
    public ObjectId getPeeledObjectId() {
        List<String> command = new ArrayList<String>();
        command.add("rev-parse");
        command.add("--verify");
        command.add("-q");
        // Appending ^{} asks git to peel tags until a non-tag object is reached, so an annotated
        // tag yields the commit it points to.
        command.add(name + "^{}");
        try {
            byte[] rawResult = executor.execute(command, null, null);
            // ^{} means 'most dereferenced commit', for annotated tags pointing to commit we will get the dereferenced sha
            String[] refs = new String(rawResult).trim().split("\n");
            String lastRef = refs[refs.length - 1];
            // tag^{}
            return ObjectId.parse(lastRef.split(" ")[0]);
        } catch (GitCommandException ec) {
            if (ec.getExitCode() == 1) {
                return null; // No such ref
            }
            throw new RuntimeException(ec);
        } catch (GitException ioe) {
            throw new RuntimeException(ioe);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isPeeled() {
        // Peeling is done on demand in getPeeledObjectId, so the ref is always reported as peeled.
        return true;
    }

    public Storage getStorage() {
        // TODO this corresponds to [.git]/path/to/ref
        return Storage.NETWORK;
    }
}
