/*
 * A mutable cursor over a Git tree under construction. root fixes the branch and revision, enter
 * and leave calls move the current position into and out of subtrees and files, and the content,
 * id, property and delete calls act at that position. Calls must nest properly, because
 * leaveSubTree and leaveFile name no target.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsTreeWalkElement;

import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface IGsTreeState {
	/**
	 * GsTreeContentsEditor passes created=true for added directories and false for opened ones,
	 * with dummy=false in both cases.
	 */
	void enterSubTree(String name, boolean dummy, boolean created) throws IOException, GsException;
	void leaveSubTree() throws IOException, GsException;

	/**
	 * In GsTreeContentsEditor, exists and created are false and true for added files, and true and
	 * false for opened ones.
	 */
	void enterFile(String name, boolean exists, boolean created) throws IOException, GsException;
	void leaveFile() throws IOException, GsException;

	void deleteEntry(String name) throws IOException, GsException;

	void setId(GsObjectId id) throws IOException, GsException;
	void setElement(IGsTreeWalkElement element) throws GsException;
	GsObjectId getId() throws IOException, GsException;

	void writeTree() throws IOException, GsException;

	void writeFile(byte[] buffer, int offset, int length) throws IOException, GsException;
	void writeFile(InputStream buffer, long count) throws IOException, GsException;

	void setExecutable(boolean value) throws IOException;

	boolean isRoot() throws IOException;
	boolean isFile() throws GsException;

	void logUnhandledProperty(boolean file, String name, String value, String owner) throws GsException;

	/**
	 * copyFromRevision is -1 whenever copyFromPath is null, as GsTreeContentsEditor ensures.
	 */
	void root(GsBranchBinding bindings, long targetRevision, String copyFromPath, long copyFromRevision) throws GsException;

	void changeFilePropertyValue(String propertyName, SVNPropertyValue propertyValue) throws GsException;

	void changeDirPropertyValue(String name, SVNPropertyValue value) throws GsException;

	void setAutoProps(GsAutoProps autoProps);

	void setFirstFetchFlag(boolean firstFetch);

	void dispose() throws GsException;

	void fireContentsChanged() throws GsException;

	GsInputStreamInfo openInputStream() throws GsException;

}
