/*
 * Holds the settings for one translated repository. Callers fill a mutable Builder through setters
 * and add methods, and build() hands the builder to a private constructor that copies each value
 * into fields of a new instance. While copying, it builds every nested authentication and location
 * builder, runs the locations through a filter, and supplies defaults where the author mapping,
 * fail-safe mode or filter was left unset. Because the builder's lists are copied rather than
 * shared, a builder can keep changing and be built again without touching earlier results.
 * getMirrorMode and getSingleLocationOptions derive their answers from the stored values.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.repository.ITsLayoutUpdateHandler;
import org.tmatesoft.translator.repository.TsDomainBasedAuthorMapping;
import org.tmatesoft.translator.repository.TsTranslationDirection;

/**
 * Repository settings, gathered through Builder and fixed at build time; the nested authentication
 * and location builders are only turned into options here.
 */
public class TsRepositoryOptions {

  /**
   * Each string is one JVM command-line flag; together they make up DEFAULT_HOOK_JAVA_OPTIONS
   * below.
   */
  private static final String NO_VERIFY_JAVA_OPTION = "-noverify";
  private static final String X_INT_JAVA_OPTION = "-Xint";
  private static final String AWT_HEADLESS_JAVA_OPTION = "-Djava.awt.headless=true";
  private static final String JNA_NOSYS_JAVA_OPTION = "-Djna.nosys=true";

  /**
   * JVM flags for hook processes: no bytecode verification, interpreter only, headless AWT, and
   * JNA kept off the system-installed native library. Arrays.asList gives a fixed-size list, so
   * copy it before adding to it.
   */
  static final List<String> DEFAULT_HOOK_JAVA_OPTIONS = Arrays.asList(
      NO_VERIFY_JAVA_OPTION,
      X_INT_JAVA_OPTION,
      AWT_HEADLESS_JAVA_OPTION,
      JNA_NOSYS_JAVA_OPTION);

  /**
   * The builder does not start from this value: its fetch interval is 0 unless setFetchInterval is
   * called.
   */
  public static final long DEFAULT_FETCH_INTERVAL = 60L;

  /**
   * Required: the constructor asserts the builder's value is non-null.
   */
  @NotNull
  private final TsDaemonOptions daemonOptions;
  @NotNull
  private final File logsDirectory;
  @NotNull
  private final File errorReportFile;
  /**
   * Copied from the builder, so it is false unless setShared(true) was called.
   */
  private final boolean shared;
  /**
   * Null when the builder never received a domain.
   */
  @Nullable
  private final String defaultDomain;
  /**
   * Null when the builder never received a git path.
   */
  @Nullable
  private final String gitPath;
  /**
   * Never null after construction, because a missing builder mapping is replaced by a new
   * TsDomainBasedAuthorMapping.
   */
  @NotNull
  private final IGsAuthorMapping authorMapping;
  /**
   * Never null after construction, because a null builder value falls back to AUTO.
   */
  @NotNull
  private TsFailSafeMode failSafeMode;
  /**
   * Null selects LOCAL_MIRROR in getMirrorMode, and any URL selects REMOTE_MIRROR.
   */
  @Nullable
  private final GsSvnUrl svnUrl;
  /**
   * Kept in the order the builders were added, with equal built options appearing only once.
   */
  @NotNull
  private final List<TsSvnAuthenticationOptions> svnAuthenticationOptions;
  /**
   * Only locations the filter accepted, held in an unmodifiable insertion-ordered set.
   */
  @NotNull
  private final Set<TsLocationOptions> locationOptions;
  /**
   * Its own ArrayList, but getJavaOptions returns this list directly, so a caller's edits change
   * this instance.
   */
  @NotNull
  private final List<String> javaOptions;
  /**
   * Null unless setFailOnTranslation received a direction.
   */
  @Nullable
  private final TsTranslationDirection testFailOnTranslation;

  /**
   * False unless setDebugHooks(true) was called on the builder.
   */
  private final boolean debugHooks;
  private List<String> testHookDefinitions;
  private final boolean asyncLicenseCheck;
  /**
   * Copied as set on the builder, with no check or conversion; it is 0 when never set.
   */
  private final long fetchInterval;
  /**
   * Like readTimeout, stored exactly as the builder holds it, including zero or negative values.
   */
  private final long connectTimeout;
  private final long readTimeout;

  /**
   * False unless setHttpSpooling(true) was called.
   */
  private final boolean httpSpooling;
  /**
   * False unless setTriggerSvnPostReceive(true) was called.
   */
  private final boolean triggerSvnPostReceive;

  /**
   * Never null: the Builder constructor starts it at DUMMY, and the setter turns null into DUMMY.
   */
  @NotNull
  private final ITsLayoutUpdateHandler layoutUpdateHandler;

  /**
   * Every nested builder is built again on each call, so one Builder can yield several independent
   * option sets. The daemon options, logs directory and error report file are required and
   * asserted non-null here.
   */
  private TsRepositoryOptions(@NotNull Builder builder) {
    this.daemonOptions = getDaemonOptions(builder);
    this.logsDirectory = getLogsDirectory(builder);
    this.errorReportFile = getErrorReportFile(builder);
    this.shared = isShared(builder);
    this.defaultDomain = getDefaultDomain(builder);
    this.gitPath = getGitPath(builder);
    this.authorMapping = getAuthorsMapping(builder);
    this.failSafeMode = getFailSafeMode(builder);

    this.svnUrl = getSvnUrl(builder);
    this.fetchInterval = getFetchInterval(builder);
    this.svnAuthenticationOptions = getSvnAuthenticationOptions(builder);
    this.locationOptions = getLocationOptions(builder);
    // This is a copy of the builder's list, so later addJavaOption calls on the same builder
    // do not show up in options already built.
    this.javaOptions = getJavaOptions(builder);
    // Copied from the builder in the same way as the Java options.
    this.testHookDefinitions = getTestHookDefinitions(builder);
    this.testFailOnTranslation = getTestFailOnTranslation(builder);
    this.debugHooks = isDebugHooks(builder);
    this.asyncLicenseCheck = isAsyncLicenseCheck(builder);
    this.connectTimeout = getConnectTimeout(builder);
    this.readTimeout = getReadTimeout(builder);
    this.httpSpooling = isHttpSpoolingEnabled(builder);
    // Read without a helper, because the builder already guarantees a non-null handler.
    this.layoutUpdateHandler = builder.getLayoutUpdateHandler();
    this.triggerSvnPostReceive = isTriggerSvnPostReceive(builder);
  }

  private boolean isDebugHooks(Builder builder) {
    return builder.isDebugHooks();
  }

  @NotNull
  private List<String> getJavaOptions(@NotNull Builder builder) {
    return new ArrayList<>(builder.getJavaOptions());
  }

  @NotNull
  private List<String> getTestHookDefinitions(@NotNull Builder builder) {
    return new ArrayList<>(builder.getTestHooksDefinitions());
  }

  @Nullable
  private TsTranslationDirection getTestFailOnTranslation(@NotNull Builder builder) {
    return builder.getFailOnTranslation();
  }

  @NotNull
  private TsDaemonOptions getDaemonOptions(@NotNull Builder builder) {
    // GsAssert.assertNotNull returns the value it checks, so the check and the assignment happen
    // in one expression.
    return GsAssert.assertNotNull(builder.getDaemonOptions());
  }

  @NotNull
  private File getLogsDirectory(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getLogsDirectory());
  }

  @NotNull
  private File getErrorReportFile(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getErrorReportFile());
  }

  private boolean isShared(@NotNull Builder builder) {
    return builder.isShared();
  }

  @Nullable
  private String getDefaultDomain(@NotNull Builder builder) {
    return builder.getDefaultDomain();
  }

  /**
   * Unlike its neighbours this helper has no nullability annotation, but the builder's value may
   * still be null.
   */
  private String getGitPath(@NotNull Builder builder) {
    return builder.getGitPath();
  }

  @NotNull
  private IGsAuthorMapping getAuthorsMapping(@NotNull Builder builder) {
    // With no mapping set, each build gets its own new domain-based mapping.
    final IGsAuthorMapping mapping = builder.getAuthorMapping();
    if (mapping == null) {
      return new TsDomainBasedAuthorMapping();
    }
    return mapping;
  }

  private TsFailSafeMode getFailSafeMode(@NotNull Builder builder) {
    // The builder starts at AUTO, but setFailSafeMode accepts null, so AUTO is restored here.
    final TsFailSafeMode failSafeMode = builder.getFailSafeMode();
    if (failSafeMode == null) {
      return TsFailSafeMode.AUTO;
    }
    return failSafeMode;
  }

  @Nullable
  private GsSvnUrl getSvnUrl(@NotNull Builder builder) {
    return builder.getSvnUrl();
  }

  /**
   * This overload is public, yet it only reads the builder's field; the no-argument
   * getFetchInterval returns the value stored at build time.
   */
  public long getFetchInterval(@NotNull Builder builder) {
    return builder.getFetchInterval();
  }

  @NotNull
  private List<TsSvnAuthenticationOptions> getSvnAuthenticationOptions(@NotNull Builder builder) {
    // The LinkedHashSet drops built options equal to an earlier one and keeps the first-added
    // order. The copy returned is a plain mutable ArrayList.
    final LinkedHashSet<TsSvnAuthenticationOptions> svnAuthenticationOptions = new LinkedHashSet<>();
    for (TsSvnAuthenticationOptions.Builder svnAuthenticationOptionsBuilder : builder
        .getSvnAuthenticationOptionBuilders()) {
      // Every pass through here calls build() again, so each built options set gets fresh
      // TsSvnAuthenticationOptions objects. Duplicates are detected through their equals method.
      svnAuthenticationOptions.add(svnAuthenticationOptionsBuilder.build());
    }
    // The set is used only to remove duplicates; the caller receives a list.
    return new ArrayList<>(svnAuthenticationOptions);
  }

  @NotNull
  private Set<TsLocationOptions> getLocationOptions(@NotNull Builder builder) {
    // setLocationFilter is never required, so a builder without a filter keeps every location.
    LocationFilter filter = builder.getLocationFilter();
    if (filter == null) {
      filter = ALLOW_ANY_LOCATION;
    }

    // Locations are kept in the order they were added, and an option equal to one already kept is
    // dropped. The set cannot be modified, so callers cannot add locations after build.
    final LinkedHashSet<TsLocationOptions> locationOptions = new LinkedHashSet<>();
    for (TsLocationOptions.Builder locationBuilder : builder.getLocationBuilders()) {
      // A location is always built before the filter sees it, so even one the filter rejects goes
      // through its builder's build().
      final TsLocationOptions options = locationBuilder.build();
      if (filter.include(options)) {
        locationOptions.add(options);
      }
    }

    return Collections.unmodifiableSet(locationOptions);
  }

  private boolean isAsyncLicenseCheck(@NotNull Builder builder) {
    return builder.isAsyncLicenseCheck();
  }

  private long getConnectTimeout(Builder builder) {
    return builder.getConnectTimeout();
  }

  private long getReadTimeout(Builder builder) {
    return builder.getReadTimeout();
  }

  private boolean isHttpSpoolingEnabled(final Builder builder) {
    return builder.isHttpSpoolingEnabled();
  }

  private boolean isTriggerSvnPostReceive(final Builder builder) {
    return builder.isTriggerSvnPostReceive();
  }

  /**
   * A builder that never called setSvnUrl, or called it with null, gives LOCAL_MIRROR.
   */
  @NotNull
  public TsMirrorMode getMirrorMode() {
    // A null SVN URL makes this a local mirror, and any URL makes it a remote one.
    return svnUrl == null
        ? TsMirrorMode.LOCAL_MIRROR
        : TsMirrorMode.REMOTE_MIRROR;
  }

  @NotNull
  public TsDaemonOptions getDaemonOptions() {
    return daemonOptions;
  }

  @NotNull
  public List<String> getJavaOptions() {
    // Returns the stored copy itself, so additions made here show up for every later caller of
    // this instance.
    return javaOptions;
  }

  @NotNull
  public List<String> getTestHooksDefinitions() {
    // Like getJavaOptions, this hands out the instance's own mutable list.
    return testHookDefinitions;
  }

  @NotNull
  public File getLogsDirectory() {
    return logsDirectory;
  }

  @NotNull
  public File getErrorReportFile() {
    return errorReportFile;
  }

  public boolean isShared() {
    return shared;
  }

  @Nullable
  public String getDefaultDomain() {
    return defaultDomain;
  }

  @Nullable
  public String getGitPath() {
    return gitPath;
  }

  @NotNull
  public IGsAuthorMapping getAuthorMapping() {
    return authorMapping;
  }

  /**
   * Never null, because the constructor replaces a null builder value with AUTO.
   */
  public TsFailSafeMode getFailSafeMode() {
    return failSafeMode;
  }

  @Nullable
  public GsSvnUrl getSvnUrl() {
    return svnUrl;
  }

  /**
   * The value captured at build time; later setFetchInterval calls on the builder do not change
   * it.
   */
  public long getFetchInterval() {
    return fetchInterval;
  }

  @Nullable
  public TsTranslationDirection getTestFailOnTranslation() {
    return testFailOnTranslation;
  }

  public boolean isDebugHooks() {
    return debugHooks;
  }

  public boolean isAsyncLicenseCheck() {
    return asyncLicenseCheck;
  }

  @NotNull
  public List<TsSvnAuthenticationOptions> getSvnAuthenticationOptions() {
    // Returns the stored ArrayList itself, not a copy.
    return svnAuthenticationOptions;
  }

  public long getConnectTimeout() {
    return connectTimeout;
  }

  public long getReadTimeout() {
    return readTimeout;
  }

  public boolean isHttpSpoolingEnabled() {
    return httpSpooling;
  }

  @NotNull
  public Set<TsLocationOptions> getLocationOptions() {
    // The set is unmodifiable, so calling add or remove on it throws
    // UnsupportedOperationException.
    return locationOptions;
  }

  @NotNull
  public ITsLayoutUpdateHandler getLayoutUpdateHandler() {
    return layoutUpdateHandler;
  }

  public boolean isTriggerSvnPostReceive() {
    return triggerSvnPostReceive;
  }

  /**
   * Only valid when at most one location passed the filter; more than one fails the assertion.
   * Returns null when none did.
   */
  @Nullable
  public TsLocationOptions getSingleLocationOptions() {
    final Set<TsLocationOptions> locationOptions = getLocationOptions();
    // For example, two locations that both pass the filter give a size of 2, and the assertion
    // fails. Zero or one location passes.
    GsAssert.assertTrue(locationOptions.size() <= 1);

    final Iterator<TsLocationOptions> iterator = locationOptions.iterator();
    // An empty set means no location was added or the filter rejected all of them.
    if (!iterator.hasNext()) {
      return null;
    }

    return iterator.next();
  }

  /**
   * Mutable collector for the options. Some setters return the builder for chaining
   * (setDaemonOptions, setLogsDirectory, setErrorReportFile, setDefaultDomain, setGitPath,
   * setAuthorMapping, addJavaOption, addTestHookDefinition), while the others return void and must
   * be called as separate statements.
   */
  public static final class Builder {

    /**
     * Along with logsDirectory and errorReportFile, this must be set before build(), or the
     * constructor's assertion fails.
     */
    private TsDaemonOptions daemonOptions;
    private File logsDirectory;
    private File errorReportFile;

    private boolean shared;
    private String defaultDomain;
    private String gitPath;
    private IGsAuthorMapping authorMapping;
    /**
     * Starts at AUTO, but setFailSafeMode can set it to null, which the constructor maps back to
     * AUTO.
     */
    private TsFailSafeMode failSafeMode;
    /**
     * Null until setLocationFilter is called; build() then keeps every location.
     */
    private LocationFilter locationFilter;
    /**
     * Items can only be added, never removed. Each build copies whatever the list holds at that
     * moment.
     */
    @NotNull
    private final List<String> javaOptions;
    @NotNull
    private final List<String> testHookDefinitions;
    @Nullable
    private TsTranslationDirection failOnTranslation;
    private boolean debugHooks;

    @Nullable
    private GsSvnUrl svnUrl;
    /**
     * Starts at 0, not at DEFAULT_FETCH_INTERVAL.
     */
    private long fetchInterval;
    @NotNull
    private final List<TsSvnAuthenticationOptions.Builder> svnAuthenticationOptionBuilders;
    @NotNull
    private final List<TsLocationOptions.Builder> locationBuilders;
    private boolean asyncLicenseCheck;
    private long connectTimeout;
    private long readTimeout;
    private boolean httpSpooling;
    private boolean triggerSvnPostReceive;
    private int streamFileThreshold;
    /**
     * Never null, because of the constructor default and the null check in setLayoutUpdateHandler.
     */
    @NotNull
    private ITsLayoutUpdateHandler layoutUpdateHandler;

    public boolean isTriggerSvnPostReceive() {
      return triggerSvnPostReceive;
    }

    public void setTriggerSvnPostReceive(final boolean trigger) {
      this.triggerSvnPostReceive = trigger;
    }

    /**
     * Defaults: fail-safe AUTO, async license check on, a DUMMY layout handler, stream threshold
     * -1. Timeouts and the fetch interval start at 0 and booleans at false until set.
     */
    public Builder() {
      javaOptions = new ArrayList<>();
      testHookDefinitions = new ArrayList<>();
      svnAuthenticationOptionBuilders = new ArrayList<>();
      locationBuilders = new ArrayList<>();

      failSafeMode = TsFailSafeMode.AUTO;
      asyncLicenseCheck = true;
      layoutUpdateHandler = ITsLayoutUpdateHandler.DUMMY;

      streamFileThreshold = -1;
    }

    public TsDaemonOptions getDaemonOptions() {
      return daemonOptions;
    }

    @NotNull
    public Builder setDaemonOptions(TsDaemonOptions daemonOptions) {
      // Accepts null without complaint; the missing value is caught only by the assertion in
      // build().
      this.daemonOptions = daemonOptions;
      return this;
    }

    @Nullable
    public File getLogsDirectory() {
      return logsDirectory;
    }

    @NotNull
    public Builder setLogsDirectory(File logsDirectory) {
      this.logsDirectory = logsDirectory;
      return this;
    }

    @Nullable
    public File getErrorReportFile() {
      return errorReportFile;
    }

    @NotNull
    public Builder setErrorReportFile(File errorReportFile) {
      this.errorReportFile = errorReportFile;
      return this;
    }

    /**
     * Can return null after setFailSafeMode(null), even though the built options never hold null.
     */
    public TsFailSafeMode getFailSafeMode() {
      return failSafeMode;
    }

    public void setFailSafeMode(TsFailSafeMode failSafeMode) {
      this.failSafeMode = failSafeMode;
    }

    /**
     * Keeps insertion order and allows duplicates, since the builder's list is a plain ArrayList.
     */
    public Builder addJavaOption(@NotNull String javaOption) {
      javaOptions.add(javaOption);
      return this;
    }

    public Builder addTestHookDefinition(@NotNull String definition) {
      testHookDefinitions.add(definition);
      return this;
    }

    public boolean isShared() {
      return shared;
    }

    public void setShared(boolean shared) {
      this.shared = shared;
    }

    @Nullable
    public String getDefaultDomain() {
      return defaultDomain;
    }

    @NotNull
    public Builder setDefaultDomain(String defaultDomain) {
      this.defaultDomain = defaultDomain;
      return this;
    }

    @Nullable
    public String getGitPath() {
      return gitPath;
    }

    @NotNull
    public Builder setGitPath(String gitPath) {
      this.gitPath = gitPath;
      return this;
    }

    @Nullable
    public IGsAuthorMapping getAuthorMapping() {
      return authorMapping;
    }

    @NotNull
    public Builder setAuthorMapping(IGsAuthorMapping authorMapping) {
      this.authorMapping = authorMapping;
      return this;
    }

    @NotNull
    public List<String> getTestHooksDefinitions() {
      // Returns the live list, so definitions added through it are picked up by the next build().
      return testHookDefinitions;
    }

    @Nullable
    public TsTranslationDirection getFailOnTranslation() {
      return failOnTranslation;
    }

    public void setFailOnTranslation(@Nullable TsTranslationDirection failOnTranslation) {
      this.failOnTranslation = failOnTranslation;
    }

    @Nullable
    public GsSvnUrl getSvnUrl() {
      return svnUrl;
    }

    public void setSvnUrl(@Nullable GsSvnUrl svnUrl) {
      this.svnUrl = svnUrl;
    }

    public long getFetchInterval() {
      return fetchInterval;
    }

    public void setFetchInterval(long fetchInterval) {
      this.fetchInterval = fetchInterval;
    }

    /**
     * Returns the live list; the built options receive a copy of it.
     */
    @NotNull
    public List<String> getJavaOptions() {
      return javaOptions;
    }

    public boolean isAsyncLicenseCheck() {
      return asyncLicenseCheck;
    }

    public void setAsyncLicenseCheck(boolean asyncLicenseCheck) {
      this.asyncLicenseCheck = asyncLicenseCheck;
    }

    /**
     * The returned builder should be configured by the caller. Its settings are read when build()
     * runs, not now.
     */
    @NotNull
    public TsSvnAuthenticationOptions.Builder addAuthenticationOptions(@NotNull String authenticationId) {
      final TsSvnAuthenticationOptions.Builder builder = new TsSvnAuthenticationOptions.Builder(authenticationId);
      // Duplicate ids are not rejected here; only equal built options are merged later.
      getSvnAuthenticationOptionBuilders().add(builder);
      return builder;
    }

    @NotNull
    public List<TsSvnAuthenticationOptions.Builder> getSvnAuthenticationOptionBuilders() {
      return svnAuthenticationOptionBuilders;
    }

    public LocationFilter getLocationFilter() {
      return locationFilter;
    }

    /**
     * Nothing stops this field from staying null; build() then falls back to ALLOW_ANY_LOCATION.
     */
    public void setLocationFilter(@NotNull LocationFilter locationFilter) {
      this.locationFilter = locationFilter;
    }

    @NotNull
    public TsLocationOptions.Builder addLocation(@NotNull String locationId) {
      // No check is made for a repeated id. Two builders with the same id both get built and are
      // both kept unless their built options are equal.
      final TsLocationOptions.Builder locationBuilder = new TsLocationOptions.Builder(locationId);
      getLocationBuilders().add(locationBuilder);
      return locationBuilder;
    }

    /**
     * Private, so locations can be added only through addLocation.
     */
    @NotNull
    private List<TsLocationOptions.Builder> getLocationBuilders() {
      return locationBuilders;
    }

    @NotNull
    public TsRepositoryOptions build() {
      // Every call creates a new instance and rebuilds all nested builders, so repeated calls give
      // independent results.
      return new TsRepositoryOptions(this);
    }

    /**
     * No range check is made; the value passes unchanged into the built options.
     */
    public void setConnectTimeout(long connectTimeout) {
      this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(long readTimeout) {
      this.readTimeout = readTimeout;
    }

    public long getConnectTimeout() {
      return connectTimeout;
    }

    public long getReadTimeout() {
      return readTimeout;
    }

    public void setHttpSpooling(boolean spooling) {
      this.httpSpooling = spooling;
    }

    public boolean isHttpSpoolingEnabled() {
      return httpSpooling;
    }

    public boolean isDebugHooks() {
      return debugHooks;
    }

    public void setDebugHooks(boolean debugHooks) {
      this.debugHooks = debugHooks;
    }

    @NotNull
    public ITsLayoutUpdateHandler getLayoutUpdateHandler() {
      return layoutUpdateHandler;
    }

    /**
     * Null becomes DUMMY, so getLayoutUpdateHandler and the built options never hold a null
     * handler.
     */
    public void setLayoutUpdateHandler(@Nullable ITsLayoutUpdateHandler layoutUpdateHandler) {
      if (layoutUpdateHandler == null) {
        layoutUpdateHandler = ITsLayoutUpdateHandler.DUMMY;
      }
      this.layoutUpdateHandler = layoutUpdateHandler;
    }

    public int getStreamFileThreshold() {
      return streamFileThreshold;
    }

    /**
     * Stored as given, with no validation.
     */
    public void setStreamFileThreshold(final int streamFileThreshold) {
      this.streamFileThreshold = streamFileThreshold;
    }
  }

  /**
   * Decides which built locations make it into the options. It sees each fully built
   * TsLocationOptions, not the builder.
   */
  interface LocationFilter {

    /**
     * Returning true keeps the location and false drops it. Each location is tested once per
     * build.
     */
    boolean include(@NotNull TsLocationOptions locationOptions);

  }

  /**
   * Shared, stateless filter used whenever the builder has none.
   */
  public static final LocationFilter ALLOW_ANY_LOCATION = new LocationFilter() {
    @Override
    public boolean include(@NotNull TsLocationOptions locationOptions) {
      // Accepts every location, so with this filter the built set holds every distinct built
      // location.
      return true;
    }
  };

}
