// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc16;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNDiffClient16  {
    private final ISVNAuthenticationManager authManager;

    public SVNDiffClient16(ISVNAuthenticationManager authManager, ISVNOptions options) {
        this.authManager = authManager;
    }

    /**
     * The natural history of url@peg as merge info: for every path the node lived at, the revisions it lived there.
     * Read from svn log (which follows copies) newest first: where the path, or a parent of it, was added, the span
     * ends; a copy continues the walk at the copy source.
     */
    public Map<String, SVNMergeRangeList> getHistoryAsMergeInfo(SVNURL url, java.io.File path, SVNRevision pegRevision, long rangeYoungest, long rangeOldest, SVNRepository repos, Object access) throws SVNException {
        // repos and access are never read and path plays no part: a fresh session is opened on url
        // each call, whereas SVNKit works through repos when one is given.
        final SVNRepository session = SVNRepositoryFactory.create(url);
        session.setAuthenticationManager(authManager);
        long peg = pegRevision != null && pegRevision.getNumber() >= 0 ? pegRevision.getNumber() : session.getLatestRevision();
        final long youngest = rangeYoungest >= 0 ? Math.min(rangeYoungest, peg) : peg;
        final long oldest = rangeOldest >= 0 ? rangeOldest : 0;
        final String[] current = {session.getRepositoryPath("")};
        final long[] end = {youngest};
        final List<Object[]> spans = new ArrayList<Object[]>();
        final boolean[] done = {false};
        session.log(null, peg, 0, true, false, 0, false, null, new ISVNLogEntryHandler() {
            public void handleLogEntry(SVNLogEntry entry) {
                if (done[0] || entry.getRevision() > end[0]) return;
                SVNLogEntryPath added = null;
                for (SVNLogEntryPath changed : entry.getChangedPaths().values()) {
                    if ((changed.getType() == SVNLogEntryPath.TYPE_ADDED || changed.getType() == SVNLogEntryPath.TYPE_REPLACED) && SVNPathUtil.isAncestor(changed.getPath(), current[0])
                            && (added == null || changed.getPath().length() > added.getPath().length())) {
                        added = changed;
                    }
                }
                if (added == null) return;
                spans.add(new Object[]{current[0], entry.getRevision() - 1, end[0]});
                if (added.getCopyPath() == null) {
                    done[0] = true;
                    return;
                }
                current[0] = SVNPathUtil.append(added.getCopyPath(), SVNPathUtil.getRelativePath(added.getPath(), current[0]));
                end[0] = added.getCopyRevision();
            }
        });
        if (!done[0]) spans.add(new Object[]{current[0], 0L, end[0]});
        Map<String, SVNMergeRangeList> result = new TreeMap<String, SVNMergeRangeList>();
        for (Object[] span : spans) {
            long start = Math.max((Long) span[1], oldest);
            long stop = (Long) span[2];
            if (start >= stop) continue;
            Map<String, SVNMergeRangeList> one = new TreeMap<String, SVNMergeRangeList>();
            one.put((String) span[0], new SVNMergeRangeList(start, stop, true));
            SVNMergeInfoUtil.mergeMergeInfos(result, one);
        }
        return result;
    }
}
