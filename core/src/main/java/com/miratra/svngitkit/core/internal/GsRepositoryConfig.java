/*
 * Adapts a JGit StoredConfig to the IGsConfig interface, mostly by direct delegation. load and
 * save turn JGit's IOException and ConfigInvalidException into GsException. The int, long and
 * boolean getters swallow any exception and return the caller's default, so a malformed value
 * reads like an absent one. Setters and unset change only the in-memory config until save is
 * called, and two extra accessors manage the svn.pathnameencoding key.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.Nullable;

public class GsRepositoryConfig implements IGsConfig {

	/**
	 * The wrapped config holds all state; every read and write goes through it, so any other
	 * holder of the same StoredConfig sees the same in-memory values.
	 */
	private final StoredConfig config;

	public GsRepositoryConfig(StoredConfig config) throws GsException {
		this.config = config;
	}

	@Override
	public File getFile() {
		// Only file-backed configs have a location; any other StoredConfig yields null, which
		// GsRepositoryConfiguration.loadRemoteSections uses to decide whether a format error can
		// name a file.
		if (config instanceof FileBasedConfig) {
			return ((FileBasedConfig) config).getFile();
		} else {
			return null;
		}
	}

	@Override
	public void load() throws GsException {
		try {
			// Both JGit failure types are wrapped the same way, so callers only handle
			// GsException.
			config.load();
		} catch (IOException ioe) {
			throw GsException.wrap(ioe);
		} catch (ConfigInvalidException cie) {
			throw GsException.wrap(cie);
		}
	}

	@Override
	public void save() throws GsException {
		try {
			config.save();
		} catch (IOException ioe) {
			throw GsException.wrap(ioe);
		}
	}

	@Override
	public int getInt(String section, String name, int defaultValue) {
		try {
			// Example: a stored value 'abc' cannot be parsed as an int, so defaultValue comes back
			// instead of an exception; the other numeric and boolean getters below behave the
			// same.
			return config.getInt(section, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public int getInt(String section, String subsection, String name, int defaultValue) {
		try {
			return config.getInt(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public long getLong(String section, String subsection, String name, long defaultValue) {
		try {
			return config.getLong(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public boolean getBoolean(String section, String name, boolean defaultValue) {
		try {
			return config.getBoolean(section, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public boolean getBoolean(String section, String subsection, String name, boolean defaultValue) {
		try {
			return config.getBoolean(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public String getString(String section, String subsection, String name) {
		// Unlike the typed getters, string reads are not guarded and return whatever JGit returns,
		// null for a missing key.
		return config.getString(section, subsection, name);
	}

	@Override
	public Set<String> getSubsections(String section) {
		return config.getSubsections(section);
	}

	@Override
	public Set<String> getSections() {
		return config.getSections();
	}

	@Override
	public void setInt(String section, String subsection, String name, int value) {
		config.setInt(section, subsection, name, value);
	}

	@Override
	public void setLong(String section, String subsection, String name, long value) {
		config.setLong(section, subsection, name, value);
	}

	@Override
	public void setBoolean(String section, String subsection, String name, boolean value) {
		config.setBoolean(section, subsection, name, value);
	}

	@Override
	public void setString(String section, String subsection, String name, String value) {
		config.setString(section, subsection, name, value);
	}

	@Override
	public void setStringList(String section, String subsection, String name, List<String> values) {
		config.setStringList(section, subsection, name, values);
	}

	@Override
	public String[] getStringList(String section, String subsection, String name) {
		return config.getStringList(section, subsection, name);
	}

	@Override
	public void unset(String section, String subsection, String name) {
		config.unset(section, subsection, name);
	}

	@Override
	public void unsetSection(String section, String subsection) {
		config.unsetSection(section, subsection);
	}

	@Override
	public String toText() {
		return config.toText();
	}

	@Override
	public void fromText(String text) throws ConfigInvalidException {
		config.fromText(text);
	}

	@Override
	public String toString() {
		return config.toString();
	}

	/*
	 * From here goes code which is not related to JGit API.
	 */

	@Nullable
	public String getSvnPathNameEncoding() {
		return getString("svn", null, "pathnameencoding");
	}

	public void setSvnPathNameEncoding(@Nullable String encoding) {
		// A null encoding removes the key rather than storing an empty value; either way the
		// change reaches disk only through save().
		if (encoding == null) {
			unset("svn", null, "pathnameencoding");
		} else {
			setString("svn", null, "pathnameencoding", encoding);
		}
	}
}
