/*
 * Converts symlinks between Git's form, a SYMLINK blob holding the target, and SVN's form, a file
 * whose content is "link " plus the target, with svn:special set. initializeTree rewrites each
 * symlink element the iterator yields into the SVN form and records it in the symlinks map.
 * changePropertyValue and fireContentsChanged update that map, and getQuickProperties reads it.
 * persist applies the map to direct children, turning elements back into Git symlinks or plain
 * files. For example, a symlink blob "lib/a.so" becomes "link lib/a.so" on the way in and
 * "lib/a.so" again on the way out.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsFileUtil;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsTreeWalkElementType;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GsSvnSpecialProvider extends GsTreeElementPropertiesProvider {

  /**
   * Shared answer for symlinks: svn:special set to "*".
   */
  private static final Map<String, SVNPropertyValue> SYMLINK         = Collections.singletonMap("svn:special", SVNPropertyValue.create("*"));

  private static final String                        LINK_PREFIX     = "link ";
  /**
   * Files larger than this many bytes are never checked for the link prefix, so their content is
   * not loaded and no SVN request is made.
   */
  private static final long                          LINK_SIZE_LIMIT = 1024;

  private final GsRepository                         repository;
  private final GsSvnRemote                          remote;
  private final GsBranchBinding                      branchBinding;
  private final long                                 baseRevision;
  /**
   * svn:special values keyed by full path. A key mapped to null marks a removed property, which
   * hides the SYMLINK type in getQuickProperties and turns the element into a file in persist.
   */
  private final Map<String, SVNPropertyValue>        symlinks;

  public GsSvnSpecialProvider(final GsRepository repository, final GsSvnRemote remote, final GsBranchBinding branchBinding, final long baseRevision) {
    this.repository = repository;
    this.remote = remote;
    this.branchBinding = branchBinding;
    this.baseRevision = baseRevision;
    symlinks = new HashMap<String, SVNPropertyValue>();
  }

  @Override
  public boolean handles(final String name) {
    return "svn:special".equals(name);
  }

  @Override
  public void persist(IGsTreeWalkIterator iterator, final String path) throws GsException {
    for (final Iterator<String> mapIterator = symlinks.keySet().iterator(); mapIterator.hasNext(); ) {
      final String symlink = mapIterator.next();

      // Entries that isAncestor does not place under path, or that are not a single-segment child
      // of it, stay queued for another persist call.
      if (!GsPathUtil.isAncestor(symlink, path, true)) {
        continue;
      }

      final String name = GsPathUtil.diffPath(path, symlink);
      if (name == null || name.length() == 0 || name.contains("/")) {
        continue;
      }

      GsAssert.getLogger().trace("Processing symlink or former symlink \"" + symlink + "\"");

      iterator.select(name);

      final IGsTreeWalkElement element = iterator.get();

      // Missing elements and directories are left alone, but their entry is still removed below.
      if (!element.isMissing() && element.getType().isFileLike()) {
        final SVNPropertyValue newValue = symlinks.get(symlink);
        GsAssert.getLogger().trace("New svn:special value of \"" + symlink + "\" is \"" + SVNPropertyValue.getPropertyAsString(newValue) + "\"");

        // The blob is still in SVN form here. svnToGit returns null when the link prefix is
        // absent, so becameSymLink needs both a property value and that prefix.
        final GsObjectId newId = svnToGit(element.getId());

        final boolean wasSymLink = element.getType() == GsTreeWalkElementType.SYMLINK;
        final boolean becameSymLink = newValue != null && newId != null;
        if (wasSymLink && becameSymLink) {
          element.setId(newId);
        }
        else if (wasSymLink && !becameSymLink) {
          // A symlink that loses svn:special keeps its blob as is, so the plain file holds the
          // SVN-side content, for example "link lib/a.so".
          element.setType(GsTreeWalkElementType.FILE);
        }
        else if (becameSymLink) {
          element.setType(GsTreeWalkElementType.SYMLINK);
          element.setId(newId);
        }
      }

      mapIterator.remove();
    }
  }

  @Override
  public Map<String, SVNPropertyValue> getQuickProperties(IGsTreeWalkIterator iterator, String path) throws GsException {
    final IGsTreeWalkElement element = iterator.get();

    // An element counts as a symlink when it is a SYMLINK with no queued override, or when a
    // non-null svn:special is queued. A queued null turns a SYMLINK into a file with no
    // properties.
    if ((element.getType() == GsTreeWalkElementType.SYMLINK && !symlinks.containsKey(path)) || symlinks.get(path) != null) {
      return SYMLINK;
    }

    return IGsTreeWalkElement.NO_PROPERTIES;
  }

  @Override
  public IGsLazyProperties getLazyProperties(IGsTreeWalkIterator iterator, String path) {
    return null;
  }

  @Override
  public void initializeTree(IGsTreeWalkIterator iterator, final String path, final boolean supportEmptyDirectories) throws GsException {
    // Restarts the iterator and visits elements until it returns a missing one, which ends the
    // listing.
    iterator.restart();
    while (true) {
      iterator.next();
      final IGsTreeWalkElement element = iterator.get();
      if (element.isMissing()) {
        return;
      }

      final GsTreeWalkElementType type = element.getType();

      if (type == GsTreeWalkElementType.SYMLINK) {
        final GsObjectId blobId = element.getId();
        final GsObjectId newId = gitToSvn(blobId);

        element.setId(newId);

        symlinks.put(GsPathUtil.concat(path, element.getName()), SVNPropertyValue.create("*"));
      }
    }
  }

  @Override
  public void changePropertyValue(IGsTreeWalkIterator iterator, String path, String name, SVNPropertyValue value) throws GsException {
    // Values are only queued here; persist applies them.
    symlinks.put(path, value);
  }

  @Override
  public void fireContentsChanged(IGsTreeWalkIterator iterator, String path) throws GsException {
    final IGsTreeWalkElement element = iterator.get();
    // A plain file of at most LINK_SIZE_LIMIT bytes that starts with "link " is looked up on the
    // SVN server at baseRevision under the branch path. Any svn:special found there is queued, so
    // persist can turn the file into a symlink.
    if (element.getType() != GsTreeWalkElementType.SYMLINK && element.getType().isFileLike()) {
      final GsObjectId blobId = element.getId();
      try {
        final ObjectLoader objectLoader = repository.getGitRepository().open(blobId.toObjectId());
        final long size = objectLoader.getSize();
        if (size <= LINK_SIZE_LIMIT) {
          final byte[] content = objectLoader.getBytes();
          if (startsWith(content, LINK_PREFIX)) {
            final SVNRepository svnRepository = remote.createNewSvnRepository();

            try {
              final SVNProperties properties = new SVNProperties();
              svnRepository.getFile(GsPathUtil.concat(branchBinding.getSvnBranch(), path), baseRevision, properties, null);

              final SVNPropertyValue propertyValue = properties.getSVNPropertyValue("svn:special");
              if (propertyValue != null) {
                symlinks.put(path, propertyValue);
              }
            }
            catch (final SVNException e) {
              // A path that does not exist at baseRevision (FS_NOT_FOUND) simply has no property
              // to pick up; other SVN errors propagate.
              if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
                throw GsException.wrap(e);
              }
            }
            finally {
              // Each lookup opens a new SVN session, which is closed here on every outcome.
              svnRepository.closeSession();
            }
          }
        }
      }
      catch (final MissingObjectException e) {
        throw GsException.wrap(e);
      }
      catch (final IOException e) {
        throw GsException.wrap(e);
      }
    }
  }

  @Nullable
  private GsObjectId svnToGit(final GsObjectId blobId) throws GsException {
    final byte[] contents = repository.loadBlob(blobId);
    final GsObjectId newBlobId;
    if (!startsWith(contents, LINK_PREFIX)) {
      newBlobId = null;
    }
    else {
      final byte[] newContents = removePrefix(LINK_PREFIX.length(), contents);
      newBlobId = repository.writeBlob(newContents);
    }
    return newBlobId;
  }

  @NotNull
  private GsObjectId gitToSvn(final GsObjectId blobId) throws GsException {
    final byte[] contents = repository.loadBlob(blobId);
    final byte[] newContents = prependPrefix(LINK_PREFIX, contents);
    return repository.writeBlob(newContents);
  }

  /**
   * Each prefix char is compared with the raw byte, so only ASCII prefixes can match.
   */
  private static boolean startsWith(@NotNull final byte[] content, @NotNull final String asciiPrefix) {
    if (content.length < asciiPrefix.length()) {
      return false;
    }
    for (int i = 0; i < asciiPrefix.length(); i++) {
      final char prefixChar = asciiPrefix.charAt(i);
      final byte contentChar = content[i];
      if (prefixChar != contentChar) {
        return false;
      }
    }
    return true;
  }

  private static byte[] removePrefix(final int prefixLength, @NotNull final byte[] content) {
    // Callers check startsWith first, so content is at least prefixLength bytes long.
    GsAssert.assertTrue(content.length >= prefixLength);
    final byte[] newContent = new byte[content.length - prefixLength];
    System.arraycopy(content, prefixLength, newContent, 0, newContent.length);
    return newContent;
  }

  private static byte[] prependPrefix(@NotNull final String asciiPrefix, @NotNull final byte[] content) throws GsException {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      byteArrayOutputStream.write(asciiPrefix.getBytes());
      byteArrayOutputStream.write(content);
      return byteArrayOutputStream.toByteArray();
    }
    catch (final IOException e) {
      throw GsException.wrap(e);
    }
    finally {
      GsFileUtil.close(byteArrayOutputStream);
    }
  }
}
