// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import java.util.Collection;
import java.util.Comparator;

/** Paths use '/' and are compared segment by segment. */
public class SVNPathUtil  {
    /** Segment-wise order: a path sorts before everything below it; consistent with equals. */
    public static final Comparator<String> PATH_COMPARATOR = new Comparator<String>() {
        public int compare(String a, String b) {
            int n = Math.min(a.length(), b.length());
            for (int i = 0; i < n; i++) {
                char ca = a.charAt(i);
                char cb = b.charAt(i);
                if (ca != cb) {
                    if (ca == '/') return -1;
                    if (cb == '/') return 1;
                    return ca < cb ? -1 : 1;
                }
            }
            return a.length() - b.length();
        }
    };

    /** Fills {@code condensedPaths} with the inputs that are not below another input, relative to their common ancestor, which is returned. */
    public static String condencePaths(String[] paths, Collection<String> condensedPaths, boolean removeRedundantPaths) {
        if (paths == null || paths.length == 0) return null;
        String common = paths[0];
        for (String path : paths) common = getCommonPathAncestor(common, path);
        if (condensedPaths != null) {
            for (int i = 0; i < paths.length; i++) {
                boolean redundant = false;
                for (int j = 0; removeRedundantPaths && j < paths.length && !redundant; j++) {
                    redundant = j != i && isAncestor(paths[j], paths[i]) && (!paths[j].equals(paths[i]) || j < i);
                }
                String relative = getRelativePath(common, paths[i]);
                if (!redundant && relative.length() > 0 && !condensedPaths.contains(relative)) condensedPaths.add(relative);
            }
        }
        return common;
    }

    public static String getCommonPathAncestor(String path1, String path2) {
        if (path1 == null || path2 == null) return null;
        String[] a = path1.split("/", -1);
        String[] b = path2.split("/", -1);
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < a.length && i < b.length && a[i].equals(b[i]); i++) {
            if (i > 0) common.append('/');
            common.append(a[i]);
        }
        if (common.length() == 0 && path1.startsWith("/") && path2.startsWith("/")) return "/";
        return common.toString();
    }

    /** The path of child relative to parent, or null unless child lies strictly below parent. */
    public static String getPathAsChild(String parentPath, String childPath) {
        if (parentPath == null || childPath == null || parentPath.equals(childPath)) return null;
        if (parentPath.length() == 0 || parentPath.equals("/")) {
            String child = parentPath.equals("/") && childPath.startsWith("/") ? childPath.substring(1) : childPath;
            return child.length() == 0 || child.startsWith("/") ? null : child;
        }
        String prefix = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        return childPath.startsWith(prefix) ? childPath.substring(prefix.length()) : null;
    }

    /** child without the parent prefix: "" when equal, child itself when not below parent. */
    public static String getRelativePath(String parentPath, String childPath) {
        if (parentPath == null || childPath == null) return childPath;
        if (parentPath.equals(childPath)) return "";
        String child = getPathAsChild(parentPath, childPath);
        return child != null ? child : childPath;
    }

    public static boolean isAbsolute(String path) {
        return path != null && (path.startsWith("/") || (path.length() > 2 && path.charAt(1) == ':' && (path.charAt(2) == '/' || path.charAt(2) == '\\')));
    }

    /** True when child equals parent or lies below it; "" is an ancestor of every path. */
    public static boolean isAncestor(String parentPath, String childPath) {
        if (parentPath == null || childPath == null) return false;
        if (parentPath.equals(childPath)) return true;
        if (parentPath.length() == 0) return true;
        return getPathAsChild(parentPath, childPath) != null;
    }

    public static boolean isURL(String pathOrUrl) {
        if (pathOrUrl == null) return false;
        int schemeEnd = pathOrUrl.indexOf("://");
        if (schemeEnd <= 0) return false;
        for (int j = 0; j < schemeEnd; j++) {
            char c = pathOrUrl.charAt(j);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') return false;
        }
        return true;
    }

    public static boolean isWithinBasePath(String basePath, String path) {
        return isAncestor(basePath, path);
    }

    public static String removeTail(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        if (slash < 0) return "";
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    public static String tail(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Joins two paths with one '/'. */
    public static String append(String path, String segment) {
        if (path == null || path.length() == 0) return segment == null ? "" : segment;
        if (segment == null || segment.length() == 0) return path;
        return path.endsWith("/") ? path + (segment.startsWith("/") ? segment.substring(1) : segment)
                : path + (segment.startsWith("/") ? segment : "/" + segment);
    }
}
