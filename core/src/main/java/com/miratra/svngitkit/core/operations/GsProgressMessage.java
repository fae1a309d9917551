/*
 * Progress text templates for SVN commit and fetch steps, each a MessageFormat pattern with at
 * most one placeholder, {0}, which is filled with a path. No equals is defined, so messages
 * compare by identity, and constants with the same text, such as COMMIT_CHANGE_DIRPROP and
 * COMMIT_CHANGE_FILEPROP, stay distinct objects.
 */
package com.miratra.svngitkit.core.operations;

import java.text.MessageFormat;

public class GsProgressMessage {

	public static final GsProgressMessage COMMIT_OPEN_DIR = new GsProgressMessage("Opening directory {0}");
	public static final GsProgressMessage COMMIT_CHANGE_DIRPROP = new GsProgressMessage("Sending properties for {0}");
	public static final GsProgressMessage COMMIT_OPEN_FILE = new GsProgressMessage("Opening file {0}");
	public static final GsProgressMessage COMMIT_CHANGE_FILEPROP = new GsProgressMessage("Sending properties for {0}");
	public static final GsProgressMessage COMMIT_ADD_DIR = new GsProgressMessage("Adding directory {0}");
	public static final GsProgressMessage COMMIT_DELETE_DIR = new GsProgressMessage("Deleting directory {0}");
	public static final GsProgressMessage COMMIT_DELETE_FILE = new GsProgressMessage("Deleting file {0}");
	public static final GsProgressMessage COMMIT_ADD_FILE = new GsProgressMessage("Adding file {0}");
	public static final GsProgressMessage COMMIT_SEND_DELTA = new GsProgressMessage("Sending delta for {0}");
	/**
	 * Has no placeholder, so getText returns this text unchanged for any path.
	 */
	public static final GsProgressMessage COMMIT_REV_COMMITTED = new GsProgressMessage("Revision committed");

	public static final GsProgressMessage FETCH_DELETE = new GsProgressMessage("{0} deleted");
	public static final GsProgressMessage FETCH_ADD_DIR = new GsProgressMessage("Adding directory {0}");
	public static final GsProgressMessage FETCH_OPEN_DIR = new GsProgressMessage("Opening directory {0}");
	public static final GsProgressMessage FETCH_ADD_FILE = new GsProgressMessage("Adding file {0}");
	public static final GsProgressMessage FETCH_OPEN_FILE = new GsProgressMessage("Opening file {0}");
	public static final GsProgressMessage FETCH_CHANGE_FILEPROP = new GsProgressMessage("Changing properties of {0}");
	public static final GsProgressMessage FETCH_CHANGE_DIRPROP = new GsProgressMessage("Changing properties of {0}");
	public static final GsProgressMessage FETCH_APPLY_DELTA = new GsProgressMessage("Receiving delta for {0}");

	private final String message;

	/**
	 * Protected, so subclasses can add messages; the text is used as a MessageFormat pattern, in
	 * which a single quote would start quoted text.
	 */
	protected GsProgressMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Returns the pattern with {0} left in place; getText gives the filled-in form.
		return message;
	}

	public String getText(String path) {
		// Builds a new MessageFormat on each call. The path is an argument, not part of the
		// pattern, so braces in it print as they are, and a null path prints as "null". Example:
		// FETCH_ADD_FILE.getText("a/b.txt") gives "Adding file a/b.txt".
		return new MessageFormat(message).format(new Object[] {path});
	}
}
