/*
 * Builds a Git tree while an SVN edit is applied, keeping a stack of tree-walk iterators (one per
 * open directory level) and a parallel stack of directory names. loadBranch and loadDir reset both
 * stacks and push a root iterator over a branch's commit tree, or over an empty tree. Each root is
 * wrapped in a GsFullIterator with a properties manager whose providers follow the process flags,
 * autoProps and firstFetch. loadSubDir descends into a child, creating it when missing.
 * unloadSubDir writes the child tree and stores its id and name back in the parent; persist writes
 * the top level. close releases the most recent properties manager.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.walk.GsFullIterator;
import com.miratra.svngitkit.core.internal.walk.GsObjectDbIterator;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.internal.walk.IGsTreeWalkIterator;
import com.miratra.svngitkit.core.internal.walk.properties.GsExecutableProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsGitlinkRemovingProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsOtherPropertiesProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnEolStyleProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnExternalsProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnIgnoreProvider;
import com.miratra.svngitkit.core.internal.walk.properties.GsSvnSpecialProvider;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.util.Collections;
import java.util.Stack;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class GsSvnLayer
{
	private final GsRepository repository;
	private final GsSvnRemote remote;
	private final boolean processIgnores;
	private final boolean processExternals;
	private final boolean processEols;
	private final boolean processOtherProperties;
	/**
	 * Top is the directory being edited and the bottom is the branch root; every push and pop here
	 * touches names too, keeping both stacks the same size.
	 */
	private final Stack<IGsTreeWalkIterator> iterators;
	/**
	 * Parallel to iterators; the root's entry is the empty string.
	 */
	private final Stack<String> names;
	/**
	 * Replaced on every root load, so close only reaches the latest manager.
	 */
	private GsPropertiesManager propertiesManager;
	private boolean firstFetch;
	private GsAutoProps autoProps;

	public GsSvnLayer(GsRepository repository, GsSvnRemote remote, boolean processIgnores, boolean processExternals, boolean processEols, boolean processOtherProperties) throws GsException
	{
		this.repository = repository;
		this.remote = remote;
		this.processIgnores = processIgnores;
		this.processExternals = processExternals;
		this.processEols = processEols;
		this.processOtherProperties = processOtherProperties;
		this.iterators = new Stack<>();
		this.names = new Stack<>();
	}

	public boolean isRoot()
	{
		// True when only the branch root is loaded and no subdirectory is entered.
		return size() == 1;
	}

	public IGsTreeWalkIterator getCurrent()
	{
		return iterators.peek();
	}

	public IGsTreeWalkIterator getPrevious()
	{
		// Requires at least one loaded level; returns the parent of the current iterator, or the
		// root itself when it has no parent.
		GsAssert.assertTrue(iterators.size() > 0);
		if (iterators.size() == 1) {
			return iterators.peek();
		}
		else {
			return iterators.get(iterators.size() - 2);
		}
	}

	public void setAutoProps(GsAutoProps autoProps) {
		this.autoProps = autoProps;
	}

	public void setFirstFetch(boolean firstFetch) {
		this.firstFetch = firstFetch;
	}

	public IGsTreeWalkIterator loadBranch(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException {
		IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher(branchBindingBase.getGitRef());
		// The matcher for the base branch's Git ref picks the commit for revisionBase; a null
		// result makes loadExistingCommit fall back to an empty tree.
		GsObjectId commitId = revisionCommitMatcher.getObjectIdNotLatherThanRevision(revisionBase);
		loadExistingCommit(commitId, branchBinding, revision, branchBindingBase, revisionBase);

		// After loadExistingCommit the stacks hold exactly one level, so this is the new root.
		IGsTreeWalkIterator iterator = iterators.peek();
		iterator.root();

		return iterator;
	}

	public IGsTreeWalkIterator loadDir(GsBranchBinding branchBinding, long targetRevision, String pathBase, long revisionBase) throws GsException {
		GsRepositoryLayout layout = remote.getRemoteConfig().getRepositoryLayout();
		// Finds the branch that holds the SVN source path through the remote's layout; a path that
		// maps to no branch ends with a GsException.
		GsBranchBinding branchBindingBase = layout.bindingBySvnPath(pathBase);
		if (branchBindingBase == null) {
			throw new GsException("Cannot compute branch binding for " + pathBase + " for remote " + remote.getRemoteId());
		}
		IGsTreeWalkIterator iterator = loadBranch(branchBinding, targetRevision, branchBindingBase, revisionBase);

		// Each segment of the path inside that branch is entered through loadSubDir, leaving one
		// stack level per segment above the root.
		String gitPath = branchBindingBase.extractGitTreePath(pathBase);
		Iterable<String> pathSegments = GsPathUtil.walkPathElements(gitPath);
		for (String pathSegment : pathSegments) {
			iterator = loadSubDir(pathSegment);
		}

		iterator.root();
		return iterator;
	}

	public IGsTreeWalkIterator loadEmpty(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException {
		// Pushes onto the existing stacks without clearing them first, unlike loadBranch.
		loadEmptyTree(branchBinding, revision, branchBindingBase, revisionBase);

		IGsTreeWalkIterator iterator = iterators.peek();
		iterator.root();

		return iterator;
	}

	public IGsTreeWalkIterator loadSubDir(String name) throws GsException {
		IGsTreeWalkIterator iterator = iterators.peek();
		// Selects the child by name; if no such element exists, create adds it so that a
		// sub-iterator can be made for a directory not yet in the tree.
		iterator.select(name);

		IGsTreeWalkElement element = iterator.get();
		if (element.isMissing()) {
			iterator.create();
		}

		IGsTreeWalkIterator subIterator = iterator.createSubIterator();
		// Both stacks grow together so unloadSubDir can pop a name and an iterator as a pair.
		iterators.push(subIterator);
		names.push(name);
		return subIterator;
	}

	public void unloadSubDir() throws GsException {
		// Precondition: a subdirectory is loaded (size() above 1), because the parent is read from
		// the stack after this pop.
		String name = names.pop();
		IGsTreeWalkIterator unloadedIterator = iterators.pop();
		// The child tree is written first so that its id can be stored in the parent's entry.
		GsObjectId writtenTreeId = unloadedIterator.finishAndWrite();

		// Relies on the parent iterator still standing on the child selected in loadSubDir; the
		// name is set again and alter writes the updated element back.
		IGsTreeWalkElement treeWalkElement = iterators.peek().get();
		treeWalkElement.setId(writtenTreeId);
		treeWalkElement.setName(name);
		iterators.peek().alter(treeWalkElement);
	}

	public String getCurrentDirectory() {
		StringBuilder stringBuilder = new StringBuilder();
		// Stack iteration runs from the bottom up, so the root comes first; names "", "a", "b"
		// build "/a/b/", which the two trims below reduce to "a/b".
		for (String name: names) {
			stringBuilder.append(name).append('/');
		}

		if (stringBuilder.length() > 0) {
			stringBuilder.deleteCharAt(stringBuilder.length()-1);
		}

		if (stringBuilder.length() > 0 && stringBuilder.charAt(0) == '/') {
			stringBuilder.deleteCharAt(0);
		}

		return stringBuilder.toString();
	}

	public GsObjectId persist() throws GsException
	{
		// Writes only the top iterator, so while subdirectories are loaded the id is that
		// subdirectory's tree, not the branch root's.
		return iterators.peek().finishAndWrite();
	}

	public int size()
	{
		return iterators.size();
	}

	public void clear()
	{
		iterators.clear();
		names.clear();
	}

	public void close() {
		if (propertiesManager != null) {
			propertiesManager.close();
		}
	}

	private void loadExistingCommit(GsObjectId commitId, GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException
	{
		// Cleared first so the freshly loaded root is the only level.
		iterators.clear();
		names.clear();

		if (commitId != null) {
			RevCommit commit = repository.mapCommit(commitId);
			ObjectId treeId = commit.getTree();
			loadExistingTree(treeId, branchBinding, revision, branchBindingBase, revisionBase);
		}
		else {
			loadEmptyTree(branchBinding, revision, branchBindingBase, revisionBase);
		}
	}

	private void loadEmptyTree(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException
	{
		IGsTreeWalkIterator iterator = GsObjectDbIterator.empty(repository);
		propertiesManager = createManagerForEmptyTree(branchBinding, revision, branchBindingBase, revisionBase);
		// The "" name and true flag match the root that loadExistingTree pushes for a non-empty
		// tree.
		iterator = new GsFullIterator(iterator, propertiesManager, "", true);
		iterators.push(iterator);
		names.push("");
	}

	private GsPropertiesManager createManagerForEmptyTree(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException {
		propertiesManager = new GsPropertiesManager(repository, remote, Collections.<String>emptyList(), branchBindingBase, revisionBase);
		// Unlike createManager, branchBinding and revision are passed as both target and base
		// here, though the manager itself is constructed with the base pair.
		propertiesManager = setupPropertiesManager(branchBinding, revision, branchBinding, revision, propertiesManager);
		return propertiesManager;
	}

	private GsPropertiesManager createManager(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException {
		propertiesManager = new GsPropertiesManager(repository, remote, Collections.<String>emptyList(), branchBindingBase, revisionBase);
		propertiesManager = setupPropertiesManager(branchBinding, revision, branchBindingBase, revisionBase, propertiesManager);
		return propertiesManager;
	}

	private GsPropertiesManager setupPropertiesManager(GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase, GsPropertiesManager propertiesManager) throws GsException {
		// Three providers are always added first, then the optional ones in flag order. The EOL
		// and other-properties providers read the manager's git-svn attributes tree, and
		// GsOtherPropertiesProvider is given getProviders() as it stands when it is added.
		propertiesManager.addProvider(new GsGitlinkRemovingProvider());
		propertiesManager.addProvider(new GsExecutableProvider());
		propertiesManager.addProvider(new GsSvnSpecialProvider(repository, remote, branchBinding, revisionBase));

		if (processIgnores)
		{
			propertiesManager.addProvider(new GsSvnIgnoreProvider(repository));
		}

		if (processExternals)
		{
			propertiesManager.addProvider(new GsSvnExternalsProvider(repository, remote, branchBinding));
		}

		if (processEols) {
			propertiesManager.addProvider(new GsSvnEolStyleProvider(repository, propertiesManager.getGitSvnAttributesTree()));
		}

		if (processOtherProperties) {
			propertiesManager.addProvider(new GsOtherPropertiesProvider(repository, propertiesManager.getGitSvnAttributesTree(), propertiesManager.getProviders()));
		}

		// When autoProps is null the manager keeps whatever it had.
		if (autoProps != null) {
			propertiesManager.setAutoProps(autoProps);
		}

		// Read at creation time, so setFirstFetch affects only managers built after the call.
		propertiesManager.setFirstFetch(firstFetch);

		return propertiesManager;
	}

	private void loadExistingTree(ObjectId treeId, GsBranchBinding branchBinding, long revision, GsBranchBinding branchBindingBase, long revisionBase) throws GsException
	{
		// A commit with no tree id is treated like no commit at all.
		if (treeId == null) {
			loadEmptyTree(branchBinding, revision, branchBindingBase, revisionBase);
		}
		else {
			IGsTreeWalkIterator iterator = new GsObjectDbIterator(repository, GsObjectId.fromObjectId(treeId));
			propertiesManager = createManager(branchBinding, revision, branchBindingBase, revisionBase);
			iterator = new GsFullIterator(iterator, propertiesManager, "", true);
			iterators.push(iterator);
			names.push("");
		}
	}
}
