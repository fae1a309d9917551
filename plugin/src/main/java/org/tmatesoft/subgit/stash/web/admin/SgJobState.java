/*
 * Immutable snapshot of a job's progress: the last imported revision, its commit id and the total
 * expected, where -1 means unknown.
 */
package org.tmatesoft.subgit.stash.web.admin;

public class SgJobState {

    /**
     * Starting state of every job; revision -1 is what the listener treats as nothing imported
     * yet.
     */
    public static SgJobState INITIAL = new SgJobState(-1, null, -1);

    private final long lastImportedRevision;
    private final String lastImportedCommit;
    private final long total;

    public SgJobState(long lastImportedRevision, String lastImportedCommit, long total) {
        this.lastImportedRevision = lastImportedRevision;
        this.lastImportedCommit = lastImportedCommit;
        this.total = total;
    }

    public long getLastImportedRevision() {
        return lastImportedRevision;
    }

    public String getLastImportedCommit() {
        return lastImportedCommit;
    }

    public long getTotal() {
        return total;
    }

}
