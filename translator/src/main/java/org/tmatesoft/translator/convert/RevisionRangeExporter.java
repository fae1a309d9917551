/*
 * Selects the commits of the default branch whose commit times fall between two dates and hands
 * them to a CommitVisitor through RangeExporter. walkCommits resolves the branch head and disposes
 * the RevWalk in a finally block. walkFromHead scans from newest to oldest to find two commits:
 * the newest one at or before fromDate, and the first one older than toDate. exportRange then
 * passes that pair as an exclusive/inclusive bound. fromDate is therefore the later bound and
 * toDate the earlier one, and both must be set before walking.
 */
package org.tmatesoft.translator.convert;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

import com.miratra.svngitkit.core.error.CoreException;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.IgnoreRules;
import com.miratra.svngitkit.core.model.Workspace;

import org.tmatesoft.translator.util.TranslatorException;

public class RevisionRangeExporter {
    
    private final GitSvnRepository repository;
    
    private Date fromDate;

    private Date toDate;

    /**
     * Prints the commit ids in a six-second window of a fixed local repository; the later time,
     * d2, is passed as fromDate.
     */
    public static void main(String[] args) throws TranslatorException {
        final GitSvnRepository r = GitSvnRepository.open(new File("/Users/dev/encrypted/subgit/.git"), Workspace.DEFAULT, IgnoreRules.DEFAULT);
        final Calendar c = Calendar.getInstance(Locale.US);
        
        c.set(Calendar.YEAR, 2012);c.set(Calendar.MONTH, Calendar.MAY);c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);c.set(Calendar.MINUTE, 8);c.set(Calendar.SECOND, 28);
        
        final Date d1 = c.getTime();
        
        c.set(Calendar.YEAR, 2012);c.set(Calendar.MONTH, Calendar.MAY);c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);c.set(Calendar.MINUTE, 8);c.set(Calendar.SECOND, 34);

        final Date d2 = c.getTime();
        
        System.out.println("from:   " + d2);
        System.out.println("to  : " + d1);
        
        final RevisionRangeExporter e = new RevisionRangeExporter(r);
        
        e.setFromDate(d2);
        e.setToDate(d1);
        e.walkCommits(new CommitPrinter());
    }
    
    public RevisionRangeExporter(GitSvnRepository repository) {
        this.repository = repository;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void walkCommits(CommitVisitor visitor) throws TranslatorException {
        if (visitor == null) {
            return;
        }
        RevWalk walk = new RevWalk(repository.getRepository());
        try {
            final CommitId branchHeadId;

            branchHeadId = repository.findBlob(RefNames.DEFAULT_BRANCH);
            
            // Without a default branch head there is nothing to visit.
            if (branchHeadId == null)
                return;

            walkFromHead(walk, branchHeadId, visitor);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    private void walkFromHead(RevWalk walk, final CommitId branchHeadId , CommitVisitor visitor) throws IOException {
        // Bodies are not kept during the boundary scan, since only commit times are needed.
        walk.setRetainBody(false);
        walk.sort(RevSort.COMMIT_TIME_DESC);

        RevCommit branchHead = walk.parseCommit(branchHeadId.getObjectId());
        walk.markStart(branchHead);
        RevCommit nextBearing = null, prevBearing = null;
        RevCommit current = branchHead;

        // Example with commit times in seconds of 100, 90, 80 and 70, fromDate 85 and toDate 75:
        // 80 becomes nextBearing, and 70 is older than toDate, so it becomes prevBearing and ends
        // the scan, giving the range (70, 80].
        for (; current != null; current = walk.next()) {
            // getCommitTime is in seconds; multiplying by 1000L converts it to the milliseconds
            // that Date expects.
            Date commitTime = new Date(current.getCommitTime() * 1000l);
            boolean afterFrom = commitTime.before(fromDate) || commitTime.equals(fromDate);
            boolean beforeTo = commitTime.after(toDate) || commitTime.equals(toDate);

            if (afterFrom && nextBearing == null) {
                nextBearing = current;
            }

            if (!beforeTo) {
                // If no commit is older than toDate, prevBearing stays null and is passed as the
                // exclusive bound as it is.
                prevBearing = current;
                break;
            }
        }
        
        // Reset before reuse so that RangeExporter starts a fresh traversal, this time with bodies
        // retained.
        walk.reset();
        walk.setRetainBody(true);
        
        // When every commit is newer than fromDate there is no inclusive end, and nothing is
        // exported.
        if (nextBearing != null)
            exportRange(walk, prevBearing, nextBearing, visitor);
    }
    
    private void exportRange(RevWalk walk, RevCommit fromExclusive, RevCommit toInclusive, CommitVisitor visitor) throws IOException {
        RangeExporter e = new RangeExporter(fromExclusive, toInclusive, walk, repository.getLayout().getRoot(), visitor);
        e.export();
    }
}
