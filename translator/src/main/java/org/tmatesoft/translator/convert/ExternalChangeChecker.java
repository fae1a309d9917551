/*
 * Decides whether an SVN log entry touches tracked branches at revisions they have already
 * recorded, which is treated as an external change. The constructor reduces the branch list to a
 * map from each resolved branch node to its highest known revision. checkLogEntry then matches
 * every changed path of an entry against that map and answers false on the first conflicting path.
 */
package org.tmatesoft.translator.convert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.translator.logging.TranslatorLog;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefName;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.RevisionEntry;
import com.miratra.svngitkit.core.model.SvnNode;

public class ExternalChangeChecker {

    private final RepositoryAccess repository;
    private final List branches;
    private final RefName pathResolver;
    /**
     * Keyed by the object that pathResolver.resolve returns, which is read back as a Mode; the
     * values are Long revisions.
     */
    private final Map lastRevisions;
    
    public ExternalChangeChecker(RepositoryAccess repository, List branches, RefName pathResolver) {
        this.repository = repository;
        this.branches = branches;
        this.pathResolver = pathResolver;
        
        lastRevisions = new HashMap();
        
        // Entries that resolve to the same node keep the highest revision: with (trunk, 10)
        // followed by (trunk, 7), the 7 is skipped and trunk maps to 10.
        for(RevisionEntry branch: (List<RevisionEntry>)branches) {
            String path = branch.getPath();
            Long lastRev = (Long)lastRevisions.get(pathResolver.resolve(SvnNode.fromPath(path)));
            
            if (lastRev != null) {
                if (lastRev.longValue() >= branch.getRevision())
                    continue;
            }
            
            lastRevisions.put(pathResolver.resolve(SvnNode.fromPath(path)), branch.getRevision());
        }
    }
    
    public boolean checkLogEntry(SVNLogEntry e) {
        // With no branches there is nothing to conflict with, so every entry passes.
        if (branches.size() == 0)
            return true;

        TranslatorLog.get().log("Unexpected revisions check: our branches to changed revisions");

        for(Iterator i = lastRevisions.entrySet().iterator();i.hasNext();) {
            Map.Entry en = (Map.Entry)i.next();

            TranslatorLog.get().logf("\t'%s' => %s", ((Mode) en.getKey()).getPath(), en.getValue());
        }

        String repoPath = repository.getRootPath();
        
        entriesLoop: for(Iterator i = e.getChangedPaths().entrySet().iterator();i.hasNext();) {
            Map.Entry pathToEntry = (Map.Entry)i.next();
            String logEntryPathStr = (String)pathToEntry.getKey();
            SVNLogEntryPath entryPath = (SVNLogEntryPath)pathToEntry.getValue();

            logEntryPathStr = PathUtils.normalize(logEntryPathStr);

            // Changed paths outside the repository root are ignored; the rest are made relative to
            // the root so they compare directly with branch paths.
            if (!PathUtils.isWithin(logEntryPathStr, repoPath, false))
                continue entriesLoop;

            logEntryPathStr = PathUtils.relativize(repoPath, logEntryPathStr);

            // A changed path that contains a tracked branch path, as judged by isWithin with true,
            // is skipped entirely and never checked against any branch.
            for(Iterator j = lastRevisions.entrySet().iterator();j.hasNext();) {
                Map.Entry branchToRevision = (Map.Entry)j.next();
                Mode mode = (Mode)branchToRevision.getKey();
                
                if (PathUtils.isWithin(mode.getPath(), logEntryPathStr, true))
                    continue entriesLoop;
            }

            for(Iterator j = lastRevisions.entrySet().iterator();j.hasNext();) {
                Map.Entry branchToRevision = (Map.Entry)j.next();
                Mode branch = (Mode)branchToRevision.getKey();
                
                // Only branches that contain the changed path take part in the revision
                // comparison.
                if (PathUtils.isWithin(logEntryPathStr, branch.getPath(), false)) {
                
                    Long lastRevision = (Long) branchToRevision.getValue();
                
                    boolean allowModifications = false;
                
                    final boolean pathIsTrunkOrFromItUp = org.eclipse.jgit.util.CompareUtils.areEqual(logEntryPathStr, branch.getPath());
                    
                    // on such a path only modifications are reported
                    if (pathIsTrunkOrFromItUp && 
                            entryPath.getType() != SVNLogEntryPath.TYPE_MODIFIED)
                        allowModifications = false;
                    else
                        allowModifications = true;
                    
                    // For example, with trunk recorded at r10, an entry r8 that modifies
                    // trunk/a.txt gives false, while the same change at r11 passes.
                    if (allowModifications && e.getRevision() <= lastRevision.longValue()) {               
                        TranslatorLog.get().logf("r%s log entry is changed externally: %s %s", 
                                e.getRevision(), 
                                Character.valueOf(entryPath.getType()), 
                                logEntryPathStr);
                        
                        return false;
                    }
                }
            }
        }
        
        // No changed path conflicted with a recorded branch revision.
        return true;
    }

}
