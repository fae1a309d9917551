/*
 * Abstracts a Git-style configuration whose keys are a section, an optional subsection and a name.
 * It has typed getters that take defaults, setters, removal, and conversion to and from text. load
 * and save move the contents between memory and a backing file, which getFile may report as null.
 * Parse errors surface as JGit's ConfigInvalidException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.jetbrains.annotations.Nullable;

public interface IGsConfig {

	void load() throws IOException, ConfigInvalidException, GsException;

	void save() throws IOException, GsException;

	@Nullable
	File getFile();

	/**
	 * These overloads address a key with no subsection.
	 */
	int getInt(String section, String name, int defaultValue);

	int getInt(String section, String subsection, String name, int defaultValue);

	long getLong(String section, String subsection, String name, long defaultValue);

	boolean getBoolean(String section, String name, boolean defaultValue);

	boolean getBoolean(String section, String subsection, String name, boolean defaultValue);

	String getString(String section, String subsection, String name);

	Set<String> getSubsections(String section);

	Set<String> getSections();

	void setInt(String section, String subsection, String name, int value);

	void setLong(String section, String subsection, String name, long value);

	void setBoolean(String section, String subsection, String name, boolean value);

	void setString(String section, String subsection, String name, String value);

	/**
	 * Stores several values under one key, which getStringList reads back as an array.
	 */
	void setStringList(String section, String subsection, String name, List<String> values);

	String[] getStringList(String section, String subsection, String name);

	void unset(String section, String subsection, String name);

	void unsetSection(String section, String subsection);

	String toText();

	void fromText(String text) throws ConfigInvalidException;

}
