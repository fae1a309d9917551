/*
 * Keeps the repository's extra settings in a JGit Config held in memory and stored in one file.
 * load() replaces the in-memory Config with the file's parsed text, and save() writes it back.
 * Every other accessor reads or changes only the in-memory copy. Typed helpers group keys under
 * fixed sections: core flags from init parameters, a "detached" section for a detached fetch,
 * per-branch tracking under "branch", per-remote options under "svn-remote-settings", and format
 * and path data under "misc". load() must run before any accessor, because the Config field is
 * created only there, and most setters persist nothing until save() is called.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.eol.GsEolUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsDetachedState;
import com.miratra.svngitkit.core.operations.GsFetchParameters;
import com.miratra.svngitkit.core.operations.GsInitParameters;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsAdditionalConfig implements IGsConfig {
  private static final String CORE = "core";
  /**
   * Doubles as the marker that hasActiveDetachedFetch looks for, so writing any key under this
   * section makes a detached fetch look active.
   */
  private static final String DETACHED = "detached";

  private final File configFile;
  /**
   * Null until the first load(), and replaced by a new instance on every later load(); all reads
   * and writes go through whichever instance is current.
   */
  private Config config;

  public GsAdditionalConfig(final @NotNull File configFile, final GsRepository repository) {
    this.configFile = configFile;
  }

  public File getFile() {
    return configFile;
  }

  @Override
  public Set<String> getSections() {
    return config.getSections();
  }

  @Override
  public void load() throws GsException {
    // Starting from a fresh Config means any set calls not yet saved are dropped, and keys removed
    // from the file since the last load disappear from memory.
    this.config = new Config();

    FileReader fileReader = null;
    try {
      fileReader = new FileReader(this.configFile);
      final StringBuilder buf = new StringBuilder();
      final char[] arr = new char[8 * 1024];
      int numChars;
      // Reads 8 KB chunks until read returns -1 at end of stream; the whole file is collected
      // first because fromText parses a single string.
      while ((numChars = fileReader.read(arr, 0, arr.length)) > 0) {
        buf.append(arr, 0, numChars);
      }
      final String configString = buf.toString();
      this.config.fromText(configString);
    } catch (final FileNotFoundException exception) {
      // Config has not been saved yet, ignore
    } catch (final IOException exception) {
      // Reached for read errors other than a missing file; FileNotFoundException is a subclass and
      // is caught just above, which leaves an empty Config rather than failing.
      throw GsException.wrap(exception);
    } catch (final ConfigInvalidException exception) {
      throw GsException.wrap(exception);
    } finally {
      GsFileUtil.close(fileReader);
    }
  }

  @Override
  public void save() throws GsException {
    FileWriter fileWriter = null;
    try {
      // The text is built before the FileWriter is created; creating it truncates the file, so
      // building the text first means an exception here happens before the file on disk is
      // touched.
      final String configString = this.config.toText();
      // The parent directory is created first because FileWriter does not create missing
      // directories.
      GsFileUtil.mkdirs(this.configFile.getParentFile());
      fileWriter = new FileWriter(this.configFile);
      fileWriter.write(configString);
    } catch (final IOException exception) {
      throw GsException.wrap(exception);
    } finally {
      GsFileUtil.close(fileWriter);
    }
  }

  @Override
  public int getInt(final String section, final String name, final int defaultValue) {
    try {
      // JGit throws when a value cannot be read as an int, for example "abc"; the catch turns any
      // exception into defaultValue, so a malformed entry reads the same as a missing one.
      return this.config.getInt(section, name, defaultValue);
    } catch (final Exception exception) {
      return defaultValue;
    }
  }

  @Override
  public int getInt(final String section, final String subsection, final String name, final int defaultValue) {
    try {
      return this.config.getInt(section, subsection, name, defaultValue);
    } catch (final Exception exception) {
      return defaultValue;
    }
  }

  @Override
  public long getLong(final String section, @Nullable final String subsection, final String name, final long defaultValue) {
    // Same fallback as getInt: an unparsable value yields defaultValue instead of an exception.
    try {
      return this.config.getLong(section, subsection, name, defaultValue);
    } catch (final Exception exception) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(final String section, final String name, final boolean defaultValue) {
    // A value JGit cannot read as a boolean falls back to defaultValue, the same as a missing key.
    try {
      return this.config.getBoolean(section, name, defaultValue);
    } catch (final Exception exception) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(final String section, @Nullable final String subsection, final String name, final boolean defaultValue) {
    try {
      return this.config.getBoolean(section, subsection, name, defaultValue);
    } catch (final Exception exception) {
      return defaultValue;
    }
  }

  @Nullable
  @Override
  public String getString(final String section, @Nullable final String subsection, final String name) {
    // Unlike the numeric getters there is no catch; JGit returns null when the key is absent,
    // which the typed getters below rely on.
    return this.config.getString(section, subsection, name);
  }

  @Override
  public Set<String> getSubsections(final String section) {
    return this.config.getSubsections(section);
  }

  @Override
  public void setInt(final String section, @Nullable final String subsection, final String name, final int value) {
    // Changes only the in-memory Config; the value reaches the file on the next save().
    this.config.setInt(section, subsection, name, value);
  }

  @Override
  public void setLong(final String section, @Nullable final String subsection, final String name, final long value) {
    this.config.setLong(section, subsection, name, value);
  }

  @Override
  public void setBoolean(final String section, @Nullable final String subsection, final String name, final boolean value) {
    this.config.setBoolean(section, subsection, name, value);
  }

  @Override
  public void setString(final String section, @Nullable final String subsection, final String name, final String value) {
    this.config.setString(section, subsection, name, value);
  }

  @Override
  public void unset(final String section, final String subsection, final String name) {
    this.config.unset(section, subsection, name);
  }

  @Override
  public void unsetSection(final String section, @Nullable final String subsection) {
    this.config.unsetSection(section, subsection);
  }

  @Override
  public void setStringList(final String section, final String subsection, final String name, final List<String> values) {
    this.config.setStringList(section, subsection, name, values);
  }

  @NotNull
  @Override
  public String[] getStringList(final String section, final String subsection, final String name) {
    // JGit returns an empty array rather than null when the key is absent, so the list getters
    // below never see null.
    return this.config.getStringList(section, subsection, name);
  }

  @Override
  public String toText() {
    return this.config.toText();
  }

  @Override
  public void fromText(final String text) throws ConfigInvalidException {
    this.config.fromText(text);
  }

  @Override
  public String toString() {
    // Gives the same text save() would write, so printing the object shows the file as it would be
    // saved.
    return this.config.toText();
  }

  public void setInitParameters(@NotNull final GsInitParameters initParameters) {
    // Writes the six keys that getInitParameters reads back; nothing is persisted until save() is
    // called.
    setBoolean(CORE, null, "processExternals", initParameters.isProcessExternals());
    setBoolean(CORE, null, "processIgnores", initParameters.isProcessIgnores());
    setBoolean(CORE, null, "processEols", initParameters.isProcessEols());
    setBoolean(CORE, null, "processTags", initParameters.isProcessTags());
    setBoolean(CORE, null, "processOtherProperties", initParameters.isProcessOtherProperties());
    setInt(CORE, null, "gitSvnAttributesThreshold", initParameters.getGitSvnAttributesThreshold());
  }

  public boolean isProcessExternals() {
    return getBoolean(CORE, null, "processExternals", false);
  }

  public boolean isProcessIgnores() {
    return getBoolean(CORE, null, "processIgnores", false);
  }

  public GsInitParameters getInitParameters() {
    // Rebuilds the parameters from the stored keys; on a fresh config every flag reads false and
    // the threshold comes from GsInitParameters.DEFAULT.
    return new GsInitParameters(isProcessExternals(), isProcessIgnores(), isProcessEols(), isProcessTags(), isProcessOtherProperties(), getGitSvnAttributesThreshold());
  }

  public boolean isProcessEols() {
    return getBoolean(CORE, null, "processEols", false);
  }

  public boolean isProcessTags() {
    return getBoolean(CORE, null, "processTags", false);
  }

  public boolean isProcessOtherProperties() {
    return getBoolean(CORE, null, "processOtherProperties", false);
  }

  public int getGitSvnAttributesThreshold() {
    return getInt(CORE, null, "gitSvnAttributesThreshold", GsInitParameters.DEFAULT.getGitSvnAttributesThreshold());
  }

  public boolean hasActiveDetachedFetch() {
    // Any key in the detached section makes this true, whatever its value; unsetDetached removes
    // the section and turns it back to false.
    final Set<String> sections = getSections();
    return sections.contains(DETACHED);
  }

  public void setDetachedCommitId(final @NotNull GsObjectId commitId) {
    setString(DETACHED, null, "detachedCommit", commitId.toString());
  }

  public void setDetachedState(final @NotNull GsDetachedState state) {
    setString(DETACHED, null, "detachedState", state.toString());
  }

  @Nullable
  public GsSvnRemoteId getDetachedRemoteId() {
    final String remoteIdString = getString(DETACHED, null, "detachedRemote");
    return remoteIdString == null ? null : new GsSvnRemoteId(remoteIdString);
  }

  public long getDetachedRevision() {
    // -1 means no detached revision has been recorded.
    return getLong(DETACHED, null, "detachedRevision", -1);
  }

  @Nullable
  public GsDetachedState getDetachedState() {
    final String stateString = getString(DETACHED, null, "detachedState");
    // Null when no state has been written; otherwise the stored string is parsed by
    // GsDetachedState.fromString.
    return stateString == null ? null : GsDetachedState.fromString(stateString);
  }

  @Nullable
  public GsObjectId getDetachedCommitId() throws GsFormatException {
    final String idString = getString(DETACHED, null, "detachedCommit");
    if (idString == null) {
      return null;
    }
    return GsObjectId.fromString(idString);
  }

  public Collection<GsRef> getTrackingBranches() {
    // Lists every subsection of "branch", whether or not it still has a tracks key; resetTracking
    // removes subsections left empty so that cleared branches drop out of this list.
    final Set<String> subsections = getSubsections("branch");
    final Collection<GsRef> refs = new ArrayList<>();
    for (final String subsection : subsections) {
      refs.add(GsRef.forShortName(subsection));
    }
    return refs;
  }

  public Set<String> getNames(final String section, final String subsection) {
    return config.getNames(section, subsection);
  }

  public long getMinimalRevision(final @NotNull GsSvnRemoteId svnRemoteId) {
    // The remote id string is the subsection name, so each remote keeps its own settings; -1 is
    // returned when no minimal revision is set for that remote.
    return getLong("svn-remote-settings", svnRemoteId.toString(), "minimalRevision", -1);
  }

  public void setMinimalRevision(final @NotNull GsSvnRemoteId svnRemoteId, final long minimalRevision) {
    setLong("svn-remote-settings", svnRemoteId.toString(), "minimalRevision", minimalRevision);
  }

  public void unsetDetached() {
    unsetSection(DETACHED, null);
  }

  public void setDetachedBranchRevision(final @NotNull GsSvnRemoteId remoteId, final @NotNull GsBranchBinding detachedBranch, final long revision) {
    // Writes the three keys read back by getDetachedBranch, getDetachedRemoteId and
    // getDetachedRevision.
    setString(DETACHED, null, "detachedBranch", detachedBranch.toString());
    setString(DETACHED, null, "detachedRemote", remoteId.toString());
    setLong(DETACHED, null, "detachedRevision", revision);
  }

  public void saveDetachedFetchParameters(final GsFetchParameters fetchParameters) {
    // The fetch parameters write their own keys into the same detached section, so unsetDetached
    // clears them along with the rest.
    fetchParameters.save(config, DETACHED, null);
  }

  public GsFetchParameters loadDetachedFetchParameters(final GsFetchParameters fetchParameters) throws GsFormatException {
    // Fills the passed object in place from the detached section and returns that same object.
    fetchParameters.load(config, DETACHED, null);
    return fetchParameters;
  }

  @Nullable
  public GsBranchBinding getDetachedBranch(@NotNull final GsSvnRemoteId remoteId) throws GsFormatException {
    return GsBranchBinding.fromString(getString(DETACHED, null, "detachedBranch"));
  }

  public String toString(final boolean crlf) {
    final String configString = toString();
    return crlf ? GsEolUtil.lfToCrlf(configString) : configString;
  }

  public void setTrackingBranch(final GsRef branch, @NotNull final GsSvnRemoteId remoteId, final GsRef remoteTracksRef) throws GsException {
    final String shortBranchName = branch.getShortName();
    // Both keys go into the branch subsection named by the ref's short name, and save() follows at
    // once, unlike the plain setters.
    setString("branch", shortBranchName, "tracks", remoteTracksRef.getName());
    setString("branch", shortBranchName, "remote", remoteId.toString());
    save();
  }

  public void resetAllTrackingBranches(@NotNull GsRef remoteTracksRef) throws GsException {
    final String tracksRefName = remoteTracksRef.getName();
    final Set<String> localTrackingBranches = getSubsections("branch");
    for (final String branch : localTrackingBranches) {
      final String remoteTracksBranch = getString("branch", branch, "tracks");
      // Matches on the full ref name; a branch without a tracks key yields null here and is left
      // alone.
      if (tracksRefName.equals(remoteTracksBranch)) {
        resetTracking(branch);
      }
    }
    // Saves once after every matching branch has been reset, not once per branch.
    save();
  }

  public void resetTrackingBranch(final GsRef branch) throws GsException {
    final String shortBranchName = branch.getShortName();
    resetTracking(shortBranchName);
    save();
  }

  @Nullable
  public GsSvnRemoteId getTrackingRemote(final GsRef refToTrack) throws GsException {
    // Rereads the file first, so the answer reflects what is on disk; any set calls not yet saved
    // are lost when load() replaces the Config.
    load();
    final String remoteIdString = getString("branch", refToTrack.getShortName(), "remote");
    if (remoteIdString == null) {
      return null;
    }
    return new GsSvnRemoteId(remoteIdString);
  }


  @Nullable
  public GsRef getTrackingBranch(final GsRef refToTrack) throws GsException {
    // Also reloads first, with the same loss of unsaved in-memory changes.
    load();
    final String branchName = getString("branch", refToTrack.getShortName(), "tracks");
    if (branchName == null) {
      return null;
    }
    return GsRef.forName(branchName);
  }

  public boolean isSnapshot(final GsSvnRemoteId svnRemoteId) {
    return getBoolean("svn-remote-settings", svnRemoteId.toString(), "snapshot", false);
  }

  public void setSnapshot(final GsSvnRemoteId svnRemoteId, final boolean snapshot) {
    setBoolean("svn-remote-settings", svnRemoteId.toString(), "snapshot", snapshot);
  }

  public List<String> getSkipPatterns(final GsSvnRemoteId svnRemoteId) {
    // Arrays.asList gives a fixed-size list over the array; it is empty when the key is absent,
    // and adding to it throws UnsupportedOperationException.
    return Arrays.asList(getStringList("svn-remote-settings", svnRemoteId.toString(), "skip"));
  }

  public void setSkipPatterns(final GsSvnRemoteId svnRemoteId, final List<String> skipPatterns) {
    // Stores one value per list element under the same key; the three list getters read them back
    // in order.
    setStringList("svn-remote-settings", svnRemoteId.toString(), "skip", skipPatterns);
  }

  public List<String> getIncludePaths(final GsSvnRemoteId svnRemoteId) {
    return Arrays.asList(getStringList("svn-remote-settings", svnRemoteId.toString(), "includePath"));
  }

  public void setIncludePaths(final GsSvnRemoteId svnRemoteId, final List<String> includePaths) {
    setStringList("svn-remote-settings", svnRemoteId.toString(), "includePath", includePaths);
  }

  public List<String> getExcludePaths(final GsSvnRemoteId svnRemoteId) {
    return Arrays.asList(getStringList("svn-remote-settings", svnRemoteId.toString(), "excludePath"));
  }

  public void setExcludePaths(final GsSvnRemoteId svnRemoteId, final List<String> excludePaths) {
    setStringList("svn-remote-settings", svnRemoteId.toString(), "excludePath", excludePaths);
  }

  public String getProgramCreationVersion() {
    return getString("misc", null, "program-creation-version");
  }

  public void setProgramCreationVersion(final String programCreationVersion) {
    setString("misc", null, "program-creation-version", programCreationVersion);
  }

  public int getSmartGitFormat() {
    return getInt("misc", null, "smartgitFormat", 0);
  }

  public void setSmartGitFormat(final int format) {
    setInt("misc", null, "smartgitFormat", format);
  }

  public int getSubGitFormat() {
    return getInt("misc", null, "subgitFormat", 0);
  }

  public void setSubGitFormat(final int format) {
    setInt("misc", null, "subgitFormat", format);
  }

  public String getGitPath() {
    return getString("misc", null, "gitPath");
  }

  public void setGitPath(final String gitPath) {
    setString("misc", null, "gitPath", gitPath);
  }

  private void resetTracking(final String shortBranchName) {
    unset("branch", shortBranchName, "tracks");
    unset("branch", shortBranchName, "remote");
    // Only the tracks and remote keys are removed; the subsection is dropped when nothing else
    // remains. For example, a branch with just those two keys disappears from getTrackingBranches,
    // while a branch that also has another key keeps its subsection.
    final Set<String> names = getNames("branch", shortBranchName);
    if (names == null || names.size() == 0) {
      unsetSection("branch", shortBranchName);
    }
  }
}
