/*
 * Checks, for each configured Git and SVN link, that the Git commits mapped to successive SVN
 * revisions of a branch form connected history, and reports breaks to a MappingStore listener.
 * verify first checks that the location is configured. It then runs verifyBranch for each link,
 * which opens a repository handle, requires exactly one remote and calls verifyBranchRevisions.
 * That method gathers the known branch revisions inside the requested window and groups them into
 * log ranges. For each logged revision that changes a single branch, it compares that revision's
 * commit with the previous revision's commit, searching ancestors when the previous commit is not
 * a direct parent. The listener, progress and revision bounds are set before verify and are shared
 * by every link.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.api.BranchChecks;
import com.miratra.svngitkit.core.api.BranchRef;
import com.miratra.svngitkit.core.api.CommitMappings;
import com.miratra.svngitkit.core.api.RefName;
import com.miratra.svngitkit.core.api.RepositoryHandle;
import com.miratra.svngitkit.core.api.RepositoryPath;
import com.miratra.svngitkit.core.api.TreeId;
import com.miratra.svngitkit.core.errors.TranslationException;
import com.miratra.svngitkit.core.internal.BranchTable;
import com.miratra.svngitkit.core.internal.Closer;
import com.miratra.svngitkit.core.internal.CommitMapping;
import com.miratra.svngitkit.core.internal.CommitWalker;
import com.miratra.svngitkit.core.internal.LogEntry;
import com.miratra.svngitkit.core.internal.Preconditions;
import com.miratra.svngitkit.core.internal.RefChanges;
import com.miratra.svngitkit.core.internal.RefTable;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.SubGitContext;
import com.miratra.svngitkit.core.internal.SvnMetadata;
import com.miratra.svngitkit.core.internal.log.LogIterator;
import com.miratra.svngitkit.core.internal.options.LogMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;
import org.tmatesoft.translator.config.ProjectSettings;
import org.tmatesoft.translator.license.svn.SvnConnection;
import org.tmatesoft.translator.listener.MappingStore;
import org.tmatesoft.translator.logging.EventLog;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ConfigUtils;
import org.tmatesoft.translator.util.LicenseException;
import org.tmatesoft.translator.util.LogException;

public class BranchVerifier {
    private static final Date START_DATE = new GregorianCalendar(2014, 1, 13).getTime(); // 13 Feb 2014
    /**
     * Largest step between sorted known revisions that still keeps them in one log range; a bigger
     * step starts a new range, so the log is not read across long stretches with no mapped
     * revisions.
     */
    private static final long MAX_REVISION_GAP = 256;

    private final SyncContext context;
    private MappingStore listener;
    private Progress progress;
    /**
     * Bounds of the window to verify, with -1 meaning unset: verifyBranchRevisions turns an unset
     * end into the latest mapped revision and raises the start to at least 1 and the first mapped
     * revision.
     */
    private long startRevision;
    private long endRevision;

    public BranchVerifier(SyncContext context) {
        this.context = context;
        // Both default to NONE objects so later calls need no null checks; the setters replace
        // them.
        this.listener = MappingStore.NONE;
        this.progress = Progress.NONE;
        this.startRevision = -1;
        this.endRevision = -1;
    }

    public BranchVerifier setListener(MappingStore listener) {
        this.listener = listener;
        return this;
    }

    public void setStartRevision(long startRevision) {
        this.startRevision = startRevision;
    }

    public void setEndRevision(long endRevision) {
        this.endRevision = endRevision;
    }

    private MappingStore getListener() {
        return listener;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    private Progress getProgress() {
        return progress;
    }

    private SyncContext getContext() {
        return context;
    }

    private BranchConfig getBranchConfig() {
        return getContext().getConfig();
    }

    private File getLocation() {
        return context.getDirectory();
    }

    /**
     * Every link is checked with the same shared connection and revision bounds, and the
     * listener's start and finish events bracket all links; an unconfigured location throws before
     * any listener call.
     */
    public void verify() throws ConfigException {
        checkLocation();
        getListener().verificationStarted(getLocation());

        SvnConnection connection = getContext().getSvnConnection();

        ProjectSettings projectSettings = getContext().getProjectSettings();
        List<GitSvnLink> links = getContext().getLinks(projectSettings);

        for (GitSvnLink link : links) {
            verifyBranch(link, connection, startRevision, endRevision);
        }

        getListener().verificationFinished(getLocation());
    }

    protected void checkLocation() throws ConfigException {
        if (!ConfigUtils.isConfigured(getBranchConfig().getConfigFile())) {
            throw ConfigException.create("'%s' is not a configured location", getLocation());
        }
    }

    @SneakyThrows
    private void verifyBranch(GitSvnLink link, SvnConnection connection, long startRevision, long endRevision) {
        getProgress().checkCancelled();

        if (connection == null) {
            connection = SvnConnection.create(getContext().getDirectory(), link.getGitConfig(), link.getSvnConfig(), getContext().getSvnOptions());
        }

        RepositoryHandle gsr = null;
        try {
            gsr = link.open(TranslationListener.NONE, connection != null ? connection.getAuthentication() : null);
            link.configureConnection(gsr, connection);

            SubGitContext subGitContext = gsr.getContext();

            Collection<RemoteRepo> remoteRepos = subGitContext.getRemoteConfig().getRemotes();
            // Verification works against a single remote; any other count fails this precondition.
            Preconditions.checkEquals(1, remoteRepos.size());

            RemoteRepo remoteRepo = remoteRepos.iterator().next();
            // Used only when reporting that the branch is finished.
            File url = link.getTranslation().getDirectory();

            verifyBranchRevisions(link, url, subGitContext, remoteRepo, startRevision, endRevision);
        } catch (TranslationException e) {
            throw LicenseException.wrap(e);
        } catch (SVNException e) {
            throw LicenseException.wrap(e);
        } finally {
            if (gsr != null) {
                gsr.close();
            }
        }
    }

    @SneakyThrows
    private void verifyBranchRevisions(GitSvnLink link, File url,
                                       SubGitContext subGitContext,
                                       RemoteRepo remoteRepo,
                                       long startRevision, long endRevision) {
        getProgress().checkCancelled();

        final RefTable refsTable = remoteRepo.getRefTable();
        final SvnMetadata svnMetaData = subGitContext.getMetadata(remoteRepo);

        long firstRevision = svnMetaData.getFirstRevision();
        long latestRevision = svnMetaData.getLatestRevision();

        if (endRevision == -1) {
            endRevision = Math.max(0, latestRevision);
        }

        // Clamped into the range from max(1, firstRevision) to endRevision, with the min applied
        // last so start never exceeds end. Example: start -1, firstRevision 10, end 500 gives 10;
        // start 700 gives 500, a one-revision window; a latest revision below 0 gives end 0 and
        // start 0.
        startRevision = Math.max(1, startRevision);
        startRevision = Math.max(startRevision, firstRevision);
        startRevision = Math.min(startRevision, endRevision);

        EventLog.getInstance().log("Verifying '%s', revisions [%s:%s].", subGitContext.getDescriptor().getName(), startRevision, endRevision);
        getListener().branchStarted(subGitContext.getDescriptor().getName(), startRevision, endRevision);

        // The union of revisions in all branch tables that lie within [startRevision:endRevision].
        // Only these are checked, and sorted order lets buildRevisionRanges split on gaps.
        SortedSet<Long> allKnownRevisions = new TreeSet<Long>();
        for (RefName branchName : (Collection<RefName>) (Collection) subGitContext.getBranchRefs()) {
            getProgress().checkCancelled();

            final long[] branchRevisions = svnMetaData.getBranchTable(branchName).getRevisions();
            for (long r : branchRevisions) {
                if (r >= startRevision && r <= endRevision) {
                    allKnownRevisions.add(r);
                }
            }
        }

        getProgress().checkCancelled();

        // Each range is read from the log separately, so gaps larger than MAX_REVISION_GAP are
        // never requested.
        Collection<SVNRevisionRange> ranges = buildRevisionRanges(allKnownRevisions);
        getProgress().checkCancelled();

        int checkedRevisions = 0;

        for (SVNRevisionRange range : ranges) {
            EventLog.getInstance().log("Verifying revision range [%s:%s].", range.getStartRevision(), range.getEndRevision());

            // The log covers the whole range, which can include revisions absent from every branch
            // table; the contains check below skips those.
            LogIterator iterator = svnMetaData.getLog(range.getStartRevision().getNumber(),
                    range.getEndRevision().getNumber(),
                    firstRevision,
                    latestRevision,
                    LogMode.DEFAULT,
                    true)
                    .openIterator();
            while (true) {
                LogEntry logEntry;
                getProgress().checkCancelled();

                try {
                    // When an SVNException appears anywhere in the cause chain of an iterator
                    // failure, the failure is rethrown as a LogException that names the range and
                    // repository path; other TranslationExceptions propagate unchanged.
                    if (!iterator.hasNext()) {
                        break;
                    }

                    logEntry = (LogEntry) iterator.next();
                } catch (TranslationException e) {
                    if (hasSvnCause(e)) {
                        throw wrapLogError(e, svnMetaData.getRepositoryPath(), range);
                    }
                    throw e;
                }

                if (!allKnownRevisions.contains(logEntry.getRevision())) {
                    continue;
                }

                // The percentage uses the count before it is incremented, so the first revision
                // reports 0. Example: with 200 known revisions the 51st reports 50 * 100 / 200 =
                // 25. The set is never empty here because contains just succeeded.
                getListener().revisionChecked(checkedRevisions * 100 / allKnownRevisions.size(), logEntry.getRevision());
                ++checkedRevisions;

                // Revisions that BranchChecks rejects, and those that touch no branch or more than
                // one branch (findCommonBranch returns null), are counted in progress but not
                // checked.
                if (!BranchChecks.isRelevant(logEntry, refsTable)) {
                    continue;
                }

                BranchRef commonBranch = findCommonBranch(logEntry, refsTable);
                if (commonBranch == null) {
                    continue;
                }

                final BranchTable branchTable = svnMetaData.getBranchTable(commonBranch.getRef());
                // When the branch table has no commit for the preceding revision there is nothing
                // to link to, so the revision is skipped.
                TreeId prevCommit = branchTable.getCommit(logEntry.getRevision() - 1);

                if (prevCommit == null) {
                    continue;
                }

                // A revision that passed the checks above must have its own commit in this branch
                // table; checkNotNull fails otherwise.
                TreeId commit = (TreeId) Preconditions.checkNotNull(branchTable.getCommit(logEntry.getRevision()));
                Object breakFrom = null;
                RevWalk walk = new RevWalk(subGitContext.getGitRepository());
                RevCommit commitId;
                // Both commits are parsed before any comparison. If either object is missing from
                // the Git repository, a corruption report with code SGT_1208 is sent and checking
                // moves on instead of failing.
                try {
                    commitId = CommitWalker.parseCommit(walk, (AnyObjectId) commit.getObjectId());
                    CommitWalker.parseCommit(walk, (AnyObjectId) prevCommit.getObjectId());
                } catch (MissingObjectException e) {
                    // The reported span starts at what findRevision gives for the previous
                    // revision, searching no lower than max(1, firstRevision), and ends at the
                    // current revision.
                    long startRev = branchTable.findRevision(logEntry.getRevision() - 1, Math.max(1, firstRevision));
                    long endRev = logEntry.getRevision();

                    CorruptionReport notification = new CorruptionReport(findBranch(link, commonBranch),
                            commonBranch,
                            startRev,
                            endRev,
                            pickRevision(subGitContext, commonBranch, prevCommit, startRev, endRev),
                            ErrorCode.SGT_1208);
                    getListener().corruptionFound(notification);
                    EventLog.getInstance().logError(e, "Corruption near revisions [%s:%s] of '%s' branch.",
                            branchTable.findRevision(logEntry.getRevision() - 1, Math.max(1, firstRevision)),
                            logEntry.getRevision(),
                            commonBranch.getName());
                    continue;
                } catch (IOException e) {
                    throw TranslationException.wrap(e);
                } finally {
                    Closer.close(walk);
                }
                // The same commit for both revisions means Git did not move on this branch, which
                // counts as connected.
                if (commit.equals(prevCommit)) {
                    continue;

                }
                RevCommit[] parentCommits = commitId.getParents();

                // Fast path: the previous revision's commit is a direct parent of this one.
                boolean ok = false;
                if (parentCommits != null) {
                    for (RevCommit parent : parentCommits) {
                        if (TreeId.of(parent.getId()).equals(prevCommit)) {
                            ok = true;
                            break;
                        }
                    }
                }
                if (!ok) {
                    // Lower bound for the ancestor search: parents whose mapping lies below this
                    // revision are neither queued nor followed.
                    long startRevision2 = branchTable.findRevision(logEntry.getRevision() - 1, Math.max(1, firstRevision));

                    if (parentCommits != null && parentCommits.length > 0) {
                        CommitMappings mappings = subGitContext.getCommitMappings();
                        // Travel back from all parents, until branch is exhausted.
                        Stack<TreeId> objectIds = new Stack<TreeId>();
                        // Seeds the search with direct parents that have a mapping at or after
                        // startRevision2; unmapped parents are dropped.
                        for (RevCommit parent : parentCommits) {
                            getProgress().checkCancelled();

                            TreeId parentCommit = TreeId.of(parent.toObjectId());
                            CommitMapping mapping = mappings.find(parentCommit);
                            if (mapping == null) {
                                continue;
                            }
                            if (mapping.getRevision() < startRevision2) {
                                continue;
                            }
                            objectIds.push(parentCommit);
                        }

                        walk = new RevWalk(subGitContext.getGitRepository());
                        try {
                            // Depth-first search over mapped ancestors. A parent equal to
                            // prevCommit ends it with ok, and that test comes before the branch
                            // test, so prevCommit is accepted even when it is mapped to another
                            // branch. Other parents mapped to a branch other than commonBranch are
                            // not followed.
                            while (objectIds.size() > 0) {
                                getProgress().checkCancelled();

                                TreeId head = objectIds.pop();
                                RevCommit headCommit = CommitWalker.parseCommit(walk, (AnyObjectId) head.getObjectId());

                                RevCommit[] headParents = headCommit.getParents();
                                if (headParents == null) {
                                    continue;
                                }
                                for (RevCommit parent : headParents) {
                                    getProgress().checkCancelled();

                                    TreeId parentCommit = TreeId.of(parent.toObjectId());
                                    CommitMapping mapping = mappings.find(parentCommit);
                                    if (mapping == null) {
                                        continue;
                                    }
                                    if (mapping.getRevision() < startRevision2) {
                                        continue;
                                    }

                                    if (TreeId.of(parent.getId()).equals(prevCommit)) {
                                        ok = true;
                                        break;
                                    }

                                    if (!commonBranch.equals(mapping.getBranch(remoteRepo))) {
                                        continue;
                                    }
                                    objectIds.push(parentCommit);
                                }
                                // Stops the stack loop as soon as the parent loop finds
                                // prevCommit.
                                if (ok) {
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            throw TranslationException.wrap(e);
                        } finally {
                            walk.dispose();
                        }
                    }

                    if (ok) {
                        continue;
                    }

                    // No path reached prevCommit, so the history is broken between these
                    // revisions; the report is built the same way as for missing objects.
                    EventLog.getInstance().log("Corruption near revisions [%s:%s] of '%s' branch.",
                            startRevision2,
                            logEntry.getRevision(),
                            commonBranch.getName());

                    long startRev = branchTable.findRevision(logEntry.getRevision() - 1, Math.max(1, firstRevision));
                    long endRev = logEntry.getRevision();

                    CorruptionReport notification = new CorruptionReport(findBranch(link, commonBranch), commonBranch, startRev,
                            endRev, pickRevision(subGitContext, commonBranch, prevCommit, startRev, endRev), ErrorCode.SGT_1208);
                    getListener().corruptionFound(notification);
                }
            }
        }

        EventLog.getInstance().log("Verification of '%s' finished.", subGitContext.getDescriptor().getName());
        getListener().branchFinished(url, subGitContext.getDescriptor().getName());
    }

    /**
     * Chooses which end of the span to report: endRev when the branch head in Git still equals the
     * previous revision's commit, otherwise startRev. Example: span 120 to 125 with head equal to
     * that commit gives 125.
     */
    private long pickRevision(SubGitContext subGitContext, BranchRef commonBranch, TreeId commit, long startRev, long endRev) {
        TreeId commitId = subGitContext.getHead(commonBranch.getRef());
        return commitId.equals(commit) ? endRev : startRev;
    }

    /**
     * Returns the single branch that every ref change in the entry touches, or null. For a name
     * known to refsTable, an update keeps its branch, a removal is ignored, and any other kind of
     * change rejects the whole entry. Unknown names go through lookup. Two different branches, or
     * none at all, also give null.
     */
    private BranchRef findCommonBranch(LogEntry logEntry, RefTable refsTable) {
        BranchRef branch = null;

        RefChanges revisionData = logEntry.getRefChanges();
        for (String refNameString : (Set<String>) (Set) revisionData.getRefNames()) {
            BranchRef ref;

            ref = refsTable.find(refNameString);
            if (ref != null) {
                if (revisionData.get(refNameString).isUpdate()) {
                    // ok
                } else if (revisionData.get(refNameString).isRemoval()) {
                    ref = null;
                } else {
                    return null;
                }
            } else {
                ref = refsTable.lookup(refNameString);
            }

            if (ref != null) {
                if (branch == null) {
                    branch = ref;
                } else if (!branch.equals(ref)) {
                    return null;
                }
            }
        }
        return branch;
    }

    /**
     * Splits the sorted revisions into inclusive ranges wherever neighbours differ by more than
     * MAX_REVISION_GAP. Example: {5, 10, 300, 301} gives 5 to 10 and 300 to 301 because 300 - 10 =
     * 290 > 256, while {5, 261} stays one range since its gap is exactly 256. An empty set gives
     * no ranges.
     */
    private Collection<SVNRevisionRange> buildRevisionRanges(SortedSet<Long> revisions) {
        List<SVNRevisionRange> ranges = new ArrayList<SVNRevisionRange>();

        long start = -1;
        long last = -1;

        for (long rev : revisions) {
            if (start == -1) {
                start = rev;
            }
            if (last == -1) {
                last = rev;
            } else {
                if (rev - last > MAX_REVISION_GAP) {
                    ranges.add(new SVNRevisionRange(SVNRevision.create(start), SVNRevision.create(last)));
                    start = rev;
                    last = rev;
                } else {
                    last = rev;
                }
            }
        }

        // Adds the last open range, which the loop never closes.
        if (start != -1 && last != -1) {
            ranges.add(new SVNRevisionRange(SVNRevision.create(start), SVNRevision.create(last)));
        }

        return ranges;
    }

    /**
     * Resolves the branch by name in the link's SVN branch mapping; the result is the first
     * argument of each corruption report.
     */
    private BranchRef findBranch(GitSvnLink link, BranchRef branch) {
        return link.getSvnConfig().getBranchMapping().find(branch.getName());
    }

    /**
     * Walks the cause chain looking for an SVNException; the set of visited throwables ends the
     * loop if the chain cycles. Example: TranslationException caused by IOException caused by
     * SVNException returns true on the third step.
     */
    private static boolean hasSvnCause(Throwable throwable) {
        Set<Throwable> reportedCauses = new HashSet<>();
        while (throwable != null) {
            if (reportedCauses.contains(throwable)) {
                break;
            }
            if (throwable instanceof SVNException) {
                return true;
            }
            reportedCauses.add(throwable);
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Keeps the original exception as the cause and names the range and repository path in the
     * message.
     */
    private LogException wrapLogError(Exception e, RepositoryPath source, SVNRevisionRange range) {
        return (LogException) LogException.create(e,
                "An error occurred while getting SVN log entries for [%s:%s] of\n  %s",
                range.getStartRevision(),
                range.getEndRevision(),
                source);
    }

}
