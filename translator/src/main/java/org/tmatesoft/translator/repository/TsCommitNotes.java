/*
 * Keeps the Git notes stored under one ref in memory, lets callers read and add notes keyed by
 * commit id, and writes them back as a new notes commit. load resolves the ref and reads the tree
 * of the commit it points to into a NoteMap. insertNote only changes that map, so nothing reaches
 * the repository until write builds a tree and a commit and moves the ref. An ObjectReader and an
 * ObjectInserter are created lazily on first use and shared by every call until close releases
 * them and resets the map to empty.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsOperationsFactory;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsUpdateRef;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public class TsCommitNotes {

    private static final String ENCODING = "UTF-8";

    /**
     * The constructor starts with an empty map and the zero id, then load replaces them from the
     * ref; on failure the half-built instance is closed and a TsException is thrown.
     */
    public static TsCommitNotes load(GsOperationsFactory of, GsRef ref) throws TsException {
        return new TsCommitNotes(of, ref).load();
    }

    /**
     * Decodes note bytes as UTF-8, falling back to the platform default charset only if UTF-8 is
     * reported unsupported; null input gives null.
     */
    @Nullable
    private static String toString(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    private final GsOperationsFactory of;
    private final GsRef ref;

    /**
     * Id of the notes commit the map was read from, or of the last one written; the zero id means
     * the ref had no commit yet, and write then creates a root commit.
     */
    private GsObjectId noteMapId;
    private NoteMap noteMap;
    private ObjectReader objectReader;
    private ObjectInserter objectInserter;

    private TsCommitNotes(GsOperationsFactory of, GsRef ref) {
        this.of = of;
        this.ref = ref;
        this.noteMapId = GsObjectId.zeroId();
        this.noteMap = NoteMap.newEmptyMap();
    }

    /**
     * loaded stays false until the end of the try, so the finally block releases the reader and
     * resets the state on every exception path but not on success.
     */
    private TsCommitNotes load() throws TsException {
        boolean loaded = false;
        try {
            GsRepository repository = of.getRepository();

            noteMapId = repository.resolveRef(ref);

            // A ref that resolves to nothing yields an empty map, so the first write creates the
            // notes history from scratch.
            if (noteMapId == null) {
                noteMap = NoteMap.newEmptyMap();
                noteMapId = GsObjectId.zeroId();
            } else {
                RevCommit commit = repository.mapCommit(noteMapId);
                RevTree tree = commit.getTree();

                // A commit whose tree is absent or equals the zero id is treated as holding no
                // notes rather than read.
                if (tree == null || ObjectId.zeroId().equals(tree.copy())) {
                    noteMap = NoteMap.newEmptyMap();
                } else {
                    noteMap = NoteMap.readTree(getReader(), tree);
                }
            }

            loaded = true;
            return this;
        } catch (GsException e) {
            throw TsException.wrap(e);
        } catch (IncorrectObjectTypeException e) {
            throw TsException.wrap(e);
        } catch (CorruptObjectException e) {
            throw TsException.wrap(e);
        } catch (MissingObjectException e) {
            throw TsException.wrap(e);
        } catch (IOException e) {
            throw TsException.wrap(e);
        } finally {
            if (!loaded) {
                close();
            }
        }
    }

    /**
     * Looks up the note blob id for commitId in the in-memory map and returns its text, or null
     * when there is no entry, the blob is not in the object database, or no loader is returned.
     */
    @Nullable
    public String readNote(GsObjectId commitId) throws TsException {
        try {
            ObjectId noteId = noteMap.get(commitId.toObjectId());

            if (noteId == null || !getReader().has(noteId)) {
                return null;
            }

            ObjectLoader loader = getReader().open(noteId);

            if (loader == null) {
                return null;
            }

            // Integer.MAX_VALUE lifts the size limit, so the whole blob is loaded into memory
            // regardless of size.
            return toString(loader.getCachedBytes(Integer.MAX_VALUE));
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Stores message as a blob through the shared inserter and maps commitId to it, replacing any
     * earlier note for that commit; the ref itself is untouched until write.
     */
    public void insertNote(GsObjectId commitId, @NotNull String message) throws TsException {
        try {
            noteMap.set(commitId.toObjectId(), message, getInserter());
        } catch (IOException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Persists the map: its tree becomes a new commit whose author and committer are both author,
     * and ref is moved to that commit, with author and message passed along to the ref update.
     */
    public void write(@NotNull PersonIdent author, @NotNull String message) throws TsException {
        try {
            GsRepository repository = of.getRepository();
            ObjectInserter inserter = getInserter();

            ObjectId newTreeId = noteMap.writeTree(inserter);

            CommitBuilder commitBuilder = new CommitBuilder();

            commitBuilder.setAuthor(author);
            commitBuilder.setCommitter(author);
            commitBuilder.setTreeId(newTreeId);
            commitBuilder.setEncoding(ENCODING);
            commitBuilder.setMessage(message);

            // Only a non-zero id gets a parent, so the first write after loading a missing ref
            // makes a root commit and later writes chain on the one before.
            if (!noteMapId.equals(GsObjectId.zeroId())) {
                commitBuilder.setParentId(noteMapId.toObjectId());
            }

            GsObjectId newCommit = repository.commit(commitBuilder);

            GsUpdateRef.setRefToCommit(repository, ref, newCommit, true, author, message);
            // Recording the new id is what makes a second write on this instance take the first
            // one as parent instead of the commit originally loaded.
            noteMapId = newCommit;
        } catch (IOException e) {
            throw TsException.wrap(e);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Created on first use and reused by load and readNote until close releases it.
     */
    private ObjectReader getReader() {
        if (objectReader == null) {
            objectReader = of.getRepository().getGitRepository().newObjectReader();
        }

        return objectReader;
    }

    /**
     * Same lazy scheme as getReader; only creating the inserter is wrapped, since it can fail on
     * an illegal configuration value.
     */
    private ObjectInserter getInserter() throws TsException {
        if (objectInserter == null) {
            try {
                objectInserter = of.getRepository().getGitRepository().newObjectInserter();
            } catch (ConfigIllegalValueException e) {
                throw TsException.wrap(e);
            }
        }

        return objectInserter;
    }

    /**
     * Returns the map and id to their empty state and releases the reader and inserter; calling it
     * twice is harmless because released ones are set to null, and later calls recreate them
     * lazily.
     */
    public void close() {
        noteMap = NoteMap.newEmptyMap();
        noteMapId = GsObjectId.zeroId();

        if (objectReader != null) {
            GsJGitUtil.release(objectReader);
            objectReader = null;
        }

        if (objectInserter != null) {
            GsJGitUtil.release(objectInserter);
            objectInserter = null;
        }
    }
}
