// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;

/** A patch file read into lines; SvnPatch.parseNextPatch walks it. */
public class SvnPatchFile  {
    final List<String> lines;
    int position;

    public SvnPatchFile() { this(new java.util.ArrayList<String>()); }

    private SvnPatchFile(List<String> lines) { this.lines = lines; }

    public static SvnPatchFile openReadOnly(java.io.File file) throws java.io.IOException, SVNException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        return new SvnPatchFile(Arrays.asList(text.split("\\r?\\n", -1)));
    }

    public void close() {}
}
