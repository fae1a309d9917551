/*
 * Fans each SVN editor call out to a list of child editors, turning directories that the
 * repository layout binds to branches into branch calls. Outside a branch, addDir, openDir and
 * deleteEntry look up the path in the layout and become addBranch, openBranch or deleteBranch when
 * it is a branch directory; other calls there are dropped. Inside a branch, currentPath tracks the
 * entry's path relative to the branch root, and dirCounter tracks nesting so that the branch
 * directory's own closeDir closes the branch. Entries rejected by the chain filter raise its skip
 * depth, and everything below them is dropped until the matching close call lowers it.
 * Close-family calls go through editorsForClose, whose order addEditorInto can change; the other
 * calls go through editors in insertion order.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.GsReceivedCounter;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/*
 * Forwards editor calls to several editors, maps directories to branches
 * and skips entries rejected by the path filters.
 */
public class GsFetchingCoordinator implements IGsEditor {
	// fields
	private final List<IGsEditor> editors;
	/**
	 * Holds the same editors as editors, but addEditorInto can insert ahead of the last editor
	 * added by addEditor, so close calls may reach editors in a different order.
	 */
	private final List<IGsEditor> editorsForClose;
	private final GsChainFilter chainFilter;
	private final IGsProgress progress;
	/**
	 * Read only for its overall byte count, which goes into each progress message.
	 */
	private GsReceivedCounter receivedCounter;
	/**
	 * A value of -1 means no insertion point is fixed yet; addEditorInto fixes it at the index of
	 * the last entry, and addEditor resets it.
	 */
	private int editorsForClosePosition; // where we put next Editor in editorsForClose.
	private GsBranchBinding currentBranchBinding;
	/**
	 * Counts directories below the branch directory that were forwarded to the editors; zero at
	 * closeDir means the branch directory itself is closing.
	 */
	private int dirCounter;
	private final GsRepositoryLayout layout;

	/*
	 * Decides whether openRoot adds or opens the branch bound to the root
	 * directory.
	 */
	private boolean rootExistsLocally;

	// fields used by filters
	private String currentPath;
	/**
	 * Set by targetRevision and reported in progress messages.
	 */
	private long currentRevision;

	// ctor
	public GsFetchingCoordinator(
			final GsRepositoryLayout repositoryLayout,
			final IGsProgress progress,
			final GsReceivedCounter receivedCounter) {
		this.progress = progress;
		this.receivedCounter = receivedCounter;
		editors = new ArrayList<IGsEditor>();
		editorsForClose = new ArrayList<IGsEditor>();
		layout = repositoryLayout;
		currentBranchBinding = null;
		dirCounter = 0;
		// No insertion point is chosen until the first addEditorInto after an addEditor.
		editorsForClosePosition = -1;
		rootExistsLocally = false;
		chainFilter = new GsChainFilter();
	}

	// IGsEditor
	@Override
	public void addBranch(
			@NotNull final GsBranchBinding branchBinding,
			@Nullable final String copyFromPath,
			final long copyFromRevision) throws SVNException, GsException, IOException {
		// Resetting the depth and path makes the following entries relative to this branch's root.
		progress.checkCancelled();
		currentBranchBinding = branchBinding;
		dirCounter = 0;
		currentPath = "";
		for (IGsEditor editor : editors)
			editor.addBranch(branchBinding, copyFromPath, copyFromRevision);
	}

	@Override
	public void openBranch(@NotNull final GsBranchBinding branchBinding, final long revision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		currentBranchBinding = branchBinding;
		dirCounter = 0;
		currentPath = "";
		for (IGsEditor editor : editors)
			editor.openBranch(branchBinding, revision);
	}

	@Override
	public void closeBranch() throws SVNException, GsException, IOException {
		progress.checkCancelled();
		// Clearing the binding afterwards makes later directory calls be treated as outside any
		// branch again.
		for (IGsEditor editor : editorsForClose)
			editor.closeBranch();
		currentPath = "";
		currentBranchBinding = null;
	}

	@Override
	public void deleteBranch(@NotNull final GsBranchBinding branchBinding) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		for (IGsEditor editor : editors)
			editor.deleteBranch(branchBinding);
		currentPath = "";
		currentBranchBinding = null;
	}

	@Override
	public void targetRevision(final long revision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		currentRevision = revision;
		for (IGsEditor editor : editors)
			editor.targetRevision(revision);
	}

	@Override
	public void openRoot(final long revision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		// open the branch bound to the root folder first
		GsBranchBinding branch = layout.bindingBySvnBranch("");
		if (branch == null) {
			return;
		}
		// Only the first openRoot adds the root branch; the flag stays true after that, so later
		// calls open it instead.
		if (!rootExistsLocally) { // root branch is not known locally yet
			rootExistsLocally = true;
			addBranch(branch, null, -1);
		} else {
			openBranch(branch, revision);
		}
		// The editors get openRoot only after the branch call, so they already know the current
		// branch.
		for (IGsEditor editor : editors)
			editor.openRoot(revision);
	}

	@Override
	public void deleteEntry(@NotNull final String path, final long revision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		progress.setProgressText(currentRevision, path, currentBranchBinding != null, GsProgressMessage.FETCH_DELETE, receivedCounter.getOverallSizeBytes());
		// A positive skip depth means this entry sits inside a rejected subtree.
		if (chainFilter.shouldSkip())
			return;
		if (currentBranchBinding != null) {
			// The deleted entry's name is joined to currentPath for the filter check only, without
			// changing currentPath; it is checked as a directory.
			String pathWithinBranch = GsPathUtil.concat(currentPath, GsPathUtil.getName(path));
			if (chainFilter.reject(currentBranchBinding, pathWithinBranch, false))
				return;
		}
		// Outside a branch, a delete matters only when the path is a branch directory, and then it
		// becomes deleteBranch.
		if (currentBranchBinding == null) {
			GsBranchBinding branch = layout.bindingBySvnBranch(path);
			if (branch != null) {
				deleteBranch(branch);
			}
			return;
		}
		for (IGsEditor editor : editors)
			editor.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull final String path) throws SVNException, GsException, IOException {
		GsAssert.getLogger().info("Absent dir: " + path);
		progress.checkCancelled();
		for (IGsEditor editor : editors)
			editor.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull final String path) throws SVNException, GsException, IOException {
		GsAssert.getLogger().info("Absent file: " + path);
		progress.checkCancelled();
		for (IGsEditor editor : editors)
			editor.absentFile(path);
	}

	@Override
	public void addDir(@NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null) {
			// outside of a branch: the directory may be a branch dir itself
			GsBranchBinding branch = layout.bindingBySvnBranch(path);
			progress.setProgressText(currentRevision, path, branch != null, GsProgressMessage.FETCH_ADD_DIR, receivedCounter.getOverallSizeBytes());
			if (branch != null) {
				addBranch(branch, copyFromPath, copyFromRevision);
				dirCounter = 0;
			}
			// A directory outside a branch is never forwarded as addDir; a branch directory
			// reaches the editors only as addBranch.
			return;			
		}
		if (copyFromPath != null)
			GsAssert.getLogger().info("addDir is called with path=" + path + ", copyFromPath=" + copyFromPath + ", copyFromRevision=" + copyFromRevision);
		// currentPath is extended even if the directory is rejected, so the getParent in closeDir
		// stays in step.
		currentPath = GsPathUtil.concat(currentPath, GsPathUtil.getName(path));
		if (!chainFilter.shouldSkip() && !chainFilter.reject(currentBranchBinding, currentPath, false)) {
			for (IGsEditor editor : editors)
				editor.addDir(path, copyFromPath, copyFromRevision);
			// Only forwarded directories are counted; rejected ones are tracked by skip depth
			// instead.
			dirCounter++;
		} else
			chainFilter.increaseSkipDepth();
	}

	@Override
	public void openDir(@NotNull final String path, final long revision) throws SVNException, GsException ,IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null) { 
			// outside of a branch: the directory may be a branch dir itself
			GsBranchBinding branch = layout.bindingBySvnBranch(path);
			progress.setProgressText(currentRevision, path, branch != null, GsProgressMessage.FETCH_OPEN_DIR, receivedCounter.getOverallSizeBytes());
			if (branch != null) {
				openBranch(branch, revision);
				dirCounter = 0;
			}
			return;
		}
		// As in addDir, the path grows before the filter check so closeDir can pop it
		// unconditionally.
		currentPath = GsPathUtil.concat(currentPath, GsPathUtil.getName(path));
		if (!chainFilter.shouldSkip() && !chainFilter.reject(currentBranchBinding, currentPath, false)) {
			for (IGsEditor editor : editors)
				editor.openDir(path, revision);
			dirCounter++;
		} else
			chainFilter.increaseSkipDepth();
	}

	@Override
	public void changeDirProperty(@NotNull final String name, final SVNPropertyValue value) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null) // not inside a branch, skip it
			return;
		// currentPath here is the directory that owns the property, so a rejected directory's
		// properties are dropped.
		if (chainFilter.shouldSkip() || chainFilter.reject(currentBranchBinding, currentPath, false)) {
			// property change on a filtered folder
			return;
		}
		for (IGsEditor editor : editors)
			editor.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() throws SVNException, GsException, IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null)
			return;
		// Popping before the skip check matches the concat done in addDir and openDir for both
		// kept and rejected directories.
		currentPath = GsPathUtil.getParent(currentPath);
		if (chainFilter.shouldSkip()) {
			chainFilter.decreaseSkipDepth();
			return;
		}
		// With addBranch giving 0, addDir of a child gives 1, its closeDir gives 0, and the next
		// closeDir finds 0 and closes the branch.
		if (dirCounter == 0)
			closeBranch();
		else {
			for (IGsEditor editor : editorsForClose)
				editor.closeDir();
			dirCounter--;
		}
	}

	@Override
	public void addFile(@NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		progress.setProgressText(currentRevision, path, currentBranchBinding != null, GsProgressMessage.FETCH_ADD_FILE, receivedCounter.getOverallSizeBytes());
		if (currentBranchBinding == null)
			return;
		currentPath = GsPathUtil.concat(currentPath, GsPathUtil.getName(path));
		// Files are checked with the file flag set; a rejected file raises skip depth, and its
		// closeFile lowers it again.
		if (!chainFilter.shouldSkip() && !chainFilter.reject(currentBranchBinding, currentPath, true)) {
			for (IGsEditor editor : editors)
				editor.addFile(path, copyFromPath, copyFromRevision);
		} else
			chainFilter.increaseSkipDepth();
	}

	@Override
	public void openFile(@NotNull final String path, final long revision) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		progress.setProgressText(currentRevision, path, currentBranchBinding != null, GsProgressMessage.FETCH_OPEN_FILE, receivedCounter.getOverallSizeBytes());
		if (currentBranchBinding == null)
			return;
		currentPath = GsPathUtil.concat(currentPath, GsPathUtil.getName(path));
		if (!chainFilter.shouldSkip() && !chainFilter.reject(currentBranchBinding, currentPath, true)) {
			for (IGsEditor editor : editors)
				editor.openFile(path, revision);
		} else
			chainFilter.increaseSkipDepth();
	}

	@Override
	public void changeFileProperty(@NotNull final String path, @NotNull final String propertyName, final SVNPropertyValue propertyValue) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		progress.setProgressText(currentRevision, path, currentBranchBinding != null, GsProgressMessage.FETCH_CHANGE_FILEPROP, receivedCounter.getOverallSizeBytes());
		if (currentBranchBinding == null)
			return;
		// No reject call here: a rejected file was already turned into skip depth by addFile or
		// openFile.
		if (chainFilter.shouldSkip())
			return;
		for (IGsEditor editor : editors) {
			editor.changeFileProperty(path, propertyName, propertyValue);
		}
	}

	@Override
	public void closeFile(@NotNull final String path, @Nullable final String textChecksum) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null)
			return;
		currentPath = GsPathUtil.getParent(currentPath);
		if (chainFilter.shouldSkip()) {
			chainFilter.decreaseSkipDepth();
			return;
		}
		// Close calls use editorsForClose, so an editor placed by addEditorInto closes the file
		// before the one it was inserted ahead of.
		for (IGsEditor editor : editorsForClose) {
			editor.closeFile(path, textChecksum);
		}
	}

	@Override
	public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException {
		progress.checkCancelled();
		SVNCommitInfo commitInfo = null;
		// return the last non-null result
		for(IGsEditor editor : editorsForClose) {
			SVNCommitInfo currentCommitInfo = editor.closeEdit();
			if (currentCommitInfo != null)
				commitInfo = currentCommitInfo;
		}
		return commitInfo;
	}

	@Override
	public void abortEdit() throws SVNException, GsException, IOException {
		progress.checkCancelled();
		// Unlike the other close-family calls, an abort goes through editors in insertion order.
		for (IGsEditor editor : editors)
			editor.abortEdit();
	}
	
	@Override
	public void applyTextDelta(@NotNull final String path, final String baseChecksum) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		progress.setProgressText(currentRevision, path, currentBranchBinding != null, GsProgressMessage.FETCH_APPLY_DELTA, receivedCounter.getOverallSizeBytes());
		if (currentBranchBinding == null)
			return;
		if (chainFilter.shouldSkip())
			return;
		for (IGsEditor editor : editors) {
			editor.applyTextDelta(path, baseChecksum);
		}
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull final String path, @NotNull final SVNDiffWindow diffWindow) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		// Stays null when the call is outside a branch, inside a skipped subtree, or no editor
		// returns a stream.
		OutputStream stream = null;
		if (currentBranchBinding == null)
			return null;
		if (chainFilter.shouldSkip())
			return null;
		// Every editor receives the window, but only the last non-null stream they return is
		// handed back.
		for (IGsEditor editor : editors) {
			OutputStream currentStream = editor.textDeltaChunk(path, diffWindow);
			if (currentStream != null) {
				stream = currentStream; 
			}
		}
		return stream;
	}

	@Override
	public void textDeltaEnd(@NotNull final String path) throws SVNException, GsException, IOException {
		progress.checkCancelled();
		if (currentBranchBinding == null)
			return;
		if (chainFilter.shouldSkip())
			return;
		for (IGsEditor editor : editors) {
			editor.textDeltaEnd(path);
		}
	}

	@Override
	public void dispose() throws GsException {
		// No cancellation check here, so disposal runs even after the operation was cancelled.
		for (IGsEditor editor : editors)
			editor.dispose();
	}

	/**
	 * Set to true before openRoot when the root branch already exists, so openRoot opens it
	 * instead of adding it.
	 */
	public void setRootExistsLocally(final boolean rootExistsLocally) {
		this.rootExistsLocally = rootExistsLocally;
	}
	
	public GsBranchBinding getCurrentBranch() {
		return currentBranchBinding;
	}
	
	public String getCurrentPath() {
		return currentPath;
	}
	
	/**
	 * Returns whatever the chain filter's add reports.
	 */
	public boolean addPathFilter(GsPathFilter pathFilter) {
		return chainFilter.add(pathFilter);
	}
	
	public GsChainFilter getPathFilter() {
		return chainFilter;
	}
	
	/**
	 * Appends to both lists and clears the insertion point, so the next addEditorInto inserts
	 * ahead of this editor.
	 */
	public void addEditor(IGsEditor editor) {
		editors.add(editor);
		editorsForClose.add(editor);
		editorsForClosePosition = -1;
	}
	
	/**
	 * The first editor into an empty list is simply appended. Otherwise the insertion point is
	 * fixed at the last index: from [A, B], adding C gives [A, C, B] and adding D gives [A, D, C,
	 * B], so later insertions close earlier.
	 */
	public void addEditorInto(IGsEditor editor) {
		editors.add(editor);
		if (editorsForClose.size() == 0) {
			editorsForClose.add(editor);
		} else {
			if (editorsForClosePosition == -1)
				editorsForClosePosition = editorsForClose.size()-1;
			editorsForClose.add(editorsForClosePosition, editor);
		}
	}
}
