/*
 * A tree-walk filter that, beyond the default ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED rule, also
 * accepts entries on or around listed paths and entries whose properties differ. Descent into
 * subtrees is left entirely to the default filter.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsForceVisitFilter implements IGsTreeWalkFilter
{
	private final List<String> pathsToVisitRecursively;
	/**
	 * Paths here match only through isAncestor( path, pathToVisit ), one argument order, while the
	 * recursive list accepts either order.
	 */
	private final List<String> pathToVisitNotRecursively;

	public GsForceVisitFilter( List<String> pathsToVisitRecursively, List<String> pathsToVisitNotRecursively )
	{
		this.pathsToVisitRecursively = pathsToVisitRecursively;
		this.pathToVisitNotRecursively = pathsToVisitNotRecursively;
	}

	@Override
	public boolean include( IGsTreeWalk treeWalk ) throws GsException
	{
		final String path = treeWalk.getPath();
		for( String pathToVisit : pathsToVisitRecursively )
		{
			// The isAncestor test in both argument orders accepts both the entries leading to a
			// listed path and those lying under it.
			if( GsPathUtil.isAncestor( path, pathToVisit, false ) || GsPathUtil.isAncestor( pathToVisit, path, false ) )
				return true;
		}
		for( String pathToVisit : pathToVisitNotRecursively )
		{
			if( GsPathUtil.isAncestor( path, pathToVisit, false ) )
				return true;
		}
		// Checked only when no listed path matched; property comparison comes last, as the most
		// expensive test.
		if( ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED.include( treeWalk ) )
			return true;
		return arePropertiesChanged( treeWalk );
	}

	@Override
	public boolean enterIntoSubTree( IGsTreeWalk treeWalk )
	{
		// Forced paths do not change descent, so a listed path is reached only if the default
		// filter enters the directories leading to it.
		return ANY_DIFF_OR_EMPTY_NOT_ENTER_DELETED.enterIntoSubTree( treeWalk );
	}

	private boolean arePropertiesChanged( IGsTreeWalk treeWalk ) throws GsException
	{
		// Compares tree 0 against tree 1, so the walk must hold at least two trees.
		final IGsTreeWalkElement oldElement = treeWalk.get( 0 );
		final IGsTreeWalkElement newElement = treeWalk.get( 1 );
		final Map<String, SVNPropertyValue> oldProperties = oldElement.getQuickProperties();
		final Map<String, SVNPropertyValue> newProperties = newElement.getQuickProperties();
		// compareTo yields the properties that differ between the two sets, so any non-empty
		// result counts as a change, whether a property was added, removed or altered.
		return SVNProperties.wrap( oldProperties ).compareTo( SVNProperties.wrap( newProperties ) ).size() != 0;
	}
}
