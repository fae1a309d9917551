// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/** The documented FSFS layout on disk: db/format, db/current, db/revs, db/revprops, db/transactions. */
public class FSFS  {
    private final File root;
    private int maxFilesPerDirectory;

    public FSFS(File repositoryRoot) { this.root = repositoryRoot; }

    /** The nearest directory at or above path holding "format" and "db/"; null if none. */
    public static String findRepositoryRoot(String host, String path) {
        if (path == null) return null;
        for (File dir = new File(path).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) return dir.getPath().replace(File.separatorChar, '/');
        }
        return null;
    }

    private File db() { return new File(root, "db"); }

    public File getDBRevsDir() { return new File(db(), "revs"); }
    public File getRevisionPropertiesRoot() { return new File(db(), "revprops"); }
    public int getMaxFilesPerDirectory() { return maxFilesPerDirectory; }
    public File getTransactionDir(String txnName) { return new File(new File(db(), "transactions"), txnName + ".txn"); }

    /** db/revs/&lt;shard&gt;/&lt;rev&gt;; the shard directory is created. */
    public File getNewRevisionFile(long revision) { return shardFile(getDBRevsDir(), revision); }

    /** db/revprops/&lt;shard&gt;/&lt;rev&gt;; the shard directory is created. */
    public File getNewRevisionPropertiesFile(long revision) { return shardFile(getRevisionPropertiesRoot(), revision); }

    private File shardFile(File base, long revision) {
        File dir = maxFilesPerDirectory > 0 ? new File(base, String.valueOf(revision / maxFilesPerDirectory)) : base;
        dir.mkdirs();
        return new File(dir, String.valueOf(revision));
    }

    public long getYoungestRevision() throws SVNException {
        try {
            String current = new String(Files.readAllBytes(new File(db(), "current").toPath()), StandardCharsets.US_ASCII).trim();
            return Long.parseLong(current.split("\\s+")[0]);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } catch (NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(160004), "Corrupt db/current in " + root));
        }
    }

    /** Reads db/format: the format number, then "layout sharded N" or "layout linear". */
    public void readDBFormat() throws SVNException {
        // Only "layout sharded N" lines are acted on. The format number and any other lines go
        // unchecked, so this stub accepts a format it cannot read, whereas SVNKit rejects formats
        // it does not support.
        try {
            List<String> lines = Files.readAllLines(new File(db(), "format").toPath(), StandardCharsets.US_ASCII);
            maxFilesPerDirectory = 0;
            for (String line : lines) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals("layout") && words[1].equals("sharded")) maxFilesPerDirectory = Integer.parseInt(words[2]);
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } catch (NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(160043), "Bad db/format in " + root));
        }
    }
}
