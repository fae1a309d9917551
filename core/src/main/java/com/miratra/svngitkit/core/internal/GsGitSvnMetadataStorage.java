/*
 * Stores SVN sync metadata inside Git commit messages and keeps, per remote ref, a file that maps
 * SVN revisions to commit ids. Records in that file are kept sorted by revision: bindCommit
 * inserts in order, and getCommitBindings finds a start position with binarySearch and walks
 * forward or backward. getMetadataFor parses a commit message and accepts the metadata only when
 * the revision map binds that revision to the same commit. getRevMapDbFile picks the map file for
 * a ref from the UUID, or a single map file when the UUID is null.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsGitSvnMetadataStorage implements IGsMetadataStorage {
    private GsRepository repository;

    public GsGitSvnMetadataStorage(@NotNull GsRepository repository) {
        this.setRepository(repository);
    }

    @Nullable
    @Override
    public GsMetadataMessage getMetadataFor(@NotNull GsObjectId commitId) throws GsException {
        // A null repository or commit id gives no metadata rather than an error.
        if ((repository == null) || (commitId == null)) {
            return null;
        }

        final RevCommit commit = getRepository().mapCommit(commitId);
        
        String message = commit.getFullMessage();
        GsMetadataMessage metadata = null;
        if (message != null) {
            // A message that does not parse as metadata counts as a commit without metadata.
            try {
                metadata = IGsMetadataFormatter.DEFAULT.parseMetadata(message);
            } catch (GsFormatException ex) {
                // No metadata available for this commit
            }
        }

        if (metadata == null) {
            // No metadata available for this commit
            return null;
        }

        // Metadata is only accepted when the revision map binds its revision to this very commit;
        // otherwise null is returned.
        if (!isConsistent(metadata, commitId)) {
            // Metadata inconsistent with current repository state
            return null;
        }
        
        return metadata;
    }

    @NotNull
    @Override
    public GsObjectId setMetadataAndCommit(@NotNull CommitBuilder commit, String message, @NotNull GsMetadataMessage metadata) throws GsException {
        // The metadata is folded into the message itself, so getMetadataFor can later read it back
        // from the commit alone.
        String messageWithMetadata = IGsMetadataFormatter.DEFAULT.composeMessage(message, metadata);
        commit.setMessage(messageWithMetadata);
        return getRepository().commit(commit);
    }

    @Override
    public void setMetadata(@NotNull GsObjectId commitId, @NotNull GsMetadataMessage metadata) throws GsException {
        // Metadata is carried only inside commit messages here, so an existing commit cannot be
        // given metadata; the call is reported through GsAssert.fail.
        GsAssert.fail("GsGitSvnMetadataStorage should never be used in fetchback-less mode");
    }
    
    public GsCommitBinding bindCommit(@Nullable String uuid, @NotNull String remoteRefName, long revision, @NotNull GsObjectId commitId) throws GsException {
        File file = getRevMapDbFile(uuid, remoteRefName);
        GsRevMapDb revMapDb = GsRevMapDb.openForWriting(file);
        try {
            long lastRevision = readLastRevision(revMapDb);
            // An empty map or a revision newer than the last record is appended, which keeps the
            // records sorted. Otherwise the record at the position from binary search is
            // rewritten if it holds this revision, or the records from there on move one place
            // on to make room for a new record.
            long count = revMapDb.getRecordsCount();
            // Example with stored revisions 3, 5, 9 and revision 7: the last revision 9 is not
            // below 7, so binarySearch gives 2. The record there holds 9, so it moves to slot 3
            // and 7 is written at 2, giving 3, 5, 7, 9. Revision 10 would be appended at slot 3
            // without searching.
            long pos = (lastRevision < 0 || lastRevision < revision) ? count : binarySearch(revMapDb, revision, 0, count - 1, false);
            if (pos < count) {
                revMapDb.seekRevision(pos);
                if (revMapDb.readRevision() != revision) {
                    // Copying from the last record downward keeps each record from being
                    // overwritten before it is moved.
                    for (long i = count - 1; i >= pos; i--) {
                        revMapDb.seekRevision(i);
                        long movedRevision = revMapDb.readRevision();
                        GsObjectId movedHash = revMapDb.readHash();
                        revMapDb.seekRevision(i + 1);
                        revMapDb.writeRevision(movedRevision);
                        revMapDb.writeHash(movedHash);
                    }
                }
            }
            revMapDb.seekRevision(pos);
            revMapDb.writeRevision(revision);
            revMapDb.writeHash(commitId);
        } finally {
            revMapDb.close();
        }

        return new GsCommitBinding(remoteRefName, revision, commitId);
    }

    @NotNull
    @Override
    public List<GsCommitBinding> getCommitBindings(@Nullable String uuid, @NotNull String remoteRefName, @NotNull RevisionRange range) throws GsException {
        List<GsCommitBinding> bindings = new LinkedList<GsCommitBinding>();

        // No file for this ref means nothing has been bound yet, so the result is an empty list.
        File file = getRevMapDbFile(uuid, remoteRefName);
        if (!file.exists()) {
            return bindings;
        }

        GsRevMapDb revMapDb = GsRevMapDb.openForReading(file);
        try {
            long records = revMapDb.getRecordsCount();
            if (records == 0) {
                return bindings;
            }

            long startRev = range.getLeftRevision();
            // A bound of Long.MAX_VALUE is replaced by the last revision stored in the map.
            if (startRev == Long.MAX_VALUE) {
                startRev = readLastRevision(revMapDb);
            } else if (range.getLeftKind() == BoundKind.EXCLUDING) {
                // An excluded start bound moves one step in the walk's direction, e.g. excluding 5
                // starts a forward walk at 6 or a reverse walk at 4.
                startRev = range.isReverse() ? startRev - 1 : startRev + 1;
            }

            long endRev = range.getRightRevision();
            if (endRev == Long.MAX_VALUE) {
                endRev = readLastRevision(revMapDb);
            } else if (range.getLeftKind() == BoundKind.EXCLUDING) {
                endRev = range.isReverse() ? endRev + 1 : endRev - 1;
            }

            // For a start revision not in the map, binarySearch gives the next record forward or
            // the previous one in reverse, which can be -1 or records; hence the bounds check.
            long pos = binarySearch(revMapDb, startRev, 0, records - 1, range.isReverse());
            if (pos >= 0 && pos < records) {
                revMapDb.seekRevision(pos);
                long limit = range.getLimit();

                for (;;) {
                    // The limit is checked before each read, so a limit of 1 returns at most one
                    // binding.
                    if (bindings.size() >= limit) {
                        return bindings;
                    }

                    long rev = revMapDb.readRevision();
                    GsObjectId hash = revMapDb.readHash();

                    // The walk stops at the first record outside the range; because records are
                    // sorted, none further on in that direction would match.
                    if (!range.isInRange(rev)) {
                        return bindings;
                    }

                    bindings.add(new GsCommitBinding(remoteRefName, rev, hash));

                    if (range.isReverse()) {
                        // A reverse walk seeks back one record each step and stops after the first
                        // record.
                        if (pos - 1 < 0) {
                            return bindings;
                        }
                        
                        revMapDb.seekRevision(pos - 1);
                        pos--;
                    } else {
                        // A forward walk stops after the last record.
                        if (pos + 1 >= records) {
                            return bindings;
                        }

                        pos++;
                    }
                }
            }
            return bindings;
        } finally {
            revMapDb.close();
        }
    }

    @Override
    public void deleteAllBindings(@Nullable String uuid, @NotNull String remoteRefName) throws GsException {
        File file = getRevMapDbFile(uuid, remoteRefName);
        
        // Removes the whole map file for this ref and UUID.
        GsFileUtil.deleteFile(file);
    }

    @Override
    public void replaceBindings(@Nullable String uuid, @NotNull String sourceRefName, @NotNull String targetRefName) throws GsException {
        File source = getRevMapDbFile(uuid, sourceRefName);

        // Copies the source map over the target's file; when there is no source file, the target
        // is left as it is.
        if (source.isFile()) {
            File dest = getRevMapDbFile(uuid, targetRefName);

            GsFileUtil.mkdirs(dest.getParentFile());
            GsFileUtil.copy(source, dest);
        }
    }

    protected GsRepository getRepository() {
        return this.repository;
    }

    private void setRepository(GsRepository repository) {
        this.repository = repository;
    }

    private String getRemoteRawRefName(String remoteRefName) {
        return GsRef.forName(remoteRefName).toRawRef().getRawName();
    }

    private boolean isConsistent(@NotNull GsMetadataMessage metadata, GsObjectId commitId) throws GsException {
        // Finds the remote config the metadata belongs to; with none, the metadata cannot be
        // checked and counts as inconsistent.
        GsBranchBindingRemoteConfig branchBindingRemoteConfig = this.repository.findByMetadata(metadata);
        if (branchBindingRemoteConfig == null) {
            return false;
        }

        GsBranchBinding branch = branchBindingRemoteConfig.getBranch();
        GsRef ref = branch.getGitRef();

        long revision = metadata.getRevision();

        // Asks for at most one binding at exactly the metadata's revision, looked up on the Git
        // ref of the bound branch.
        RevisionRange revisionRange = new RevisionRange(revision, BoundKind.INCLUDING, revision, BoundKind.INCLUDING, 1);

        List<GsCommitBinding> commitBindings = getCommitBindings(metadata.getUuid(), ref.getName(), revisionRange);

        if (commitBindings.size() == 0) {
            return false;
        }

        GsCommitBinding commitBinding = commitBindings.get(0);
        return (commitBinding.getRevision() == revision) && commitBinding.getCommitId().equals(commitId);
    }

    private long readLastRevision(GsRevMapDb revMapDb) throws GsException {
        // Returns -1 for an empty map, which bindCommit treats as a signal to append.
        if (revMapDb.getRecordsCount() > 0) {
            revMapDb.seekRevision(revMapDb.getRecordsCount() - 1);
            return revMapDb.readRevision();
        } else {
            return -1;
        }
    }

    /**
     * Over sorted records from left to right inclusive, returns the position of revision when it
     * is present. Otherwise left ends at the first record above it and right at the last record
     * below it. For 3, 5, 9 and 7, forward gives 2 and reverse gives 1; for 1 in reverse the
     * result is -1.
     */
    private long binarySearch(GsRevMapDb revMapDb, long revision, long left, long right, boolean reverse) throws GsException {
        while (left <= right) {
            // Computed from the difference so that left + right cannot overflow a long.
            long currentPos = left + (right - left) / 2;
            revMapDb.seekRevision(currentPos);
            long currentRevision = revMapDb.readRevision();

            if (currentRevision == revision) {
                return currentPos;
            }

            if (currentRevision < revision) {
                left = currentPos + 1;
            } else {
                right = currentPos - 1;
            }
        }

        return reverse ? right : left;
    }

    @NotNull
    private File getRevMapDbFile(@Nullable String uuid, @NotNull String remoteRefName) throws GsException {
        GsRepositoryArea repositoryArea = getRepository().getRepositoryArea();
        String remoteRawRefName = getRemoteRawRefName(remoteRefName);

        File file;
        // With a UUID the map file is specific to that UUID and ref; without one, a single map
        // file for the ref is used.
        if (uuid != null) {
            file = repositoryArea.createRevMapDbFile(remoteRawRefName, uuid);
        } else {
            file = repositoryArea.getSingleRevMapFile(remoteRawRefName);
        }

        // A null file becomes a GsException naming the raw ref before the assertion is reached.
        checkForNotNullRevMapDbFile(file, remoteRawRefName);

        return GsAssert.assertNotNull(file);
    }

    private void checkForNotNullRevMapDbFile(@Nullable File file, @NotNull String refName) throws GsException {
        if (file == null) {
            throw new GsException("Unable to access to revision-commit matching file for ref \"" + refName + "\"");
        }
    }
}
