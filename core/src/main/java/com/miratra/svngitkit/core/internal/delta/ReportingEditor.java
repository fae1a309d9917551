/*
 * Turns SVN edit callbacks into calls on an EditorContext: paths are made relative with PathUtil,
 * directories and files are entered and left in matching pairs, and property changes are
 * forwarded. targetRevision stores the revision that visitFile and visitDir later pass to the
 * sink, so it must arrive before those visits. For a directory added as a copy, a separate
 * EditDriver with the same fetch flags and ignore matcher opens the copy source, and the source's
 * properties reach the sink before the directory is entered.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.remote.PropertyBag;
import com.miratra.svngitkit.core.remote.TreeRef;
import com.miratra.svngitkit.core.internal.tree.TreeNode;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class ReportingEditor extends EmptyEditor {

  private final RepositoryContext repository;
  private final BranchMapping branchMapping;

  private final boolean fetchContents;
  private final boolean fetchProperties;
  private final boolean fetchChildren;
  private final boolean fetchDetails;

  private final EditorContext sink;
  private final IgnoreMatcher filter;

  /**
   * Zero until targetRevision is called.
   */
  private long revision;

  public ReportingEditor(EditorContext sink,
                         RepositoryContext repository,
                         BranchMapping remote,
                         IgnoreMatcher filter,
                         boolean fetchContents,
                         boolean fetchProperties,
                         boolean fetchChildren,
                         boolean fetchDetails) {
    this.repository = repository;
    this.branchMapping = remote;
    this.filter = filter;

    this.sink = sink;
    this.fetchContents = fetchContents;
    this.fetchProperties = fetchProperties;
    this.fetchChildren = fetchChildren;
    this.fetchDetails = fetchDetails;
  }

  @Override
  public void targetRevision(long revision) {
    this.revision = revision;
  }

  @Override
  public void visitFile(BranchBinding remote, String pathInfo, long snapshotRevision) {
    // Without a path the snapshot revision is replaced by -1; e.g. visitFile(b, null, 12) reports
    // -1 rather than 12.
    sink.visitPath(remote, revision, pathInfo, pathInfo == null ? -1 : snapshotRevision);
  }

  @Override
  public void visitDir(BranchBinding remote, long snapshotRevision) {
    TreeRef snapshot = branchMapping.forRemote(remote.remote()).treeAt(snapshotRevision);
    sink.visitPath(remote, revision, null, snapshotRevision);
    // When the remote has no tree at that revision, only the visit is reported and no tree is set.
    if (snapshot != null) {
      TreeRef treeList = repository.resolve(snapshot);
      sink.setTree(treeList);
    }
  }

  @Override
  public void finishEdit() {
  }

  @Override
  public void visitRoot(BranchBinding remote) {
    super.visitRoot(remote);
  }

  @Override
  public void deleteEntry(String pathInfo, long snapshotRevision) {
    String path = PathUtil.toRelative(pathInfo);
    sink.deleteEntry(path);
  }

  @Override
  public void addDir(String pathInfo, String copyFromSvnPath, long copyFromRev) {
    String path = PathUtil.toRelative(pathInfo);
    // Copy handling runs before enterDir, so the sink already holds the copied properties when the
    // new directory is entered.
    applyCopy(path, copyFromSvnPath, copyFromRev);

    sink.enterDir(path, false, true);
  }

  @Override
  public void openDir(String pathInfo, long snapshotRevision) {
    String path = PathUtil.toRelative(pathInfo);
    sink.enterDir(path, false, false);
  }

  @Override
  public void closeDir() {
    sink.leaveDir();
  }

  @Override
  public void addFile(String pathInfo, String copyFromSvnPath, long copyFromRev) {
    String path = PathUtil.toRelative(pathInfo);
    // The copy-from arguments are not used for files; an added file is entered the same way
    // whether or not it has a copy source.
    sink.enterFile(path, false, true);
  }

  @Override
  public void openFile(String pathInfo, long snapshotRevision) {
    String path = PathUtil.toRelative(pathInfo);
    sink.enterFile(path, true, false);
  }

  @Override
  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    sink.setFileProperty(name, value);
  }

  @Override
  public void changeDirProperty(String path, SVNPropertyValue value) {
    sink.setDirProperty(path, value);
  }

  @Override
  public void closeFile(String pathInfo, String textChecksum) {
    sink.leaveFile();
  }

  private void applyCopy(String pathInfo,
                         String copyFromSvnPath,
                         long copyFromRev) {
    if (copyFromSvnPath != null) {
      EditDriver driver = new EditDriver(
        repository,
        branchMapping,
        filter,
        fetchContents,
        fetchProperties,
        fetchChildren,
        fetchDetails
      );

      // A null source binding and revision -1 go to the driver; the copy source path alone selects
      // the binding inside openPath, which throws when no binding covers it.
      TreeNode addedNode = driver.openPath(null, -1, copyFromSvnPath, copyFromRev);
      addedNode.open();

      // The properties are captured before enter(null) is called on the node, then renamed to the
      // destination path so that the sink records them under the new location.
      PropertyBag treeProps = addedNode.properties();
      addedNode.enter(null);

      treeProps.setName(pathInfo);
      sink.setProperties(treeProps);
    }
  }

}
