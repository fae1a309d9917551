/*
 * Static helpers that connect a JGit repository to the SVN-side model. They copy commits and tags
 * into builders, stage or drop single files in the index, load blob contents in memory, through an
 * external git process or as a stream, and peel refs down to trees. collectBlobIds marks each
 * ref's commit as a start on one RevWalk, then walks all reachable commits and gathers commit,
 * tree and entry ids into one collection. Methods that create their own RevWalk dispose or release
 * it before returning, and checked IO and SVN errors are mostly rewrapped as CoreException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.GitProcess;
import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.internal.settings.OperationSettings;
import com.miratra.svngitkit.core.internal.tree.HeadResolver;
import com.miratra.svngitkit.core.internal.tree.TreeWalker;
import com.miratra.svngitkit.core.internal.tree.TreeEntryVisitor;
import com.miratra.svngitkit.core.internal.tree.revision.ObjectRevision;
import com.miratra.svngitkit.core.internal.walk.CommitIterator;
import com.miratra.svngitkit.core.model.CommitId;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.SvnNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class GitBridgeUtils {

  /**
   * Copies tree, author, committer, encoding, message and parent ids, so the builder describes the
   * same commit until one of its fields is changed.
   */
  public static CommitBuilder toCommitBuilder(RevCommit gitCommit) {
    CommitBuilder commitBuilder = new CommitBuilder();
    commitBuilder.setTreeId(gitCommit.getTree());
    commitBuilder.setAuthor(gitCommit.getAuthorIdent());
    commitBuilder.setCommitter(gitCommit.getCommitterIdent());
    commitBuilder.setEncoding(gitCommit.getEncoding());
    commitBuilder.setMessage(gitCommit.getFullMessage());
    commitBuilder.setParentIds(gitCommit.getParents());
    return commitBuilder;
  }

  /**
   * Carries over the message, target object, tag name and tagger, so the builder still points at
   * the same tagged object.
   */
  public static TagBuilder toTagBuilder(RevTag gitTag) {
    TagBuilder tagBuilder = new TagBuilder();
    tagBuilder.setMessage(gitTag.getFullMessage());
    tagBuilder.setObjectId(gitTag.getObject());
    tagBuilder.setTag(gitTag.getTagName());
    tagBuilder.setTagger(gitTag.getTaggerIdent());
    return tagBuilder;
  }

  /**
   * Writes the file as a blob, stages it at its path relative to the work tree, and then notifies
   * index listeners.
   */
  public static void addToIndex(GitSvnRepository repo, File file) throws CoreException, IOException {
    final Repository gitRepo = repo.getRepository();
    final File gitWorkTree = gitRepo.getWorkTree();

    final long fileSize;
    // This first pass only measures, because writeBlob needs the canonical length before it writes
    // and that length differs from the file size when CRLF pairs are present. A 6-byte file
    // holding a CR LF b CR LF measures 4, and 4 becomes both the blob length and the index entry
    // length.
    final EolCanonicalizingInputStream eolIn = openCanonicalStream(file);
    try {
      fileSize = IoUtil.measure(eolIn);
    } finally {
      IoUtil.closeQuietly(eolIn);
    }

    final CommitId blobId;
    // A fresh stream is needed because the first one was consumed and closed; it yields exactly
    // the bytes counted above.
    final EolCanonicalizingInputStream writeEolIn = openCanonicalStream(file);
    try {
      blobId = repo.writeBlob(writeEolIn, fileSize);
    } finally {
      IoUtil.closeQuietly(writeEolIn);
    }

    final String filePath = PathUtils.relativize(gitWorkTree, file);
    Assertions.check(filePath);
    // The index lock keeps other writers out during the edit, and the finally block removes it
    // even when commit() throws, so a failed edit does not leave the index locked.
    final DirCache dirCache = gitRepo.lockDirCache();
    try {
      final DirCacheEditor dirCacheEditor = dirCache.editor();
      final ObjectInserter objectInserter = gitRepo.newObjectInserter();
      try {
        dirCacheEditor.add(new DirCacheFileEdit(filePath, fileSize, file, blobId));
        dirCacheEditor.commit();
      } finally {
        ResourceUtil.release(objectInserter);
      }
    } finally {
      dirCache.unlock();
    }

    // The event is fired only after the new index is written and the lock released, so listeners
    // read the updated state.
    repo.getRepository().fireEvent(new IndexChangedEvent());
  }

  /**
   * Removes the index entry for the file's path relative to the work tree, under the index lock;
   * the file on disk is left as it is.
   */
  public static void removeFromIndex(GitSvnRepository repo, File file) throws IOException {
    final Repository gitRepo = repo.getRepository();
    final File gitWorkTree = gitRepo.getWorkTree();

    final String filePath = PathUtils.relativize(gitWorkTree, file);
    Assertions.check(filePath);
    final DirCache dirCache = gitRepo.lockDirCache();
    try {
      final DirCacheEditor dirCacheEditor = dirCache.editor();
      dirCacheEditor.add(new DirCacheEditor.DeletePath(filePath));
      dirCacheEditor.commit();
    } finally {
      dirCache.unlock();
    }

    repo.getRepository().fireEvent(new IndexChangedEvent());
  }

  /**
   * Returns null when no record is given or when the repository holds no change for it; otherwise
   * it returns the recorded mode.
   */
  public static Mode findEntry(GitSvnRepository repo, NodeRecord nodeRecord) {
    if (nodeRecord == null) {
      return null;
    }
    final ChangeRecord changeRecord = repo.findChange(nodeRecord);
    if (changeRecord == null) {
      return null;
    }
    return changeRecord.getMode();
  }

  /**
   * Drains the commit iterator into a list; the private walk is disposed even when iteration
   * throws.
   */
  public static List listCommitEntries(GitSvnRepository repo, RevCommit commit) {
    final List entries = new ArrayList();
    final RevWalk revWalk = new RevWalk(repo.getRepository());
    try {
      final CommitIterator commitIterator = createCommitIterator(revWalk, commit);
      while (commitIterator.hasNext()) {
        entries.add(commitIterator.next());
      }
    } finally {
      revWalk.dispose();
    }
    return entries;
  }

  /**
   * Resolves with the repository's own settings; resolveRevisionIn takes explicit ones.
   */
  public static CommitId resolveRevision(GitSvnRepository repo, ObjectRevision revision) throws CoreException {
    return resolveRevisionIn(repo, revision, repo.getSettings());
  }

  public static CommitId resolveRevisionIn(GitSvnRepository repo, ObjectRevision revision, OperationSettings settings) throws CoreException {
    return repo.openBlobStream(revision.resolve(settings));
  }

  /**
   * Gives true only when the repository tracks file modes and its file system supports the execute
   * flag.
   */
  public static boolean canSetExecutable(GitSvnRepository repo) {
    return repo.isFileMode() && repo.getRepository().getFS().supportsExecute();
  }

  /**
   * Copies the node's working file to tempPath under the layout directory. It returns false,
   * leaving the temp location untouched, when the node maps to no file or that file does not
   * exist.
   */
  public static boolean exportFile(GitSvnRepository repo, SvnNode node, String tempPath) {
    final RepositoryLayout layout = repo.getLayout();
    final File workFile = layout.fileFor(node);
    final File tempFile = new File(layout.getDirectory(), tempPath);
    if (workFile == null || !workFile.exists()) {
      return false;
    }
    IoUtil.copyFile(workFile, tempFile);
    return true;
  }

  /**
   * Counterpart of exportFile. With exists false the working file is deleted and the temp file is
   * left alone. If the temp file is missing, nothing changes. Otherwise the temp copy replaces the
   * working file and is then deleted, and it is deleted even when the node maps to no working
   * file.
   */
  public static void syncFile(GitSvnRepository repo, SvnNode node, String tempPath, boolean exists) {
    final RepositoryLayout layout = repo.getLayout();
    final File workFile = layout.fileFor(node);
    final File tempFile = new File(layout.getDirectory(), tempPath);

    if (!exists) {
      if (workFile != null) {
        IoUtil.delete(workFile);
      }
      return;
    }
    if (!tempFile.exists()) {
      return;
    }

    if (workFile != null) {
      IoUtil.copyFile(tempFile, workFile);
    }
    IoUtil.delete(tempFile);
  }

  /**
   * Fallback for objects too large for getBytes: it copies the loader's stream in 1024-byte chunks
   * until read returns -1, so the whole object still ends up in one array.
   */
  @SneakyThrows
  public static byte[] readAllBytes(Repository repo, ObjectLoader loader) {
    try {
      final ObjectStream stream = loader.openStream();
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] bytes = new byte[1024];
      while (true) {
        final int r = stream.read(bytes);
        if (r == -1) {
          break;
        }
        baos.write(bytes, 0, r);
      }
      stream.close();
      return baos.toByteArray();
    } catch (IOException e) {
      throw CoreException.wrap(e);
    }
  }

  /**
   * getBytes throws LargeObjectException above JGit's in-memory limit; the content is then read
   * through the loader's stream, with the same bytes returned.
   */
  public static byte[] readBlob(Repository repo, CommitId blobId) {
    final ObjectLoader loader = openLoader(repo, blobId);
    try {
      return loader.getBytes();
    } catch (LargeObjectException e) {
      return readAllBytes(repo, loader);
    }
  }

  /**
   * Small blobs come back as an in-memory stream. For a large blob, a non-null gitPath first tries
   * git cat-file; if that throws, the error is logged and JGit streams the blob instead. A null
   * gitPath goes straight to the JGit stream.
   */
  public static InputStream openBlobStream(Repository repo, CommitId blobId, String gitPath) throws CoreException {
    try {
      final ObjectLoader loader = openLoader(repo, blobId);
      try {
        return new ByteArrayInputStream(loader.getBytes());
      } catch (LargeObjectException e) {
        try {
          if (gitPath != null) {
            try {
              return catFileStream(blobId, gitPath, repo.getDirectory());
            } catch (CoreException e1) {
              Assertions.logger().error("Unable to load blob " + blobId + " with Git executable at \"" + gitPath + "\", loading the blob with JGit", e1);
            }
          }
          return loader.openStream();
        } catch (IOException e2) {
          throw CoreException.wrap(e2);
        }
      }
    } catch (OutOfMemoryError e) {
      // The OutOfMemoryError is logged and replaced by one that names the blob and the repository
      // directory.
      Assertions.logger().error(e.getMessage(), e);
      throw new OutOfMemoryError("Out-of-memory when trying to load blob " + blobId + " from " + repo.getDirectory() + ".");
    }
  }

  /**
   * Opens the object by id and checks that it is a blob before returning the loader; IO errors
   * escape as an undeclared CoreException.
   */
  @SneakyThrows
  public static ObjectLoader openLoader(Repository repo, CommitId blobId) {
    try {
      final ObjectLoader loader;
      loader = repo.open(CommitId.objectIdOf(blobId));
      Assertions.check(loader.getType() == Constants.OBJ_BLOB, "Objetct " + blobId + " is not a blob");
      return loader;
    } catch (IOException e3) {
      throw CoreException.wrap(e3);
    }
  }

  /**
   * Builds the command "<gitPath> cat-file blob <id>" and runs it with an empty map and the
   * repository's git directory.
   */
  private static InputStream catFileStream(CommitId blobId, String gitPath, File gitDir) throws CoreException {
    final List command = Arrays.asList(new String[] { gitPath, "cat-file", "blob", blobId.toString() });
    return GitProcess.run(command, Collections.emptyMap(), gitDir);
  }

  /**
   * The iterator reads from the caller's revWalk, which the caller still owns.
   */
  public static CommitIterator createCommitIterator(RevWalk revWalk, RevCommit revCommit) {
    return new RevCommitIterator(revWalk, revCommit);
  }

  public static CommitId resolveHead(GitSvnRepository repo) {
    return new HeadResolver().resolve(repo);
  }

  /**
   * A commit too large to parse is logged and reported as a plain IOException, so callers handle
   * only one checked type.
   */
  public static RevCommit parseCommit(RevWalk revWalk, AnyObjectId blobId) throws IOException {
    try {
      return revWalk.parseCommit(blobId);
    } catch (LargeObjectException e) {
      Assertions.logger().error(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }

  public static RevCommit resolveCommit(GitSvnRepository repo, SvnNode node) {
    return repo.getCommit(repo.requireBlob(node));
  }

  /**
   * Peels an id or ref down to a tree id. One tag level is replaced by its target, and then a
   * commit is replaced by its tree. For a tag pointing at a commit, the result is that commit's
   * tree; a tree or blob id comes back unchanged.
   */
  @SneakyThrows
  public static CommitId resolveRef(GitSvnRepository repo, DeltaConsumer revision) {
    CommitId blobId = resolveRefOrId(repo, revision);
    final RevWalk revWalk = new RevWalk(repo.getRepository());
    try {
      RevObject revObject;
      try {
        revObject = parseObject(blobId, revWalk);
        if (revObject.getType() == Constants.OBJ_TAG) {
          Assertions.check(revObject instanceof RevTag);
          blobId = CommitId.ofId(((RevTag) revObject).getObject());
        }
        // Parsed again because blobId may now name the tag's target instead of the first object.
        revObject = parseObject(blobId, revWalk);
        if (revObject.getType() == Constants.OBJ_COMMIT) {
          Assertions.check(revObject instanceof RevCommit);
          blobId = CommitId.ofId(((RevCommit) revObject).getTree());
        }
        return blobId;
      } catch (MissingObjectException e) {
        throw CoreException.wrap(e);
      } catch (IOException e) {
        throw CoreException.wrap(e);
      }
    } finally {
      revWalk.dispose();
    }
  }

  /**
   * A direct consumer supplies its id as it is; otherwise its ref is resolved, and an unresolvable
   * ref becomes a CoreException naming the consumer.
   */
  public static CommitId resolveRefOrId(GitSvnRepository repo, DeltaConsumer deltaConsumer) throws CoreException {
    final CommitId blobId;
    if (deltaConsumer.isDirect()) {
      blobId = deltaConsumer.getId();
    } else {
      blobId = repo.resolveBlob(deltaConsumer.getRef(), false);
      if (blobId == null) {
        throw new CoreException("Cannot resolve " + deltaConsumer);
      }
    }
    return blobId;
  }

  /**
   * collectObjectIds first records tags and non-commit targets for each ref and marks commits as
   * walk starts; collectTreeIds then walks every commit reachable from those starts. The
   * LinkedList keeps duplicates, so a tree shared by two commits appears twice.
   */
  public static Collection collectBlobIds(GitSvnRepository repo) throws CoreException {
    Collection blobIds = new LinkedList();
    final RevWalk revWalk = new RevWalk(repo.getRepository());
    revWalk.reset();
    try {
      for (SvnNode svnNode : repo.listRefNames()) {
        final CommitId blobId = Assertions.check(repo.resolveBlob(svnNode, false));
        blobIds = collectObjectIds(blobIds, revWalk, blobId);
      }
      return collectTreeIds(blobIds, revWalk, repo);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } catch (SVNException e) {
      throw CoreException.wrap(e);
    } finally {
      ResourceUtil.release(revWalk);
    }
  }

  /**
   * Adds the layout's objects directory as an alternate, so the repository being built can read
   * objects stored there. The layout comes from the work tree when one is set, otherwise from the
   * git dir; with neither set, the method throws IllegalArgumentException.
   */
  public static void configureAlternates(BaseRepositoryBuilder baseRepositoryBuilder) {
    final File workTree = baseRepositoryBuilder.getWorkTree();
    final RepositoryLayout layout;
    if (workTree != null) {
      layout = RepositoryLayout.forWorkTree(workTree);
    } else {
      final File gitDir = baseRepositoryBuilder.getGitDir();
      if (gitDir != null) {
        layout = RepositoryLayout.forGitDir(gitDir);
      } else {
        throw new IllegalArgumentException("RepositoryBuilder provided has neither work tree, nor git dir");
      }
    }
    baseRepositoryBuilder.addAlternateObjectDirectories(layout.getMetadata().getObjectsDirectory());
  }

  /**
   * Copies each listed file to the same relative path under toDir. It skips paths matching info
   * and any destination that is already a file, so existing files are not overwritten; missing
   * parent directories are created first.
   */
  public static void copyDirectory(File fromDir, File toDir) throws CoreException {
    for (File file : IoUtil.listFiles(fromDir, false)) {
      final String relPath = SVNPathUtil.getRelativePath(fromDir.getAbsolutePath(), file.getAbsolutePath()).replace(File.separatorChar, '/');
      if (PathUtils.matches(relPath, "info", false)) {
        continue;
      }
      final File toFile = new File(toDir, relPath);
      if (!toFile.isFile()) {
        IoUtil.createDirectories(toFile.getParentFile());
        try {
          SVNFileUtil.copy(file, toFile, true, true);
        } catch (SVNException e) {
          throw CoreException.wrap(e);
        }
      }
    }
  }

  /**
   * The CoreException escapes undeclared through SneakyThrows when the SVN repository reports no
   * UUID.
   */
  @SneakyThrows
  public static void checkUuid(RepositoryAccess repositoryAccess) {
    if (repositoryAccess.getUuid() == null) {
      throw new CoreException("Unable to fetch uuid of SVN repository " + repositoryAccess.getUrl());
    }
  }

  /**
   * Drives the walk prepared by collectObjectIds; for each reachable commit it appends the commit
   * id, the root tree id and whatever the tree walk collects.
   */
  private static Collection collectTreeIds(Collection blobIds, RevWalk revWalk, GitSvnRepository repo) throws CoreException, IOException, SVNException {
    for (RevCommit revCommit : revWalk) {
      final RevTree revTree = revCommit.getTree();
      blobIds.add(CommitId.of(revCommit.getId()));
      blobIds.add(CommitId.of(revTree.getId()));
      blobIds = collectTreeBlobs(blobIds, repo, revTree);
    }
    return blobIds;
  }

  /**
   * parseBody loads the object's contents, so the tag target and the commit tree can be read
   * afterwards.
   */
  private static RevObject parseObject(CommitId snapshotId, RevWalk revWalk) throws CoreException, IOException {
    final RevObject revObject = revWalk.parseAny(snapshotId.toObjectId());
    if (revObject == null) {
      throw new CoreException("Cannot load object " + snapshotId);
    }
    revWalk.parseBody(revObject);
    return revObject;
  }

  /**
   * Runs a non-recursive tree walk with a visitor bound to this tree's id and a CollectionVisitor
   * that holds the same blobIds collection.
   */
  private static Collection collectTreeBlobs(Collection blobIds, GitSvnRepository repo, RevTree revTree) throws CoreException, IOException, SVNException {
    final TreeWalker treeWalker = new TreeWalker();
    treeWalker.addVisitor(new TreeEntryVisitor(repo, CommitId.of(revTree.getId())));
    treeWalker.setRecursive(false);
    treeWalker.addVisitor(new CollectionVisitor(blobIds));
    treeWalker.walk();
    return blobIds;
  }

  /**
   * Follows tag chains and records each tag id. A commit is not recorded here; it is marked as a
   * start for the later walk. Any other object is recorded directly. For tag T pointing at commit
   * C, T is added now, and C and its tree are added during collectTreeIds.
   */
  private static Collection collectObjectIds(Collection blobIds, RevWalk revWalk, CommitId snapshotId) throws IOException {
    final RevObject revObject = revWalk.parseAny(snapshotId.toObjectId());
    revWalk.parseBody(revObject);
    switch (revObject.getType()) {
      case Constants.OBJ_TAG:
        blobIds.add(CommitId.of(revObject.getId()));
        return collectObjectIds(blobIds, revWalk, CommitId.ofId(((RevTag)revObject).getObject()));
      case Constants.OBJ_COMMIT:
        revWalk.markStart((RevCommit) revObject);
        return blobIds;
      default:
        blobIds.add(CommitId.of(revObject.getId()));
        return blobIds;
    }
  }

  /**
   * The false argument turns off binary detection, so CRLF becomes LF even in binary content; each
   * pass needs its own stream.
   */
  private static EolCanonicalizingInputStream openCanonicalStream(File file) throws CoreException {
    final InputStream fileIn = IoUtil.openInput(file);
    return new EolCanonicalizingInputStream(new BufferedInputStream(fileIn), false);
  }

  /**
   * RawText.isBinary judges from the stream's leading content. The stream is closed only when
   * close is true, and a failure while closing is ignored so it cannot replace the result.
   */
  public static boolean isBinary(InputStream inputStream, boolean close) throws CoreException {
    try {
      return RawText.isBinary(inputStream);
    } catch (IOException e) {
      throw CoreException.wrap(e);
    } finally {
      try {
        if (close) {
          inputStream.close();
        }
      } catch (IOException e) {
        // Intentionally empty
      }
    }
  }

  public static String getCleanMessage(RevCommit gitCommit) {
    return normalizeMessage(gitCommit.getFullMessage());
  }

  /**
   * A null message becomes the empty string; otherwise the cleaner runs first and the trimmer
   * works on its output.
   */
  public static String normalizeMessage(String message) {
    if (message == null) return "";
    message = CommitMessageCleaner.get().clean(message);
    message = MessageTrimmer.get().trim(message);
    return message;
  }

  /**
   * Runs "<gitName> --version" and captures its output. The result is true only when the exit code
   * is 0 and the output starts with "git version "; a launch failure is logged and gives false.
   */
  public static boolean isGitUsable(String gitName) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final int r = GitProcess.run(Arrays.asList(new String[]{gitName, "--version"}), null, baos, null);
      if (r != 0) return false;
      final String output = baos.toString();
      return output.startsWith("git version ");
    } catch (CoreException e) {
      Assertions.logger().warn("Git command specified is not usable");
      Assertions.logger().error(e.getMessage(), e);
    }
    return false;
  }

}
