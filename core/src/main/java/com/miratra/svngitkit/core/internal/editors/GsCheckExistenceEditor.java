/*
 * Wraps another editor and forwards every call to it, but rewrites directory opens and plain
 * directory adds so that they match what really existed in Subversion before the change. For each
 * open directory it keeps the directory's old location (path and revision) on two parallel stacks
 * and asks whether that directory existed there. The answer comes from paths deleted during this
 * edit, from a caller-supplied set of known paths, and finally from a Subversion session created
 * in openRoot. openRoot must run before any directory call, and dispose closes the session.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsCheckExistenceEditor implements IGsEditor {

  /**
   * Receives every call, with directory opens and adds possibly swapped for one another.
   */
  private final IGsEditor editor;
  /**
   * Revision at which the root's old path is looked up, used instead of the revision passed to
   * openRoot.
   */
  private final long revision;
  /**
   * Paths reported as existing without a repository query; may be null, in which case every check
   * not settled by deletions goes to the repository.
   */
  private final Set<String> existingPaths;

  private GsSvnRemote remote;
  private GsSvnUrl svnUrl;
  /**
   * When true the session points at the repository root, otherwise at svnUrl, so paths checked
   * later are relative to that location.
   */
  private boolean createUrlIfNeeded;

  /**
   * Null until openRoot; closed in dispose.
   */
  private SVNRepository svnRepository;
  /**
   * One entry per open directory on both stacks; the tops give the old location against which the
   * current directory's children are resolved.
   */
  private final Stack<String> oldPaths;
  private final Stack<Long> oldRevisions;
  /**
   * Copy sources seen in this edit; they shield paths at or below them from the deletions recorded
   * above them.
   */
  private final Set<String> copiedPaths;
  private final Set<String> deletedPaths;

  public GsCheckExistenceEditor(final IGsEditor editor, final long revision, final Set<String> existingPaths, final GsSvnRemote remote, final GsSvnUrl svnUrl, final boolean createUrlIfNeeded) {

    this.editor = editor;
    this.revision = revision;
    this.existingPaths = existingPaths;

    this.remote = remote;
    this.svnUrl = svnUrl;
    this.createUrlIfNeeded = createUrlIfNeeded;

    oldPaths = new Stack<String>();
    oldRevisions = new Stack<Long>();
    copiedPaths = new HashSet<String>();
    deletedPaths = new HashSet<String>();
  }

  public void addBranch(@NotNull final GsBranchBinding branchBinding, @Nullable final String copyFromPath, final long copyFromRevision) throws SVNException, GsException, IOException {
    editor.addBranch(branchBinding, copyFromPath, copyFromRevision);
  }

  public void openBranch(@NotNull final GsBranchBinding branchBinding, final long revision) throws SVNException, GsException, IOException {
    editor.openBranch(branchBinding, revision);
  }

  public void closeBranch() throws SVNException, GsException, IOException {
    editor.closeBranch();
  }

  public void deleteBranch(@NotNull final GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
    editor.deleteBranch(branchBinding);
  }

  public void targetRevision(final long revision) throws SVNException, GsException, IOException {
    editor.targetRevision(revision);
  }

  public void openRoot(final long revision) throws SVNException, GsException, IOException {
    editor.openRoot(revision);

    // A new session per edit; dispose closes it.
    svnRepository = remote.createNewSvnRepository();
    if (createUrlIfNeeded) {
      svnRepository.setLocation(svnRepository.getRepositoryRoot(true), false);
    } else {
      svnRepository.setLocation(svnUrl.url(), false);
    }

    // Seeds both stacks with the root, so the first child's old path is its bare name at
    // this.revision; without this, peek in addDir or openDir would throw EmptyStackException.
    oldPaths.push("");
    oldRevisions.push(this.revision);
  }

  public void deleteEntry(@NotNull final String path, final long revision) throws SVNException, GsException, IOException {

    editor.deleteEntry(path, revision);
    // Later existence checks treat this path and everything below it as absent unless it lies in
    // a copy source.
    deletedPaths.add(path);
  }

  public void absentDir(@NotNull String path) throws SVNException, GsException, IOException {
    editor.absentDir(path);
  }

  public void absentFile(@NotNull String path) throws SVNException, GsException, IOException {
    editor.absentFile(path);
  }

  public void addDir(@NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision) throws SVNException, GsException, IOException {

    if (copyFromPath != null) {
      editor.addDir(path, copyFromPath, copyFromRevision);

      // Children of a copied directory are resolved against the copy source and its revision, not
      // against the parent's old path. The copy source is recorded so that deletions above it no
      // longer apply to paths below it.
      oldPaths.push(copyFromPath);
      oldRevisions.push(copyFromRevision);
      copiedPaths.add(copyFromPath);
      return;
    }

    // The old path is the parent's old path plus this directory's name, so after a copy of "a" at
    // revision 5 a plain add of a child named "c" is checked as "c" under "a" at revision 5.
    final String oldPath = GsPathUtil.concat(oldPaths.peek(), GsPathUtil.getName(path));
    final long oldRevision = oldRevisions.peek();
    if (existsDirectory(oldPath, oldRevision)) {
      // A directory that already existed is opened rather than added, with -1 in place of a base
      // revision.
      editor.openDir(path, -1);
    } else {
      editor.addDir(path, copyFromPath, copyFromRevision);
    }

    // Pushed whichever call was made, so the pop in closeDir stays paired with this entry.
    oldPaths.push(oldPath);
    oldRevisions.push(oldRevision);
  }

  public void openDir(@NotNull final String path, final long revision) throws SVNException, GsException, IOException {

    final String oldPath = GsPathUtil.concat(oldPaths.peek(), GsPathUtil.getName(path));
    final long oldRevision = oldRevisions.peek();

    if (existsDirectory(oldPath, oldRevision)) {
      editor.openDir(path, -1);
    } else {
      // A directory that did not exist at its old location is added without a copy source instead
      // of being opened.
      editor.addDir(path, null, -1);
    }

    oldPaths.push(oldPath);
    oldRevisions.push(oldRevision);
  }

  public void changeDirProperty(@NotNull final String name, @Nullable final SVNPropertyValue value) throws SVNException, GsException, IOException {
    editor.changeDirProperty(name, value);
  }

  public void closeDir() throws SVNException, GsException, IOException {
    // Popped before forwarding so the stacks shrink even if the wrapped editor throws.
    oldPaths.pop();
    oldRevisions.pop();
    editor.closeDir();
  }

  public void addFile(@NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision) throws SVNException, GsException, IOException {
    editor.addFile(path, copyFromPath, copyFromRevision);
  }

  public void openFile(@NotNull final String path, final long revision) throws SVNException, GsException, IOException {
    editor.openFile(path, revision);
  }

  public void changeFileProperty(@NotNull final String path, @NotNull final String propertyName, @Nullable final SVNPropertyValue propertyValue) throws SVNException, GsException,
      IOException {
    editor.changeFileProperty(path, propertyName, propertyValue);
  }

  public void closeFile(@NotNull final String path, @Nullable final String textChecksum) throws SVNException, GsException, IOException {
    editor.closeFile(path, textChecksum);
  }

  public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
    return editor.closeEdit();
  }

  public void abortEdit() throws SVNException, GsException, IOException {
    editor.abortEdit();
  }

  public void applyTextDelta(@NotNull final String path, @Nullable final String baseChecksum) throws SVNException, GsException, IOException {
    editor.applyTextDelta(path, baseChecksum);
  }

  public OutputStream textDeltaChunk(@NotNull final String path, @NotNull final SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
    return editor.textDeltaChunk(path, diffWindow);
  }

  public void textDeltaEnd(@NotNull final String path) throws SVNException, GsException, IOException {
    editor.textDeltaEnd(path);
  }

  public void dispose() throws GsException {
    try {
      // The session is closed even when the wrapped editor's dispose throws; it is null if
      // openRoot never ran.
      editor.dispose();
    } finally {
      if (svnRepository != null) {
        svnRepository.closeSession();
      }
    }
  }

  private boolean existsDirectory(final String path, final long revision) throws SVNException {
    // A recorded deletion wins over existingPaths, so a known path deleted in this edit still
    // counts as absent.
    if (isParentUntilCopyDeleted(path)) {
      return false;
    }

    // Known paths skip the remote query.
    if (existingPaths != null && existingPaths.contains(path)) {
      return true;
    }

    // The path is relative to the session location set in openRoot; a file or a missing node both
    // give false.
    SVNNodeKind nodeKind = svnRepository.checkPath(path, revision);
    return nodeKind == SVNNodeKind.DIR;
  }

  /**
   * Walks from the path up towards the root. The nearest copy source wins over a deletion above
   * it, so a path read from a copy source counts as present. Returns true only when a deleted path
   * is met first.
   */
  private boolean isParentUntilCopyDeleted(String path) {
    // Walks upward until the path becomes empty; the empty root path itself is never checked
    // against either set.
    while (path.length() > 0) {
      if (copiedPaths.contains(path)) {
        return false;
      }
      if (deletedPaths.contains(path)) {
        return true;
      }

      path = GsPathUtil.getParent(path);
    }
    return false;
  }

}
