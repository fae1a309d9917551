/*
 * Serves JGit object reads by running git commands. resolve lists the full ids that match an
 * abbreviated id via rev-parse. open runs cat-file up to three times: first for the type, then for
 * the size of blobs, then for the content. Blobs of LARGE_OBJECT_SIZE bytes or more are streamed,
 * and every other object is loaded into memory. The reader holds only the executor, caches
 * nothing, and has nothing to release on close.
 */
package com.miratra.svngitkit.core.git;

import com.miratra.svngitkit.core.errors.GitException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;

public class GitObjectReader extends ObjectReader {

    /**
     * Threshold in bytes, 10,485,760. It is public, static and not final, so it can be changed for
     * all readers.
     */
    public static long LARGE_OBJECT_SIZE = 10 * 1024 * 1024; // 10Mb

    private final GitCommandRunner executor;

    public GitObjectReader(GitCommandRunner executor) {
        this.executor = executor;
    }

    @Override
    public ObjectReader newReader() {
        // The new reader shares the same executor, and therefore the same repository and
        // alternates.
        return new GitObjectReader(executor);
    }

    @Override
    public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("rev-parse");
        command.add("--no-flags");
        command.add("--disambiguate=" + id.name());
        try {
            byte[] rawResult = executor.execute(command, null, null);
            // Each non-blank line is parsed as a full object id, and blank or whitespace-only
            // lines are skipped.
            String[] resultLines = new String(rawResult).split("\n");
            List<ObjectId> results = new ArrayList<ObjectId>();
            for (String line : resultLines) {
                String oid = line.trim();
                if (oid.length() != 0) {
                    results.add(ObjectId.parse(oid));
                }
            }
            return results;
        } catch (GitException ioe) {
            // A command failure becomes an IOException, matching the exceptions JGit's reader
            // methods declare.
            throw new IOException(ioe);
        }
    }

    @Override
    public ObjectLoader open(AnyObjectId aobj, int typeHint) throws IOException {
        List<String> command = new ArrayList<String>();
        int type;
        command.add("cat-file");
        command.add("-t");
        command.add(aobj.name());
        try {
            byte[] rawResult = executor.execute(command, null, null);
            // The trimmed output of "cat-file -t" selects the JGit type constant. Any other type
            // name throws UnsupportedOperationException.
            String strType = new String(rawResult).trim();
            if ("blob".equals(strType)) {
                type = Constants.OBJ_BLOB;
            } else if ("commit".equals(strType)) {
                type = Constants.OBJ_COMMIT;
            } else if ("tag".equals(strType)) {
                type = Constants.OBJ_TAG;
            } else if ("tree".equals(strType)) {
                type = Constants.OBJ_TREE;
            } else {
                // TODO support for unknown
                throw new UnsupportedOperationException("TODO: unsupported object type: " + strType);
            }
        } catch (GitException ioe) {
            throw new IOException(ioe);
        }
        // Stays -1 for non-blobs, which only blobs need, since the size check below applies to
        // blobs alone.
        long objSize = -1;
        if (type == Constants.OBJ_BLOB) {
            command.clear();
            command.add("cat-file");
            command.add("-s");
            command.add(aobj.name());
            try {
                byte[] rawResult = executor.execute(command, null, null);
                objSize = Long.parseLong(new String(rawResult).trim());
            } catch (GitException ioe) {
                throw new IOException(ioe);
            }
        }

        command.clear();
        command.add("cat-file");
        command.add(GitObjectDatabase.typeString(type));
        command.add(aobj.name());
        // For example, a 5 MB blob is read into memory, while a 12 MB blob is streamed with its
        // size known in advance. A blob of exactly 10,485,760 bytes is streamed.
        if (objSize < LARGE_OBJECT_SIZE || type != Constants.OBJ_BLOB) {
                try {
                    byte[] rawResult = executor.execute(command, null, null);
                    return new GitSmallObjectLoader(rawResult, type);
                } catch (GitException ioe) {
                    throw new IOException(ioe);
                }
        } else {
                try {
                    InputStream stream = executor.executeStreaming(command, null, null);
                    return new GitLargeObjectLoader(stream, type, objSize);
                } catch (GitException ioe) {
                    throw new IOException(ioe);
                }
        }
    }

    @Override
    public Set<ObjectId> getShallowCommits() throws IOException {
        // TODO shallow commits ignored
        return Collections.emptySet();
    }

    @Override
    public void close() {

    }

}
