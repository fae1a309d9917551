/*
 * Immutable record of one changed path read back from a log-entry commit: the change type is one
 * character and the node kind is the string stored in the paths blob, and the predicates compare
 * these against SVNKit constants.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;

public class TsSubversionLogPath {
  
  /**
   * Kinds are compared as strings because the paths blob stores SVNNodeKind.toString() values.
   */
  private static final String DIR_KIND = SVNNodeKind.DIR.toString();
  private static final String FILE_KIND = SVNNodeKind.FILE.toString();

  private final String path;
  private final String kind;
  private final String copyFromPath;
  private final long copyFromRevision;
  private final char action;

  public TsSubversionLogPath(char action, String path, String kind, String copyFromPath, long copyFromRevision) {
    super();
    this.action = action;
    this.path = path;
    this.kind = kind;
    this.copyFromPath = copyFromPath;
    this.copyFromRevision = copyFromRevision;
  }

  public String getPath() {
    return this.path;
  }

  public String getCopyFromPath() {
    return this.copyFromPath;
  }

  public long getCopyFromRevision() {
    return this.copyFromRevision;
  }

  public boolean isAddition() {
    return this.action == SVNLogEntryPath.TYPE_ADDED;
  }

  public boolean isDeletion() {
    return this.action == SVNLogEntryPath.TYPE_DELETED;
  }

  public boolean isModification() {
    return this.action == SVNLogEntryPath.TYPE_MODIFIED;
  }

  public boolean isReplacement() {
    return this.action == SVNLogEntryPath.TYPE_REPLACED;
  }

  public boolean isDirectory() {
    return DIR_KIND.equals(kind);
  }
  
  public boolean isFile() {
    return FILE_KIND.equals(kind);
  }
  
  /**
   * True for any other kind string, including null and the value written for an unknown kind.
   */
  public boolean isUnknownFileType() {
    return !isFile() && !isDirectory();
  }

  /**
   * Prints action and path, adds the kind only for a file or directory, and appends
   * "source:revision" when a copy source exists.
   */
  @Override
  public String toString() {
    StringBuilder pathBuffer = new StringBuilder();
    pathBuffer.append(action);
    pathBuffer.append(' ');
    pathBuffer.append(path);
    if (isFile() || isDirectory()) {
        pathBuffer.append(' ');
        pathBuffer.append(kind);
    }
    if (getCopyFromPath() != null) {
        pathBuffer.append(' ');
        pathBuffer.append(getCopyFromPath());
        pathBuffer.append(':');
        pathBuffer.append(getCopyFromRevision());
    }
    return pathBuffer.toString();
  }
}
