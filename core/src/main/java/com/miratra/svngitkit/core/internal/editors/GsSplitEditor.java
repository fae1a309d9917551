/*
 * Splits one walk of an SVN change range into several Git commits, one per log entry. Each Entry
 * pairs a log entry with its own tree state and commit editor, and every tree-walk or branch call
 * is forwarded to the entries that should see it. indexByPath maps a path, prefixed by the current
 * branch, to the entry whose change set holds that path or its nearest recorded ancestor.
 * Path-routed calls reach that entry and every entry after it, while earlier entries count a skip
 * depth until the matching leave call. setAutoProps must come before addLogEntry, but the other
 * setters reach only entries already added; closeBranch then commits entries in list order,
 * chaining each commit onto the previous one.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsConsistencyException;
import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsLogger;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.IGsFetchedCommitsProvider;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsReceivedCounter;
import com.miratra.svngitkit.core.operations.IGsFetchedCommitHandler;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsSplitEditor extends GsAbstractEditor implements IGsTreeState {

  private final GsRepository repository;
  private final GsSvnRemote remote;
  /**
   * Picks, for every Entry, between the git-svn-style parents reporter and finder and the default
   * ones.
   */
  private final boolean gitSvnCompatibleParentSearching;
  /**
   * These four flags are handed unchanged to each entry's GsIteratorsBasedTreeState.
   */
  private final boolean processIgnores;
  private final boolean processExternals;
  private final boolean processEols;
  private final boolean processOtherProperties;
  private final boolean processTags;
  private final String urlPrefix;
  /**
   * Shared by every entry's commit editor.
   */
  private final GsReceivedCounter receivedCounter;

  /**
   * One Entry per addLogEntry call, in call order; indexByPath returns indexes into this list and
   * getGluedRevisions reports it in the same order.
   */
  private final ArrayList<Entry> entries;

  /**
   * Path of the node being walked, relative to the branch root and empty at the root; enter
   * methods append a name and leave methods strip one, so calls must pair up.
   */
  private String currentPath;
  /**
   * Set by root, openBranch and addBranch; indexByPath prefixes paths with its SVN branch, so it
   * must be set before any lookup when there is more than one entry.
   */
  private GsBranchBinding currentBranchBinding;
  /**
   * When true, closeBranch commits each non-skipped entry without asking shouldBeCommitted.
   */
  private boolean firstFetch;

  /**
   * Read only while an Entry is being built.
   */
  private GsAutoProps autoProps;

  public GsSplitEditor(
    GsRepository repository,
    GsSvnRemote remote,
    boolean gitSvnCompatibleParentSearching,
    boolean processIgnores,
    boolean processExternals,
    boolean processEols,
    boolean processOtherProperties,
    boolean processTags,
    String urlPrefix,
    GsReceivedCounter receivedCounter) {

    this.repository = repository;
    this.remote = remote;

    this.processIgnores = processIgnores;
    this.processExternals = processExternals;
    this.processEols = processEols;
    this.processOtherProperties = processOtherProperties;
    this.processTags = processTags;
    this.urlPrefix = urlPrefix;

    this.receivedCounter = receivedCounter;

    this.entries = new ArrayList<>();
    this.currentPath = "";

    this.gitSvnCompatibleParentSearching = gitSvnCompatibleParentSearching;
    this.firstFetch = false;
  }

  @Override
  public void enterSubTree(String name, boolean checkForExistence, boolean checkForNonExistence) throws IOException, GsException {
    currentPath = GsPathUtil.concat(currentPath, name);

    // Without the non-existence check, every entry that is not skipping descends, and entries that
    // are skipping only deepen their skip count so leaveSubTree can unwind them.
    if (!checkForNonExistence) {
      for (Entry entry : entries) {
        if (entry.shouldSkip()) {
          entry.increaseSkipDepth();
        } else {
          IGsTreeState tree = entry.getTree();
          tree.enterSubTree(name, checkForExistence, checkForNonExistence);
        }
      }
    } else {
      // Example: entries r10, r11 and r12, with the directory recorded in r11, give index 1, so
      // r10 skips the subtree while r11 and r12 enter it.
      int index = indexByPath(currentPath, true);

      if (index == -1) {
        index = 0;
      }

      // This pass runs before forwarding so that entries below index are already skipping; an
      // entry that was skipping gets one more level so the single decrement on leave stays
      // balanced.
      for (int j = 0; j < entries.size(); j++) {
        Entry entry = entries.get(j);
        if (entry.shouldSkip() || j < index) {
          entry.increaseSkipDepth();
        }
      }

      for (int i = index; i < entries.size(); i++) {
        Entry entry = entries.get(i);
        if (!entry.shouldSkip()) {
          IGsTreeState tree = entry.getTree();
          tree.enterSubTree(name, checkForExistence, checkForNonExistence);
        }
      }
    }
  }

  @Override
  public void leaveSubTree() throws IOException, GsException {
    // Each entry either unwinds one skip level or leaves its own tree, which keeps skip depth
    // equal to the number of nodes entered while skipping.
    currentPath = GsPathUtil.getParent(currentPath);

    for (Entry entry : entries) {
      if (entry.shouldSkip()) {
        entry.decreaseSkipDepth();
      } else {
        IGsTreeState tree = entry.getTree();
        tree.leaveSubTree();
      }
    }
  }

  @Override
  public void enterFile(String name, boolean checkForExistence, boolean checkForNonExistence) throws IOException, GsException {
    // Files are always routed by revision: only the entry holding this path's change and the
    // entries after it see the file.
    currentPath = GsPathUtil.concat(currentPath, name);

    int index = indexByPath(currentPath, true);

    if (index == -1) {
      index = 0;
    }

    for (int j = 0; j < entries.size(); j++) {
      Entry entry = entries.get(j);
      if (entry.shouldSkip() || j < index) {
        entry.increaseSkipDepth();
      }
    }

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      if (!entry.shouldSkip()) {
        IGsTreeState tree = entry.getTree();
        tree.enterFile(name, checkForExistence, checkForNonExistence);
      }
    }
  }

  @Override
  public void leaveFile() throws IOException, GsException {
    currentPath = GsPathUtil.getParent(currentPath);

    for (Entry entry : entries) {
      if (entry.shouldSkip()) {
        entry.decreaseSkipDepth();
      } else {
        IGsTreeState tree = entry.getTree();
        tree.leaveFile();
      }
    }
  }

  @Override
  public void deleteEntry(String name) throws IOException, GsException {
    // The name is resolved under the current directory, and the deletion reaches the owning entry
    // and the later ones, so earlier revisions keep the node.
    int index = indexByPath(GsPathUtil.concat(currentPath, name), true);

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      if (!entry.shouldSkip()) {
        IGsTreeState tree = entry.getTree();
        tree.deleteEntry(name);
      }
    }
  }

  @Override
  public void setId(GsObjectId objectId) throws IOException, GsException {
    // No path lookup is done here; entries that were skipping when the node was entered never
    // receive the id.
    for (Entry entry : entries) {
      if (!entry.shouldSkip()) {
        IGsTreeState tree = entry.getTree();
        tree.setId(objectId);
      }
    }
  }

  @Override
  public void setElement(IGsTreeWalkElement element) throws GsException {
    // Each entry from the owning index onward gets its own clone, so trees never share one element
    // instance; skip state is not checked.
    int index = indexByPath(currentPath, true);
    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.setElement(element.createClone());
    }
  }

  @Override
  public GsObjectId getId() throws IOException, GsException {
    // The id comes only from the owning entry, not from the later ones.
    int index = indexByPath(currentPath, true);
    if (index == -1) return null;

    Entry entry = entries.get(index);
    IGsTreeState tree = entry.getTree();
    return tree.getId();
  }

  @Override
  public void writeTree() throws IOException, GsException {
    for (Entry entry : entries) {
      if (!entry.shouldSkip()) {
        IGsTreeState tree = entry.getTree();
        tree.writeTree();
      }
    }
  }

  @Override
  public void writeFile(byte[] contents, int off, int len) throws IOException, GsException {
    int index = indexByPath(currentPath, true);
    // The blob is stored once, and the same id is then given to each tree from the owning entry
    // onward.
    GsObjectId blobId = repository.writeBlob(contents, off, len);

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.setId(blobId);
    }
  }

  @Override
  public void writeFile(InputStream inputStream, long length) throws IOException, GsException {
    int index = indexByPath(currentPath, true);
    GsObjectId blobId = repository.writeBlob(inputStream, length);

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.setId(blobId);
    }
  }

  @Override
  public void setExecutable(boolean executable) throws IOException {
    for (Entry entry : entries) {
      if (!entry.shouldSkip()) {
        IGsTreeState tree = entry.getTree();
        tree.setExecutable(executable);
      }
    }
  }

  @Override
  public boolean isRoot() throws IOException {
    return currentPath.length() == 0;
  }

  @Override
  public boolean isFile() throws GsException {
    // Needs at least one entry. The first entry that is not skipping answers for all of them, and
    // false is returned when every entry skips.
    GsAssert.assertTrue(entries.size() > 0);

    for (Entry entry : entries) {
      if (!entry.shouldSkip()) {
        return entry.getTree().isFile();
      }
    }

    return false;
  }

  @Override
  public void logUnhandledProperty(boolean file, String path, String propertyName, String propertyValue) throws GsException {
    // Uses the given path rather than currentPath, and only the owning entry logs the property, so
    // the record appears once.
    int index = indexByPath(path, true);

    if (index == -1) {
      throw new GsException("Cannot find log record for property changing operation");
    }

    Entry entry = entries.get(index);
    entry.getTree().logUnhandledProperty(file, path, propertyName, propertyValue);
  }

  @Override
  public void root(GsBranchBinding branchBinding, long targetRevision, String path, long revision) throws GsException {
    // Each tree is rooted at its own entry's revision instead of targetRevision, so each split
    // commit is built against the revision it stands for.
    currentBranchBinding = branchBinding;
    for (Entry entry : entries) {
      IGsTreeState tree = entry.getTree();
      tree.root(branchBinding, entry.getRevision(), path, revision);
    }
  }

  @Override
  public void changeFilePropertyValue(String name, SVNPropertyValue value) throws GsException {
    // Properties that GsPropertiesManager does not log are dropped before any path lookup, so an
    // unrecorded path cannot fail here.
    boolean logged = GsPropertiesManager.isLogged(name);
    if (!logged) return;

    int index = indexByPath(currentPath, true);

    if (index == -1) {
      throw new GsException("Cannot find log record for property changing operation");
    }

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.changeFilePropertyValue(name, value);
    }
  }

  @Override
  public void changeDirPropertyValue(String name, SVNPropertyValue value) throws GsException {
    boolean logged = GsPropertiesManager.isLogged(name);
    if (!logged) return;

    int index = indexByPath(currentPath, true);

    if (index == -1) {
      throw new GsException("Cannot find log record for property changing operation");
    }

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.changeDirPropertyValue(name, value);
    }
  }

  @Override
  public void setFirstFetchFlag(boolean firstFetch) {
    // Callers use setFirstFetch, which also stores the flag for closeBranch and forwards it to
    // each tree.
    throw new UnsupportedOperationException();
  }

  @Override
  public void dispose() throws GsException {
    // Reaches every entry, skipping or disabled.
    for (Entry entry : entries) {
      entry.getTree().dispose();
    }
  }

  @Override
  public void fireContentsChanged() throws GsException {
    // Same fan-out as writeFile: the owning entry and every later one.
    int index = indexByPath(currentPath, true);

    for (int i = index; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      IGsTreeState tree = entry.getTree();
      tree.fireContentsChanged();
    }
  }

  @Override
  public GsInputStreamInfo openInputStream() throws GsException {
    int index = indexByPath(currentPath, true);
    return entries.get(index).getTree().openInputStream();
  }

  @Override
  public void openBranch(@NotNull GsBranchBinding branchBinding, long revision) throws SVNException, GsException, IOException {
    // Re-enables entries that an earlier addBranch turned off, so all of them can pass
    // closeBranch's checks.
    currentBranchBinding = branchBinding;
    for (Entry entry : entries) {
      entry.setEnabled(true);
      entry.getCommitEditor().openBranch(branchBinding, revision);
    }
  }

  @Override
  public void addBranch(@NotNull GsBranchBinding branchBinding, @Nullable String copyFromPath, long copyFromRevision) throws SVNException, GsException, IOException {
    // The binding is stored first because indexByPath prefixes paths with its SVN branch; the
    // empty path then resolves to the entry that changed the branch root.
    currentBranchBinding = branchBinding;

    int index = indexByPath("", true);

    // Only the entry that added the branch stays enabled; the others report shouldSkip, and tree
    // calls and closeBranch pass them by until openBranch enables them again.
    for (Entry entry : entries) {
      entry.setEnabled(false);
    }

    Entry activeEntry = entries.get(index);
    activeEntry.setEnabled(true);

    activeEntry.getCommitEditor().addBranch(branchBinding, copyFromPath, copyFromRevision);
  }

  @Override
  public void closeBranch() throws SVNException, GsException, IOException {
    // Id of the last commit made in this pass; entries that yield no id leave it unchanged, so the
    // chain passes over them.
    GsObjectId previousCommitId = null;

    for (Entry entry : entries) {
      if (!entry.shouldSkip()) {
        if (firstFetch || shouldBeCommitted(currentBranchBinding, entry)) {
          IGsCommitEditor commitEditor = entry.getCommitEditor();
          IGsParentsReporter oldParentsReporter = commitEditor.getParentsReporter();

          // Example: r10 commits C1, then r11's editor gets a reporter that ignores name,
          // copy-from and merge parents and returns only C1, so the split revisions form one
          // linear line.
          if (previousCommitId != null) {
            final ObjectId singleParent = GsObjectId.toObjectId(previousCommitId);
            commitEditor.setParentsReporter(new IGsParentsReporter() {
              @Override
              public List<GsObjectId> reportParents(GsObjectId parentByName, GsObjectId parentByCopyFrom, List<GsObjectId> parentsByMerge) {
                return Collections.singletonList(GsObjectId.fromObjectId(singleParent));
              }
            });
          }

          commitEditor.closeBranch();

          if (previousCommitId != null) {
            // Restores the editor's own reporter after the chained commit.
            commitEditor.setParentsReporter(oldParentsReporter);
          }

          GsObjectId committedId = commitEditor.getCommittedId();
          if (committedId != null) {
            previousCommitId = committedId;
          }
        }
      }
    }
  }

  @Override
  public void deleteBranch(@NotNull GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
    // The branch's SVN path is used as given, without the currentBranchBinding prefix, and only
    // the owning entry deletes the branch.
    int index = indexByPath(branchBinding.getSvnBranch(), false);
    Entry entry = entries.get(index);
    entry.getCommitEditor().deleteBranch(branchBinding);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) throws SVNException, GsException, IOException {
    // Sent to every commit editor, whatever its skip or enabled state.
    for (Entry entry : entries) {
      entry.getCommitEditor().changeDirProperty(name, value);
    }
  }

  public void clear() throws GsException {
    // Entries are dropped without disposing their trees; dispose reaches only the entries still in
    // the list.
    entries.clear();
  }

  public void addLogEntry(GsLogEntry logEntry) throws GsException {
    // The entry builds its tree state and commit editor at once, using the settings and autoProps
    // current at this moment.
    Entry entry = new Entry(logEntry);
    entries.add(entry);
  }

  public int size() {
    return entries.size();
  }

  public long[] getGluedRevisions() {
    long[] gluedRevisions = new long[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      gluedRevisions[i] = entry.getRevision();
    }
    return gluedRevisions;
  }

  private boolean shouldBeCommitted(GsBranchBinding currentBranchBinding, Entry entry) {
    String branchPath = currentBranchBinding.getSvnBranch();
    // An empty branch path makes every entry commit.
    if (branchPath.length() == 0) return true;

    GsLogEntry logEntry = entry.getLogEntry();
    GsChangeSet changeSet = logEntry.getChanges();
    Set<String> changedPaths = changeSet.getChangedPaths();

    for (String changedPath : changedPaths) {
      // Returns true at the first changed path that passes either isAncestor check. The first
      // check passes the changed path, then the branch path, then false. An entry whose paths pass
      // neither check is committed only on a first fetch.
      if (GsPathUtil.isAncestor(changedPath, branchPath, false)) {
        return true;
      } else if (GsPathUtil.isAncestor(branchPath, changedPath, true)) {
        // check that the changed path is copied by something nested

        GsChange change = changeSet.getChange(changedPath);
        // For the swapped check, the change must also carry copy-from data, even disabled
        // copy-from.
        if (change.hasCopyFromEvenDisabled()) {
          return true;
        }
      }
    }
    return false;
  }

  private int indexByPath(String path, boolean fromBranch) throws GsException {
    // With a single entry, every lookup resolves to it, so no change record or branch binding is
    // needed.
    if (entries.size() == 1) {
      return 0;
    }

    // Walk paths are branch-relative while change sets hold full SVN paths; deleteBranch passes
    // false because it already has a full path.
    if (fromBranch) {
      path = GsPathUtil.concat(currentBranchBinding.getSvnBranch(), path);
    }

    if (path.length() == 0) {
      return 0;
    }

    GsChange change = getChange(path);

    // A path without its own record takes its nearest recorded ancestor's; for example, a file
    // under a directory copied in r11 resolves to r11's entry.
    if (change == null) {
      String parentPath = GsPathUtil.getParent(path);
      do {
        change = getChange(parentPath);
        if (change != null) {
          break;
        }
        parentPath = GsPathUtil.getParent(parentPath);
      } while (parentPath.length() > 0);
    }

    // Before failing, each entry's revision and changes are logged, last entry first, with a
    // separator after each block.
    if (change == null) {
      GsLogger logger = GsAssert.getLogger();
      logger.error("Cannot find path " + path + " among log entries:");
      for (int i = entries.size() - 1; i >= 0; i--) {
        Entry entry = entries.get(i);
        GsLogEntry logEntry = entry.getLogEntry();
        logger.error("r" + logEntry.getRevision());

        GsChangeSet changeSet = logEntry.getChanges();
        for (String changedPath : changeSet.getChangedPaths()) {
          GsChange changeRecord = changeSet.getChange(changedPath);

          StringBuilder changedPathRecord = new StringBuilder();
          changedPathRecord.append(changeRecord.getType());
          changedPathRecord.append(' ');
          changedPathRecord.append(changedPath);

          if (changeRecord.hasCopyFrom()) {
            changedPathRecord.append(" from ");
            changedPathRecord.append(changeRecord.getCopyFromPath());
            changedPathRecord.append(':');
            changedPathRecord.append(changeRecord.getCopyFromRevision());
          }

          logger.error(changedPathRecord.toString());
        }

        logger.error("======");
      }
      throw new GsConsistencyException(GsConsistencyException.InconsistencyKind.MAYBE_ISSUE4129, "Cannot find " + path + " among log entries");
    }

    return indexByChange(change);
  }

  private int indexByChange(@NotNull GsChange change) {
    // The first entry with the change's revision is chosen; InternalError is thrown when no entry
    // has it.
    for (int i = 0; i < entries.size(); i++) {
      long revision = entries.get(i).getRevision();
      if (revision == change.getRevision()) {
        return i;
      }
    }
    throw new InternalError("Change with revision " + change.getRevision() + " is not present among the revisions");
  }

  private GsChange getChange(String path) {
    // Scans from the last entry back, so when several revisions hold the same path, the
    // last-listed one's change is returned.
    for (int i = entries.size() - 1; i >= 0; i--) {
      GsLogEntry logEntry = entries.get(i).getLogEntry();
      GsChangeSet changeSet = logEntry.getChanges();
      GsChange change = changeSet.getChange(path);
      if (change != null) {
        return change;
      }
    }
    return null;
  }

  /**
   * Only entries added after this call use the new value.
   */
  public void setAutoProps(GsAutoProps autoProps) {
    this.autoProps = autoProps;
  }

  public void setFirstFetch(boolean firstFetch) {
    // Stored for closeBranch and pushed to the trees of entries already added.
    this.firstFetch = firstFetch;

    for (Entry entry : entries) {
      entry.getTree().setFirstFetchFlag(firstFetch);
    }
  }

  public void setCommitHandler(@NotNull IGsFetchedCommitHandler commitHandler) {
    // Like the setters that follow, this reaches only entries already present, so it has to come
    // after addLogEntry.
    for (Entry entry : entries) {
      entry.getCommitEditor().setCommitHandler(commitHandler);
    }
  }

  public void setAtticReferenceNamingStrategy(@NotNull IGsAtticReferenceNamingStrategy atticReferenceNamingStrategy) {
    for (Entry entry : entries) {
      entry.getCommitEditor().setAtticReferenceNamingStrategy(atticReferenceNamingStrategy);
    }
  }

  public void setCommitCreationStrategy(@NotNull IGsCommitCreationStrategy commitCreationStrategy) {
    for (Entry entry : entries) {
      entry.getCommitEditor().setCommitCreationStrategy(commitCreationStrategy);
    }
  }

  public void setReferenceUpdater(@Nullable IGsReferenceUpdater referenceUpdater) {
    for (Entry entry : entries) {
      entry.getCommitEditor().setReferenceUpdater(referenceUpdater);
    }
  }

  public void setFetchedCommitsProvider(@Nullable IGsFetchedCommitsProvider fetchedCommitsProvider) {
    for (Entry entry : entries) {
      entry.getCommitEditor().setFetchedCommitsProvider(fetchedCommitsProvider);
    }
  }

  /**
   * Per-revision state; as an inner class it reads the outer editor's settings when it is
   * constructed.
   */
  private class Entry {

    private IGsTreeState tree;
    private IGsCommitEditor commitEditor;
    private GsLogEntry logEntry;
    /**
     * Count of subtrees or files entered while this entry was skipping; while positive, walk calls
     * pass it by until the matching leave calls bring it back to zero.
     */
    private int skipDepth;
    /**
     * Cleared by addBranch for non-owning entries and set again by openBranch; false also makes
     * shouldSkip true.
     */
    private boolean enabled;

    public Entry(GsLogEntry logEntry) throws GsException {
      tree = new GsIteratorsBasedTreeState(repository, remote, processIgnores, processExternals, processEols, processOtherProperties);
      tree.setAutoProps(autoProps);

      IGsParentsReporter parentsReporter;
      // Reporter and finder follow the same flag, so an entry never mixes git-svn-style and
      // default parent handling.
      if (gitSvnCompatibleParentSearching) {
        parentsReporter = IGsParentsReporter.GIT_SVN_REPORTER;
      } else {
        parentsReporter = IGsParentsReporter.DEFAULT_REPORTER;
      }

      IGsParentsFinder parentsFinder;
      if (gitSvnCompatibleParentSearching) {
        parentsFinder = new GsGitSvnParentsFinder(tree, repository, remote, urlPrefix);
      } else {
        parentsFinder = new GsDefaultParentsFinder(tree, repository, remote, urlPrefix);
      }

      // The commit editor shares this entry's tree, so what the walk builds there is what
      // closeBranch commits.
      commitEditor = new GsCommitEditor(tree, repository, remote, parentsReporter, parentsFinder, processTags, receivedCounter);
      commitEditor.setLogEntry(logEntry);

      skipDepth = 0;
      this.logEntry = logEntry;
      this.enabled = true;
    }

    public long getRevision() {
      return logEntry.getRevision();
    }

    public GsLogEntry getLogEntry() {
      return logEntry;
    }

    public IGsTreeState getTree() {
      return tree;
    }

    public IGsCommitEditor getCommitEditor() {
      return commitEditor;
    }

    public boolean shouldSkip() {
      return skipDepth > 0 || !enabled;
    }

    public void increaseSkipDepth() {
      skipDepth++;
    }

    public void decreaseSkipDepth() {
      skipDepth--;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }
}
