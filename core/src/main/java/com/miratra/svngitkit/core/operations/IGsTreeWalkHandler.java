/*
 * Receives callbacks as the walk visits each node: enter before the node's subtree and leave after
 * it, so a handler can pair setup with teardown around a subtree. DUMMY ignores both.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface IGsTreeWalkHandler
{
	IGsTreeWalkHandler DUMMY = new IGsTreeWalkHandler() {
		@Override
		public void enter(IGsTreeWalk treeWalk) {
		}

		@Override
		public void leave(IGsTreeWalk treeWalk) {
		}
	};

	/**
	 * enter the node
	 */
	void enter(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException;

	/**
	 * leave the node, subNodes also have been walked
	 */
	void leave(IGsTreeWalk treeWalk) throws GsException, IOException, SVNException;
}
