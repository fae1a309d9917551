/*
 * Holds one Subversion revision as stored in Git: the revision number, the commit that records it,
 * and its changed paths. All fields are final, and the path list is kept as passed in, not copied.
 */
package org.tmatesoft.translator.history;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class TsSubversionLogEntry {

    private final RevCommit commit;
    private final List<TsSubversionLogPath> paths;
    private final long revision;

    public TsSubversionLogEntry(RevCommit commit, long revision, List<TsSubversionLogPath> paths) {
        this.commit = commit;
        this.paths = paths;
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }
    public List<TsSubversionLogPath> getPaths() {
        return paths;
    }

    public RevCommit getGitCommit() {
        return commit;
    }
}
