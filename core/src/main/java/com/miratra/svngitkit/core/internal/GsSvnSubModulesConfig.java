/*
 * Keeps an ordered list of svn submodule entries and converts it to and from git-config text, with
 * one "submodule" subsection per entry. Loading parses the text with JGit's Config, checks the
 * required keys, strips the slash escape from some values and builds each entry through
 * GsSvnSubModuleDataBuilder. Writing does the reverse, naming each subsection after the escaped
 * path, and toText then rebuilds the config with sorted subsections and keys in a fixed order.
 * Conversion to and from bytes passes each run of text between tab, CR and LF through the
 * repository's path encoder and copies those three characters unchanged. Every load replaces all
 * entries held before it.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.encoding.IGsPathEncoder;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsSvnSubModulesConfig implements Iterable<GsSvnSubModuleData> {

  /**
   * Section name shared by every entry; each entry is a subsection under it.
   */
  private static final String SUBMODULE_SECTION = "submodule";
  /**
   * The array contains the known names in the order used by
   * {@link com.miratra.svngitkit.core.internal.GsSvnSubModulesConfig.NameComparator#compare(String, String)}.
   */
  private static final String[] SUPPORTED_NAMES_SORTED = {
      "path",
      "owner",
      "url",
      "revision",
      "branch",
      "fetch",
      "branches",
      "tags",
      "remote",
      "type"
  };

  /**
   * Entries in the order they were added or loaded; write emits them in this order, but toText
   * sorts subsections by name, so the text order can differ.
   */
  private final List<GsSvnSubModuleData> svnSubModulesData = new ArrayList<>();

  @Override
  public Iterator<GsSvnSubModuleData> iterator() {
    return svnSubModulesData.iterator();
  }

  /**
   * Renders the same text as the file format but never throws: a format error and any other
   * failure each turn into a distinct placeholder string.
   */
  @Override
  public String toString() {
    Config config = new Config();
    try {
      write(config);
    } catch (GsFormatException e) {
      return "<bad format>";
    } catch (GsException e) {
      return "<unable to represent>";
    }
    return toText(config);
  }

  public boolean isEmpty() {
    return svnSubModulesData.size() == 0;
  }

  /**
   * Linear scan returning the first entry whose name matches, or null if none does; after a load
   * the name is the decoded subsection name, which equals the entry's path.
   */
  public GsSvnSubModuleData getData(@NotNull String name) {
    for (GsSvnSubModuleData data : svnSubModulesData) {
      if (name.equals(data.getName())) {
        return data;
      }
    }
    return null;
  }

  /**
   * Builds the text with LF line ends, then swaps each LF for the given line end; on failure the
   * placeholder string is returned unchanged.
   */
  public String toString(String eol) {
    return this.toString().replace("\n", eol);
  }

  /**
   * Invalid config syntax becomes a GsFormatException before any entry is touched; a successful
   * parse then replaces the current entries.
   */
  public void load(String s) throws GsException {
    Config config = new Config();
    try {
      config.fromText(s);
    } catch (ConfigInvalidException e) {
      throw new GsFormatException(e);
    }
    load(config);
  }

  /**
   * Reads the raw bytes and decodes them with the repository's path encoder before parsing, so
   * names and paths in the file use the repository's byte encoding.
   */
  public void load(File svnSubModulesConfig, GsRepository repository) throws GsException {
    byte[] contents = GsFileUtil.readFully(svnSubModulesConfig);
    IGsPathEncoder pathEncoder = repository.getPathEncoder();
    String contentsString = configBytesToString(contents, pathEncoder);
    load(contentsString);
  }

  /**
   * Inverse of the file load: text line ends follow the work tree's EOL setting and text runs are
   * encoded with the repository's path encoder.
   */
  public void write(File svnSubModulesConfig, GsRepository repository) throws GsException {
    byte[] contents = toByteArray(repository.getWorkTreeEol(), repository.getPathEncoder());
    GsFileUtil.writeFileContents(svnSubModulesConfig, contents);
  }

  /**
   * Removes every entry whose owner equals the given one; removing through the iterator avoids a
   * ConcurrentModificationException during the scan.
   */
  public void delete(String owner) {
    Iterator<GsSvnSubModuleData> iterator = svnSubModulesData.iterator();
    while (iterator.hasNext()) {
      GsSvnSubModuleData svnSubModuleData = iterator.next();
      if (svnSubModuleData.getOwner().equals(owner)) {
        iterator.remove();
      }
    }
  }

  /**
   * No duplicate check; because write names subsections by path, two entries with the same path
   * end up in one subsection, where the later entry's values replace the earlier one's.
   */
  public void add(GsSvnSubModuleData svnSubModuleData) {
    svnSubModulesData.add(svnSubModuleData);
  }

  /**
   * The subsection name is the escaped path, e.g. path "lib/x" gives "lib/x" and "/abs" gives
   * "//abs"; load decodes it back into the entry name.
   */
  public String pickSubSectionName(GsSvnSubModuleData data) throws GsException {
    String path = data.getPath();
    return encodeString(path);
  }

  /**
   * Same as the file load, for bytes already in memory.
   */
  public void load(byte[] contents, IGsPathEncoder pathEncoder) throws GsException {
    String configString = configBytesToString(contents, pathEncoder);
    load(configString);
  }

  /**
   * Copies the half-open range [start, end); callers only pass start < end.
   */
  private static byte[] copyOfRange(byte[] srcArray, int start, int end) {
    byte[] array = new byte[end - start];
    System.arraycopy(srcArray, start, array, 0, array.length);
    return array;
  }

  @NotNull
  private String configBytesToString(byte[] contents, IGsPathEncoder pathEncoder) throws GsException {
    StringBuilder stringBuilder = new StringBuilder();

    int previousPosition = 0;
    for (int i = 0; i < contents.length; i++) {
      byte c = contents[i];
      if (c == '\t' || c == '\r' || c == '\n') {
        // Skips empty runs, so adjacent separators such as CR LF cause no decode call.
        if (previousPosition < i) {
          String contentPart = pathEncoder.toSvnEncoding(copyOfRange(contents, previousPosition, i));
          stringBuilder.append(contentPart);
        }
        // The next run starts just after this separator.
        previousPosition = i + 1;
        stringBuilder.append((char) c);
      }
    }

    // Decodes the last run when the bytes do not end with a separator.
    if (previousPosition < contents.length) {
      String contentPart = pathEncoder.toSvnEncoding(copyOfRange(contents, previousPosition, contents.length));
      stringBuilder.append(contentPart);
    }

    return stringBuilder.toString();
  }

  public int size() {
    return svnSubModulesData.size();
  }

  /**
   * Builds the config, renders it in sorted order, switches LF to the requested line end and then
   * encodes; with eol "\r\n" each line ends in CR LF.
   */
  public byte[] toByteArray(String eol, IGsPathEncoder pathEncoder) throws GsException {
    Config config = new Config();
    write(config);
    String configString = toText(config);
    if (!"\n".equals(eol)) {
      configString = configString.replace("\n", eol);
    }
    return encodePreservingTabsAndLFs(pathEncoder, configString);
  }

  private byte[] encodePreservingTabsAndLFs(IGsPathEncoder pathEncoder, String configString) throws GsException {
    // The true flag returns the delimiters as tokens, so tab, CR and LF are written as raw bytes
    // while only the text between them goes through toGitEncoding, mirroring configBytesToString.
    StringTokenizer stringTokenizer = new StringTokenizer(configString, "\t\r\n", true);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    while (stringTokenizer.hasMoreTokens()) {
      String token = stringTokenizer.nextToken();
      if ("\t".equals(token)) {
        byteArrayOutputStream.write('\t');
      } else if ("\n".equals(token)) {
        byteArrayOutputStream.write('\n');
      } else if ("\r".equals(token)) {
        byteArrayOutputStream.write('\r');
      } else {
        try {
          byteArrayOutputStream.write(pathEncoder.toGitEncoding(token));
        } catch (IOException e) {
          throw GsException.wrap(e);
        }
      }
    }

    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Replaces the first entry whose path matches; if none matches, nothing changes and the new data
   * is not added.
   */
  public void updateSvnSubModule(GsSvnSubModuleData newData) {
    String path = newData.getPath();
    for (int i = 0; i < svnSubModulesData.size(); i++) {
      GsSvnSubModuleData svnSubModuleData = svnSubModulesData.get(i);
      if (svnSubModuleData.getPath().equals(path)) {
        svnSubModulesData.set(i, newData);
        return;
      }
    }
  }

  /**
   * An empty value, or one starting with "/", gets one more leading slash, because decodeString
   * strips one leading slash from any value. So "" is written as "/" and "/a" as "//a", and both
   * read back as given. Other values are written unchanged.
   */
  private String encodeString(String s) throws GsException {
    // A null value stays null.
    if (s == null) {
      return null;
    }
    if (s.length() == 0 || s.startsWith("/")) {
      return "/" + s;
    }

    return s;
  }

  /**
   * Strips exactly one leading slash, undoing encodeString: "//a" gives "/a", "/" gives "", and
   * "a" stays "a".
   */
  private String decodeString(String s) throws GsException {
    if (s == null) {
      return null;
    }
    if (s.startsWith("/")) {
      return s.substring(1);
    }

    return s;
  }

  private void close(Closeable fileWriter) {
    if (fileWriter != null) {
      try {
        fileWriter.close();
      } catch (IOException e) {
      }
    }
  }

  private void load(Config config) throws GsException {
    // The list is cleared first, so a load that fails partway leaves only the entries parsed
    // before the bad subsection.
    svnSubModulesData.clear();
    Set<String> subSections = config.getSubsections(SUBMODULE_SECTION);
    try {
      for (final String subSection : subSections) {
        final String owner = decodeString(config.getString(SUBMODULE_SECTION, subSection, "owner"));
        final String path = decodeString(config.getString(SUBMODULE_SECTION, subSection, "path"));
        final String revisionString = config.getString(SUBMODULE_SECTION, subSection, "revision");
        final long revision;
        // A missing revision, or "head" in any letter case, means -1; any other value must parse
        // as a long. "HEAD" gives -1, "123" gives 123, and "abc" gives a GsFormatException.
        try {
          revision = revisionString != null
              && !"head".equalsIgnoreCase(revisionString)
              ? config.getLong(SUBMODULE_SECTION, subSection, "revision", -1)
              : -1;
        } catch (Exception e) {
          throw new GsFormatException(e);
        }
        final String urlString = config.getString(SUBMODULE_SECTION, subSection, "url");
        // Only owner, path, branch and the subsection name are slash-decoded; url, fetch,
        // branches, tags and remote are used as written.
        final String branchString = decodeString(config.getString(SUBMODULE_SECTION, subSection, "branch"));
        final String fetchString = config.getString(SUBMODULE_SECTION, subSection, "fetch");
        final String branchesString = config.getString(SUBMODULE_SECTION, subSection, "branches");
        final String tagsString = config.getString(SUBMODULE_SECTION, subSection, "tags");
        final String remoteIdString = config.getString(SUBMODULE_SECTION, subSection, "remote");
        // Only the exact value "file" marks a file external; "dir", any other value or a missing
        // key means a directory.
        final boolean fileExternal = "file".equals(config.getString(SUBMODULE_SECTION, subSection, "type"));

        // Path and url are required, and a branch is only allowed together with a fetch layout.
        checkMandatory(subSection, path, urlString, branchString, fetchString);

        GsSvnSubModuleUrl svnUrl = new GsSvnSubModuleUrl(urlString);
        final String name = subSection;
        GsSvnSubModuleDataBuilder svnSubModuleDataBuilder = GsSvnSubModuleDataBuilder.createEmptyInstance();
        svnSubModuleDataBuilder.setOwner(owner);
        svnSubModuleDataBuilder.setPath(path);
        svnSubModuleDataBuilder.setRevision(revision);
        svnSubModuleDataBuilder.setUrl(svnUrl);
        svnSubModuleDataBuilder.setName(decodeString(name));
        svnSubModuleDataBuilder.setFileExternal(fileExternal);

        // Gets the raw subsection name, which is used only in the error message.
        svnSubModuleDataBuilder = setupLayoutAndBranch(fetchString, branchesString, tagsString, branchString,
            svnSubModuleDataBuilder, name);

        svnSubModuleDataBuilder = setupRemoteId(remoteIdString, svnSubModuleDataBuilder);

        svnSubModulesData.add(svnSubModuleDataBuilder.build());
      }
    } catch (IllegalArgumentException ex) {
      throw new GsFormatException(ex);
    }
  }

  private GsSvnSubModuleDataBuilder setupRemoteId(String remoteIdString, GsSvnSubModuleDataBuilder dataBuilder) {
    // A missing remote key falls back to GsSvnRemoteId.DEFAULT.
    GsSvnRemoteId remoteId = remoteIdString != null
        ? new GsSvnRemoteId(remoteIdString)
        : GsSvnRemoteId.DEFAULT;
    dataBuilder.setRemoteId(remoteId);
    return dataBuilder;
  }

  private GsSvnSubModuleDataBuilder setupLayoutAndBranch(String fetchString,
                                                         String branchesString,
                                                         String tagsString,
                                                         String branchString,
                                                         GsSvnSubModuleDataBuilder dataBuilder,
                                                         String name) throws GsFormatException {
    // The layout is built first because the branch binding is looked up within it.
    GsRepositoryLayout layout = getLayout(fetchString, branchesString, tagsString);
    GsBranchBinding branchBinding = getBranchBinding(branchString, layout, name);
    dataBuilder.setLayout(layout);
    dataBuilder.setBranchBinding(branchBinding);
    return dataBuilder;
  }

  private GsBranchBinding getBranchBinding(String branchString, GsRepositoryLayout layout, String name) throws
      GsFormatException {
    // A missing branch is looked up as the empty branch name; a name the layout cannot bind is a
    // format error.
    if (branchString == null) {
      branchString = "";
    }
    GsBranchBinding branchBinding = layout.bindingBySvnBranch(branchString);
    if (branchBinding == null) {
      throw new GsFormatException("Specified branch \"" + branchString + "\" in svn submodule \"" + name + "\" of " +
          "contradicts the layout");
    }
    return branchBinding;
  }

  private GsRepositoryLayout getLayout(String fetchString, String branchesString, String tagsString) throws
      GsFormatException {
    GsRepositoryLayout layout;
    // Without a fetch key the INITIAL layout is used, and the branches and tags keys are ignored.
    if (fetchString == null) {
      layout = GsRepositoryLayout.INITIAL;
    } else {
      GsBranchBinding fetchBinding = GsBranchBinding.fromString(fetchString);
      GsBranchBinding branchesBinding = GsBranchBinding.fromString(branchesString);
      GsBranchBinding tagsBinding = GsBranchBinding.fromString(tagsString);
      layout = new GsRepositoryLayout(fetchBinding, branchesBinding, tagsBinding);
    }
    return layout;
  }

  private void checkMandatory(String subSection, String path, String urlString, String branchString, String
      fetchString) throws GsFormatException {
    if (path == null) {
      throw new GsFormatException("Cannot parse svn submodule \"" + subSection + "\": path specification is required");
    }
    if (urlString == null) {
      throw new GsFormatException("Cannot parse svn submodule \"" + subSection + "\": url specification is required");
    }
    if (branchString != null && fetchString == null) {
      throw new GsFormatException("Cannot parse svn submodule \"" + subSection + "\": layout " +
          "(fetch,branches,tags) specification is required if the branch is specified");
    }
  }

  /**
   * Writes one subsection per entry; path, owner and branch are slash-escaped, so an empty branch
   * is stored as "/". The keys remote and type are written for every entry, and fetch, branches
   * and tags only when the layout has that binding.
   */
  private void write(Config config) throws GsException {
    for (GsSvnSubModuleData svnSubModuleData : svnSubModulesData) {
      String subSection = pickSubSectionName(svnSubModuleData);
      GsSvnSubModuleUrl svnUrl = svnSubModuleData.getUrl();
      config.setString(SUBMODULE_SECTION, subSection, "path", encodeString(svnSubModuleData.getPath()));
      config.setString(SUBMODULE_SECTION, subSection, "owner", encodeString(svnSubModuleData.getOwner()));
      config.setString(SUBMODULE_SECTION, subSection, "url", svnUrl.toString());
      long revision = svnSubModuleData.getRevision();
      // -1 stands for no fixed revision and is left out; load reads a missing revision back as -1.
      if (revision != -1) {
        config.setLong(SUBMODULE_SECTION, subSection, "revision", revision);
      }
      config.setString(SUBMODULE_SECTION, subSection, "branch", encodeString(svnSubModuleData.getBranchBinding
          ().getSvnBranch()));
      GsRepositoryLayout layout = svnSubModuleData.getLayout();
      GsBranchBinding fetchBinding = layout.getFetchBinding();
      GsBranchBinding branchesBinding = layout.getBranchesBinding();
      GsBranchBinding tagsBinding = layout.getTagsBinding();
      if (fetchBinding != null) {
        config.setString(SUBMODULE_SECTION, subSection, "fetch", fetchBinding.toString());
      }
      if (branchesBinding != null) {
        config.setString(SUBMODULE_SECTION, subSection, "branches", branchesBinding.toString());
      }
      if (tagsBinding != null) {
        config.setString(SUBMODULE_SECTION, subSection, "tags", tagsBinding.toString());
      }
      GsSvnRemoteId remoteId = svnSubModuleData.getRemoteId();
      config.setString(SUBMODULE_SECTION, subSection, "remote", remoteId.toString());
      config.setString(SUBMODULE_SECTION, subSection, "type", svnSubModuleData.isFileExternal() ? "file" : "dir");
    }
  }

  @NotNull
  private String toText(@NotNull Config config) {
    Config correctlyComposedConfig = new Config();

    Set<String> subsections = config.getSubsections(SUBMODULE_SECTION);
    List<String> sortedSubsections = new ArrayList<String>(subsections);
    Collections.sort(sortedSubsections);
    for (String subsection : sortedSubsections) {
      Set<String> names = config.getNames(SUBMODULE_SECTION, subsection);

      List<String> sortedNames = new ArrayList<String>(names);
      Collections.sort(sortedNames, new NameComparator());

      for (String name : sortedNames) {
        String value = config.getString(SUBMODULE_SECTION, subsection, name);
        correctlyComposedConfig.setString(SUBMODULE_SECTION, subsection, name, value);
      }
    }

    return correctlyComposedConfig.toText();
  }

  /**
   * Orders keys by their position in SUPPORTED_NAMES_SORTED, e.g. "url" (2) before "remote" (8),
   * so compare gives 2 - 8 = -6; an unknown key such as "zeta" sorts after "type", and two unknown
   * keys compare alphabetically.
   */
  private static class NameComparator implements Comparator<String> {

    @Override
    public int compare(@Nullable String s1, @Nullable String s2) {
      // nulls sort first; known names follow their listed order, unknown names come after them alphabetically
      if (s1 == null) {
        return s2 == null ? 0 : -1;
      }
      if (s2 == null) {
        return 1;
      }

      int index1 = getIndex(s1);
      int index2 = getIndex(s2);

      if (index1 == -1 && index2 == -1) {
        return s1.compareTo(s2);
      }

      if (index1 == -1) {
        return 1;
      }

      if (index2 == -1) {
        return -1;
      }

      // The indexes are small, so subtracting them cannot overflow.
      return index1 - index2;
    }

    /**
     * Linear search; returns -1 for a name not in the list.
     */
    private int getIndex(@NotNull String s) {
      for (int i = 0; i < SUPPORTED_NAMES_SORTED.length; i++) {
        if (SUPPORTED_NAMES_SORTED[i].equals(s)) {
          return i;
        }
      }

      return -1;
    }
  }
}
