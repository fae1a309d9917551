/*
 * Gives subclasses a lazily opened bare Git repository at a fixed directory, plus an in-memory
 * cache of notes maps keyed by notes ref name. The repository, one shared RevWalk and one
 * ObjectInserter are created on first use and reused by every ref, commit and note call. Note
 * reads and writes touch only the cached NoteMap, and the ref changes only when flushNoteMaps
 * writes the map as a tree and force-updates the ref to it. close drops unflushed maps and
 * releases the Git resources.
 */
package org.tmatesoft.translator.history;

import com.miratra.svngitkit.core.internal.ResourceUtil;
import com.miratra.svngitkit.core.internal.GitBridgeUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public abstract class RepositoryNoteCache extends RepositoryBase {

    private final File dir;

    /**
     * Notes ref name to its loaded NoteMap; an entry holds edits until flushNoteMaps writes them,
     * or evictNoteMap or close discards them.
     */
    private final Map noteMaps  = new HashMap();
    private Repository repository;
    private RevWalk revWalk;
    private ObjectInserter objectInserter;

    protected RepositoryNoteCache(File dir) {
        this.dir = dir;
    }

    /**
     * When current is given, the update only succeeds if the ref still points at current; when it
     * is null, the update is forced. A null update deletes the ref instead, so updateRef(name,
     * null, null) is a forced delete.
     */
    protected RefUpdate.Result updateRef(String name, ObjectId current, ObjectId update) throws IOException {
        RefUpdate refUpdate = getRepository().updateRef(name);
        if (update != null) refUpdate.setNewObjectId(update);
        if (current != null) refUpdate.setExpectedOldObjectId(current);
        else refUpdate.setForceUpdate(true);
        if (update == null) {
            return refUpdate.delete(getRevWalk());
        } else {
            return refUpdate.update(getRevWalk());
        }
    }

    protected ObjectId getRefObjectId(String branchName) throws IOException {
        Ref ref = getRepository().getRef(branchName);
        return ref != null ? ref.getObjectId() : null;
    }

    /**
     * Returns -1 when the ref does not exist; otherwise returns the revision RevisionResolver
     * derives from the commit the ref points at.
     */
    protected long getRefRevision(String name) throws IOException {
        ObjectId branch = getRefObjectId(name);
        if (branch == null) return -1L;
        return getCommitRevision(branch);
    }

    protected long getCommitRevision(ObjectId objectId) throws IOException {
        RevCommit commit = getRevWalk().parseCommit(objectId);
        return RevisionResolver.toRevision(commit);
    }

    /**
     * Built once per instance; the alternates are configured before setup so they are part of the
     * built repository.
     */
    protected Repository getRepository() throws IOException {
        if (repository == null) {
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            builder.setBare();
            builder.setGitDir(dir);
            GitBridgeUtils.configureAlternates(builder);
            builder.setup();
            repository = builder.build();
        }

        return repository;
    }

    protected RevWalk getRevWalk() throws IOException {
        if (revWalk == null) {
            revWalk = new RevWalk(getRepository());
        }

        return revWalk;
    }

    protected ObjectInserter getObjectInserter() throws IOException {
        if (objectInserter == null) {
            objectInserter = getRepository().newObjectInserter();
        }

        return objectInserter;
    }

    /**
     * The ref is read as a tree, which matches flushNoteMaps pointing it at a written tree. A
     * missing ref yields an empty map, and that map is cached too, so later edits collect in it.
     */
    private NoteMap getNoteMap(String notesRef) throws IOException {
        if (noteMaps.containsKey(notesRef)) {
            return (NoteMap) noteMaps.get(notesRef);
        }

        NoteMap map;

        ObjectId revId = getRefObjectId(notesRef);
        if (revId != null) {
            RevTree tree = getRevWalk().parseTree(revId);
            map = NoteMap.read(getRevWalk().getObjectReader(), tree);
        } else {
            map = NoteMap.newEmptyMap();
        }

        noteMaps.put(notesRef, map);
        return map;
    }

    protected ObjectId getNote(String notesRef, ObjectId revId) throws IOException {
        return getNoteContent(notesRef, revId, false);
    }

    /**
     * With resolveBlob, the note's object is read as a blob of raw id bytes, as storeNote writes
     * with disableNotesMerge, and the id inside it is returned. getBytes(20) caps the read at one
     * 20-byte SHA-1 id.
     */
    protected ObjectId getNoteContent(String notesRef, ObjectId revId, boolean resolveBlob) throws IOException {
        NoteMap map = getNoteMap(notesRef);
        ObjectId objectId = map.get(revId);
        if (resolveBlob && objectId != null) {
            ObjectReader reader = getRevWalk().getObjectReader();
            byte[] bytes = reader.open(objectId).getBytes(20);
            if (bytes != null) {
                objectId = ObjectId.fromRaw(bytes);
            }
        }
        return objectId;
    }

    protected void setNote(String notesRef, ObjectId revision, ObjectId dataObject) throws IOException {
        storeNote(notesRef, revision, dataObject, false);
    }

    /**
     * With disableNotesMerge, the entry's 20 raw id bytes become a new blob and the note points at
     * that blob. Reading it back therefore needs getNoteContent with resolveBlob.
     */
    protected void storeNote(String notesRef, ObjectId revision, ObjectId entry, boolean disableNotesMerge) throws IOException {
        NoteMap map = getNoteMap(notesRef);
        if (disableNotesMerge) {
            byte[] raw = new byte[Constants.OBJECT_ID_LENGTH];
            entry.copyRawTo(raw, 0);
            entry = getObjectInserter().insert(Constants.OBJ_BLOB, raw);
        }
        map.set(revision, entry);
    }

    /**
     * Unflushed edits to this map are lost; the next access reloads it from the ref.
     */
    protected void evictNoteMap(String notesRef) {
        if (notesRef == null) return;
        noteMaps.remove(notesRef);
    }

    /**
     * A null notesRef flushes every cached map. It iterates a copy of the key set because the
     * recursive call removes entries when evict is true.
     */
    protected void flushNoteMaps(String notesRef, boolean evict) throws IOException {
        if (notesRef == null) {
            for (Iterator it = new HashSet(noteMaps.keySet()).iterator(); it.hasNext(); ) {
                String next = (String) it.next();
                flushNoteMaps(next, evict);
            }
            return;
        }

        if (!noteMaps.containsKey(notesRef)) return;
        NoteMap map = (NoteMap) noteMaps.get(notesRef);
        ObjectId tree = map.writeTree(getObjectInserter());
        updateRef(notesRef, null, tree);

        if (evict) {
            noteMaps.remove(notesRef);
        }
    }

    /**
     * Maps are cleared without being flushed. The fields are set to null so that a later getter
     * opens new resources.
     */
    public void close() {
        noteMaps.clear();
        if (revWalk != null) {
            ResourceUtil.release(revWalk);
        }
        revWalk = null;
        if (objectInserter != null) {
            ResourceUtil.release(objectInserter);
        }
        objectInserter = null;
        if (repository != null) {
            repository.close();
        }
        repository = null;
    }
}
