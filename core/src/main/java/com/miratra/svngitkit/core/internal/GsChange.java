/*
 * Records one changed path from a revision, with a one-letter type ('A', 'M', 'R' or 'D') and an
 * optional copy source, and replays it onto an IGsEditor. open() issues the delete, add or open
 * call for the path, and close() closes whatever open() opened. The copy source can be masked with
 * setCopyFromIsDisabled; the plain getters then hide it, while the EvenDisabled variants still
 * return it. File or directory status is only reported once setFile has been called.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsVisitEditorEntry;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public class GsChange implements IGsVisitEditorEntry {
  private final String path;
  private final long revision;
  private final char type;
  private boolean file;
  /**
   * False until setFile is called; until then isFile and isDirectory both return false, even
   * though the constructor took a file flag.
   */
  private boolean fileIsKnown;

  /**
   * When true, getCopyFromPath returns null and getCopyFromRevision returns -1.
   */
  private boolean copyFromIsDisabled;
  private String copyFromPath;
  private long copyFromRevision;

  public GsChange(final String path, final long revision, final char type, final boolean file) {
    this.path = path;
    this.revision = revision;
    this.type = type;
    this.file = file;
    fileIsKnown = false;

    copyFromIsDisabled = false;
  }

  public GsChange(final String path, final long revision, final String copyFromPath, final long copyFromRevision, final char type, final boolean file) {
    this(path, revision, type, file);
    this.copyFromPath = copyFromPath;
    this.copyFromRevision = copyFromRevision;

    copyFromIsDisabled = false;
  }

  @Override
  public String getPath() {
    return path;
  }

  public String getCopyFromPath() {
    return copyFromIsDisabled ? null : copyFromPath;
  }

  public long getCopyFromRevision() {
    return copyFromIsDisabled ? -1 : copyFromRevision;
  }

  public String getCopyFromPathEvenDisabled() {
    return copyFromPath;
  }

  public boolean isCopyFromIsDisabled() {
    return copyFromIsDisabled;
  }

  public void setCopyFromIsDisabled(boolean copyFromIsDisabled) {
    this.copyFromIsDisabled = copyFromIsDisabled;
  }

  // CHECKSTYLE:OFF
  @Override
  public void open(final IGsEditor editor, final long revision) throws IOException, SVNException, GsException {
    // A delete only calls deleteEntry and opens nothing, which is why close() skips deleted
    // entries.
    if (isDeleted()) {
      editor.deleteEntry(path, revision);
    } else if (file) {
      if (isAdded() || isReplaced()) {
        // A replace is replayed as a deleteEntry of the old entry followed by an add at the same
        // path.
        if (isReplaced()) {
          GsAssert.getLogger().debug("(GsForceVisitEditor): deleteEntry " + path);
          editor.deleteEntry(path, revision);
        }

        GsAssert.getLogger().debug("(GsForceVisitEditor): addFile " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
        // For a change built without a copy source, copyFromPath is null and copyFromRevision is
        // 0.
        editor.addFile(path, copyFromPath, copyFromRevision);
      } else {
        GsAssert.getLogger().debug("(GsForceVisitEditor): openFile " + path);
        // Any type other than 'A', 'R' or 'D', such as 'M', opens the existing entry at the given
        // revision.
        editor.openFile(path, revision);
      }
    } else {
      if (isAdded() || isReplaced()) {
        if (isReplaced()) {
          GsAssert.getLogger().debug("(GsForceVisitEditor): deleteEntry " + path);
          editor.deleteEntry(path, revision);
        }

        GsAssert.getLogger().debug("(GsForceVisitEditor): addDir " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
        editor.addDir(path, copyFromPath, copyFromRevision);
      } else {
        GsAssert.getLogger().debug("(GsForceVisitEditor): openDir " + path);
        editor.openDir(path, revision);
      }
    }
  }
  // CHECKSTYLE:ON

  @Override
  public void visit(final IGsEditor editor) {
  }

  @Override
  public void close(final IGsEditor editor, final String checkSum) throws IOException, SVNException, GsException {
    // Every type except 'D' is closed here: files with the given checksum, directories with
    // closeDir.
    if (!isDeleted()) {
      if (file) {
        GsAssert.getLogger().debug("(GsForceVisitEditor): closeFile " + path);
        editor.closeFile(path, checkSum);
      } else {
        GsAssert.getLogger().debug("(GsForceVisitEditor): closeDir " + path);
        editor.closeDir();
      }
    }
  }

  public boolean isAdded() {
    return type == 'A';
  }

  @Override
  public boolean isFile() {
    return fileIsKnown && file;
  }

  @Override
  public void setFile(final boolean file) {
    this.file = file;
    this.fileIsKnown = true;
  }

  @Override
  public boolean isDirectory() {
    return fileIsKnown && !file;
  }

  public boolean isUnknown() {
    return !fileIsKnown;
  }

  /**
   * A null entry sorts before any change. Otherwise changes are ordered by path, with '/' sorting
   * first, so a directory's children come right after it.
   */
  @Override
  public int compareTo(final IGsVisitEditorEntry entry) {
    if (entry == null) {
      return 1;
    }

    // Mapping '/' to '\0' sorts the separator below every other character. For "dir/x" against
    // "dir.txt", '\0' is compared with '.', so "dir/x" comes first. Plain comparison would put '.'
    // (0x2E) before '/' (0x2F) and split a directory from its children.
    return path.replace('/', '\0').compareTo(entry.getPath().replace('/', '\0'));
  }

  public long getRevision() {
    return revision;
  }

  public char getType() {
    return type;
  }

  public boolean isModified() {
    return type == 'M';
  }

  public boolean isReplaced() {
    return type == 'R';
  }

  public boolean isDeleted() {
    return type == 'D';
  }

  public boolean hasCopyFrom() {
    // False when the change was built without a copy source or when that source is disabled.
    return copyFromPath != null && !copyFromIsDisabled;
  }

  public int compareTo(final GsChange change) {
    if (change == null) {
      return 1;
    }

    // Compares raw paths, so, unlike the IGsVisitEditorEntry overload, '/' keeps its normal order
    // and "dir.txt" sorts before "dir/x".
    return path.compareTo(change.path);
  }

  public boolean hasCopyFromEvenDisabled() {
    return copyFromPath != null;
  }
}
