package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.errors.GitException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class GitRefDatabase extends RefDatabase {

    /**
     * These refs are always listed, because getRef never returns null, even when the ref does not
     * exist.
     */
    private static final String[] ADDITIONAL_REFS = new String[]{Constants.MERGE_HEAD, Constants.FETCH_HEAD, Constants.ORIG_HEAD, Constants.CHERRY_PICK_HEAD};
    private final GitCommandRunner executor;
    private final Repository repository;

    public GitRefDatabase(GitCommandRunner executor, Repository repository) {
        this.executor = executor;
        this.repository = repository;
    }

    @Override
    public void create() {
    }

    @Override
    public void close() {

    }

    /**
     * Reports a conflict when for-each-ref lists some other ref whose name starts with the
     * given name, or when an existing ref equals a parent path of the given name. An exact match
     * is not a conflict.
     */
    @Override
    public boolean isNameConflicting(String name) {
        int lastSlash = name.lastIndexOf('/');
        while (lastSlash > 0) {
            String parent = name.substring(0, lastSlash);
            if (getRefs(parent).containsKey("")) {
                // an existing ref lies above this name
                return true;
            }
            lastSlash = name.lastIndexOf('/', lastSlash - 1);
        }
        Map<String,Ref> allRefs = getRefs(name);
        for (Map.Entry<String, Ref> refEntry:allRefs.entrySet()) {
            String ref = name + refEntry.getKey();
            if (ref.equals(name)) {
                // do not detect a name as conflicting if it equals ref from repository
                continue;
            }
            if (ref.startsWith(name)) {
                // another ref lies below this name
                return true;
            }
        }
        return false;
    }

    @Override
    public RefUpdate newUpdate(String name, boolean detach) {
        // The ref is unresolved, so creating the update starts no process.
        return new GitRefUpdate(executor, repository, getRef(name),detach);
    }

    @Override
    public RefRename newRename(String fromName, String toName) {
        RefUpdate newRefUpdate = newUpdate(fromName, false);
        RefUpdate tempRefUpdate = newUpdate(toName, false);
        return new GitRefRename(newRefUpdate, tempRefUpdate);
    }

    @Override
    public Ref getRef(String name) {
        // The ref is created unresolved (!), so we cannot distinguish between 'ref not found'
        // and 'ref exists, but unresolved' at this stage. Therefore, we delay resolving refs until
        // methods like getObjectId() are invoked.
        // we always return GitRef instance, even for not-exists branch names
        return new GitRef(executor, name);
    }

    /**
     * An empty prefix lists every ref. Each line has the form "<sha> <type>\t<name>", and only the
     * name after the tab is kept. Empty output gives an empty map.
     */
    @Override
    public Map<String, Ref> getRefs(String prefix) {
        List<String> command = new ArrayList<String>();
        command.add("for-each-ref");
        if (prefix.length() > 0) {
            command.add(prefix);
        }
        try {
            byte[] rawBytes = executor.execute(command, null, null);
            String rawResult = new String(rawBytes).trim();
            Map<String, Ref> refs = new HashMap<String, Ref>();
            if (rawResult.length() > 0) {
                String[] lines = rawResult.split("\n");
                for (String line : lines) {
                    // TODO: read sha1 (line[0]) and store in ref
                    String refName = line.split("\t")[1];
                    refs.put(refName.substring(prefix.length()), new GitRef(executor, refName));
                }
            }
            return refs;
        } catch (GitException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public List<Ref> getAdditionalRefs() {
        List<Ref> result = new LinkedList<Ref>();
        for (String refName:ADDITIONAL_REFS) {
            Ref ref = getRef(refName);
            if (ref != null) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Refs are returned as is; GitRef.isPeeled is always true.
     */
    @Override
    public Ref peel(Ref ref) {
        return ref;
    }
}
