/*
 * Picks the branch that a converted commit belongs to, building each candidate from the commit, a
 * shelf and the commit's first visible node. The candidate shelves come from the first non-empty
 * of four sources, in order: the commit's own ref specs, specs merged from the links of its node,
 * shelves named by its nodes' ref targets, and a single "tmp" shelf. Each shelf is tried by its
 * plain name, then with a numeric suffix, then with a suffix made from a prefix of the commit id.
 * The first candidate that Branch.isAcceptable approves under the RefOptions wins; if none does,
 * the public findBranch throws.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.error.CoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.engine.CommitNode;
import org.tmatesoft.translator.engine.CommitRef;
import org.tmatesoft.translator.engine.RefLink;
import org.tmatesoft.translator.engine.RefOptions;
import org.tmatesoft.translator.engine.Shelf;
import org.tmatesoft.translator.engine.ShelfType;
import org.tmatesoft.translator.engine.ref.RefKind;
import org.tmatesoft.translator.engine.ref.RefSet;
import org.tmatesoft.translator.engine.ref.RefSpec;
import org.tmatesoft.translator.engine.store.Repository2;
import org.tmatesoft.translator.convert.ConversionLayout;

public class BranchFinder {

  /**
   * Caps the numeric-suffix search, so each spec tries names from "name.0" up to "name.999".
   */
  private static final int MAX_ATTEMPTS = 1000;

  private final Repository2 store;
  private final RefOptions options;
  private final ConversionLayout refStore;

  BranchFinder(Repository2 store, RefOptions options, ConversionLayout refStore) {
    this.store = store;
    this.options = options;
    this.refStore = refStore;
  }

  /**
   * The node is the first entry that is neither null nor hidden; if there is none, the branch is
   * built with a null node. A null result from the search is turned into a CoreException, so
   * callers never get null back.
   */
  Branch findBranch(Commit commit) throws CoreException {
    CommitNode node = null;
    if (!commit.getNodes().isEmpty()) {
      for (CommitNode n : commit.getNodes()) {
        if (n == null || n.isHidden()) {
          continue;
        }
        node = n;
        break;
      }
    }

    final Branch branch = findBranch(commit, node);
    if (branch == null) {
      throw new CoreException("Failed to find branch for commit " + commit.getId());
    }
    return branch;
  }

  private Branch findBranch(Commit commit, CommitNode node) throws CoreException {
    // With the layout disabled, no shelf is resolved and the branch carries a null shelf, so the
    // suffix searches never run.
    if (!refStore.isEnabled()) {
      return new Branch(commit, null, node);
    }

    List<RefSpec> refSpecs = commit.getRefSpecs();
    if (refSpecs.isEmpty()) {
      // The link walk starts at commit.getNode(), not at the node chosen by the caller.
      refSpecs = collectRefSpecs(commit.getNode());
    }
    if (refSpecs.isEmpty()) {
      refSpecs = defaultRefSpecs(commit);
    }
    if (refSpecs.isEmpty()) {
      refSpecs = Collections.singletonList(RefSpec.of(createTmpShelf(), RefKind.DEFAULT));
    }

    // Try without suffix.
    for (RefSpec refSpec : refSpecs) {
      Shelf shelf = refSpec.getShelf();
      // A spec whose shelf is not valid is resolved again by name; if that resolves to null, the
      // spec is skipped in this pass only.
      if (!shelf.isValid()) {
        shelf = refStore.resolveShelf(shelf.getName(), ShelfType.SHELF);
      }
      if (shelf == null) {
        continue;
      }

      final Branch b = new Branch(commit, shelf, node);
      if (Branch.isAcceptable(b, options)) {
        return b;
      }
    }

    // Try with numeric suffix.
    for (final RefSpec refSpec : refSpecs) {
      for (int i = 0; i < MAX_ATTEMPTS; i++) {
        // Builds names from the spec's shelf name as given, even when that shelf was invalid in
        // the first pass.
        String name = refSpec.getShelf().getName();
        name += "." + i;
        Shelf shelf = refStore.resolveShelf(name, ShelfType.SHELF);
        if (shelf != null) {
          final Branch b = new Branch(commit, shelf, node);
          if (Branch.isAcceptable(b, options)) {
            return b;
          }
        }
      }
    }

    // Try with hash suffix.
    for (final RefSpec refSpec : refSpecs) {
      String id = commit.getId().toString();
      // Prefixes run from 3 characters up to one short of the full id. For an id "abcdef" the
      // names tried are "name-abc", "name-abcd" and "name-abcde". An id of 3 characters or fewer
      // adds no candidates.
      for (int i = 3; i < id.length(); i++) {
        String name = refSpec.getShelf().getName();
        name += "-" + id.substring(0, i);
        Shelf shelf = refStore.resolveShelf(name, ShelfType.SHELF);
        if (shelf != null) {
          final Branch b = new Branch(commit, shelf, node);
          if (Branch.isAcceptable(b, options)) {
            return b;
          }
        }
      }
    }

    // Null is reported only here, after every source and suffix has failed.
    return null;
  }

  /**
   * The fallback shelf has to resolve; otherwise the search cannot start, and a CoreException is
   * thrown.
   */
  private Shelf createTmpShelf() throws CoreException {
    final String name = "tmp";
    final Shelf shelf = refStore.resolveShelf(name, ShelfType.SHELF);
    if (shelf == null) {
      throw new CoreException("Failed to create a shelf for name '" + name + "': invalid refspec specified");
    }
    return shelf;
  }

  // Walks the links level by level and returns the ref specs of the first level that has any,
  // with the kinds merged per shelf.
  private List collectRefSpecs(CommitNode head) {
    // A node without links yields nothing, so the caller falls back to the ref-target specs.
    if (head.getLinks().isEmpty()) {
      return Collections.emptyList();
    }

    Set<CommitNode> currentLevel = new LinkedHashSet<CommitNode>();
    currentLevel.add(head);

    Set<CommitNode> nextLevel = null;
    Map<Shelf, RefSet> module2refs = null;

    while (!currentLevel.isEmpty()) {
      nextLevel = new LinkedHashSet<CommitNode>();
      // A fresh map is made for each level, so only specs from the level that stops the walk are
      // returned.
      module2refs = new HashMap<Shelf, RefSet>();

      for (CommitNode commitNode : currentLevel) {
        for (RefLink link : commitNode.getLinks()) {
          for (RefSpec refSpec : link.getSpecs()) {
            final Shelf shelf = refSpec.getShelf();
            RefSet kinds = module2refs.get(shelf);
            if (kinds == null) {
              kinds = new RefSet();
              module2refs.put(shelf, kinds);
            }

            // Several links can name the same shelf; their kinds collect in one RefSet, and
            // getKind later reduces them to the single kind put in the result.
            kinds.add(refSpec.getKind());
          }

          final List<RefLink> parents = link.getParents();
          // Only links with more than one parent add their node to the next level. A node whose
          // links all have one parent therefore ends the walk once its own level has no specs.
          if (parents.size() > 1) {
            nextLevel.add(link.getNode());
          }
        }
      }
      // Stops at the first level that holds any spec, so deeper levels are never read.
      if (!module2refs.isEmpty()) {
        break;
      }
      currentLevel = nextLevel;
    }

    if (module2refs != null && !module2refs.isEmpty()) {
      final List<RefSpec> result = new ArrayList<RefSpec>();
      for (Map.Entry<Shelf, RefSet> entry : module2refs.entrySet()) {
        result.add(RefSpec.of(entry.getKey(), entry.getValue().getKind()));
      }

      // Orders the result by RefSpec's natural ordering reversed, so the caller's passes try the
      // highest-ordered spec first.
      Collections.sort(result, Collections.reverseOrder());

      return result;
    }

    return Collections.emptyList();
  }

  /**
   * Each node whose ref target name matches a known shelf becomes a REF_TARGET spec. Nodes without
   * a ref or with an unknown target are skipped. Two nodes sharing a target produce duplicate
   * specs.
   */
  private List defaultRefSpecs(Commit commit) {
    if (commit.getNodeCount() == 0) {
      return Collections.emptyList();
    }

    final List<RefSpec> list = new ArrayList<RefSpec>();
    for (CommitNode node : commit.getNodes()) {
      CommitRef commitRef = node.getRef();
      if (commitRef == null) {
        continue;
      }

      Shelf shelf = refStore.findShelf(commitRef.getTarget().getName());
      if (shelf == null) {
        continue;
      }

      list.add(RefSpec.of(shelf, RefKind.REF_TARGET));
    }
    return list;
  }
}
