// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.util.SVNDate;

/**
 * Unlike SVNKit's entry, has no hasChildren() state for nested merge-history log entries.
 */
public class SVNLogEntry  {
    private final Map<String, SVNLogEntryPath> changedPaths;
    private final long revision;
    private final SVNProperties revisionProperties;

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, String author, Date date, String message) {
        this(changedPaths, revision, new SVNProperties());
        if (author != null) revisionProperties.put("svn:author", author);
        if (date != null) revisionProperties.put("svn:date", SVNDate.formatDate(date));
        if (message != null) revisionProperties.put("svn:log", message);
    }

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, SVNProperties revisionProperties) {
        this.changedPaths = changedPaths != null ? changedPaths : new LinkedHashMap<String, SVNLogEntryPath>();
        this.revision = revision;
        this.revisionProperties = revisionProperties != null ? revisionProperties : new SVNProperties();
    }

    public String getAuthor() { return revisionProperties.getStringValue("svn:author"); }
    public Map<String, SVNLogEntryPath> getChangedPaths() { return changedPaths; }

    public Date getDate() {
        String date = revisionProperties.getStringValue("svn:date");
        return date == null ? null : SVNDate.parseDate(date);
    }

    public String getMessage() { return revisionProperties.getStringValue("svn:log"); }
    public long getRevision() { return revision; }
    public SVNProperties getRevisionProperties() { return revisionProperties; }

    @Override
    public String toString() { return "r" + revision + " " + getAuthor() + " " + changedPaths.keySet(); }
}
