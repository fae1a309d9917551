// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import org.tmatesoft.svn.core.SVNURL;

public class SVNURLUtil  {
    /** The encoded path of child below parent; "" when child is parent or not below it. */
    public static String getRelativeURL(SVNURL parent, SVNURL child, boolean encoded) {
        String parentText = encoded ? parent.toString() : parent.toDecodedString();
        String childText = encoded ? child.toString() : child.toDecodedString();
        if (childText.startsWith(parentText + "/")) return childText.substring(parentText.length() + 1);
        if (parentText.endsWith("/") && childText.startsWith(parentText)) return childText.substring(parentText.length());
        return "";
    }
}
