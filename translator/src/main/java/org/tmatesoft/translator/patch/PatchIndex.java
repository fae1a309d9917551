/*
 * Parses a patch file into one SvnPatch per path and keeps them both in a flat map keyed by
 * normalised path and in a PatchNode tree rooted at "". It also records whether every patch uses
 * the Git format. open checks the file, parses it fully and closes it if parsing throws; a
 * successful index holds the file open until close. Callers look up patches by path, list patched
 * paths minus ignored ones, and find existing tree elements under a directory that have patches.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.TreeSnapshot;
import com.miratra.svngitkit.core.model.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchFile;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ErrorFactory;

public class PatchIndex {

  @NotNull
  private final SvnPatchFile patchFile;
  @NotNull
  private final Map<String, SvnPatch> patchesByPath;
  /**
   * Filters only getPaths; findNode and findNodes still see ignored paths.
   */
  private final Set<String> ignoredPaths;

  private PatchNode root;
  private boolean allGitFormat;

  /**
   * The parsed flag ensures the file is closed when parse throws, while the exception still
   * propagates and is wrapped.
   */
  public static PatchIndex open(@NotNull File patchFile) throws TranslatorException {
    try {
      if (!patchFile.isFile()) {
        throw ErrorFactory.error("'%s' doesn't exist or is not a file", patchFile);
      }

      SvnPatchFile svnPatchFile = SvnPatchFile.openReadOnly(patchFile);
      PatchIndex index = new PatchIndex(svnPatchFile);
      boolean parsed = false;
      try {
        index.parse();
        parsed = true;
      } finally {
        if (!parsed) {
          index.close();
        }
      }
      return index;
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    } catch (SVNException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private PatchIndex(@NotNull SvnPatchFile patchFile) {
    this.patchFile = patchFile;
    this.patchesByPath = new HashMap<String, SvnPatch>();
    this.ignoredPaths = new HashSet<String>();
    this.root = null;
  }

  @NotNull
  public Collection<Element> findNodes(@NotNull TreeSnapshot parentTree, @NotNull String parentPath) {
    final Set<Element> nodes = new HashSet<Element>();

    for (Map.Entry<String, SvnPatch> entry : patchesByPath.entrySet()) {
      final String patchPath = entry.getKey();
      if (PathUtil.isAncestor(patchPath, parentPath, false)) {
        final String path = PathUtil.getRelativePath(parentPath, patchPath);

        final Element node = parentTree.findElement(path);
        if (node != null) {
          nodes.add(node);
        }
      }
    }

    return nodes;
  }

  public boolean isAllGitFormat() {
    return allGitFormat;
  }

  public PatchNode getRoot() {
    return root;
  }

  public PatchNode findNode(String path) {
    PatchNode node = root;
    // Walks the path one component at a time from root and returns null as soon as a component has
    // no child.
    for (String part : PathUtil.splitPath(path)) {
      node = node.findChild(part);
      if (node == null) {
        return null;
      }
    }

    return node;
  }

  public void close() {
    patchFile.close();
  }

  public void ignorePath(String path) {
    ignoredPaths.add(path);
  }

  public Collection<String> getPaths() {
    // The map's keys are copied first, so removing ignored paths does not change patchesByPath.
    final List<String> paths = new ArrayList<String>(patchesByPath.keySet());
    paths.removeAll(ignoredPaths);

    return paths;
  }

  private void parse() throws IOException, SVNException {
    boolean onlyGitPatches = true;
    root = new PatchNode("");

    while (true) {
      // Reads patches until parseNextPatch returns null; an empty file leaves the tree empty and
      // allGitFormat true.
      final SvnPatch patch = SvnPatch.parseNextPatch(patchFile, false, false);
      if (patch == null) {
        break;
      }

      final String path;
      // A deletion has no meaningful new name, so it is keyed by the old one; every other
      // operation is keyed by the new name.
      if (patch.getOperation() == SvnDiffCallback.OperationKind.Deleted) {
        path = SVNFileUtil.getFilePath(patch.getOldFileName());
      } else {
        path = SVNFileUtil.getFilePath(patch.getNewFileName());
      }

      final String normalizedPath;

      if (path.startsWith("/")) {
        // A leading slash is trimmed so keys are relative, for example "/a/b" becomes "a/b".
        normalizedPath = PathUtil.trimLeadingSlash(path);
      } else {
        normalizedPath = path;
      }

      // A later patch for the same path overwrites the earlier one in both the map and the tree.
      patchesByPath.put(normalizedPath, patch);
      addPatch(normalizedPath, patch);

      if (!patch.isGitPatchFormat()) {
        onlyGitPatches = false;
      }
    }

    allGitFormat = onlyGitPatches;
  }

  private void addPatch(String normalizedPath, SvnPatch patch) {
    PatchNode node = root;

    // Intermediate nodes are created as needed, so only the last node on the path carries the
    // patch.
    for (String part : PathUtil.splitPath(normalizedPath)) {
      node = node.getOrCreateChild(part);
    }

    node.setPatch(patch);
  }
}
