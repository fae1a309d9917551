// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;

/**
 * The headers of one file's patch in a unified or git patch file: old and new names, and whether the file is
 * added, deleted or modified. Hunks are skipped by their line counts; applying patches is not provided.
 */
public class SvnPatch  {
    private static final Pattern GIT_HEADER = Pattern.compile("^diff --git a/(.*) b/(.*)$");
    private static final Pattern HUNK = Pattern.compile("^@@ -\\d+(?:,(\\d+))? \\+\\d+(?:,(\\d+))? @@.*");

    private File oldFileName;
    private File newFileName;
    private SvnDiffCallback.OperationKind operation = SvnDiffCallback.OperationKind.Modified;
    private boolean gitFormat;

    /** The next patch, or null at the end of the file. */
    public static SvnPatch parseNextPatch(SvnPatchFile patchFile, boolean reverse, boolean ignoreWhitespace) throws SVNException, java.io.IOException {
        while (patchFile.position < patchFile.lines.size()) {
            String line = patchFile.lines.get(patchFile.position);
            Matcher git = GIT_HEADER.matcher(line);
            SvnPatch patch = null;
            if (git.matches()) {
                patch = new SvnPatch();
                patch.gitFormat = true;
                patch.oldFileName = new File(git.group(1));
                patch.newFileName = new File(git.group(2));
                patchFile.position++;
                while (patchFile.position < patchFile.lines.size()) {
                    String header = patchFile.lines.get(patchFile.position);
                    if (header.startsWith("new file mode")) {
                        patch.operation = SvnDiffCallback.OperationKind.Added;
                    } else if (header.startsWith("deleted file mode")) {
                        patch.operation = SvnDiffCallback.OperationKind.Deleted;
                    } else if (header.startsWith("--- ") || header.startsWith("+++ ")) {
                        patch.readName(header);
                    } else if (!header.startsWith("index ") && !header.startsWith("old mode") && !header.startsWith("new mode")
                            && !header.startsWith("similarity") && !header.startsWith("rename ") && !header.startsWith("copy ")
                            && !header.startsWith("Binary files") && !header.startsWith("GIT binary patch")) {
                        break;
                    }
                    patchFile.position++;
                }
            } else if (line.startsWith("--- ") && patchFile.position + 1 < patchFile.lines.size() && patchFile.lines.get(patchFile.position + 1).startsWith("+++ ")) {
                patch = new SvnPatch();
                patch.readName(line);
                patch.readName(patchFile.lines.get(patchFile.position + 1));
                patchFile.position += 2;
            } else {
                patchFile.position++;
                continue;
            }
            skipHunks(patchFile);
            return patch;
        }
        return null;
    }

    private void readName(String header) {
        String name = header.substring(4);
        int tab = name.indexOf('\t');
        if (tab >= 0) name = name.substring(0, tab);
        name = name.trim();
        boolean old = header.startsWith("---");
        if (name.equals("/dev/null")) {
            operation = old ? SvnDiffCallback.OperationKind.Added : SvnDiffCallback.OperationKind.Deleted;
            return;
        }
        if (gitFormat && (name.startsWith("a/") || name.startsWith("b/"))) name = name.substring(2);
        if (old) {
            oldFileName = new File(name);
        } else {
            newFileName = new File(name);
        }
    }

    private static void skipHunks(SvnPatchFile patchFile) {
        while (patchFile.position < patchFile.lines.size()) {
            Matcher hunk = HUNK.matcher(patchFile.lines.get(patchFile.position));
            if (!hunk.matches()) return;
            int oldLines = hunk.group(1) == null ? 1 : Integer.parseInt(hunk.group(1));
            int newLines = hunk.group(2) == null ? 1 : Integer.parseInt(hunk.group(2));
            patchFile.position++;
            while ((oldLines > 0 || newLines > 0) && patchFile.position < patchFile.lines.size()) {
                String line = patchFile.lines.get(patchFile.position++);
                if (line.startsWith("-")) {
                    oldLines--;
                } else if (line.startsWith("+")) {
                    newLines--;
                } else if (!line.startsWith("\\")) {
                    oldLines--;
                    newLines--;
                }
            }
            while (patchFile.position < patchFile.lines.size() && patchFile.lines.get(patchFile.position).startsWith("\\")) patchFile.position++;
        }
    }

    public java.io.File getNewFileName() { return newFileName; }
    public java.io.File getOldFileName() { return oldFileName; }
    public SvnDiffCallback.OperationKind getOperation() { return operation; }
    public boolean isGitPatchFormat() { return gitFormat; }
}
