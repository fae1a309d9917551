package org.eclipse.jgit.util;

import org.jetbrains.annotations.NotNull;

/**
 * Path string helpers of the project, kept next to JGit's RawParseUtils.
 */
public class RawParseUtils2 {
    /**
     * "a/b" gives "a/b/"; "" and paths already ending with '/' are returned unchanged.
     */
    @NotNull
    public static String pathAddTrailingSlash(@NotNull String path) {
        return path.length() == 0 || path.endsWith("/") ? path : path + "/";
    }

    /**
     * Removes every leading '/': "/a/b" gives "a/b".
     */
    @NotNull
    public static String pathTrimLeadingSlash(@NotNull String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }
}
