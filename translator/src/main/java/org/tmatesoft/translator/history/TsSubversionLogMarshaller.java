/*
 * Converts Subversion history data to and from small UTF-8 text blobs in a Git object database,
 * where each record is a fixed sequence of newline-terminated lines. Origins (path, revision),
 * locations (root URL, UUID, path) and branch layouts each have a write method that inserts a blob
 * through an ObjectInserter and a read method that parses it back through an ObjectReader, so each
 * pair must keep the same line order. A Subversion log entry becomes a CommitBuilder whose message
 * starts with "r" and the revision and whose tree holds one blob named "paths". revisionFromCommit
 * and pathsFromCommit recover both from a stored RevCommit.
 */
package org.tmatesoft.translator.history;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;

public class TsSubversionLogMarshaller {

  /**
   * Ends every field line in all blobs. The readers split with BufferedReader.readLine, so a field
   * value must not itself contain a line break or it shifts every later field.
   */
  private static final char LINE_SEPARATOR = '\n';
  /**
   * Name of the only tree entry in each log-entry commit; pathsFromCommit finds the blob by this
   * name.
   */
  private static final String PATHS_BLOB_NAME = "paths";

  /**
   * Commit identities use UTC so stored timestamps do not depend on the local zone of the machine
   * doing the translation.
   */
  private static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

  /**
   * Type markers written as the fourth line of each layout record; readLayout puts a branch in the
   * matching group and ignores a record whose marker is none of these three.
   */
  private static final String ADDED_BRANCH = "added";
  private static final String DELETED_BRANCH = "deleted";
  private static final String NORMAL_BRANCH = "normal";

  /**
   * Expects at least two lines, path then decimal revision, as writeOrigin writes them. Fewer
   * lines give IOException, a non-numeric revision line makes Long.parseLong throw
   * NumberFormatException, and extra lines are ignored.
   */
  public static TsSubversionBranchOrigin readOrigin(ObjectId originBlobId, ObjectReader objectReader) throws IOException {
    ObjectLoader objectLoader = objectReader.open(originBlobId);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      objectLoader.copyTo(out);
    } finally {
      out.close();
    }
    BufferedReader originReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
    String path = originReader.readLine();
    String revision = originReader.readLine();
    if (path == null || revision == null) {
      throw new IOException("wrong origin blob format");
    }
    return new TsSubversionBranchOrigin(path, Long.parseLong(revision));
  }

  /**
   * Writes the branch path and revision as two newline-terminated lines, e.g. path /trunk at
   * revision 42 becomes "/trunk\n42\n". Equal origins therefore give equal bytes and the same blob
   * id.
   */
  public static ObjectId writeOrigin(TsSubversionBranchOrigin origin, ObjectInserter objectInserter) throws IOException {
    StringBuilder originBuffer = new StringBuilder();
    originBuffer.append(origin.getBranch().getPath());
    originBuffer.append(LINE_SEPARATOR);
    originBuffer.append(origin.getRevision());
    originBuffer.append(LINE_SEPARATOR);
    return objectInserter.insert(Constants.OBJ_BLOB, originBuffer.toString().getBytes("UTF-8"));
  }

  /**
   * Reads three lines in the order writeLocation writes them: root URL, repository UUID, path. A
   * missing line gives IOException, and an unparsable URL becomes an IOException carrying only the
   * SVNException message.
   */
  public static TsSubversionLocation readLocation(ObjectId locationBlobId, ObjectReader objectReader) throws IOException {
    ObjectLoader objectLoader = objectReader.open(locationBlobId);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      objectLoader.copyTo(out);
    } finally {
      out.close();
    }
    BufferedReader locationReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
    String rootUrl = locationReader.readLine();
    String uuid = locationReader.readLine();
    String path = locationReader.readLine();
    if (rootUrl == null || uuid == null || path == null) {
      throw new IOException("wrong location blob format");
    }
    try {
      return new TsSubversionLocation(SVNURL.parseURIEncoded(rootUrl), uuid, path);
    } catch (SVNException e) {
      throw new IOException(e.getMessage());
    }
  }

  public static ObjectId writeLocation(TsSubversionLocation location, ObjectInserter objectInserter) throws IOException {
    StringBuilder locationBuffer = new StringBuilder();
    locationBuffer.append(location.getRootURL().toString());
    locationBuffer.append(LINE_SEPARATOR);
    locationBuffer.append(location.getUUID());
    locationBuffer.append(LINE_SEPARATOR);
    locationBuffer.append(location.getPath());
    locationBuffer.append(LINE_SEPARATOR);
    return objectInserter.insert(Constants.OBJ_BLOB, locationBuffer.toString().getBytes("UTF-8"));
  }

  /**
   * Stores the entry's non-file changed paths as the "paths" blob, wraps it in a one-entry tree,
   * and uses one identity for both author and committer. No parents are set here. A null author
   * becomes an empty name, a null date becomes the epoch, and the email is always empty.
   */
  public static CommitBuilder logEntryToCommit(SVNLogEntry logEntry, ObjectInserter objectInserter) throws IOException {
    ObjectId pathsBlodId = objectInserter.insert(Constants.OBJ_BLOB, buildPathsBlob(logEntry).getBytes("UTF-8"));
    TreeFormatter treeFormatter = new TreeFormatter();
    treeFormatter.append(PATHS_BLOB_NAME, FileMode.REGULAR_FILE, pathsBlodId);
    ObjectId treeId = treeFormatter.insertTo(objectInserter);
    CommitBuilder commitBuilder = new CommitBuilder();
    PersonIdent authorIdent = new PersonIdent(logEntry.getAuthor() == null ? "" : logEntry.getAuthor(), "",
        logEntry.getDate() == null ? new Date(0) : logEntry.getDate(),
        UTC_TZ);
    commitBuilder.setAuthor(authorIdent);
    commitBuilder.setCommitter(authorIdent);
    // revisionFromCommit parses this prefix back, so it must be "r<revision>" followed by a space
    // or the end. E.g. revision 17 with message "fix" gives "r17 fix"; with no message it is just
    // "r17".
    commitBuilder.setMessage("r" + logEntry.getRevision());
    if (logEntry.getMessage() != null) {
      commitBuilder.setMessage(commitBuilder.getMessage() + " " + logEntry.getMessage());
    }
    commitBuilder.setTreeId(treeId);
    return commitBuilder;
  }
  
  /**
   * Each recorded path is seven lines: change type character, node kind, path, copy source path
   * (or empty), copy source revision (or empty when negative), and two empty lines. Entries follow
   * the map's key order, and a null kind is written as SVNNodeKind.UNKNOWN.
   */
  private static String buildPathsBlob(SVNLogEntry logEntry) {
    Map<String, SVNLogEntryPath> paths = logEntry.getChangedPaths();
    StringBuilder blobBuffer = new StringBuilder();
    for (String path : paths.keySet()) {
      SVNLogEntryPath lePath = paths.get(path);
      if (lePath.getKind() == SVNNodeKind.FILE) {
        // file paths are not recorded
        continue;
      }
      blobBuffer.append(lePath.getType());
      blobBuffer.append(LINE_SEPARATOR);
      blobBuffer.append(lePath.getKind() != null ? lePath.getKind().toString() : SVNNodeKind.UNKNOWN);
      blobBuffer.append(LINE_SEPARATOR);
      blobBuffer.append(lePath.getPath());
      blobBuffer.append(LINE_SEPARATOR);
      blobBuffer.append(lePath.getCopyPath() != null ? lePath.getCopyPath() : "");
      blobBuffer.append(LINE_SEPARATOR);
      blobBuffer.append(lePath.getCopyRevision() >= 0 ? Long.toString(lePath.getCopyRevision()) : "");
      blobBuffer.append(LINE_SEPARATOR);
      // pathsFromCommit reads these two empty lines and discards them, so every record stays at
      // exactly seven lines.
      blobBuffer.append(LINE_SEPARATOR);
      blobBuffer.append(LINE_SEPARATOR);
    }
    // The blank terminator has length zero, which is not the one-character action line
    // pathsFromCommit expects, so it stops there; an entry with no recorded paths is just this
    // newline.
    blobBuffer.append(LINE_SEPARATOR);
    return blobBuffer.toString();
  }

  /**
   * Parses the revision back from the first-paragraph message. For "r17 fix" the first space is at
   * index 3, so characters 1..2 give 17; with no space, the whole rest is used. Returns -1 when
   * the message is empty or does not start with 'r'; a non-numeric remainder makes Long.parseLong
   * throw.
   */
  public static long revisionFromCommit(RevCommit revCommit) {
    String shortMessage = revCommit.getShortMessage();
    if (shortMessage.length() <= 0 || shortMessage.charAt(0) != 'r') {
      return -1;
    }
    int upTo = shortMessage.indexOf(' ') > 0 ? shortMessage.indexOf(' ') : shortMessage.length();
    return Long.parseLong(shortMessage.substring(1, upTo));
  }

  /**
   * Finds the "paths" entry in the commit's tree and copies that blob into memory. It then parses
   * seven-line records until a line that is missing or not exactly one character long, which the
   * trailing blank line from buildPathsBlob provides. Empty copy fields become null and -1 through
   * the helpers below.
   */
  public static List<TsSubversionLogPath> pathsFromCommit(RevCommit revCommit, ObjectReader objectReader) throws IOException {
    List<TsSubversionLogPath> paths = new ArrayList<TsSubversionLogPath>();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TreeWalk treeWalk = TreeWalk.forPath(objectReader, PATHS_BLOB_NAME, revCommit.getTree());
    try {
      ObjectLoader objectLoader = objectReader.open(treeWalk.getObjectId(0));
      objectLoader.copyTo(out);
    } finally {
      out.close();
      treeWalk.close();
    }
    BufferedReader pathBufferReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
    try {
      while (true) {
        String modification = pathBufferReader.readLine();
        if (modification == null || modification.length() != 1) {//a missing or non single-character action line ends the list
          break;
        }
        String kind = pathBufferReader.readLine();
        String path = pathBufferReader.readLine();
        String copyFromPath = getCopyFromPathValue(pathBufferReader.readLine());
        long copyFromRevision = getCopyFromRevisionValue(pathBufferReader.readLine());
        pathBufferReader.readLine();//unused line
        pathBufferReader.readLine();//unused line
        char action = modification.charAt(0);
        paths.add(new TsSubversionLogPath(action, path, kind, copyFromPath, copyFromRevision));
      }
    } finally {
      pathBufferReader.close();
    }
    return paths;
  }

  /**
   * Reverses the writers' encoding: an empty copy-source line means no copy and maps to null.
   */
  private static String getCopyFromPathValue(String copyFromPath) {
    return copyFromPath.length() > 0 ? copyFromPath : null;
  }

  /**
   * An empty line maps to -1, because the writers leave this line empty for a negative revision;
   * otherwise the line is parsed as a decimal long.
   */
  private static long getCopyFromRevisionValue(String copyFromRevision) {
    return copyFromRevision.length() > 0 ? Long.parseLong(copyFromRevision) : -1;
  }

  /**
   * Parses four-line branch records (path, copy source path, copy source revision, type marker)
   * until a missing or empty path line, which is the blank line writeLayout appends after the last
   * record. The marker decides whether a branch goes into the added, unmodified or deleted group.
   */
  public static TsSubversionLayout readLayout(ObjectId layoutBlobId, ObjectReader objectReader) throws IOException {
    final ObjectLoader objectLoader = objectReader.open(layoutBlobId);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    objectLoader.copyTo(out);
    TsSubversionLayout layout = new TsSubversionLayout();
    BufferedReader branchesBufferReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
    try {
      while (true) {
        String path = branchesBufferReader.readLine();
        if (path == null || path.length() == 0) {
          break;
        }
        String copyFromPath = getCopyFromPathValue(branchesBufferReader.readLine());
        long copyFromRevision = getCopyFromRevisionValue(branchesBufferReader.readLine());
        String branchType = branchesBufferReader.readLine();
        if (ADDED_BRANCH.equals(branchType)) {
          layout.addAddedBranch(new TsSubversionBranch(path, copyFromPath, copyFromRevision));
        } else if (NORMAL_BRANCH.equals(branchType)) {
          layout.addUnmodifiedBranch(new TsSubversionBranch(path, copyFromPath, copyFromRevision));
        } else if (DELETED_BRANCH.equals(branchType)) {
          layout.addDeletedBranch(new TsSubversionBranch(path, copyFromPath, copyFromRevision));
        }
      }
    } finally {
      branchesBufferReader.close();
    }
    return layout;
  }

  /**
   * Writes the added, unmodified and deleted branches in that order. Each group is copied into a
   * TreeSet, so records follow the branches' natural order whatever the source collections'
   * iteration order, and branches that compare equal within a group are written once. The same
   * layout therefore yields the same bytes and the same blob id.
   */
  public static ObjectId writeLayout(TsSubversionLayout layout, ObjectInserter objectInserter) throws IOException {
    StringBuilder branchesBufferBuilder = new StringBuilder();
    for (TsSubversionBranch branch : new TreeSet<TsSubversionBranch>(layout.getAddedBranches())) {
      writeBranch(branchesBufferBuilder, branch, ADDED_BRANCH);
    }
    for (TsSubversionBranch branch : new TreeSet<TsSubversionBranch>(layout.getUnmodifiedBranches())) {
      writeBranch(branchesBufferBuilder, branch, NORMAL_BRANCH);
    }
    for (TsSubversionBranch branch : new TreeSet<TsSubversionBranch>(layout.getDeletedBranches())) {
      writeBranch(branchesBufferBuilder, branch, DELETED_BRANCH);
    }
    // Blank terminator line that readLayout stops on; an empty layout is this single newline.
    branchesBufferBuilder.append(LINE_SEPARATOR);
    return objectInserter.insert(Constants.OBJ_BLOB, branchesBufferBuilder.toString().getBytes("UTF-8"));
  }

  /**
   * Appends one four-line record. A null copy path and a negative copy revision are written as
   * empty lines, so readLayout restores them as null and -1.
   */
  private static void writeBranch(StringBuilder branchesBufferBuilder, TsSubversionBranch branch, String kind) {
    branchesBufferBuilder.append(branch.getPath());
    branchesBufferBuilder.append(LINE_SEPARATOR);
    branchesBufferBuilder.append(branch.getCopyFromPath() != null ? branch.getCopyFromPath() : "");
    branchesBufferBuilder.append(LINE_SEPARATOR);
    branchesBufferBuilder.append(branch.getCopyFromRevision() >= 0 ? Long.toString(branch.getCopyFromRevision()) : "");
    branchesBufferBuilder.append(LINE_SEPARATOR);
    branchesBufferBuilder.append(kind);
    branchesBufferBuilder.append(LINE_SEPARATOR);
  }
}
