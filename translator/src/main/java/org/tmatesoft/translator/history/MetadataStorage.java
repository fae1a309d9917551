/*
 * Records, as Git notes kept under refs/svn/map, which SVN revision and path each Git commit
 * corresponds to. Each metadata commit's tree is a notes tree keyed by Git commit id, and each
 * note blob holds text such as "r42 project/trunk", with the path taken relative to the SVN
 * repository root. storeMapping reads the current metadata tip, adds one note, writes a new
 * metadata commit whose parent is the old tip, moves the ref and reports the change to the
 * MetadataPolicy. findRevision reads a commit's note from the tip's tree, and resetToRevision
 * moves or deletes the ref to drop newer mappings. Formatting and parsing both require exactly one
 * enabled remote.
 */
package org.tmatesoft.translator.history;

import gitsvn.bridge.core.engine.error.BadMetadataException;
import gitsvn.bridge.core.engine.error.CoreException;
import gitsvn.bridge.core.engine.model.GitObjectId;
import gitsvn.bridge.core.engine.model.RefName;
import gitsvn.bridge.core.engine.model.RefUpdater;
import gitsvn.bridge.core.engine.model.RevisionEntry;
import gitsvn.bridge.core.engine.model.SvnBranchLocation;
import gitsvn.bridge.core.engine.model.SvnUrl;
import gitsvn.bridge.core.engine.repository.AbstractMetadataStorage;
import gitsvn.bridge.core.engine.repository.Checks;
import gitsvn.bridge.core.engine.repository.CommitHistory;
import gitsvn.bridge.core.engine.repository.GitRepository;
import gitsvn.bridge.core.engine.repository.SvnAccess;
import gitsvn.bridge.core.engine.repository.SvnRemote;
import gitsvn.bridge.core.engine.repository.SvnStatus;
import gitsvn.bridge.core.engine.repository.walk.CommitIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class MetadataStorage extends AbstractMetadataStorage {

    /**
     * The notes ref every instance uses; the constructor always copies it into metadataRef.
     */
    public static final RefName METADATA_REF = RefName.fromString("refs/svn/map");
    private static final String AUTHOR_NAME = "sync-agent";
    private static final String AUTHOR_EMAIL = "agent@sync.example";

    private final RefName metadataRef;
    private final MetadataPolicy policy;

    /**
     * Repository root path without a leading slash, filled on the first getSvnRootPath call and
     * reused afterwards.
     */
    private String svnRootPath;

    public MetadataStorage(GitRepository gitRepository, MetadataPolicy policy) {
        super(gitRepository);

        metadataRef = METADATA_REF;
        this.policy = policy;
    }

    private RefName getMetadataRef() {
        return metadataRef;
    }

    /**
     * A null policy passed to the constructor falls back to MetadataPolicy.DEFAULT here, so
     * callers never receive null.
     */
    private MetadataPolicy getPolicy() {
        if (policy == null) {
            return MetadataPolicy.DEFAULT;
        }
        return policy;
    }

    /**
     * Throws CoreException unless exactly one remote is enabled; zero or two enabled remotes both
     * fail. formatMetadata, getSvnRootPath and parseMetadata all depend on this.
     */
    private SvnRemote getSingleRemote() {
        Collection enabledRemotes = getGitRepository().getRemoteConfigs().getEnabledRemotes();
        if (enabledRemotes.size() != 1) {
            throw new CoreException("Metadata storage supports single remote, but the number of public remotes is " + enabledRemotes.size());
        }

        return firstRemote(enabledRemotes);
    }

    private SvnRemote firstRemote(Collection enabledRemotes) {
        Iterator remotes = enabledRemotes.iterator();
        Checks.checkState(remotes.hasNext());
        return (SvnRemote) remotes.next();
    }

    private void publishChange(SyncDirection direction, RevisionEntry change, long svnRevision, GitObjectId gitBase) {
        // The event carries the Git directory, so a policy can tell which repository changed.
        getPolicy().onChange(new ChangeEvent(getGitRepository().getLocation().getDirectory(), direction, change, svnRevision, gitBase));
    }

    /**
     * Returns null when refs/svn/map does not exist, its tip has no tree, or that tree has no
     * readable note for baseCommit; otherwise the note is parsed into an SvnStatus.
     */
    public SvnStatus findRevision(GitObjectId baseCommit) {
        GitObjectId metadataCommit = getGitRepository().findRefTarget(getMetadataRef());
        if (metadataCommit == null) {
            return null;
        }

        RevCommit commit = getGitRepository().parseCommit(metadataCommit);
        GitObjectId treeId = GitObjectId.ofNullable(commit.getTree());
        if (treeId == null) {
            return null;
        }

        return readNote(baseCommit, treeId);
    }

    public GitObjectId commitMetadata(CommitBuilder commitBuilder, String svnLabel, SvnStatus svnLocation) {
        // The SVN label becomes the commit message; the inserted commit is then mapped with
        // direction SVN_TO_GIT and its id returned.
        commitBuilder.setMessage(svnLabel);

        GitObjectId commitId = getGitRepository().insertCommit(commitBuilder);

        storeMapping(commitId, svnLocation, SyncDirection.SVN_TO_GIT);

        return commitId;
    }

    public void markGitToSvn(GitObjectId commitId, SvnStatus svnStatus) {
        storeMapping(commitId, svnStatus, SyncDirection.GIT_TO_SVN);
    }

    /**
     * A read-modify-write of the metadata ref: the tip's notes tree plus one note for commitId
     * becomes a new metadata commit on top of the tip. NoteMap.set replaces any note commitId
     * already had. With no ref yet, the notes start empty and the new commit has no parent.
     */
    public void storeMapping(GitObjectId commitId, SvnStatus svnStatus, SyncDirection syncDirection) {
        GitObjectId parent = getGitRepository().findRefTarget(getMetadataRef());

        RevCommit currentMetadataCommit = null;
        GitObjectId currentNotesTree = null;
        if (parent != null) {
            currentMetadataCommit = getGitRepository().parseCommit(parent);
            currentNotesTree = GitObjectId.ofNullable(currentMetadataCommit.getTree());
        }
        GitObjectId treeId = writeNoteTree(getGitRepository(), commitId, currentNotesTree, svnStatus);
        attachNotes(getGitRepository(), currentMetadataCommit, treeId);

        long svnRevision = svnStatus.getRevision();
        // The same commitId serves as both the entry's target and the event's Git base, and the
        // revision from svnStatus is used for both.
        publishChange(syncDirection, new RevisionEntry(getMetadataRef().getName(), svnRevision, commitId), svnRevision, commitId);
    }

    @Override
    public RevisionEntry createEntry(String askingHost, String name, long revision, GitObjectId gitTip) {
        return super.createEntry(askingHost, name, revision, gitTip);
    }

    /**
     * Loads the existing notes, or an empty map, sets commitId's note to the formatted text, which
     * NoteMap.set stores as a blob through the inserter, and writes the resulting notes tree.
     * Reader and inserter are released in finally, even when an IOException is rethrown as
     * CoreException.
     */
    private GitObjectId writeNoteTree(GitRepository repository, GitObjectId commitId, GitObjectId currentTreeId, SvnStatus svnStatus) {
        ObjectReader reader = repository.getJGitRepository().newObjectReader();
        ObjectInserter inserter = repository.getJGitRepository().newObjectInserter();

        try {
            NoteMap currentNotes;
            if (currentTreeId != null) {
                currentNotes = NoteMap.readTree(reader, currentTreeId.getObjectId());
            } else {
                currentNotes = NoteMap.newEmptyMap();
            }
            currentNotes.set(commitId.getObjectId(), formatMetadata(svnStatus), inserter);
            ObjectId newNotesTree = currentNotes.writeTree(inserter);

            return GitObjectId.of(newNotesTree);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    private SvnStatus readNote(GitObjectId commitId, GitObjectId treeId) {
        ObjectReader reader = getGitRepository().getJGitRepository().newObjectReader();
        ObjectInserter inserter = getGitRepository().getJGitRepository().newObjectInserter();
        try {
            if (treeId == null) {
                return null;
            }
            NoteMap notes = NoteMap.readTree(reader, treeId.getObjectId());
            if (notes == null) {
                return null;
            }
            ObjectId metadataObjectId = notes.get(commitId.getObjectId());
            if (metadataObjectId == null) {
                return null;
            }
            // A note can name a blob that is missing from the object database; that case is
            // treated like having no note.
            if (!reader.has(metadataObjectId)) {
                return null;
            }
            ObjectLoader metadataLoader = reader.open(metadataObjectId);
            byte[] bytes = metadataLoader.getBytes();
            // Decoded as UTF-8 and parsed with the same "r<revision> <path>" format that
            // formatMetadata writes.
            return parseMetadata(new String(bytes, "UTF-8"));
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    private String formatMetadata(SvnStatus svnStatus) {
        SvnRemote remote = getSingleRemote();

        // The status must have a location for the single remote; Checks.checkNotNull is applied to
        // it before the cast.
        SvnBranchLocation location = (SvnBranchLocation) Checks.checkNotNull(svnStatus.getLocation(remote));
        SvnUrl rootUrl = remote.getBaseUrl().appendPath(location.getRelativePath(), false);

        String svnRootPath = getSvnRootPath();
        String svnPath = rootUrl.getPath();
        if (svnPath.startsWith("/")) {
            svnPath = svnPath.substring("/".length());
        }
        // Cuts as many characters as the root path has. For example, the path
        // "/repos/project/trunk" with root "repos" becomes "repos/project/trunk", then
        // "/project/trunk", then "project/trunk", which gives "r42 project/trunk" for revision 42.
        svnPath = svnPath.substring(svnRootPath.length());
        if (svnPath.startsWith("/")) {
            svnPath = svnPath.substring("/".length());
        }
        long svnRevision = svnStatus.getRevision();

        return new StringBuilder("r").append(svnRevision).append(" ").append(svnPath).toString();
    }

    /**
     * Computed lazily from the single remote's repository root. The SVN session is closed in
     * finally, and the leading slash is stripped so the result lines up with the path stripped in
     * formatMetadata.
     */
    private String getSvnRootPath() {
        if (svnRootPath == null) {
            SvnRemote remote = getSingleRemote();

            SVNRepository svnRepository = getGitRepository().openSvnAccess(remote).getSvnRepository();
            try {
                svnRootPath = svnRepository.getRepositoryRoot(true).getPath();
                if (svnRootPath.startsWith("/")) {
                    svnRootPath = svnRootPath.substring("/".length());
                }
            } catch (SVNException e) {
                throw CoreException.wrap(e);
            } finally {
                svnRepository.closeSession();
            }
        }

        return svnRootPath;
    }

    private SvnStatus parseMetadata(String metadata) {
        int pathIndex = metadata.indexOf(' ');
        // A string with no space, or with a space at index 0, has no revision part and throws
        // BadMetadataException.
        if (pathIndex == -1 || pathIndex == 0) {
            throwBadMetadata(metadata);
        }

        String svnPath = metadata.substring(pathIndex + 1);
        // Skips the first character, which formatMetadata writes as 'r'; for example, "r42
        // project/trunk" gives space index 3, revision text "42" and path "project/trunk".
        String revisionString = metadata.substring("r".length(), pathIndex);

        long svnRevision = -1;
        try {
            svnRevision = Long.parseLong(revisionString);
        } catch (NumberFormatException e) {
            throwBadMetadata(metadata);
        }
        // Negative revisions are rejected like unparsable ones, so a returned status always has a
        // revision of 0 or more.
        if (svnRevision < 0) {
            throwBadMetadata(metadata);
        }

        SvnRemote remote = getSingleRemote();
        SvnAccess location = getGitRepository().openSvnAccess(remote);
        SvnUrl rootUrl = location.getRootUrl();
        // The stored path is resolved against the root URL of the single remote's SVN access,
        // which reverses the root stripping done in formatMetadata.
        SvnBranchLocation svnLocation = rootUrl.resolveLocation(svnPath);

        return new SvnStatus(svnLocation, svnRevision, location.getUuid(true));
    }

    private void throwBadMetadata(String metadata) {
        // Always throws, so callers never continue past it with a bad string.
        throw new BadMetadataException("Bad metadata string " + metadata + "; the format should be \"r<revision> <path>\"");
    }

    private void attachNotes(GitRepository repository, RevCommit prevMetadataCommit, GitObjectId newTreeId) {
        // The new metadata commit is inserted first and then the ref is pointed at it.
        CommitBuilder commitBuilder = buildNoteCommit(prevMetadataCommit, newTreeId);
        GitObjectId commitId = repository.insertCommit(commitBuilder);
        RefUpdater.updateRef(repository, metadataRef, commitId, true);
    }

    /**
     * The previous tip becomes the only parent, and its encoding and full message are carried
     * forward unchanged; the first metadata commit has no parent.
     */
    private CommitBuilder buildNoteCommit(RevCommit previousMetadataCommit, GitObjectId treeId) {
        CommitBuilder commitBuilder = new CommitBuilder();

        PersonIdent ident = createIdent();
        commitBuilder.setAuthor(ident);
        commitBuilder.setCommitter(ident);
        commitBuilder.setTreeId(treeId.getObjectId());

        if (previousMetadataCommit != null) {
            commitBuilder.setParentId(previousMetadataCommit.copy());
            commitBuilder.setEncoding(previousMetadataCommit.getEncoding());
            commitBuilder.setMessage(previousMetadataCommit.getFullMessage());
        }

        return commitBuilder;
    }

    private PersonIdent createIdent() {
        // Author and committer share a fixed sync identity, stamped with SystemReader's current
        // time and the time zone offset for that moment.
        long timeInMilliseconds = SystemReader.getInstance().getCurrentTime();
        int timeZoneOffset = SystemReader.getInstance().getTimezone(timeInMilliseconds);
        return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, timeInMilliseconds, timeZoneOffset);
    }

    /**
     * Resets metadata ref to the last revision that is not newer than given.
     *
     * @param revision SVN revision number to reset to
     */
    public void resetToRevision(long revision) {
        GitObjectId startId = getGitRepository().findRefTarget(getMetadataRef());
        if (startId == null) {
            // Metadata branch does not exist.
            return;
        }

        // The metadata commit the ref will be moved to; if it stays null, the ref is deleted.
        RevCommit cropCommit = null;
        NoteMap currentMapping = null;
        RevCommit currentCommit = null;

        ObjectReader reader = getGitRepository().getJGitRepository().newObjectReader();
        RevWalk revWalk = new RevWalk(getGitRepository().getJGitRepository());
        try {
            RevCommit startCommit = revWalk.lookupCommit(startId.getObjectId());
            revWalk.parseCommit(startCommit);

            // Walks metadata commits from the tip in the order CommitHistory.iterate gives them,
            // comparing each commit with the one after it to find a note the first has and the
            // second lacks.
            CommitIterator iterator = CommitHistory.iterate(revWalk, startCommit);
            while (iterator.hasNext()) {
                RevCommit nextCommit = (RevCommit) iterator.next();
                NoteMap nextMapping = NoteMap.readTree(reader, nextCommit.getTree());
                // The first commit yielded only primes current, because a comparison needs a pair.
                if (currentCommit == null) {
                    currentCommit = nextCommit;
                    currentMapping = nextMapping;
                    continue;
                }

                // For example, if the walk yields T, P and Q with new notes for r50, r45 and r40,
                // and revision is 47: comparing T with P gives 50, which is above 47, so the walk
                // moves on; comparing P with Q gives 45, which is at most 47, so cropCommit
                // becomes P.
                long crop = findRevisionBetween(reader, currentCommit, currentMapping, nextCommit, nextMapping);

                if (SVNRevision.isValidRevisionNumber(crop) && crop <= revision) {
                    cropCommit = currentCommit;
                    break;
                }

                currentCommit = nextCommit;
                currentMapping = nextMapping;
            }

            if (cropCommit == null) {
                // The last walked commit has nothing after it, so with a null next mapping its
                // first readable note decides.
                long crop = findRevisionBetween(reader, currentCommit, currentMapping, null, null);

                if (SVNRevision.isValidRevisionNumber(crop) && crop <= revision) {
                    cropCommit = currentCommit;
                }
            }

            if (cropCommit != null) {
                // When no commit qualifies, every recorded mapping is newer than revision, and the
                // whole metadata ref is removed.
                RefUpdater.updateRef(getGitRepository(), getMetadataRef(), GitObjectId.of(cropCommit.toObjectId()), true);
            } else {
                RefUpdater.deleteRef(getGitRepository(), getMetadataRef());
            }
        } catch (IncorrectObjectTypeException e) {
            throw CoreException.wrap(e);
        } catch (MissingObjectException e) {
            throw CoreException.wrap(e);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            revWalk.dispose();
            reader.release();
        }
    }

    /**
     * Returns the revision of the first note in currentMapping whose annotated commit has no note
     * in nextMapping and whose blob exists, or -1, which isValidRevisionNumber rejects, when there
     * is none. A null nextMapping makes every note eligible. contains checks only the annotated
     * commit id, so a note whose blob changed between the two maps is still skipped.
     */
    private long findRevisionBetween(ObjectReader reader, RevCommit currentCommit, NoteMap currentMapping, RevCommit nextCommit , NoteMap nextMapping) {
        try {
        for (Note note : currentMapping) {
            if (nextMapping != null && nextMapping.contains(note)) {
                continue;
            }

            ObjectId metadataId = note.getData();
            if (metadataId == null) {
                continue;
            }

            if (reader.has(metadataId)) {
                try {
                    ObjectLoader metadataLoader = reader.open(metadataId);
                    byte[] bytes = metadataLoader.getBytes();
                    SvnStatus status = parseMetadata(new String(bytes, "UTF-8"));
                    return status.getRevision();
                } catch (IOException e) {
                    throw CoreException.wrap(e);
                }
            }
        }
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
        return -1;
    }

}
