/*
 * Turns a spec string into a map from revision property name to a kind such as author, log or
 * svnUser. buildProperties then fills those properties from a CommitInfo and an svn user name.
 * Each entry reads "name=kind" or just "kind"; a bare kind takes the application-prefixed name
 * built from PREFIX. Entries that do not match are ignored silently.
 */
package org.tmatesoft.translator.repository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.model.GitObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commit.CommitInfo;
import org.tmatesoft.translator.util.AppInfo;

public class RevPropSpec {
    private static final String PREFIX = AppInfo.getInstance().getName() + ":";

    public static final String PREFIXED_AUTHOR = PREFIX + "author";
    public static final String PREFIXED_COMMITTER = PREFIX + "committer";
    public static final String PREFIXED_DATE = PREFIX + "date";
    public static final String PREFIXED_LOG = PREFIX + "log";
    public static final String PREFIXED_COMMIT = PREFIX + "commit";
    public static final String PREFIXED_SVN_USER = PREFIX + "svnUser";

    public static final String AUTHOR = "author";
    public static final String COMMITTER = "committer";
    public static final String DATE = "date";
    public static final String LOG = "log";
    public static final String COMMIT = "commit";
    public static final String SVN_USER = "svnUser";

    /**
     * Group 2 is the optional name before '=', and group 3 must be exactly one of the six kinds.
     * "myprop=log" gives name "myprop", while "log" leaves group 2 null. Because (.+) is greedy,
     * "a=b=log" yields the name "a=b".
     */
    private static final String PATTERN = "^((.+)=)?(" + AUTHOR + "|" + COMMITTER + "|" + DATE + "|" + LOG + "|" + COMMIT + "|" + SVN_USER + ")$";

    private final Map properties;

    public static RevPropSpec parse(String svnRevPropSpec) {
        final Map properties = new HashMap();
        if (svnRevPropSpec == null) {
            return new RevPropSpec(properties);
        }

        final String trimmedSpec = svnRevPropSpec.trim();
        // Commas become spaces and the split is on single whitespace characters. "author, log"
        // therefore yields "author", "" and "log", and the empty piece fails the pattern and is
        // skipped.
        final String cleanedSpec = trimmedSpec.replace(',', ' ');
        final String[] revPropFormats = cleanedSpec.split("\\s");

        final Pattern pattern = Pattern.compile(PATTERN);
        for (String format : revPropFormats) {
            final Matcher matcher = pattern.matcher(format);
            if (!matcher.matches()) {
                continue;
            }
            final String kind = matcher.group(3);
            String name = matcher.group(2);
            if (name == null) {
                name = propertyFor(kind);
            }
            if (name == null || kind == null) {
                continue;
            }
            // Keyed by property name, so a later entry with the same name replaces the earlier
            // kind.
            properties.put(name, kind);
        }
        return new RevPropSpec(properties);
    }

    private static String propertyFor(String kind) {
        if (AUTHOR.equals(kind)) {
            return PREFIXED_AUTHOR;
        }
        if (COMMITTER.equals(kind)) {
            return PREFIXED_COMMITTER;
        }
        if (DATE.equals(kind)) {
            return PREFIXED_DATE;
        }
        if (LOG.equals(kind)) {
            return PREFIXED_LOG;
        }
        if (COMMIT.equals(kind)) {
            return PREFIXED_COMMIT;
        }
        if (SVN_USER.equals(kind)) {
            return PREFIXED_SVN_USER;
        }
        return null;
    }

    public RevPropSpec(Map properties) {
        this.properties = properties;
    }

    /**
     * Each configured property is set only when its source value exists; a missing author or
     * message leaves the property out rather than empty. Commit-based kinds need
     * translateCommitInfo, while svnUser is filled even when it is null.
     */
    public Map buildProperties(CommitInfo translateCommitInfo, String svnUser) {
        final Map revProps = new HashMap();
        for (Iterator nameit = properties.keySet().iterator(); nameit.hasNext();) {
            final String name = (String) nameit.next();
            final String queue = (String) properties.get(name);
            if (translateCommitInfo != null) {
                if (AUTHOR.equals(queue)) {
                    final PersonIdent author = translateCommitInfo.getAuthor();
                    if (author != null) {
                        revProps.put(name, formatIdent(author));
                    }
                } else if (COMMITTER.equals(queue)) {
                    final PersonIdent committer = translateCommitInfo.getCommitter();
                    if (committer != null) {
                        revProps.put(name, formatIdent(committer));
                    }
                } else if (DATE.equals(queue)) {
                    final PersonIdent author = translateCommitInfo.getAuthor();
                    final Date when = author == null ? null : author.getWhen();
                    if (when != null) {
                        // Uses the author's time, not the committer's, printed in the author's own
                        // zone with a numeric offset such as +0200.
                        final SimpleDateFormat svnDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                        svnDate.setTimeZone(author.getTimeZone());
                        revProps.put(name, svnDate.format(when));
                    }
                } else if (LOG.equals(queue)) {
                    final String message = translateCommitInfo.getMessage();
                    if (message != null) {
                        revProps.put(name, message);
                    }
                } else if (COMMIT.equals(queue)) {
                    final GitObjectId commit = translateCommitInfo.getCommitId();
                    if (commit != null) {
                        revProps.put(name, commit.toString());
                    }
                }
            }
            // Checked outside the commit block, so the svn user is written even without commit
            // info.
            if (SVN_USER.equals(queue) && svnUser != null) {
                revProps.put(name, svnUser);
            }
        }
        return revProps;
    }

    /**
     * Yields "Name <email>", with a null part printed as empty; a null email gives "Name <>".
     */
    private String formatIdent(PersonIdent author) {
        final String name = author.getName();
        final String emailAddress = author.getEmailAddress();
        return String.format("%s <%s>", name == null ? "" : name, emailAddress == null ? "" : emailAddress);
    }
}
