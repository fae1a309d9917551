package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsConfigFile;
import org.tmatesoft.translator.config.TsDaemonConfig;
import org.tmatesoft.translator.config.TsRepositoryConfig;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.util.TsException;

/**
 * <p>The TsDaemonOptions class is an immutable wrapper class around
 * daemon options found in the daemon configuration.
 * Use the static TsDaemonOptions.load() method to load an
 * instance of TsDaemonOptions.</p>
 *
 * @see org.tmatesoft.translator.config.TsDaemonConfig
 * @see org.tmatesoft.translator.config.TsConfigFile
 */
public class TsDaemonOptions {

  private static final String NO_VERIFY_JAVA_OPTION="-noverify";

  private static final String CLIENT_JAVA_OPTION="-client";
  private static final String AWT_HEADLESS_JAVA_OPTION="-Djava.awt.headless=true";
  private static final String JNA_NOSYS_JAVA_OPTION="-Djna.nosys=true";

  /**
   * Used only when the daemon config defines no Java options. Configured options replace this
   * whole list rather than adding to it.
   */
  private static final List<String> DEFAULT_DAEMON_JAVA_OPTIONS = Arrays.asList(NO_VERIFY_JAVA_OPTION, CLIENT_JAVA_OPTION, AWT_HEADLESS_JAVA_OPTION, JNA_NOSYS_JAVA_OPTION);

  /**
   * Sentinel idle timeouts. The builder starts from NO_IDLE_TIMEOUT.
   */
  public static final int NO_IDLE_TIMEOUT = 0;
  public static final int INFINITY_IDLE_TIMEOUT = -1;

  /**
   * <p>Loads TsDaemonOptions instance associated with the
   * active config of the specified repository area.</p>
   *
   * @param repositoryArea a repository area
   * @return TsDaemonOptions instance associated with the
   * specified repository area
   * @throws TsException if load fails
   */
  @NotNull
  public static TsDaemonOptions load(ITsRepositoryArea repositoryArea) throws TsException {
    // The active config is loaded before its file is passed on to the other load().
    final TsRepositoryConfig repositoryConfig = repositoryArea.createActiveConfig();
    repositoryConfig.load();
    return load(repositoryConfig.getConfigFile());
  }

  /**
   * <p>Loads TsDaemonOptions instance associated with the
   * specified config file.</p>
   *
   * @return TsDaemonOptions instance associated with the
   * specified config file
   * @throws TsException if load fails
   */
  @NotNull
  public static TsDaemonOptions load(@NotNull TsConfigFile configFile) throws TsException {
    final TsDaemonConfig daemonConfig = TsDaemonConfig.resolveDaemonConfigFile(configFile);
    // Create builder and pass all the options.
    final Builder builder = new Builder();
    builder.setPidFile(daemonConfig.getDaemonPidFileNotNull());
    builder.setClasspath(daemonConfig.getClasspathNotNull());
    builder.setIdleTimeout(daemonConfig.getIdleTime());
    builder.setLaunchTimeoutInMillis(daemonConfig.getLaunchTimeInMillis());
    builder.setTestDaemonLaunch(daemonConfig.isTestDaemonLaunch());
    builder.setSharedDaemonPath(daemonConfig.getSharedDaemonPath());

    final List<String> javaOptions;
    // hasJavaOptions decides between the configured options and the full default list; the two are
    // never merged.
    if (daemonConfig.hasJavaOptions()) {
      javaOptions = daemonConfig.getJavaOptions();
    } else {
      javaOptions = DEFAULT_DAEMON_JAVA_OPTIONS;
    }
    for (String javaOption : javaOptions) {
      builder.addJavaOption(javaOption);
    }
    return builder.build();
  }

  @NotNull
  private final File pidFile;
  @Nullable
  private final File sharedDaemonPath;
  @NotNull
  private final String classpath;
  private final int idleTimeout;
  private final int launchTimeoutInMillis;
  private final boolean testDaemonLaunch;
  private final List<String> javaOptions;

  /**
   * The pid file and classpath must be set on the builder, since they pass through
   * GsAssert.assertNotNull. The other fields may keep the builder's defaults.
   */
  private TsDaemonOptions(@NotNull Builder builder) {
    pidFile = getPidFile(builder);
    classpath = getClasspath(builder);
    idleTimeout = getIdleTimeout(builder);
    this.launchTimeoutInMillis = getLaunchTimeoutInMillis(builder);
    this.testDaemonLaunch = isTestDaemonLaunch(builder);
    javaOptions = getJavaOptions(builder);
    sharedDaemonPath = getSharedDaemonPath(builder);
  }

  @NotNull
  private File getPidFile(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getPidFile());
  }

  @Nullable
  private File getSharedDaemonPath(@NotNull Builder builder) {
    return builder.getSharedDaemonPath();
  }

  @NotNull
  private String getClasspath(@NotNull Builder builder) {
    return GsAssert.assertNotNull(builder.getClasspath());
  }

  private int getIdleTimeout(@NotNull Builder builder) {
    return builder.getIdleTimeout();
  }

  private int getLaunchTimeoutInMillis(Builder builder) {
    return builder.getLaunchTimeoutInMillis();
  }

  private boolean isTestDaemonLaunch(Builder builder) {
    return builder.isTestDaemonLaunch();
  }

  /**
   * An empty list becomes Collections.emptyList(). Otherwise the result is an unmodifiable copy of
   * the builder's list, so options added to that builder after build() do not appear here.
   */
  private List<String> getJavaOptions(Builder builder) {
    final List<String> javaOptions = builder.getJavaOptions();
    if (javaOptions.isEmpty()) {
      return Collections.<String>emptyList();
    }
    return Collections.unmodifiableList(new ArrayList<String>(javaOptions));
  }

  @NotNull
  public File getPidFile() {
    return pidFile;
  }

  @NotNull
  public String getClasspath() {
    return classpath;
  }

  /**
   * Returns the libraries directory when the classpath is a single entry,
   * resolved against the given root if relative; otherwise null.
   */
  @Nullable
  public File getLibsDirectory(@NotNull File root) {
    // A single classpath entry is treated as the libraries directory.
    if (classpath.indexOf(File.pathSeparatorChar)<0) {
      // A relative entry resolves against root, e.g. "lib" with root "/opt/app" gives
      // "/opt/app/lib". On Unix "a.jar:b.jar" contains the separator and returns null.
      File directory = new File(classpath);
      if (!directory.isAbsolute()) {
        directory = new File(root, classpath);
      }
      return directory;
    }
    return null;
  }

  public int getIdleTimeout() {
    return idleTimeout;
  }

  public int getLaunchTimeoutInMillis() {
    return launchTimeoutInMillis;
  }

  public boolean isTestDaemonLaunch() {
    return testDaemonLaunch;
  }

  @NotNull
  public List<String> getJavaOptions() {
    return javaOptions;
  }

  @Nullable
  public File getSharedDaemonPath() {
    return sharedDaemonPath;
  }

  /**
   * Mutable builder; set pidFile and classpath before build(). Each built instance keeps its own
   * copy of the javaOptions list.
   */
  public static class Builder {

    private File pidFile = null;
    private File sharedDaemonPath = null;
    private String classpath = null;
    private int idleTimeout = NO_IDLE_TIMEOUT;
    /**
     * The default of 5 applies only when setLaunchTimeoutInMillis is not called; load() always
     * sets it from the config.
     */
    private int launchTimeout = 5;
    private boolean testDaemonLaunch = false;
    @NotNull
    private final List<String> javaOptions = new ArrayList<String>();

    public Builder() {
    }

    @Nullable
    public File getSharedDaemonPath() {
      return sharedDaemonPath;
    }

    public void setSharedDaemonPath(@Nullable File sharedDaemonPath) {
      this.sharedDaemonPath = sharedDaemonPath;
    }

    @Nullable
    public File getPidFile() {
      return pidFile;
    }

    public void setPidFile(@Nullable File pidFile) {
      this.pidFile = pidFile;
    }

    @Nullable
    public String getClasspath() {
      return classpath;
    }

    public void setClasspath(@Nullable String classpath) {
      this.classpath = classpath;
    }

    public int getIdleTimeout() {
      return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
      this.idleTimeout = idleTimeout;
    }

    public int getLaunchTimeoutInMillis() {
      return launchTimeout;
    }

    public void setLaunchTimeoutInMillis(int launchTimeout) {
      this.launchTimeout = launchTimeout;
    }

    /**
     * Options keep insertion order, and duplicates are kept.
     */
    public void addJavaOption(String javaOption) {
      javaOptions.add(javaOption);
    }

    @NotNull
    public List<String> getJavaOptions() {
      return javaOptions;
    }

    @NotNull
    public TsDaemonOptions build() {
      return new TsDaemonOptions(this);
    }

    public boolean isTestDaemonLaunch() {
      return testDaemonLaunch;
    }

    public void setTestDaemonLaunch(boolean testDaemonLaunch)  {
      this.testDaemonLaunch = testDaemonLaunch;
    }
  }
}
