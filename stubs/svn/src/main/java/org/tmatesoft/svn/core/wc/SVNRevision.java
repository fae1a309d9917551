// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.wc;

import java.util.Date;

import org.tmatesoft.svn.core.internal.util.SVNDate;

/** A revision: a number, HEAD, BASE, or a date. getNumber() is -1 for everything but a number. */
public class SVNRevision  {
    /**
     * Only HEAD and BASE are public constants in this stub, while the library also makes
     * UNDEFINED, WORKING, PREVIOUS and COMMITTED public.
     */
    public static final SVNRevision HEAD = new SVNRevision(-1, "HEAD", null);
    public static final SVNRevision BASE = new SVNRevision(-1, "BASE", null);
    private static final SVNRevision UNDEFINED = new SVNRevision(-1, "UNDEFINED", null);

    private final long number;
    private final String name;
    private final Date date;

    public SVNRevision() { this(-1, "UNDEFINED", null); }

    private SVNRevision(long number, String name, Date date) {
        this.number = number;
        this.name = name;
        this.date = date;
    }

    public static SVNRevision create(long revision) {
        return revision < 0 ? UNDEFINED : new SVNRevision(revision, null, null);
    }

    public static SVNRevision create(java.util.Date date) {
        return date == null ? UNDEFINED : new SVNRevision(-1, null, date);
    }

    public static boolean isValidRevisionNumber(long revision) { return revision >= 0; }
    public long getNumber() { return number; }
    public boolean isValid() { return this != UNDEFINED; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNRevision)) return false;
        SVNRevision other = (SVNRevision) o;
        return number == other.number && (name == null ? other.name == null : name.equals(other.name)) && (date == null ? other.date == null : date.equals(other.date));
    }

    @Override
    public int hashCode() { return (int) number ^ (name == null ? 0 : name.hashCode()) ^ (date == null ? 0 : date.hashCode()); }

    @Override
    public String toString() {
        if (name != null) return name;
        if (date != null) return "{" + SVNDate.formatDate(date) + "}";
        return String.valueOf(number);
    }
}
