/*
 * Turns the differences between two Git trees into Subversion commit editor calls, driven by
 * callbacks from a tree walk over an old and a new side. The open and add callbacks first ask the
 * shared path filter whether the entry is rejected or already inside a rejected subtree; if so
 * they raise its skip depth, and the matching close callbacks lower it again, so nothing below a
 * rejected entry reaches the editor. Property changes come from comparing the old and new property
 * maps, and file text is sent as a delta from walk stream 0 (old) to stream 1 (new). The modified
 * flag records whether anything was sent and is read through isModified after the walk. A second
 * SVN session is opened on demand to check whether added directories already exist, and dispose
 * closes it.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.autoprops.IGsAutoPropsApplier;
import com.miratra.svngitkit.core.internal.editors.GsPathFilter;
import com.miratra.svngitkit.core.internal.editors.GsSvnEditor;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.walk.GsAbstractDiffHandler;
import com.miratra.svngitkit.core.internal.walk.GsFullIterator;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeQuery;
import com.miratra.svngitkit.core.internal.walk.config.GsEolAttributeProcessor;
import com.miratra.svngitkit.core.internal.walk.config.GsGitAttributesConfiguration;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsProgressMessage;
import com.miratra.svngitkit.core.operations.IGsProgress;
import com.miratra.svngitkit.core.operations.IGsTreeWalk;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class GsCommitDiffHandler extends GsAbstractDiffHandler
{
	/**
	 * Receives every edit produced by the walk; on changes that cannot be expressed, abortEdit is
	 * called on it before an exception is thrown.
	 */
	private final IGsEditor editor;
	/**
	 * When non-null, copy sources are resolved under this prefix and getSourceRevision returns
	 * copyFromRevision; when null, branchPrefix and currentRevision are used instead.
	 */
	private final String copyFromBranchPrefix;
	private final String branchPrefix;

	/**
	 * Also passed as the revision on every progress message.
	 */
	private final long currentRevision;
	private final long copyFromRevision;

	private final GsRepository repository;
	private final GsSvnRemote remote;

	// maps new paths to their copy sources
	private final Map<String, String> renames;

	/**
	 * Passed to the path filter with each walk path to decide whether that path is rejected.
	 */
	private final GsBranchBinding branchBinding;

	private final IGsAutoPropsApplier autoPropsApplier;

	private final List<String> pathsWithChangedGitAttributes;
	private final List<String> pathsWithChangedGitIgnore;
	private final List<String> pathsWithChangedModules;
	/**
	 * Read only by canBeAffectedByGitAttributes, which limits the eol/text attribute recheck in
	 * fileContentsChanged to paths related to one of these entries.
	 */
	private final Set<String> pathsWithMaybeAffectedGitAttributes;

	/**
	 * Directory walk paths known to be new; a hit here lets addDir skip the remote existence
	 * check.
	 */
	private final SortedSet<String> addedDirs;

	/**
	 * Both iterators are only tested for being GsFullIterator, the one case where
	 * fileContentsChanged can reach the attributes configuration.
	 */
	private final IGsTreeWalkIterator oldIterator;
	private final IGsTreeWalkIterator newIterator;

	private final GsPathFilter pathFilter;

	/**
	 * Used in every handler step to report the current operation for currentRevision, always with
	 * -1 as the last argument.
	 */
	private IGsProgress progress;

	private boolean modified;

	/**
	 * Created lazily by getCheckExistenceRepository and released by dispose; stays null if no
	 * added directory ever needed a remote check.
	 */
	private SVNRepository checkExistenceRepository;

	public GsCommitDiffHandler(GsRepository repository,
							   GsSvnRemote remote,
							   IGsEditor editor,
							   String branchPrefix,
							   String copyFromBranchPrefix,
							   long currentRevision,
							   long copyFromRevision,
							   Map<String, String> renames,
							   GsPathFilter pathFilter,
							   GsBranchBinding branchBinding,
							   IGsAutoPropsApplier autoPropsApplier,
							   List<String> pathsWithChangedGitAttributes,
							   List<String> pathsWithChangedGitIgnore,
							   List<String> pathsWithChangedModules,
							   Set<String> pathsWithMaybeAffectedGitAttributes,
							   SortedSet<String> addedDirs,
							   IGsTreeWalkIterator oldIterator,
							   IGsTreeWalkIterator newIterator,
							   IGsProgress progress)
	{
		// The superclass also receives the branch prefix, the same value the editor paths here are
		// joined with.
		super(branchPrefix);

		this.remote = remote;
		this.branchPrefix = branchPrefix;
		this.editor = editor;
		this.copyFromBranchPrefix = copyFromBranchPrefix;
		this.currentRevision = currentRevision;
		this.repository = repository;
		this.copyFromRevision = copyFromRevision;

		this.renames = renames;
		this.branchBinding = branchBinding;
		this.autoPropsApplier = autoPropsApplier;
		this.pathsWithChangedGitAttributes = pathsWithChangedGitAttributes;
		this.pathsWithChangedGitIgnore = pathsWithChangedGitIgnore;
		this.pathsWithChangedModules = pathsWithChangedModules;
		this.pathsWithMaybeAffectedGitAttributes = pathsWithMaybeAffectedGitAttributes;
		this.addedDirs = addedDirs;
		this.oldIterator = oldIterator;
		this.newIterator = newIterator;
		this.progress = progress;
		this.pathFilter = pathFilter;

		this.modified = false;
	}

	@Override
	protected void openDir(@NotNull String path,
						   @NotNull String name,
						   @NotNull IGsTreeWalk walk,
						   @NotNull IGsTreeWalkElement oldElement,
						   @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		// Raising the skip depth on rejection keeps it balanced with closeDir, which lowers it
		// once for this directory and once for each nested entry, so none of them reach the
		// editor.
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), false))
		{
			pathFilter.increaseSkipDepth();
			return;
		}

		// Depth 0 is the walk root: no openDir is sent for it, and closeDir skips the same depth,
		// so editor open and close calls stay paired.
		if (walk.getDepth() != 0)
		{
			progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_OPEN_DIR, -1L);
			editor.openDir(path, getSourceRevision());
		}

		final Map<String, SVNPropertyValue> oldProperties = oldElement.getProperties();
		final Map<String, SVNPropertyValue> newProperties = newElement.getProperties();

		// A property missing from the new map yields a null newValue, which is passed to
		// changeDirProperty as is.
		for (final String propertyName : oldProperties.keySet())
		{
				final SVNPropertyValue oldValue = oldProperties.get(propertyName);
				final SVNPropertyValue newValue = newProperties.get(propertyName);

				if (!CompareUtils.areEqual(oldValue, newValue))
				{
					progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_DIRPROP, -1L);
					editor.changeDirProperty(propertyName, newValue);
					modified = true;
				}
		}

		// Names present on both sides were already compared by the first loop, so this loop only
		// sends properties that exist only on the new side, and each differing property is sent
		// once.
		for (final String propertyName : newProperties.keySet())
		{
			if (!oldProperties.containsKey(propertyName))
			{
				final SVNPropertyValue newValue = newProperties.get(propertyName);
				progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_DIRPROP, -1L);
				editor.changeDirProperty(propertyName, newValue);
				modified = true;
			}
		}

	}

	@Override
	protected void openFile(@NotNull String path,
							@NotNull String name,
							@NotNull IGsTreeWalk walk,
							@NotNull IGsTreeWalkElement oldElement,
							@NotNull IGsTreeWalkElement newElement)
			throws GsException, IOException, SVNException
	{
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), true))
		{
			pathFilter.increaseSkipDepth();
			return;
		}

		// The file stays open in the editor from here until closeFile below; property and text
		// changes must be sent in between.
		progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_OPEN_FILE, -1L);
		editor.openFile(path, getSourceRevision());

		//getting properties
		final Map<String, SVNPropertyValue> oldProperties = oldElement.getProperties();
		final Map<String, SVNPropertyValue> newProperties = newElement.getProperties();

		//changing properties
		for (final String propertyName : oldProperties.keySet())
		{
			// The executable property is neither compared nor sent when the repository does not
			// support it, so a change to it alone does not mark the handler modified.
			if (propertyName.equals(SVNProperty.EXECUTABLE)
				&& !GsRepositoryUtils.isExecutableSupported(repository))
			{
				continue;
			}

			final SVNPropertyValue oldValue = oldProperties.get(propertyName);
			final SVNPropertyValue newValue = newProperties.get(propertyName);

			if (!CompareUtils.areEqual(oldValue, newValue))
			{
				progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_FILEPROP, -1L);
				editor.changeFileProperty(path, propertyName, newValue);
				modified = true;
			}
		}

		for (final String propertyName : newProperties.keySet())
		{
			if (propertyName.equals(SVNProperty.EXECUTABLE)
				&& !GsRepositoryUtils.isExecutableSupported(repository))
			{
				continue;
			}

			if (!oldProperties.containsKey(propertyName))
			{
				progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_FILEPROP, -1L);
				final SVNPropertyValue newValue = newProperties.get(propertyName);
				editor.changeFileProperty(path, propertyName, newValue);
				modified = true;
			}
		}

		//changing content
		final GsObjectId oldBlobId = oldElement.getId();
		final GsObjectId newBlobId = newElement.getId();

		// When the text changed this is the checksum returned by the delta generator for the new
		// text; otherwise it is the MD5 of the old side, which the editor receives unchanged.
		final String checkSum;
		if (fileContentsChanged(walk.getPath(), oldBlobId, newBlobId))
		{
			progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_SEND_DELTA, -1L);

			checkSum = changeFileContents(
					editor,
					path,
					walk,
					oldBlobId,
					newBlobId
			);
			modified = true;
		}
		else
		{
			checkSum = calculateChecksumBeforeChange(walk);
		}
		editor.closeFile(path, checkSum);
	}

	@Override
	protected void addDir(@NotNull String path,
						  @NotNull String name,
						  @NotNull IGsTreeWalk walk,
						  @NotNull IGsTreeWalkElement oldElement,
						  @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), false))
		{
			pathFilter.increaseSkipDepth();
			return;
		}

		// Throws when both sides exist, since an add is only expected where the old side is
		// missing.
		forbidReplacingRenames(walk.getPath(), renames, oldElement, newElement);

		// Example: renames maps "b/x" to "a/x" and copyFromBranchPrefix is null, so "a/x" is
		// joined with branchPrefix and the copy revision becomes currentRevision; without an entry
		// the path stays null and the revision -1, meaning a plain add. The local copyFromRevision
		// hides the field of the same name.
		String copyFromPath = renames.get(walk.getPath());
		long copyFromRevision = -1;
		if (copyFromPath != null)
		{
			copyFromPath = GsPathUtil.concat((copyFromBranchPrefix == null)
											 ? branchPrefix
											 : copyFromBranchPrefix, copyFromPath);
			copyFromRevision = getSourceRevision();
		}

		// The root (depth 0) is neither added nor opened here, but its auto-properties below are
		// still sent.
		if (walk.getDepth() > 0)
		{
			// A directory not listed in addedDirs may already exist on the server at the source
			// revision; if checkPath reports a directory there it is opened instead of added, and
			// any other node kind (including none) leads to an add.
			boolean shouldAdd = addedDirs.contains(walk.getPath());
			if (!shouldAdd)
			{
				final SVNNodeKind nodeKind = checkPath(path, getSourceRevision());
				shouldAdd = (nodeKind != SVNNodeKind.DIR);
			}

			if (shouldAdd)
			{
				progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_ADD_DIR, -1L);
				editor.addDir(path, copyFromPath, copyFromRevision);
			}
			else
			{
				progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_OPEN_DIR, -1L);
				editor.openDir(path, getSourceRevision());
			}
		}

		// No comparison with the old side is made: every property the auto-props applier returns
		// for the new element is sent.
		final Map<String, SVNPropertyValue> propertiesForPath = autoPropsApplier.applyAutoProps(repository, walk.getPath(), newElement);

		for (final String propertyName : propertiesForPath.keySet())
		{
			progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_DIRPROP, -1L);
			final SVNPropertyValue propertyValue = propertiesForPath.get(propertyName);
			editor.changeDirProperty(propertyName, propertyValue);
		}

		modified = true;

	}

	@Override
	protected void addFile(@NotNull String path,
						   @NotNull String name,
						   @NotNull IGsTreeWalk walk,
						   @NotNull IGsTreeWalkElement oldElement,
						   @NotNull IGsTreeWalkElement newElement)
			throws GsException, SVNException, IOException
	{
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), true))
		{
			pathFilter.increaseSkipDepth();
			return;
		}

		forbidReplacingRenames(walk.getPath(), renames, oldElement, newElement);

		String copyFromPath = renames.get(walk.getPath());
		long copyFromRevision = -1;
		if (copyFromPath != null)
		{
			copyFromPath = GsPathUtil.concat((copyFromBranchPrefix == null)
											 ? branchPrefix
											 : copyFromBranchPrefix, copyFromPath);
			copyFromRevision = getSourceRevision();
		}

		progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_ADD_FILE, -1L);
		// Order matters: add, then properties, then the full text as a delta against an empty
		// source (old id null), then close with the resulting checksum.
		editor.addFile(path, copyFromPath, copyFromRevision);

		final Map<String, SVNPropertyValue> propertiesForPath = autoPropsApplier.applyAutoProps(repository, walk.getPath(), newElement);

		for (final String propertyName : propertiesForPath.keySet())
		{
			// The executable filter applies only to files; addDir sends auto-properties without
			// it.
			if (propertyName.equals(SVNProperty.EXECUTABLE)
				&& !GsRepositoryUtils.isExecutableSupported(repository))
			{
				continue;
			}

			progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_CHANGE_FILEPROP, -1L);
			final SVNPropertyValue propertyValue = propertiesForPath.get(propertyName);
			editor.changeFileProperty(path, propertyName, propertyValue);
		}

		final String checkSum = changeFileContents(editor, path, walk, null, newElement.getId());
		editor.closeFile(path, checkSum);

		modified = true;
	}

	@Override
	protected void deleteDir(@NotNull String path,
							 @NotNull String name,
							 @NotNull IGsTreeWalk walk,
							 @NotNull IGsTreeWalkElement oldElement,
							 @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		// Unlike the open and add callbacks, a rejection here returns without changing the skip
		// depth.
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), false))
		{
			return;
		}
		progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_DELETE_DIR, -1L);
		editor.deleteEntry(path, getSourceRevision());
		modified = true;
	}

	@Override
	protected void deleteFile(@NotNull String path,
							  @NotNull String name,
							  @NotNull IGsTreeWalk walk,
							  @NotNull IGsTreeWalkElement oldElement,
							  @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), true))
		{
			return;
		}

		progress.setProgressText(currentRevision, path, true, GsProgressMessage.COMMIT_DELETE_FILE, -1L);
		editor.deleteEntry(path, getSourceRevision());
		modified = true;
	}

	@Override
	protected void fileDirMismatch(@NotNull String path,
								   @NotNull String name,
								   @NotNull IGsTreeWalk walk,
								   @NotNull IGsTreeWalkElement oldElement,
								   @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		if (pathFilter.shouldSkip() || pathFilter.reject(branchBinding, walk.getPath(), false))
		{
			return;
		}

		// The edit is aborted before throwing so the editor is not left mid-edit when the
		// exception propagates.
		editor.abortEdit();
		throw new GsException("SVN cannot process removing a directory " + path + " and adding a file with the same name in one commit");
	}

	@Override
	protected void closeDir(@NotNull String path,
							@NotNull IGsTreeWalk walk,
							@NotNull IGsTreeWalkElement oldElement,
							@NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		// While inside a skipped subtree, each close undoes one increase made by an open or add
		// callback, including the one for the rejected directory itself.
		if (pathFilter.shouldSkip())
		{
			pathFilter.decreaseSkipDepth();
			return;
		}

		if (walk.getDepth() != 0)
		{
			editor.closeDir();
		}
	}

	@Override
	protected void closeFile(@NotNull String path,
							 @NotNull IGsTreeWalk walk,
							 @NotNull IGsTreeWalkElement oldElement,
							 @NotNull IGsTreeWalkElement newElement)
			throws GsException, SVNException, IOException
	{
		// Files need no editor call here because openFile and addFile already closed them; only
		// the skip depth is balanced.
		if (pathFilter.shouldSkip())
		{
			pathFilter.decreaseSkipDepth();
		}
	}

	@Override
	protected void unsupported(@NotNull String path,
							   @NotNull IGsTreeWalk walk,
							   @NotNull IGsTreeWalkElement oldElement,
							   @NotNull IGsTreeWalkElement newElement)
			throws IOException, SVNException, GsException
	{
		// Any entry the walk reports as unsupported ends the whole edit.
		editor.abortEdit();
		throw new UnsupportedOperationException();
	}

	/**
	 * False after a walk means no property, text, add or delete was sent, for example when every
	 * change was filtered out.
	 */
	public boolean isModified()
	{
		return modified;
	}

	/**
	 * Example: equal blob ids, both iterators full, and the old attributes give eol "lf" while the
	 * new give "crlf"; the method returns true and the text is re-sent although the Git blob is
	 * identical.
	 */
	private boolean fileContentsChanged(final String path,
	                                    final GsObjectId oldBlobId,
	                                    final GsObjectId newBlobId)
			throws GsException
	{
		if (!oldBlobId.equals(newBlobId))
		{
			return true;
		}

		// If the raw file contents didn't change, check whether the "eol" or "text"
		// attributes have changed. This is only possible on full iterators.

		if (!(oldIterator instanceof GsFullIterator) || !(newIterator instanceof GsFullIterator))
		{
			return false;
		}

		// Only files that may be affected by .gitattributes changes need to be analyzed.
		if (!canBeAffectedByGitAttributes(path))
		{
			return false;
		}

		// Check relevant attributes

		final GsGitAttributesConfiguration oldAttributesConfiguration = ((GsFullIterator) oldIterator).getPropertiesManager().getAttributesConfiguration();
		final GsGitAttributesConfiguration newAttributesConfiguration = ((GsFullIterator) newIterator).getPropertiesManager().getAttributesConfiguration();

		final GsEolAttributeProcessor oldEolProcessor = new GsEolAttributeProcessor();
		oldAttributesConfiguration.executeQuery(GsAttributeQuery.createForSvnPath(
				path, oldEolProcessor));

		final GsEolAttributeProcessor newEolProcessor = new GsEolAttributeProcessor();
		newAttributesConfiguration.executeQuery(GsAttributeQuery.createForSvnPath(
				path, newEolProcessor));

		if (!CompareUtils.areEqual(oldEolProcessor.getEolValue(), newEolProcessor.getEolValue()))
		{
			return true;
		}

		if (!CompareUtils.areEqual(oldEolProcessor.getTextValue(), newEolProcessor.getTextValue()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Opens the new text as stream 1; with an old id it also opens stream 0 as the delta source
	 * and sends the old side's MD5 as the base checksum, otherwise the source is
	 * SVNFileUtil.DUMMY_IN and the base checksum null. The value returned is the one sendDelta
	 * produces for the target with checksum computation enabled, and the finally block closes both
	 * streams on success and failure.
	 */
	private String changeFileContents(IGsEditor gsEditor,
									  String path,
									  final IGsTreeWalk walk,
									  GsObjectId oldId,
									  final GsObjectId newID)
			throws SVNException, GsException, IOException
	{
		InputStream sourceStream = null;
		InputStream targetStream = null;
		try
		{
			targetStream = walk.openInputStream(1);

			final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			if (oldId != null)
			{
				sourceStream = walk.openInputStream(0);
				// Stream 0 is opened a second time here, independently of sourceStream, and closed
				// inside calculateChecksumBeforeChange.
				final String baseChecksum = calculateChecksumBeforeChange(walk);
				gsEditor.applyTextDelta(path, baseChecksum);
				return deltaGenerator.sendDelta(path, sourceStream, 0, targetStream, new GsSvnEditor(gsEditor), true);
			}
			else
			{
				gsEditor.applyTextDelta(path, null);
				return deltaGenerator.sendDelta(path, SVNFileUtil.DUMMY_IN, 0, targetStream, new GsSvnEditor(gsEditor), true);
			}
		}
		finally
		{
			GsFileUtil.close(sourceStream);
			GsFileUtil.close(targetStream);
		}
	}

	/**
	 * Only checks that one side is missing; a path present on both sides is rejected with a
	 * GsException.
	 */
	private void forbidReplacingRenames(final String path,
										final Map<String, String> renames,
										final IGsTreeWalkElement oldElement,
										final IGsTreeWalkElement newElement)
			throws GsException
	{
		if (!oldElement.isMissing() && !newElement.isMissing())
		{
			throw new GsException("Shouldn't be executed, bug");
		}
	}

	/**
	 * The same revision is used for opening, deleting, existence checks and copy sources, so all
	 * of them refer to one base state.
	 */
	private long getSourceRevision()
	{
		return (copyFromBranchPrefix == null) ? currentRevision : copyFromRevision;
	}

	/**
	 * Reads the old side (stream 0) completely to compute its MD5 and closes the stream even when
	 * hashing fails.
	 */
	private String calculateChecksumBeforeChange(final IGsTreeWalk walk)
			throws GsException
	{
		final InputStream inputStream = walk.openInputStream(0);
		try
		{
			return GsChecksumUtil.md5(inputStream, false);
		}
		finally
		{
			GsFileUtil.close(inputStream);
		}

	}

	/**
	 * Returns true on the first listed path that GsPathUtil.isAncestor relates to the given path;
	 * an empty set always gives false.
	 */
	private boolean canBeAffectedByGitAttributes(final String path)
	{
		for (final String pathWithGitAttributes : pathsWithMaybeAffectedGitAttributes)
		{
			if (GsPathUtil.isAncestor(path, pathWithGitAttributes, false))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Closes the extra session if one was opened and clears the field, so repeated calls do
	 * nothing.
	 */
	public void dispose()
	{
		if (checkExistenceRepository != null)
		{
			checkExistenceRepository.closeSession();
			checkExistenceRepository = null;
		}
	}

	/**
	 * Reuses one session for all existence checks of this handler instead of opening one per added
	 * directory.
	 */
	private SVNRepository getCheckExistenceRepository()
			throws GsException
	{
		if (checkExistenceRepository == null)
		{
			checkExistenceRepository = remote.createNewSvnRepository();
		}
		return checkExistenceRepository;
	}

	/**
	 * Used only by addDir, always with getSourceRevision as the revision.
	 */
	@NotNull
	private SVNNodeKind checkPath(@NotNull final String path,
								  final long revision)
			throws GsException, SVNException
	{
		final SVNRepository checkExistenceRepository = getCheckExistenceRepository();
		return checkExistenceRepository.checkPath(path, revision);
	}
}
