/*
 * Applies SVNKit's patch engine to a Git tree held in memory rather than to a real working copy.
 * Reads, property changes, deletions and content writes for the patched path go to a TreeEditor
 * and its current TreeEntry, and new content is stored as blobs in the ObjectStore. attach and
 * setPatch must be called before the engine uses the context, because most methods read node,
 * editor or patch. resolvePatchTargetStatus writes the entry's content to disk so hunks can be
 * applied, and move or writeSymlinkContent turn the engine's output files back into blobs on the
 * entry.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.errors.SvnGitException;
import com.miratra.svngitkit.core.model.GitObjectId;
import com.miratra.svngitkit.core.model.TreeEntry;
import com.miratra.svngitkit.core.model.ElementType;
import com.miratra.svngitkit.core.internal.IOUtil;
import com.miratra.svngitkit.core.internal.ObjectStore;
import com.miratra.svngitkit.core.internal.StreamFactory;
import com.miratra.svngitkit.core.internal.editor.TreeEditor;
import com.miratra.svngitkit.core.internal.props.GitProperties;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslator;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.ISvnPatchContext;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchTarget;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.ProductInfo;

public class PatchContext implements ISvnPatchContext {

  private final ObjectStore objectDb;
  private final File wcRoot;
  private final File tempDir;

  /**
   * Bound by attach; node is replaced when move or writeSymlinkContent has to create an entry for
   * a missing one.
   */
  private TreeEditor editor;
  private TreeEntry node;
  /**
   * When true, setProperty drops every property that GitProperties does not recognise.
   */
  private boolean gitPropsOnly;
  private SvnPatch patch;
  private String anchor;
  private String targetPath;

  public PatchContext(ObjectStore objectDb, File wcRoot, File tempDir) {
    this.objectDb = objectDb;
    this.wcRoot = wcRoot;
    this.tempDir = tempDir;
    // Holds "" until attach supplies the real anchor.
    this.anchor = "";
  }

  @Override
  public void resolvePatchTargetStatus(SvnPatchTarget patchTarget, File abspath, boolean ignoreBasePropMods, List<SVNPatchTargetInfo> targetInfoList) throws SVNException {
    // The same kind is reported as both the database kind and the on-disk kind, because the tree
    // entry is the only record of the target.
    final ElementType nodeType = node.getType();
    final SVNNodeKind nodeKind = fixNodeKind(toNodeKind(nodeType));

    patchTarget.setDbKind(nodeKind);
    patchTarget.setKindOnDisk(nodeKind);
    patchTarget.setSymlink(toFileType(nodeType) == SVNFileType.SYMLINK);

    final File file = patchTarget.getAbsPath();
    // The parent directory must exist before FileOutputStream opens the file, or the open fails
    // with FileNotFoundException.
    SVNFileUtil.ensureDirectoryExists(file.getParentFile());

    // A missing entry removes any file left at that path, so the engine sees the target as absent.
    if (node.isMissing()) {
      SVNFileUtil.deleteFile(file);
    } else {
      if (nodeType.isDirectory()) {
        SVNFileUtil.ensureDirectoryExists(file);
      } else {
        InputStream is = null;
        FileOutputStream os = null;
        try {
          is = StreamFactory.openStream(editor.getSource().getContent());
          os = new FileOutputStream(file);
          IOUtil.copy(is, os);
        } catch (SvnGitException e) {
          // handleError rethrows as an SVNException, so failures are not swallowed here.
          handleError(e);
        } catch (FileNotFoundException e) {
          handleError(e);
        } finally {
          IOUtil.closeQuietly((Closeable) is);
          IOUtil.closeQuietly(os);
        }
      }
    }
  }

  /**
   * A missing entry is reported as a directory unless the patch adds the path. For example,
   * MISSING maps to NONE, and then to DIR for a modification, while an Added patch keeps NONE.
   */
  private SVNNodeKind fixNodeKind(SVNNodeKind nodeKind) {
    if (nodeKind == SVNNodeKind.NONE && patch.getOperation() != SvnDiffCallback.OperationKind.Added) {
      return SVNNodeKind.DIR;
    }

    return nodeKind;
  }

  @Override
  public File createTempFile(File file) throws SVNException {
    // The argument is ignored; each call makes a new uniquely named file in tempDir, built from
    // the product name and "patch".
    return SVNFileUtil.createUniqueFile(tempDir, ProductInfo.getInstance().getName(), "patch", false);
  }

  @Override
  public SVNProperties getActualProps(File file) throws SVNException {
    try {
      // Properties are taken from the current tree entry, not from any file on disk.
      return SVNProperties.wrap(node.getProperties());
    } catch (SvnGitException e) {
      handleError(e);
    }

    return null;
  }

  @Override
  public boolean isTextModified(File file, boolean forceComparison) {
    return false;
  }

  @Override
  public SVNNodeKind readKind(File file, boolean real, boolean verify) throws SVNException {
    // Only paths under wcRoot are accepted. The target itself gets the entry's kind, and any other
    // path under the root is taken to be an ancestor directory of the target, which the assertion
    // checks.
    if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
      final String relativePath = SVNPathUtil.getRelativePath(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()));

      if (relativePath.equals(targetPath)) {
        return fixNodeKind(toNodeKind(node.getType()));
      } else {
        assert SVNPathUtil.isAncestor(relativePath, targetPath);
        return SVNNodeKind.DIR;
      }
    } else {
      // SVNKit's assertionFailure raises an error for paths outside the working copy, so the null
      // return is not the normal outcome.
      SVNErrorManager.assertionFailure(false, "Cannot read kind of file or directory '" + file.getAbsolutePath() + "' outside working copy", SVNLogType.WC);
      return null;
    }
  }

  @Override
  public Map<? extends String, ? extends byte[]> computeKeywords(File file, SVNPropertyValue svnProperty) {
    return null;
  }

  @Override
  public ISVNEventHandler getEventHandler() {
    return null;
  }

  @Override
  public void setProperty(File file, String s, SVNPropertyValue svnProperty) throws SVNException {
    if (gitPropsOnly && !GitProperties.isGitProperty(s)) {
      return;
    }

    try {
      // The property change is applied to the edited entry; the file argument is ignored because
      // the context has only one target.
      editor.setProperty(s, svnProperty);
    } catch (SvnGitException e) {
      handleError(e);
    }
  }

  @Override
  public void delete(File file) throws SVNException {
    try {
      // Deletion replaces the entry with TreeEntry.NONE in the editor; nothing on disk is removed.
      editor.setEntry(TreeEntry.NONE);
    } catch (SvnGitException e) {
      handleError(e);
    }
  }

  @Override
  public void add(File file) {
  }

  @Override
  public void move(File src, File dst) throws SVNException {
    // Stores src's content as a blob on the current entry, ignoring dst, and then deletes src. A
    // missing entry is first created through the editor and typed as FILE.
    final InputStream is = SVNFileUtil.openFileForReading(src);
    try {
      if (node.isMissing()) {
        editor.createEntry();
        node = editor.getEntry();
        node.setType(ElementType.FILE);
      }

      // src.length() is passed as the blob size, so src must not change while it is being read.
      final GitObjectId blobId = objectDb.insertBlob(is, src.length());
      node.setObjectId(blobId);

      IOUtil.delete(src);
    } catch (SvnGitException e) {
      handleError(e);
    } finally {
      SVNFileUtil.closeFile(is);
    }
  }

  @Override
  public boolean isExecutable(File file) {
    // The executable flag lives on the tree entry, not in file-system permissions.
    return node.isExecutable();
  }

  @Override
  public void setExecutable(File file, boolean executable) {
    node.setExecutable(executable);
  }

  @Override
  public void translate(File src, File dst, String eolStr, byte[] offsets, Map<String, byte[]> keywords, boolean expand, boolean special) throws SVNException {
    // The output goes to a temp file, and move then stores it as a blob on the entry; dst is never
    // written.
    final File tmp = createTempFile(tempDir);
    SVNTranslator.translate(src, tmp, eolStr, offsets, keywords, expand, special);
    move(tmp, dst);
    SVNFileUtil.deleteFile(tmp);
  }

  @Override
  public void copySymlink(File src, File dst) throws SVNException {
    // Both halves use the path checks below, so a source inside the root is read from a blob and a
    // destination inside the root is written as a blob.
    final String link = readSymlinkContent(src);
    writeSymlinkContent(dst, link);
  }

  @Override
  public void writeSymlinkContent(File file, String s) throws SVNException {
    // Inside the root, the link is stored as a blob holding "link " plus the target in UTF-8
    // (target "a/b" becomes "link a/b"), and the entry is retyped as SYMLINK. Outside the root, a
    // real symlink replaces the file.
    if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
      try {
        if (node.isMissing()) {
          editor.createEntry();
          node = editor.getEntry();
        }

        final GitObjectId blobId = objectDb.insertBytes(("link " + s).getBytes("UTF-8"));
        node.setObjectId(blobId);
        node.setType(ElementType.SYMLINK);
      } catch (SvnGitException e) {
        handleError(e);
      } catch (UnsupportedEncodingException e) {
        handleError(e);
      }
    } else {
      SVNFileUtil.deleteFile(file);
      SVNFileUtil.createSymlink(file, s);
    }
  }

  @Override
  public String readSymlinkContent(File file) throws SVNException {
    if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
      try {
        // Returns the blob exactly as stored, so content written by writeSymlinkContent still
        // carries its "link " prefix.
        final GitObjectId blobId = node.getObjectId();

        assert blobId != null;
        final byte[] content = objectDb.readBytes(blobId);
        return new String(content, "UTF-8");
      } catch (SvnGitException e) {
        handleError(e);
      } catch (UnsupportedEncodingException e) {
        handleError(e);
      }

      return null;
    } else {
      return SVNFileUtil.getSymlinkName(file);
    }
  }

  @Override
  public SVNFileType getKindOnDisk(File file) {
    // Inside the root, the target's kind comes from the entry. A missing entry is reported as
    // DIRECTORY only if a real directory exists at that path, and a symlink is reported as FILE,
    // the form resolvePatchTargetStatus writes it in. Any other path under the root is treated as
    // an ancestor directory.
    if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
      final String relativePath = SVNPathUtil.getRelativePath(SVNFileUtil.getFilePath(wcRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()));

      if (this.targetPath.equals(relativePath)) {
        SVNFileType fileType = toFileType(node.getType());
        if (fileType == SVNFileType.NONE) {
          return SVNFileType.getType(file) == SVNFileType.DIRECTORY ? SVNFileType.DIRECTORY : SVNFileType.NONE;
        } else if (fileType == SVNFileType.SYMLINK) {
          return SVNFileType.FILE;
        } else {
          return fileType;
        }
      } else {
        assert SVNPathUtil.isAncestor(relativePath, this.targetPath);
        return SVNFileType.DIRECTORY;
      }
    } else {
      return SVNFileType.getType(file);
    }
  }

  @Override
  public File wasNodeMovedHere(File file) {
    return null;
  }

  private void handleError(Exception e) throws SVNException {
    // Wraps any exception in an UNKNOWN error and throws it as an SVNException.
    SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), SVNLogType.CLIENT);
  }

  /**
   * Binds the context to one target; it must be called again before the engine handles another
   * path.
   */
  public void attach(TreeEditor editor, TreeEntry node, String anchor, String targetPath) {
    this.editor = editor;
    this.node = node;
    this.anchor = anchor;
    this.targetPath = targetPath;
  }

  public void setGitPropsOnly(boolean gitPropsOnly) {
    this.gitPropsOnly = gitPropsOnly;
  }

  /**
   * GITLINK counts as a file here, so the engine handles submodule entries as plain files.
   */
  private SVNNodeKind toNodeKind(ElementType nodeType) {
    switch (nodeType) {
      case GITLINK:
      case FILE:
      case SYMLINK:
        return SVNNodeKind.FILE;
      case TREE:
        return SVNNodeKind.DIR;
      case MISSING:
        return SVNNodeKind.NONE;
    }

    throw new IllegalStateException("Unsupported element type: " + nodeType);
  }

  /**
   * Unlike toNodeKind, this keeps symlinks distinct, and resolvePatchTargetStatus uses that to set
   * the symlink flag.
   */
  private SVNFileType toFileType(ElementType nodeType) {
    switch (nodeType) {
      case GITLINK:
      case FILE:
        return SVNFileType.FILE;
      case SYMLINK:
        return SVNFileType.SYMLINK;
      case TREE:
        return SVNFileType.DIRECTORY;
      case MISSING:
        return SVNFileType.NONE;
    }

    throw new IllegalStateException("Unsupported element type: " + nodeType);
  }

  /**
   * fixNodeKind reads the patch operation, so this must be set before resolvePatchTargetStatus or
   * readKind runs.
   */
  public void setPatch(SvnPatch patch) {
    this.patch = patch;
  }
}
