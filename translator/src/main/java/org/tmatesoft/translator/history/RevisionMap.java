/*
 * Builds an in-memory index from an SVN branch location and revision to the Git commit mapped to
 * it, by walking Git history from the heads of refs that the SVN remote's layout maps. Mapping
 * data comes from the repository's MetadataAccess: findRevision gives a commit's SVN status, and
 * getLog is consulted for revisions at or below the SVN side's minimal revision. lookup answers
 * queries from the resulting HashMap, and toList exports it as RevisionEntry objects. Checked
 * exceptions leave build unchecked through sneakyThrow.
 */
package org.tmatesoft.translator.history;

import gitsvn.bridge.core.engine.error.CoreException;
import gitsvn.bridge.core.engine.model.GitObjectId;
import gitsvn.bridge.core.engine.model.MetadataAccess;
import gitsvn.bridge.core.engine.model.RefName;
import gitsvn.bridge.core.engine.model.RemoteKind;
import gitsvn.bridge.core.engine.model.RevisionBoundKind;
import gitsvn.bridge.core.engine.model.RevisionEntry;
import gitsvn.bridge.core.engine.model.RevisionRange;
import gitsvn.bridge.core.engine.model.SvnBranchLocation;
import gitsvn.bridge.core.engine.repository.Checks;
import gitsvn.bridge.core.engine.repository.GitRepository;
import gitsvn.bridge.core.engine.repository.RevisionIndex;
import gitsvn.bridge.core.engine.repository.SvnAccess;
import gitsvn.bridge.core.engine.repository.SvnLayout;
import gitsvn.bridge.core.engine.repository.SvnRemote;
import gitsvn.bridge.core.engine.repository.SvnStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.SyncIOException;

public class RevisionMap implements RevisionIndex {

    public static RevisionMap build(GitRepository repository) {
        try {
            MetadataAccess metadataAccessor = repository.getMetadataAccess();

            SvnRemote svnRemote = (SvnRemote) Checks.getOnlyElement(repository.getRemoteConfigs().getEnabledRemotesOfKind(RemoteKind.SVN));
            SvnLayout svnStructure = svnRemote.getLayout();
            SvnAccess svnLocation = repository.openSvnAccess(svnRemote);
            String uuid;
            try {
                uuid = svnLocation.getUuid(false);
            } catch (CoreException e) {
                // A failure to read the UUID is converted into the checked SyncIOException that
                // the outer catch rethrows.
                throw SyncIOException.wrapError(e);
            }
            Map entries = new HashMap();

            RevWalk revWalk = new RevWalk(repository.getJGitRepository());
            revWalk.reset();

            try {
                // The minimal revision gates both getLog checks below; a value of 0 or less turns
                // them off.
                long minRevision = svnLocation.getMinimalRevision();

                // Mark branch heads as start commits
                for (RefName branch : (Collection<RefName>) (Collection) repository.getRefNames()) {
                    // Refs that the layout does not map to an SVN location are not used as walk
                    // starts.
                    if (svnStructure.findLocation(branch) == null) {
                        continue;
                    }

                    GitObjectId branchId = repository.getRefTarget(branch);
                    // A head starts the walk unless its revision is at most minRevision, with
                    // minRevision above zero, and the log has an entry for exactly that revision.
                    // For example, with minRevision 100, a head at r90 with a logged entry is
                    // skipped, while a head at r150 always starts because the empty list leaves
                    // start true.
                    boolean start = true;

                    try {
                        SvnStatus status = metadataAccessor.findRevision(branchId);
                        if (status != null) {
                            SvnBranchLocation branchLocation = status.getLocation(svnRemote);
                            if (branchLocation != null) {
                                List branchLog = status.getRevision() <= minRevision && minRevision > 0 ? metadataAccessor.getLog(uuid, branchLocation.getRefName().getName(),
                                        new RevisionRange(status.getRevision(), RevisionBoundKind.INCLUSIVE, status.getRevision(), RevisionBoundKind.INCLUSIVE, 1)) : Collections.emptyList();
                                start = branchLog.size() <= 0;
                            }
                        }

                        if (start) {
                            RevCommit revHead = revWalk.parseCommit(branchId.getObjectId());
                            revWalk.markStart(revHead);
                        }
                    } catch (IncorrectObjectTypeException e) {
                        // Branch is not commit for some reason. Ignore this branch.
                    } catch (IOException e) {
                        throw SyncIOException.wrapError(e);
                    }
                }

                // Collect SVN revisions of the walked commits
                do {
                    // next returns null once the walk is exhausted, which ends the loop.
                    RevCommit revCommit = revWalk.next();
                    if (revCommit == null) {
                        break;
                    }

                    GitObjectId commitId = GitObjectId.of(revCommit);

                    // Commits without metadata, or whose status has no location for this remote,
                    // are walked past without being recorded.
                    SvnStatus status = metadataAccessor.findRevision(commitId);
                    if (status == null) {
                        continue;
                    }

                    SvnBranchLocation svnLocation0 = status.getLocation(svnRemote);
                    if (svnLocation0 == null) {
                        continue;
                    }

                    // Applies the same single-revision log test used for the heads above.
                    List branchLog = status.getRevision() <= minRevision && minRevision > 0 ? metadataAccessor.getLog(uuid, svnLocation0.getRefName().getName(),
                            new RevisionRange(status.getRevision(), RevisionBoundKind.INCLUSIVE, status.getRevision(), RevisionBoundKind.INCLUSIVE, 1)) : Collections.emptyList();

                    // A commit already covered by the log is marked uninteresting in the walk and
                    // left out of the map. Other commits are keyed by location and revision, and a
                    // later commit with an equal key overwrites an earlier one.
                    if (branchLog.size() > 0) {
                        revWalk.markUninteresting(revCommit);
                    } else {
                        entries.put(new RevisionKey(svnLocation0, status.getRevision()), commitId);
                    }

                } while (true);

            } catch (IOException e) {
                throw SyncIOException.wrapError(e);
            } catch (CoreException e) {
                throw SyncIOException.wrapError(e);
            } finally {
                // The walk is disposed of even when a mapping lookup throws.
                revWalk.dispose();
            }

            return new RevisionMap(entries);
        } catch (Throwable thrown) {
            // Rethrows whatever was caught, including the checked SyncIOException, without
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    private final Map entries;

    public RevisionMap(Map entries) {
        this.entries = entries;
    }

    /**
     * Returns null when no commit was recorded for that pair; the HashMap lookup relies on
     * RevisionKey's equality.
     */
    public GitObjectId lookup(SvnBranchLocation location, long revision) {
        RevisionKey key = new RevisionKey(location, revision);
        return (GitObjectId) entries.get(key);
    }

    public void put(GitObjectId gitCommit, SvnBranchLocation svnLocation, long svnRevision) {

    }

    /**
     * Entries come out in HashMap iteration order, not by revision, each named by its location's
     * ref name.
     */
    public List toList() {
        List entryList = new ArrayList(entries.size());
        for (Iterator entryIterator = entries.entrySet().iterator(); entryIterator.hasNext();) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            RevisionKey key = (RevisionKey) entry.getKey();
            GitObjectId value = (GitObjectId) entry.getValue();

            entryList.add(new RevisionEntry(key.location.getRefName().getName(), key.revision, value));
        }

        return entryList;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
