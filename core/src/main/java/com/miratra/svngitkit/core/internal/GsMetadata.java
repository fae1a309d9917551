/*
 * Reads and writes the per-remote metadata file of a repository area through a JGit file-based
 * config. Per-remote values such as the repository root, UUID and branch or tag high-water
 * revisions live in one section named by the repository configuration, with the remote id's string
 * form as the subsection. The constructor only binds the file, so callers must call load() before
 * reads reflect its contents and save() to persist changes. The generic getters and setters also
 * reach any other section of the same file.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

public class GsMetadata {

	/**
	 * Its toString() is the subsection key for every per-remote value, so two remotes with equal
	 * strings share one subsection.
	 */
	private final GsSvnRemoteId remoteId;
	private final FileBasedConfig config;
	private final String sectionName;

	public GsMetadata(GsRepository repository, GsSvnRemoteId remoteId) {
		File metadataFile = repository.getRepositoryArea().getMetadataFile();
		// Nothing is read here; until load() or fromText() runs, every getter sees an empty config
		// and returns null or its default.
		config = new FileBasedConfig(metadataFile, repository.getGitRepository().getFS());
		this.remoteId = remoteId;
		sectionName = repository.getRepositoryConfiguration().getBasicRemoteSectionName();
	}

	public GsSvnUrl getReposRoot() throws GsException {
		String urlString = getValue("reposRoot");
		// A missing key means no root is recorded, so null is returned rather than parsing an
		// empty URL.
		if (urlString == null) {
			return null;
		}

		return GsSvnUrl.parseURIEncoded(urlString);
	}

	public void setReposRoot(GsSvnUrl reposRoot) {
		setValue("reposRoot", reposRoot.toString());
	}

	public String getUuid() {
		return getValue("uuid");
	}

	public void setUuid(String uuid) {
		setValue("uuid", uuid);
	}

	public long getBranchesMaxRev() {
		// -1 marks "never recorded": with branches-maxRev = 42 in the remote's subsection this
		// returns 42, with no entry it returns -1.
		return getLong("branches-maxRev", -1);
	}

	public void setBranchesMaxRev(long branchesMaxRev) {
		setLong("branches-maxRev", branchesMaxRev);
	}

	public long getTagsMaxRev() {
		return getLong("tags-maxRev", -1);
	}

	public void setTagsMaxRev(long tagsMaxRev) {
		setLong("tags-maxRev", tagsMaxRev);
	}

	public Set<String> getSections() {
		return config.getSections();
	}

	public void unsetUuid() {
		unset("uuid");
	}

	public void unsetReposRoot() {
		unset("reposRoot");
	}

	public void setLong(String name, long value) {
		config.setLong(sectionName, remoteId.toString(), name, value);
	}

	public long getLong(String name, long defaultValue) {
		return getLong(sectionName, remoteId.toString(), name, defaultValue);
	}

	public void setValue(String name, String value) {
		config.setString(sectionName, remoteId.toString(), name, value);
	}

	public String getValue(String name) {
		return getString(sectionName, remoteId.toString(), name);
	}

	/*
	 * Basic getter operations with default values
	 */

	public long getLong(String section, String subsection, String name, long defaultValue) {
		try {
			return config.getLong(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String section, String name, boolean defaultValue) {
		try {
			return config.getBoolean(section, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String section, String subsection, String name, boolean defaultValue) {
		try {
			return config.getBoolean(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/*
	 * Basic getter operations
	 */

	public String getString(String section, String subsection, String name) {
		return config.getString(section, subsection, name);
	}

	public String[] getStringList(String section, String subsection, String name) {
		return config.getStringList(section, subsection, name);
	}

	public Set<String> getSubsections(String section) {
		return config.getSubsections(section);
	}

	public Set<String> getNames(String section) {
		return config.getNames(section);
	}

	public Set<String> getNames(String section, String subsection) {
		return config.getNames(section, subsection);
	}

	/*
	 * Basic setter operations
	 */

	public void unset(String section, String subsection, String name) {
		config.unset(section, subsection, name);
	}

	public void unsetSection(String section, String subsection) {
		config.unsetSection(section, subsection);
	}

	/*
	 * Text serialization
	 */

	public String toText() {
		return config.toText();
	}

	/**
	 * Replaces the in-memory contents with the parsed text without touching the file; only save()
	 * writes it out.
	 */
	public void fromText(String text) throws ConfigInvalidException {
		config.fromText(text);
	}

	public void load() throws IOException, ConfigInvalidException {
		config.load();
	}

	/**
	 * IOException is wrapped into GsException so callers deal with one checked exception type.
	 */
	public void save() throws GsException {
		try {
			config.save();
		} catch (IOException e) {
			throw GsException.wrap(e);
		}
	}

	/**
	 * Private shortcut that removes one key from this remote's subsection; the public
	 * three-argument unset can target any section.
	 */
	private void unset(String name) {
		unset(sectionName, remoteId.toString(), name);
	}
}
