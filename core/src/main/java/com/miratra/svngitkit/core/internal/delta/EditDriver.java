/*
 * Builds a stack of open tree nodes for one branch of a remote and walks it as an SVN edit
 * proceeds. openRoot and openPath clear both stacks, then push a root entry whose delta pipeline
 * configureState assembles from the fetch flags, the optional filter and the skip-empty setting.
 * enterChild and leaveDir then push and pop a node and its path segment together, so the node
 * stack and the path stack stay the same size. finish reaches only the pipeline built by the most
 * recent open.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.exceptions.GitKitException;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.filter.FilterSpec;
import com.miratra.svngitkit.core.internal.tree.CommitNode;
import com.miratra.svngitkit.core.internal.tree.DeltaPipeline;
import com.miratra.svngitkit.core.internal.tree.ReportEntry;
import com.miratra.svngitkit.core.internal.tree.TreeNode;
import com.miratra.svngitkit.core.internal.tree.handlers.DiffHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.EmptyHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.FileHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.MergeHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.PropertyHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.ReportHandler;
import com.miratra.svngitkit.core.internal.tree.handlers.RootOpener;
import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.remote.PropertyBag;
import com.miratra.svngitkit.core.remote.TreeRef;

import java.util.Collections;
import java.util.Stack;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Runs delta pipelines along an SVN edit step by step, keeping a stack of the
 * currently open tree nodes together with the path segments leading to them.
 */
public class EditDriver {

  private final RepositoryContext context;
  private final BranchMapping remote;
  private final boolean fetchContents;
  private final boolean fetchProperties;
  private final boolean fetchChildren;
  private final boolean fetchDetails;

  /**
   * Holds TreeNode entries, a ReportEntry at the root and children from enterChild; kept in step
   * with pathStack so the same index in both describes the same level.
   */
  private final Stack nodeStack;
  /**
   * One path segment per node; each open pushes "" for the root, which currentPath strips again.
   */
  private final Stack pathStack;
  private final IgnoreMatcher ignoreFilter;

  /**
   * Pipeline built by the latest createState or createFilteredState call; opening again replaces
   * the pipeline that finish will reach.
   */
  private DeltaPipeline currentState;
  /**
   * skipEmpty and filter are read only while a pipeline is configured, so set them before the open
   * that should use them; later changes leave an already built pipeline as it is.
   */
  private boolean skipEmpty;
  private FilterSpec filter;

  public EditDriver(RepositoryContext context,
                    BranchMapping remote,
                    IgnoreMatcher ignoreFilter,
                    boolean fetchContents,
                    boolean fetchProperties,
                    boolean fetchChildren,
                    boolean fetchDetails) {
    this.context = context;
    this.remote = remote;
    this.ignoreFilter = ignoreFilter;
    this.fetchContents = fetchContents;
    this.fetchProperties = fetchProperties;
    this.fetchChildren = fetchChildren;
    this.fetchDetails = fetchDetails;

    nodeStack = new Stack();
    pathStack = new Stack();
  }

  /**
   * True when only the root entry is on the stack, that is after an open and before any
   * enterChild.
   */
  public boolean isAtRoot() {
    return depth() == 1;
  }

  public TreeNode peekNode() {
    return (TreeNode) nodeStack.peek();
  }

  /**
   * Returns the entry just below the top, or the root itself when it is the only entry; e.g. with
   * three entries it returns index 1. The stack must not be empty.
   */
  public TreeNode parentNode() {
    Assertions.check(nodeStack.size() > 0);
    if (nodeStack.size() == 1) {
      return (TreeNode) nodeStack.peek();
    } else {
      return (TreeNode) nodeStack.get(nodeStack.size() - 2);
    }
  }

  public void setFilter(FilterSpec filter) {
    this.filter = filter;
  }

  public void setSkipEmpty(boolean skipEmpty) {
    this.skipEmpty = skipEmpty;
  }

  /**
   * Open the branch root on the specified revision.
   */
  public TreeNode openRoot(BranchBinding fromRemote, long sourceRev,
                           BranchBinding toRemote, long targetRev) {
    // Looks up the tree of toRemote's remote at targetRev; a null result makes openFromTree start
    // from an empty commit node instead.
    TreeRef head = remote.forRemote(toRemote.remote()).treeAt(targetRev);

    openFromTree(head, fromRemote, sourceRev, toRemote, targetRev);
    // openFromTree left exactly one entry, the root, so peek returns it.
    TreeNode rootNode = (TreeNode) nodeStack.peek();
    rootNode.open();

    return rootNode;
  }

  /**
   * Open an empty branch on the specified revision.
   */
  public TreeNode openRevisionTree(BranchBinding fromRemote, long sourceRev,
                                   BranchBinding toRemote, long targetRev) {
    // Unlike openRoot, the stacks are not cleared here, so the new root is pushed on top of
    // whatever is already open; call reset first for a fresh start.
    openFromScratch(fromRemote, sourceRev, toRemote, targetRev);
    TreeNode rootNode = (TreeNode) nodeStack.peek();
    rootNode.open();

    return rootNode;
  }

  /**
   * Open the tree at a path under the remote, e.g. "trunk/core/src".
   */
  @SneakyThrows
  public TreeNode openPath(BranchBinding fromRemote, long sourceRev, String path, long targetRev) {
    // The binding is derived from the full path; when none covers it a GitKitException is raised,
    // and @SneakyThrows lets checked exceptions escape without a throws clause.
    BranchBinding toRemote = remote.configuration().mapping().bindingFor(path);
    if (toRemote == null) {
      throw new GitKitException("Cannot compute branch binding for " + path + " for remote " + remote.name());
    }

    TreeNode treeNode = openRoot(fromRemote, sourceRev, toRemote, targetRev);

    // Each segment of the path relative to the binding becomes one enterChild call, so with three
    // segments the returned node sits at depth 4.
    String relativePath = toRemote.pathsFor(path);
    for (String pathPart : PathUtil.segments(relativePath)) {
      treeNode = enterChild(pathPart);
    }

    treeNode.open();
    return treeNode;
  }

  /**
   * The current node records the entry and drops its property set if that is empty; the child and
   * its name are then pushed, so both stacks grow by one.
   */
  public TreeNode enterChild(String name) {
    TreeNode peekNode = (TreeNode) nodeStack.peek();
    peekNode.enter(name);
    if (peekNode.properties().isEmpty())
      peekNode.removeProperties();

    TreeNode childNode = peekNode.child();
    nodeStack.push(childNode);
    pathStack.push(name);

    return childNode;
  }

  /**
   * Leave the current tree node, returning to its parent.
   */
  public void leaveDir() {
    // Needs a depth of at least two: after the child is popped, peek reads the parent, and on an
    // empty stack it throws EmptyStackException.
    String name = (String) pathStack.pop();

    TreeRef tree = ((TreeNode) nodeStack.pop()).tree();

    // The child's tree and name are written into the parent's properties and stored back, so the
    // parent holds the finished child before another sibling is entered.
    PropertyBag properties = ((TreeNode) nodeStack.peek()).properties();
    properties.setTree(tree);
    properties.setName(name);

    ((TreeNode) nodeStack.peek()).setProperties(properties);
  }

  public String currentPath() {
    // Joins segments with '/', then trims the trailing slash and the leading slash that the root's
    // "" produces; e.g. ["", "trunk", "core"] gives "/trunk/core/" and then "trunk/core", while
    // [""] alone gives "".
    StringBuilder builder = new StringBuilder();
    for (String piece : (Stack<String>) pathStack) {
      builder.append(piece).append('/');
    }
    if (builder.length() > 0) builder.deleteCharAt(builder.length() - 1);
    if (builder.length() > 0 && builder.charAt(0) == '/') builder.deleteCharAt(0);

    return builder.toString();
  }

  public TreeRef currentTree() {
    return ((TreeNode) nodeStack.peek()).tree();
  }

  public int depth() {
    return nodeStack.size();
  }

  /**
   * Empties both stacks but keeps currentState, so finish still reaches the last pipeline.
   */
  public void reset() {
    nodeStack.clear();
    pathStack.clear();
  }

  public void finish() {
    // Does nothing before any open has built a pipeline.
    if (currentState != null) {
      currentState.finish();
    }
  }

  private void openFromTree(TreeRef tree,
                            BranchBinding fromRemote,
                            long sourceRev,
                            BranchBinding toRemote,
                            long targetRev) {
    // Both stacks are cleared so the new root becomes the only entry.
    nodeStack.clear();
    pathStack.clear();
    if (tree != null) {
      // The commit for the found tree supplies the root's tree id; openFromCommit falls back to an
      // empty start node when that id is null.
      openFromCommit(
        context.commitOf(tree).getTree(),
        fromRemote,
        sourceRev,
        toRemote,
        targetRev
      );
    } else {
      openFromScratch(
        fromRemote,
        sourceRev,
        toRemote,
        targetRev
      );
    }
  }

  private void openFromScratch(BranchBinding fromRemote,
                               long sourceRev,
                               BranchBinding toRemote,
                               long targetRev) {
    // The start node is created without a tree reference, and the root ReportEntry pairs it with
    // the new pipeline and the empty path "".
    TreeNode startNode = CommitNode.create(context);
    DeltaPipeline state = createState(
      fromRemote,
      sourceRev,
      toRemote,
      targetRev,
      ignoreFilter
    );
    ReportEntry initialEntry = new ReportEntry(
      startNode,
      state,
      "",
      true
    );

    nodeStack.push(initialEntry);
    pathStack.push("");
  }

  /**
   * Builds a pipeline that targets {@code toRemote} at {@code targetRev}, while its
   * handlers resolve everything from {@code fromRemote} at {@code sourceRev}.
   *
   * @param fromRemote the source remote for the old tree contents.
   * @param sourceRev the source revision for the old tree contents.
   * @param toRemote the remote for the target tree contents.
   * @param targetRev the revision for the target tree contents.
   * @return An assembled delta processing pipeline.
   */
  private DeltaPipeline createState(BranchBinding fromRemote, long sourceRev,
                                    BranchBinding toRemote, long targetRev,
                                    IgnoreMatcher ignoreFilter) {
    // The pipeline itself targets toRemote at targetRev, while configureState receives fromRemote
    // and sourceRev for both its source and target arguments.
    currentState = new DeltaPipeline(
      context,
      remote,
      Collections.emptyList(),
      toRemote, targetRev
    );
    return configureState(
      fromRemote,
      sourceRev,
      fromRemote,
      sourceRev,
      ignoreFilter,
      currentState
    );
  }

  /**
   * @param fromRemote the remote to use for resolution of children and contents.
   * @param fromRev the revision to use for resolution of children and contents.
   * @param toRemote the remote that must used as conversion target.
   * @param toRev the revision that must used as conversion target.
   * @return An assembled delta processing pipeline.
   */
  private DeltaPipeline createFilteredState(BranchBinding fromRemote, long fromRev,
                                                BranchBinding toRemote, long toRev,
                                                IgnoreMatcher ignoreFilter) {
    // Unlike createState, configureState receives distinct source and target bindings and
    // revisions, so ReportHandler gets fromRev and toRev separately.
    currentState = new DeltaPipeline(
      context,
      remote,
      Collections.emptyList(),
      toRemote, toRev
    );
    return configureState(
      fromRemote,
      fromRev,
      toRemote,
      toRev,
      ignoreFilter,
      currentState
    );
  }

  /**
   * The currentState parameter shadows the field; both callers pass the field they have just
   * assigned, so both refer to the same pipeline.
   */
  private DeltaPipeline configureState(BranchBinding fromRemote, long fromRev,
                                       BranchBinding toRemote, long toRev,
                                       IgnoreMatcher ignoreFilter,
                                       DeltaPipeline currentState) {
    // Handlers are added in a fixed order: RootOpener, EmptyHandler and ReportHandler always come
    // first, then the enabled optional handlers.
    currentState.addHandler(
      new RootOpener()
    );
    currentState.addHandler(
      new EmptyHandler()
    );
    currentState.addHandler(
      new ReportHandler(context, remote, fromRev, fromRemote, toRev)
    );
    if (fetchContents) {
      currentState.addHandler(
        new FileHandler(context, fromRemote, ignoreFilter)
      );
    }
    if (fetchProperties) {
      currentState.addHandler(
        new PropertyHandler(context, remote, fromRemote)
      );
    }
    if (fetchChildren) {
      // previousHandler and lastHandler are read while the pipeline is still being built, so what
      // MergeHandler and DiffHandler receive depends on which optional handlers above were
      // enabled; reordering these blocks changes that wiring.
      currentState.addHandler(
        new MergeHandler(context, currentState.previousHandler(), fromRemote, ignoreFilter)
      );
    }
    if (fetchDetails) {
      currentState.addHandler(
        new DiffHandler(context, currentState.previousHandler(), currentState.lastHandler(), fromRemote, ignoreFilter)
      );
    }
    // When set, the caller's FilterSpec is added as the final handler, after every fetch handler.
    if (filter != null) {
      currentState.addHandler(
        filter
      );
    }
    // Applied last, using the driver's value at build time.
    currentState.setSkipEmpty(skipEmpty);
    return currentState;
  }

  private void openFromCommit(ObjectId commitId,
                              BranchBinding fromRemote,
                              long sourceRev,
                              BranchBinding toRemote,
                              long targetRev) {
    // A null commit id falls back to an empty start node, the same as a missing tree.
    if (commitId != null) {
      TreeNode startNode = new CommitNode(context, TreeRef.fromId(commitId));
      DeltaPipeline state = createFilteredState(
        fromRemote,
        sourceRev,
        toRemote,
        targetRev,
        ignoreFilter
      );
      ReportEntry initialEntry = new ReportEntry(
        startNode,
        state,
        "",
        true
      );

      nodeStack.push(initialEntry);
      pathStack.push("");
    } else {
      openFromScratch(fromRemote, sourceRev, toRemote, targetRev);
    }
  }

}
