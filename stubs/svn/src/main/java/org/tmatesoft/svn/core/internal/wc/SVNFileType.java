// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public class SVNFileType  {
    public static final SVNFileType NONE = new SVNFileType("none");
    public static final SVNFileType FILE = new SVNFileType("file");
    public static final SVNFileType SYMLINK = new SVNFileType("symlink");
    public static final SVNFileType DIRECTORY = new SVNFileType("directory");

    private final String name;

    public SVNFileType() { this("none"); }

    private SVNFileType(String name) { this.name = name; }

    /** The type of the file itself: a symbolic link is not followed. */
    public static SVNFileType getType(File file) {
        if (file == null) return NONE;
        if (Files.isSymbolicLink(file.toPath())) return SYMLINK;
        if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return DIRECTORY;
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) ? FILE : NONE;
    }

    @Override
    public String toString() { return name; }
}
