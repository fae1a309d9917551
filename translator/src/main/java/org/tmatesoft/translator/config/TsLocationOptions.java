/*
 * Holds the settings for one translation location and builds them in two stages. Loader reads a
 * TsLocationConfig into a Builder that it gets from TsRepositoryOptions.Builder.addLocation. While
 * it does so, it checks layout patterns, exclude patterns and include/exclude globs, and it chains
 * author mappings. Builder.build() then hands itself to the private constructor, which copies each
 * value through a small helper. Only locationId, gitRepositoryRoot, layout, authorMapping and
 * pathEncoding go through GsAssert.assertNotNull. The list fields keep the builder's own list
 * objects, so anything added to the builder after build() also shows in the built options.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.editors.GsIncludeExcludePathFilter;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.TsDomainBasedAuthorMapping;
import org.tmatesoft.translator.repository.TsGitRepositoryArea;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.TsRevisionPropertiesOptions;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

/**
 * Immutable by reference: every field is final, but the lists are the builder's live lists. equals
 * and hashCode cover only part of the fields, so two options that differ in, for example, include
 * paths or hooks directory compare equal.
 */
public class TsLocationOptions {

  /**
   * Builder starts from these values. Externals, other properties and tags are off by default;
   * EOLs, ignores and renames are on.
   */
  public static final boolean DEFAULT_PROCESS_EXTERNALS = false;
  public static final boolean DEFAULT_PROCESS_EOLS = true;
  public static final boolean DEFAULT_PROCESS_IGNORES = true;
  public static final boolean DEFAULT_PROCESS_OTHER_PROPERTIES = false;
  public static final boolean DEFAULT_PROCESS_TAGS = false;
  public static final boolean DEFAULT_PROCESS_RENAMES = true;
  /**
   * Both empty-commit flags start as true in a new Builder, so empty commits are translated unless
   * the config turns them off.
   */
  public static final boolean DEFAULT_TRANSLATE_EMPTY_SVN_COMMITS = true;
  public static final boolean DEFAULT_TRANSLATE_EMPTY_GIT_COMMITS = true;

  @NotNull
  private final String locationId;
  /**
   * Null when the builder never had setTranslationRoot called with a value. equals, hashCode and
   * toString handle the null case.
   */
  @Nullable
  private final String translationRoot;
  /**
   * Made by Loader.loadLayout, which checks every pattern before building it.
   */
  @NotNull
  private final TsRepositoryLayout layout;
  @NotNull
  private final File gitRepositoryRoot;
  /**
   * Usually a chain of mappings, with authors files and scripts wrapped around a base mapping; see
   * Loader.loadAuthorMapping.
   */
  @NotNull
  private final IGsAuthorMapping authorMapping;
  @NotNull
  private final String pathEncoding;

  private final boolean useGlueFetch;
  private final boolean processExternals;
  private final boolean processEols;
  private final boolean processIgnores;
  private final boolean processOtherProperties;
  private final boolean processTags;
  private final boolean processRenames;

  private final boolean createEmptySvnCommits;
  private final boolean createEmptyGitCommits;

  /**
   * Git hook JVM options. Loader fills these from the location config, or else from the
   * repository-level list, never both.
   */
  @NotNull
  private final List<String> javaOptions;
  /**
   * -1 unless setMinimalRevision was called, because that is the Builder's starting value.
   */
  private final long minimalRevision;
  private final boolean keepGitCommitTime;
  /**
   * 0 unless set, since the Builder never sets its int field. Loader always sets it from the
   * config.
   */
  private final int streamFileThreshold;

  @NotNull
  private final List<String> skipPatterns;
  /**
   * Never null through Builder, which creates all three path lists up front. Entries are kept in
   * the order they were added, duplicates included.
   */
  private final List<String> includePaths;
  private final List<String> excludePaths;
  /**
   * Free of duplicates when filled through Builder.addSvnAuthenticationIds, which keeps the
   * first-seen order.
   */
  private final List<String> svnAuthenticationIds;

  @Nullable
  private final TsRevisionPropertiesOptions revisionPropertiesOptions;

  /**
   * May be null; Loader copies it from config.getGitHooksDirectory().
   */
  private final File hooksDirectory;

  /**
   * Each field is read from the builder on its own, so the order of these assignments does not
   * matter. Required values fail through GsAssert before the object is fully built. Lists are
   * taken as the builder's own objects, not copies.
   */
  private TsLocationOptions(@NotNull Builder builder) {
    this.locationId = getLocationId(builder);
    this.translationRoot = getTranslationRoot(builder);
    this.layout = getLayout(builder);
    this.gitRepositoryRoot = getGitRepositoryRoot(builder);
    this.authorMapping = getAuthorMapping(builder);
    this.pathEncoding = getPathEncoding(builder);

    this.processExternals = processExternals(builder);
    this.processEols = processEols(builder);
    this.processIgnores = processIgnores(builder);
    this.processOtherProperties = processOtherProperties(builder);
    this.processTags = processTags(builder);
    this.processRenames = processRenames(builder);

    this.javaOptions = getJavaOptions(builder);
    this.minimalRevision = getMinimalRevision(builder);
    this.streamFileThreshold = builder.getStreamFileThreshold();
    this.useGlueFetch = useGlueFetch(builder);
    this.keepGitCommitTime = keepGitCommitTime(builder);
    this.skipPatterns = getSkipPatterns(builder);
    this.includePaths = getIncludePaths(builder);
    this.excludePaths = getExcludePaths(builder);
    this.createEmptySvnCommits = shouldCreateEmptySvnCommits(builder);
    this.createEmptyGitCommits = shouldCreateEmptyGitCommits(builder);
    this.svnAuthenticationIds = builder.getSvnAuthenticationIds();
    this.revisionPropertiesOptions = getRevisionPropertiesOptions(builder);
    this.hooksDirectory = getHooksDirectory(builder);
  }

  private long getMinimalRevision(@NotNull Builder builder) {
    return builder.getMinimalRevision();
  }

  @NotNull
  private List<String> getJavaOptions(@NotNull Builder builder) {
    return builder.getJavaOptions();
  }

  @NotNull
  private String getLocationId(@NotNull Builder builder) {
    // Builder.getLocationId is annotated @Nullable, but the Builder constructor always sets it, so
    // the assert only checks the constructor argument.
    return GsAssert.assertNotNull(builder.getLocationId());
  }

  @Nullable
  private String getTranslationRoot(@NotNull Builder builder) {
    return builder.getTranslationRoot();
  }

  @NotNull
  private File getGitRepositoryRoot(@NotNull Builder builder) {
    // Builder leaves this null until setGitRepositoryRoot is called, and Loader calls it only when
    // the config names a git directory.
    return GsAssert.assertNotNull(builder.getGitRepositoryRoot());
  }

  @NotNull
  private TsRepositoryLayout getLayout(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getLayout());
  }

  @NotNull
  private IGsAuthorMapping getAuthorMapping(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getAuthorMapping());
  }

  /**
   * pathEncoding has no default in Builder, so a caller that never calls setPathEncoding reaches
   * this assert with null.
   */
  private String getPathEncoding(Builder builder) {
    return GsAssert.assertNotNull(builder.getPathEncoding());
  }

  private boolean processExternals(@NotNull Builder builder) {
    return builder.processExternals();
  }

  private boolean processEols(@NotNull Builder builder) {
    return builder.processEols();
  }

  private boolean processIgnores(@NotNull Builder builder) {
    return builder.processIgnores();
  }

  private boolean processOtherProperties(@NotNull Builder builder) {
    return builder.processOtherProperties();
  }

  private boolean processTags(@NotNull Builder builder) {
    return builder.processTags();
  }

  private boolean processRenames(@NotNull Builder builder) {
    return builder.processRenames();
  }

  private boolean useGlueFetch(@NotNull Builder builder) {
    return builder.useGlueFetch();
  }

  private boolean shouldCreateEmptySvnCommits(@NotNull Builder builder) {
    return builder.shouldCreateEmptySvnCommits();
  }

  private boolean shouldCreateEmptyGitCommits(@NotNull Builder builder) {
    return builder.shouldCreateEmptyGitCommits();
  }

  private boolean keepGitCommitTime(@NotNull Builder builder) {
    return builder.keepGitCommitTime();
  }

  private List<String> getSkipPatterns(@NotNull Builder builder) {
    return builder.getSkipPatterns();
  }

  private List<String> getIncludePaths(@NotNull Builder builder) {
    return builder.getIncludePaths();
  }

  private List<String> getExcludePaths(@NotNull Builder builder) {
    return builder.getExcludePaths();
  }

  private File getHooksDirectory(@NotNull Builder builder) {
    return builder.getHooksDirectory();
  }

  /**
   * Returns the builder's list itself, so changes made through the builder stay visible here.
   */
  public List<String> getSvnAuthenticationIds() {
    return svnAuthenticationIds;
  }

  private TsRevisionPropertiesOptions getRevisionPropertiesOptions(Builder builder) {
    return builder.getRevisionPropertiesOptions();
  }

  public int getStreamFileThreshold() {
    return streamFileThreshold;
  }

  @NotNull
  public String getLocationId() {
    return locationId;
  }

  @NotNull
  public List<String> getJavaOptions() {
    return javaOptions;
  }

  public long getMinimalRevision() {
    return minimalRevision;
  }

  @Nullable
  public String getTranslationRoot() {
    return translationRoot;
  }

  @NotNull
  public TsRepositoryLayout getLayout() {
    return layout;
  }

  @NotNull
  public File getGitRepositoryRoot() {
    return gitRepositoryRoot;
  }

  @NotNull
  public IGsAuthorMapping getAuthorMapping() {
    return authorMapping;
  }

  @NotNull
  public String getPathEncoding() {
    return pathEncoding;
  }

  public boolean processExternals() {
    return processExternals;
  }

  public boolean processEols() {
    return processEols;
  }

  public boolean processIgnores() {
    return processIgnores;
  }

  public boolean processOtherProperties() {
    return processOtherProperties;
  }

  public boolean processTags() {
    return processTags;
  }

  public boolean processRenames() {
    return processRenames;
  }

  public boolean useGlueFetch() {
    return useGlueFetch;
  }

  public boolean keepGitCommitTime() {
    return keepGitCommitTime;
  }

  @NotNull
  public List<String> getSkipPatterns() {
    return skipPatterns;
  }

  @NotNull
  public List<String> getIncludePaths() {
    return includePaths;
  }

  @NotNull
  public List<String> getExcludePaths() {
    return excludePaths;
  }

  public boolean shouldCreateEmptySvnCommits() {
    return createEmptySvnCommits;
  }

  public boolean shouldCreateEmptyGitCommits() {
    return createEmptyGitCommits;
  }

  @Nullable
  public TsRevisionPropertiesOptions getRevisionPropertiesOptions() {
    return revisionPropertiesOptions;
  }

  public File getHooksDirectory() {
    return hooksDirectory;
  }

  /**
   * Compares minimalRevision, five of the process flags, authorMapping, gitRepositoryRoot,
   * javaOptions, layout, locationId, pathEncoding and translationRoot. processRenames,
   * useGlueFetch, keepGitCommitTime, the empty-commit flags, streamFileThreshold, the pattern and
   * path lists, the authentication ids, the revision properties and the hooks directory are not
   * part of equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TsLocationOptions that = (TsLocationOptions) o;

    if (minimalRevision != that.minimalRevision) {
      return false;
    }
    if (processEols != that.processEols) {
      return false;
    }
    if (processExternals != that.processExternals) {
      return false;
    }
    if (processIgnores != that.processIgnores) {
      return false;
    }
    if (processOtherProperties != that.processOtherProperties) {
      return false;
    }
    if (processTags != that.processTags) {
      return false;
    }
    if (!authorMapping.equals(that.authorMapping)) {
      return false;
    }
    if (!gitRepositoryRoot.equals(that.gitRepositoryRoot)) {
      return false;
    }
    if (!javaOptions.equals(that.javaOptions)) {
      return false;
    }
    if (!layout.equals(that.layout)) {
      return false;
    }
    if (!locationId.equals(that.locationId)) {
      return false;
    }
    if (!pathEncoding.equals(that.pathEncoding)) {
      return false;
    }
    // translationRoot is the only compared field that may be null, so it needs a null-safe
    // comparison: two nulls are equal, and null never equals a value.
    if (translationRoot != null ? !translationRoot.equals(that.translationRoot) : that.translationRoot != null) {
      return false;
    }

    return true;
  }

  /**
   * Hashes exactly the fields that equals compares, so equal objects get equal hashes. It uses the
   * usual 31-multiplier chain, with booleans counted as 1 or 0 and a null translationRoot as 0.
   */
  @Override
  public int hashCode() {
    int result = locationId.hashCode();
    result = 31 * result + (translationRoot != null ? translationRoot.hashCode() : 0);
    result = 31 * result + layout.hashCode();
    result = 31 * result + gitRepositoryRoot.hashCode();
    result = 31 * result + authorMapping.hashCode();
    result = 31 * result + pathEncoding.hashCode();
    result = 31 * result + (processExternals ? 1 : 0);
    result = 31 * result + (processEols ? 1 : 0);
    result = 31 * result + (processIgnores ? 1 : 0);
    result = 31 * result + (processOtherProperties ? 1 : 0);
    result = 31 * result + (processTags ? 1 : 0);
    result = 31 * result + javaOptions.hashCode();
    // Folds the 64-bit revision into an int by XORing its high and low halves. For the default -1
    // (all bits set), the shift gives 0x00000000FFFFFFFF, the XOR gives 0xFFFFFFFF00000000, and
    // the int cast keeps 0. A revision of 5 gives 5.
    result = 31 * result + (int) (minimalRevision ^ (minimalRevision >>> 32));
    return result;
  }

  /**
   * Shows the identity, layout and process flags (processRenames included) plus javaOptions and
   * minimalRevision. The lists of patterns and paths, the empty-commit flags and the hooks
   * directory are not shown. A null translationRoot prints as 'null' inside quotes.
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("LocationOptions");
    buffer.append("[locationId='").append(locationId).append('\'');
    buffer.append(", translationRoot='").append(translationRoot).append('\'');
    buffer.append(", layout=").append(layout);
    buffer.append(", gitRepositoryRoot=").append(gitRepositoryRoot);
    buffer.append(", authorMapping=").append(authorMapping);
    buffer.append(", pathEncoding='").append(pathEncoding).append('\'');
    buffer.append(", processExternals=").append(processExternals);
    buffer.append(", processEols=").append(processEols);
    buffer.append(", processIgnores=").append(processIgnores);
    buffer.append(", processOtherProperties=").append(processOtherProperties);
    buffer.append(", processTags=").append(processTags);
    buffer.append(", processRenames=").append(processRenames);
    buffer.append(", javaOptions=").append(javaOptions);
    buffer.append(", minimalRevision=").append(minimalRevision);
    buffer.append(']');
    return buffer.toString();
  }

  /**
   * Mutable holder filled by Loader or by callers before build(). Most setters return this for
   * chaining, but setUseGlueFetch, setKeepGitCommitTime, setMinimalRevision, setPathEncoding,
   * setRevisionPropertiesOptions and setStreamFileThreshold return void and end a chain.
   */
  public static class Builder {

    private final String locationId;
    private String translationRoot;
    private TsRepositoryLayout layout;
    private File gitRepositoryRoot;
    private IGsAuthorMapping authorMapping;
    private String pathEncoding;

    private boolean processExternals;
    private boolean processEols;
    private boolean processIgnores;
    private boolean processOtherProperties;
    private boolean processTags;
    private boolean processRenames;
    private boolean useGlueFetch;

    private boolean createEmptySvnCommits;
    private boolean createEmptyGitCommits;

    private boolean keepGitCommitTime;

    @NotNull
    private final List<String> skipPatterns;
    @NotNull
    private final List<String> includePaths;
    @NotNull
    private final List<String> excludePaths;

    private TsRevisionPropertiesOptions revisionPropertiesOptions;

    @NotNull
    private final List<String> javaOptions;
    private long minimalRevision;
    private int streamFileThreshold;

    /**
     * Only ever appended to through addSvnAuthenticationIds, which skips ids already present.
     */
    @NotNull
    private List<String> svnAuthenticationIds;

    @Nullable
    private File hooksDirectory;

    /**
     * Only locationId is fixed here. Layout, gitRepositoryRoot, authorMapping and pathEncoding
     * stay null and must be set before build(), because the options constructor asserts them.
     * translationRoot and hooksDirectory stay null, streamFileThreshold stays 0, and all lists
     * start empty.
     */
    public Builder(@NotNull String locationId) {
      javaOptions = new ArrayList<String>();
      this.locationId = locationId;

      processExternals = DEFAULT_PROCESS_EXTERNALS;
      processEols = DEFAULT_PROCESS_EOLS;
      processIgnores = DEFAULT_PROCESS_IGNORES;
      processOtherProperties = DEFAULT_PROCESS_OTHER_PROPERTIES;
      processTags = DEFAULT_PROCESS_TAGS;
      processRenames = DEFAULT_PROCESS_RENAMES;
      minimalRevision = -1;
      useGlueFetch = false;
      createEmptySvnCommits = DEFAULT_TRANSLATE_EMPTY_SVN_COMMITS;
      createEmptyGitCommits = DEFAULT_TRANSLATE_EMPTY_GIT_COMMITS;
      keepGitCommitTime = false;
      skipPatterns = new ArrayList<String>();
      includePaths = new ArrayList<String>();
      excludePaths = new ArrayList<String>();
      revisionPropertiesOptions = null;
      svnAuthenticationIds = new ArrayList<String>();
    }

    public void setUseGlueFetch(boolean use) {
      useGlueFetch = use;
    }

    public boolean useGlueFetch() {
      return useGlueFetch;
    }

    public void setKeepGitCommitTime(boolean keepGitCommitTime) {
      this.keepGitCommitTime = keepGitCommitTime;
    }

    public boolean keepGitCommitTime() {
      return keepGitCommitTime;
    }

    public List<String> getSvnAuthenticationIds() {
      return svnAuthenticationIds;
    }

    /**
     * Appends each id not yet present, keeping first-seen order; this also collapses repeats
     * inside ids. For example, with [a] already held, adding [b, a, b] leaves [a, b]. Each
     * contains call scans the list, so cost grows with both sizes. A null collection throws
     * NullPointerException in the for-each.
     */
    public void addSvnAuthenticationIds(Collection<String> ids) {
      for (String id : ids) {
        if (!svnAuthenticationIds.contains(id)) {
          svnAuthenticationIds.add(id);
        }
      }
    }

    /**
     * Unlike the authentication ids, skip patterns, include paths and exclude paths are appended
     * without checking for duplicates.
     */
    public Builder addSkipPattern(String skipPattern) {
      skipPatterns.add(skipPattern);
      return this;
    }

    /**
     * Returns the live list that build() hands to the options, so adding to it changes
     * already-built options as well.
     */
    public List<String> getSkipPatterns() {
      return skipPatterns;
    }

    public Builder addIncludePath(String includePath) {
      includePaths.add(includePath);
      return this;
    }

    public List<String> getIncludePaths() {
      return includePaths;
    }

    public Builder addExcludePath(String excludePath) {
      excludePaths.add(excludePath);
      return this;
    }

    public List<String> getExcludePaths() {
      return excludePaths;
    }

    @Nullable
    public TsRevisionPropertiesOptions getRevisionPropertiesOptions() {
      return revisionPropertiesOptions;
    }

    public void setRevisionPropertiesOptions(@Nullable final TsRevisionPropertiesOptions revisionPropertiesOptions) {
      this.revisionPropertiesOptions = revisionPropertiesOptions;
    }

    @Nullable
    public String getLocationId() {
      return locationId;
    }

    @Nullable
    public String getTranslationRoot() {
      return translationRoot;
    }

    @NotNull
    public Builder setTranslationRoot(@Nullable String translationRoot) {
      this.translationRoot = translationRoot;
      return this;
    }

    @Nullable
    public TsRepositoryLayout getLayout() {
      return layout;
    }

    @NotNull
    public Builder setLayout(@NotNull TsRepositoryLayout layout) {
      this.layout = layout;
      return this;
    }

    public Builder addJavaOption(@NotNull String javaOption) {
      javaOptions.add(javaOption);
      return this;
    }

    @NotNull
    public List<String> getJavaOptions() {
      return javaOptions;
    }

    public void setMinimalRevision(long minimalRevision) {
      this.minimalRevision = minimalRevision;
    }

    public long getMinimalRevision() {
      return minimalRevision;
    }

    @NotNull
    public File getGitRepositoryRoot() {
      return gitRepositoryRoot;
    }

    @NotNull
    public Builder setGitRepositoryRoot(@NotNull File gitRepositoryRoot) {
      this.gitRepositoryRoot = gitRepositoryRoot;
      return this;
    }

    @Nullable
    public IGsAuthorMapping getAuthorMapping() {
      return authorMapping;
    }

    public void setPathEncoding(@NotNull String pathEncoding) {
      this.pathEncoding = pathEncoding;
    }

    @Nullable
    public String getPathEncoding() {
      return pathEncoding;
    }

    @NotNull
    public Builder setAuthorMapping(@NotNull IGsAuthorMapping authorMapping) {
      this.authorMapping = authorMapping;
      return this;
    }

    public boolean processExternals() {
      return processExternals;
    }

    @NotNull
    public Builder setProcessExternals(boolean processExternals) {
      this.processExternals = processExternals;
      return this;
    }

    public boolean processEols() {
      return processEols;
    }

    @NotNull
    public Builder setProcessEols(boolean processEols) {
      this.processEols = processEols;
      return this;
    }

    public boolean processIgnores() {
      return processIgnores;
    }

    public boolean processOtherProperties() {
      return processOtherProperties;
    }

    @NotNull
    public Builder setProcessIgnores(boolean processIgnores) {
      this.processIgnores = processIgnores;
      return this;
    }

    @NotNull
    public Builder setProcessOtherProperties(boolean processOtherProperties) {
      this.processOtherProperties = processOtherProperties;
      return this;
    }

    public boolean processTags() {
      return processTags;
    }

    @NotNull
    public Builder setProcessTags(boolean processTags) {
      this.processTags = processTags;
      return this;
    }

    public boolean shouldCreateEmptySvnCommits() {
      return createEmptySvnCommits;
    }

    @NotNull
    public Builder setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
      this.createEmptySvnCommits = createEmptySvnCommits;
      return this;
    }

    public boolean shouldCreateEmptyGitCommits() {
      return createEmptyGitCommits;
    }

    @NotNull
    public Builder setCreateEmptyGitCommits(boolean createEmptyGitCommits) {
      this.createEmptyGitCommits = createEmptyGitCommits;
      return this;
    }

    public boolean processRenames() {
      return processRenames;
    }

    @NotNull
    public Builder setProcessRenames(boolean processRenames) {
      this.processRenames = processRenames;
      return this;
    }

    public int getStreamFileThreshold() {
      return streamFileThreshold;
    }

    public void setStreamFileThreshold(int streamFileThreshold) {
      this.streamFileThreshold = streamFileThreshold;
    }

    @Nullable
    public File getHooksDirectory() {
      return hooksDirectory;
    }

    public Builder setHooksDirectory(@Nullable File hooksDirectory) {
      this.hooksDirectory = hooksDirectory;
      return this;
    }

    /**
     * Each call makes a new options object, but all of them share this builder's lists.
     */
    @NotNull
    public TsLocationOptions build() {
      return new TsLocationOptions(this);
    }
  }

  /**
   * Turns one location's TsLocationConfig into a filled Builder. Along the way it checks layout
   * patterns, exclude patterns and path globs, and it builds the author mapping chain. Errors
   * surface as TsException or TsUserException from load or loadLayout.
   */
  public static class Loader {

    @NotNull
    private final TsRepositoryOptions.Builder repositoryOptionsBuilder;

    @NotNull
    private final TsLocationConfig config;

    @NotNull
    private final String locationId;

    public Loader(TsRepositoryOptions.Builder repositoryOptionsBuilder,
                  TsLocationConfig config,
                  String locationId) {
      this.repositoryOptionsBuilder = repositoryOptionsBuilder;
      this.config = config;
      this.locationId = locationId;
    }

    /**
     * Gets the builder from repositoryOptionsBuilder.addLocation first, so the location is
     * registered even if a later check throws. The layout is checked and built before the author
     * mapping, and the include/exclude globs are checked before any of them is added. Returns the
     * builder rather than built options, so the caller decides when to call build().
     */
    public TsLocationOptions.Builder load() throws TsException {
      final TsLocationOptions.Builder builder = repositoryOptionsBuilder.addLocation(locationId);
      final File gitDirectory = config.getGitDirectory();
      // With no git directory in the config, gitRepositoryRoot stays null on the builder.
      if (gitDirectory != null) {
        // The root stored is the one TsGitRepositoryArea.detect reports for the configured
        // directory, not the configured File itself.
        final TsGitRepositoryArea gitRepositoryArea = TsGitRepositoryArea.detect(gitDirectory);
        builder.setGitRepositoryRoot(gitRepositoryArea.getGitDirectory());
      }
      builder.setTranslationRoot(config.getTranslationRoot());

      final TsRepositoryLayout layout = loadLayout();
      builder.setLayout(layout);

      final IGsAuthorMapping authorMapping = loadAuthorMapping();
      builder.setAuthorMapping(authorMapping);

      builder.setPathEncoding(config.getPathEncoding());

      builder.setProcessExternals(config.processExternals());
      builder.setProcessEols(config.processEols());
      builder.setProcessIgnores(config.processIgnores());
      builder.setProcessOtherProperties(config.processOtherProperties());
      builder.setProcessTags(config.processTags());
      builder.setProcessRenames(config.processRenames());
      builder.setUseGlueFetch(config.useGlueFetch());
      builder.setKeepGitCommitTime(config.keepGitCommitTime());
      builder.setCreateEmptySvnCommits(config.shouldCreateEmptySvnCommits());
      builder.setCreateEmptyGitCommits(config.shouldCreateEmptyGitCommits());
      // The repository builder's threshold is passed to the config getter, which picks the value
      // for this location.
      builder.setStreamFileThreshold(config.getSteamFileThreshold(repositoryOptionsBuilder.getStreamFileThreshold()));

      // A location's own git hook Java options replace the repository-level list instead of being
      // merged. If the location has ["-Xmx1g"], the repository's options are ignored entirely.
      final List<String> javaOptions;
      if (config.hasGitHookJavaOptions()) {
        javaOptions = config.getGitHooksJavaOptions();
      } else {
        javaOptions = repositoryOptionsBuilder.getJavaOptions();
      }
      for (String javaOption : javaOptions) {
        builder.addJavaOption(javaOption);
      }

      builder.setMinimalRevision(config.getMinimalRevision());
      builder.addSvnAuthenticationIds(config.getSvnAuthenticationIds());

      final List<String> skipPatterns = config.getSkipPatterns();
      for (String skipPattern : skipPatterns) {
        builder.addSkipPattern(skipPattern);
      }

      // Both lists are checked before any entry is added, so a bad glob leaves the builder with no
      // include or exclude paths at all.
      final List<String> includePaths = config.getIncludePaths();
      final List<String> excludePaths = config.getExcludePaths();
      checkIncludeExcludePathsFormat(includePaths, excludePaths);

      for (String includePath : includePaths) {
        builder.addIncludePath(includePath);
      }
      for (String excludePath : excludePaths) {
        builder.addExcludePath(excludePath);
      }

      builder.setRevisionPropertiesOptions(config.getRevisionPropertiesOptions());
      builder.setHooksDirectory(config.getGitHooksDirectory());

      return builder;
    }

    /**
     * Reads the trunk, branches, shelves and tags patterns and turns them into bindings. It checks
     * their format in a fixed order and then builds the layout. When no layout option is given at
     * all, trunk falls back to a pattern with nothing before its colon, bound to
     * refs/heads/master. When only some options are given and trunk is missing,
     * checkForMissingOption throws and names the TRUNK option. For example, a config with branches
     * set but no trunk stops there.
     */
    @NotNull
    public TsRepositoryLayout loadLayout() throws TsException {
      final String translationRoot = config.getTranslationRoot();
      final String trunkPattern = config.getTrunkPattern();
      final List<String> branchesPatterns = config.getBranchesPatternList();
      final String shelvesPattern = config.getShelvesPattern();
      final List<String> tagsPatterns = config.getTagsPatternList();
      String trunk = trunkPattern;
      if (trunk == null && branchesPatterns.isEmpty() && shelvesPattern == null && tagsPatterns.isEmpty()) {
        trunk = ":refs/heads/master";
      }
      // Called only for its exception; the returned pattern is not used. It also guarantees that
      // trunk, and so fetchBinding, is non-null from here on.
      checkForMissingOption(trunk, config.getOption(TsLocationConfig.TRUNK));

      // A pattern without a colon takes its git ref from the matching DEFAULT_* binding. An absent
      // shelves pattern gives a null shelvesBinding, and absent branches or tags give empty lists.
      final GsBranchBinding fetchBinding = getBinding(trunk, TsRepositoryLayout.DEFAULT_FETCH_BINDING);
      final List<GsBranchBinding> branchesBindings = getBindings(branchesPatterns, TsRepositoryLayout.DEFAULT_BRANCHES_BINDING);
      final GsBranchBinding shelvesBinding = getBinding(shelvesPattern, TsRepositoryLayout.DEFAULT_SHELVES_BINDING);
      final List<GsBranchBinding> tagsBindings = getBindings(tagsPatterns, TsRepositoryLayout.DEFAULT_TAGS_BINDING);
      final List<String> excludeBranchesPatterns = config.getExcludeBranchesPatternList();
      final List<String> excludeTagsPatterns = config.getExcludeTagsPatternList();

      // The checks run in this order: trunk, branches, shelves, tags, the empty-SVN-part rule,
      // then exclude patterns. The first failure stops loading.
      checkTrunkForNotWildCard(config.getOption(TsLocationConfig.TRUNK), fetchBinding);
      checkBranchesTagsFormat(config.getOption(TsLocationConfig.BRANCHES), branchesBindings);
      checkShelvesForWildCard(config.getOption(TsLocationConfig.SHELVES), shelvesBinding);
      checkBranchesTagsFormat(config.getOption(TsLocationConfig.TAGS), tagsBindings);
      checkInitialLayout(fetchBinding, branchesBindings, shelvesBinding, tagsBindings);
      checkExcludePatternsFormat(config.getOption(TsLocationConfig.EXCLUDE_BRANCHES), excludeBranchesPatterns);
      checkExcludePatternsFormat(config.getOption(TsLocationConfig.EXCLUDE_TAGS), excludeTagsPatterns);

      return new TsRepositoryLayout(translationRoot,
                                    fetchBinding,
                                    branchesBindings,
                                    shelvesBinding,
                                    tagsBindings,
                                    excludeBranchesPatterns,
                                    excludeTagsPatterns);
    }

    /**
     * Skips null entries. Rejects any pattern containing ':' or ';' before it is passed to
     * GsPathUtil.checkForSupportedPattern. For example, "feature:x" is rejected here. The first
     * bad pattern's GsFormatException is wrapped into a TsException naming the option.
     */
    private void checkExcludePatternsFormat(@NotNull TsConfigOption option, @NotNull List<String> excludePatterns) throws TsException {
      try {
        for (String excludePattern : excludePatterns) {
          if (excludePattern != null) {
            if (excludePattern.contains(":") || excludePattern.contains(";")) {
              throw new GsFormatException("\"" + excludePattern + "\" pattern should not contain ':' or ';' characters");
            }
            GsPathUtil.checkForSupportedPattern(excludePattern);
          }
        }
      } catch (GsFormatException e) {
        throw TsException.wrap(e, "'%s' option value has unsupported format\n" + e.getMessage(), option.getOptionName());
      }
    }

    /**
     * A binding whose SVN branch is "." or "" counts as initial. With none, there is nothing to
     * check. More than one is always an error, listing all of them. Exactly one is allowed only if
     * it is the only binding in the whole layout; otherwise the error lists the other bindings.
     * For example, trunk "." together with a branches pattern fails in the second branch of this
     * check.
     */
    private void checkInitialLayout(GsBranchBinding fetchBinding, List<GsBranchBinding> branchesBindings,
                                    GsBranchBinding shelvesBinding, List<GsBranchBinding> tagsBindings) throws TsException {
      final List<GsBranchBinding> allBindings = new ArrayList<GsBranchBinding>();
      // Trunk and shelves bindings may be null here, and they are left out so that the counts
      // below include only real bindings.
      if (fetchBinding != null) {
        allBindings.add(fetchBinding);
      }
      allBindings.addAll(branchesBindings);
      if (shelvesBinding != null) {
        allBindings.add(shelvesBinding);
      }
      allBindings.addAll(tagsBindings);

      final List<GsBranchBinding> initialBindings = new ArrayList<GsBranchBinding>(allBindings.size());
      for (GsBranchBinding binding : allBindings) {
        final String svnBranch = binding.getSvnBranch();
        if (".".equals(svnBranch) || "".equals(svnBranch)) {
          initialBindings.add(binding);
        }
      }

      if (initialBindings.size() == 0) {
        return;
      }

      if (initialBindings.size() > 1) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("There are too many layout options with empty SVN part:\n");
        for (GsBranchBinding initialBinding : initialBindings) {
          buffer.append("\n  ");
          buffer.append(initialBinding);
        }
        buffer.append("\n\n");
        buffer.append("Only trunk option may have empty SVN part.");
        throw TsException.create(buffer.toString());
      } else if (allBindings.size() > 1) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("There is one layout option with empty SVN part:\n");
        for (GsBranchBinding initialBinding : initialBindings) {
          buffer.append("\n  ");
          buffer.append(initialBinding);
        }
        buffer.append("\n\n");
        buffer.append("In this case only trunk option is allowed, please remove layout options with non-empty SVN part:\n");
        for (GsBranchBinding binding : allBindings) {
          if (!initialBindings.contains(binding)) {
            buffer.append("\n  ");
            buffer.append(binding);
          }
        }
        throw TsException.create(buffer.toString());
      }
    }

    /**
     * A null pattern gives null, which callers treat as an absent option. Without a colon, the
     * whole pattern is the SVN path and the git ref name is copied from defaultBinding. For
     * example, "trunk" with DEFAULT_FETCH_BINDING maps trunk to that binding's ref. With a colon,
     * GsBranchBinding parses both parts, and any Throwable it raises becomes a TsException.
     */
    private GsBranchBinding getBinding(@Nullable String pattern, @NotNull GsBranchBinding defaultBinding) throws TsException {
      if (pattern == null) {
        return null;
      }

      final int idx = pattern.indexOf(":");
      if (idx < 0) {
        return new GsBranchBinding(pattern, defaultBinding.getGitRef().getName());
      }
      try {
        return new GsBranchBinding(pattern);
      } catch (Throwable e) {
        throw TsException.wrap(e);
      }
    }

    private List<GsBranchBinding> getBindings(@NotNull List<String> patterns, @NotNull GsBranchBinding defaultBinding) throws TsException {
      final LinkedHashSet<GsBranchBinding> bindings = new LinkedHashSet<GsBranchBinding>(patterns.size());
      for (String pattern : patterns) {
        final GsBranchBinding binding = getBinding(pattern, defaultBinding);
        bindings.add(binding);
      }
      return new ArrayList<GsBranchBinding>(bindings);
    }

    /**
     * Format is checked before the wildcard test, so a malformed trunk reports the parse error
     * rather than the trunk-format message. A well-formed wildcard trunk is rejected with the
     * expected 'svnPath' or 'svnPath:refs/gitPath' forms.
     */
    public void checkTrunkForNotWildCard(@NotNull TsConfigOption option, @NotNull GsBranchBinding trunkBinding) throws TsException {
      try {
        trunkBinding.checkFormat();
      } catch (GsFormatException e) {
        throw createFormatException(option, e);
      }

      if (trunkBinding.isWildcard()) {
        throw createIncorrectTrunkFormatException(option);
      }
    }

    /**
     * Shelves are optional. When present, their git ref must end in exactly one trailing asterisk
     * segment, which isSingleWildCardBinding decides.
     */
    private void checkShelvesForWildCard(@NotNull TsConfigOption option, @Nullable GsBranchBinding binding) throws TsException {
      if (binding == null) {
        return;
      }

      try {
        binding.checkFormat();
      } catch (GsFormatException e) {
        throw createFormatException(option, e);
      }

      if (!isSingleWildCardBinding(binding)) {
        //we have ref without 1 asterisk
        throw createIncorrectShelvesFormatException(option);
      }
    }

    /**
     * Only the format is checked here. Unlike trunk and shelves, branches and tags may use
     * wildcards freely.
     */
    private void checkBranchesTagsFormat(@NotNull TsConfigOption option, @NotNull List<GsBranchBinding> bindings) throws TsException {
      for (GsBranchBinding binding : bindings) {
        try {
          binding.checkFormat();
        } catch (GsFormatException e) {
          throw createFormatException(option, e);
        }
      }
    }

    /**
     * Any Throwable from reading the git ref is wrapped into a TsException, so callers see only
     * TsException.
     */
    private boolean isSingleWildCardBinding(GsBranchBinding binding) throws TsException {
      final String gitRef;
      try {
        gitRef = binding.getGitRef().getName();
      } catch (Throwable e) {
        throw TsException.wrap(e);
      }

      if (!isSimpleSingleAsteriskPattern(gitRef)) {
        //we have ref without 1 asterisk
        return false;
      } else {
        return true;
      }
    }

    private boolean isSimpleSingleAsteriskPattern(@NotNull String pattern) {
      if (!(pattern.endsWith("/*") || pattern.equals("*"))) {
        return false;
      }
      final String patternWithoutLastAsterisk = pattern.substring(0, pattern.length() - "*".length());
      if (patternWithoutLastAsterisk.contains("*")) {
        return false;
      }
      return true;
    }

    private TsException createIncorrectTrunkFormatException(TsConfigOption option) {
      return TsException.create("Layout option '%s' should have format 'svnPath' or 'svnPath:refs/gitPath'.", option.getOptionName());
    }

    private TsException createIncorrectShelvesFormatException(TsConfigOption option) {
      return TsException.create("Layout option '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.", option.getOptionName());
    }

    private TsException createFormatException(TsConfigOption option, GsFormatException e) {
      return TsException.create("Invalid layout option '%s': %s.", option, e.getMessage());
    }

    /**
     * Uses a throwaway GsIncludeExcludePathFilter only to parse each glob; the filter itself is
     * discarded. Include globs are parsed before exclude globs, and the first GsFormatException
     * becomes a TsUserException carrying its message.
     */
    private void checkIncludeExcludePathsFormat(@NotNull List<String> includePaths, @NotNull List<String> excludePaths) throws TsException {
      final GsIncludeExcludePathFilter includeExcludePathFilter = new GsIncludeExcludePathFilter();
      try {
        for (String includePath : includePaths) {
          includeExcludePathFilter.addIncludeGlob(includePath);
        }
      } catch (GsFormatException e) {
        throw TsUserException.create(e, e.getMessage());
      }
      try {
        for (String excludePath : excludePaths) {
          includeExcludePathFilter.addExcludeGlob(excludePath);
        }
      } catch (GsFormatException e) {
        throw TsUserException.create(e, e.getMessage());
      }
    }

    @NotNull
    private String checkForMissingOption(@Nullable String pattern, @NotNull TsConfigOption option) throws TsException {
      if (pattern == null) {
        throw TsException.create("Layout is not specified properly; '%s' option is missing.", option);
      }
      return pattern;
    }

    /**
     * Builds a chain of mappings. The base is the repository-level mapping, or a new
     * TsDomainBasedAuthorMapping when there is none. Each authors entry then wraps the current
     * mapping as its fallback, so with entries [A, B] the result is B wrapping A wrapping the
     * base. An empty list returns the base unchanged.
     */
    @NotNull
    private IGsAuthorMapping loadAuthorMapping() throws TsException {
      IGsAuthorMapping fallbackMapping = repositoryOptionsBuilder.getAuthorMapping();

      if (fallbackMapping == null) {
        fallbackMapping = new TsDomainBasedAuthorMapping();
      }

      final List<TsProgramDefinition> authorsFiles = config.getAuthorsFiles();
      final String authorsFileEncoding = config.getAuthorsFileEncoding();

      for (TsProgramDefinition authorsFile : authorsFiles) {
        if (authorsFile.isProgramExecutable()) {
          // May be null when the config names no git directory; it is passed to TsAuthorsScript as
          // is.
          final File workingDirectory = config.getGitDirectory();
          fallbackMapping = new TsAuthorsScript(workingDirectory, authorsFile, authorsFileEncoding, fallbackMapping);
        } else {
          fallbackMapping = new TsAuthorsFile(authorsFile.getProgramPath(), authorsFileEncoding, fallbackMapping);
        }
      }
      return fallbackMapping;
    }
  }
}
