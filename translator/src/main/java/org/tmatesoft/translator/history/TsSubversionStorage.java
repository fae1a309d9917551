/*
 * Gives subclasses access to a Git repository in a fixed directory, with helpers to move refs and
 * to keep Git notes per notes ref. The repository, RevWalk and ObjectInserter are opened on first
 * use and shared by every helper. A notes ref's map is read once into a cache, changed in memory
 * by writeNote, and reaches the repository only when saveNotes writes its tree and forces the ref
 * to it. close drops the cache without saving and then releases the inserter, walk and repository,
 * so notes must be saved before it.
 */
package org.tmatesoft.translator.history;

import com.miratra.svngitkit.core.internal.GsJGitUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;

public abstract class TsSubversionStorage extends TsSubversionEventProducer {

    private final File gitDirectory;
    /**
     * Note maps keyed by notes ref name; unsaved changes in an entry are lost once saveNotes with
     * unload, unloadNotes or close removes it.
     */
    private final Map<String, NoteMap> noteMaps = new HashMap<>();

    private FileRepository gitRepository;
    private RevWalk revWalk;
    private ObjectInserter objectInserter;

    protected TsSubversionStorage(File gitDirectory) {
        this.gitDirectory = gitDirectory;
    }

    /**
     * A null newId deletes the ref, and a null expectedId forces the change instead of checking
     * the ref's old value; failures come back as the returned result, so callers must check it.
     */
    protected RefUpdate.Result updateRef(String ref, ObjectId expectedId, ObjectId newId) throws IOException {
        final RefUpdate update = getGitRepository().updateRef(ref);
        if (newId != null) {
            update.setNewObjectId(newId);
        }
        if (expectedId != null) {
            update.setExpectedOldObjectId(expectedId);
        } else {
            update.setForceUpdate(true);
        }
        if (newId == null) {
            return update.delete(getRevWalk());
        }
        return update.update(getRevWalk());
    }

    protected ObjectId getReferencedObjectId(String ref) throws IOException {
        final Ref currentTip = getGitRepository().getRef(ref);
        return currentTip != null ? currentTip.getObjectId() : null;
    }

    /**
     * Gives -1 when the ref does not exist, otherwise the revision TsSubversionLogMarshaller reads
     * from the commit at the ref's tip.
     */
    protected long getRevisionForRef(String ref) throws IOException {
        final ObjectId historyRef = getReferencedObjectId(ref);
        if (historyRef == null) {
            return -1L;
        }
        return readRevisionFromCommit(historyRef);
    }

    protected long readRevisionFromCommit(ObjectId commitId) throws IOException {
        final RevWalk revWalk = getRevWalk();
        final RevCommit revCommit = revWalk.parseCommit(commitId);
        return TsSubversionLogMarshaller.revisionFromCommit(revCommit);
    }

    /**
     * Opened once and then reused by the walk and inserter getters until close resets the field.
     */
    protected FileRepository getGitRepository() throws IOException {
        if (gitRepository == null) {
            gitRepository = new FileRepository(gitDirectory);
        }
        return gitRepository;
    }

    protected RevWalk getRevWalk() throws IOException {
        if (revWalk == null) {
            revWalk = new RevWalk(getGitRepository());
        }
        return revWalk;
    }

    protected ObjectInserter getObjectInserter() throws IOException {
        if (objectInserter == null) {
            objectInserter = getGitRepository().newObjectInserter();
        }
        return objectInserter;
    }

    /**
     * The first call for a ref parses the object at the ref's tip as a tree, or starts an empty
     * map when the ref is missing; later calls return the cached map even if the ref has moved
     * since.
     */
    private NoteMap getNoteMap(String ref) throws IOException {
        if (noteMaps.containsKey(ref)) {
            return noteMaps.get(ref);
        }
        final ObjectId noteMapId = getReferencedObjectId(ref);
        final NoteMap map;
        if (noteMapId != null) {
            final RevTree tree = getRevWalk().parseTree(noteMapId);
            map = NoteMap.read(getRevWalk().getObjectReader(), tree);
        } else {
            map = NoteMap.newEmptyMap();
        }
        noteMaps.put(ref, map);
        return map;
    }

    protected ObjectId readNote(String ref, ObjectId id) throws IOException {
        return readNote(ref, id, false);
    }

    /**
     * With unwrap, the note is read as a blob holding one raw object id, loaded with a size limit
     * of one id, and turned back into that id; without unwrap the note's own id is returned, and
     * null when there is no note.
     */
    protected ObjectId readNote(String ref, ObjectId id, boolean unwrap) throws IOException {
        final NoteMap map = getNoteMap(ref);
        final ObjectId noteId = map.get(id);
        if (unwrap && noteId != null) {
            final ObjectLoader loader = getRevWalk().getObjectReader().open(noteId);
            final byte[] rawId = loader.getBytes(Constants.OBJECT_ID_LENGTH);
            if (rawId != null) {
                return ObjectId.fromRaw(rawId);
            }
        }
        return noteId;
    }

    protected void writeNote(String ref, ObjectId id, ObjectId noteId) throws IOException {
        writeNote(ref, id, noteId, false);
    }

    /**
     * With wrap, the 20 raw bytes of noteId are stored as a new blob and the note points at that
     * blob, which readNote with unwrap reverses; either way the change stays in the cached map
     * until saveNotes.
     */
    protected void writeNote(String ref, ObjectId id, ObjectId noteId, boolean wrap) throws IOException {
        final NoteMap map = getNoteMap(ref);
        if (wrap) {
            final byte [] rawId = new byte[Constants.OBJECT_ID_LENGTH];
            noteId.copyRawTo(rawId, 0);
            noteId = getObjectInserter().insert(Constants.OBJ_BLOB, rawId);
        }
        map.set(id, noteId);
    }

    /**
     * Drops the cached map without writing it; a null ref is ignored.
     */
    protected void unloadNotes(String ref) {
        if (ref != null) {
            noteMaps.remove(ref);
        }
    }

    /**
     * A null ref saves every cached map; the key set is copied first because with unload each
     * recursive call removes its entry from the map being iterated.
     */
    protected void saveNotes(String ref, boolean unload) throws IOException {
        if (ref == null) {
            final Collection<String> refs = new HashSet<>(noteMaps.keySet());
            for (String r : refs) {
                saveNotes(r, unload);
            }
            return;
        }
        // Refs never loaded have no changes to write.
        if (!noteMaps.containsKey(ref)) {
            return;
        }
        final NoteMap map = noteMaps.get(ref);
        final ObjectId notesTreeId = map.writeTree(getObjectInserter());
        // No expected id is passed, so the notes ref is forced to the new tree whatever it pointed
        // at before.
        updateRef(ref, null, notesTreeId);
        if (unload) {
            noteMaps.remove(ref);
        }
    }

    /**
     * Fields are reset to null, so the getters open new objects if the storage is used again.
     */
    public void close() {
        noteMaps.clear();
        if (objectInserter != null) {
            objectInserter.close();
        }
        objectInserter = null;
        if (revWalk != null) {
            GsJGitUtil.release(revWalk);
        }
        revWalk = null;
        if (gitRepository != null) {
            gitRepository.close();
        }
        gitRepository = null;
    }
}
