/*
 * Holds an in-memory Git tree: a list of child elements kept in insertion or load order, where
 * subdirectories created or loaded here are nested GsTree objects. Callers build or edit it with
 * the add, delete and getMaybeAdd methods, or fill it from a repository with load, which reads one
 * level through JGit's TreeWalk and can recurse. To store it, toByteArray sorts a copy of the
 * entries into Git's canonical order and emits the raw tree format. The repository variant of
 * write inserts those bytes and records the resulting id on this tree. Child tree ids must be set
 * before the parent is serialized, and the recursive write does this bottom-up.
 */
package com.miratra.svngitkit.core.internal.walk;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.editors.GsObjectWriter;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.Nullable;

public class GsTree extends GsTreeEntry implements Iterable<IGsTreeWalkElement> {
    /**
     * Children in insertion or load order; add does not reject duplicate names, and findEntry
     * returns only the first match.
     */
    private final ArrayList<IGsTreeWalkElement> entries;

    /**
     * Tree type comes from super(false); the tree has no id until it is written or loaded, and an
     * empty name.
     */
    public GsTree() {
        super(false);
        entries = new ArrayList<IGsTreeWalkElement>();
        setId(null);
        this.setName("");
    }

    public Iterator<IGsTreeWalkElement> iterator() {
        return this.entries.iterator();
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    public void add(final IGsTreeWalkElement entry) {
        entries.add(entry);
    }

    public void delete(final IGsTreeWalkElement entry) {
        entries.remove(entry);
    }

    /**
     * Removes only the first entry with that name; an unknown name is ignored.
     */
    public void delete(final String name) {
        final IGsTreeWalkElement treeEntry = findEntry(name);
        if (treeEntry != null) {
            this.delete(treeEntry);
        }
    }

    /**
     * Always appends a new empty subtree without checking for an existing name, so two calls with
     * one name leave two entries; getMaybeAddTree is the checking variant.
     */
    public GsTree addTree(final String name) {
        final GsTree treeEntry = new GsTree();
        treeEntry.setName(name);
        treeEntry.setExecutable(false);
        treeEntry.setId(null);
        this.entries.add(treeEntry);
        return treeEntry;
    }

    /**
     * Returns the existing child tree with this name, or creates one if the name is unused;
     * returns null when the name belongs to a non-tree element such as a file or symlink.
     */
    @Nullable
    public GsTree getMaybeAddTree(String name) {
        final IGsTreeWalkElement entry = findEntry(name);
        if (entry != null) {
            return (entry.getType() == GsTreeWalkElementType.TREE) ? (GsTree)entry : null;
        }
        else {
            return addTree(name);
        }
    }

    /**
     * Creates a non-executable FILE entry without an id; the caller must set the id before the
     * tree is serialized unless skipEmpty is used.
     */
    public GsTreeEntry addFile(final String name) {
        final GsTreeEntry treeEntry = new GsTreeEntry(name, /* file */true);
        entries.add(treeEntry);
        return treeEntry;
    }

    /**
     * Like getMaybeAddTree, but returns null when the name is taken by anything other than a FILE
     * entry, including a symlink or subtree.
     */
    @Nullable
    public GsTreeEntry getMaybeAddFile(String name) {
        final IGsTreeWalkElement entry = findEntry(name);
        if (entry != null) {
            return (entry.getType() == GsTreeWalkElementType.FILE) ? (GsTreeEntry)entry : null;
        }
        else {
            return addFile(name);
        }
    }

    /**
     * Linear scan using exact, case-sensitive String equality, so cost grows with the number of
     * children.
     */
    @Nullable
    public IGsTreeWalkElement findEntry(String name) {
        for (IGsTreeWalkElement entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Writes only this level and does not skip entries that lack an id.
     */
    public GsObjectId write(GsRepository repository) throws GsException {
        return write(repository, false, false);
    }

    /**
     * With recursively set, child trees are written first, so each child's setId is done before
     * this tree's bytes are built from the child ids; skipEmpty is passed down so the same rule
     * applies at every level.
     */
    public GsObjectId write(GsRepository repository,
        boolean skipEmpty,
        boolean recursively) throws GsException {
        if (recursively) {
            for (IGsTreeWalkElement entry : this.entries) {
                if (entry instanceof GsTree) {
                    ((GsTree)entry).write(repository, skipEmpty, recursively);
                }
            }
        }

        // Any failure creating the inserter is wrapped as a GsException that carries the original
        // message.
        final ObjectInserter objectInserter;
        try {
            objectInserter = repository.getGitRepository().newObjectInserter();
        }
        catch (Exception e) {
            throw new GsException(e.getMessage(), e);
        }
        final ObjectId treeId;
        try {
            final byte[] data = this.toByteArray(skipEmpty, repository.getPathEncoder());
            treeId = objectInserter.insert(Constants.OBJ_TREE, data);
            // Flushing makes the inserted object available before the inserter is closed; the
            // finally block closes it even when serialization or insertion throws.
            objectInserter.flush();
        }
        catch (IOException e) {
            throw GsException.wrap(e);
        }
        finally {
            objectInserter.close();
        }
        // Storing the id on this tree lets a parent that is serialized later pick it up.
        final GsObjectId id = GsObjectId.fromObjectId(treeId);
        this.setId(id);
        return id;
    }

    /**
     * Serializes without skipping and passes the canonical bytes to the object writer. Unlike the
     * repository variant, it neither recurses nor stores the returned id on this tree. A null id
     * from the writer becomes a GsException.
     */
    public GsObjectId write(GsObjectWriter objectWriter, IGsPathEncoder encoder)
            throws GsException, IOException {
        final byte[] contents = toByteArray(false, encoder);
        final ObjectId writtenId = objectWriter.writeCanonicalTree(contents);
        if (writtenId == null) {
            throw new GsException("An error occurred while writing tree object");
        }
        return GsObjectId.fromObjectId(writtenId);
    }

    /**
     * Each record is the mode as written by FileMode.copyTo, a space, the name in Git's encoding,
     * a zero byte, then the raw binary id, in the order set by sortEntries. Only a copy is sorted,
     * so the entries list keeps its own order.
     */
    public byte[] toByteArray(boolean skipEmpty,
        IGsPathEncoder encoder)
        throws GsException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        List<IGsTreeWalkElement> sortedEntries = new ArrayList<IGsTreeWalkElement>(entries);
        sortEntries(encoder, sortedEntries);

        for (IGsTreeWalkElement treeEntry : sortedEntries) {
            final GsObjectId id = treeEntry.getId();
            // With skipEmpty, entries that were never given an id are left out of the output
            // instead of reaching the assertions below.
            if (skipEmpty && id == null) {
                continue;
            }
            final FileMode mode = getMode(treeEntry);
            final String name = treeEntry.getName();
            GsAssert.assertNotNull(id);
            GsAssert.assertNotNull(name);
            try {
                mode.copyTo(outputStream);
                outputStream.write(' ');
                outputStream.write(encoder.toGitEncoding(name));
                outputStream.write(0);
                if (id != null) {
                    id.copyRawTo(outputStream);
                } else {
                    GsObjectId.zeroId().copyRawTo(outputStream);
                }
            }
            catch (IOException e) {
                throw GsException.wrap(e);
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Git orders tree entries by raw name bytes as if every non-file-like name ended in '/'. For
     * example, tree "a" and file "a.txt" compare as "a/" and "a.txt"; '.' (0x2E) is lower than '/'
     * (0x2F), so the file comes first. Names are encoded once into a map, so the comparator does
     * no encoding per comparison.
     */
    private static void sortEntries(final IGsPathEncoder encoder, List<IGsTreeWalkElement> entries)
            throws GsException {
        final Map<IGsTreeWalkElement, byte[]> encodedNames = new HashMap<IGsTreeWalkElement, byte[]>();
        // Encode names before sorting.
        for (IGsTreeWalkElement treeEntry : entries) {
            final GsTreeWalkElementType type = treeEntry.getType();
            final String nameString = type.isFileLike() ? treeEntry.getName() : treeEntry.getName() + '/';
            encodedNames.put(treeEntry, encoder.toGitEncoding(nameString));
        }
        Collections.sort(entries, new Comparator<IGsTreeWalkElement>() {
                public int compare(IGsTreeWalkElement element1, IGsTreeWalkElement element2) {
                    if (element1 == element2) {
                        return 0;
                    }
                    if (element1 == null) {
                        return -1;
                    }
                    if (element2 == null) {
                        return 1;
                    }
                    byte[] name1 = encodedNames.get(element1);
                    byte[] name2 = encodedNames.get(element2);
                    return compareArrays(name1, name2);
                }
            });
    }

    /**
     * Lexicographic comparison of unsigned bytes. When one array is a prefix of the other, the
     * shorter sorts first, e.g. "ab" before "abc".
     */
    private static int compareArrays(byte[] a1, byte[] a2) {
        final int minLength;
        if (a1.length < a2.length) {
            minLength = a1.length;
        } else {
            minLength = a2.length;
        }
        for (int i = 0; i < minLength; i++) {
            if (a1[i] != a2[i]) {
                return compareUnsigned(a1[i], a2[i]);
            }
        }
        if (a1.length == a2.length) {
            return 0;
        } else if (a1.length < a2.length) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Masking with 0xFF compares bytes as 0..255. A byte such as 0xC3 is -61 when signed and 195
     * when unsigned, so masking sorts it after 'a' (97) instead of before. The difference stays
     * within -255..255, so it cannot overflow.
     */
    private static int compareUnsigned(byte b1, byte b2) {
        return (b1 & 0xFF) - (b2 & 0xFF);
    }

    public void load(GsRepository repository,
        GsObjectId objectId) throws GsException {
        load(repository, objectId, false);
    }

    /**
     * Sets this tree's id and appends one entry per child of the stored tree, without clearing
     * entries already present, so a second call adds the children again. With recursively set,
     * child trees are loaded after the walk is closed, each from the id recorded for it here.
     */
    public void load(GsRepository repository,
        GsObjectId objectId,
        boolean recursively) throws GsException {
        final Repository gitRepository = repository.getGitRepository();
        final IGsPathEncoder encoder = repository.getPathEncoder();
        setId(objectId);
        final TreeWalk treeWalk = new TreeWalk(gitRepository);
        try {
        treeWalk.reset();
        try {
            // Only tree index 0 is added, so getFileMode(0) and getObjectId(0) below refer to the
            // tree being loaded; a tree that cannot be read is reported with its id.
            treeWalk.addTree(GsObjectId.toObjectId(objectId));
        }
        catch (IOException e) {
            throw new GsException("Cannot parse tree " + objectId, e);
        }
        // Non-recursive with the accept-all filter, so the walk yields every direct child of this
        // tree and nothing deeper.
        treeWalk.setRecursive(/* recursive */false);
        treeWalk.setFilter(TreeFilter.ALL);
        try {
            while (treeWalk.next()) {
                // getRawPath holds the path in Git's encoding; it is converted to the SVN-side
                // string and then reduced with GsPathUtil.getName.
                String name = GsPathUtil.getName(encoder.toSvnEncoding(treeWalk
                        .getRawPath()));
                final FileMode mode = treeWalk.getFileMode(0);
                final GsObjectId treeEntryId = GsObjectId
                        .fromObjectId(treeWalk.getObjectId(0));
                // Tree modes get a nested GsTree, so the casts in getMaybeAddTree and the
                // recursion below work. setMode then overwrites the constructor's type and throws
                // UnsupportedOperationException for any mode other than regular, executable,
                // symlink, tree and gitlink.
                final GsTreeEntry treeEntry = mode == FileMode.TREE ? new GsTree() : new GsTreeEntry();
                treeEntry.setName(name);
                treeEntry.setId(treeEntryId);
                setMode(treeEntry, mode);
                if (treeEntry.getType().isTreeLike() && !FileMode.TREE.equals(mode)) {
                    GsAssert.getLogger().debug("A record with mode " + mode.toString() + " is considered as \"tree\" in " +  objectId);
                }
                add(treeEntry);
            }
        }
        catch (IOException e) {
            throw GsException.wrap(e);
        }
        }
        finally {
            treeWalk.close();
        }
        if (recursively) {
            for (IGsTreeWalkElement entry : this.entries) {
                if (entry instanceof GsTree) {
                    GsTree tree = (GsTree)entry;
                    tree.load(repository, tree.getId(), recursively);
                }
            }
        }

    }

    public int size() {
        return entries.size();
    }

    /**
     * Reorders the live list used by iterator(); serialization sorts its own copy and is
     * unaffected.
     */
    public void sort(Comparator<IGsTreeWalkElement> comparator) {
        Collections.sort(entries, comparator);
    }

    /**
     * The type is set before setExecutable(true) because setExecutable asserts that executable
     * entries are file-like.
     */
    private static void setMode(IGsTreeWalkElement element, FileMode mode) {
        if (mode == FileMode.REGULAR_FILE) {
            element.setType(GsTreeWalkElementType.FILE);
            element.setExecutable(false);
        } else if (mode == FileMode.EXECUTABLE_FILE) {
            element.setType(GsTreeWalkElementType.FILE);
            element.setExecutable(true);
        } else if (mode == FileMode.SYMLINK) {
            element.setType(GsTreeWalkElementType.SYMLINK);
        } else if (mode == FileMode.TREE) {
            element.setType(GsTreeWalkElementType.TREE);
        } else if (mode == FileMode.GITLINK) {
            element.setType(GsTreeWalkElementType.GITLINK);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Inverse of setMode; the executable flag is consulted only for FILE entries and is ignored on
     * other types.
     */
    private static FileMode getMode(IGsTreeWalkElement treeWalkElement) {
        final GsTreeWalkElementType type = treeWalkElement.getType();
        if (type == GsTreeWalkElementType.FILE) {
            return treeWalkElement.isExecutable() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        } else if (type == GsTreeWalkElementType.SYMLINK) {
            return FileMode.SYMLINK;
        } else if (type == GsTreeWalkElementType.TREE) {
            return FileMode.TREE;
        } else if (type == GsTreeWalkElementType.GITLINK) {
            return FileMode.GITLINK;
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
