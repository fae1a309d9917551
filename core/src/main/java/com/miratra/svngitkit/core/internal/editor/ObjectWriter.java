/*
 * Writes Git blobs, trees, commits and tags into a JGit repository through one ObjectInserter
 * obtained at construction, and computes object ids without storing anything. Each insert method
 * inserts, flushes and then closes the inserter in a finally block, whether or not the insert
 * succeeded. computeObjectId closes the inserter the same way. insertFile opens the file, hands
 * its length and stream to insertBlobStream, and closes the stream itself.
 */
package com.miratra.svngitkit.core.internal.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.ResourceUtil;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;

public class ObjectWriter {
    private final ObjectInserter inserter;

    public ObjectWriter(final Repository repository) throws CoreException {
        try {
            this.inserter = repository.newObjectInserter();
        } catch (Exception e) {
            // Any failure while creating the inserter is rethrown as CoreException, and only the
            // original message is passed on, not the exception.
            throw new CoreException(e.getMessage());
        }
    }

    public ObjectId insertBlob(final byte[] data) throws IOException {
        try {
            final ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, data);
            // Flushing makes the inserted object readable from the repository before its id is
            // returned.
            inserter.flush();
            return objectId;
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }

    public ObjectId insertFile(final File file) throws IOException {
        InputStream stream = new FileInputStream(file);
        try {
            // file.length() is read once, before streaming, and tells the inserter how many bytes
            // to take from the stream.
            return insertBlobStream(file.length(), stream);
        }
        finally {
            // The file stream is closed here even if insertion fails; the inserter itself is
            // closed separately inside insertBlobStream.
            stream.close();
        }
    }

    public ObjectId insertBlobStream(final long size, final InputStream in) throws IOException {
        try {
            final ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, size, in);
            inserter.flush();
            return objectId;
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }

    public ObjectId insertTree(final byte[] data) throws IOException {
        try {
            final ObjectId objectId = inserter.insert(Constants.OBJ_TREE, data);
            inserter.flush();
            return objectId;
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }

    public ObjectId insertCommit(final CommitBuilder commit) throws IOException {
        try {
            // The inserter serializes the CommitBuilder and stores it as a commit object; the
            // returned id is that of the serialized form.
            final ObjectId objectId = inserter.insert(commit);
            inserter.flush();
            return objectId;
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }

    public ObjectId insertTag(final TagBuilder tag) throws IOException {
        try {
            final ObjectId objectId = inserter.insert(tag);
            inserter.flush();
            return objectId;
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }

    /**
     * The blob id is derived from the length and the stream contents, and nothing is written to
     * the repository.
     */
    public ObjectId computeBlobId(final long length, final InputStream in) throws IOException {
        return computeObjectId(Constants.OBJ_BLOB, length, in);
    }

    public ObjectId computeObjectId(final int objectType, final long length, final InputStream in) throws IOException {
        try {
            // idFor hashes the typed object header together with the bytes read from the stream;
            // no object is stored, so no flush is needed.
            return inserter.idFor(objectType, length, in);
        }
        finally {
            ResourceUtil.close(inserter);
        }
    }
}
